/*
 * Keeps a registry of named scene layouts and one shared instance that passes each frame's update,
 * draw and touch input to the current scene. switchScene changes scenes at once, while fadeToScene
 * hides the change behind a half-second black fade: it locks input, destroys the old scene, loads
 * and starts the new one, then fades back. Loading a scene writes a start byte of 0 through
 * AesCipher, and drawing ten frames of it writes 1, which isAppStarted reads back. A visible trial
 * prompt takes updates and touches before the news panel and the scene.
 */
package app.oblaro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

import app.pelrovio.GameController;
import app.pelrovio.NewsPanel;

/**
 * Manage scenes
 *
 */
public class SceneManager {
	/**
	 * Scene that gets update, draw and input; null until the first switch.
	 */
	private SceneLayout current = null;
	/**
	 * Screen-sized fade sprite; draw turns the first component of its color tween into the alpha
	 * of a black rectangle.
	 */
	private Sprite overlay = null;
	private NewsPanel newsPanel = new NewsPanel();
	private boolean updating = true;
	private Paint fadePaint = new Paint();
	/**
	 * Frames drawn since the last loadScene; the tenth writes start byte 1.
	 */
	private int frameCount = 0;
	
	private static SceneManager instance;
	
	/**
	 * TreeMap keeps names sorted, so getCurrentSceneName scans them in that order.
	 */
	private Map<String, SceneLayout> scenes =  new TreeMap<String, SceneLayout>();
	
	private SceneManager() {
		// Overlay for scene fade-in fade-out
		overlay = new Sprite("screen1", GameView.screenWidth, GameView.screenHeight, Bitmap.Config.ARGB_8888);
		// Translucent black fill (alpha 200 of 255) behind the loading text.
		overlay.getBitmap().eraseColor(Color.argb(200, 0, 0, 0));

		Sprite textSprite = new Sprite("_tmp", "img/loading/text.png");
		// Centers the text horizontally and puts its top at about 40 percent of screen height
		// (height / 2.46).
		textSprite.setPosition(GameView.screenWidth/2-textSprite.getFrameWidth()/2, GameView.screenHeight/2.46f);
		textSprite.draw(new Canvas(overlay.getBitmap()));
		// The text is drawn into the overlay bitmap only once, so the temporary sprite is reset
		// afterwards.
		textSprite.reset();

		overlay.setEnabled(false);
		AesCipher.init(40);
	}
	
	/**
	 * Created on the first call; the constructor needs the GameView screen size to be set already.
	 */
	public static SceneManager getInstance() {
		if(instance == null)
			instance = new SceneManager();
		return instance;
	}
	
	/**
	 * Switch between scenes<br>
	 * Init scene (resource loading into memory)
	 */
	public void switchScene(String sceneName) {
    	// Flushes queued input into the outgoing scene before it can be destroyed.
    	processInputs();
    	
		// The old scene is destroyed only when the target name is registered; an unknown name
		// changes nothing else.
		if(current != null && scenes.containsKey(sceneName)) {
			// Destroy the old one
			current.destroy();
			GameController.collectGarbage();
		}
		
		SceneLayout nextScene = scenes.get(sceneName);
		if(nextScene == null) return;
		// Parses the level XML only if the scene is not started, and resets the frame counter and
		// start byte.
		loadScene(sceneName);
		nextScene.onStart();
		if(sceneName.equals("menu")) newsPanel.onResume();
		GameController.resetTimer();
		// Drops render-thread events queued for the previous scene.
		GameController.engine.getRenderThread().cancelPendingEvents();
		current = nextScene;
	}

	/**
	 * Reverse lookup by identity; returns an empty string when current is null or not registered.
	 */
	public String getCurrentSceneName() {
		for(Map.Entry<String, SceneLayout> e : scenes.entrySet()) {
			if(e.getValue() == current) return e.getKey();
		}
		return "";
	}
	
	/**
	 * Load scene (simple xml descriptor)
	 */
	public void loadScene(String sceneName) {
		frameCount = 0;
		saveStartFlag((byte)0);
		SceneLayout scene = scenes.get(sceneName);
		if(scene == null) return;
		if (!scene.isStarted()) {
			try {
				// The path comes from the name, e.g. menu loads xml/levels/menu.xml; a parse error
				// is only printed.
				scene.loadXml("xml/levels/" + sceneName + ".xml");
			} catch (XmlPullParserException e) {
				System.out.println("Problem while loading level: " + sceneName);
				System.out.println(e.getMessage());
			}
		}
	}
	
