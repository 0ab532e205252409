package app.pelrovio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;

import java.io.Serializable;

import app.oblaro.GameView;
import app.oblaro.SceneLayout;
import app.oblaro.Sprite;
import app.oblaro.SpriteLayer;
import app.oblaro.TextLabel;
import app.oblaro.TextSprite;

/**
 * The battle scene "defgame". The 7x9 field is drawn at (6,5); below it lie the crystal palette
 * (cells 0-2, the Magic Cell 6, cells 3-5), the build or enchant buttons, help, speed, the Magic
 * Shield and, on the right, the Waves Indicator.
 */
public class DefGame extends SceneLayout {

	/**
	 * Fixed set of reusable objects; readers loop below count and skip disabled items. Each item's
	 * index holds its position in the pool.
	 */
	public static class ObjectPool {
		public GameFlags[] items;
		public int count = 0;

		public ObjectPool(GameFlags[] items) {
			this.items = items;
			for (int i = 0; i < items.length; i++)
				items[i].index = i;
		}

		/**
		 * Enables and returns the first free item, or null when all are in use.
		 */
		public GameFlags acquire() {
			for (int i = 0; i < items.length; i++) {
				if (!items[i].enabled) {
					items[i].enabled = true;
					if (i >= count)
						count = i + 1;
					return items[i];
				}
			}
			return null;
		}

		public void release(int index) {
			items[index].enabled = false;
		}
	}

	/**
	 * Battle tuning from the profile's skills. spellPower is the vortex strength: 1 plus 0.5 per
	 * Vortex Master star.
	 */
	public static class Tuning {
		public static float spellPower = 0f;
	}

	/**
	 * The battle's state record, written to game.dat by "Save and exit" and autosave. f holds the
	 * values named by the constants below; f[4] is the current tower price, f[5] the puddle price.
	 */
	public static class Save implements Serializable {
		private static final long serialVersionUID = 1L;
		public float[] f = new float[15];
		Gem.Data[] gems;
		Monster.Data[] monsters;
		TileMap.Cell[] cells;
		int[] waves;
	}

	// Save.f indices
	static final int MANA = 0, MAX_MANA = 1, DEFENCE = 2, SCORE = 3, TOWER_PRICE = 4, PUDDLE_PRICE = 5,
			WAVE_TIMER = 6, NEXT_WAVE = 7, LEVEL = 8, SPEED = 9, KILLS = 10, CRYSTALS = 11, TOWERS = 12,
			MINES = 13, RESULT = 14;

	static final int CRYSTAL_PRICE = 150, VORTEX_PRICE = 100, DEFENCE_PRICE = 10;

	/**
	 * The tutorial as pairs: a hint state, then what ends it. 0 is a tap on the hint; any other
	 * number is the bit of done that the player's action sets: 1 crystal created, 2 shield help
	 * seen, 3 crystal on a tower, 4 wave out, 5 field cleared, 6 tower, puddle or vortex built,
	 * 7 crystals mixed, 8 crystal enchanted, 9 mine laid. Hint -1 shows nothing while it waits.
	 */
	private static final int[] tutorial = { 11, 0, 12, 0, 13, 0, 14, 0, 38, 1, 15, 0, 42, 2, 16, 0, 39, 3, 17, 0,
			18, 0, 40, 4, -1, 5, 19, 0, 20, 0, -1, 6, 21, 0, 41, 7, 22, 0, 23, 0, -1, 8, 24, 0, -1, 9, 25, 0 };
	// The tutorial's wave timer runs from this pair on ("Now you wait until the first wave...").
	private static final int TUTORIAL_WAVES = 10;

	// Palette cell shown in each of the seven columns; the Magic Cell 6 sits in the middle.
	private static final int[] paletteCells = { 0, 1, 2, 6, 3, 4, 5 };

	// Buttons that show a hint in help mode, and their hint states.
	private static final String[] helpButtons = { "b_tower", "b_puddle", "b_range", "b_speed", "b_shield", "b_mine",
			"b_vortex", "b_waves", "b_fast" };
	private static final int[] helpStates = { 2, 3, 4, 5, 6, 7, 8, 9, 45 };

