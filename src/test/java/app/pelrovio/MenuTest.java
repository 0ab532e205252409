package app.pelrovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.oblaro.SceneLayout;
import app.oblaro.TextLabel;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuTest {

	@After
	public void end() throws Exception {
		Play.end();
	}

	/** Waits up to 15 s of game time for the condition. */
	static void until(BooleanSupplier done) {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
			Play.waitFor(0.1);
		assertTrue("timed out", done.getAsBoolean());
	}

	static SceneLayout menu() {
		return GameController.scenes.getScene("menu");
	}

	static TextLabel label(String name) {
		return (TextLabel) menu().getElement(name);
	}

	/** The main buttons have flown in and take taps. */
	static void untilMainPage() {
		until(() -> "menu".equals(Play.scene()) && label("but_profile").isEnabled() && label("but_profile").getX() == 56 && label("but_profile").isTouchEnabled());
	}

	/** The seven rows have settled and take taps. */
	static boolean listSettled() {
		return (label("empty_field7").getX() == 6 || label("text_field7").getX() == 6) && label("empty_field7").isTouchEnabled();
	}

	static void untilProfileList() {
		until(MenuTest::listSettled);
	}

	static float rowY(int row) {
		return 95 + 47 * (row - 1) + 15;
	}

	/** A user that allowed storage access: no permission questions on the way. */
	static void allowStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** Launches to the main page of the menu. */
	static void launchToMenu() throws Exception {
		Play.launch();
		untilMainPage();
	}

	/** Creates a profile in the given row of the profile list, which is on screen. */
	static void createProfile(int row, String name) {
		Play.tap(120, rowY(row));
		Play.type(name);
		Play.press("OK");
		Play.waitFor(0.5);
		until(() -> Play.dialog() != null || listSettled());
	}

	/** Deletes the profile in the given row; the answer is Yes or No. */
	static void deleteProfile(int row, String answer) {
		Play.tap(295, rowY(row));
		assertEquals("Delete profile?", message());
		Play.press(answer);
		Play.waitFor(0.5);
		untilProfileList();
	}

	static String getText(String name) throws Exception {
		java.lang.reflect.Field f = TextLabel.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(label(name));
	}

	/** Taps until the story lets itself be skipped and the map comes. */
	static void skipStory() {
		until(() -> {
			Play.tap(160, 240);
			return "map".equals(Play.scene());
		});
	}

	static Intent untilStarted() {
		until(() -> shadowOf(Play.game.get()).peekNextStartedActivity() != null);
		return shadowOf(Play.game.get()).getNextStartedActivity();
	}

	static String message() {
		return Play.dialog() == null ? null : shadowOf((AlertDialog) Play.dialog()).getMessage().toString();
	}

	static void openProfiles() {
		Play.tap(120, 185);
		untilProfileList();
	}

	@Test
	public void profilesAreCreatedPickedAndDeleted() throws Exception {
		allowStorage();
		launchToMenu();
		// Campaign without a profile opens the list of seven empty slots.
		Play.tap(120, 125);
		untilProfileList();
		for (int i = 1; i <= 7; i++) {
			assertTrue(label("empty_field" + i).isEnabled());
			assertFalse(label("text_field" + i).isEnabled());
		}
		// An empty name and a cancelled entry make no profile.
		Play.tap(120, rowY(1));
		Play.press("OK");
		assertEquals("You can't use profile with empty name!", message());
		Play.press("OK");
		Play.tap(120, rowY(1));
		Play.type("Anna");
		Play.press("CANCEL");
		assertFalse(GameController.dataHolder.hasSlotSave(0));
		createProfile(1, "main");
		assertEquals("Sorry, you can not use this name!", message());
		Play.press("OK");
		createProfile(1, "Anna");
		assertEquals("Anna/-", getText("text_field1"));
		assertEquals(0, GameController.dataHolder.getSaveData().currentSlot);
		createProfile(2, "Anna");
		assertEquals("Profile with name Anna already exists!", message());
		Play.press("OK");
		createProfile(2, "Bob");
		assertEquals(1, GameController.dataHolder.getSaveData().currentSlot);
		// Picking: No keeps the menu, Yes plays the picked profile (a new campaign: the story).
		Play.tap(120, rowY(1));
		assertEquals("Play with this profile?", message());
		Play.press("No");
		Play.waitFor(1);
		assertEquals("menu", Play.scene());
		// Deleting: No keeps the profile, Yes deletes it.
		deleteProfile(2, "No");
		assertTrue(GameController.dataHolder.hasSlotSave(1));
		deleteProfile(2, "YES");
		assertFalse(GameController.dataHolder.hasSlotSave(1));
		assertTrue(label("empty_field2").isEnabled());
		assertEquals(-1, GameController.dataHolder.getSaveData().currentSlot);
		Play.tap(120, rowY(1));
		Play.press("YES");
		until(() -> "final".equals(Play.scene()));
		assertEquals("Anna", GameController.dataHolder.getProfile().name);
		assertEquals(0, GameController.dataHolder.getSaveData().currentSlot);
	}

	@Test
	public void campaignShowsTheIntroStoryThenTheMap() throws Exception {
		allowStorage();
		launchToMenu();
		openProfiles();
		createProfile(1, "Anna");
		Play.tap(100, 450);
		untilMainPage();
		Play.tap(120, 125);
		until(() -> "final".equals(Play.scene()));
		assertEquals(0, GameController.dataHolder.getSaveData().gameMode);
		// The story goes on to the map once it is skipped.
		skipStory();
	}

	@Test
	public void battlePlaysThePickedProfileAndTutorialItsScene() throws Exception {
		allowStorage();
		launchToMenu();
		openProfiles();
		createProfile(1, "Anna");
		createProfile(2, "Bob");
		deleteProfile(2, "YES");
		Play.tap(100, 450);
		untilMainPage();
		// No current profile: Battle opens the list, and the picked profile plays in battle mode.
		Play.tap(120, 245);
		untilProfileList();
		Play.tap(120, rowY(1));
		Play.press("YES");
		until(() -> "map".equals(Play.scene()));
		assertEquals(2, GameController.dataHolder.getSaveData().gameMode);
		assertEquals(0, GameController.dataHolder.getSaveData().currentSlot);
		Play.end();
		launchToMenu();
		Play.tap(120, 305);
		until(() -> "defgame".equals(Play.scene()));
		assertEquals(1, GameController.dataHolder.getSaveData().gameMode);
	}

	@Test
	public void soundToggleIsKeptAcrossLaunchesAndHdIsHiddenOnSmallScreens() throws Exception {
		launchToMenu();
		assertFalse(label("btn_hd_on").isEnabled() || label("btn_hd_off").isEnabled());
		assertTrue(label("snd_button_on").isEnabled());
		Play.tap(30, 100);
		assertTrue(GameController.soundManager.isPlaying());
		assertTrue(label("snd_button_off").isEnabled());
		assertFalse(label("snd_button_on").isEnabled());
		Play.relaunch();
		untilMainPage();
		assertTrue(GameController.soundManager.isPlaying());
		assertFalse(GameController.dataHolder.getSaveData().AudioOn);
		assertTrue(label("snd_button_off").isEnabled());
		Play.tap(30, 100);
		assertFalse(GameController.soundManager.isPlaying());
		assertTrue(label("snd_button_on").isEnabled());
	}

	@Test
	public void fullVersionOpensTheMarket() throws Exception {
		launchToMenu();
		Play.tap(120, 365);
		Intent market = untilStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + ObfuscatedStrings.decryptString(1), market.getDataString());
	}

	@Test
	public void backAsksToQuitAndQuitsOnYesOnly() throws Exception {
		allowStorage();
		launchToMenu();
		// From the profile list Back returns to the main page without asking.
		openProfiles();
		Play.key("BACK");
		assertNull(Play.dialog());
		untilMainPage();
		Play.key("BACK");
		assertEquals("Quit application?", message());
		Play.press("No");
		assertFalse(Play.game.get().isFinishing());
		assertFalse(GameController.engine.getRenderThread().isPaused());
		Play.tap(120, 185);
		untilProfileList();
		Play.key("BACK");
		untilMainPage();
		Play.key("BACK");
		Play.press("Yes");
		assertTrue(Play.game.get().isFinishing());
		assertTrue(GameController.dataHolder.getSaveData().userExit);
	}

	@Test
	public void ratePromptComesAfterLaunchesDaysAndWonLevels() throws Exception {
		allowStorage();
		// Four launches, the first of them two days ago.
		RuntimeEnvironment.getApplication().getSharedPreferences("rateappplease", 0).edit()
				.putLong("launch_count", 4).putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 86400000L).commit();
		launchToMenu();
		openProfiles();
		createProfile(1, "Anna");
		Play.waitFor(1.5);
		// Enough launches and days, but no level won yet.
		assertNull(Play.dialog());
		// Four levels won, kept by the autosave as the app is left.
		for (int i = 0; i < 4; i++)
			GameController.dataHolder.getProfile().score[i] = 100;
		Play.leave();
		Play.relaunch();
		untilMainPage();
		until(() -> Play.dialog() != null);
		assertTrue(message().startsWith("If you enjoy using"));
		Play.press("Remind me later");
		assertNull(Play.dialog());
		assertFalse(GameController.engine.getRenderThread().isPaused());
		Play.relaunch();
		untilMainPage();
		until(() -> Play.dialog() != null);
		Play.press("Rate");
		Intent market = shadowOf(Play.game.get()).getNextStartedActivity();
		assertEquals("market://details?id=smpxg.pelrovio_free_hd_w", market.getDataString());
		Play.relaunch();
		untilMainPage();
		Play.waitFor(1.5);
		assertNull(Play.dialog());
	}

	@Test
	public void storageIsAskedOnTheProfileListAndDenialOffersTheSettings() throws Exception {
		launchToMenu();
		openProfiles();
		// Without access the list runs the denial path: the re-ask, then the settings offer.
		until(() -> Play.dialog() != null);
		assertTrue(message().startsWith("The game makes profile backups"));
		Play.press("Later");
		assertTrue(message().startsWith("You can always check 'STORAGE'"));
		Play.press("YES");
		Intent settings = untilStarted();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:smpxg.pelrovio_free_hd", settings.getDataString());
		// "Later" asks again next time; Yes asks the system, and a grant asks for a restart.
		Play.waitFor(1.5);
		Play.key("BACK");
		untilMainPage();
		openProfiles();
		until(() -> Play.dialog() != null);
		Play.press("Yes");
		until(() -> shadowOf(Play.game.get()).getLastRequestedPermission() != null);
		assertEquals(200, shadowOf(Play.game.get()).getLastRequestedPermission().requestCode);
		allowStorage();
		Play.game.get().onRequestPermissionsResult(200, shadowOf(Play.game.get()).getLastRequestedPermission().requestedPermissions, new int[] { 0, 0 });
		Play.waitFor(0.5);
		assertEquals("Please restart the game.", message());
		Play.press("OK");
		// With access, the storage button is gone.
		Play.waitFor(1.5);
		Play.key("BACK");
		untilMainPage();
		openProfiles();
		assertFalse(label("sd_btn").isEnabled());
		assertNull(Play.dialog());
	}
}
