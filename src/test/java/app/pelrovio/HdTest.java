/*
 * Checks the hi-res texture switch on a screen 1280 pixels wide: the menu's toggle asks first,
 * refusing keeps the setting off and the activity running, and accepting saves HDOn and finishes
 * the activity so the next launch runs at texture scale 4 and offers mid-res.
 */
package app.pelrovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.oblaro.Sprite;

/** A large screen: 1280 px wide, more than 2.5 x 320. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h960dp-xhdpi")
public class HdTest {

	@After
	public void end() throws Exception {
		Play.end();
	}

	@Test
	public void hdAsksSavesClosesAndTheNextLaunchRunsAtScaleFour() throws Exception {
		MenuTest.launchToMenu();
		// Before the switch textures run at scale 2, with only the off button enabled.
		assertEquals(2, GameController.textureScale);
		assertTrue(MenuTest.label("btn_hd_off").isEnabled());
		assertFalse(MenuTest.label("btn_hd_on").isEnabled());
		Play.tap(30, 155);
		assertTrue(MenuTest.message().startsWith("Switch to hi-res textures?"));
		Play.press("No");
		assertFalse(GameController.dataHolder.getSaveData().HDOn);
		assertFalse(Play.game.get().isFinishing());
		Play.waitFor(1);
		Play.tap(30, 155);
		Play.press("YES");
		// Accepting finishes the activity, so the new scale takes effect only after a relaunch.
		assertTrue(Play.game.get().isFinishing());
		Play.relaunch();
		MenuTest.untilMainPage();
		assertEquals(4, GameController.textureScale);
		assertTrue(GameController.dataHolder.getSaveData().HDOn);
		assertTrue(MenuTest.label("btn_hd_on").isEnabled());
		// At scale 4 the 320-unit-wide main picture is 4 × 320 = 1280 pixels.
		assertEquals(1280, ((Sprite) MenuTest.menu().getElement("main")).getBitmap().getWidth());
		Play.tap(30, 155);
		assertTrue(MenuTest.message().startsWith("Switch to mid-res textures?"));
	}
}
