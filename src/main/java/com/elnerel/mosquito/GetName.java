/*
 * Collects the player's nickname after a game: the points and round passed in by the caller (0
 * when absent) are held until Submit is tapped, then forwarded with the typed name to Highscores.
 */
package com.elnerel.mosquito;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class GetName extends Activity implements View.OnClickListener{
	int points = 0;
	int round = 0;
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 points = getIntent().getIntExtra("points", 0);
		 round = getIntent().getIntExtra("round", 0);
		setContentView(R.layout.getname);
		TextView TVSubmit = (TextView) findViewById(R.id.Submit);
		TVSubmit.setOnClickListener(this);
	}
	
	/**
	 * The field is read at tap time, so an empty field sends an empty string as the name.
	 */
	public void onClick(View v) {
        EditText ETnick_name =(EditText) findViewById(R.id.ETname);
        String nick_name = ETnick_name.getText().toString();

	    Intent HI = new Intent(this, Highscores.class );
	    HI.putExtra("nick_name", nick_name);
	    HI.putExtra("points", points);
	    HI.putExtra("round", round);
	    startActivity(HI);
	}
}
