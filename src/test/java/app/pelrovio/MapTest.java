/*
 * Exercises the campaign map through taps in game units. open() launches the game, waits for the
 * menu's buttons to settle, writes a profile on the render thread through the task queue, then
 * taps Campaign or Battle and waits until the map takes input. Tests read the map's scene data
 * through state() and ScoreTable's private fields by reflection. One test also starts a separate
 * score server process, which end() destroys.
 */
package app.pelrovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapTest {

	// tabs and castle-info buttons, in game units
	static final int TAB_Y = 440, STATS = 50, SKILLS = 160, SCORES = 270;

	MapLevel map;
	DataHolder.SaveDataProfile profile;
	/**
	 * Set only by the ranking test; null otherwise, so end() skips it.
	 */
	Process server;

	@After
	public void end() throws Exception {
		Play.end();
		if (server != null)
			server.destroy();
	}

	static void until(String what, java.util.function.BooleanSupplier done) {
		// Up to 200 checks 0.05 s apart, about 10 s; unlike a silent wait it then asserts, failing
		// with the given label.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Play.waitFor(0.05);
		assertTrue(what, done.getAsBoolean());
	}

	/**
	 * Starts the game with profile "Ann" in slot 0, made as the menu's name dialog makes it, the
	 * intro story seen and then changed by setup; then taps Campaign (or Battle) on the menu.
	 */
	void open(boolean battle, Consumer<DataHolder.SaveDataProfile> setup) throws Exception {
		Play.launch();
		// the menu's buttons have flown in
		until("menu", () -> {
			if (!Play.scene().equals("menu"))
				return false;
			app.oblaro.TextLabel last = (app.oblaro.TextLabel) GameController.scenes.getScene("menu").getElement("but_full_ver");
			// The last button at x 56 and taking touches marks the end of the fly-in; taps before
			// that would meet moving or disabled buttons.
			return last.getX() == 56 && last.isTouchEnabled();
		});
		boolean[] done = { false };
		GameController.taskQueue.schedule(this, () -> {
			DataHolder d = GameController.dataHolder;
			d.createNamedProfile(0, "Ann");
			d.getSaveData().currentSlot = 0;
			d.saveMainData();
			// The slot is loaded before setup so setup edits the very profile that saveSlot then
			// writes.
			d.loadSlot(0, false);
			// Bit 1 of gameflags marks the intro story as seen.
			d.getProfile().gameflags |= 1;
			setup.accept(d.getProfile());
			d.saveSlot(0);
			done[0] = true;
		}, 0);
		until("profile", () -> done[0]);
		// y 245 is the Battle button, 125 Campaign.
		Play.tap(150, battle ? 245 : 125);
		map = untilMapTakesInput();
		profile = GameController.dataHolder.getProfile();
	}

	/** Waits for the map to show and take input, which a new scene does after a second of game time. */
	static MapLevel untilMapTakesInput() throws Exception {
		MapLevel map = (MapLevel) GameController.scenes.getScene("map");
		// inputBlockTime is private to the render thread, so it is read by reflection; the map
		// counts as ready only once it reaches 0.
		Field block = app.oblaro.GameView.RenderThread.class.getDeclaredField("inputBlockTime");
		block.setAccessible(true);
		until("map", () -> {
			try {
				return Play.scene().equals("map") && map.isStarted() && !GameController.inputLocked && block.getFloat(GameController.engine.getRenderThread()) == 0;
			} catch (IllegalAccessException e) {
				// The lambda cannot throw checked exceptions, so the access failure is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		});
		return map;
	}

	MapLevel.SaveData state() {
		return (MapLevel.SaveData) map.getSceneData();
	}

	static Object field(Object o, String name) throws Exception {
		// Looks only in the object's own runtime class, so a field declared in a superclass is not
		// found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Pixels in a game-unit rectangle of the screen whose colour passes the test. */
	static int pixels(int x1, int y1, int x2, int y2, java.util.function.IntPredicate colour) {
		Bitmap b = Play.surface.bitmap;
		int n = 0;
		for (int y = y1; y < y2; y++)
			for (int x = x1; x < x2; x++)
				if (colour.test(b.getPixel((int) (x * GameController.viewScaleX + GameController.viewOffsetX), (int) (y * GameController.viewScaleY + GameController.viewOffsetY))))
					n++;
		return n;
	}

	@Test
	public void mapScrollsAndATappedCastleShowsItsInfo() throws Exception {
		open(false, p -> p.score[0] = 900);
		assertEquals(MapLevel.STATE_SWIPE, state().mode);
		assertEquals(0, state().mapBiasY);
		Play.drag(160, 100, 160, 400);
		// Dragging down 300 units raises mapBiasY; dragging back the same distance returns it to
		// 0.
		assertTrue(state().mapBiasY > 250);
		Play.drag(160, 400, 160, 100);
		assertEquals(0, state().mapBiasY);
		// castle 3 (61,1691) is not reachable yet: a tap on it does nothing
		Play.tap(90, 230);
		assertEquals(MapLevel.STATE_SWIPE, state().mode);
		// castle 0 (126,1817), at the bottom of the view
		Play.tap(160, 350);
		assertEquals(MapLevel.STATE_CAMPAIGN_CASTLE_INFO, state().mode);
		assertEquals(0, state().selectedCastle);
	}

	@Test
	public void lockedCastleShowsTheTrialPromptWhoseTapOpensTheMarket() throws Exception {
		// castle 6 needs castles 5 and 7, and the full version
		open(false, p -> {
			// Castle 6 alone is left unscored among castles 0 to 7, so the tap lands on a locked
			// castle.
			for (int i : new int[] { 0, 1, 2, 3, 4, 5, 7 })
				p.score[i] = 100;
		});
		Play.tap(160, 200);
		assertTrue(GameController.trialPrompt.isVisible());
		assertEquals(MapLevel.STATE_SWIPE, state().mode);
		Play.key("BACK");
		assertFalse(GameController.trialPrompt.isVisible());
		Play.tap(160, 200);
		// The prompt is tapped only after 1.2 s of waiting.
		Play.waitFor(1.2);
		Play.tap(160, 240);
		Intent market = shadowOf(Play.game.get()).getNextStartedActivity();
		assertEquals("market://details?id=string_1", market.getDataString());
	}

	@Test
	public void playOnCastleInfoStartsThatLevelInTheBattle() throws Exception {
		open(false, p -> p.score[0] = 900);
		// castle 1 (18,1800)
		Play.tap(50, 340);
		assertEquals(1, state().selectedCastle);
		Play.tap(100, 373);
		until("defgame", () -> Play.scene().equals("defgame"));
		assertEquals(0, GameController.dataHolder.getSaveData().gameMode);
		assertEquals(2, profile.level);
	}

	@Test
	public void skillStarIsBoughtAtTablePriceRefundedOrRefused() throws Exception {
		open(false, p -> p.skillPoints = 1);
		Play.tap(SKILLS, TAB_Y);
		assertEquals(MapLevel.STATE_MENU_ABILITY, state().mode);
		// the first visit explains skills; a tap closes it
		assertEquals(35, GameController.gameSession.hintPanel.state);
		Play.tap(160, 200);
		// Requital Power (row 2, y 144..215)
		Play.tap(160, 170);
		assertEquals(1, profile.abilStars[2]);
		// The test expects the price from entry 10 of AbilityTable.costs.
		assertEquals(1 - AbilityTable.costs[10], profile.skillPoints);
		Play.tap(160, 170);
		// With the points spent, a second tap shows hint 37 instead of buying another star.
		assertEquals(37, GameController.gameSession.hintPanel.state);
		assertEquals(1, profile.abilStars[2]);
		Play.tap(160, 200);
		// the points row takes the last star back
		Play.tap(60, 380);
		assertEquals(0, profile.abilStars[2]);
		assertEquals(1, profile.skillPoints);
	}

	@Test
	public void helpModeShowsTheTappedSkillsHintInsteadOfBuying() throws Exception {
		open(false, p -> p.skillPoints = 10);
		Play.tap(SKILLS, TAB_Y);
		Play.tap(160, 200);
		// (?) at the right of the points row
		Play.tap(292, 386);
		// In help mode the tap shows the skill's hint 27 and buys nothing.
		Play.tap(160, 100);
		assertEquals(27, GameController.gameSession.hintPanel.state);
		assertEquals(0, profile.abilStars[1]);
		Play.tap(160, 200);
		// The SEARCH key, and later DPAD_UP, put the screen back into help mode, as the hint
		// states after them show.
		Play.key("SEARCH");
		Play.tap(160, 250);
		assertEquals(29, GameController.gameSession.hintPanel.state);
		Play.tap(160, 200);
		Play.key("DPAD_UP");
		Play.tap(160, 30);
		assertEquals(26, GameController.gameSession.hintPanel.state);
		// No skill was bought during help mode, so all 10 points remain.
		assertEquals(10, profile.skillPoints);
	}

	@Test
	public void statsTabShowsTheProfilesCounters() throws Exception {
		open(false, p -> {
			p.campScore = 1200;
			p.statKills = 55;
		});
		Play.tap(STATS, TAB_Y);
		assertEquals(MapLevel.STATE_MENU_STATS, state().mode);
		Play.shot("target/map-stats.png");
		// campaign score in yellow at the right of its row, kills in white
		assertTrue(pixels(230, 80, 292, 100, c -> Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) < 140) > 20);
		assertTrue(pixels(230, 200, 292, 220, c -> Color.red(c) > 220 && Color.green(c) > 220 && Color.blue(c) > 220) > 20);
		// The open tab's button closes it again.
		Play.tap(STATS, TAB_Y);
		assertEquals(MapLevel.STATE_SWIPE, state().mode);
	}

	@Test
	public void scoreTableWithoutServerShowsItsFailureMessage() throws Exception {
		open(false, p -> p.score[0] = 900);
		ScoreTable table = GameController.gameSession.scoreTable;
		Play.tap(SCORES, TAB_Y);
		assertEquals(MapLevel.STATE_MENU_CAMPAIGN, state().mode);
		// 10000 is the request start for the campaign table, 0 a castle's own table and 20000 the
		// battle-mode table.
		assertEquals(10000, field(table, "requestStart"));
		// the first opening shows the scroll hint, which a tap closes
		assertEquals(1, field(table, "status"));
		Play.tap(160, 200);
		// Status 1 is the scroll hint, 100 after it closes.
		assertEquals(100, field(table, "status"));
		Play.tap(SCORES, TAB_Y);
		assertEquals(MapLevel.STATE_SWIPE, state().mode);
		// opened again, the failed request shows "Can't connect"
		Play.tap(SCORES, TAB_Y);
		until("failure message", () -> {
			// Status 0 is the failure message; a reflection error counts as not yet.
			try { return (int) field(table, "status") == 0; } catch (Exception e) { return false; }
		});
		Play.shot("target/map-scores.png");
		Play.tap(160, 200);
		// "My place": this build is not rated online
		Play.tap(160, 386);
		// Status 2 follows the My place button.
		assertEquals(2, field(table, "status"));
		Play.tap(SCORES, TAB_Y);
		assertEquals(MapLevel.STATE_SWIPE, state().mode);
		// a castle's own table, and back to its info
		Play.tap(160, 350);
		Play.tap(SCORES, TAB_Y);
		assertEquals(0, field(table, "requestStart"));
		Play.tap(SCORES, TAB_Y);
		assertEquals(MapLevel.STATE_CAMPAIGN_CASTLE_INFO, state().mode);
	}

	@Test
	public void scoreTableScrollsTheStandInsRankingAndBackToTheTop() throws Exception {
		File data = File.createTempFile("scores", ".txt");
		data.deleteOnExit();
		StringBuilder rows = new StringBuilder();
		for (int i = 1; i <= 40; i++)
			rows.append("score 10000 ").append(50000 - i * 1000).append(" P").append(i).append('\n');
		Files.write(data.toPath(), rows.toString().getBytes("UTF-8"));
		// the stand-in, started as README says; it prints a line once it listens
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "8642", data.getPath()).redirectErrorStream(true).start();
		// readLine blocks until the server's first line, so the map opens only once it listens.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		open(false, p -> { });
		ScoreTable table = GameController.gameSession.scoreTable;
		Play.tap(SCORES, TAB_Y);
		Play.tap(160, 200);
		ScoreTable.Row[] ranks = (ScoreTable.Row[]) field(table, "rows");
		// The array is read once by reflection, so this polls the ScoreTable's own rows until the
		// first and last ranks arrive.
		until("ranking", () -> ranks[0].rank == 1 && ranks[39].rank == 40);
		Play.drag(160, 300, 160, 100);
		Play.drag(160, 300, 160, 100);
		assertTrue((int) field(table, "scrollOffset") > 10);
		Play.drag(160, 100, 160, 400);
		Play.drag(160, 100, 160, 400);
		// Two drags down bring both the offset and the pixel scroll back to 0.
		assertEquals(0, field(table, "scrollOffset"));
		assertEquals(0, field(table, "scrollY"));
	}

	@Test
	public void battleSetupPicksCastleDifficultyAndWavesThenStarts() throws Exception {
		open(true, p -> p.score[1] = 300);
		assertEquals(2, GameController.dataHolder.getSaveData().gameMode);
		assertEquals(MapLevel.STATE_CAMPAIGN_BATTLE, state().mode);
		assertEquals(0, state().selectedCastle);
		Play.tap(150, 80);
		// From castle 0 the left arrow wraps to 39, and two right taps go 39, 0, 1.
		assertEquals(39, state().selectedCastle);
		Play.tap(270, 80);
		Play.tap(270, 80);
		assertEquals(1, state().selectedCastle);
		Play.tap(60, 185);
		assertEquals("Available in the full version!", ShadowToast.getTextOfLatestToast());
		// The refused difficulty change leaves curBattleHardness at 0.
		assertEquals(0, GameController.dataHolder.getSaveData().curBattleHardness);
		for (int i = 0; i < 3; i++)
			Play.tap(50, 375);
		assertEquals(10, state().bmWaves);
		for (int i = 0; i < 12; i++)
			Play.tap(150, 375);
		// Three taps down reach 10 and twelve up reach 70, consistent with steps of 5: 10 + 12 × 5
		// = 70.
		assertEquals(70, state().bmWaves);
		Play.shot("target/map-battle.png");
		ShadowToast.reset();
		Play.tap(150, 375);
		assertEquals(70, state().bmWaves);
		// A thirteenth tap stays at 70 and shows the full-version toast.
		assertEquals("Available in the full version!", ShadowToast.getTextOfLatestToast());
		// castle 0 has no campaign score
		Play.tap(150, 80);
		Play.tap(240, 373);
		assertEquals("You must pass this level in Campaign first.", ShadowToast.getTextOfLatestToast());
		assertEquals("map", Play.scene());
		// the battle-mode score table, and back
		Play.tap(SCORES, TAB_Y);
		assertEquals(20000, field(GameController.gameSession.scoreTable, "requestStart"));
		Play.tap(SCORES, TAB_Y);
		assertEquals(MapLevel.STATE_CAMPAIGN_BATTLE, state().mode);
		// Castle 1 has a campaign score, so its start leads to the battle as level 2.
		Play.tap(270, 80);
		Play.tap(240, 373);
		until("defgame", () -> Play.scene().equals("defgame"));
		assertEquals(2, GameController.dataHolder.getSaveData().gameMode);
		assertEquals(2, profile.level);
	}

	@Test
	public void backPagesBackThenOffersTheReturnDialog() throws Exception {
		open(false, p -> p.score[0] = 900);
		Play.tap(160, 350);
		assertEquals(MapLevel.STATE_CAMPAIGN_CASTLE_INFO, state().mode);
		Play.key("BACK");
		// The first BACK only closes the castle info.
		assertEquals(MapLevel.STATE_SWIPE, state().mode);
		assertEquals("map", Play.scene());
		Play.key("BACK");
		// The second BACK, from the map's swipe state, opens the return dialog.
		Play.press("Return to menu");
		until("menu", () -> Play.scene().equals("menu"));
	}
}