	public ObjectPool monsters = null;
	Gem[] gems = null;
	public PathFollower pathData = new PathFollower();
	public TileMap tileMap = null;
	public Sprite screenSprite = null;
	public Canvas screenCanvas = null;
	private Sprite vortexSprite = null;
	private Save save = new Save();
	private Save restored = null;
	private int[][] levelData = LevelTable.defaultData;
	private int gameMode = 0;

	private Gem selected = null;
	private int buildMode = 0;				// 1 tower, 2 puddle, 3 vortex, 4 mine
	private int choiceCell = -1;			// palette cell offering the four crystal types
	private boolean helpMode = false;
	private boolean hintOpen = false;		// a hint waits for a tap; the battle stands still
	private boolean buttonsLocked = false;	// the tap that closed a hint does not press a button
	private boolean shieldWarned = false;
	private int tutorialStep = 0, done = 0, notice = -1;
	private float buildPriceFactor = 1, blink = 0, endTimer = 0;
	private Paint paint = new Paint();
	private TextSprite manaText, scoreText, waveText, defenceText, endText;
	private TextLabel helpButton, fastButton;
	private SpriteLayer[] buildButtons, enchantButtons;

	private static int shakeX = -1, shakeDir = 0, shakeTurns = 0;

	/**
	 * Loads the field, crystal and monster art and makes the field picture; the map calls it on
	 * every entry for its preview, so a second call does nothing.
	 */
	public void initAssets() {
		if (tileMap != null)
			return;
		TileMap.loadTextures();
		Gem.loadAssets();
		Monster.loadAssets();
		tileMap = new TileMap();
		screenSprite = new Sprite("screen", 308, 396, Bitmap.Config.ARGB_8888);
		screenCanvas = new Canvas(screenSprite.getBitmap());
		vortexSprite = new Sprite("vortex", "img/cardinal/vortex.png");
		Monster[] m = new Monster[256];
		for (int i = 0; i < m.length; i++)
			m[i] = new Monster();
		monsters = new ObjectPool(m);
		gems = new Gem[32];
		for (int i = 0; i < gems.length; i++) {
			gems[i] = new Gem();
			gems[i].index = i;
		}
	}

	/**
	 * A quick left-right shake of the pointer asks for help, as the (?) button does: three turns
	 * of at least 10 units each. reset starts a new gesture.
	 */
	public static boolean trackPointer(boolean reset, int x, int y) {
		if (reset || shakeX < 0) {
			shakeX = reset ? -1 : x;
			shakeDir = 0;
			shakeTurns = 0;
			return false;
		}
		int d = x - shakeX;
		if (Math.abs(d) < 10)
			return false;
		if (shakeDir != 0 && (d > 0) != (shakeDir > 0))
			shakeTurns++;
		shakeDir = d;
		shakeX = x;
		if (shakeTurns < 3)
			return false;
		shakeTurns = 0;
		return true;
	}

	/**
	 * Battle mode: the waves of the next battle from the difficulty (0 normal, 1 higher score)
	 * and their number.
	 */
	public void prepareBattleWaves(int hardness, int waves) {
		WaveGenerator gen = GameController.gameSession.waveGenerator;
		float[] p = { 1.5f, 4, 8, 0.5f, 1, 8, 0.5f, 0.8f, 8, 1, 1.5f };
		System.arraycopy(p, 0, gen.params, 0, p.length);
		if (hardness == 1) {
			gen.params[1] = 6;
			gen.params[2] = 12;
		}
		gen.generateSpawns(waves);
	}

	public Save getSave() {
		return save;
	}

	/**
	 * The level being played, in the rows of LevelTable.
	 */
	public int[][] getLevelData() {
		return levelData;
	}

	/**
	 * A kill gives its health as score and its mana, 5% more per Requital Power star.
	 */
	public void onMonsterKilled(Monster m) {
		save.f[SCORE] += m.data.floats[4];
		save.f[MANA] = Math.min(save.f[MAX_MANA], save.f[MANA]
				+ m.data.floats[5] * (1 + 0.05f * GameController.dataHolder.getProfile().abilStars[2]));
		save.f[KILLS]++;
	}

	@Override
	public Object getSceneData() {
		save.cells = tileMap.cells;
		save.gems = new Gem.Data[gems.length];
		for (int i = 0; i < gems.length; i++)
			save.gems[i] = gems[i].data;
		save.monsters = new Monster.Data[monsters.items.length];
		for (int i = 0; i < monsters.count; i++)
			if (monsters.items[i].enabled)
				save.monsters[i] = ((Monster) monsters.items[i]).data;
		return save;
	}

