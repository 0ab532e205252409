/*
 * Static one-line entry points through which start-up code reaches GameController's shared static
 * state. The set methods store a component there, the new and create methods only construct one,
 * and the rest act on components already stored. So startThread, loadData, updateView and
 * refreshDisplay need the loader thread, data holder, engine and activity to be set first, as
 * main.onCreate does before calling them.
 */
package app.pelrovio;

import android.content.Context;

import app.oblaro.AudioFactory;
import app.oblaro.AudioPlayer;
import app.oblaro.GameView;
import app.oblaro.TaskQueue;

public class GameFacade {
	public static Context getContext() { return GameController.activity; }
	public static void updateView() { GameController.engine.enableRendering(); }
	public static void setSoundManager(AudioPlayer player) { GameController.setSoundManager(player); }
	public static TaskQueue createTaskQueue() { return new TaskQueue(); }
	public static void setView(GameView v) { GameController.setEngine(v); }
	public static void setTaskQueue(TaskQueue queue) { GameController.setTaskQueue(queue); }
	public static GameSession newGameSession() { return new GameSession(); }
	public static void setGameSession(GameSession session) { GameController.setGameSession(session); }
	public static void setDataHolder(DataHolder h) { GameController.setDataHolder(h); }
	public static void startThread() { GameController.loaderThread.start(); }
	public static void loadData() { GameController.dataHolder.loadMainData(); }
	public static void refreshDisplay() { GameController.activity.setupDisplay(); }
	public static AudioPlayer getAudioPlayer() { return AudioFactory.getPlayer(); }
	public static GameView createView(android.content.Context ctx) { return new GameView(ctx); }
	public static DataHolder newDataHolder() { return new DataHolder(); }
}
