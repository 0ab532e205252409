/*
 * Keeps the game's process-wide state in static fields and holds the engine, session, audio, data,
 * scene and loader references that other classes reach through it. initGame stores the activity
 * and resets the flags, the setters then attach each subsystem, and hardExit clears everything and
 * halts the process. Pause and resume act on the render thread and the audio player together,
 * downgradeGraphics and pickTextureScale choose the texture scale, and checkLicense runs the key
 * check through AesCipher.
 */
package app.pelrovio;

import android.app.ProgressDialog;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.oblaro.AesCipher;
import app.oblaro.AudioPlayer;
import app.oblaro.GameView;
import app.oblaro.ImageCache;
import app.oblaro.SceneManager;
import app.oblaro.TaskQueue;

public class GameController {
	public static boolean needsReload = false;
	public static boolean pauseRequested = false;
	public static boolean isMenuOpen = false;
	/** Set while a scene fade runs; touches and Back are ignored meanwhile. */
	public static boolean inputLocked = false;
	public static boolean forceRestart = false, isReady = false;
	public static int screenDpi = 0;
	
	public static int selectedIndex = -1, viewWidth, viewHeight;

	public static BlackView firstBar = null, secondBar = null;

	public static boolean isChecked = false, isUnlocked = false;

	public static float viewScaleX = 0.0f, viewScaleY = 0.0f, viewOffsetX, viewOffsetY;
	public static boolean soundEnabled = true;
	
	public static void logWarning(String message) {
		}//logWarning
	
	public static void logError(Throwable error) {
		}//logError
	
	public static void logEvent(char etype, final String token, final String message) {
		}//logEvent
	
	public static ImageCache resources = null;
	public static boolean isLoaded = false, isExiting = false;

	public static int startTimeSec = 0, displayWidth = 0, displayHeight = 0;
	public static DataHolder dataHolder = null;
	
	///////////////////////////////////////////////////////////////////////////////
	public static GameSession gameSession = null;
	public static AudioPlayer soundManager = null;
	
	public static TaskQueue taskQueue;
	public static TrialPrompt trialPrompt;
	public static main activity;
	public static GameView engine;
	public static NetworkWorker loaderThread;
	public static SceneManager scenes;
	
	public static int frameCost = 0, textureScale = 1;
	public static int touchDelayMs = 40, networkFailures;
	public static boolean isPaused = false, isRunning = false, isLoadingData = false, 
			isActive = true, isExiting2 = false, isBusy = false;

	public static long startTimeMs = 0, lastTimeMs = 0;
	public static int targetFps = 0;
	public static boolean isGameRunning = false, isThreadRunning = false, isFrozen = false;
	public static float frameTimeSmoothing = 0.5f, elapsedTime = 0.0f;

	///////////////////////////////////////////////////////////////////////////////
	public static void downgradeGraphics(boolean isStart) {
		if (textureScale == 4) {
			if (!dataHolder.getSaveData().HDOn) {
				logMessage("Main data setup: SD gfx, load x2 instead of x4...");
				textureScale = 2;
			} else if (AesCipher.readFile("_oom_.mem") != null) {
				activity.deleteFile("_oom_.mem");
				logMessage("We had OOM previously, load x2 instead of x4...");
				textureScale = 2;
				if (dataHolder != null) {
					dataHolder.getSaveData().HDOn = false;
					dataHolder.saveMainData();
					}//if
			} else if (!isStart && (GameController.frameCost > 340)) {
				dataHolder.getSaveData().HDOn = false;
				dataHolder.saveMainData();
				}//if
			}//if
		}//downgradeGraphics
	
	/**
	 * Returns 4 when maxDim is more than 2.5 screen widths, and 2 otherwise. Example: screenWidth
	 * 320 gives a threshold of 800, so maxDim 1024 yields 4 and maxDim 800 yields 2.
	 */
	public static int pickTextureScale(int maxDim) {
		return (maxDim > (int)(2.5*GameView.screenWidth)) ? 4 : 2;
		}//pickTextureScale
	