	@Override
	public void onEvent(Object ev) {
		if (ev instanceof Save)
			restored = (Save) ev;
	}

	@Override
	public void onReset() {
		manaText = (TextSprite) getElement("t_mana");
		scoreText = (TextSprite) getElement("t_score");
		waveText = (TextSprite) getElement("t_wave");
		defenceText = (TextSprite) getElement("t_def");
		endText = (TextSprite) getElement("t_end");
		helpButton = (TextLabel) getElement("b_help");
		fastButton = (TextLabel) getElement("b_fast");
		helpButton.autoState = false;
		fastButton.autoState = false;
		buildButtons = new SpriteLayer[] { getElement("b_tower"), getElement("b_puddle"), getElement("b_vortex") };
		enchantButtons = new SpriteLayer[] { getElement("b_range"), getElement("b_speed"), getElement("b_mine") };
		// drawn by onDraw over the end panel only
		endText.setEnabled(false);
	}

	@Override
	public void onStart() {
		initAssets();
		Gem.setGame(this);
		Monster.setGame(this);
		HintPanel.setGame(this);
		DataHolder.SaveDataProfile profile = GameController.dataHolder.getProfile();
		gameMode = GameController.dataHolder.getSaveData().gameMode;
		Tuning.spellPower = 1.0f + 0.5f * profile.abilStars[4];
		buildPriceFactor = 1.0f - 0.1f * profile.abilStars[3];
		selected = null;
		buildMode = 0;
		choiceCell = -1;
		helpMode = false;
		hintOpen = false;
		shieldWarned = false;
		tutorialStep = 0;
		done = 0;
		notice = -1;
		for (int i = 0; i < monsters.items.length; i++)
			monsters.items[i].enabled = false;
		monsters.count = 0;
		for (int i = 0; i < gems.length; i++) {
			gems[i].enabled = false;
			gems[i].data = new Gem.Data();
		}

		Save old = restored;
		restored = null;
		if (old != null) {
			save = old;
			if (save.waves != null)
				GameController.gameSession.waveGenerator.spawnTable = save.waves;
		} else {
			save = new Save();
			// The tutorial is played on the first castle's field.
			if (gameMode == 1)
				save.f[LEVEL] = 0;
			else if (gameMode == 2)
				save.f[LEVEL] = 1000 + profile.level - 1;
			else
				save.f[LEVEL] = profile.level - 1;
			if (gameMode == 2)
				save.waves = GameController.gameSession.waveGenerator.spawnTable;
			save.f[MANA] = 400 + 100 * profile.abilStars[0];
			save.f[MAX_MANA] = 1000 + 250 * profile.abilStars[0];
			save.f[DEFENCE] = (int) (50 + 10 * profile.abilStars[1] + 0.05f * profile.abilStars[1] * profile.lastDp);
			save.f[TOWER_PRICE] = (int) (200 * buildPriceFactor);
			save.f[PUDDLE_PRICE] = (int) (100 * buildPriceFactor);
			save.f[SPEED] = 1;
		}
		levelData = LevelTable.loadLevel((int) save.f[LEVEL]);
		tileMap.loadLevel((int) save.f[LEVEL]);
		pathData.setPoints(levelData[1]);
		if (old == null) {
			save.f[WAVE_TIMER] = levelData[4][6];
		} else {
			tileMap.cells = save.cells;
			for (int i = 0; i < gems.length; i++) {
				gems[i].data = save.gems[i];
				if (gems[i].data.b[1]) {
					gems[i].enabled = true;
					gems[i].recalc();
				}
			}
			for (int i = 0; i < save.monsters.length; i++) {
				if (save.monsters[i] != null) {
					Monster m = (Monster) monsters.items[i];
					m.data = save.monsters[i];
					m.enabled = true;
					m.resetAnimation();
					monsters.count = i + 1;
				}
			}
			if (save.f[RESULT] != 0)
				showResult();
		}
		redrawField();
		screenSprite.setScale(1, 1);
		screenSprite.setColor(1, 1, 1, 1);
		screenSprite.setPivot(0, 0);
		screenSprite.setPosition(6, 5);
		if (old == null && gameMode == 0 && profile.level == 1 && profile.statGamesPlayed == 0)
			showHint(44, null, 0, -1, -1);
	}

