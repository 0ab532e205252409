/*
 * Plays whole battles through Robolectric as a player would: a test launches the game, battle()
 * sets up the profile on the render thread and starts the battle, and taps at screen coordinates
 * then drive it. Results are read from the battle's save floats through f(), from cells and gems,
 * and from the profile. All helpers reach the game through GameController's static fields, and
 * every change to game state goes through onRenderThread so it happens between frames instead of
 * racing the render loop. Waits poll in small steps and return quietly on timeout, leaving the
 * following assertion to fail.
 */
package app.pelrovio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The battle as a player meets it. Field cell c is tapped at its centre on screen; the palette
 * cells lie at y 422 (cell 0 at x 22, cell 1 at x 62, the Magic Cell at x 142), the buttons at
 * y 461 (tower/range 18, puddle/speed 52, vortex/mine 86, help 120, fast 154, shield 188), the
 * Waves Indicator at (301, 440). Castle 1: road cells 29, 30, 53; free ground 31, 32; locked
 * ground 28; a tower on 54.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BattleTest {

	@After
	public void end() throws Exception {
		Play.end();
		// a test that ends while a scene loads leaves input locked for the next game in this process
		GameController.inputLocked = false;
	}

	/** Runs a job on the render thread, between two frames, as the game's own tasks run. */
	static void onRenderThread(Runnable job) {
		// A one-element array, because the lambda may only capture effectively final locals; the
		// render thread sets it and this thread polls it.
		final boolean[] done = { false };
		// A delay of 0 lets the task queue run the job at its next chance, between two frames.
		GameController.taskQueue.schedule(BattleTest.class, () -> { job.run(); done[0] = true; }, 0);
		// done is set only after job.run() returns, so a job that throws or never runs makes the
		// check below fail after 10 s instead of blocking the test.
		waitUntil(() -> done[0], 10);
		if (!done[0]) throw new IllegalStateException("render thread did not run the job");
	}

	static void waitUntil(BooleanSupplier what, double seconds) {
		// The condition is checked before each 0.1 s wait, so the loop returns as soon as it
		// holds; seconds 20 allows up to 200 waits. On timeout it simply returns.
		for (int i = 0; i < seconds * 10 && !what.getAsBoolean(); i++)
			Play.waitFor(0.1);
	}

	static void tapCell(int c) {
		// The field is 7 cells wide with 44-unit cells starting at (6, 5), and +22 reaches a
		// cell's centre. Cell 54: column 54 % 7 = 5, row 54 / 7 = 7, so the tap lands at (6 + 220
		// + 22, 5 + 308 + 22) = (248, 335).
		Play.tap(6 + 44 * (c % 7) + 22, 5 + 44 * (c / 7) + 22);
	}

	/** Palette cell 0 or 1, then the crystal type offered in the row above it. */
	static void createCrystal(int slot, int type) {
		// Palette slot 0 is at x 22 and slot 1 at x 62; this tap must come first so the row of
		// types is offered.
		Play.tap(22 + 40 * slot, 422);
		// Types lie 60 units apart from x 70 at y 380: type 0 at 70, type 3 at 250.
		Play.tap(70 + 60 * type, 380);
	}

	/** A profile on a castle, then the battle, as the map starts it. */
	static DefGame battle(int mode, int castle, Runnable before) {
		Play.waitForScene("menu", 30);
		onRenderThread(() -> {
			GameController.dataHolder.getProfile().name = "Tester";
			GameController.dataHolder.getProfile().level = castle;
			GameController.dataHolder.getProfile().statGamesPlayed = 1;
			GameController.dataHolder.getSaveData().currentSlot = 0;
			GameController.dataHolder.getSaveData().gameMode = mode;
			// before runs after the profile is set and before the battle starts, which is where
			// battle mode prepares its waves.
			before.run();
			GameController.gameSession.goToDefGame();
		});
		// inputLocked stays set while the scene loads, so the scene name alone does not show it is
		// ready.
		waitUntil(() -> Play.scene().equals("defgame") && !GameController.inputLocked, 20);
		// the view takes input again after a second of game time
		float timer = f()[DefGame.WAVE_TIMER];
		// The wave timer counts down in game time, so a drop of more than 1.2 shows more than the
		// one second has passed, with a margin.
		waitUntil(() -> f()[DefGame.WAVE_TIMER] < timer - 1.2f, 20);
		return GameController.gameSession.defGame;
	}

	/** The end panel takes a tap after a second and leads on to the given scene. */
	static void continueTo(String scene) {
		// The panel ignores taps during its first second, so the tap at its centre comes after
		// that.
		Play.waitFor(1);
		Play.tap(160, 200);
		Play.waitForScene(scene, 5);
		assertEquals(scene, Play.scene());
	}

	static float[] f() {
		// Read anew on each call, so after a relaunch it follows the new battle; indices are
		// DefGame's constants.
		return GameController.gameSession.defGame.getSave().f;
	}

	static void giveMana(int mana) {
		// The mana is written between frames so no frame sees the test's write halfway through its
		// own work.
		onRenderThread(() -> f()[DefGame.MANA] = mana);
	}

	/**
	 * The Waves Indicator tapped until every wave is out, with a shield that holds meanwhile;
	 * then every monster on the field dies as a shot kills it.
	 */
	static void sendAllWavesAndKillThem(DefGame game) {
		// A defence this high keeps monsters at the gate from ending the battle while waves are
		// still being sent.
		onRenderThread(() -> f()[DefGame.DEFENCE] = 100000);
		// Each wave takes 8 entries of the level data's row 4; 10 waves give 80 entries.
		int waves = game.getLevelData()[4].length / 8;
		// At most twice as many taps as waves, stopping once NEXT_WAVE reaches the wave count, so
		// ignored taps cannot loop forever.
		for (int i = 0; i < 2 * waves && f()[DefGame.NEXT_WAVE] < waves; i++)
			Play.tap(301, 440);
		// Up to 60 rounds of half a second, about 30 s, ending once RESULT is non-zero.
		for (int i = 0; i < 60 && f()[DefGame.RESULT] == 0; i++) {
			onRenderThread(() -> {
				for (int n = 0; n < game.monsters.count; n++) {
					Monster m = (Monster) game.monsters.items[n];
					// Only enabled monsters with floats[3] above zero and a non-zero floats[7] or
					// floats[8] are killed through die(); others are left to the game.
					if (m.enabled && m.data.floats[3] > 0 && (m.data.floats[7] != 0 || m.data.floats[8] != 0))
						m.die();
				}
			});
			Play.waitFor(0.5);
		}
	}

	@Test
	public void initAssetsDrawsALevelIntoTheFieldPictureAndCanBeCalledAgain() throws Exception {
		Play.launch();
		Play.waitForScene("menu", 30);
		// The menu scene already holds a battle object, which this test uses without starting a
		// battle.
		DefGame game = GameController.gameSession.defGame;
		TileMap[] first = new TileMap[1];
		int[][] sequence = new int[1][];
		onRenderThread(() -> {
			game.initAssets();
			first[0] = game.tileMap;
			// The second call must keep the first call's tile map, as the assertSame below
			// requires.
			game.initAssets();
			game.tileMap.loadLevel(0);
			// Tiles first, then objects over them; the assertions read the result from
			// screenSprite's bitmap.
			game.tileMap.drawTiles(game.screenCanvas);
			game.tileMap.drawObjects(game.screenCanvas);
			// rays Power 1, Fire 3, Acid 2, Ice 4 are drawn largest first
			Gem g = new Gem();
			g.setup(0, 1);
			g.data.f[2] = 1; g.data.f[3] = 3; g.data.f[4] = 2; g.data.f[5] = 4;
			// recalc fills the private sequence field from the four ray values set just before it.
			g.recalc();
			try {
				Field s = Gem.class.getDeclaredField("sequence");
				s.setAccessible(true);
				sequence[0] = (int[]) s.get(g);
			} catch (Exception e) {
				// Runnable.run cannot throw checked exceptions, so the reflection failure is
				// wrapped.
				throw new RuntimeException(e);
			}
		});
		assertSame(first[0], game.tileMap);
		Bitmap field = game.screenSprite.getBitmap();
		// 7 columns × 44 units = 308 and 9 rows × 44 = 396, each multiplied by the texture scale.
		assertEquals(308 * GameController.textureScale, field.getWidth());
		assertEquals(396 * GameController.textureScale, field.getHeight());
		// castle 1: cell 0 is ground of tileset 1, cell 1 a road corner, in the 16-bit colour the
		// jpg tiles are decoded to
		assertEquals(0xff427931, field.getPixel(4, 4));
		// x 66 units is the middle of cell 1, which spans 44 to 88 units.
		assertEquals(0xff7b5931, field.getPixel(66 * GameController.textureScale, 22 * GameController.textureScale));
		// The sequence holds ray indices in order of falling value: Ice (f[5], index 3) at 4, Fire
		// (index 1) at 3, Acid (index 2) at 2, Power (index 0) at 1.
		assertArrayEquals(new int[] { 3, 1, 2, 0 }, sequence[0]);
		// crystals and monsters keep their own sprites
		SpriteBank bank = GameController.gameSession.spriteBank;
		assertEquals("gem", bank.gemSprites[19].getName());
		assertEquals("monSprite", bank.monsterSprites[14].getName());
		assertNotNull(bank.monsterEffectSprites[4]);
	}

	@Test
	public void tutorialFromTheMenuShowsItsHintsInOrderAndWaitsForTheAction() throws Exception {
		MenuTest.launchToMenu();
		// The menu button at (120, 305) starts the tutorial battle.
		Play.tap(120, 305);
		Play.waitForScene("defgame", 10);
		Play.waitFor(2.5);
		HintPanel hints = GameController.gameSession.hintPanel;
		// Hints 11 to 14 come in order, each closed by a tap on the panel at (160, 200).
		for (int state = 11; state <= 14; state++) {
			assertEquals(state, hints.state);
			Play.tap(160, 200);
		}
		assertEquals(38, hints.state);
		float timer = f()[DefGame.WAVE_TIMER];
		Play.tap(160, 300);
		// A tap away from the panel leaves hint 38 showing.
		assertEquals("the notice stays until a crystal is made", 38, hints.state);
		createCrystal(0, 0);
		Play.waitFor(0.3);
		assertEquals(15, hints.state);
		assertEquals(250, f()[DefGame.MANA], 0);
		assertEquals("waves wait for the lesson", timer, f()[DefGame.WAVE_TIMER], 0);
		Play.tap(160, 200);
		assertEquals(42, hints.state);
		// Help mode, then the shield button, shows the shield's hint 6.
		Play.tap(120, 461);
		Play.tap(188, 461);
		assertEquals(6, hints.state);
		Play.tap(160, 200);
		assertEquals(16, hints.state);
		Play.tap(160, 200);
		assertEquals(39, hints.state);
		Play.tap(22, 422);
		// Palette cell 0 then cell 54 puts the crystal on the tower, which moves the lesson to
		// hint 17.
		tapCell(54);
		assertEquals(17, hints.state);
		Play.tap(160, 200);
		assertEquals(18, hints.state);
		Play.tap(160, 200);
		assertEquals(40, hints.state);
		Play.shot("target/battle-tutorial.png");
		// no defender: the crystal goes back to the palette and four waves come at high speed
		tapCell(54);
		Play.tap(22, 422);
		Play.tap(154, 461);
		for (int i = 0; i < 4; i++)
			Play.tap(301, 440);
		// Hint 43 is the warning shown when the shield runs low.
		waitUntil(() -> hints.state == 43, 60);
		Play.tap(160, 200);
		waitUntil(() -> f()[DefGame.RESULT] != 0, 60);
		// RESULT 2 is the lost battle, the same value the castle-falls test expects.
		assertEquals(2, f()[DefGame.RESULT], 0);
		assertEquals("the tutorial leaves the profile alone", 0, GameController.dataHolder.getProfile().statGamesPlayed);
		continueTo("menu");
	}

	@Test
	public void aCrystalOnTheTowerKillsAWaveThatWalksThePathAndEachKillIsRewardedOnce() throws Exception {
		Play.launch();
		DefGame game = battle(0, 1, () -> { });
		float timer = f()[DefGame.WAVE_TIMER];
		assertTrue("the wave timer runs", timer < 28);
		createCrystal(0, 1);
		Play.tap(22, 422);
		tapCell(54);
		// The cell's gemIdx indexes game.gems, the crystal now on the tower.
		Gem fire = game.gems[game.tileMap.cells[54].gemIdx];
		assertEquals(1, fire.data.i[0]);
		// every hit also burns, so the burn kills what the shot does not
		onRenderThread(() -> fire.data.f[10] = 100);
		// Calling a wave early pays score in proportion to the time left; with 21 s left of 28 the
		// bonus is 210 × 21 / 28 = 157.5.
		float bonus = 210 * f()[DefGame.WAVE_TIMER] / 28;
		Play.tap(301, 440);
		assertEquals(1, f()[DefGame.NEXT_WAVE], 0);
		// After the call the wave timer restarts near 32.
		assertEquals(32, f()[DefGame.WAVE_TIMER], 1);
		assertEquals(bonus, f()[DefGame.SCORE], 2);
		float[] walked = { 0 };
		waitUntil(() -> {
			for (int n = 0; n < game.monsters.count; n++)
				walked[0] = Math.max(walked[0], ((Monster) game.monsters.items[n]).data.floats[2]);
			return f()[DefGame.KILLS] >= 6;
		}, 40);
		Play.waitFor(1);
		assertTrue(walked[0] > 44);
		assertEquals(6, f()[DefGame.KILLS], 0);
		assertEquals(bonus + 6 * 7, f()[DefGame.SCORE], 2);
		// Six kills at 7 score and 8 mana each: the mana goes from 250 to 298.
		assertEquals(250 + 6 * 8, f()[DefGame.MANA], 0);
	}

	@Test
	public void buildingCostsManaAndRefusesTheCellsItsRulesForbid() throws Exception {
		Play.launch();
		DefGame game = battle(0, 1, () -> { });
		giveMana(2000);
		TileMap.Cell[] cells = game.tileMap.cells;
		Play.tap(18, 461);
		// The tower button, then road cell 29 and locked cell 28: both are refused and cost
		// nothing.
		tapCell(29);
		Play.tap(18, 461);
		tapCell(28);
		assertEquals("no tower on the road or locked ground", 2000, f()[DefGame.MANA], 0);
		Play.tap(18, 461);
		tapCell(32);
		assertEquals(1, cells[32].objCode);
		// The first tower costs 200, and the next tower's price becomes 250.
		assertEquals(1800, f()[DefGame.MANA], 0);
		assertEquals("each tower costs more", 250, f()[DefGame.TOWER_PRICE], 0);
		Play.tap(52, 461);
		tapCell(31);
		assertEquals("no puddle on ground", 0, cells[31].objCode);
		Play.tap(52, 461);
		tapCell(29);
		assertEquals(2, cells[29].objCode);
		// The puddle on road cell 29 costs 100.
		assertEquals(1700, f()[DefGame.MANA], 0);
		Play.tap(86, 461);
		tapCell(30);
		assertEquals(3, cells[30].objCode);
		// The vortex on road cell 30 costs 100 and starts with a use count of 10.
		assertEquals(10, cells[30].useCnt);
		assertEquals(1600, f()[DefGame.MANA], 0);
		createCrystal(0, 0);
		Play.tap(22, 422);
		// With a crystal chosen, the same button places a mine instead of a vortex.
		Play.tap(86, 461);
		tapCell(32);
		assertEquals("no mine on a tower", -1, cells[32].gemIdx);
		Play.tap(86, 461);
		tapCell(29);
		assertEquals("a mine may cover a puddle", 4, cells[29].objCode);
		Gem mine = game.gems[cells[29].gemIdx];
		assertEquals(2, mine.data.i[0]);
		createCrystal(0, 2);
		Play.tap(22, 422);
		Play.tap(86, 461);
		tapCell(29);
		assertSame("no second mine on a mine", mine, game.gems[cells[29].gemIdx]);
		// Of the three mine attempts only the one on the puddle is counted.
		assertEquals(1, f()[DefGame.MINES], 0);
		Play.shot("target/battle-build.png");
	}

	@Test
	public void crystalsMixInTheMagicCellAndEnchantUpToTheirLevel() throws Exception {
		Play.launch();
		DefGame game = battle(0, 1, () -> { });
		giveMana(2000);
		createCrystal(0, 0);
		createCrystal(1, 0);
		Play.tap(22, 422);
		Play.tap(142, 422);
		Play.tap(62, 422);
		Play.tap(142, 422);
		Gem mixed = null;
		int inUse = 0;
		for (Gem g : game.gems) {
			if (g.enabled) inUse++;
			if (g.enabled && g.data.i[1] == 6) mixed = g;
		}
		// The two crystals mixed in the Magic Cell leave one crystal in use, with level 2 in
		// data.i[2].
		assertEquals(1, inUse);
		assertEquals(2, mixed.data.i[2]);
		// 2000 less two crystals at 150 each gives 1700, so the mix itself costs nothing here.
		assertEquals(1700, f()[DefGame.MANA], 0);
		createCrystal(0, 0);
		Play.tap(22, 422);
		Play.tap(18, 461);
		assertEquals("a level 1 crystal takes no enchant", 1550, f()[DefGame.MANA], 0);
		Play.tap(22, 422);
		Play.tap(142, 422);
		// Range, speed, range: f[16] ends at 2 and f[17] at 1, and the second range enchant costs
		// 125 where the first two enchants cost 100 each.
		Play.tap(18, 461);
		Play.tap(52, 461);
		Play.tap(18, 461);
		assertEquals(2, mixed.data.f[16], 0);
		assertEquals(1, mixed.data.f[17], 0);
		assertEquals(1550 - 100 - 100 - 125, f()[DefGame.MANA], 0);
	}

	@Test
	public void helpModeShowsDetailsWhileTheBattleWaitsAndSpeedTogglesFast() throws Exception {
		Play.launch();
		DefGame game = battle(0, 1, () -> { });
		HintPanel hints = GameController.gameSession.hintPanel;
		createCrystal(0, 3);
		Play.tap(120, 461);
		Play.tap(22, 422);
		// In help mode a palette tap shows hint 0 and chooses nothing.
		assertEquals(0, hints.state);
		float timer = f()[DefGame.WAVE_TIMER];
		Play.waitFor(1);
		// The wave timer does not move while a help hint is shown.
		assertEquals(timer, f()[DefGame.WAVE_TIMER], 0);
		Play.tap(160, 200);
		Play.tap(120, 461);
		Play.tap(301, 440);
		assertEquals(9, hints.state);
		// In help mode the Waves Indicator explains itself with hint 9 and sends no wave.
		assertEquals(0, f()[DefGame.NEXT_WAVE], 0);
		Play.tap(160, 200);
		Play.tap(120, 461);
		Play.tap(188, 461);
		assertEquals(6, hints.state);
		Play.shot("target/battle-help.png");
		Play.tap(160, 200);
		Play.tap(154, 461);
		// The fast button sets SPEED to 2.
		assertEquals(2, f()[DefGame.SPEED], 0);
		// the enchant hints with no crystal chosen
		onRenderThread(() -> hints.show(4, null, 100));
		assertEquals(4, hints.state);
	}

	@Test
	public void theShieldPaysForMonstersAtTheGateUntilItCannotAndTheCastleFalls() throws Exception {
		Play.launch();
		DefGame game = battle(0, 1, () -> { });
		Play.tap(188, 461);
		// The shield button sets DEFENCE to 51, with the battle's mana at 390 afterwards.
		assertEquals(51, f()[DefGame.DEFENCE], 0);
		assertEquals(390, f()[DefGame.MANA], 0);
		Play.tap(154, 461);
		for (int i = 0; i < 4; i++)
			Play.tap(301, 440);
		HintPanel hints = GameController.gameSession.hintPanel;
		waitUntil(() -> hints.state == 43, 60);
		assertTrue("a warning when the shield runs low", f()[DefGame.DEFENCE] < 20);
		Play.tap(160, 200);
		waitUntil(() -> f()[DefGame.RESULT] != 0, 60);
		assertEquals(2, f()[DefGame.RESULT], 0);
		Play.waitFor(0.5);
		Play.shot("target/battle-lost.png");
		DataHolder.SaveDataProfile p = GameController.dataHolder.getProfile();
		// battle() set the count to 1, so the lost battle makes it 2.
		assertEquals(2, p.statGamesPlayed);
		// Castle 1 is stored at index 0: a loss records neither score nor pass.
		assertEquals(0, p.score[0]);
		assertEquals(0, p.passTimes[0]);
		assertEquals((int) f()[DefGame.DEFENCE], p.lastDp);
		continueTo("map");
	}

	@Test
	public void aWonCastleLeadsToTheMapWhereSkillsOpensWithThePointsWon() throws Exception {
		Play.launch();
		DefGame game = battle(0, 1, () -> { });
		sendAllWavesAndKillThem(game);
		continueTo("map");
		assertTrue(GameController.dataHolder.getProfile().skillPoints > 0);
		MapLevel map = MapTest.untilMapTakesInput();
		Play.tap(MapTest.SKILLS, MapTest.TAB_Y);
		assertEquals(MapLevel.STATE_MENU_ABILITY, ((MapLevel.SaveData) map.getSceneData()).mode);
	}

	@Test
	public void winningTheLastCastleWritesTheProfileAndLeadsToTheFinalStory() throws Exception {
		Play.launch();
		// Castle 40 is the last and is stored at index 39.
		DefGame game = battle(0, 40, () -> { });
		sendAllWavesAndKillThem(game);
		assertEquals(1, f()[DefGame.RESULT], 0);
		Play.waitFor(0.5);
		Play.shot("target/battle-won.png");
		DataHolder.SaveDataProfile p = GameController.dataHolder.getProfile();
		int score = (int) f()[DefGame.SCORE];
		assertEquals(score, p.score[39]);
		assertEquals(score, p.campScore);
		assertEquals(1, p.passTimes[39]);
		// One skill point for the win, two when the score reaches the castle's table score.
		assertEquals(score >= LevelTable.getScore(39) ? 2 : 1, p.skillPoints);
		assertEquals((int) f()[DefGame.KILLS], p.statKills);
		DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
		// loadSlotInto reads slot 0 back from storage, showing the win was saved without a save
		// call from the test.
		assertTrue("autosaved", GameController.dataHolder.loadSlotInto(0, saved));
		assertEquals(score, saved.score[39]);
		continueTo("final");
	}

	@Test
	public void battleModeFightsTheWavesMadeFromTheChosenDifficultyAndCount() throws Exception {
		Play.launch();
		// Battle mode 2 with 10 waves on difficulty 0, prepared before the battle starts.
		DefGame game = battle(2, 3, () -> GameController.gameSession.defGame.prepareBattleWaves(0, 10));
		assertEquals(1002, f()[DefGame.LEVEL], 0);
		assertEquals(10, game.getLevelData()[4].length / 8);
		// The level's wave row is the generator's own spawn table, the same array.
		assertSame(GameController.gameSession.waveGenerator.spawnTable, game.getLevelData()[4]);
		sendAllWavesAndKillThem(game);
		assertEquals(1, f()[DefGame.RESULT], 0);
		DataHolder.SaveDataProfile p = GameController.dataHolder.getProfile();
		assertEquals((int) f()[DefGame.SCORE], p.survScore);
		// A battle-mode win goes to survScore and leaves castle 3's campaign score (index 2) at 0.
		assertEquals(0, p.score[2]);
	}

	@Test
	public void theBackDialogPausesAndSaveAndExitRestoresTheBattleOnTheNextLaunch() throws Exception {
		Play.launch();
		DefGame game = battle(0, 1, () -> { });
		createCrystal(0, 0);
		Play.tap(22, 422);
		tapCell(54);
		// The tower button then cell 32, so the restored battle must have a tower there too.
		Play.tap(18, 461);
		tapCell(32);
		Play.tap(301, 440);
		Play.key("BACK");
		AlertDialog d = (AlertDialog) Play.dialog();
		assertNotNull(d);
		assertEquals("Return to map", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		float timer = f()[DefGame.WAVE_TIMER];
		Play.waitFor(1.5);
		Play.shot("target/battle-paused.png");
		// The wave timer stays still while the back dialog is open.
		assertEquals("paused behind the dialog", timer, f()[DefGame.WAVE_TIMER], 0);
		Play.press("Cancel");
		Play.waitFor(1);
		assertTrue(f()[DefGame.WAVE_TIMER] < timer);
		float mana = f()[DefGame.MANA];
		Play.key("BACK");
		try {
			// Save and exit ends the process, which Play reports by throwing Play.Exit.
			Play.press("Save and exit");
		} catch (Play.Exit e) {
			// the game ended its process
		}
		Play.relaunch();
		Play.waitForScene("defgame", 30);
		Play.waitFor(1);
		// The relaunch made a new battle object, so the local is read again.
		game = GameController.gameSession.defGame;
		assertEquals(1, f()[DefGame.NEXT_WAVE], 0);
		assertEquals(mana, f()[DefGame.MANA], 0);
		assertEquals(1, game.tileMap.cells[32].objCode);
		int gem = game.tileMap.cells[54].gemIdx;
		assertTrue(game.gems[gem].enabled);
		assertEquals(1, game.gems[gem].data.i[0]);
		// At least one monster of the wave sent before saving is walking again.
		boolean walking = false;
		for (int n = 0; n < game.monsters.count; n++)
			walking |= game.monsters.items[n].enabled;
		assertTrue(walking);
		Play.shot("target/battle-restored.png");
		Play.key("BACK");
		Play.press("Return to map");
		Play.waitForScene("map", 5);
		assertEquals("map", Play.scene());
	}
}
