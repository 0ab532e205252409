/*
 * Drives the game's top-level flow. startGame builds the helper components, registers the named
 * scenes with GameController.scenes and picks the first scene. The play, load and advance methods
 * later choose which scene to fade to from the save data and profile held by
 * GameController.dataHolder. All state is read and written through GameController's static fields,
 * so the data holder, scene manager, task queue and loader thread must be set before startGame
 * runs.
 */
package app.pelrovio;

import android.graphics.Canvas;

import app.oblaro.AesCipher;
import app.oblaro.GameView;

public class GameSession {
    public SpriteBank spriteBank = null;

    public HintPanel hintPanel = null;

    /**
     * The online score table.
     */
    public ScoreTable scoreTable = null;

    public WaveGenerator waveGenerator = null;

    public DefGame defGame = null;

    public GameSession() {

    }
    
    /**
     * Creates the graphics and helper components for normal game operation.
     */
    public void initialize() {
    	// The stored number goes to the loader thread with the news request, so loaderThread must
    	// already be set when initialize runs.
    	int n=AesCipher.readIntFile("news_code.dat");
        GameController.loaderThread.requestNews(n, (byte) 0, (byte) 2);
		spriteBank = new SpriteBank();
        hintPanel = new HintPanel();
        GameController.trialPrompt = new TrialPrompt();
        
        scoreTable = new ScoreTable();
        scoreTable.loadResources("fonts/TANGODI_.TTF");
        
        waveGenerator = new WaveGenerator();

        LevelTable.recalculate();
    }
    
    /**
     * True, if startGame() has been called.
     */
    private boolean initialized = false;

    /**
     * Set in both branches of startGame right after initialize, before any scene is registered, so
     * it reads true even while loading is still scheduled.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The three play methods differ only in the mode they pass to startSlot (0, 1 and 2), and all
     * use the slot already stored as current.
     */
    public boolean playSlotPlain() {
        return startSlot(GameController.dataHolder.getSaveData().currentSlot, 0);
    }

    public boolean playSlotDefGame() {
        return startSlot(GameController.dataHolder.getSaveData().currentSlot, 1);
    }

    public boolean playSlotBonus() {
        return startSlot(GameController.dataHolder.getSaveData().currentSlot, 2);
    }

    /**
     * Clears the exit flag and saves before fading, then picks the scene from the stored mode:
     * mode 0 goes to the map, and any other mode goes to the def game.
     */
    public void resumeLastSlot() {
        GameController.dataHolder.getSaveData().userExit = false;
        GameController.dataHolder.autoSave();

        if (GameController.dataHolder.getSaveData().gameMode == 0)
            showScreen("map");
        else
            showScreen("defgame");
    }

    public void goToDefGame() {
        showScreen("defgame");
    }