	private void redrawField() {
		tileMap.drawTiles(screenCanvas);
		tileMap.drawObjects(screenCanvas);
	}

	private void showHint(int state, Object obj, int param, float x, float y) {
		GameController.gameSession.hintPanel.setTouchPoint(x, y);
		GameController.gameSession.hintPanel.show(state, obj, param);
		hintOpen = true;
	}

	@Override
	public void onUpdate(float dt) {
		GameController.gameSession.hintPanel.slideSpeed = dt;
		buttonsLocked = false;
		blink += dt;
		if (save.f[RESULT] != 0) {
			endTimer += dt;
			return;
		}
		if (gameMode == 1)
			runTutorial();
		if (!hintOpen) {
			for (int n = 0; n < save.f[SPEED] && save.f[RESULT] == 0; n++)
				advance(dt);
		}
		boolean picked = selected != null;
		for (int i = 0; i < 3; i++) {
			buildButtons[i].setEnabled(!picked);
			enchantButtons[i].setEnabled(picked);
		}
		helpButton.setFrame(helpMode ? 1 : 0);
		fastButton.setFrame(save.f[SPEED] > 1 ? 1 : 0);
		manaText.setText("Mana " + (int) save.f[MANA]);
		scoreText.setText("Score " + (int) save.f[SCORE]);
		waveText.setText("Wave " + (int) save.f[NEXT_WAVE] + "/" + levelData[4].length / 8);
		defenceText.setText("" + (int) save.f[DEFENCE]);
	}

	/**
	 * One step of the battle: waves on their timer, monsters, crystals and mines, then the end.
	 */
	private void advance(float dt) {
		int waves = levelData[4].length / 8;
		if (save.f[NEXT_WAVE] < waves && (gameMode != 1 || tutorialStep >= TUTORIAL_WAVES)) {
			save.f[WAVE_TIMER] -= dt;
			if (save.f[WAVE_TIMER] <= 0)
				releaseWave();
		}
		int alive = 0;
		for (int n = 0; n < monsters.count; n++) {
			Monster m = (Monster) monsters.items[n];
			if (!m.enabled)
				continue;
			m.update(dt);
			if (m.enabled)
				alive++;
			// The shield throws a monster at the gate back to the start, if it can pay for it.
			if (m.isAtEnd()) {
				if (save.f[DEFENCE] < m.data.floats[6]) {
					finish(false);
					return;
				}
				save.f[DEFENCE] -= m.data.floats[6];
				if (!shieldWarned && save.f[DEFENCE] < 20) {
					shieldWarned = true;
					showHint(43, null, 0, -1, -1);
				}
			}
		}
		for (int i = 0; i < gems.length; i++) {
			Gem g = gems[i];
			if (!g.enabled)
				continue;
			g.update(dt);
			if (g.data.i[0] == 2 && g.explodeIfReached()) {
				TileMap.Cell cell = tileMap.cells[cellOf(g)];
				cell.objCode = 0;
				cell.isLocked = false;
				cell.gemIdx = -1;
				freeGem(g);
				redrawField();
			}
		}
		if (save.f[NEXT_WAVE] >= 1 && alive == 0)
			done |= 1 << 5;
		if (save.f[NEXT_WAVE] >= waves && alive == 0)
			finish(true);
	}

	/**
	 * Sends the next wave: its monsters leave the source one after another, field 5 tenths of a
	 * second apart. The timer then counts down to the wave after it.
	 */
	private void releaseWave() {
		int[] rec = levelData[4];
		int w = (int) save.f[NEXT_WAVE] * 8;
		for (int k = 0; k < rec[w + 1]; k++) {
			Monster m = (Monster) monsters.acquire();
			if (m == null)
				break;
			m.data.floats[15] = k * rec[w + 5] * 0.1f;
			m.spawn(rec[w], rec[w + 2], rec[w + 3], rec[w + 4], 0, Monster.stats[rec[w]][5]);
		}
		save.f[NEXT_WAVE]++;
		if (w + 8 < rec.length)
			save.f[WAVE_TIMER] = rec[w + 8 + 6];
		done |= 1 << 4;
	}

