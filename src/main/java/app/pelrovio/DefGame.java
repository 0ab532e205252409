package app.pelrovio;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.Serializable;

import app.oblaro.GameView;
import app.oblaro.SceneLayout;
import app.oblaro.Sprite;

/**
 * The battle scene "defgame".
 */
public class DefGame extends SceneLayout {

	/**
	 * Fixed set of reusable objects; readers loop below count and skip disabled items.
	 */
	public static class ObjectPool {
		public GameFlags[] items;
		public int count = 0;

		public ObjectPool(GameFlags[] items) {
			this.items = items;
		}

		public void release(int index) {
			items[index].enabled = false;
		}
	}

	/**
	 * Battle tuning from the profile's skills. spellPower is the vortex strength.
	 */
	public static class Tuning {
		public static float spellPower = 0f;
	}

	public static Tuning tuning = new Tuning();

	/**
	 * The battle's state record; f[4] is the current tower price, f[5] the puddle price.
	 */
	public static class Save implements Serializable {
		private static final long serialVersionUID = 1L;
		public float[] f = new float[6];
	}

	public ObjectPool monsters = new ObjectPool(new Monster[0]);
	public PathFollower pathData = new PathFollower();
	public TileMap tileMap = null;
	public Sprite screenSprite = null;
	public Canvas screenCanvas = null;
	private Save save = new Save();
	private int[][] levelData = LevelTable.defaultData;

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
	}

	public static boolean trackPointer(boolean reset, int x, int y) {
		return false;
	}

	public void recordInput(int hardness, int waves) {
	}

	public Save getSave() {
		return save;
	}

	public int[][] rebuildOrder() {
		return levelData;
	}

	public void onMonsterKilled(Monster m) {
	}

	@Override
	public void onDraw(Canvas canvas) {
		draw(canvas);
	}

	@Override
	public boolean onInput(GameView.QueuedEvent ev) {
		return false;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onUpdate(float dt) {
	}
}
