/*
 * Shows the game's rules by setting the help layout as the activity's content.
 */
package com.elnerel.mosquito;

import android.app.Activity;
import android.os.Bundle;

public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