	/**
	 * A wave forced early adds up to 210*(1+0.4*i) to the score, in proportion to the time left.
	 */
	private void forceWave() {
		int w = (int) save.f[NEXT_WAVE];
		if (w >= levelData[4].length / 8)
			return;
		save.f[SCORE] += (int) (210f * (1 + 0.4f * w) * save.f[WAVE_TIMER] / levelData[4][w * 8 + 6]);
		releaseWave();
	}

	/**
	 * Win or loss: the results go into the profile (not in the tutorial), then autosave.
	 */
	private void finish(boolean win) {
		save.f[RESULT] = win ? 1 : 2;
		endTimer = 0;
		selected = null;
		buildMode = 0;
		choiceCell = -1;
		showResult();
		if (gameMode == 1)
			return;
		DataHolder.SaveDataProfile p = GameController.dataHolder.getProfile();
		int score = (int) save.f[SCORE];
		p.statGamesPlayed++;
		p.statKills += (int) save.f[KILLS];
		p.statCrystals += (int) save.f[CRYSTALS];
		p.statTowers += (int) save.f[TOWERS];
		p.statMines += (int) save.f[MINES];
		p.lastDp = (int) save.f[DEFENCE];
		if (win && gameMode == 0) {
			// A skill point for the first win of a castle and one for first reaching its target.
			int i = p.level - 1;
			if (p.score[i] == 0)
				p.skillPoints++;
			if (score >= LevelTable.getScore(i) && p.score[i] < LevelTable.getScore(i))
				p.skillPoints++;
			p.score[i] = Math.max(p.score[i], score);
			p.passTimes[i]++;
			p.campScore = 0;
			for (int s : p.score)
				p.campScore += s;
		}
		if (win && gameMode == 2)
			p.survScore = Math.max(p.survScore, score);
		GameController.dataHolder.autoSave();
	}

	private void showResult() {
		endText.setText((save.f[RESULT] == 1 ? "Victory!" : "The castle has fallen")
				+ "\nScore: " + (int) save.f[SCORE] + "\n \nTap to continue");
	}

	/**
	 * Shows the tutorial hints in order; a notice stays over the play until its action is done.
	 */
	private void runTutorial() {
		notice = -1;
		if (tutorialStep >= tutorial.length / 2)
			return;
		int hint = tutorial[tutorialStep * 2], until = tutorial[tutorialStep * 2 + 1];
		if (until != 0 && (done & (1 << until)) != 0) {
			tutorialStep++;
			return;
		}
		if (hintOpen)
			return;
		if (until == 0) {
			showHint(hint, null, 0, -1, -1);
		} else if (hint >= 0) {
			notice = hint;
			if (GameController.gameSession.hintPanel.state != hint) {
				GameController.gameSession.hintPanel.setTouchPoint(-1, -1);
				GameController.gameSession.hintPanel.show(hint, null, 0);
			}
		}
	}

	@Override
	public boolean onInput(GameView.QueuedEvent ev) {
		if (save.f[RESULT] != 0) {
			if (ev.type == 4 && endTimer > 1) {
				endTimer = -1000;
				GameController.gameSession.advanceAfterLevel(save.f[RESULT] == 1);
			}
			return true;
		}
		if (ev.type == 4 && hintOpen) {
			hintOpen = false;
			buttonsLocked = true;
			if (gameMode == 1 && tutorialStep < tutorial.length / 2 && tutorial[tutorialStep * 2 + 1] == 0
					&& GameController.gameSession.hintPanel.state == tutorial[tutorialStep * 2])
				tutorialStep++;
			return true;
		}
		if (ev.type == 2 && ev.code == KeyEvent.KEYCODE_SEARCH)
			helpMode = true;
		if (ev.type == 5 && trackPointer(false, ev.code, ev.meta))
			helpMode = true;
		if (ev.type == 3)
			trackPointer(true, 0, 0);
		if (ev.type == 9 && !buttonsLocked)
			pressButton(ev.flags);
		if (ev.type == 4)
			tap(ev.code, ev.meta);
		return true;
	}