    /**
     * Initializes the controller, registers the scenes and shows the first one.
     */
    public void startGame() {
    	// initialize runs first on every path, so the sprite bank, hint panel, score table and
    	// wave generator exist before any scene is created.
    	initialize();
        // Loading-data branch: writes a fixed profile into slot 0 and goes straight to the def
        // game without registering the other scenes. The 30 scores become 100, 200, … 3000, so
        // campScore is 46500.
        if (GameController.isLoadingData) {
            initialized = true;
            GameController.dataHolder.getSaveData().currentSlot = 0;
            GameController.dataHolder.getProfile().name = "Player";
            GameController.dataHolder.getProfile().level = 1;
            int total=0;
            for (int i = 0; i < 30; i++) {
                GameController.dataHolder.getProfile().score[i] = (i + 1) * 100;
                total += GameController.dataHolder.getProfile().score[i];
            }
            GameController.dataHolder.getProfile().campScore = total;
            GameController.dataHolder.getSaveData().gameMode = 0;
            GameController.scenes.addScene("defgame", defGame = new DefGame());
            showScreen("defgame");
            return;
        }
        initialized = true;
        // Busy branch: registers every scene at once and switches to the "test" scene directly,
        // with no fade and no timed follow-up.
        if (GameController.isBusy) {
            GameController.dataHolder.getSaveData().userExit = false;
            GameController.scenes.addScene("test", new CrystalScreen());
            GameController.scenes.addScene("loading", new LoadingScreen());
            GameController.scenes.addScene("menu", new MainMenu());
            GameController.scenes.addScene("defgame", defGame = new DefGame());
            GameController.scenes.addScene("final", new StoryScreen());
            GameController.scenes.addScene("map", new MapLevel());
            GameController.dataHolder.loadSlot(GameController.dataHolder.getSaveData().currentSlot, false);
            GameController.scenes.switchScene("test");
        } else {
            // userExit is forced true when scenes reports no restored state; it is never
            // cleared here.
            GameController.dataHolder.getSaveData().userExit |= !GameController.scenes.isAppStarted();
            GameController.scenes.addScene("loading", new LoadingScreen());
            GameController.scenes.switchScene("loading");
            // A single loading frame is pushed by hand. The scene draws into the render thread's
            // off-screen buffer, which is then scaled from srcRect to dstRect onto the locked
            // surface canvas.
            if (GameController.soundEnabled) {
                // Draw one frame of the loading scene right away
                Canvas canvas;
                // If lockCanvas throws, the error is logged and the frame is skipped instead of
                // aborting start-up.
                try {
                    canvas = GameController.engine.getHolder().lockCanvas(null);
                } catch (Exception e) {
                    GameController.logError(e);
                    canvas = null;
                }
                GameView engine = GameController.engine;
                if (engine != null && engine.getRenderThread() != null && canvas != null) {
                    GameController.scenes.getScene("loading").onDraw(GameController.engine.getRenderThread().bufferCanvas);
                    canvas.drawBitmap(GameController.engine.getRenderThread().buffer,
                            GameController.engine.getRenderThread().srcRect,
                            GameController.engine.getRenderThread().dstRect, null);
                }
                // Only a canvas that was actually locked is posted back; it is posted even when
                // the engine or render thread was missing.
                if (canvas != null) {
                    GameController.engine.getHolder().unlockCanvasAndPost(canvas);
                }
            }
            GameController.scenes.addScene("menu", new MainMenu());
            GameController.scenes.addScene("defgame", defGame = new DefGame());
            GameController.scenes.addScene("final", new StoryScreen());
            GameController.scenes.addScene("map", new MapLevel());
            // Only slots 0 to 6 are loaded. Any other value skips loading, and the timed task
            // below then falls through to the menu.
            if (GameController.dataHolder.getSaveData().currentSlot >= 0 && GameController.dataHolder.getSaveData().currentSlot < 7) {
                if (GameController.dataHolder.getSaveData().userExit) {
                    GameController.dataHolder.loadSlot(GameController.dataHolder.getSaveData().currentSlot, false);
                } else if (GameController.forceRestart) {
                    GameController.dataHolder.getSaveData().userExit = true;
                    GameController.dataHolder.loadSlot(GameController.dataHolder.getSaveData().currentSlot, false);
                } else {
                    GameController.dataHolder.loadSlot(GameController.dataHolder.getSaveData().currentSlot, true);
                }
            }
            // After 1.5 s, a resumed run whose stored view is neither empty nor "menu" reopens
            // through openScreen(true). Otherwise the exit flag is cleared, the menu is reset and
            // preloaded, and it is shown 2 s later, 3.5 s after start.
            GameController.taskQueue.schedule(this, new Runnable() {
                @Override
                public void run() {
                    if (!GameController.dataHolder.getSaveData().userExit
                            && GameController.dataHolder.getSaveData().currentSlot >= 0
                            && GameController.dataHolder.getSaveData().currentSlot < 7
                            && GameController.dataHolder.getProfile().view.length() > 0
                            && !GameController.dataHolder.getProfile().view.equals("menu")) {
                        openScreen(true);
                    } else {
                        GameController.dataHolder.getSaveData().userExit = false;
                        ((MainMenu) GameController.scenes.getScene("menu")).reset();
                        GameController.scenes.loadScene("menu");
                        GameController.taskQueue.schedule(GameSession.this, new Runnable() {
                            @Override
                            public void run() {
                                GameController.scenes.switchScene("menu");
                            }
                        }, 2.0f);
                    }
                }
            }, 1.5f);
        }
    }

