/*
 * Robolectric tests of how the game keeps its saves. Profile slot files and main data live in
 * internal storage, with a .bk0 backup beside each. Copies go to external storage while it is
 * mounted. The tests also cover loading from a copy when a file is broken, and saving when the app
 * is left. Each test drives the app through the Play, MenuTest and StoryTest helpers and checks
 * files by name through internal and external.
 */
package app.pelrovio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SaveTest {

	@After
	public void end() throws Exception {
		// Runs after every test, pass or fail, so that each test starts from its own launch.
		Play.end();
	}

	static File internal(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	static File external(String name) {
		return new File(Environment.getExternalStorageDirectory(), "ExampleStudio/saves/PelrovioDefenseHDFree/" + name);
	}

	@Test
	public void profilesAreSavedWithBackupsAndExternalCopiesAndDeletedFromBoth() throws Exception {
		// Marks external storage as mounted so that the external copies can be expected.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StoryTest.newProfile("Anna");
		// The profile in row 2 is expected in slot file 1.dat, as row 1's was in 0.dat.
		MenuTest.createProfile(2, "Bob");
		assertTrue(internal("0.dat").exists() && external("0.dat").exists());
		assertTrue(internal("1.dat").exists() && external("1.dat").exists());
		assertTrue(external("main.dat").exists());
		// Saving again keeps the previous file as the backup.
		Play.leave();
		assertTrue(internal("1.bk0").exists());
		assertTrue(internal("main.bk0").exists());
		Play.back();
		MenuTest.untilProfileList();
		// Confirming the delete must remove the slot file, its backup and its external copy, while
		// slot 0 stays saved.
		MenuTest.deleteProfile(2, "YES");
		assertFalse(internal("1.dat").exists() || internal("1.bk0").exists() || external("1.dat").exists());
		assertTrue(MenuTest.label("empty_field2").isEnabled());
		assertTrue(GameController.dataHolder.hasSlotSave(0));
	}

	@Test
	public void brokenMainDataLoadsFromItsBackupWhichRepairsIt() throws Exception {
		MenuTest.launchToMenu();
		Play.tap(30, 100);
		// Battle difficulty as the battle setup keeps it.
		GameController.dataHolder.getSaveData().curBattleHardness = 1;
		// Saves difficulty 1, so a value of 1 after the relaunch shows the data came from the
		// backup.
		GameController.dataHolder.saveMainData();
		Play.end();
		// The game died while writing its main data.
		Files.copy(internal("main.dat").toPath(), internal("main.bk0").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Three bytes cannot be read back as main data, so the next launch has to fall back to
		// main.bk0.
		Files.write(internal("main.dat").toPath(), new byte[] { 1, 2, 3 });
		MenuTest.launchToMenu();
		assertFalse(GameController.dataHolder.getSaveData().AudioOn);
		assertTrue(GameController.soundManager.isPlaying());
		assertEquals(1, GameController.dataHolder.getSaveData().curBattleHardness);
		// Loading from the backup rewrites main.dat to match it byte for byte.
		assertArrayEquals(Files.readAllBytes(internal("main.bk0").toPath()), Files.readAllBytes(internal("main.dat").toPath()));
	}

	@Test
	public void aBrokenProfileLoadsFromItsCopyAndSceneDataOfOtherClassesIsNotRead() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StoryTest.newProfile("Anna");
		// Its length field broken: 3 bytes, of which the first gives a view id of 4 characters.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ObjectOutputStream o = new ObjectOutputStream(b)) {
			o.writeInt(3);
			o.write(new byte[] { 4, 0, 65 });
			o.writeInt(0);
		}
		Files.write(internal("0.dat").toPath(), b.toByteArray());
		DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
		// The slot file is unreadable, yet the load succeeds with the name "Anna", so the profile
		// came from another copy.
		assertTrue(GameController.dataHolder.loadSlotInto(0, saved));
		assertEquals("Anna", saved.name);
		b.reset();
		try (ObjectOutputStream o = new ObjectOutputStream(b)) {
			// An object of another class stored as game.dat must make readProfileFile return null
			// rather than be read.
			o.writeObject(new java.util.Date());
		}
		Files.write(external("game.dat").toPath(), b.toByteArray());
		assertNull(GameController.dataHolder.readProfileFile("game.dat", true));
	}

	@Test
	public void leavingShowsThePauseScreenSavesAndTheLastViewComesBack() throws Exception {
		StoryTest.newProfile("Anna");
		Play.tap(120, MenuTest.rowY(1));
		Play.press("YES");
		StoryTest.untilStory();
		Play.leave();
		assertTrue(GameController.engine.getRenderThread().isPaused());
		// The pause sign: two light bars in the middle of the dimmed screen.
		Play.waitFor(0.5);
		// Samples a pixel at 150/320 of the width, half way down, where a pause bar is expected.
		int bar = Play.surface.bitmap.getPixel(Play.surface.bitmap.getWidth() * 150 / 320, Play.surface.bitmap.getHeight() / 2);
		assertTrue(Color.red(bar) > 200 && Color.green(bar) > 200 && Color.blue(bar) > 200);
		DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
		assertTrue(GameController.dataHolder.loadSlotInto(0, saved));
		// Leaving saved the view that was showing, "final", into slot 0.
		assertEquals("final", saved.view);
		// Back in the app the story goes on.
		Play.back();
		assertFalse(GameController.engine.getRenderThread().isPaused());
		float y = StoryTest.storyText().getY();
		Play.waitFor(1);
		// The text moving up after returning shows that the scrolling resumed.
		assertTrue(StoryTest.storyText().getY() < y);
		// Left again, the app is ended while away; the next launch comes back to the story.
		Play.leave();
		Play.end();
		Play.launch();
		MenuTest.until(() -> "final".equals(Play.scene()));
	}
}