	private void pressButton(int index) {
		if (elementNameEquals(index, "b_help")) {
			helpMode = !helpMode;
			return;
		}
		if (helpMode) {
			helpMode = false;
			SpriteLayer b = getElementAt(index);
			for (int i = 0; i < helpButtons.length; i++) {
				if (elementNameEquals(index, helpButtons[i])) {
					int waves = levelData[4].length / 8;
					showHint(helpStates[i], helpStates[i] == 9 ? this : selected,
							helpStates[i] == 9 ? Math.min((int) save.f[NEXT_WAVE], waves - 1) : 0,
							b.getX() + b.getFrameWidth() / 2, b.getY());
					if (helpStates[i] == 6)
						done |= 1 << 2;
				}
			}
			return;
		}
		choiceCell = -1;
		if (elementNameEquals(index, "b_tower"))
			buildMode = buildMode == 1 ? 0 : 1;
		if (elementNameEquals(index, "b_puddle"))
			buildMode = buildMode == 2 ? 0 : 2;
		if (elementNameEquals(index, "b_vortex"))
			buildMode = buildMode == 3 ? 0 : 3;
		if (elementNameEquals(index, "b_mine") && selected != null)
			buildMode = buildMode == 4 ? 0 : 4;
		if (elementNameEquals(index, "b_range") && selected != null)
			enchant(16);
		if (elementNameEquals(index, "b_speed") && selected != null)
			enchant(17);
		if (elementNameEquals(index, "b_shield") && save.f[MANA] >= DEFENCE_PRICE) {
			save.f[MANA] -= DEFENCE_PRICE;
			save.f[DEFENCE]++;
		}
		if (elementNameEquals(index, "b_waves"))
			forceWave();
		if (elementNameEquals(index, "b_fast"))
			save.f[SPEED] = save.f[SPEED] > 1 ? 1 : 2;
	}

	/**
	 * Range (f[16]) or firing speed (f[17]) +1, for 100 + 25 per enchant done, up to
	 * (level-1)*3.
	 */
	private void enchant(int k) {
		float cost = 100 + 25 * selected.data.f[k];
		if (selected.data.f[k] >= (selected.data.i[2] - 1) * 3 || save.f[MANA] < cost)
			return;
		save.f[MANA] -= cost;
		selected.data.f[k]++;
		selected.updateLabel();
		done |= 1 << 8;
	}

	/**
	 * A touch on the field or the palette; the buttons answer with their own events.
	 */
	private void tap(int x, int y) {
		if (choiceCell >= 0) {
			int cell = choiceCell;
			choiceCell = -1;
			for (int t = 0; t < 4; t++)
				if (Math.abs(x - (70 + 60 * t)) < 22 && Math.abs(y - 380) < 22)
					createCrystal(cell, t);
			return;
		}
		int cell = -1, slot = -1;
		if (x >= 6 && x < 314 && y >= 5 && y < 401)
			cell = (x - 6) / 44 + (y - 5) / 44 * 7;
		else if (x >= 2 && x < 282 && y >= 402 && y < 442)
			slot = paletteCells[(x - 2) / 40];
		else
			return;
		if (helpMode) {
			helpMode = false;
			helpAt(x, y, cell, slot);
		} else if (cell >= 0) {
			tapField(cell);
		} else {
			tapPalette(slot);
		}
	}

	private void helpAt(int x, int y, int cell, int slot) {
		Gem g = cell >= 0 ? gemOn(cell) : paletteGem(slot);
		if (g != null) {
			showHint(0, g, 0, x, y);
			return;
		}
		if (cell < 0) {
			if (slot != 6)
				showHint(10, null, 0, x, y);
			return;
		}
		Monster m = monsterNear(x - 6, y - 5);
		if (m != null)
			showHint(1, m, 0, x, y);
		else if (tileMap.cells[cell].objCode == 3)
			showHint(36, null, tileMap.cells[cell].useCnt, x, y);
	}

	private void tapPalette(int slot) {
		buildMode = 0;
		Gem g = paletteGem(slot);
		if (selected == null) {
			selected = g;
			if (g == null && slot != 6 && save.f[MANA] >= CRYSTAL_PRICE)
				choiceCell = slot;
		} else if (g == selected) {
			selected = null;
		} else if (g == null) {
			moveGem(selected, 0, slot);
			selected = null;
		} else if (slot == 6) {
			// mixing in the Magic Cell
			Gem other = selected;
			freeGem(other);
			g.merge(other);
			done |= 1 << 7;
		} else {
			selected = g;
		}
	}