	/**
	 * Redraw scene and overlay (for fades, etc.)
	 * @param c
	 */
	public void draw(android.graphics.Canvas c) {
		// Scene drawing waits until the scene is started.
		if(updating && current != null && current.isStarted()) {
		current.onDraw(c);
			frameCount++;
			if (frameCount==10) saveStartFlag((byte)1);
	    }
	    
		if(overlay.isEnabled()) {
				// The first tween component is a 0..1 alpha, e.g. 0.5 gives 127.
				fadePaint.setAlpha((int) (overlay.colorTween.current[0] * 255));
				c.drawRect(0, 0, GameView.screenWidth * GameController.textureScale, GameView.screenHeight * GameController.textureScale, fadePaint);
			overlay.draw(c);
		}
		newsPanel.draw(c);
		// The trial prompt is drawn last, above the scene, overlay and news panel.
		GameController.trialPrompt.draw(c);
	}
	
	/**
	 * Switch between scenes, using fadeIn and fadeOut of screen.
	 */
	public void fadeToScene(final String sceneName) {
		final SceneLayout nextScene = scenes.get(sceneName);
		if(nextScene == null) return;
		
		overlay.setEnabled(true);
		// The tween starts at 0 and moves toward 1 over .5f, which matches the delay of the task
		// below.
		overlay.setColor(0,0,0,0);
		overlay.setColor(1,0,0,0, .5f);
		
		// Input stays locked from the start of fade-in until the new scene has started.
		GameController.inputLocked = true;
		GameController.taskQueue.schedule(this, new Runnable() {
			@Override
			public void run() {
            	long loadTime = System.currentTimeMillis();
				processInputs();
				// The target was checked above, so any existing scene is destroyed here.
				if(current != null) current.destroy();
				GameController.collectGarbage();
				current = nextScene;
				loadScene(sceneName);
				current.onStart();
				if(sceneName.equals("menu")) newsPanel.onResume();
            	loadTime = System.currentTimeMillis() - loadTime;
            	GameController.logMessage(sceneName + " is loaded in " + loadTime + "ms");
            	GameController.gameSession.saveSlot(sceneName);
				GameController.resetTimer();
				// Fade-out: the tween jumps to 1 and returns to 0 over the next half second.
				overlay.setColor(1,0,0,0);
				overlay.setColor(0,0,0,0, .5f);
				GameController.engine.getRenderThread().cancelPendingEvents();
				GameController.inputLocked = false;
				// Disable the overlay
				GameController.taskQueue.schedule(this, new Runnable() {
					@Override
					public void run() {
						// Once disabled, the overlay is no longer painted by draw.
						overlay.setEnabled(false);
					}
				}, .5f);	// Half of a second fade-out

			}
		}, .5f);	// Half of a second fade-in
	}
	
	public Object getSceneData(String sceneName) {
		SceneLayout scene = scenes.get(sceneName);
		if(scene == null) return null;
		return scene.getSceneData();
	}

	/**
	 * Reads the start flag of this app.
	 */
	public boolean isAppStarted() {
		// True only after a loaded scene has drawn ten frames and written byte 1.
		return readStartFlag() == 1;
	}

	private int readStartFlag() {
		byte[] buf = new byte[1];
		AesCipher.read("fcastart", buf);
		return buf[0];
	}

	public void update(float delta) {
		if(!updating) return;

		// While trialPrompt is active, nothing else updates; the scene, overlay and news panel
		// are frozen.
		if (GameController.trialPrompt.isVisible()) {
			GameController.trialPrompt.update(delta);
			return;
		}

		if(current != null && current.isStarted()) current.update(delta);
	    // The overlay updates even without a started scene, so the fade tween keeps moving.
	    overlay.update(delta);
	    newsPanel.update(delta);
	}

	/**
	 * Walk through scene and handle user input
	 */
	public void handleTouch(GameView.QueuedEvent ev) {
		// Input goes to trialPrompt first, then to the news panel, and reaches the scene only
		// when it is started and active.
		if (GameController.trialPrompt.isVisible()) {
			GameController.trialPrompt.onTouch(ev);
			return;
		}

		if(newsPanel.isActive()) {
			newsPanel.onTouch(ev);
	    } else if(current != null && current.isStarted()) {
	    	// A started scene whose active flag is false ignores touches.
	    	if(current.active) {
	    		current.handleInput(ev);
	    	}
	    }
	}

	public void tick(float dt) {
	}

	public void processInputs() {
		if(current != null && current.isStarted()) {
	    	current.processInputs();
	    }
	}
	
	/**
	 * Add a new scene with unique name
	 */
	public void addScene(String name, SceneLayout scene) {
		// Empty names and null scenes are ignored; a name already in use keeps its first scene.
		if(name.length() == 0 || scene == null) return;
		if(scenes.get(name) != null) return;
		scenes.put(name, scene);
	}

	public SceneLayout getScene(String name) {
		return scenes.get(name);
	}

	public void setSceneData(String name, Object data) {
		if(name == null) return;
		
		SceneLayout dest = getScene(name);
		if(dest == null) return;
		// Data is delivered through the scene's onEvent; a null or unknown name is ignored.
		dest.onEvent(data);
	}

	private void saveStartFlag(byte value) {
		AesCipher.write("fcastart", new byte[]{value}, 1);
	}
}
