/*
 * Main menu screen that routes each button to another activity. The first button uses the activity
 * itself as listener and starts TimeTrial without extras, while the second starts TimeTrial with
 * the extra continue set to 1. The arcade, high-score and help buttons each open their screen with
 * no extras.
 */
package com.elnerel.mosquito;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Menu extends Activity implements View.OnClickListener  {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_title);
        TextView TVtimetrial = (TextView) findViewById(R.id.button1);
        TVtimetrial.setOnClickListener(this);               
        // continue Button
        	TextView BCTT = (TextView) findViewById(R.id.button2);
        	BCTT.setOnClickListener(new View.OnClickListener() {
        	    public void onClick(View view) {
        	        // Menu.this is needed because inside the anonymous listener this refers to the
        	        // listener, not to a Context.
        	        Intent mainIntent = new Intent(Menu.this, TimeTrial.class);
        	        mainIntent.putExtra("continue",1);
        	        Menu.this.startActivity(mainIntent);
        	    }
        	});
    
     // Arcade Button
        	TextView Barcade = (TextView) findViewById(R.id.buttonArcade);
        	Barcade.setOnClickListener(new View.OnClickListener() {
        	    public void onClick(View view) {
        	        Intent mainIntent = new Intent(Menu.this, Arcade.class);
        	            Menu.this.startActivity(mainIntent);
        	    }
        	});
     // Highscore Button
        	
        	TextView Bhighscores = (TextView) findViewById(R.id.buttonHighscores);
        	Bhighscores.setOnClickListener(new View.OnClickListener() {
           	    public void onClick(View view) {
           	        // Started without extras, so Highscores shows the stored scores with the
           	        // incoming points taken as 0.
           	        Intent mainIntent = new Intent(Menu.this, Highscores.class);
           	     Menu.this.startActivity(mainIntent);
           	    }
        	});
     // Help Button
        	TextView Bhelp = (TextView) findViewById(R.id.buttonHelp);
        	Bhelp.setOnClickListener(new View.OnClickListener() {
            	    public void onClick(View view) {
            	        Intent mainIntent = new Intent(Menu.this, Help.class);
            	     Menu.this.startActivity(mainIntent);
            	    }
        	});
	}
	
    
    /**
     * Handles only button1, the one view registered with this activity as its listener in
     * onCreate.
     */
    public void onClick(View v) {
        Intent TT = new Intent(this, TimeTrial.class );    
        startActivity(TT);
    }  

}