	private void tapField(int cell) {
		TileMap.Cell c = tileMap.cells[cell];
		if (buildMode != 0) {
			build(cell);
			return;
		}
		Gem g = gemOn(cell);
		if (selected != null && g == null && c.objCode == 1) {
			moveGem(selected, 1, cell);
			selected = null;
		} else if (g != null && g.data.i[0] == 1 && g != selected) {
			selected = g;
		} else {
			selected = null;
		}
	}

	/**
	 * Builds on a cell in the current build mode; a refused cell or too little mana only ends
	 * the mode.
	 */
	private void build(int cell) {
		int mode = buildMode;
		buildMode = 0;
		TileMap.Cell c = tileMap.cells[cell];
		if (mode == 1 && save.f[MANA] >= save.f[TOWER_PRICE] && tileMap.placeTower(cell)) {
			save.f[MANA] -= save.f[TOWER_PRICE];
			save.f[TOWER_PRICE] += (int) (50 * buildPriceFactor);
			save.f[TOWERS]++;
		} else if (mode == 2 && save.f[MANA] >= save.f[PUDDLE_PRICE] && tileMap.placePuddle(cell)) {
			save.f[MANA] -= save.f[PUDDLE_PRICE];
			save.f[PUDDLE_PRICE] += (int) (25 * buildPriceFactor);
		} else if (mode == 3 && save.f[MANA] >= VORTEX_PRICE && tileMap.placeVortex(cell)) {
			save.f[MANA] -= VORTEX_PRICE;
		} else if (mode == 4 && selected != null && !(c.isLocked && c.objCode != 2 && c.objCode != 3)
				&& tileMap.placeMine(cell)) {
			// a mine may cover a puddle or a vortex, as the mine highlight shows, but no other object
			Gem g = selected;
			selected = null;
			leave(g);
			float[] o = tileMap.getFlowOffset(cell, 5);
			g.data.f[14] = 44 * (cell % 7) + 22 + o[0];
			g.data.f[15] = 44 * (cell / 7) + 22 + o[1];
			g.activate();
			c.gemIdx = g.index;
			save.f[MINES]++;
			done |= 1 << 9;
			redrawField();
			return;
		} else {
			return;
		}
		done |= 1 << 6;
		redrawField();
	}

	private void createCrystal(int slot, int type) {
		for (int i = 0; i < gems.length; i++) {
			Gem g = gems[i];
			if (!g.enabled) {
				g.setup(type, 1);
				g.data.i[1] = slot;
				g.data.f[14] = 22 + 40 * column(slot);
				g.data.f[15] = 422;
				g.updateLabel();
				save.f[MANA] -= CRYSTAL_PRICE;
				save.f[CRYSTALS]++;
				done |= 1 << 1;
				return;
			}
		}
	}

	/**
	 * Moves a crystal to a palette cell (place 0) or onto a tower (place 1), with its trail.
	 */
	private void moveGem(Gem g, int place, int to) {
		float x = place == 1 ? 44 * (to % 7) + 22 : 22 + 40 * column(to);
		float y = place == 1 ? 44 * (to / 7) + 22 : 422;
		float ox = (place == 1 ? 6 : 0) - (g.data.i[0] == 1 ? 6 : 0), oy = (place == 1 ? 5 : 0) - (g.data.i[0] == 1 ? 5 : 0);
		g.aim(x + ox, y + oy);
		leave(g);
		g.data.i[0] = place;
		g.data.i[1] = place == 0 ? to : -1;
		g.data.f[14] = x;
		g.data.f[15] = y;
		if (place == 1) {
			tileMap.cells[to].gemIdx = g.index;
			done |= 1 << 3;
		}
	}

	/**
	 * Takes a crystal off its tower or palette cell.
	 */
	private void leave(Gem g) {
		if (g.data.i[0] == 1) {
			g.clearTarget();
			tileMap.cells[cellOf(g)].gemIdx = -1;
		}
		g.data.i[1] = -1;
	}

	private void freeGem(Gem g) {
		leave(g);
		g.enabled = false;
		g.data.b[0] = false;
		g.data.b[1] = false;
		if (selected == g)
			selected = null;
	}

	private int cellOf(Gem g) {
		return (int) (g.data.f[14] / 44) + (int) (g.data.f[15] / 44) * 7;
	}