    /**
     * Chooses the next scene after a level has been finished.
     * @param cutscene true, if the final scene may be shown
     */
    public void advanceAfterLevel(boolean cutscene) {
        // Campaign level 40 with cutscene shows the final scene and sets bit 0x10. That is the bit
        // openScreen tests, so it will not show the ending again. Mode 1 returns to the menu;
        // modes 0 and 2 go to the map.
        if (cutscene && GameController.dataHolder.getSaveData().gameMode == 0 && GameController.dataHolder.getProfile().level == 40) {
            showScreen("final");
            GameController.dataHolder.getProfile().gameflags |= 0x10;
        } else if (GameController.dataHolder.getSaveData().gameMode != 1)
            showScreen("map");
        else
            showScreen("menu");
    }

    public void showScreen(String name) {
        GameController.scenes.fadeToScene(name);
    }

    /**
     * Shows the scene matching the current save data.
     */
    public void openScreen(boolean useSavedView) {
        // Priority: busy flag, then mode 1, then the stored view (only when useSavedView), then the
        // final scene for a new campaign (level 0, bit 0x1 clear) or a finished one (level >= 40,
        // bit 0x10 clear), else the map.
        if (GameController.isBusy)
            showScreen("map");
        else if (GameController.dataHolder.getSaveData().gameMode == 1)
            showScreen("defgame");
        else if (useSavedView && GameController.dataHolder.getProfile().view.length() > 0
                && !GameController.dataHolder.getProfile().view.equals("menu")) {
            showScreen(GameController.dataHolder.getProfile().view);
        } else {
            if (GameController.dataHolder.getSaveData().gameMode == 0
                    && GameController.dataHolder.getProfile().level == 0 && (GameController.dataHolder.getProfile().gameflags & 0x1) == 0) {
                showScreen("final");
            } else if (GameController.dataHolder.getSaveData().gameMode == 0
                    && GameController.dataHolder.getProfile().level >= 40 && (GameController.dataHolder.getProfile().gameflags & 0x10) == 0) {
                showScreen("final");
                GameController.dataHolder.getProfile().gameflags |= 0x10;
            } else
                showScreen("map");
        }
    }

    /**
     * Loads the given slot in campaign mode.
     *
     * @param slot save slot to load
     * @return true, if the slot has been loaded.
     */
    public boolean loadSlot(int slot) {
        // Same as playSlotPlain but for a chosen slot; the slot becomes current only if
        // hasSlotSave accepts it.
        return startSlot(slot, 0);
    }

    /**
     * Mode 1 needs no slot: it records the mode, fades to the def game and returns true. Other
     * modes need a save in the slot. The slot, mode and cleared exit flag are saved before
     * loading, so they stay written even when loadSlot fails and false is returned. Mode 0 ignores
     * the stored view; mode 2 goes to the map.
     */
    private boolean startSlot(int slot, int mode) {
        if (mode == 1) {
            GameController.dataHolder.getSaveData().gameMode = mode;
            showScreen("defgame");
            return true;
        } else if (GameController.dataHolder.hasSlotSave(slot)) {
            GameController.dataHolder.getSaveData().currentSlot = slot;
            GameController.dataHolder.getSaveData().gameMode = mode;
            GameController.dataHolder.getSaveData().userExit = false;
            GameController.dataHolder.saveMainData();
            if (GameController.dataHolder.loadSlot(GameController.dataHolder.getSaveData().currentSlot, false)) {
                if (mode == 0) {
                    openScreen(false);
                } else
                    showScreen("map");
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current slot when leaving one of the given views.
     *
     * @param view
     */
    public void saveSlot(String view) {
        // Only these four view names trigger a save of the current slot; any other name does
        // nothing.
        if (view.equals("final") || view.equals("pyramid")
                || view.equals("cardinal") || view.equals("map")) {
            GameController.dataHolder.saveSlot(GameController.dataHolder.getSaveData().currentSlot);
        }
    }
}
