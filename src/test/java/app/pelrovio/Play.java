package app.pelrovio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.oblaro.ActivityHooks;
import app.oblaro.GameView;
import app.oblaro.ImageCache;
import app.oblaro.SceneManager;
import app.rating.RateDialogHelper;

/**
 * Starts the game the way Android does, with Robolectric as the host, and runs a script of steps
 * (README: "Start"). Tests use the same host through its static methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Play {

	/** Thrown instead of ending the JVM when the game halts the process. */
	public static class Exit extends SecurityException {
		Exit() { super("process exit"); }
	}

	/** The surface a device gives the game view: lockCanvas draws into a bitmap of its size. */
	public static class BitmapHolder implements SurfaceHolder {
		public final Bitmap bitmap;

		BitmapHolder(int w, int h) { bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); }
		@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
		@Override public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Surface getSurface() { return null; }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
	}

	public static ActivityController<main> game;
	public static BitmapHolder surface;

	static {
		// As on a device, the runtime has a crash handler of its own; the game's handler chains
		// to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			System.err.println("uncaught in " + t.getName() + ":");
			e.printStackTrace();
		});
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(java.security.Permission perm) { }
			@Override public void checkPermission(java.security.Permission perm, Object context) { }
			@Override public void checkExit(int status) {
				for (StackTraceElement e : new Throwable().getStackTrace())
					if (e.getClassName().equals(GameController.class.getName())) throw new Exit();
			}
		});
	}

	/** Splash, its delay, then the activity it asked for, with a surface for the game view. */
	public static main launch() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		game = Robolectric.buildActivity(main.class, next).setup();
		GameView view = GameController.engine;
		Rect dst = view.getRenderThread().dstRect;
		surface = new BitmapHolder(dst.width(), dst.height());
		Field f = GameView.RenderThread.class.getDeclaredField("holder");
		f.setAccessible(true);
		f.set(view.getRenderThread(), surface);
		view.surfaceCreated(surface);
		view.surfaceChanged(surface, 0, dst.width(), dst.height());
		// the render thread registers the scenes in startGame, then turns its state to 4
		Field state = GameView.RenderThread.class.getDeclaredField("state");
		state.setAccessible(true);
		while (state.getInt(view.getRenderThread()) == 0 && view.getRenderThread().isAlive()) Thread.sleep(10);
		return game.get();
	}

	/** Lets the game run for the given seconds while the main looper serves it. */
	public static void waitFor(double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		} while (System.currentTimeMillis() < end);
	}

	/** Lets the game run until the named scene shows, at most the given seconds. */
	public static void waitForScene(String name, double seconds) {
		for (int i = 0; i < seconds * 4 && !scene().equals(name); i++)
			waitFor(0.25);
	}

	private static void touch(int action, float x, float y) {
		float rx = x * GameController.viewScaleX + GameController.viewOffsetX;
		float ry = y * GameController.viewScaleY + GameController.viewOffsetY;
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, rx, ry, 0);
		GameController.engine.onTouchEvent(e);
		e.recycle();
	}

	public static void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitFor(0.15);
		touch(MotionEvent.ACTION_UP, x, y);
		waitFor(0.5);
	}

	public static void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 8; i++) {
			waitFor(0.05);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitFor(0.5);
	}

	public static void key(String name) {
		int code = KeyEvent.keyCodeFromString(name.length() == 1 ? "KEYCODE_" + name.toUpperCase() : "KEYCODE_" + name);
		Activity a = game.get();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		waitFor(0.5);
	}

	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Presses the button of the dialog on screen whose label is the given text. */
	public static void press(String label) {
		AlertDialog d = (AlertDialog) dialog();
		if (d == null) throw new IllegalStateException("no dialog on screen");
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			Button b = d.getButton(which);
			if (b != null && b.getVisibility() == Button.VISIBLE && b.getText().toString().equals(label)) {
				b.performClick();
				waitFor(0.5);
				return;
			}
		}
		throw new IllegalStateException("no button " + label);
	}

	public static void type(String text) {
		EditText edit = dialog().findViewById(smpxg.pelrovio_free_hd.R.id.profilename_edit);
		edit.setText(text);
		waitFor(0.1);
	}

	public static void shot(String file) throws Exception {
		File out = new File(file);
		if (out.getParentFile() != null) out.getParentFile().mkdirs();
		// The render thread draws under the surface's lock, so a shot under it holds one whole frame.
		try (FileOutputStream s = new FileOutputStream(out)) {
			synchronized (surface) {
				surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, s);
			}
		}
	}

	/** Leaves the app as the home key does: the activity is paused, saves its state and stops. */
	public static void leave() {
		game.pause().saveInstanceState(new Bundle()).stop();
		waitFor(0.5);
	}

	/** Returns to the app left with leave(). */
	public static void back() {
		game.restart().resume();
		waitFor(0.5);
	}

	/** Ends the game as its process ends: the activity is destroyed and the singletons go. */
	public static void end() throws Exception {
		if (game == null) return;
		try {
			game.pause().stop().destroy();
		} catch (Exit e) {
			// the game ended its process
		}
		game = null;
		for (Class<?> c : new Class<?>[] { ImageCache.class, SceneManager.class, ActivityHooks.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		for (String n : new String[] { "initialized", "promptShown" }) {
			Field f = RateDialogHelper.class.getDeclaredField(n);
			f.setAccessible(true);
			f.set(null, false);
		}
	}

	/** Ends the game, then starts it again; private files stay. */
	public static void relaunch() throws Exception {
		end();
		launch();
	}

	public static String scene() {
		return GameController.scenes == null ? "-" : GameController.scenes.getCurrentSceneName();
	}

	/** Scene, dialog and toasts on screen now. */
	public static String status() {
		StringBuilder s = new StringBuilder("scene=" + scene());
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			AlertDialog a = (AlertDialog) d;
			s.append(" dialog=\"").append(shadowOf(a).getMessage()).append('"');
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button b = a.getButton(which);
				if (b != null && b.getVisibility() == Button.VISIBLE) s.append(" [").append(b.getText()).append(']');
			}
		}
		List<android.widget.Toast> toasts = shadowOf(android.app.Application.class.cast(org.robolectric.RuntimeEnvironment.getApplication())).getShownToasts();
		if (!toasts.isEmpty()) s.append(" toast=\"").append(ShadowToast.getTextOfLatestToast()).append('"');
		return s.toString();
	}

	/** Runs one script line; see the README for the steps. */
	public static void step(String line) throws Exception {
		String[] w = line.trim().split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		String[] n = arg.split("\\s+");
		switch (w[0]) {
		case "wait": waitFor(Double.parseDouble(arg)); break;
		case "tap": tap(Float.parseFloat(n[0]), Float.parseFloat(n[1])); break;
		case "drag": drag(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3])); break;
		case "key": key(arg); break;
		case "press": press(arg); break;
		case "type": type(arg); break;
		case "shot": shot(arg); break;
		case "relaunch": relaunch(); break;
		case "leave": leave(); break;
		case "return": back(); break;
		default: throw new IllegalArgumentException("unknown step: " + line);
		}
	}

	@Test
	public void play() throws Exception {
		String script = System.getProperty("play.script");
		List<String> lines = script == null ? List.of("wait 10", "shot target/screen.png") : Files.readAllLines(new File(script).toPath());
		// a screen other than the class's own, e.g. -Dplay.screen=w640dp-h960dp-xhdpi
		if (System.getProperty("play.screen") != null) RuntimeEnvironment.setQualifiers(System.getProperty("play.screen"));
		launch();
		System.out.println("> start: " + status());
		for (String line : lines) {
			if (line.isBlank() || line.startsWith("#")) continue;
			try {
				step(line);
			} catch (Exit e) {
				System.out.println("> " + line + ": the game ended its process");
				continue;
			}
			System.out.println("> " + line + ": " + status());
		}
		end();
	}
}
