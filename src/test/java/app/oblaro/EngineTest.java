package app.oblaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.pelrovio.GameController;
import app.pelrovio.Play;

/** The engine's animation, tween and sprite-sheet arithmetic, on plain input. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EngineTest {

	@After
	public void end() throws Exception {
		Play.end();
	}

	@Test
	public void indexAnimatorStepsThroughWrapsAndBounces() {
		// rate 10: a frame every 0.1 s
		IndexAnimator loop = new IndexAnimator(4);
		loop.setRate(10);
		loop.play(IndexAnimator.FORWARD, 0);
		loop.advance(0.35f);
		assertEquals(3, loop.getIndex());
		// three frames in one call: 0 after the wrap, then 1 and 2
		loop.advance(0.3f);
		assertEquals(2, loop.getIndex());

		IndexAnimator once = new IndexAnimator(4);
		once.setRate(10);
		once.play(IndexAnimator.FORWARD_BACKWARD, 1);
		assertEquals(0, once.getIndex());
		once.advance(0.35f);
		assertEquals(3, once.getIndex());
		assertFalse(once.isStopped());

		IndexAnimator bounce = new IndexAnimator(3);
		bounce.setRate(10);
		bounce.play(IndexAnimator.FORWARD_BACKWARD, 0);
		bounce.advance(0.45f);
		assertEquals(0, bounce.getIndex());
		// the bounce at the bottom uses up its frame time like any other step
		bounce.advance(0.1f);
		assertEquals(1, bounce.getIndex());
		bounce.advance(0.01f);
		assertEquals(1, bounce.getIndex());
	}

	@Test
	public void slowColorTweenAndSlowMoveShow() {
		Sprite s = new Sprite("s", 4, 2, Bitmap.Config.ARGB_8888);
		// a ten-second fade in, alpha first
		s.setColor(0, 1, 1, 1);
		s.setColor(1, 1, 1, 1, 10);
		for (int i = 0; i < 300; i++)
			s.update(1 / 60f);
		assertTrue("alpha " + s.getPaint().getAlpha(), Math.abs(s.getPaint().getAlpha() - 127) <= 3);

		// a scaled sprite moving a quarter unit a step
		Sprite m = new Sprite("m", 4, 2, Bitmap.Config.ARGB_8888);
		m.setScale(2, 2);
		float x0 = translationX(m);
		m.moveTo(30, 0, 60);
		for (int i = 0; i < 4; i++)
			m.update(0.5f);
		assertEquals(GameController.textureScale, translationX(m) - x0, 0.01f);
	}

	static float translationX(SpriteLayer s) {
		float[] v = new float[9];
		s.getMatrix().getValues(v);
		return v[Matrix.MTRANS_X];
	}

	@Test
	public void sheetFramesAndAMissingMultisprite() throws Exception {
		Play.launch();
		Play.waitForScene("menu", 30);
		Sprite whole = new Sprite("whole", "img/menu/btn.png");
		// three frames, two to a row: two rows of frames
		Sprite sheet = new Sprite("sheet", "img/menu/btn.png", 2, 3, false, false);
		assertEquals(whole.getFrameHeight() / 2, sheet.getFrameHeight());
		Sprite missing = new Sprite("missing", "img/menu/none.png", 1, 2, false, true);
		assertNull(missing.getBitmap());
	}
}