	/**
	 * Must run before exitGame, showToast or checkLicense, which read activity. isGameRunning and
	 * isThreadRunning start true while isActive starts false. Fields not set here, such as
	 * loaderThread, textureScale and frameCost, keep their earlier values.
	 */
	public static void initGame(main gameActivity) {
		activity = gameActivity;
		exitHook = null;
		defaultExceptionHandler = null;
		isLoaded = false;
		isRunning = false;
		isExiting2 = false;
		isBusy = false;
		isActive = false;
		isGameRunning = true;
		isThreadRunning = true;
		gameSession = null;
		soundManager = null;
		scenes = null;
		taskQueue = null;
		engine = null;
		elapsedTime = 0.0f;
		frameTimeSmoothing = 0.2f;

		startTimeMs = 0;
		lastTimeMs = 0;
		targetFps = 0;
		resources = null;
		dataHolder = null;

		isPaused = false;
		isChecked = false;
		isUnlocked = false;
		touchDelayMs = 40;

		isFrozen = false;
		viewScaleX = 0.0f;
		viewScaleY = 0.0f;
		isExiting = false;
		isMenuOpen = false;
		inputLocked = false;
		soundEnabled = true;
		needsReload = false;
		pauseRequested = false;

		trialPrompt = null;
		// Whole seconds since the epoch, truncated from the millisecond clock.
		startTimeSec = (int) (System.currentTimeMillis() / 1000);
		}//initGame

	///////////////////////////////////////////////////////////////////////////////
	public static void exitGame() {
		if (gameSession != null)
			dataHolder.getSaveData().userExit = true;

		if (engine != null)
			engine.stopRendering();

		stopLoaderThread();
		if (activity != null)
			activity.finish();
		}//exitGame()

	//////////////////////////////////////////////////////////////////
	public static void pauseGame() {
		// Audio is paused only together with the render thread, so with no engine or render thread
		// nothing changes.
		if ((engine != null) && (engine.getRenderThread() != null)) {
			engine.getRenderThread().pause();
			if (soundManager != null)
				soundManager.pause();
			}//if
		}//pauseGame

	//////////////////////////////////////////////////////////////////
	public static void resetTimer() {
		// Both timestamps take the same current time and elapsedTime returns to zero, so timing
		// restarts from this call.
		startTimeMs = System.currentTimeMillis();
		lastTimeMs = startTimeMs;
		elapsedTime = 0.0f;
		}//resetTimer

	//////////////////////////////////////////////////////////////////
	public static void resumeGame() {
		if ((engine != null) && (engine.getRenderThread() != null)) {
			engine.getRenderThread().resumeRendering();
			if (soundManager != null) {
				soundManager.play();
				}//if
			}//if
		}//resumeGame

	public static void collectGarbage() {
		System.gc();
		}//collectGarbage()

	public static void stopLoaderThread() {
		if (loaderThread == null)
			return;

		// The flag is cleared before the join, which waits with no timeout. An
		// InterruptedException retries the join; any other exception is logged and ends the wait.
		// In both cases the reference is then dropped.
		isThreadRunning = false;
		boolean retry = true;
		while (retry) {
			try {
				loaderThread.join();
				retry = false;
			} catch (InterruptedException ex) {
				// interrupted: try joining again
			} catch (Exception ee) {
				logError(ee);
				break;
				}//try
			}
		loaderThread = null;
		}//stopLoaderThread()

