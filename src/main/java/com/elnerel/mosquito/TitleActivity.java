/*
 * Splash screen that starts the app. It launches a background thread that uploads the local high
 * score and downloads the global one, then shows a full-screen splash and after 5000 ms opens Menu
 * and finishes itself so Back does not return to the splash. The thread shares the MosquitoHS
 * preferences with Highscores, writing the global score and holder name that screen later reads.
 */
package com.elnerel.mosquito;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TitleActivity extends Activity implements View.OnClickListener {

	
	
	// onCreate() will automatically be triggered at the start of the activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread t = new Thread(new get_internet_highscores());
		t.start(); //run Thread to get new highscore
		// Window features must be requested before setContentView; this order keeps that rule.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		
		// Wait a few seconds before moving onto the main activity
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Wait 5 seconds before finishing splash and launching main activity
				// The following code will execute after the 5 seconds.
				Intent mainIntent = new Intent(TitleActivity.this, Menu.class);
				TitleActivity.this.startActivity(mainIntent);
				TitleActivity.this.finish();
			}
		}, 5000);
	}
	  public void onClick(View v) {
	        Intent TT = new Intent(this, TimeTrial.class );    
	        startActivity(TT);
	    } 
	  
	private class get_internet_highscores implements Runnable  { 
		
		public get_internet_highscores() {
		}
		
		public void run() {
		
		SharedPreferences pref = getSharedPreferences("MosquitoHS", MODE_PRIVATE);
	    int local_HS = pref.getInt("MosquitoHSVALUE", 0);
	    String local_HS_Name = pref.getString("MosquitoHSuser", "anonymous"); 
	    
		HttpClient client = new DefaultHttpClient();
		// The local name is URL-encoded, while the points go in as a plain integer and the round
		// is always sent as 0.
		String url = System.getProperty("highscore.server", "http://scores.example") + "/mosquito_highscores.php?mrname="+Uri.encode(local_HS_Name)+"&mrpoints="+local_HS+"&mrround=0";
		Log.i("Serverresponse","Using URL" + url);
		try {
		  HttpGet request = new HttpGet(url);
		  HttpResponse response = client.execute(request);
		  HttpEntity entity = response.getEntity();
		  
		  InputStreamReader isr = new InputStreamReader(entity.getContent(),"UTF8");

		  int c = isr.read();
		  String serverresponse ="";
		  String ghighscorestring = "";
		  int pointsection = -1;
		  int pointsection_reached = 0;
		  char komma[] = new char [1];
		  komma[0] =',';
		  char whitespace[] = new char [1];
		  whitespace[0] =' ';
		  String GHName = "";
		  // name comes before the first comma, points after it
		  while (c >0 ){
			  serverresponse += (char)c;
			  if ((char)c == komma[0]){
				  pointsection = pointsection*(-1);
				  pointsection_reached = 1;
			  }
			  if (pointsection == (-1) && ((char)c != komma[0])
					  && pointsection_reached == 0) {
				  GHName += (char)c;
			  } 
			  c = isr.read(); 
			  // The check uses the character just read, so the one right after a comma is already
			  // judged with the flipped sign.
			  if ((pointsection == 1) && c > 0 && ((char)c != komma[0]) 
					  && ((char)c != whitespace[0])
					  ){
				  ghighscorestring += (char)c;
			  }
		  }
		  Log.i("Serverresponse",serverresponse);
		  Log.i("Global_Highscore",ghighscorestring);
		  String text = "GHighScoreString: " + ghighscorestring;
		  Log.i("Global_Highscore_String",text);
		  // Any other character in the score part, such as a trailing newline, or a reply with no
		  // comma leaves a string parseInt rejects, and nothing is stored.
		  int ghighscore =  Integer.parseInt(ghighscorestring);
		  text  = Integer.toString(ghighscore);
		  Log.i("Global_Highscore_value",text);
		  
		  // The value is committed before the name, so a reader between the two commits can see
		  // the new score with the old holder.
		  SharedPreferences.Editor editor = pref.edit();
      	
          editor.putInt("MosquitoGHSVALUE", ghighscore);
          editor.commit();
          Log.i("Global_Highscore_Name",GHName);
          editor.putString("MosquitoGHSName", GHName);
          editor.commit();
		}
		catch (IOException e){
		  Log.e("[GET REQUEST]", "Network exception", e);
		  e.printStackTrace();
		}		
		catch (NumberFormatException e){
		  Log.e("Global_Highscore", "No points in the server's response", e);
		}
		client.getConnectionManager().shutdown();
		
	}
	}
}
