/*
 * Runs the map scene: a scrollable castle map, a battle setup screen, castle info, a score table,
 * statistics and an ability shop, with saveData.mode choosing which screen onDraw, onUpdate and
 * onInput serve. onStart takes sprites and text widgets from the layout's sortedElements, computes
 * castle states from the profile and picks the start screen through resetMode. setMode applies a
 * mode: it sets the tab frames, enables only that screen's hit-test buttons and refreshes the text
 * the screen shows. onInput routes tab clicks, button presses, map drags and ability taps.
 * onUpdate advances timers, clears the per-frame handled flag and copies scrollY into
 * saveData.mapBiasY, and the SaveData object is what getSceneData hands out and onEvent puts back.
 */
package app.pelrovio;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;

import java.io.Serializable;

import app.oblaro.ActivityHooks;
import app.oblaro.GameView.QueuedEvent;
import app.oblaro.SceneLayout;
import app.oblaro.Sprite;
import app.oblaro.TextLabel;
import app.oblaro.TextSprite;
import smpxg.pelrovio_free_hd.R;

/**
 * Map screen with tabbed menus. saveData.mode selects what onDraw, onUpdate and onInput do;
 * castleStates and unlocked are rebuilt from the profile by updateCastleStates.
 */
public class MapLevel extends SceneLayout {