	///////////////////////////////////////////////////////////////////////////////////////
	public static void showToast(final String msg) {
		// A null activity or message is ignored. The toast goes through runOnUiThread so that game
		// and loader threads can call this.
		if ((activity != null) && (msg != null))
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
					}
				});
		}//showToast

	/**
	 * Key material that checkLicense passes to AesCipher.initKey and AesCipher.verifyKey.
	 */
	private static byte []licenseBytes = {
		/* LICENSE_KEY_BYTES_PLACEHOLDER */
		};
	
	public static final int GAME_FAIL = 70;
	
	///////////////////////////////////////////////////////////////////////////////////////
	public static void checkLicense(int MUSIC_ON) {
		// lastError is cleared before and after each check, so a logged report holds only this
		// check's errors.
		if (MUSIC_ON == GAME_FAIL) {
			logEvent('w', "HUB", "resave [and launch] of code");
			AesCipher.lastError = "";
			int v = 0;
			// With no engine, the key is loaded and checked, and a nonzero result is logged and
			// shown. With an engine, the key is only loaded when not ready, and v stays 0, so no
			// message appears.
			if (engine == null) {
				AesCipher.initKey(licenseBytes); 	
				v = AesCipher.runKeyCheck(); 
			} else if (!AesCipher.isKeyReady()) {
				AesCipher.initKey(licenseBytes);
				}//if

			if (v != 0) {
				AesCipher.appendLog("lvl run err:\n" + AesCipher.lastError);
				AesCipher.showMessage(ObfuscatedStrings.decryptString(16));
			}//if
			AesCipher.lastError = "";
		} else if (!AesCipher.isGracePeriodOver(activity)) {
			if (engine == null) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
					}//if
				logEvent('w', "HUB", "runMarketData called in spite of non-allow");
				
				AesCipher.lastError = "";
				// engine is already null in this block, so the verify branch is always taken; a
				// failed verify sets v and shows the message.
				boolean v = (engine == null) ? !AesCipher.verifyKey(licenseBytes) : false;
				if (v) {
					AesCipher.appendLog("gplvl run err:\n" + AesCipher.lastError);
					AesCipher.showMessage(ObfuscatedStrings.decryptString(16));
					}//if
				AesCipher.lastError = "";
				}//if
			logEvent('w', "HUB", "still grace period, retrying..."); 
			// During the grace period the check is rescheduled after 2*60 units; scenes must
			// be set, since initGame nulls it.
			scenes.tick(2.0f*60.0f);
		} else { 
			logEvent('w', "HUB", "grace period is over!");
			}//if
		}//checkLicense

	public static void setSoundManager(AudioPlayer player) {
		soundManager = player;
		}//setSoundManager()

	public static void setTaskQueue(TaskQueue queue) {
		taskQueue = queue;
		}//setTaskQueue()

	public static void setDataHolder(DataHolder dh) {
		dataHolder = dh;
		}//setDataHolder()

	public static void setGameSession(GameSession session) {
		gameSession = session;
		}//setGameSession()

	public static void setResources(ImageCache cache) {
		resources = cache;
		}//setResources

	public static void setScenes(SceneManager manager) {
		scenes = manager;
		}//setScenes

	public static void setEngine(GameView view) {
		engine = view;
		}//setEngine

	public static void setLoaderThread(NetworkWorker lt) {
		loaderThread = lt;
		}//setLoaderThread

	public static void logMessage(String formatString) {
		}//logMessage

	public static void onIdle() {
		}//onIdle

	/**
	 * Runs and clears exitHook and reinstates any saved default exception handler, ignoring
	 * failures. It then resets the shared state and calls Runtime.halt, which ends the JVM at once
	 * without shutdown hooks, so this method never returns.
	 */
	public static void hardExit() {
		if (exitHook != null)
			exitHook.run();
		
		exitHook = null; 

		if (defaultExceptionHandler != null)
			try {
				Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
			} catch (Exception ee) {
				}
		defaultExceptionHandler = null;

		isLoaded = false;
		isRunning = false;
		isExiting = true;
		gameSession = null;
		soundManager = null;
		scenes = null;
		taskQueue = null;
		activity = null;
		engine = null;
		dataHolder = null;
		frameTimeSmoothing = 0.9f;

		startTimeMs = 0;
		lastTimeMs = 0;
		targetFps = 0;
		isPaused = false;
		isChecked = false;
		isUnlocked = false;
		isMenuOpen = false;
		resources = null;

		isExiting2 = false;
		isBusy = false;
		isActive = false;
		isGameRunning = false;
		isThreadRunning = false;
		pauseRequested = false;

		elapsedTime = 0.0f;
		viewScaleX = 0.0f;
		viewScaleY = 0.0f;
		soundEnabled = true;
		trialPrompt = null;
		
		Runtime.getRuntime().halt(0);
		}//hardExit

	public static String statusMessage = "", errorMessage = "";
	private static org.junit.d.ExitHook exitHook;
	public static LinearLayout rootLayout;
	public static ProgressDialog progressDialog = null;
	public static int frameIndex = 0;
	/**
	 * hardExit installs any handler held here as the process default; initGame clears it.
	 */
	public static Thread.UncaughtExceptionHandler defaultExceptionHandler = null;

} // class GameController
