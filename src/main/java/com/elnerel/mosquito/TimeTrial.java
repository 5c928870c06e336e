/*
 * Runs a timed tapping game in a fullscreen activity. A Handler tick every 100 ms calls
 * DecrementTime, which spawns mosquitoes, red bugs and hornets as ImageViews in a FrameLayout,
 * ages them out, moves them and redraws the score and time bars. Each sprite keeps its state in
 * view tags (birthday, alive and dead flags, animal type, velocity), which onClick, RemoveMosquito
 * and MoveMosquitos read. When a round's 600 ticks run out, the game either starts the next round
 * paused or ends: scores go to SharedPreferences, a background thread may query a highscore
 * server, and after five seconds another activity opens.
 */
package com.elnerel.mosquito;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TimeTrial extends Activity implements OnClickListener, Runnable {
	/**
	 * Shared generator for spawn rolls, directions and positions.
	 */
	private Random randnum = new Random();
	/**
	 * Reassigned from findViewById in most methods before use.
	 */
	private FrameLayout Gamearea;

	/**
	 * Set in StartGame to three times bonus and malus: 300 and 60.
	 */
	private int hornet_bonus;
	private int hornet_malus;

	/**
	 * Persisted at each round start so a launch with the "continue" extra can resume.
	 */
	private int round;
	private int points;
	/**
	 * Hits counted toward this round's target; hornets count too, red bugs do not.
	 */
	private int cmosqs;
	/**
	 * Hit target for the round, round * 10.
	 */
	private int mosqs;
	/**
	 * Remaining ticks in the round, counted down from TIME_SLICES.
	 */
	private int time;
	private int red_bug_malus;

	/**
	 * Display density, set in RefreshScreen; StartRound calls RefreshScreen before the first tick,
	 * so sprite sizes are scaled before anything spawns.
	 */
	private float metric;

	private int mosqs_on_screen;

	/**
	 * Points per swatted mosquito (100) and penalty per escaped one (20), set in StartGame.
	 */
	private int bonus;
	private int malus;
	/**
	 * Posts this activity as the Runnable that drives the tick chain.
	 */
	private Handler handler = new Handler();
	/**
	 * Tick length in ms; with TIME_SLICES this gives 600 * 100 ms = 60 s per round.
	 */
	private static final long INTERVALL = 100;

	/**
	 * Lifetimes in ms, compared in RemoveMosquito with the age taken from each sprite's birthday
	 * tag.
	 */
	private static final long MAX_AGE_DEAD_MOSQ = 500;
	private static final long MAX_AGE_MOSQ = 2000;
	private static final long MAX_AGE_RED_BUG = 4000;
	private static final int TIME_SLICES = 600; // time is in s/10

	/**
	 * While true, run() skips the tick and onClick ignores taps.
	 */
	boolean paused = false;

	/**
	 * Keys passed to ShowMosquito, which picks size, image and tags by them.
	 */
	private String fn_mosquito;
	private String fn_dead_mosquito;
	private String fn_red_bug;
	private String fn_mini_hornet;

	private MediaPlayer mp_buzz;
	private MediaPlayer mp_scream;
	private MediaPlayer mp_hit;

	/**
	 * Counts launches in preferences and sets up the pause toggle, the sound players and the first
	 * round.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.timetrial);
		SharedPreferences pref = getSharedPreferences("StartNumTimeTrial",
				MODE_PRIVATE);
		int istarted = pref.getInt("StartNumTimeTrial", 0);
		// The counter wraps at 1000 into a second counter, so the stored count stays within
		// 1..1000: a stored 1000 becomes 0, the second counter goes up by one, and 1 is written.
		if (istarted >= 1000) {
			istarted = 0;
			SharedPreferences millpref = getSharedPreferences(
					"MillStartNumTimeTrial", MODE_PRIVATE);
			int millstarted = millpref.getInt("MillStartNumTimeTrial", 0);
			millstarted++;
			Editor millEditor = millpref.edit();
			millEditor.putInt("MillStartNumTimeTrial", millstarted);
			millEditor.commit();
		}
		istarted++;
		Editor editor = pref.edit();
		editor.putInt("StartNumTimeTrial", istarted);
		editor.commit();
		String text = "Time Trial has been started " + Integer.toString(istarted)
				+ " times.";
		if(istarted % 5 == 0){
			text += " Now an advertisement is in order.";
		}

		// The label doubles as the state display, switching between "pause" and "resume".
		final TextView pause = (TextView) findViewById(R.id.pause);
		pause.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String text;
				if (paused) {
					paused = false;
					pause.setText("pause");
					text = "Game resumed";
					Toast t = Toast.makeText(getApplicationContext(), text,
							Toast.LENGTH_LONG);
					t.show();
					// A paused run() does not repost itself, so the tick chain stops; resuming
					// must call DecrementTime directly to start it again, after dropping a tick still
					// pending from before the pause. After game over (time 0) nothing starts again.
					handler.removeCallbacks(TimeTrial.this);
					if (time > 0) {
						DecrementTime();
					}
				} else {
					paused = true;
					pause.setText("resume");
					text = "Game paused";
					Toast t = Toast.makeText(getApplicationContext(), text,
							Toast.LENGTH_LONG);
					t.show();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
			}
		});

		// Each player is created once and rewound with seekTo(0) before start, so a repeated sound
		// restarts; all three are released in onDestroy.
		mp_buzz = MediaPlayer.create(this, R.raw.buzz);
		mp_scream = MediaPlayer.create(this, R.raw.scream);
		mp_hit = MediaPlayer.create(this, R.raw.slap);

		mosqs_on_screen = 0;
		StartGame();
	}

	@Override
	protected void onDestroy() {
		// Drops a pending tick first so DecrementTime cannot run against the released players.
		handler.removeCallbacks(this);
		mp_buzz.release();
		mp_hit.release();
		mp_scream.release();
		super.onDestroy();
	}

	/**
	 * Handler entry point; when paused it returns without reposting, which ends the tick chain
	 * until the pause toggle restarts it.
	 */
	public void run() {
		if (!paused) {
			DecrementTime();
		}
	}

	/**
	 * Dispatches on the animaltype tag: "0" mosquito, "2" red bug, "3" hornet. Corpses carry no
	 * type or "4", so tapping them matches no branch.
	 */
	public void onClick(View mosquito) {
		/* User clicked a mosquito */
		/*
		 * Remove mosquito, add dead mosquito, increase hits, play sound
		 */
		if (!paused && time > 0) {
			if (mosquito.getTag(R.id.animaltype) == "0") {
				cmosqs++;
				points += bonus;
				RefreshScreen();
				mp_hit.seekTo(0);
				mp_hit.start();
				// Reusing the tapped view's layout params places the corpse at the same spot; its
				// birthday tag is needed because RemoveMosquito casts it, and dead "1" removes it
				// after 500 ms.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mosquito
				.getLayoutParams();

				ImageView sqmosq = new ImageView(this);
				sqmosq.setImageResource(R.drawable.zerdrueckte_muecke_50);
				Gamearea.addView(sqmosq, params);
				sqmosq.setTag(R.id.birthday, new Date());
				sqmosq.setTag(R.id.alive, "0");
				sqmosq.setTag(R.id.dead, "1");
				Gamearea = (FrameLayout) findViewById(R.id.gamearea);
				Gamearea.removeView(mosquito);
				mosqs_on_screen--;
			}
			else if (mosquito.getTag(R.id.animaltype) == "2") {			// Red Bug
				// A red bug costs 500 points and does not count as a hit.
				points -= red_bug_malus;
				mp_scream.seekTo(0);
				mp_scream.start();
				Gamearea = (FrameLayout) findViewById(R.id.gamearea);
				Gamearea.removeView(mosquito);
			}
			else if (mosquito.getTag(R.id.animaltype) == "3") {	// Hornet
				// A hornet counts toward the hit target and earns 300 points.
				cmosqs++;
				points += hornet_bonus;
				mp_hit.seekTo(0);
				mp_hit.start();
				Gamearea = (FrameLayout) findViewById(R.id.gamearea);
				Gamearea.removeView(mosquito);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mosquito
				.getLayoutParams();

				ImageView sqmosq = new ImageView(this);
				sqmosq.setImageResource(R.drawable.bloody_hornet_35_33_n);
				Gamearea.addView(sqmosq, params);
				sqmosq.setTag(R.id.birthday, new Date());
				sqmosq.setTag(R.id.alive, "0");
				sqmosq.setTag(R.id.dead, "1");
				// Type "4" keeps the bloody hornet out of every onClick branch, out of
				// MoveMosquitos and out of the hornet penalty in RemoveMosquito.
				sqmosq.setTag(R.id.animaltype, "4");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/* Initialize the game */
	private void StartGame() {
		round = 0;
		points = 0;
		bonus = 100;
		malus = 20;
		hornet_bonus = bonus * 3;
		hornet_malus = malus * 3;
		
		red_bug_malus = 500;

		fn_mosquito = "mosquito";
		fn_dead_mosquito = "zerdrueckte_muecke_50";
		fn_red_bug = "red_bug";
		fn_mini_hornet = "mini_hornet";

		int cont = getIntent().getIntExtra("continue", 0);
		if (cont == 1) {
			SharedPreferences old_roundpref = getSharedPreferences("MosquitoCurrentRound", MODE_PRIVATE);
			// One is subtracted because StartRound increments first: a saved 3 becomes 2, then
			// round 3 starts.
			round = old_roundpref.getInt("MosquitoCurrentRoundVALUE", 0) - 1;
			SharedPreferences old_pointpref = getSharedPreferences("MosquitoCurrentPoints", MODE_PRIVATE);
			points = old_pointpref.getInt("MosquitoCurrentPointsVALUE", 0);
		}
		StartRound();
	}

	/* Initialize a round */
	private void StartRound() {
		round++;
		SharedPreferences roundpref = getSharedPreferences("MosquitoCurrentRound", MODE_PRIVATE);
		Editor roundeditor = roundpref.edit();
		roundeditor.putInt("MosquitoCurrentRoundVALUE", round);
		roundeditor.commit();
		SharedPreferences pointpref = getSharedPreferences("MosquitoCurrentPoints", MODE_PRIVATE);
		Editor pointeditor = pointpref.edit();
		pointeditor.putInt("MosquitoCurrentPointsVALUE", points);
		pointeditor.commit();
		mosqs = round * 10;
		cmosqs = 0;
		// Every round after the first starts paused with the "nextround" image. The tick posted
		// below then sees paused and stops, so the player must tap resume to start play.
		if (round > 1) {
			paused = true;
			TextView pause = (TextView) findViewById(R.id.pause);
			pause.setText("resume");
			String text = getString(R.string.StartingRound);
			Toast t = Toast.makeText(getApplicationContext(), text,
					Toast.LENGTH_LONG);
			t.show();
			ShowText("nextround");
		}
		time = TIME_SLICES;
		RefreshScreen();
		handler.postDelayed(this, INTERVALL);
	}

	/**
	 * Centers nothing by layout rules; it computes absolute margins for an overlay image scaled by
	 * density.
	 */
	private void ShowText(String pic_file_name) {
		Gamearea = (FrameLayout) findViewById(R.id.gamearea);
		int width = Gamearea.getWidth();
		int height = Gamearea.getHeight();
		// Images are drawn at half their pixel size times density; with density 2 the round image
		// is 555 x 192 px.
		int png_width = Math.round(metric * 555f / 2f);
		int png_height = Math.round(metric * 192f / 2f);
		boolean valid_png = false;
		ImageView png = new ImageView(this);
		if (pic_file_name == "nextround") {
			png.setImageResource(R.drawable.nextround);
			valid_png = true;
		} else if (pic_file_name == "gameover") {
			png.setImageResource(R.drawable.gameover);
			png_width = Math.round(metric * 618f / 2f);
			png_height = Math.round(metric * 144f / 2f);
			valid_png = true;
		}
		if (valid_png) {
			// With width 1080 and png_width 555: 1080 - 277 = 803, 803 / 2 = 401, 401 / 2 = 200,
			// so xcoord is 401 - 200 = 201.
			int xcoord = ((width - png_width / 2) / 2)
					- ((width - png_width / 2) / 2 / 2);
			int ycoord = ((height - png_height / 2) / 2);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					png_width, png_height);
			params.leftMargin = xcoord;
			params.topMargin = ycoord;
			params.gravity = Gravity.TOP | Gravity.LEFT;
			Gamearea.addView(png, params);
			// The overlay gets only a birthday tag, so RemoveMosquito removes it after the default
			// 2000 ms with no penalty, and MoveMosquitos skips it.
			png.setTag(R.id.birthday, new Date());
		}
	}

	/* Put a mosquito, bug, hornet on screen */
	private void ShowMosquito(String pic_file_name) {

		Gamearea = (FrameLayout) findViewById(R.id.gamearea);
		int width = Gamearea.getWidth();
		int height = Gamearea.getHeight();
		int mosq_width = Math.round(metric * 43f);
		int mosq_height = Math.round(metric * 50f);
		int resource_id = R.drawable.mosquito_s;
		int xcoord;
		int ycoord;
		int vx, vy;

		if (pic_file_name == "red_bug") {
			// A red bug is 55 dp wide and keeps the 50 dp height.
			mosq_width = Math.round(metric * 55f);
			xcoord = randnum.nextInt(width - mosq_width);
		}
		if (pic_file_name == "mini_hornet") {
			// A hornet is 35 x 33 dp.
			mosq_width = Math.round(metric * 35f);
			mosq_height = Math.round(metric * 33f);
			xcoord = randnum.nextInt(width - mosq_width);
			ycoord = randnum.nextInt(width - mosq_height);
		}

		ImageView mosquito = new ImageView(this);

		if (pic_file_name == "mosquito") {
			// Each axis gets -1, 0 or 1, rerolled while both are zero, giving eight directions.
			// Any vertical part picks the north or south image; only pure sideways motion uses the
			// east or west image and swaps width and height to fit it.
			do {
				vx = randnum.nextInt(3) - 1;
				vy = randnum.nextInt(3) - 1;
			} while ((vx == 0) && (vy == 0));
			if (vy == -1) {
				resource_id = R.drawable.mosquito_n;
			} else if (vy == 1) {
				resource_id = R.drawable.mosquito_s;
			} else if (vx == 1) {
				resource_id = R.drawable.mosquito_e;
				int itmp = mosq_width;
				mosq_width = mosq_height;
				mosq_height = itmp;
			} else {
				resource_id = R.drawable.mosquito_w;
				int itmp = mosq_width;
				mosq_width = mosq_height;
				mosq_height = itmp;
				mosqs_on_screen++; // count only the ones looking west
			}
			// With density 2 a straight mover steps 2 px per tick, while a diagonal one steps
			// round(2 * 0.707) = 1 px on each axis.
			double dcomp = 1;
			if (vx != 0 && vy != 0) {
				dcomp = 0.70710678; // we are moving in 2D
									// -> correct speeding
			}
			vx = (int) Math.round(metric * dcomp * vx);
			vy = (int) Math.round(metric * dcomp * vy);
			mosquito.setTag(R.id.vx, vx);
			mosquito.setTag(R.id.vy, vy);
			mosquito.setImageResource(resource_id);
		}

		else if (pic_file_name == "red_bug") {
			mosquito.setImageResource(R.drawable.red_bug);
		}

		else if (pic_file_name == "mini_hornet") {
			do {
				vx = randnum.nextInt(3) - 1;
				vy = randnum.nextInt(3) - 1;
			} while ((vx == 0) && (vy == 0));
			if (vy == -1) {
				resource_id = R.drawable.hornet_35_33_n;
			} else if (vy == 1) {
				resource_id = R.drawable.hornet_35_33_s;
			} else if (vx == 1) {
				resource_id = R.drawable.hornet_35_33_e;
				int itmp = mosq_width;
				mosq_width = mosq_height;
				mosq_height = itmp;
			} else {
				resource_id = R.drawable.hornet_35_33_w;
				int itmp = mosq_width;
				mosq_width = mosq_height;
				mosq_height = itmp;
				mosqs_on_screen++; // count only the ones looking west
			}
			// Hornets move three times as fast: at density 1, 3 px per tick straight, round(2.12)
			// = 2 px per axis on a diagonal.
			double dcomp = 3;
			if (vx != 0 && vy != 0) {
				dcomp = 2.12132034; // we are moving in 2D
									// -> correct speeding
			}
			vx = (int) Math.round(metric * dcomp * vx);
			vy = (int) Math.round(metric * dcomp * vy);
			mosquito.setTag(R.id.vx, vx);
			mosquito.setTag(R.id.vy, vy);
			mosquito.setImageResource(resource_id);
		}

		mosquito.setOnClickListener(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				mosq_width, mosq_height);

		/*
		 * Add mosquito to the screen at a random position
		 */
		xcoord = randnum.nextInt(width - mosq_width);
		ycoord = randnum.nextInt(height - mosq_height);

		params.leftMargin = xcoord;
		params.topMargin = ycoord;
		// TOP | LEFT gravity makes the margins act as absolute offsets, which MoveMosquitos later
		// changes.
		params.gravity = Gravity.TOP | Gravity.LEFT;

		Gamearea.addView(mosquito, params);
		mosquito.setTag(R.id.birthday, new Date());

		// Type codes: "0" mosquito, "1" squashed mosquito, "2" red bug, "3" hornet. Sprites with
		// no motion get zero velocity tags here; hornets got theirs above.
		if (pic_file_name == "mosquito") {
			mosquito.setTag(R.id.alive, "1");
			mosquito.setTag(R.id.dead, "0");
			mosquito.setTag(R.id.animaltype, "0");
		} else if (pic_file_name == "zerdrueckte_muecke_50") {
			mosquito.setTag(R.id.alive, "0");
			mosquito.setTag(R.id.dead, "1");
			mosquito.setTag(R.id.animaltype, "1");
			mosquito.setTag(R.id.vx, 0);
			mosquito.setTag(R.id.vy, 0);
		} else if (pic_file_name == "red_bug") {
			mosquito.setTag(R.id.alive, "1");
			mosquito.setTag(R.id.dead, "0");
			mosquito.setTag(R.id.animaltype, "2");
			mosquito.setTag(R.id.vx, 0);
			mosquito.setTag(R.id.vy, 0);
		} else if (pic_file_name == "mini_hornet") {
			mosquito.setTag(R.id.alive, "1");
			mosquito.setTag(R.id.dead, "0");
			mosquito.setTag(R.id.animaltype, "3");
		}
		/*
		 * play a buzzing sound
		 */
		if (pic_file_name == "mosquito") {
			float volume = 1;
			mp_buzz.setVolume(volume, volume);
			mp_buzz.seekTo(0);
			mp_buzz.start();
		}
	}

	/* Remove mosquito/bug after time */
	private void RemoveMosquito() {
		Gamearea = (FrameLayout) findViewById(R.id.gamearea);
		int max_mosqs = Gamearea.getChildCount();

		int i = 0;
		while (i < max_mosqs) {
			ImageView mosquito = (ImageView) Gamearea.getChildAt(i);
			Date mosq_dob = (Date) mosquito.getTag(R.id.birthday);
			Date current_date = new Date();
			long mosq_age = current_date.getTime() - mosq_dob.getTime();
			long mosq_life_time = MAX_AGE_MOSQ;
			String dead = (String) mosquito.getTag(R.id.dead);
			if (dead == "1") {
				mosq_life_time = MAX_AGE_DEAD_MOSQ;
			}
			if (mosquito.getTag(R.id.animaltype) == "2") {
				mosq_life_time = MAX_AGE_RED_BUG;
			}
			if (mosq_age > mosq_life_time) {
				// the others slide up one place, so i stays the same
				Gamearea.removeView(mosquito);
				max_mosqs = Gamearea.getChildCount(); // update the count
				/*
				 * penalty if it ran off without having been swatted
				 */
				if (dead == "0" && time > 0 && time < 500 && mosquito
						.getTag(R.id.animaltype) == "0") {
					points -= malus;
					mosqs_on_screen--;
				}
				else if (time > 0 && time < 500 && mosquito
						.getTag(R.id.animaltype) == "3") {
					points -= hornet_malus;
					mosqs_on_screen--;
				}
			}
			else i++;
		}
	}

	/**
	 * At time 0 with hits below target the game ends. In round 2 the target is 20, so 19 hits ends
	 * the game and 20 goes on.
	 */
	private boolean check_gameover() {
		boolean over = false;
		if (time == 0 && cmosqs < mosqs) {
			gameover();
			over = true;
		}
		return over;
	}

	/**
	 * Once this runs, DecrementTime no longer reposts, so sprites freeze while the overlay and
	 * toast show.
	 */
	private void gameover() {
		mp_buzz.pause();
		ShowText("gameover");
		int current_highscore = ReadHighscores();
		String text;
		if (points > current_highscore) {
			write_new_highscores(points);
			// The server query runs off the UI thread because it does network I/O.
			Thread t = new Thread(new get_internet_highscores());
			t.start();
			text = "Congratulation: You have got a new Highscore! \n";
			text += "The previous Highscore was "
					+ Integer.toString(current_highscore) + ". ";
			text += "Your score is " + Integer.toString(points) + ". \n\n";
			text += " Your new High score is saved. \n\n";
			// The 5000 ms delay leaves the toast and game-over image visible before the next
			// activity replaces this one.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Intent GN = new Intent(TimeTrial.this,
							GetName.class);
					GN.putExtra("points", points);
					GN.putExtra("round", round);
					startActivity(GN);
					finish();
				}
			}, 5000);
		} else {
			text = "Good job. You have reached "
					+ Integer.toString(points)
					+ " points, but the current Highscore ("
					+ Integer.toString(current_highscore)
					+ ") is higher. You should do some training. \n\n";
		}
		// The default of 1 means reaching round 1 never counts as a first.
		int local_max_round = ReadRound();
		if (round > local_max_round) {
			write_new_round(round);
			text += "Congratulation: You have reached this round for the first time! \n";
		}

		System.out.println(text);
		Toast t = Toast.makeText(getApplicationContext(), text,
				Toast.LENGTH_LONG);
		t.show();

		/* Launch highscore screen and set the intent's data. */
		if (points <= current_highscore) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Intent HI = new Intent(TimeTrial.this,
							Highscores.class);
					HI.putExtra("points", points);
					HI.putExtra("round", round);
					startActivity(HI);
					finish();
				}
			}, 5000);
		}
	}

	/* Write local highscore */
	private void write_new_highscores(int points) {
		SharedPreferences pref = getSharedPreferences("MosquitoHS",
				MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putInt("MosquitoHSVALUE", points);
		editor.commit();
	}

	/* Read local highscore */
	public int ReadHighscores() {
		SharedPreferences pref = getSharedPreferences("MosquitoHS",
				MODE_PRIVATE);
		// With the default 0, the first game with positive points sets a record.
		return pref.getInt("MosquitoHSVALUE", 0); // 0 is the default value
	}

	/* Read highest reached round */
	public int ReadRound() {
		SharedPreferences pref = getSharedPreferences("MosquitoRound",
				MODE_PRIVATE);
		return pref.getInt("MosquitoRoundVALUE", 1); // 1 is the default value
	}

	/* Write highest reached round */
	private void write_new_round(int round) {
		SharedPreferences pref = getSharedPreferences("MosquitoRound",
				MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putInt("MosquitoRoundVALUE", round);
		editor.commit();
	}

	/* Restart game button */
	public void RestartGame(View v) {
		handler.removeCallbacks(this);
		((FrameLayout) findViewById(R.id.gamearea)).removeAllViews();
		getIntent().removeExtra("continue");
		StartGame();
	}

	/* Check if a round is finished (no time left) */
	private boolean check_round_finished() {
		boolean finished;
		if (time == 0) {
			finished = true;
			StartRound();
		} else {
			finished = false;
		}
		return finished;
	}

	/* Decrease the time by one slice */
	private void DecrementTime() {
		time--;
		float randomnumber = randnum.nextFloat();
		// Expected spawns per tick: round 1 has 10 * 1.5 / 600 = 0.025, about 15 mosquitoes per
		// round. At round 50 (500) it is 1.25, so one spawns every tick plus a second with chance
		// 0.25.
		double probability = 1.5 * mosqs / TIME_SLICES;

		if (probability > 1) {
			ShowMosquito(fn_mosquito);
			if (randomnumber < probability - 1) {
				ShowMosquito(fn_mosquito);
			}
		} else {
			if (randomnumber < probability) {
				ShowMosquito(fn_mosquito);
			}
		}

		// All rolls share one random number. When probability is at most 1, a red bug appears only
		// on ticks that also spawn a mosquito. The hornet band between p/4 and p/3 never overlaps
		// the red bug band below p/5.
		if (randomnumber < probability / 5) {
			ShowMosquito(fn_red_bug);
		}

		if (randomnumber < probability / 3 && randomnumber > probability / 4) {
			ShowMosquito(fn_mini_hornet);
		}

		// Time was already decremented, so the tick that reaches 0 still spawns, ages and moves
		// sprites before the end checks.
		RemoveMosquito();
		MoveMosquitos();
		RefreshScreen();
		if (!check_gameover()) {
			if (!check_round_finished()) {
				// Reposts only when neither the game nor the round ended.
				handler.postDelayed(this, INTERVALL);
			}
		}
	}

	/*
	 * Move all living mosquitoes and hornets according to their speeds vx
	 * and vy
	 */
	private void MoveMosquitos() {
		Gamearea = (FrameLayout) findViewById(R.id.gamearea);
		int max_mosqs = Gamearea.getChildCount();

		for (int i = 0; i < max_mosqs; i++) {
			ImageView mosquito = (ImageView) Gamearea.getChildAt(i);
			String alive = (String) mosquito.getTag(R.id.alive);
			String dead = (String) mosquito.getTag(R.id.dead);
			String animal_type = (String) mosquito.getTag(R.id.animaltype);
			if (alive == "1" && dead == "0"
				&& (animal_type == "0" || animal_type == "3")) {
				int vx = (Integer) mosquito.getTag(R.id.vx);
				int vy = (Integer) mosquito.getTag(R.id.vy);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mosquito
						.getLayoutParams();
				params.leftMargin += vx;
				params.topMargin += vy;
				mosquito.setLayoutParams(params);
			}
		}
	}

	/* Update rounds and points */
	private void RefreshScreen() {
		TextView tvPoints = (TextView) findViewById(R.id.points);
		String tmp = getString(R.string.Spoints) + "\n"
				+ Integer.toString(points);
		tvPoints.setText(tmp);

		TextView tvRound = (TextView) findViewById(R.id.round);
		tmp = getString(R.string.Sround) + "\n" + Integer.toString(round);
		tvRound.setText(tmp);

		TextView tvhits = (TextView) findViewById(R.id.hits);
		tmp = Integer.toString(cmosqs) + "/" + mosqs + " ";
		tmp += getString(R.string.hits);
		tmp += " ";
		tvhits.setText(tmp);

		TextView tvremtime = (TextView) findViewById(R.id.time);
		tmp = Integer.toString(time / 10) + " s ";
		tvremtime.setText(tmp);

		FrameLayout flHits = (FrameLayout) findViewById(R.id.bar_hits);
		FrameLayout flTime = (FrameLayout) findViewById(R.id.bar_time);
		// The hit bar is at most 0.8 * 300 = 240 dp; min caps it once hits pass the target. At
		// density 2 with 5 of 10 hits it is 240 px.
		metric = getResources().getDisplayMetrics().density;

		ViewGroup.LayoutParams lpHits = flHits.getLayoutParams();
		lpHits.width = Math.round(metric * 0.8f * 300 * Math.min(cmosqs, mosqs)
				/ mosqs);

		ViewGroup.LayoutParams lpTime = flTime.getLayoutParams();
		// The time bar shrinks linearly: at density 2, time 300 of 600 gives 240 px.
		lpTime.width = Math.round(metric * 0.8f * time * 300 / TIME_SLICES);
	}

	/**
	 * Reports the stored local highscore to a server and stores the global highscore and name it
	 * returns.
	 */
	private class get_internet_highscores implements Runnable {
		public get_internet_highscores() {
		}

		public void run() {

			SharedPreferences pref = getSharedPreferences("MosquitoHS",
					MODE_PRIVATE);
			int local_HS = pref.getInt("MosquitoHSVALUE", 0);
			String local_HS_Name = pref.getString("MosquitoHSuser", "anonymous");

			HttpClient client = new DefaultHttpClient();

			// The base address comes from the "highscore.server" system property with a built-in
			// fallback; the name is URI-encoded.
			String url = System.getProperty("highscore.server", "http://mosquito-scores.example") + "/mosquito_highscores.php?mrname="
					+ Uri.encode(local_HS_Name) + "&mrpoints=" + local_HS + "&mrround=0";
			Log.i("Serverresponse", "Using URL" + url);

			HttpGet request;
			try {
				request = new HttpGet(url);

				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();

				InputStreamReader isr = new InputStreamReader(
						entity.getContent(), "UTF8");
				int c = isr.read();
				String serverresponse = "";
				String ghighscorestring = "";
				// Text before the first comma becomes the name. Each comma flips the sign, so
				// digits after odd-numbered commas, minus commas and spaces, form the score. For
				// "abc,1200,5" the name is "abc" and the score is "1200".
				int pointsection = -1; // set negative; turns positive at first
										// comma
				String komma = ",";
				String whitespace = " ";
				String GHName = "";
				boolean pointsection_reached = false;
				while (c > 0) {
					serverresponse += ((char) c);
					if ((char) c == komma.charAt(0)) {
						pointsection *= -1;
						pointsection_reached = true;
					}
					if ((pointsection == -1)
							&& (char) c != komma.charAt(0)
							&& (pointsection_reached == false)) {
						GHName += ((char) c);
					}
					c = isr.read();
					if ((pointsection == 1) && c > 0 && (char) c != komma.charAt(0)
							&& (char) c != whitespace.charAt(0))
						ghighscorestring += ((char) c);
				}
				Log.i("Serverresponse", serverresponse);
				Log.i("Global_Highscore", ghighscorestring);
				String text = "GHighScoreString: " + ghighscorestring;
				Log.i("Global_Highscore_String", text);
				// An empty or non-numeric score throws NumberFormatException, caught below, so
				// nothing is stored.
				int ghighscore = Integer.parseInt(ghighscorestring);
				text = Integer.toString(ghighscore);
				Log.i("Global_Highscore_value", text);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("MosquitoGHSVALUE", ghighscore);
				editor.commit();
				Log.i("Global_Highscore_Name", GHName);
				// Needs the second commit below to persist the name.
				editor.putString("MosquitoGHSName", GHName);
				editor.commit();

			} catch (IOException e) {
				Log.e("[GET REQUEST]", "Network exception", e);
				e.printStackTrace();
			} catch (NumberFormatException e) {
				Log.e("Global_Highscore", "No points in the server's response", e);
			}
			// Runs after the caught exceptions too, closing the client's connections.
			client.getConnectionManager().shutdown();
		}
	}

}