	/**
	 * Scene state returned by getSceneData and restored by onEvent. mode holds a STATE_ value,
	 * mapBiasY is the map scroll in 0..1506, bmWaves moves in steps of 5 between 10 and 70 through
	 * the battle buttons, and selectedCastle is a castle index or -1 for none.
	 */
	public static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		public int mode = 0;
		public int mapBiasY = 0;
		public int bmWaves = 20;
		public int selectedCastle = -1;
	}

	/**
	 * labels[0] and labels[1] are picked by curBattleHardness % 2 in refreshBattleUi; labels[2] is
	 * used as a toast and as the text of textWidgets[16].
	 */
	private static final String[] labels = new String[] { "normal\nscore", "higher\nscore", "Available in the full version!" };

	/**
	 * Castle indexes run from 0 to 39, so castleStates and unlocked hold 40 entries, matching the
	 * 40 names, the 40 coordinate pairs and the 40 prerequisite entries.
	 */
	private static final int minLevel = 0;
	private static final int maxLevel = 39;

	// each entry holds up to two required castles, encoded as first * 1000 + second (1-based, 0 = none)
	private static final int[] prerequisites = new int[] { 0, 1, 1, 2 * 1000 + 3, 2 * 1000 + 3, 4, 6 * 1000 + 8,
			5, 7, 7, 9, 11 * 1000 + 13, 10, 12, 16,
			17, 14, 15, 17 * 1000 + 18, 21, 22, 19,
			20, 22, 26, 23 * 1000 + 24, 26, 25, 27,
			28 * 1000 + 29, 3 * 1000 + 32, 28 * 1000 + 29, 3 * 1000 + 31, 31 * 1000 + 32, 36, 33 * 1000 + 34, 36, 35,
			37, 38 * 1000 + 39 };

	/**
	 * Pairs of x, y for each castle in map coordinates, where y runs down a 1920-unit-tall map
	 * made of four 480-unit tiles; castle 0 sits near the bottom and the last castle at y 0.
	 * drawMap and handleScroll turn y into screen space by adding offsetY.
	 */
	private static final int[] castlePositions = new int[] { 126, 1817,
		18, 1800,
		229, 1800,
		61, 1691,
		196, 1690,
		23, 1578,
		127, 1578,
		226, 1577,
		77, 1471,
		172, 1471,
		20, 1365,
		129, 1365,
		229, 1364,
		165, 1250,
		16, 1142,
		127, 1145,
		228, 1139,
		51, 1033,
		204, 1034,
		18, 914,
		128, 910,
		229, 914,
		49, 798,
		202, 797,
		20, 677,
		125, 697,
		226, 677,
		61, 571,
		192, 572,
		26, 457,
		126, 460,
		228, 457,
		60, 361,
		189, 360,
		22, 240,
		125, 246,
		226, 240,
		41, 144,
		204, 141,
		82, 0, };

	private static final String[] castleNames = new String[] { "Chambord", "Avignon", "Foix", "Tarascon", "Vincennes", "Amboise", "Clos Luce", "Chaumont", "Falkenstein", "Wartburg", "Bodiam", "Arundel", "Dover", "Lindisfarne", "Biggleswade", "Conwy", "Harlech", "Pembroke", "Bothwell", "Crathes", "Edinburgh",
			"Blarney", "Cahir", "Ross", "Ciechanow", "Harman", "Karlstein", "Premjer", "Bari", "Fenis", "Alcazar", "Penafiel", "Goodrich", "Kendal", "Thirlwall", "Warwick", "Yielden", "Turku", "Rosenburg",
			"Capitol" };

	/**
	 * Values of saveData.mode and currentMode; onDraw, onUpdate, onInput and setMode switch on
	 * them.
	 */
	static final int STATE_SWIPE = 0;
	static final int STATE_MENU_CAMPAIGN = 1;
	static final int STATE_MENU_STATS = 2;
	static final int STATE_MENU_ABILITY = 3;
	static final int STATE_CAMPAIGN_BATTLE = 4;
	static final int STATE_CAMPAIGN_CASTLE_INFO = 5;

	/**
	 * Indexes into buttonEnabled, and into buttonBounds in groups of four; pressButtonAt switches
	 * on them.
	 */
	static final int BM_OK = 0;
	static final int BM_ALT = 1;
	static final int BM_PREV = 2;
	static final int BM_NEXT = 3;
	static final int BM_DIFF1 = 4;
	static final int BM_DIFF2 = 5;
	static final int BM_INC = 7;
	static final int BM_DEC = 6;
	static final int BM_LOCK = 8;

	/**
	 * x, y, width and height of each BM_ button. Example: BM_OK covers x 55..145 and y 348..398,
	 * both edges inclusive. Some rectangles overlap, such as BM_ALT and BM_LOCK, but setMode never
	 * enables both at once.
	 */
	private static final int[] buttonBounds = new int[] { 
		55, 348, 90, 50,
		175, 348, 90, 50,
		127, 60, 44, 38,
		251, 60, 44, 38,
		7, 108, 120, 52,
		7, 160, 120, 52,
		24, 348, 52, 52,
		122, 348, 52, 52,
		199, 348, 90, 50 };

	/**
	 * Replaced as a whole by onEvent when the scene is restored.
	 */
	private SaveData saveData = new SaveData();
	/**
	 * Filled by initSprites from sortedElements[5..26]; each index is fixed by the layout's
	 * element order.
	 */
	private Sprite[] sprites = new Sprite[22];
	/**
	 * Four map background tiles, loaded only when gameMode is 0. In other modes they stay null and
	 * battleMap is loaded instead, which is why handleScroll checks mapTiles[0].
	 */
	private Sprite[] mapTiles = new Sprite[4];
	private Sprite battleMap = null;

	private TextSprite[] textWidgets = new TextSprite[17];
	private boolean[] buttonEnabled = new boolean[9];
	/**
	 * Per castle: 0 locked, 1 available because every prerequisite is passed, 2 passed (score
	 * above zero). Set by updateCastleStates.
	 */
	private int[] castleStates = new int[maxLevel + 1];

	/**
	 * Advances only on the map screen and drives the pulsing of available castles.
	 */
	private double wavePhase = 0;
	/**
	 * Set to 1 by a button press and counted down to 0 in onUpdate. While it is above zero,
	 * sprites[8] is drawn over the pressed button with this value as its first color component, so
	 * the flash fades over one second.
	 */
	private double flashTimer = 0;

	/**
	 * True while the DPAD center or camera key is held; on the ability screen a touch down then
	 * shows a hint instead of buying.
	 */
	private boolean keyDown = false;
	/**
	 * Seconds of help mode left; set in onInput and counted down in onUpdate.
	 */
	private float helpTimer = 0;

	/**
	 * True while a hint panel is showing. It blocks button clicks and ability taps, and the next
	 * touch down only clears it.
	 */
	private boolean busy = false;
	/**
	 * Touch-down point; handleScroll also moves downY along with the finger to get a delta for
	 * each move.
	 */
	private int downX = 0, downY = 0;
	/**
	 * Cleared only in onUpdate, so once a click or button press sets it, every later event in the
	 * same frame skips the touch routing in onInput.
	 */
	boolean handled = false;

	/**
	 * Total vertical drag since touch down; a release with at most 3 units of drag counts as a
	 * tap.
	 */
	private int dragAccum = 0;
	/**
	 * The scroll value that onUpdate copies into saveData.mapBiasY each frame, clamped to 0..1506
	 * in handleScroll; 1506 is the map height 1920 minus the 414-unit visible band.
	 */
	private float scrollY = 0;
	/**
	 * lastSelected is the castle whose tile map was last drawn into screenCanvas, and -1 forces a
	 * reload; lastCastle is the selection restored when battle mode is entered.
	 */
	private int lastSelected = -1, lastCastle = 0;
	/**
	 * Set by BM_ALT so the release of that touch can't pick a castle; the next release on the map
	 * clears it.
	 */
	private boolean scrolling = false;

	/**
	 * Makes the ability screen's intro hint (id 35) appear once per scene instance.
	 */
	private boolean hintShown = false;
	/**
	 * Map scroll is restored from progress only while this is false; entering in battle mode sets
	 * it false again.
	 */
	private boolean firstEntry = false;

	/**
	 * Copy of the mode last passed to setMode, returned by getCurrentMode.
	 */
	private int currentMode = 0;
	private Paint paint = new Paint();
	/**
	 * Highlight alpha computed in onUpdate from animTime.
	 */
	private int alpha = 0;
	/**
	 * Reused by drawMap each frame for the current-level outline.
	 */
	private RectF highlightRect = new RectF();

	/**
	 * True once the current touch has travelled more than 20 units, hit a button or dismissed a
	 * hint; a release with moved set does not tap an ability row.
	 */
	boolean moved = false;
	/**
	 * Per castle, whether drawMap leaves out the lock icon; see updateCastleStates.
	 */
	private boolean[] unlocked = new boolean[maxLevel + 1];
	
	/**
	 * Ability whose star was just bought, or -1. While set, the points row undoes that purchase
	 * and drawAbilities pulses a star.
	 */
	int upgradeAbility = -1;
	/**
	 * Grows by 2 per second; drives alpha and the ability animations.
	 */
	private float animTime = 0;

	/**
	 * Draws the battle setup screen with a half-scale preview of the selected castle's map from
	 * defGame.screenSprite. The preview gets a first color component of 0.5 when the castle is not
	 * passed, or when its index is above 8 and it is not unlocked. Scale and color are put back
	 * afterwards because the sprite belongs to defGame.
	 */
	private void drawBattle(Canvas canvas) {
		sprites[11].draw(canvas);
		battleMap.draw(canvas);
		sprites[6].draw(canvas);
		sprites[7].draw(canvas);
		textWidgets[2].draw(canvas);
		textWidgets[1].draw(canvas);
		GameController.gameSession.defGame.screenSprite.setScale(0.5f, 0.5f);
		GameController.gameSession.defGame.screenSprite.setColor(1, 1, 1, 1);
		if (castleStates[saveData.selectedCastle] != 2) {
			GameController.gameSession.defGame.screenSprite.setColor(0.5f, 1, 1, 1);
		} else if (saveData.selectedCastle > 8 && !unlocked[saveData.selectedCastle]) {
			GameController.gameSession.defGame.screenSprite.setColor(0.5f, 1, 1, 1);
		}
		GameController.gameSession.defGame.screenSprite.draw(canvas);
		GameController.gameSession.defGame.screenSprite.setScale(1, 1);
		GameController.gameSession.defGame.screenSprite.setColor(1, 1, 1, 1);
		if (flashTimer > 0.0d) {
			sprites[8].draw(canvas);
		}
	}

	/**
	 * Score table screen. Elements 3 and 4 are hidden while loaderThread status is 1, the same
	 * status that makes onInput ignore page clicks 3 and 4.
	 */
	private void drawCampaign(Canvas canvas) {
		GameController.gameSession.scoreTable.draw(canvas);
		sprites[2].draw(canvas);
		sprites[3].draw(canvas);
		sprites[5].draw(canvas);
		if (GameController.loaderThread.getStatus() != 1) {
			sortedElements[3].draw(canvas);
			sortedElements[4].draw(canvas);
		}
		textWidgets[14].draw(canvas);
		textWidgets[15].draw(canvas);
	}

	/**
	 * Needs sortedElements already built: sprites takes elements 5..26 and textWidgets takes
	 * 27..43, so the layout order must match these counts. Elements 0..2 get autoState off because
	 * setMode sets their frames.
	 */
	private void initSprites() {
		int i;
		for (i = 0; i < 22; i++) {
			sprites[i] = (Sprite) sortedElements[i + 5];
			sprites[i].setEnabled(true);
		}
		for (i = 0; i < 17; i++) {
			textWidgets[i] = (TextSprite) sortedElements[27 + i];
			textWidgets[i].setEnabled(true);
			textWidgets[i].getPaint().setSubpixelText(true);
			textWidgets[i].getPaint().setAntiAlias(true);
			textWidgets[i].getPaint().setDither(true);
		}
		((TextLabel) sortedElements[0]).autoState = false;
		((TextLabel) sortedElements[1]).autoState = false;
		((TextLabel) sortedElements[2]).autoState = false;

		sprites[6].setFrame(0);
		sprites[7].setFrame(1);
		// Only gameMode 0 uses the map. At textureScale 4 the img2x tiles are drawn at scale 2
		// from their top-left corner; otherwise the plain tiles are used.
		if (GameController.dataHolder.getSaveData().gameMode == 0) {
			for (i = 0; i < 4; i++) {
				if (GameController.textureScale == 4) {
					mapTiles[i] = new Sprite("map", "img2x/map/map" + i + ".jpg");
					mapTiles[i].setPivot(0, 0);
					mapTiles[i].setScale(2, 2);
				} else {
					mapTiles[i] = new Sprite("map", "img/map/map" + i + ".jpg");
				}
			}
		} else {
			battleMap = new Sprite("map", "img/map/bm_main.jpg");
		}
		textWidgets[16].setText(labels[2]);
		// Ends by selecting the start screen, so castle data must not be needed by setMode yet on
		// the map path.
		resetMode();
	}

	/**
	 * Scrolls so that the first castle with a zero score sits 164 units below the top of the
	 * 414-unit view: mapBiasY = 1920 - y - 250, and screen y = y + mapBiasY - 1506. Example:
	 * castles 0..4 scored and castle 5 at y 1578 give mapBiasY 92. If castle 0 has no score, -147
	 * clamps to 0; if every castle has a score, the last castle is used.
	 */
	private void restoreScroll() {
		if (GameController.dataHolder.getSaveData().gameMode != 0)
			return;
		DataHolder.SaveDataProfile profile = GameController.dataHolder.getProfile();
		if (profile == null)
			return;

		int minLocked = 0;
		while (minLocked < castleStates.length && profile.score[minLocked] != 0) {
			minLocked++;
		}
		if (minLocked >= castleStates.length)
			minLocked = castleStates.length - 1;

		saveData.mapBiasY = 1920 - castlePositions[minLocked * 2 + 1] - 250;
		if (saveData.mapBiasY < 0)
			saveData.mapBiasY = 0;
		if (saveData.mapBiasY > 1506)
			saveData.mapBiasY = 1506;
		// scrollY must match too, since onUpdate copies scrollY over mapBiasY every frame.
		scrollY = saveData.mapBiasY;
	}

	/**
	 * Default screen of the current game mode: the map for gameMode 0, the battle setup otherwise.
	 */
	private void resetMode() {
		if (GameController.dataHolder.getSaveData().gameMode == 0) {
			setMode(STATE_SWIPE);
		} else {
			setMode(STATE_CAMPAIGN_BATTLE);
		}
	}

	/**
	 * Battle mode needs a valid index, since drawBattle and BM_LOCK read
	 * castleStates[selectedCastle], so -1 becomes castle 0. The difficulty sprites are updated
	 * even outside battle mode, where both are disabled.
	 */
	private void refreshBattleUi() {
		if (saveData.mode == STATE_CAMPAIGN_BATTLE && saveData.selectedCastle < 0) {
			saveData.selectedCastle = 0;
		}
		DataHolder.SaveData data = GameController.dataHolder.getSaveData();
		sprites[6].setEnabled(saveData.mode == STATE_CAMPAIGN_BATTLE && data.curBattleHardness == 0);
		sprites[7].setEnabled(saveData.mode == STATE_CAMPAIGN_BATTLE && data.curBattleHardness == 1);
		if (saveData.mode != STATE_CAMPAIGN_BATTLE)
			return;
		textWidgets[2].setNumber(saveData.bmWaves);
		textWidgets[1].setText(labels[data.curBattleHardness % 2]);
		// The tile map is reloaded and drawn into screenCanvas only when the selection changed;
		// setting lastSelected to -1 forces the next call to draw.
		if (lastSelected != saveData.selectedCastle) {
			lastSelected = saveData.selectedCastle;
			lastCastle = lastSelected;
			GameController.gameSession.defGame.tileMap.loadLevel(saveData.selectedCastle);
			GameController.gameSession.defGame.tileMap.drawTiles(GameController.gameSession.defGame.screenCanvas);
			GameController.gameSession.defGame.tileMap.drawObjects(GameController.gameSession.defGame.screenCanvas);
			GameController.gameSession.defGame.screenSprite.setPivot(0, 0);
			GameController.gameSession.defGame.screenSprite.setPosition(134, 103);
		}
	}

	/**
	 * Progress bar: sprites[14] is stretched to score * 122 / target score, capped at 160, and
	 * sprites[15] is placed at its right end. Example: half the target gives 61, and twice the
	 * target gives 244, capped to 160. Needs selectedCastle to be a valid index.
	 */
	private void refreshCastleInfo() {
		textWidgets[4].setNumber(GameController.dataHolder.getProfile().score[saveData.selectedCastle]);
		textWidgets[3].setText(castleNames[saveData.selectedCastle]);
		textWidgets[5].setNumber(GameController.dataHolder.getProfile().passTimes[saveData.selectedCastle]);
		// Shows the length of the fifth array of the level data divided by 8.
		textWidgets[6].setNumber(LevelTable.loadLevel(saveData.selectedCastle)[4].length / 8);
		sprites[14].setPivot(0, 0);
		float scale = GameController.dataHolder.getProfile().score[saveData.selectedCastle] * 122.0f / LevelTable.getScore(saveData.selectedCastle);
		if (scale > 160.0f)
			scale = 160.0f;
		sprites[14].setScale(scale, 1);
		sprites[15].setPosition(sprites[13].getX() + sprites[13].getFrameWidth() + scale, sprites[13].getY());
	}

	/**
	 * Score table header: the selected castle's name and score at full opacity, or the campaign
	 * total dimmed when no castle is selected; outside gameMode 0, only the dimmed "Battle" text.
	 */
	private void refreshTitle() {
		if (GameController.dataHolder.getSaveData().gameMode == 0) {
			if (saveData.selectedCastle >= 0) {
				textWidgets[14].setText(castleNames[saveData.selectedCastle]);
				textWidgets[15].setNumber(GameController.dataHolder.getProfile().score[saveData.selectedCastle]);
				textWidgets[14].setColor(1, 1, 1, 1.0f);
			} else {
				textWidgets[14].setText("Campaign");
				textWidgets[15].setNumber(GameController.dataHolder.getProfile().campScore);
				textWidgets[14].setColor(1, 1, 1, 0.3f);
			}
		} else {
			textWidgets[14].setText("Battle");
			textWidgets[14].setColor(1, 1, 1, 0.3f);
		}
	}

	/**
	 * Copies profile totals into textWidgets 7..13, which drawStats draws.
	 */
	private void refreshStats() {
		DataHolder.SaveDataProfile profile = GameController.dataHolder.getProfile();
		textWidgets[7].setNumber(profile.campScore);
		textWidgets[8].setNumber(profile.survScore);
		textWidgets[9].setNumber(profile.statGamesPlayed);
		textWidgets[10].setNumber(profile.statKills);
		textWidgets[11].setNumber(profile.statCrystals);
		textWidgets[12].setNumber(profile.statMines);
		textWidgets[13].setNumber(profile.statTowers);
	}

	/**
	 * The tab labels (elements 0..2), the help sprite and the hint panel are drawn after the
	 * screen so they stay on top of it.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		switch (saveData.mode) {
		case STATE_SWIPE:
			drawMap(canvas);
			break;
		case STATE_MENU_CAMPAIGN:
			drawCampaign(canvas);
			break;
		case STATE_MENU_STATS:
			drawStats(canvas);
			break;
		case STATE_MENU_ABILITY:
			drawAbilities(canvas);
			break;
		case STATE_CAMPAIGN_BATTLE:
			drawBattle(canvas);
			break;
		case STATE_CAMPAIGN_CASTLE_INFO:
			drawCastleInfo(canvas);
			break;
		}
		for (int i = 0; i <= 2; i++) {
			sortedElements[i].draw(canvas);
		}
		if (helpTimer > 0.0f) {
			sprites[17].draw(canvas);
		}
		if (busy) {
			GameController.gameSession.hintPanel.draw(canvas);
		}
	}

	/**
	 * Entering battle restores lastCastle as the selection, and entering the map clears it. Tab
	 * frame 1 marks the active tab: element 0 for stats, 1 for abilities, 2 for the score table,
	 * none for the other screens.
	 */
	public void setMode(int mode) {
		currentMode = mode;
		switch (mode) {
		case STATE_SWIPE:
		case STATE_CAMPAIGN_BATTLE:
		case STATE_CAMPAIGN_CASTLE_INFO:
			if (mode == STATE_SWIPE) {
				saveData.selectedCastle = -1;
			}
			if (mode == STATE_CAMPAIGN_BATTLE) {
				saveData.selectedCastle = lastCastle;
			}
			((TextLabel) sortedElements[0]).setFrame(0);
			((TextLabel) sortedElements[1]).setFrame(0);
			((TextLabel) sortedElements[2]).setFrame(0);
			break;
		case STATE_MENU_STATS:
			((TextLabel) sortedElements[0]).setFrame(1);
			((TextLabel) sortedElements[1]).setFrame(0);
			((TextLabel) sortedElements[2]).setFrame(0);
			break;
		case STATE_MENU_ABILITY:
			((TextLabel) sortedElements[0]).setFrame(0);
			((TextLabel) sortedElements[1]).setFrame(1);
			((TextLabel) sortedElements[2]).setFrame(0);
			break;
		case STATE_MENU_CAMPAIGN:
			((TextLabel) sortedElements[0]).setFrame(0);
			((TextLabel) sortedElements[1]).setFrame(0);
			((TextLabel) sortedElements[2]).setFrame(1);
			break;
		}

		// Leaving the ability screen ends help mode and drops the undo for the last star.
		if (mode != STATE_MENU_ABILITY) {
			helpTimer = 0.0f;
			upgradeAbility = -1;
		}
		sortedElements[3].setEnabled(false);
		sortedElements[4].setEnabled(false);
		textWidgets[0].setEnabled(mode == STATE_MENU_ABILITY);

		// Only the buttons of the current screen are enabled, because pressButtonAt hit-tests only
		// enabled buttons.
		buttonEnabled[2] = buttonEnabled[3] = mode == STATE_CAMPAIGN_BATTLE;
		buttonEnabled[7] = buttonEnabled[6] = mode == STATE_CAMPAIGN_BATTLE;
		buttonEnabled[8] = buttonEnabled[5] = buttonEnabled[4] = mode == STATE_CAMPAIGN_BATTLE;

		buttonEnabled[1] = buttonEnabled[0] = mode == STATE_CAMPAIGN_CASTLE_INFO;

		// busy is cleared only on an actual mode change, so a hint shown within a screen keeps
		// blocking input until a touch dismisses it.
		if (saveData.mode != mode) {
			busy = false;
		}
		saveData.mode = mode;
		// Each screen refreshes its text on entry; the ability screen shows its intro hint on
		// first entry and blocks input until it is dismissed.
		switch (saveData.mode) {
		case STATE_MENU_CAMPAIGN:
			refreshTitle();
			break;
		case STATE_MENU_STATS:
			refreshStats();
			break;
		case STATE_MENU_ABILITY:
			if (!hintShown) {
				GameController.gameSession.hintPanel.show(35, null, 0);
				hintShown = true;
				busy = true;
			}
			break;
		case STATE_CAMPAIGN_CASTLE_INFO:
			refreshCastleInfo();
			break;
		case STATE_CAMPAIGN_BATTLE:
			refreshBattleUi();
			break;
		}
	}

	/**
	 * Releases the map tiles and battle map loaded in initSprites before the base cleanup.
	 */
	@Override
	public void destroy() {
		for (int i = 0; i < mapTiles.length; i++) {
			if (mapTiles[i] != null) {
				mapTiles[i].reset();
				mapTiles[i] = null;
			}
		}
		if (battleMap != null) {
			battleMap.reset();
		}
		battleMap = null;
		GameController.collectGarbage();
		super.destroy();
	}

	/**
	 * One row per ability, 72 units apart, matching y / 72 in handleAbilityTap. Star k of ability
	 * j is drawn at x (k % 5) * 24 + 102, y j * 72 + 47; for example, the third star of ability 1
	 * lands at (150, 119).
	 */
	public void drawAbilities(Canvas canvas) {
		sprites[0].draw(canvas);
		int[] levels = GameController.dataHolder.getProfile().abilStars;
		for (int j = 0; j < levels.length; j++) {
			for (int k = 0; k < levels[j]; k++) {
				sprites[1].setPosition((k % 5) * 24 + 102, j * 72 + 47);
				sprites[1].draw(canvas);
			}
		}
		// The just-bought star pulses next to the points widget. sprites[1] is shared with the
		// rows, so blend mode, scale and color are reset after drawing.
		if (upgradeAbility != -1) {
			sprites[1].setBlendMode(15);
			sprites[1].setPosition(textWidgets[0].getX() + 30, 384);
			sprites[1].setColor(0.8f + (float) Math.sin(animTime * 10) * 0.2f, 1, 1, 1);
			float scale = 1 + (float) Math.sin(animTime * 5) * 0.2f;
			sprites[1].setScale(scale, scale);
			sprites[1].draw(canvas);
			sprites[1].setBlendMode(16);
			sprites[1].setScale(1, 1);
			sprites[1].setColor(1, 1, 1, 1);
		}

		textWidgets[0].draw(canvas);
		sprites[18].draw(canvas);
		// The help button glows while more than one second of help mode remains.
		if (helpTimer > 1.0f) {
			sprites[18].setBlendMode(15);
			sprites[18].setColor(0.5f * helpTimer, 1, 1, 1);
			sprites[18].draw(canvas);
			sprites[18].setBlendMode(16);
			sprites[18].setColor(1, 1, 1, 1);
		}
	}

	/**
	 * Order matters: assets and sprites come first, then castle states, which drawing and
	 * restoreScroll read, then the start screen. A task scheduled 1.2 seconds later calls
	 * ActivityHooks.isAllowed(1).
	 */
	@Override
	public void onStart() {
		GameController.touchDelayMs = 20;
		paint.setStrokeWidth(GameController.textureScale * 2);
		paint.setAntiAlias(true);
		GameController.gameSession.defGame.initAssets();
		onSetup();
		initSprites();
		saveData.selectedCastle = -1;

		updateCastleStates();

		ActivityHooks.getInstance().hasPermission(castleStates);

		resetMode();
		// The points widget is shown on the ability screen and updated after each purchase or
		// undo.
		textWidgets[0].setNumber(GameController.dataHolder.getProfile().skillPoints);
		// Cleared after resetMode has already run, so the refreshBattleUi call below redraws the
		// preview in battle mode.
		lastSelected = -1;
		busy = false;
		// On the map, scroll to the player's progress only on this instance's first entry. In
		// battle mode firstEntry is cleared, so the next map entry restores the scroll again.
		if (GameController.dataHolder.getSaveData().gameMode == 0) {
			if (!firstEntry) {
				restoreScroll();
			}
			firstEntry = true;
		} else {
			firstEntry = false;
			refreshBattleUi();
		}
		GameController.dataHolder.updateTimer(0);
		GameController.dataHolder.prepareActiveSlot();
		GameController.taskQueue.schedule(this, new Runnable() {

			@Override
			public void run() {
				ActivityHooks.getInstance().isAllowed(1);
			}
		}, 1.2f);
	}

	public int getCurrentMode() {
		return currentMode;
	}

	/**
	 * Three passes: passed castles from profile scores, then available castles from prerequisites,
	 * then the unlocked flags.
	 */
	public void updateCastleStates() {
		for (int i = 0; i < castleStates.length; i++) {
			castleStates[i] = 0;
			if (GameController.dataHolder.getProfile().score[i] > 0) {
				castleStates[i] = 2;
			}
		}
		for (int i = 0; i < castleStates.length; i++) {
			// Decodes the packed entry. Example: 2003 gives req1 1 and req2 2, so castles 1 and 2
			// must both be passed; 4 gives req1 -1 and req2 3; 0 needs nothing. Only state 2 is
			// read, and the first pass fixed it, so loop order does not matter.
			int req1 = prerequisites[i] / 1000 - 1;
			int req2 = prerequisites[i] % 1000 - 1;
			if (castleStates[i] == 0 && (req1 < 0 || (req1 >= 0 && castleStates[req1] == 2)) && (req2 < 0 || (req2 >= 0 && castleStates[req2] == 2))) {
				castleStates[i] = 1;
			}
		}
		// Castles 0..5 and 7 are always unlocked; the rest need a nonzero byte from the loaded
		// key, and indexes past the key's end stay locked.
		byte[] key = ActivityHooks.getInstance().loadKey();
		for (int i = 0; i <= maxLevel; i++) {
			if (i != 6 && i < 6 + 2) {
				unlocked[i] = true;
			} else {
				unlocked[i] = i < key.length && key[i] != 0;
			}
		}
	}

	/**
	 * Statistics screen; the values are set by refreshStats on entry.
	 */
	private void drawStats(Canvas canvas) {
		sprites[11].draw(canvas);
		sprites[10].draw(canvas);
		for (int i = 7; i <= 13; i++) {
			textWidgets[i].draw(canvas);
		}
	}

	/**
	 * offsetY maps map y to screen y: with mapBiasY 0 it is -1506, so castle 0 at y 1817 appears
	 * at 311; with mapBiasY 1506 it is 0, showing the top of the map. The four tiles stack 480
	 * units apart.
	 */
	public void drawMap(Canvas canvas) {
		int offsetY = saveData.mapBiasY - 1920 + 414;
		for (int t = 0; t < mapTiles.length; t++) {
			mapTiles[t].setPosition(0, t * 480 + offsetY);
			mapTiles[t].draw(canvas);
		}
		// Each castle gets a base sprite (sprites[20], or sprites[21] for the last). Castles that
		// aren't locked also get the castle sprite on top (sprites[4], or the larger sprites[12]
		// for the last), with frames alternating by i % 2.
		Sprite lockSprite = sprites[19];
		for (int i = 0; i < castleStates.length; i++) {
			Sprite sprite;
			if (i < castleStates.length - 1) {
				sprite = sprites[4];
			} else {
				sprite = sprites[12];
			}

			Sprite sprite3;
			if (i < castleStates.length - 1)
				sprite3 = sprites[20];
			else
				sprite3 = sprites[21];
			sprite3.setFrame(i % 2);
			sprite3.setPosition(castlePositions[i * 2], castlePositions[i * 2 + 1] + offsetY);
			sprite3.draw(canvas);

			if (castleStates[i] != 0) {
				sprite.setFrame(i % 2);
				sprite.setPosition(castlePositions[i * 2], castlePositions[i * 2 + 1] + offsetY);
				// Available castles pulse with a first color component of 0.6 ± 0.4 driven by
				// wavePhase; the + i offset keeps neighbours out of step.
				if (castleStates[i] == 1) {
					sprite.setBlendMode(15);
					sprite.setColor(0.6f + (float) Math.sin(16 * (wavePhase + i)) * 0.4f, 1, 1, 1);
				} else {
					sprite.setBlendMode(16);
					sprite.setColor(1, 1, 1, 1);
				}
				sprite.draw(canvas);
			}
			// Lock icon centered on the castle sprite, nudged 7 units left and 5 down.
			if (!unlocked[i]) {
				int w3 = lockSprite.getFrameWidth();
				int h3 = lockSprite.getFrameHeight();
				int w2 = sprite.getFrameWidth();
				int h2 = sprite.getFrameHeight();
				lockSprite.setPosition(castlePositions[i * 2] + (w2 - w3) / 2 - 7, castlePositions[i * 2 + 1] + (h2 - h3) / 2 + offsetY + 5);
				lockSprite.draw(canvas);
			}
		}
		// Outlines the castle at profile.level - 1, since levels are 1-based, as BM_OK stores
		// selectedCastle + 1. The rect is built in castlePositions units and multiplied by
		// textureScale because it is drawn straight onto the Canvas; the last castle gets the
		// larger box.
		if (GameController.dataHolder.getProfile().level - 1 >= minLevel) {
			int t = GameController.dataHolder.getProfile().level - 1;
			paint.setColor(Color.argb(alpha, 0, 255, 0));
			paint.setStyle(Paint.Style.STROKE);
			highlightRect.left = castlePositions[t * 2] - 7;
			highlightRect.top = castlePositions[t * 2 + 1] + offsetY + 3;
			if (t == maxLevel) {
				highlightRect.right = castlePositions[t * 2] + 152 + 13 - 5;
			} else {
				highlightRect.right = castlePositions[t * 2] + 84 - 7;
			}
			if (t == maxLevel) {
				highlightRect.bottom = castlePositions[t * 2 + 1] + 154 + offsetY;
			} else {
				highlightRect.bottom = castlePositions[t * 2 + 1] + 92 + offsetY;
			}
			highlightRect.left *= GameController.textureScale;
			highlightRect.right *= GameController.textureScale;
			highlightRect.top *= GameController.textureScale;
			highlightRect.bottom *= GameController.textureScale;
			canvas.drawRoundRect(highlightRect, 3 * GameController.textureScale, 3 * GameController.textureScale, paint);
		}
		// Passed castles whose score reaches LevelTable's target get the sprites[16] badge below
		// them.
		for (int i = 0; i < castleStates.length; i++) {
			if (castleStates[i] == 2) {
				if (GameController.dataHolder.getProfile().score[i] >= LevelTable.getScore(i)) {
					sprites[16].setPosition(castlePositions[i * 2] - 5, castlePositions[i * 2 + 1] + offsetY + 44);
					sprites[16].draw(canvas);
				}
			}
		}
	}

	/**
	 * Returns true only when the event is consumed: during name entry, while the loader blocks a
	 * score page click, or when a touch down dismisses a hint. Types 7 and 13 are handled before
	 * the name-entry check, so they still work during it.
	 */
	@Override
	public boolean onInput(QueuedEvent event) {
		// event types: 1/2 key up/down, 3/4/5 touch up/down/move, 9 button click
		if (event.type == 7) {
			GameController.dataHolder.confirmProfileName(event.code);
		}
		if (event.type == 13) {
			// When a slot is reported, its byte is set and updateCastleStates runs, so the lock icons
			// update at once.
			int slot = ActivityHooks.getInstance().getState();
			if (slot != -1) {
				ActivityHooks.getInstance().writeByte(slot, (byte) 1);
				ActivityHooks.getInstance().reset();
				updateCastleStates();
			}
		}
		if (GameController.dataHolder.isNameEntryPending()) {
			return true;
		}

		// keyDown follows the center and camera keys in every mode, but only the ability screen
		// reads it.
		boolean trigger = event.code == KeyEvent.KEYCODE_DPAD_CENTER || event.code == KeyEvent.KEYCODE_CAMERA;
		if (event.type == 1 && trigger)
			keyDown = false;
		if (event.type == 2 && trigger)
			keyDown = true;
		// On the ability screen, help mode starts from an up, down or search key, a pointer move
		// reported by DefGame.trackPointer, a type 12 event with code 7, or a touch down within 25
		// units of the help button's center.
		if (saveData.mode == STATE_MENU_ABILITY) {
			boolean helpRequested = event.type == 2 && (event.code == KeyEvent.KEYCODE_DPAD_UP || event.code == KeyEvent.KEYCODE_DPAD_DOWN || event.code == KeyEvent.KEYCODE_SEARCH);
			if (event.type == 5 && !keyDown) {
				helpRequested |= DefGame.trackPointer(false, event.code, event.meta);
			}
			if (event.type == 3) {
				DefGame.trackPointer(true, 0, 0);
			}
			helpRequested |= event.type == 12 && event.code == 7;
			if (event.type == 4) {
				float dx = sprites[18].getX() + sprites[18].getFrameWidth() * 0.5f - event.code;
				float dy = sprites[18].getY() + sprites[18].getFrameHeight() * 0.5f - event.meta;
				if (dx * dx + dy * dy < 25 * 25) {
					helpRequested = true;
				}
			}
			// helpTimer set to 3 makes the next tap on an ability row show its hint instead of
			// buying. It counts down in onUpdate.
			if (helpRequested && !busy) {
				helpTimer = 3.0f;
				keyDown = false;
			}
		}

		// Click flags: 0 and 1 toggle stats and abilities against the default screen. 2 calls
		// selectCastle with the selected castle, with 10000 when none is selected, or with 20000
		// outside gameMode 0. 4 and 3 call scoreTable.refresh with false or true and switch which
		// of elements 3 and 4 is enabled.
		if (event.type == 9 && !busy) {
			switch (event.flags) {
			case 0:
				if (saveData.mode != STATE_MENU_STATS) {
					setMode(STATE_MENU_STATS);
				} else {
					resetMode();
				}
				break;
			case 1:
				if (saveData.mode != STATE_MENU_ABILITY) {
					setMode(STATE_MENU_ABILITY);
				} else {
					resetMode();
				}
				break;
			case 2:
				if (GameController.dataHolder.getSaveData().gameMode == 0) {
					if (saveData.selectedCastle == -1) {
						selectCastle(10000);
					} else {
						selectCastle(saveData.selectedCastle);
					}
				} else {
					selectCastle(20000);
				}
				break;
			case 4:
				if (GameController.loaderThread.getStatus() == 1) {
					return true;
				}
				GameController.gameSession.scoreTable.refresh(false);
				sortedElements[3].setEnabled(true);
				sortedElements[4].setEnabled(false);
				break;
			case 3:
				if (GameController.loaderThread.getStatus() == 1) {
					return true;
				}
				if (GameController.gameSession.scoreTable.refresh(true)) {
					sortedElements[3].setEnabled(false);
					sortedElements[4].setEnabled(true);
				}
				break;
			}
			GameController.soundManager.setVolume(R.raw.map_bclick);
			handled = true;
		}

		// A touch down first dismisses any hint, then tries the screen's buttons.
		if (event.type == 4 && !handled) {
			if (busy) {
				busy = false;
				moved = true;
				return true;
			}
			downX = event.code;
			downY = event.meta;
			pressButtonAt(downX, downY);
			// pressButtonAt may have set handled here, so a button press also marks the touch as
			// moved and its release won't tap an ability row.
			moved = handled;
		}

		// Touches that no button took go to the current screen's handler.
		if (!handled) {
			switch (saveData.mode) {
			case STATE_SWIPE:
				handleScroll(event);
				break;
			case STATE_MENU_ABILITY:
				if (event.type == 4 || (event.type == 3 && !moved)) {
					handleAbilityTap(event.meta, event.type == 3);
				}
				break;
			case STATE_MENU_CAMPAIGN:
				GameController.gameSession.scoreTable.onTouch(event);
				break;
			}
			// The 20-unit threshold is compared squared, against 400.
			if (event.type == 5)
				moved |= (downX - event.code) * (downX - event.code) + (downY - event.meta) * (downY - event.meta) > 20 * 20;
			// Cleared only after the screen handler has seen the release, so handleAbilityTap
			// still knows whether this touch moved.
			if (event.type == 3) {
				moved = false;
			}

			// debug shortcuts
			if (event.type == 2 && GameController.isActive) {
				switch (event.code) {
				case KeyEvent.KEYCODE_2:
					GameController.dataHolder.getSaveData().gameMode = 0;
					break;
				case KeyEvent.KEYCODE_1:
					ActivityHooks.getInstance().isAllowed(1);
					break;
				case KeyEvent.KEYCODE_S:
					GameController.dataHolder.getProfile().skillPoints += 1;
					break;
				case KeyEvent.KEYCODE_A:
					if (saveData.selectedCastle >= minLevel && saveData.selectedCastle <= maxLevel) {
						GameController.dataHolder.getProfile().score[saveData.selectedCastle] += LevelTable.getScore(saveData.selectedCastle) / 2;
						updateCastleStates();
					}
					break;
				case KeyEvent.KEYCODE_3:
				case KeyEvent.KEYCODE_4:
				case KeyEvent.KEYCODE_5:
					GameController.gameSession.hintPanel.show(event.code - KeyEvent.KEYCODE_3 + 32, null, 0);
					busy = true;
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the live object, so later changes are included.
	 */
	@Override
	public Object getSceneData() {
		return saveData;
	}

	/**
	 * sprites[4] is shared with drawMap, which can leave it in the pulse blend mode and color, so
	 * both are reset before drawing the castle.
	 */
	private void drawCastleInfo(Canvas canvas) {
		sprites[11].draw(canvas);
		sprites[9].draw(canvas);
		sprites[4].setPosition(38, 178);
		sprites[4].setFrame(saveData.selectedCastle % 2);
		sprites[4].setBlendMode(16);
		sprites[4].setColor(1, 1, 1, 1);
		sprites[4].draw(canvas);
		textWidgets[4].draw(canvas);
		textWidgets[3].draw(canvas);
		textWidgets[5].draw(canvas);
		textWidgets[6].draw(canvas);
		if (saveData.selectedCastle >= 0) {
			sprites[13].draw(canvas);
			sprites[14].draw(canvas);
			sprites[15].draw(canvas);
		}
		if (flashTimer > 0.0d) {
			sprites[8].draw(canvas);
		}
	}

	/**
	 * From another screen it opens the score table for id. From the score table it goes to castle
	 * info when gameMode is 0 and a valid castle is selected, otherwise back to the default
	 * screen.
	 */
	private void selectCastle(int id) {
		if (saveData.mode != STATE_MENU_CAMPAIGN) {
			GameController.gameSession.scoreTable.reset(11, id);
			setMode(STATE_MENU_CAMPAIGN);
			GameController.gameSession.scoreTable.setHighlightRow(GameController.dataHolder.getActiveSlot());
			sortedElements[3].setEnabled(true);
			sortedElements[4].setEnabled(false);
		} else {
			if ((GameController.dataHolder.getSaveData().gameMode != 0) || saveData.selectedCastle == -1 || saveData.selectedCastle >= maxLevel + 1) {
				resetMode();
			} else {
				setMode(STATE_CAMPAIGN_CASTLE_INFO);
			}
		}
	}

	private void handleScroll(QueuedEvent event) {
		switch (event.type) {
		case 5:
			if (mapTiles[0] != null) {
				// downY follows the finger, so each move adds only its own delta to dragAccum and
				// scrollY.
				int dy = event.meta - downY;
				dragAccum += dy;
				downY = event.meta;
				saveData.mapBiasY = (int) (scrollY);
				scrollY = saveData.mapBiasY + dy;
				if (scrollY > 1506)
					scrollY = 1506;
				if (scrollY < 0)
					scrollY = 0;
			}
			break;
		case 3:
			GameController.dataHolder.setDialogOpen(false);
			// A release counts as a tap only with at most 3 units of drag, inside the 414-unit map
			// band, and not right after BM_ALT.
			if (Math.abs(dragAccum) <= 3 && event.meta <= 414 && !scrolling) {
				int w = sprites[4].getFrameWidth();
				int h = sprites[4].getFrameHeight();
				int offsetY = saveData.mapBiasY - 1920 + 414;
				// Hit test in screen space against each castle sprite's frame size, switching to
				// sprites[12]'s size for the last castle. Locked castles are skipped.
				for (int i = 0; i < castleStates.length; i++) {
					int posX = castlePositions[i * 2];
					int posY = castlePositions[i * 2 + 1] + offsetY;
					if (i == maxLevel) {
						w = sprites[12].getFrameWidth();
						h = sprites[12].getFrameHeight();
					}
					if (castleStates[i] == 0)
						continue;
					if (event.code >= posX && event.code < posX + w) {
						if (event.meta >= posY && event.meta < posY + h) {
							boolean ok = true;
							// The same castles that updateCastleStates treats as locked by key need a
							// nonzero slot byte here. The loop ends at the first castle hit.
							if (i >= 8 || i == 6) {
								ok = ActivityHooks.getInstance().readByte(i) != 0;
							}

							if (!ok) {
								GameController.trialPrompt.show(i);
							}

							if (ok) {
								saveData.selectedCastle = i;
								GameController.soundManager.setVolume(R.raw.map_bclick);
								setMode(STATE_CAMPAIGN_CASTLE_INFO);
							}
							break;
						}
					}
				}
			} else {
				dragAccum = 0;
				scrolling = false;
			}
			break;
		case 4:
			dragAccum = 0;
			GameController.dataHolder.setDialogOpen(true);
			break;
		}
	}

	/**
	 * Hit-tests every enabled button, edges inclusive, without stopping at the first hit. Each hit
	 * sets flashTimer to 1 and handled, and plays the click sound.
	 */
	private void pressButtonAt(int x, int y) {
		for (int i = 0; i < buttonEnabled.length; i++) {
			if (!buttonEnabled[i]) {
				continue;
			}
			if (x >= buttonBounds[i * 4] && x <= buttonBounds[i * 4] + buttonBounds[i * 4 + 2]) {
				if (y >= buttonBounds[i * 4 + 1] && y <= buttonBounds[i * 4 + 1] + buttonBounds[i * 4 + 3]) {
					GameController.dataHolder.setDialogOpen(false);
					flashTimer = 1;
					handled = true;
					switch (i) {
					case BM_OK:
						GameController.dataHolder.getSaveData().gameMode = 0;
						// The profile level is 1-based.
						GameController.dataHolder.getProfile().level = saveData.selectedCastle + 1;
						GameController.gameSession.goToDefGame();
						break;
					case BM_ALT:
						scrolling = true;
						resetMode();
						break;
					case BM_PREV:
						// Adding the length keeps the sum non-negative: PREV from 0 gives 39, and
						// NEXT from 39 gives 0.
						saveData.selectedCastle = (saveData.selectedCastle + castleStates.length - 1) % castleStates.length;
						refreshBattleUi();
						break;
					case BM_NEXT:
						saveData.selectedCastle = (saveData.selectedCastle + castleStates.length + 1) % castleStates.length;
						refreshBattleUi();
						break;
					case BM_DIFF1:
						GameController.dataHolder.getSaveData().curBattleHardness = 0;
						refreshBattleUi();
						break;
					case BM_DIFF2:
						GameController.showToast(labels[2]);
						break;
					case BM_DEC:
						// Steps of 5 with a floor of 10 waves.
						if (saveData.bmWaves > 10) {
							saveData.bmWaves -= 5;
							refreshBattleUi();
						}
						break;
					case BM_INC:
						boolean canInc = true;
						// At 70 waves the full-version toast is shown and the count stays.
						if (saveData.bmWaves >= 70) {
							GameController.showToast(labels[2]);
							canInc = false;
						}
						if (canInc) {
							saveData.bmWaves += 5;
							saveData.bmWaves = Math.min(70, saveData.bmWaves);
							refreshBattleUi();
						}
						break;
					case BM_LOCK:
						boolean go = true;
						// BM_LOCK needs a passed castle; above index 8 it also needs a nonzero
						// slot byte, otherwise the trial prompt is shown.
						if (castleStates[saveData.selectedCastle] != 2) {
							GameController.showToast("You must pass this level in Campaign first.");
							go = false;
						} else {
							if (saveData.selectedCastle > 8) {
								go = ActivityHooks.getInstance().readByte(saveData.selectedCastle) != 0;
								if(!go) {
									GameController.trialPrompt.show(saveData.selectedCastle);
								}
							}
						}
						if (go) {
							// Waves are prepared before game mode 2 is set and the game screen
							// opens.
							GameController.gameSession.defGame.prepareBattleWaves(GameController.dataHolder.getSaveData().curBattleHardness, saveData.bmWaves);
							GameController.dataHolder.getSaveData().gameMode = 2;
							GameController.dataHolder.getProfile().level = saveData.selectedCastle + 1;
							GameController.gameSession.goToDefGame();
						}
						break;
					default:
						flashTimer = 0;
						break;
					}
					// Centers the flash on the button; for BM_OK that is (100, 373).
					if (flashTimer != 0) {
						sprites[8].setPosition(buttonBounds[i * 4] + buttonBounds[i * 4 + 2] / 2 - sprites[8].getFrameWidth() / 2, buttonBounds[i * 4 + 1] + buttonBounds[i * 4 + 3] / 2
								- sprites[8].getFrameHeight() / 2);
					}
					GameController.soundManager.setVolume(R.raw.map_bclick);
				}
			}
		}
	}

	/**
	 * Returns false when busy, when the row is 5 or beyond, or when neither a hint nor a purchase
	 * applies. After an undo, y is in 360..399, so y / 72 is 5 and the method returns there.
	 */
	public boolean handleAbilityTap(int y, boolean isRelease) {
		if (busy)
			return false;
		DataHolder.SaveDataProfile profile = GameController.dataHolder.getProfile();
		// tapping the points row takes back the last bought star
		if (upgradeAbility != -1) {
			if (y > 360 && y < 400) {
				// The cost of the star just bought. Example: buying from 2 stars charged
				// costs[ability*5 + 2], and with 3 stars this reads the same entry.
				int value = AbilityTable.costs[upgradeAbility * 5 + profile.abilStars[upgradeAbility] - 1];
				profile.skillPoints += value;
				profile.abilStars[upgradeAbility]--;
				textWidgets[0].setNumber(profile.skillPoints);
				GameController.soundManager.setVolume(R.raw.kr_plug);
				upgradeAbility = -1;
			}
		}
		// Rows are 72 units tall, so y 0..71 is ability 0 and y 288..359 is ability 4.
		int ability = y / 72;
		if (ability >= 5)
			return false;
		GameController.gameSession.hintPanel.setTouchPoint(160.0f, y);
		// The second argument is true for touch-up. A touch while the key is held or helpTimer
		// runs shows the row's hint and next cost, or 0 when the row is full.
		if (!isRelease && (keyDown || helpTimer > 0.0f)) {
			int value = 0;
			if (profile.abilStars[ability] < 5)
				value = AbilityTable.costs[ability * 5 + profile.abilStars[ability]];
			GameController.gameSession.hintPanel.show(26 + ability, null, value);
			busy = true;
			helpTimer = 0;
			return true;
		}

		// Buying happens on release, and only when no help timer is running. A full row is still
		// reported as handled.
		if (isRelease && !(helpTimer > 0.0f)) {
			if (profile.abilStars[ability] == 5)
				return true;
			// costs holds five entries per ability, indexed by the current star count; for
			// example, ability 2 with 3 stars costs costs[13]. With too few points, hint 37 is
			// shown and input stays blocked until it is dismissed.
			int cost = AbilityTable.costs[ability * 5 + profile.abilStars[ability]];
			if (profile.skillPoints >= cost) {
				profile.skillPoints -= cost;
				profile.abilStars[ability]++;
				upgradeAbility = ability;
				textWidgets[0].setNumber(profile.skillPoints);
				GameController.soundManager.setVolume(R.raw.kr_plug);
			} else {
				GameController.gameSession.hintPanel.show(37, null, 0);
				busy = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Restores the SaveData given out by getSceneData; a null leaves the current one.
	 */
	@Override
	public void onEvent(Object data) {
		if (data != null) {
			saveData = (SaveData) data;
		}
	}

	@Override
	public void onUpdate(float dt) {
		GameController.gameSession.hintPanel.slideSpeed = dt;
		animTime += 2 * dt;
		float a = animTime;
		int f = (int) a;

		// highlight alpha ramps up on even seconds and down on odd ones
		if (f % 2 == 0) {
			alpha = (int) ((a - f) * 256);
		} else {
			alpha = (int) ((1 - (a - f)) * 256);
		}
		GameController.dataHolder.updateTimer(dt);
		switch (saveData.mode) {
		case STATE_SWIPE:
			wavePhase += dt;
			break;
		case STATE_MENU_CAMPAIGN:
			GameController.gameSession.scoreTable.update(dt);
			break;
		}
		if (flashTimer > 0.0d) {
			flashTimer -= dt;
			if (flashTimer < 0.0d) {
				flashTimer = 0;
			}
			sprites[8].setColor((float) flashTimer, 1, 1, 1);
		} else {
			flashTimer = 0;
		}
		// Clears the click and button flag once per frame.
		handled = false;

		saveData.mapBiasY = (int) scrollY;
		// The help sprite's brightness is (0.7 ± 0.28) times a ramp that reaches 1 once 1.4 *
		// helpTimer is at least 1. Starting from 3 seconds, it pulses at full strength until about
		// 0.71 seconds remain, then fades out.
		if (helpTimer > 0.0f) {
			float coeff = 0.7f + 0.28f * (float) Math.sin(12 * helpTimer);
			float s = coeff * Math.min(helpTimer * 1.4f, 1.0f);
			sprites[17].setColor(s, 1, 1, 1);
			helpTimer -= dt;
		}
	}

	private void onSetup() {
	}

	@Override
	public void onReset() {
	}
}
