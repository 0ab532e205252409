/*
 * Runs the server program from stubs/GameServer.java as a separate JVM process, feeds it data
 * lines through a temporary file and collects everything it prints into a shared buffer, so that
 * tests can check both the game's state and what the server logged. Each test starts the server
 * before the game, because the game sends its news request as it starts, then drives the game
 * through the Play host. Score tables and the network worker are stepped frame by frame by the
 * test, with the menu's render thread paused. Teardown ends the game first, then kills the server
 * and waits for it to exit, so the next test can use port 8642 again.
 */
package app.pelrovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.oblaro.AesCipher;
import app.oblaro.GameView;

/** The online jobs against the stand-in server (stubs/GameServer.java), started as README says. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlineTest {
	/**
	 * Stays null in tests that never call startServer; end() skips the kill then.
	 */
	private Process server;
	/**
	 * A StringBuffer, because the reader thread appends while the test thread calls toString.
	 */
	private final StringBuffer output = new StringBuffer();

	@After
	public void end() throws Exception {
		Play.end();
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	/** Starts the stand-in on port 8642 with these data lines and waits until it listens. */
	private void startServer(String... data) throws Exception {
		File file = File.createTempFile("server", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), String.join("\n", data).getBytes("UTF-8"));
		// Runs the source file with the current JDK's launcher. Merging stderr into stdout lets
		// the tests also check lines the server writes there.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "8642", file.getPath())
				.redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// This blocking read is the wait for the server: it returns once the first line is
		// printed. If the process dies first, it gets null and "null" is appended.
		output.append(in.readLine()).append('\n');
		// A daemon thread drains the rest of the output, so the server never blocks on a full pipe
		// and this thread never keeps the JVM alive.
		Thread t = new Thread(() -> {
			try {
				for (String line; (line = in.readLine()) != null; )
					output.append(line).append('\n');
			} catch (Exception e) { }
		});
		t.setDaemon(true);
		t.start();
	}

	/** Starts the game (or starts it again) and waits for its menu. */
	private static void toMenu(boolean again) throws Exception {
		if (again)
			Play.relaunch();
		else
			Play.launch();
		Play.waitForScene("menu", 15);
		// waitForScene gives up silently after 15 s, so this assertion is what reports a menu that
		// never showed.
		assertEquals("menu", Play.scene());
		// Input is blocked for 1 s after a scene shows, and the news panel slides in meanwhile.
		Play.waitFor(1.5);
	}

	private static Object field(Object o, String name) throws Exception {
		// Only fields declared on the object's own class are found, not inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static NewsPanel newsPanel() throws Exception {
		return (NewsPanel) field(GameController.scenes, "newsPanel");
	}

	/** Opens the score table of a level (below 0: refreshes it) as the map does, and runs the map's frames until the loader answers. */
	private static ScoreTable loadTable(int level) throws Exception {
		ScoreTable table = GameController.gameSession.scoreTable;
		if (level < 0)
			table.refresh(false);
		else
			table.reset(11, level);
		// At most 100 frames of 0.05 s each. The status is read before the table's update, so the
		// table gets one more frame after status 11 or 2 ends the loop.
		for (int i = 0; i < 100; i++) {
			GameController.dataHolder.updateTimer(0.05f);
			int status = GameController.loaderThread.getStatus();
			table.update(0.05f);
			if (status == 11 || status == 2)
				break;
			Thread.sleep(50);
		}
		return table;
	}

	/** The menu stops updating, so that the test runs the map's frames alone. */
	private static void pauseMenu() {
		GameController.engine.getRenderThread().pause();
		Play.waitFor(0.3);
	}

	@Test
	public void scoreTableShowsTheSortedRankingAndThePlayersPlace() throws Exception {
		// Each line is level, score, name. Per level the names are expected by falling score: for
		// level 0, Ada 2400, Brook 1800, Cyrus 1250.
		startServer("score 0 1250 Cyrus", "score 0 2400 Ada", "score 0 1800 Brook",
				"score 10000 41500 Ada", "score 10000 48000 Brook", "score 10000 9800 Dana",
				"score 20000 8800 Ada", "score 20000 15300 Cyrus", "score 20000 12100 Dana");
		toMenu(false);
		pauseMenu();
		GameController.dataHolder.getProfile().name = "Ada";
		String[][] expected = { { "Ada", "Brook", "Cyrus" }, { "Brook", "Ada", "Dana" }, { "Cyrus", "Dana", "Ada" } };
		int[] level = { 0, 10000, 20000 };
		for (int l = 0; l < 3; l++) {
			ScoreTable table = loadTable(level[l]);
			for (int i = 0; i < 3; i++) {
				assertEquals(i + 1, table.rows[i].rank);
				assertEquals(expected[l][i], table.rows[i].name);
			}
			// With only three entries on the server, the fourth row carries rank -2.
			assertEquals(-2, table.rows[3].rank);
			// The player's row is the index of Ada in the expected order; at level 20000 Ada is
			// third, so it is 2.
			assertEquals(java.util.Arrays.asList(expected[l]).indexOf("Ada"), field(table, "highlightRow"));
			assertTrue(output.toString().contains("ranking of " + level[l] + " from 0: 3 rows"));
		}
		// A refresh while the news request of the start runs is sent once that one has ended.
		GameController.loaderThread.requestNews(0, (byte) 0, (byte) 2);
		assertEquals(1, loadTable(-1).rows[0].rank);
	}

	@Test
	public void newsFetchedAtStartShowOnTheMenuOpenTheirLinkAndCloseForGood() throws Exception {
		// The doubled backslash writes a literal backslash-n into the data file.
		startServer("news 7 http://localhost:8642/n7 Seven towers\\nand more");
		toMenu(false);
		assertTrue(newsPanel().isActive());
		assertEquals(7, AesCipher.readIntFile("news_code.dat"));
		Play.tap(278, 256);
		Intent open = null;
		// Polls for up to about 4 s until the link's activity has been started.
		for (int i = 0; i < 20 && (open = shadowOf(Play.game.get()).getNextStartedActivity()) == null; i++)
			Play.waitFor(0.2);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://localhost:8642/n7", open.getDataString());
		Play.tap(294, 187);
		assertFalse(newsPanel().isActive());
		assertFalse(AesCipher.fileExists("news.dat"));
		toMenu(true);
		assertFalse(newsPanel().isActive());
		// On the second start the stored code 7 is sent, and the server logs that it has nothing
		// newer.
		assertTrue(output.toString().contains("news: nothing newer than 7"));
	}

	/**
	 * Starts the game with a recording handler as the runtime's crash handler, lets a thread
	 * crash and returns what that handler saw.
	 */
	private static Throwable crashOnTheMenu(String message) throws Exception {
		Play.end(); // loads the host, which sets the runtime's own handler as it loads
		// Saved so that the finally block puts it back for later tests.
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		// A one-element array, so the lambda can store the exception.
		Throwable[] seen = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
		try {
			toMenu(false);
			Thread crash = new Thread(() -> { throw new IllegalStateException(message); });
			crash.start();
			// The default handler runs on the crashing thread before that thread ends, so after
			// join seen[0] is already set.
			crash.join();
			return seen[0];
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
	}

	@Test
	public void anUncaughtExceptionIsReportedAndThePreviousHandlerStillRuns() throws Exception {
		startServer();
		assertEquals("crash for the report", crashOnTheMenu("crash for the report").getMessage());
		// The report goes out in the background; this polls for up to 5 s.
		for (int i = 0; i < 50 && !output.toString().contains("crash for the report"); i++)
			Thread.sleep(100);
		assertTrue(output.toString().contains("crash report:\nUncaught exception:\njava.lang.IllegalStateException: crash for the report"));
	}

	@Test
	public void uploadsAreStoredRankedAndRestoredAndATakenNameGetsASuggestion() throws Exception {
		startServer("score 10000 48000 Brook");
		toMenu(false);
		pauseMenu();
		NetworkWorker net = GameController.loaderThread;
		DataHolder.SaveDataProfile profile = GameController.dataHolder.getProfile();
		profile.name = "Brook";
		assertTrue(net.requestUpload(profile));
		assertEquals(13, waitForResult(net));
		// Uploading under the taken name Brook yields status 13 and the suggested name Brook2.
		assertEquals("Brook2", net.getPlayerName());
		profile.name = "Eve";
		profile.score[0] = 900;
		profile.score[1] = 600;
		net.requestUpload(profile);
		assertEquals(10, waitForResult(net));
		ScoreTable table = loadTable(10000);
		assertEquals("Brook", table.rows[0].name);
		assertEquals("Eve", table.rows[1].name);
		// The two level scores are summed: 900 + 600 = 1500, ranked below Brook's 48000.
		assertEquals(1500, table.rows[1].score);
		net.requestAuthentication();
		assertEquals(12, waitForResult(net));
		DataHolder.SaveDataProfile[] restored = { new DataHolder.SaveDataProfile() };
		// getProfiles fills the given array and returns how many profiles it filled.
		assertEquals(1, net.getProfiles(restored));
		assertEquals("Eve", restored[0].name);
		assertEquals(600, restored[0].score[1]);
	}

	private static int waitForResult(NetworkWorker net) throws Exception {
		// Keeps stepping while update returns 1, for at most 100 × 50 ms.
		for (int i = 0; i < 100 && net.update() == 1; i++)
			Thread.sleep(50);
		return net.getStatus();
	}

	@Test
	public void withTheServerDownEachJobTakesItsFailurePath() throws Exception {
		// No server is started in this test, so the crash report, the news and every request have
		// nothing to connect to.
		assertEquals("unreported", crashOnTheMenu("unreported").getMessage());
		assertFalse(newsPanel().isActive());
		assertFalse(AesCipher.fileExists("news.dat"));
		pauseMenu();
		ScoreTable table = loadTable(10000);
		assertEquals(2, GameController.loaderThread.getStatus());
		// the first opening shows the scroll hint; once it is touched away, the failure shows
		assertEquals(1, field(table, "status"));
		GameView.QueuedEvent touch = new GameView.QueuedEvent();
		// An event of type 4 touches the scroll hint away; the next load then sets the table's
		// status to 0.
		touch.type = 4;
		table.onTouch(touch);
		loadTable(10000);
		assertEquals(0, field(table, "status"));
		GameController.dataHolder.getProfile().name = "Eve";
		assertTrue(GameController.loaderThread.requestUpload(GameController.dataHolder.getProfile()));
		assertEquals(2, waitForResult(GameController.loaderThread));
		assertEquals("menu", Play.scene());
	}
}
