/*
 * Builds the result text shown after a game or from the menu. It compares the incoming points with
 * the local high score and with the global one, both read from the MosquitoHS preferences; the
 * global value and holder name are written there by TitleActivity's background download. When the
 * local score is met or beaten, the incoming name becomes the stored local holder. Tapping the
 * BTMM view opens Menu.
 */
package com.elnerel.mosquito;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class Highscores extends Activity implements View.OnClickListener {
	String name  ="";
	String lname ="";
	String iname  ="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highscores);
		int highscore = ReadHighscores();
		ReadRound();
		
		lname = ReadHSname(); // HighScoreName
		iname = "mosquitodev";
		//start checking current highscore
		int points = getIntent().getIntExtra("points", 0);
		int round = getIntent().getIntExtra("round", 0);
		name = getIntent().getStringExtra("nick_name");
		Log.i("Got intents: ", points + " " + round + " " + name);

		
		String text ="";
		
		// Points info
		if(points > 0){
			text = text + getString(R.string.points_text1) + " " + points + " " + getString(R.string.points_text2) + " "+ "\n\n";
		}
		
		// results
		if (points >= highscore) {
			Log.i("info",text);
			text +=getString(R.string.LHSText) + "\n" + "\n"; //New HighScore
			SharedPreferences pref = getSharedPreferences("MosquitoHS", MODE_PRIVATE);
		    SharedPreferences.Editor editor = pref.edit();
		    //save player name
        	editor.putString("MosquitoHSuser", name);
        	editor.commit();
	        
	        lname = name;
		}
		
    	//get global
		SharedPreferences pref = getSharedPreferences("MosquitoHS", MODE_PRIVATE);
	    int ghighscore = pref.getInt("MosquitoGHSVALUE", 0);
	    iname = pref.getString("MosquitoGHSName", "anonymous");
		// Beating or tying the global score picks the GHSText/PGR wording; otherwise HSText/GR
		// lists the local and global results on separate lines.
		if (points >= ghighscore) {
			Log.i("info",text);
			text += 	" " + getString(R.string.GHSText) + Integer.toString(highscore)+ " " + getString(R.string.by) + " " + lname + getString(R.string.PGR) + " "  + Integer.toString(ghighscore) + " " + getString(R.string.by) + " " + iname;
		}
		else {
			text += 	" " + getString(R.string.HSText) + Integer.toString(highscore)+ " " + getString(R.string.by) + " " + lname + "\n "+ getString(R.string.GR)+" " + Integer.toString(ghighscore)+ " " + getString(R.string.by) + " " + iname;
		}
		TextView tvhighscores = (TextView) findViewById(R.id.TVhighscores);
		tvhighscores.setText( text);
		
		// Back to Menu
				
			TextView BMenu = (TextView) findViewById(R.id.BTMM); 
	       	BMenu.setOnClickListener(this);               
	}

	 public int ReadHighscores( ) {
	 	SharedPreferences pref = getSharedPreferences("MosquitoHS", MODE_PRIVATE);
		 return pref.getInt("MosquitoHSVALUE", 0);
		}
	 public String ReadHSname( ) {
		 	SharedPreferences pref = getSharedPreferences("MosquitoHS", MODE_PRIVATE);
			 return pref.getString("MosquitoHSuser", "Anonymous");
			}
	 public int ReadRound() {
		 	SharedPreferences pref = getSharedPreferences("MosquitoRound", MODE_PRIVATE);
			 return pref.getInt("MosquitoRoundVALUE", 1);
	 }
	public void onClick(View v) {
	    Intent mainIntent = new Intent(this, Menu.class );    
	    startActivity(mainIntent);
	}
}
