/*
 * Checks a cold launch: the loading scene must show within 10 s, then the menu within 20 s. After
 * 2 more seconds both the campaign and profile buttons must be enabled.
 */
package app.pelrovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.oblaro.SceneLayout;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	@After
	public void end() throws Exception {
		Play.end();
	}

	@Test
	public void splashLeadsThroughLoadingToTheMenu() throws Exception {
		Play.launch();
		// The scene is asserted right after each wait, so a wait that times out still fails the
		// test.
		Play.waitForScene("loading", 10);
		assertEquals("loading", Play.scene());
		Play.waitForScene("menu", 20);
		assertEquals("menu", Play.scene());
		// The buttons fly in 1 s after the menu first shows.
		Play.waitFor(2);
		SceneLayout menu = GameController.scenes.getScene("menu");
		assertTrue(menu.getElement("but_campaign").isEnabled());
		assertTrue(menu.getElement("but_profile").isEnabled());
	}
}
