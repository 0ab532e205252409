package app.pelrovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BattleTest {

	@After
	public void end() throws Exception {
		Play.end();
	}

	/** Runs a job on the render thread, between two frames, as the game's own tasks run. */
	static void onRenderThread(Runnable job) {
		final boolean[] done = { false };
		GameController.sceneManager.schedule(BattleTest.class, () -> { job.run(); done[0] = true; }, 0);
		for (int i = 0; i < 200 && !done[0]; i++)
			Play.waitFor(0.05);
		if (!done[0]) throw new IllegalStateException("render thread did not run the job");
	}

	@Test
	public void initAssetsDrawsALevelIntoTheFieldPictureAndCanBeCalledAgain() throws Exception {
		Play.launch();
		Play.waitFor(3);
		DefGame game = GameController.gameSession.defGame;
		TileMap[] first = new TileMap[1];
		onRenderThread(() -> {
			game.initAssets();
			first[0] = game.tileMap;
			game.initAssets();
			game.tileMap.loadLevel(0);
			game.tileMap.drawTiles(game.screenCanvas);
			game.tileMap.drawObjects(game.screenCanvas);
		});
		assertSame(first[0], game.tileMap);
		Bitmap field = game.screenSprite.getBitmap();
		assertEquals(308 * GameController.textureScale, field.getWidth());
		assertEquals(396 * GameController.textureScale, field.getHeight());
		// castle 1: cell 0 is ground of tileset 1, cell 1 a road corner
		assertEquals(0xff467832, field.getPixel(4, 4));
		assertEquals(0xff7d5834, field.getPixel(66 * GameController.textureScale, 22 * GameController.textureScale));
	}
}
