/*
 * Robolectric tests of the game activity TimeTrial and its subclass Arcade. Each test starts a
 * game through play, with continue 0 for a new game or 1 for a saved one. It then advances the
 * main looper in 100 ms ticks and inspects the sprites in gamearea by their animaltype and
 * birthday tags and their drawables. State moves through the SharedPreferences the game uses,
 * where file X holds key XVALUE. The static prefs, save and saved helpers are shared with
 * ScreensTest.
 */
package com.elnerel.mosquito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeTrialTest {
	/**
	 * The controller is kept so a test can drive the activity's lifecycle after setup, as
	 * roundTicksSpawnsMovesAndCountsStarts does when leaving.
	 */
	private ActivityController<? extends TimeTrial> running;
	private TimeTrial game;

	@Before
	public void setUp() {
		// Frames take no time, so the clock moves only by the game's 100 ms ticks.
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		// Robolectric has no media decoder: the test plays the device's part for buzz, scream and slap.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/* Stores a value the way the game does: MosquitoHS holds MosquitoHSVALUE and so on. */
	static void save(String name, int value) {
		prefs(name).edit().putInt(name + "VALUE", value).commit();
	}

	/**
	 * -1 means nothing has been saved under that name.
	 */
	static int saved(String name) {
		return prefs(name).getInt(name + "VALUE", -1);
	}

	private void play(Class<? extends TimeTrial> type, int cont) {
		// setup runs the activity through create, start and resume; the game reads continue from
		// the intent.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("continue", cont);
		running = Robolectric.buildActivity(type, intent).setup();
		game = running.get();
	}

	/* A saved round above 40 spawns at least one mosquito a tick; it starts paused. */
	private void continueRound(int round, int points) {
		// Both values must be saved before play, because the screen shows them as soon as it
		// starts.
		save("MosquitoCurrentRound", round);
		save("MosquitoCurrentPoints", points);
		play(TimeTrial.class, 1);
	}

	private void tick(int ticks) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100L * ticks));
	}

	private String shown(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	/**
	 * Copies the matching children into a new list in child order; tests keep such lists after
	 * sprites have left the view.
	 */
	private List<View> sprites(Predicate<View> which) {
		ViewGroup area = game.findViewById(R.id.gamearea);
		List<View> found = new ArrayList<>();
		for (int i = 0; i < area.getChildCount(); i++) {
			if (which.test(area.getChildAt(i))) {
				found.add(area.getChildAt(i));
			}
		}
		return found;
	}

	private static Predicate<View> type(String animaltype) {
		// The test's names give "0" mosquito, "2" red bug, "3" hornet and "4" for a hit hornet's
		// remains.
		return v -> animaltype.equals(v.getTag(R.id.animaltype));
	}

	private static Predicate<View> image(int drawable) {
		return v -> shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable;
	}

	/* Ticks until a sprite of the type is on screen. */
	private View await(String animaltype) {
		// Has no tick limit, so a type that never spawns keeps the loop running.
		while (sprites(type(animaltype)).isEmpty()) {
			tick(1);
		}
		return sprites(type(animaltype)).get(0);
	}

	private int points() {
		// "Points\n-100" gives -100.
		return Integer.parseInt(shown(R.id.points).substring("Points\n".length()));
	}

	/* The screen that the game started, with the points and round it was given */
	private void assertHandedOn(Class<?> screen, int round) {
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// A missing extra reads as Integer.MIN_VALUE and so fails the comparison with the points
		// shown.
		assertEquals(points(), next.getIntExtra("points", Integer.MIN_VALUE));
		assertEquals(round, next.getIntExtra("round", 0));
	}

	private void age(View sprite, long ms) {
		// Backdates the sprite's birthday tag by ms from the current time, so the game sees the
		// sprite as that old.
		sprite.setTag(R.id.birthday, new Date(new Date().getTime() - ms));
	}

	@Test
	public void roundTicksSpawnsMovesAndCountsStarts() {
		// A preset count of 1000 reads 1 after one start, and MillStartNumTimeTrial reads 1.
		prefs("StartNumTimeTrial").edit().putInt("StartNumTimeTrial", 1000).commit();
		play(TimeTrial.class, 0);
		assertEquals(1, prefs("StartNumTimeTrial").getInt("StartNumTimeTrial", 0));
		assertEquals(1, prefs("MillStartNumTimeTrial").getInt("MillStartNumTimeTrial", 0));

		tick(10);
		// 10 ticks are 1 s, so 59 of the 60 s remain.
		assertEquals("59 s ", shown(R.id.time));
		assertEquals("Round\n1", shown(R.id.round));
		assertEquals("Points\n0", shown(R.id.points));
		assertEquals("0/10 hits ", shown(R.id.hits));
		// With 590 of 600 tenths left, 0.8 × 590 × 300 / 600 = 236 px.
		assertEquals(Math.round(0.8f * 590 * 300 / 600), game.findViewById(R.id.bar_time).getLayoutParams().width);

		// The LayoutParams object itself is kept, so the margins read later are the ones the game
		// moves.
		ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) await("0").getLayoutParams();
		int x = at.leftMargin, y = at.topMargin;
		tick(1);
		assertTrue(x != at.leftMargin || y != at.topMargin);

		game.onBackPressed();
		running.pause().stop().destroy();
		x = at.leftMargin;
		tick(10);
		assertEquals(x, at.leftMargin); // no tick runs after the player has left
	}

	@Test
	public void swatScoresEachKindAndLeavesItsRemains() {
		continueRound(50, 0);
		game.findViewById(R.id.pause).performClick();
		View mosquito = await("0");
		View red_bug = await("2");
		View hornet = await("3");

		// Round 50 needs 500 hits, 10 per round as rounds 1 and 3 also show; a mosquito is worth
		// 100.
		mosquito.performClick();
		assertEquals("Points\n100", shown(R.id.points));
		assertEquals("1/500 hits ", shown(R.id.hits));
		assertNull(mosquito.getParent());
		// The squashed remains share the mosquito's LayoutParams, so they sit where it was hit.
		assertSame(mosquito.getLayoutParams(), sprites(image(R.drawable.zerdrueckte_muecke_50)).get(0).getLayoutParams());

		red_bug.performClick();
		// Together the two clicks take points from 100 to -100 and add one hit.
		hornet.performClick();
		tick(1);
		assertEquals("Points\n-100", shown(R.id.points));
		assertEquals("2/500 hits ", shown(R.id.hits));
		// One tick after the hit, the hornet's place is taken by the bloody drawable tagged "4",
		// using the same LayoutParams.
		View bloody = sprites(image(R.drawable.bloody_hornet_35_33_n)).get(0);
		assertEquals("4", bloody.getTag(R.id.animaltype));
		assertSame(hornet.getLayoutParams(), bloody.getLayoutParams());
	}

	@Test
	public void escapesCostPointsInsideTheRoundsWindowAndTheDeadGoFirst() {
		continueRound(50, 0);
		game.findViewById(R.id.pause).performClick();
		// A mosquito 3 s old during the round's first 10 s costs nothing.
		age(await("0"), 3000);
		tick(1);
		assertEquals(0, points()); // the round's first 10 s cost nothing

		// 1 + 110 ticks puts the clock past the round's first 10 s.
		tick(110);
		int before = points();
		await("3").performClick();
		await("2");
		List<View> mosquitoes = sprites(type("0")), hornets = sprites(type("3")), red_bugs = sprites(type("2"));
		List<View> all = sprites(v -> true);
		// At 1 s old the remains of the hit hornet are gone, and points stand 300 above the count
		// taken before the hit.
		all.forEach(v -> age(v, 1000));
		tick(1);
		assertTrue(sprites(image(R.drawable.bloody_hornet_35_33_n)).isEmpty());
		assertEquals(before + 300, points());

		all.forEach(v -> age(v, 3000));
		tick(1);
		// At 3 s each mosquito costs 20 and each hornet 60; for two mosquitoes and one hornet that
		// is 100. Red bugs stay until 5 s and leave at no cost.
		int after = before + 300 - 20 * mosquitoes.size() - 60 * hornets.size();
		assertEquals(after, points());
		mosquitoes.forEach(v -> assertNull(v.getParent()));
		red_bugs.forEach(v -> age(v, 5000));
		assertTrue(red_bugs.get(0).getParent() != null);
		tick(1);
		assertEquals(after, points());
		red_bugs.forEach(v -> assertNull(v.getParent()));
	}

	@Test
	public void pauseStopsTheClockAndResumeGoesOn() {
		play(TimeTrial.class, 0);
		tick(10);
		TextView pause = game.findViewById(R.id.pause);
		pause.performClick();
		assertEquals("resume", pause.getText().toString());
		assertEquals("Game paused", ShadowToast.getTextOfLatestToast());
		tick(50);
		assertEquals("59 s ", shown(R.id.time));

		pause.performClick();
		assertEquals("pause", pause.getText().toString());
		tick(10);
		assertEquals("57 s ", shown(R.id.time));
	}

	@Test
	public void enoughHitsStartTheNextRoundPausedAndSaveIt() {
		continueRound(50, 0);
		game.findViewById(R.id.pause).performClick();
		// Clicks only mosquitoes and hornets, at most 600 ticks, until the round changes.
		for (int i = 0; i < 600 && shown(R.id.round).endsWith("50"); i++) {
			sprites(type("0").or(type("3"))).forEach(View::performClick);
			tick(1);
		}
		assertEquals("Round\n51", shown(R.id.round));
		assertEquals("resume", shown(R.id.pause));
		assertEquals(game.getString(R.string.StartingRound), ShadowToast.getTextOfLatestToast());
		assertEquals(1, sprites(image(R.drawable.nextround)).size());
		assertEquals(51, saved("MosquitoCurrentRound"));
		assertEquals(points(), saved("MosquitoCurrentPoints"));
		// The new round waits paused, with a full 60 s left.
		tick(10);
		assertEquals("60 s ", shown(R.id.time));
	}

	@Test
	public void gameOverWithoutANewHighscoreShowsHighscores() {
		play(TimeTrial.class, 0);
		// 600 ticks are the 60 s of a round; a final score of 0 leaves MosquitoHS unsaved.
		tick(600);
		assertEquals(1, sprites(image(R.drawable.gameover)).size());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Good job"));
		assertEquals(-1, saved("MosquitoHS")); // 0 is not above the highscore 0: nothing is saved
		// Highscores starts exactly 50 ticks, 5 s, after game over.
		tick(49);
		assertNull(shadowOf(game).peekNextStartedActivity());
		tick(1);
		assertHandedOn(Highscores.class, 1);
		assertTrue(game.isFinishing());
	}

	/* Plays round 3 from the points given to its end, which is game over. */
	private void lose(int points) {
		continueRound(3, points);
		game.findViewById(R.id.pause).performClick();
		tick(599);
	}

	@Test
	public void gameOverWithANewHighscoreSavesAndSendsItAndAsksTheName() throws Exception {
		// The stub must be up before the new highscore is sent at game over; the points reported
		// back then equal the player's.
		ScreensTest.scoreServer();
		lose(1000);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Congratulation"));
		assertEquals(points(), saved("MosquitoHS"));
		assertEquals(3, saved("MosquitoRound"));
		tick(50);
		assertHandedOn(GetName.class, 3);
		assertEquals(points(), ScreensTest.globalHighscore());
	}

	@Test
	public void gameOverRefusesAReplyWithoutPointsAndTakesOneEndingInThem() throws Exception {
		assertNull(ScreensTest.fetched("Ann", () -> lose(1000)));
		// The second game ends with 5000 points, yet 4200 is stored: the stored value comes from
		// the reply, not from the points sent.
		assertEquals(Integer.valueOf(4200), ScreensTest.fetched("Ann,4200", () -> lose(5000)));
	}

	@Test
	public void continueReplaysTheSavedRoundWithItsPoints() {
		continueRound(3, 700);
		assertEquals("Round\n3", shown(R.id.round));
		assertEquals("Points\n700", shown(R.id.points));
		// Round 3 needs 30 hits.
		assertEquals("0/30 hits ", shown(R.id.hits));
	}

	@Test
	public void restartBeginsANewGameAtTheNormalPace() {
		continueRound(50, 700);
		game.findViewById(R.id.pause).performClick();
		await("0").performClick();
		// Restart drops the saved round's pace: points, round and sprites are reset, and the clock
		// again takes 10 ticks per second.
		game.findViewById(R.id.restart).performClick();
		assertEquals("Points\n0", shown(R.id.points));
		assertEquals("Round\n1", shown(R.id.round));
		assertTrue(sprites(v -> true).isEmpty());
		tick(10);
		assertEquals("59 s ", shown(R.id.time));
	}

	@Test
	public void arcadePlaysTheGameUnderItsOwnActivity() {
		// Arcade adds nothing, so it runs the same clock as TimeTrial.
		play(Arcade.class, 0);
		tick(10);
		assertEquals("59 s ", shown(R.id.time));
	}
}
