/*
 * Robolectric tests of the screens around the game: the title screen, the menu, name entry, the
 * highscores and help. They share state with the app in two ways. One is the SharedPreferences
 * file MosquitoHS, read and written through the helpers of TimeTrialTest. The other is the system
 * property highscore.server, which points the app either at the stub score server process or at a
 * small HttpServer started inside a test. The app fetches the global highscore in the background,
 * so tests poll the stored preferences or the error log until the fetch has ended.
 */
package com.elnerel.mosquito;

import static com.elnerel.mosquito.TimeTrialTest.prefs;
import static com.elnerel.mosquito.TimeTrialTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Read once when the class loads, before scoreServer or fetched overwrite the property, so
	 * every later call still knows whether the run named a server.
	 */
	private static final String GIVEN_SERVER = System.getProperty("highscore.server");

	/* Starts stubs/ScoreServer.java on a free port and points the app at it, unless the run names a server. */
	static void scoreServer() throws IOException {
		if (GIVEN_SERVER == null) {
			// Runs the stub with the current JDK's java launcher and port 0, so the system picks a
			// free port; the relative path needs the working directory to hold stubs/.
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "0").start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Blocks until the stub prints its first line, so it is already listening; for
			// "ScoreServer listening on port 51234" the text after the last space gives 51234.
			String listening = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			System.setProperty("highscore.server", "http://localhost:" + listening.substring(listening.lastIndexOf(' ') + 1));
		} else {
			System.setProperty("highscore.server", GIVEN_SERVER);
		}
	}

	/* Answers the fetch that start begins with the reply; gives the points the app stored, or null where it logged that the reply has none. */
	static Integer fetched(String reply, Runnable start) throws InterruptedException, IOException {
		// Port 0 takes a free port; every path under "/" gets the same reply with status 200,
		// whatever the request asked.
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/", exchange -> {
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("highscore.server", "http://localhost:" + server.getAddress().getPort());
		// Old error logs would make refused() report a refusal for this fetch too.
		ShadowLog.clear();
		start.run();
		try {
			// The refusal check comes after the wait, so a logged error returns null even when a
			// stale value is stored; finally stops the server at once, even when the wait throws.
			int points = globalHighscore();
			return refused() ? null : points;
		} finally {
			server.stop(0);
		}
	}

	/* Waits for the background exchange to store the server's reply, or to log that it has no points. */
	static int globalHighscore() throws InterruptedException {
		// Polls at most 200 × 50 ms = 10 s and stops early once MosquitoGHSName is stored or an
		// error is logged. If neither happens, it returns whatever is stored, or -1 when no value
		// exists. A name stored earlier in the same test ends the wait at once.
		for (int i = 0; i < 200 && !prefs("MosquitoHS").contains("MosquitoGHSName") && !refused(); i++) {
			Thread.sleep(50);
		}
		return prefs("MosquitoHS").getInt("MosquitoGHSVALUE", -1);
	}

	private static boolean refused() {
		return ShadowLog.getLogsForTag("Global_Highscore").stream().anyMatch(log -> log.type == Log.ERROR);
	}

	private static String started(Activity from) {
		// getNextStartedActivity takes the intent off the queue, so each call sees the next start;
		// the loop in menuStartsEachScreen relies on this.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/* The root of the layout that the activity set as its content */
	private static View layout(Activity a) {
		// android.R.id.content is the frame that setContentView fills, so its first child is the
		// inflated layout's root.
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void startFetchesTheGlobalHighscoreThenShowsMenuAfter5s() throws Exception {
		scoreServer();
		// Local highscore of 4200 by Ann; a freshly started stub keeps the first pair it receives,
		// so the global highscore should come back as the same pair.
		save("MosquitoHS", 4200);
		prefs("MosquitoHS").edit().putString("MosquitoHSuser", "Ann").commit();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.elnerel.mosquito");
		Activity title = Robolectric.buildActivity(TitleActivity.class, launch).setup().get();
		assertEquals("Mosquito", ((TextView) layout(title)).getText().toString());
		// Idling 4900 ms and then 100 ms more checks that the menu starts at 5 s and not before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(shadowOf(title).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent menu = shadowOf(title).getNextStartedActivity();
		assertEquals(Menu.class.getName(), menu.getComponent().getClassName());
		assertTrue(title.isFinishing());
		Robolectric.buildActivity(Menu.class, menu).setup();
		assertEquals(4200, globalHighscore());
		assertEquals("Ann", prefs("MosquitoHS").getString("MosquitoGHSName", null));
	}

	@Test
	public void startRefusesAReplyWithoutPointsAndTakesOneEndingInThem() throws Exception {
		// A reply of "Ann" has no points, so an error is logged and fetched gives null; "Ann,4200"
		// stores 4200. Each call uses its own server on its own port.
		assertNull(fetched("Ann", () -> Robolectric.buildActivity(TitleActivity.class).setup()));
		assertEquals(Integer.valueOf(4200), fetched("Ann,4200", () -> Robolectric.buildActivity(TitleActivity.class).setup()));
	}

	@Test
	public void menuStartsEachScreen() {
		Activity menu = Robolectric.buildActivity(Menu.class).setup().get();
		// Buttons and the screens they start are paired by index.
		int[] buttons = { R.id.button1, R.id.buttonArcade, R.id.buttonHighscores, R.id.buttonHelp };
		Class<?>[] screens = { TimeTrial.class, Arcade.class, Highscores.class, Help.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), started(menu));
		}
		// The continue button starts TimeTrial with continue=1; the default 0 makes a missing
		// extra fail the check.
		menu.findViewById(R.id.button2).performClick();
		Intent cont = shadowOf(menu).getNextStartedActivity();
		assertEquals(TimeTrial.class.getName(), cont.getComponent().getClassName());
		assertEquals(1, cont.getIntExtra("continue", 0));
	}

	@Test
	public void enteredNameGoesWithPointsAndRoundToHighscores() {
		Intent score = new Intent().putExtra("points", 1200).putExtra("round", 3);
		Activity getName = Robolectric.buildActivity(GetName.class, score).setup().get();
		// The empty name is passed on unchanged, along with points 1200 and round 3.
		for (String name : new String[] { "Bob", "" }) {
			((EditText) getName.findViewById(R.id.ETname)).setText(name);
			getName.findViewById(R.id.Submit).performClick();
			Intent next = shadowOf(getName).getNextStartedActivity();
			assertEquals(Highscores.class.getName(), next.getComponent().getClassName());
			assertEquals(name, next.getStringExtra("nick_name"));
			assertEquals(1200, next.getIntExtra("points", 0));
			assertEquals(3, next.getIntExtra("round", 0));
		}
	}

	private static Activity highscores(int points, String name) {
		// Round 3 is fixed; only the points and the name vary between cases.
		Intent score = new Intent().putExtra("points", points).putExtra("round", 3).putExtra("nick_name", name);
		return Robolectric.buildActivity(Highscores.class, score).setup().get();
	}

	@Test
	public void highscoresStoreTheNewNameAndShowLocalAndGlobal() {
		// Case one: 1200 points equal the saved local highscore, so they count as a new local
		// highscore and Bob is stored as its holder. Case two: 300 points are below it, so that
		// line is missing and Bob stays. The global highscore of 5000 by Ann is preset.
		save("MosquitoHS", 1200);
		prefs("MosquitoHS").edit().putInt("MosquitoGHSVALUE", 5000).putString("MosquitoGHSName", "Ann").commit();
		Activity scores = highscores(1200, "Bob");
		assertEquals("You have reached 1200 points. \n\nNew local highscore!\n\n Local highscore: 1200 by Bob\n"
				+ " Global highscore: 5000 by Ann", shown(scores, R.id.TVhighscores));
		assertEquals("Bob", prefs("MosquitoHS").getString("MosquitoHSuser", null));

		scores = highscores(300, "Cid");
		assertEquals("You have reached 300 points. \n\n Local highscore: 1200 by Bob\n Global highscore: 5000 by Ann",
				shown(scores, R.id.TVhighscores));
		assertEquals("Bob", prefs("MosquitoHS").getString("MosquitoHSuser", null));

		// The local highscore is raised to 6000 first, above the global 5000, which gives the
		// "Global highscore reached!" text that also names the previous holder.
		save("MosquitoHS", 6000);
		assertTrue(shown(highscores(6000, "Dan"), R.id.TVhighscores).endsWith(
				"Global highscore reached! Local highscore: 6000 by Dan\nPrevious global highscore: 5000 by Ann"));

		// scores is still the 300-point screen from case two; its BTMM button goes back to the
		// menu.
		scores.findViewById(R.id.BTMM).performClick();
		assertEquals(Menu.class.getName(), started(scores));
	}

	@Test
	public void helpStatesTheRules() {
		Activity menu = Robolectric.buildActivity(Menu.class).setup().get();
		menu.findViewById(R.id.buttonHelp).performClick();
		Activity help = Robolectric.buildActivity(Help.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// The rules text is the first child of the help layout's root; the test checks only that
		// it mentions the scores and the 60 s limit.
		String rules = ((TextView) ((ViewGroup) layout(help)).getChildAt(0)).getText().toString();
		assertTrue(rules.contains("100 points") && rules.contains("500 points") && rules.contains("60 s"));
	}
}
