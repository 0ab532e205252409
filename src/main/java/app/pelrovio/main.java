/*
 * Hosts the game in one activity. onCreate goes full screen, reads the display metrics,
 * initialises GameController and checks the device id. It then installs a crash handler and stores
 * the shared components in GameController before laying out the view. Lifecycle callbacks forward
 * to ActivityHooks and pause, resume or release the sound player and game. Storage permissions are
 * requested from API 23 on. The result handler either reloads the data or runs a one-time re-ask
 * that can lead to the app settings screen.
 */
package app.pelrovio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.oblaro.ActivityHooks;
import app.oblaro.AesCipher;
import app.oblaro.AudioPlayer;
import app.oblaro.GameView;
import app.oblaro.ImageCache;
import app.oblaro.SceneManager;
import smpxg.pelrovio_free_hd.R;

/** 
 * Main activity of the game.
 */
public class main extends AppCompatActivity {
	// Request code for instructing device to provide permissions
	private static final int PERMISSIONS_REQUEST_CODE = 200;
	private static final int APP_SETTINGS_REQUEST_CODE = 125;
	private static final String PERMISSION_WARNING = "You can always check 'STORAGE' in permissions of the app to allow the app to save your profile on SD-card. Open permissions menu?";
	private static final String PERMISSION_REQUEST_STORAGE = "The game makes profile backups to prevent data corruption, that's why it needs SD-card access. Allow?";
	private static final String RESET_NECESSARY = "Please restart the game.";

