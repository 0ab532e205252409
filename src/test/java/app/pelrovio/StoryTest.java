/*
 * Tests of the scrolling story scene, with helpers that the save and menu tests reuse. The helpers
 * read the story text, check for the thunder sound and wait for scrolling. The intro test starts
 * the story from a new profile. The ending test starts it from a profile saved at level 40.
 */
package app.pelrovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.oblaro.TextSprite;
import smpxg.pelrovio_free_hd.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoryTest {

	@After
	public void end() throws Exception {
		Play.end();
	}

	static TextSprite storyText() {
		return (TextSprite) GameController.scenes.getScene("final").getElement("storytext");
	}

	static String text() throws Exception {
		// Reads TextSprite's private lines by reflection and joins them with newlines, so the
		// wording can be checked.
		Field f = TextSprite.class.getDeclaredField("lines");
		f.setAccessible(true);
		return String.join("\n", (String[]) f.get(storyText()));
	}

	static boolean thunderHeard() throws Exception {
		Field f = GameController.soundManager.getClass().getDeclaredField("pool");
		f.setAccessible(true);
		// The shadow of the sound manager's private SoundPool records whether the thunder resource
		// was played.
		return shadowOf((SoundPool) f.get(GameController.soundManager)).wasResourcePlayed(R.raw.thunder);
	}

	/** The story has started scrolling. */
	static void untilStory() {
		// The text is checked on every poll: it must sit between y 300 and 440.
		MenuTest.until(() -> "final".equals(Play.scene()) && storyText() != null && storyText().getY() < 440 && storyText().getY() > 300);
	}

	/** Launches to the profile list and creates a profile in row 1. */
	static void newProfile(String name) throws Exception {
		MenuTest.allowStorage();
		MenuTest.launchToMenu();
		MenuTest.openProfiles();
		MenuTest.createProfile(1, name);
	}

	@Test
	public void introScrollsWithThunderAndATapSkipsAfterFourSeconds() throws Exception {
		newProfile("Anna");
		// Tapping row 1 and confirming with YES opens the new profile, which starts the intro.
		Play.tap(120, MenuTest.rowY(1));
		Play.press("YES");
		untilStory();
		assertTrue(text(), text().startsWith("Master of the Crystal Magic"));
		assertTrue(text().contains("Anna, it\u2019s time"));
		float y = storyText().getY();
		// A tap this early keeps the scene on "final" and the text scrolling.
		Play.tap(160, 240);
		assertEquals("final", Play.scene());
		assertTrue(storyText().getY() < y);
		MenuTest.until(() -> {
			try { return thunderHeard(); } catch (Exception e) { throw new RuntimeException(e); }
		});
		MenuTest.skipStory();
		// Skipping the intro leaves bit 1 of gameflags clear.
		assertEquals(0, GameController.dataHolder.getProfile().gameflags & 1);
	}

	@Test
	public void endingAfterLevelFortyPlaysToTheEndAndSetsItsFlag() throws Exception {
		newProfile("Anna");
		// Castle 40 won, as a battle saves it.
		GameController.dataHolder.getProfile().level = 40;
		GameController.dataHolder.saveSlot(0);
		Play.tap(100, 450);
		MenuTest.untilMainPage();
		Play.tap(120, 125);
		untilStory();
		assertTrue(text(), text().endsWith("the mage named Anna."));
		Play.waitFor(38);
		assertEquals("final", Play.scene());
		MenuTest.until(() -> "map".equals(Play.scene()));
		// Once the ending has run and the map shows, bit 1 of gameflags is set.
		assertEquals(1, GameController.dataHolder.getProfile().gameflags & 1);
	}
}