	private static int column(int slot) {
		return slot == 6 ? 3 : (slot < 3 ? slot : slot + 1);
	}

	private Gem gemOn(int cell) {
		int i = tileMap.cells[cell].gemIdx;
		return i >= 0 && gems[i].enabled ? gems[i] : null;
	}

	private Gem paletteGem(int slot) {
		for (int i = 0; i < gems.length; i++)
			if (gems[i].enabled && gems[i].data.i[0] == 0 && gems[i].data.i[1] == slot)
				return gems[i];
		return null;
	}

	private Monster monsterNear(float x, float y) {
		Monster best = null;
		float bestSq = 22 * 22;
		for (int n = 0; n < monsters.count; n++) {
			Monster m = (Monster) monsters.items[n];
			if (!m.enabled || m.data.floats[3] <= 0 || m.data.floats[15] > 0)
				continue;
			float dx = m.data.floats[7] - x, dy = m.data.floats[8] - y;
			if (dx * dx + dy * dy < bestSq) {
				bestSq = dx * dx + dy * dy;
				best = m;
			}
		}
		return best;
	}

	@Override
	public void onDraw(Canvas canvas) {
		int ts = GameController.textureScale;
		canvas.drawColor(Color.BLACK);
		screenSprite.draw(canvas);
		for (int i = 0; i < tileMap.cells.length; i++) {
			if (tileMap.cells[i].objCode == 3) {
				vortexSprite.setPosition(44 * (i % 7) + 8, 44 * (i / 7) + 7);
				vortexSprite.draw(canvas);
			}
		}
		if (buildMode != 0) {
			canvas.save();
			canvas.translate(6 * ts, 5 * ts);
			tileMap.drawHighlights(canvas, buildMode == 3 ? 2 : buildMode);
			canvas.restore();
		}
		for (int n = 0; n < monsters.count; n++)
			if (monsters.items[n].enabled)
				((Monster) monsters.items[n]).draw(canvas, 0, 0);
		for (int i = 0; i < gems.length; i++) {
			if (gems[i].enabled && gems[i].data.i[0] != 0) {
				gems[i].drawAll(canvas, 6, 5);
				gems[i].drawMineLamp(canvas);
			}
		}
		draw(canvas);
		// the Waves Indicator fills up as the next wave comes, in that wave's colour
		int w = (int) save.f[NEXT_WAVE], waves = levelData[4].length / 8;
		float full = w < waves ? 1 - save.f[WAVE_TIMER] / levelData[4][w * 8 + 6] : 1;
		paint.setColor(0xff000000 | levelData[4][Math.min(w, waves - 1) * 8 + 7]);
		canvas.drawRect(288 * ts, (476 - 58 * full) * ts, 314 * ts, 476 * ts, paint);
		for (int i = 0; i < gems.length; i++) {
			Gem g = gems[i];
			if (!g.enabled)
				continue;
			if (g.data.i[0] == 0)
				g.drawAll(canvas, 0, 0);
			g.drawEffects(canvas);
			g.draw(canvas);
			g.drawRing(canvas);
		}
		if (selected != null) {
			int o = selected.data.i[0] == 1 ? 1 : 0;
			selected.drawPulse(canvas, 6 * o, 5 * o);
			if (o == 1)
				selected.drawAura(canvas, 6, 5);
		}
		if (choiceCell >= 0) {
			paint.setColor(0xc0000000);
			canvas.drawRect(40 * ts, 358 * ts, 280 * ts, 402 * ts, paint);
			for (int t = 0; t < 4; t++) {
				Sprite s = GameController.gameSession.spriteBank.gemSprites[t];
				s.setColor((float) (0.6 + 0.4 * Math.sin(blink * 8)), 1, 1, 1);
				s.setPosition(70 + 60 * t - s.getFrameWidth() / 2, 380 - s.getFrameHeight() / 2);
				s.draw(canvas);
				s.setColor(1, 1, 1, 1);
			}
		}
		if (hintOpen || notice >= 0)
			GameController.gameSession.hintPanel.draw(canvas);
		if (save.f[RESULT] != 0) {
			paint.setColor(0xd0000000);
			canvas.drawRect(20 * ts, 150 * ts, 300 * ts, 290 * ts, paint);
			endText.setEnabled(true);
			endText.draw(canvas);
			endText.setEnabled(false);
		}
	}
}