	public main() {
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what > 64)
					GameController.checkLicense(msg.what);
				if (msg.what == 11) {
					GameController.onIdle();
					GameController.progressDialog = ProgressDialog.show(GameController.activity, "",
							ObfuscatedStrings.decryptString(23), false,
							false);
				}
			}
		};
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private boolean hasStoragePermissions() {
		// Both permissions must be granted; holding only one counts as missing, and
		// askStoragePermission then requests both again.
		return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
			checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Below API 23 nothing is requested, since storage permissions are then granted at install
	 * time.
	 */
	public void requestStoragePermissionIfNeeded() {
		if (isMarshmallowOrLater()) {
			askStoragePermission(false);
		}
	}

	/**
	 * onCreate reads the consent extra back into ActivityHooks.enabled, defaulting to false when
	 * the intent lacks it.
	 */
	public static Intent createIntent(Context context, boolean isPrivacyPolicyAccepted) {
		Intent intent = new Intent(context, main.class);
		intent.putExtra("consent", isPrivacyPolicyAccepted);
		return intent;
	}

	protected void openAppSettings() {
		openPermissionSettings(getPackageName());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * The null check covers the case where the sound player was never set, such as after the early
	 * return in onCreate.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ActivityHooks.getInstance().onPause(this);
		AudioPlayer snd=GameController.soundManager;
		if (snd!=null)snd.pause();
		GameController.pauseGame();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		ActivityHooks.getInstance().onResume(this);
		GameController.isPaused = false;
		AudioPlayer snd=GameController.soundManager;
		if (snd!=null)snd.play();
		GameController.resumeGame();
	}
	
	public void setupDisplay() {
		setupGameView();
	}

	/**
	 * textureScale comes from the screen width in pixels through pickTextureScale; onCreate may
	 * later force it to 2 on the first start of a version.
	 */
	public void readDisplayMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		GameController.textureScale = GameController.pickTextureScale(dm.widthPixels);
		GameController.screenDpi = dm.densityDpi;
	}

	/**
	 * Goes on with start-up after the serial was activated.
	 */
	public void continueStartup() {
		GameController.engine.getRenderThread().resumeRendering();
	}

	public boolean hasStorageAccess() {
		// LOLLIPOP_MR1 is API 22, so the check applies from API 23 on, when storage permissions
		// are granted at run time; earlier versions always report access.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			return hasStoragePermissions();
		}
		return true;
	}
	
	/**
	 * Shuts down sound, then rendering, then the loader thread, and finally calls hardExit; the
	 * null checks cover a creation that ended before the player or view existed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityHooks.getInstance().onDestroy(this);

		AudioPlayer snd=GameController.soundManager;
		if (snd!=null)snd.release();
		GameView gv=GameController.engine;
		if (gv!=null) gv.stopRendering();

		GameController.stopLoaderThread();
		GameController.hardExit();
	}
	
	protected boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set fullscreen mode
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ActivityHooks.enabled = getIntent().getBooleanExtra("consent", false);

		// Texture scale and dpi are set before initGame runs.
		readDisplayMetrics();
		
		GameController.initGame(this);
		
		GameController.statusMessage = AesCipher.getDeviceId(this);
		
		GameController.errorMessage = AesCipher.getErrorMessage(this);
		
		// With isRunning set, an all-zero device id stops start-up behind a dialog whose button
		// finishes the activity; nothing after this return runs.
		if (GameController.isRunning && GameController.statusMessage.equals("0000000000000000")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.alert_dialog_icon); 
			builder.setTitle("Pelrovio"); 
			builder.setMessage("The device has returned empty device ID. Try to restart your phone"); 
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			}); 
			builder.show();
			
			return;
		}
		
		// Otherwise the zero id is replaced by a fixed non-zero one so start-up can go on.
		if (GameController.statusMessage.equals("0000000000000000"))
			GameController.statusMessage = "6666666666666666";

		try {
			AesCipher.prepareLog();
			// The previous default handler is kept so the new one can pass each crash on to it.
			GameController.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					// Logging and reporting are inside a catch of Throwable, so a failure there
					// cannot stop the hand-off below; the report is sent from its own thread.
					try {
						GameController.logError(ex);
						final String result=AesCipher.stackTraceToString(ex);
						(new Thread(new Runnable() {
							@Override
							public void run() {
								try { AesCipher.reportError("Uncaught exception:\n"+result); }
								catch (Exception e) { e.printStackTrace(); }
							}
						})).start();
					} catch (Throwable t){
					}
					// Without a saved handler the process is ended through hardExit.
					Thread.UncaughtExceptionHandler handler = GameController.defaultExceptionHandler;
					if (handler != null)
						handler.uncaughtException(thread, ex);
					else
						GameController.hardExit();
				}
			});
		} catch (final Exception error) {
			// If installing the handler throws, the failure is reported in the background and
			// start-up continues without it.
			final String result=AesCipher.stackTraceToString(error);
			(new Thread(new Runnable() {
				@Override
				public void run() {
					try { AesCipher.reportError("Handler was not installed:\n"+result); }
					catch (Exception e) { e.printStackTrace(); }
				}
			})).start();
		}
		GameController.setResources(ImageCache.getInstance());
		GameController.setLoaderThread(new NetworkWorker());

		GameController.setDataHolder(new DataHolder());
		boolean mainDataLoaded = GameController.dataHolder.loadMainData();
		// A marker file named after the version name is written once per version. On that first
		// start HD is turned off, textureScale is set to 2 (overriding readDisplayMetrics) and the
		// main data is saved.
		if (AesCipher.readFile("__"+AesCipher.getVersionName())==null) {
			AesCipher.writeFile(new byte[]{1,1,1,1},"__"+AesCipher.getVersionName());
			GameController.dataHolder.getSaveData().HDOn = false;
			GameController.textureScale = 2;
			GameController.dataHolder.saveMainData();
		}
		GameController.downgradeGraphics(mainDataLoaded);
		GameController.setScenes(SceneManager.getInstance());
		GameController.setGameSession(app.pelrovio.GameFacade.newGameSession());
		GameController.setDataHolder(app.pelrovio.GameFacade.newDataHolder());
		GameController.setTaskQueue(app.pelrovio.GameFacade.createTaskQueue());
		GameController.setSoundManager(app.pelrovio.GameFacade.getAudioPlayer());
		// Uses the loader thread and data holder stored just above.
		app.pelrovio.GameFacade.startThread();
		app.pelrovio.GameFacade.loadData();
		// The engine must be stored before updateView and setupDisplay, since both use
		// GameController.engine and setupGameView returns early without it.
		GameController.setEngine(app.pelrovio.GameFacade.createView(GameController.activity));
		app.pelrovio.GameFacade.updateView();

		setupDisplay();
		ActivityHooks.init(this);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		GameController.logMessage("onRequestPermissionsResult "+requestCode);
		
		if (requestCode==PERMISSIONS_REQUEST_CODE) {
			// Pending input events are dropped only when every shared component exists.
			if (GameController.scenes != null && GameController.activity != null && GameController.dataHolder != null && GameController.engine != null) {
				GameController.engine.getRenderThread().cancelPendingEvents();
			}

			// Either permission granted counts as success; fewer than two results count as a
			// denial.
			if (grantResults.length >=2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
				
				// Above API 26 the player is asked to restart. Older versions wait one second,
				// then reload the main data and fade to the menu 0.1 s later.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
					AesCipher.showMessage(RESET_NECESSARY, false);
				} else {
					AesCipher.sleep(1000);
					if (GameController.scenes != null && GameController.activity != null && GameController.dataHolder != null && GameController.engine != null) {
						GameController.taskQueue.schedule(GameController.scenes, new Runnable() {
							@Override
							public void run() {
								GameController.dataHolder.loadMainData();
								GameController.scenes.fadeToScene("menu");
							}
						}, 0.1f);
					}
				}
			}
			
			else {
				
				// The marker file allows one re-ask. "Later" (2) deletes it so the question comes
				// back; "Never ask again" (1) keeps it. Both non-yes choices then offer app
				// settings. Without engine or taskQueue the marker is written but nothing is
				// asked.
				if (!AesCipher.fileExists("reaskpermissions.mem"))
				{
					AesCipher.saveFile("reaskpermissions.mem", new byte[]{1}, 1);
					if (GameController.engine != null)
					{
						if (GameController.taskQueue != null)
						{
							GameController.taskQueue.schedule(main.this, new Runnable() {
								@Override
								public void run() {
									int p = AesCipher.askChoice(
											PERMISSION_REQUEST_STORAGE,
											"Yes", "Never ask again", "Later"
									);
									if (p == 0) {
										// Requests again only if a permission is still missing,
										// which calls back into this method with the new result.
										requestStoragePermissionIfNeeded();
									}
									else
									{
										if (p != 1)
										{
											AesCipher.deleteFile("reaskpermissions.mem");
										}
										// An answer of 0 opens the app's details page in system
										// settings.
										int q=AesCipher.askYesNo(PERMISSION_WARNING);
										if (q == 0)
										{
											openAppSettings();
										}
									}
								}
							}, 0.1f);
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		GameController.pauseGame();
		// No autosave while the game is exiting; the time the save took is logged.
		if (GameController.dataHolder!=null && !GameController.isExiting) {
			long start=System.currentTimeMillis();
			GameController.dataHolder.autoSave();
			long end=System.currentTimeMillis();
			GameController.logMessage("During save elapsed " + (end - start) + "ms");
		}
		super.onSaveInstanceState(bundle);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.getInstance().onStart(this);
	}
	
	/**
	 * Only the sound is paused here; the game itself is paused in onPause.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		ActivityHooks.getInstance().onStop(this);
		AudioPlayer snd=GameController.soundManager;
		if (snd!=null)snd.pause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu==null) return false;
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu); 
		return true;
	}
	
	/**
	 * Places the game view between two black bars that keep its aspect ratio.
	 */
	public void setupGameView() {
		// Nothing is laid out until the engine exists.
		if (GameController.engine==null) return;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		GameController.viewWidth = GameView.screenWidth;
		GameController.viewHeight = GameView.screenHeight;
		GameController.displayWidth = dm.widthPixels;
		GameController.displayHeight = dm.heightPixels;
		
		GameController.soundEnabled = true;
		GameController.viewWidth = GameController.displayWidth;
		GameController.viewHeight = GameController.displayHeight;
		
		float screenRatio = (float)GameController.viewWidth/GameController.viewHeight;
		
		float ratio = (float)GameView.screenWidth/GameView.screenHeight;
		int width;
		int height;
	
		// If the game is wider than the display, the full width is used and the bars go above and
		// below; otherwise the full height is used and the bars go left and right. Example: a
		// 1920x1080 display with a game ratio of 1.5 takes the else branch, giving a 1620x1080
		// view and two 150-pixel bars.
		if (ratio>screenRatio) {
			GameController.firstBar = new BlackView(GameController.activity, 1);
			GameController.secondBar = new BlackView(GameController.activity, 2);
			GameController.rootLayout = new LinearLayout(GameController.activity);
			width = GameController.viewWidth;
			// Each bar gets half the leftover space by integer division, so an odd leftover pixel
			// is not covered by either bar.
			height = (int) (width/ratio);
			
			GameController.engine.setMinimumHeight(height);
			GameController.engine.setMinimumWidth(width);
			GameController.firstBar.setSize(GameController.displayWidth, (GameController.viewHeight-height)/2);
			GameController.secondBar.setSize(GameController.displayWidth, (GameController.viewHeight-height)/2);
			GameController.rootLayout.setOrientation(LinearLayout.VERTICAL);
			GameController.rootLayout.removeAllViews();
			GameController.rootLayout.addView(GameController.firstBar, GameController.displayWidth, (GameController.viewHeight-height)/2);
			GameController.rootLayout.addView(GameController.engine, width, height);
			GameController.rootLayout.addView(GameController.secondBar, GameController.displayWidth, (GameController.viewHeight-height)/2);
			
		} else {
			GameController.firstBar = new BlackView(GameController.activity, 1);
			GameController.secondBar = new BlackView(GameController.activity, 2);
			GameController.rootLayout = new LinearLayout(GameController.activity);
			height = GameController.viewHeight;
			width = (int) (height*ratio);
			GameController.engine.setMinimumHeight(height);
			GameController.engine.setMinimumWidth(width);
			GameController.firstBar.setSize((GameController.viewWidth-width)/2, GameController.displayHeight);
			GameController.secondBar.setSize((GameController.viewWidth-width)/2, GameController.displayHeight);
			GameController.rootLayout.setOrientation(LinearLayout.HORIZONTAL);
			GameController.rootLayout.removeAllViews();
			GameController.rootLayout.addView(GameController.firstBar, (GameController.viewWidth-width)/2, GameController.displayHeight);
			GameController.rootLayout.addView(GameController.engine, width, height);
			GameController.rootLayout.addView(GameController.secondBar, (GameController.viewWidth-width)/2, GameController.displayHeight);
		}
		
		GameController.viewOffsetX = 0;
		GameController.viewOffsetY = 0;
        // Both scales are about equal, since width and height keep the game's ratio up to
        // rounding.
        GameController.viewScaleX = (float)width/GameView.screenWidth;
        GameController.viewScaleY = (float)height/GameView.screenHeight;

        // The off-screen buffer matches the laid-out view; startGame draws its first loading frame
        // into it.
        GameController.engine.getRenderThread().createBuffer(width, height);
    	
        ViewGroup.LayoutParams ll = new ViewGroup.LayoutParams(GameController.viewWidth, GameController.viewHeight);
		setContentView(GameController.rootLayout, ll);
		GameController.rootLayout.requestFocus();
		GameController.rootLayout.invalidate();
		GameController.firstBar.invalidate();
		GameController.secondBar.invalidate();
	}	
	
	@TargetApi(23)
	private void askStoragePermission(boolean doAsk) {
		String[] permissions = new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE
		};
        // doAsk forces the request even when both permissions are held; the only call in this
        // class passes false.
        if (!hasStoragePermissions() || doAsk) {
			requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
        }
	}
	
	/**
	 * Handles the storage permissions as if they had been denied.
	 */
	public void onPermissionsDenied() {
		// Feeds a denied result into onRequestPermissionsResult, so the re-ask flow runs as if the
		// player had refused; below API 23 nothing happens.
		if (isMarshmallowOrLater()) {
			onRequestPermissionsResult(PERMISSIONS_REQUEST_CODE, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE
			}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		}
	}

	/**
	 * Opens the app settings of the given package.
	 *
	 * @param packageName
	 */
	protected void openPermissionSettings(String packageName) {
		// A failure to open the settings screen is logged instead of propagating.
		try {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", packageName, null);
			intent.setData(uri);
			startActivityForResult(intent, APP_SETTINGS_REQUEST_CODE);
		} catch (Exception error) {
			GameController.logError(error);
		}
	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored while ActivityHooks reports itself active.
		if (ActivityHooks.getInstance().isActive()) {
			return;
		} else {
			super.onBackPressed();
		}
	}
}
