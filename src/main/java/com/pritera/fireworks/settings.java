/*
 * Shows the settings screen: three pairs of radio buttons display and set MyApp's sound,
 * background and auto flags, which the game panel reads while running and saves when it pauses.
 * Other buttons open app store pages, share a store link, or leave to the home screen, and a
 * failure to start a view intent shows a "No Network" dialog. onCreate also starts a background
 * thread that fetches a short text over HTTP. On the UI thread, that text becomes the label, tint
 * and link of a pulsing promo button, which is hidden if the text cannot be parsed or the link is
 * not http or https.
 */
package com.pritera.fireworks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.RadioButton;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class settings extends Activity {
	MyApp myapp;
	RadioButton sOn;
	RadioButton sOff;
	RadioButton bOn;
	RadioButton bOff;
	RadioButton aOn;
	RadioButton aOff;
	Button proButton;
	/** Called when the activity is first created. */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Remove the title bar from the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The layout must be set before the findViewById calls below can return its buttons.
		setContentView(R.layout.settings);

		sOn = (RadioButton) findViewById(R.id.sOn);
		sOff = (RadioButton) findViewById(R.id.sOff);
		bOn = (RadioButton) findViewById(R.id.bOn);
		bOff = (RadioButton) findViewById(R.id.bOff);
		aOn = (RadioButton) findViewById(R.id.aOn);
		aOff = (RadioButton) findViewById(R.id.aOff);

		//sound check box
		if (MyApp.soundOn) {
			// Both buttons of each pair are set explicitly so that exactly one of them shows as
			// checked; the click handlers keep the same rule.
			sOn.setChecked(true);
			sOff.setChecked(false);
		}
		else
		{
			sOn.setChecked(false);
			sOff.setChecked(true);
		}

		//background check box
		if (MyApp.backOn) {
			bOn.setChecked(true);
			bOff.setChecked(false);
		}
		else
		{
			bOn.setChecked(false);
			bOff.setChecked(true);
		}
		
		//auto check box
		if (MyApp.autoOn) {
			aOn.setChecked(true);
			aOff.setChecked(false);
		}
		else
		{
			aOn.setChecked(false);
			aOff.setChecked(true);
		}
		
		proButton = (Button) findViewById(R.id.proButton);

		// The pro version hides the upgrade button.
		if (MyApp.proVersion) {
			proButton.setVisibility(View.GONE);
		}




		// The fetch runs off the UI thread because Android does not allow network access on the
		// main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {

			
				boolean success = false;
				
				try {
					myAdButton = (Button) findViewById(R.id.myAd);
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					int timeoutConnection = 500;
					// With 500 ms connect and read timeouts the fetch fails fast when offline. Any
					// exception leaves success false, and the promo button stays as laid out.
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT)
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 500;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					HttpClient httpClient = new DefaultHttpClient(httpParameters);
				    HttpPost httpPost = new HttpPost("http://www.starlightapps.example/myad.txt");
				    HttpResponse response = httpClient.execute(httpPost);
				    myAdText = EntityUtils.toString(response.getEntity());
				    success = true;
				}
				 catch (Exception e)
				    {
				        success = false;
				    }
				
				if (success){
				// Button changes are posted back to the UI thread.
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                
		            	// text format: label^colour^url
		            	try
		            	{
		            		// For a text such as "Go^FF0000^" followed by a link, the label
		            		// becomes "Go" and the tint "#FF0000". With no "^", indexOf gives -1,
		            		// so substring throws and the catch hides the button.
		            		int index1 = myAdText.indexOf("^");
		            		myAdButton.setText(myAdText.substring(0, index1));
		            		myAdText = myAdText.substring(index1+1, myAdText.length());
		            		index1 = myAdText.indexOf("^");
		            		// MULTIPLY tints the existing background drawable; an unparsable
		            		// colour makes parseColor throw, which also hides the button.
		            		myAdButton.getBackground().setColorFilter(Color.parseColor("#"+myAdText.substring(0, index1)), PorterDuff.Mode.MULTIPLY);
		            		myAdButton.setTypeface(null, Typeface.BOLD);
		            		myAdButton.setTextScaleX(1.5f);
		            		
		            		// Alpha pulses from 1.0 to 0.3 over 700 ms and reverses forever.
		            		Animation anim = new AlphaAnimation(1.0f, 0.3f);
		            		anim.setDuration(700);
		            		anim.setInterpolator(new LinearInterpolator());
		            		anim.setRepeatCount(Animation.INFINITE);
		            		anim.setRepeatMode(Animation.REVERSE);
		            		myAdButton.startAnimation(anim);
		            		String adUrl = myAdText.substring(index1+1, myAdText.length()).trim();
		            		// A link that is not http or https throws into the catch, so the
		            		// button is hidden and myAdURL is left unchanged.
		            		if (!isWebUrl(adUrl)) {
		            			throw new IllegalArgumentException("unsupported link");
		            		}
		            		myAdURL = adUrl;
		            	}
		            	catch(Exception ef)
		            	{
		            		myAdButton.setVisibility(View.GONE);
		            	}

		            	
		            }
		        });		
				}
			}

			}).start();		
	
	} //END OF ON CREATE
	
	
	
	Button myAdButton;
	static  String myAdText;
	/**
	 * Target of the promo button until a fetched link passes the check and replaces it.
	 */
	static  String myAdURL = "https://play.google.com/store/apps/details?id=com.pritera.alienSwarm3D";

	/**
	 * The scheme is compared case-insensitively. Text with no scheme gives null and is rejected.
	 */
	private static boolean isWebUrl(String url) {
		String scheme = Uri.parse(url.trim()).getScheme();
		return scheme != null
				&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	
	
	/**
	 * If no activity can open the link, the exception is caught and the dialog is shown instead.
	 */
	public void onClickMyAd(View view) {
		try {
			Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(myAdURL));
			startActivity(viewIntent);
		} catch (Exception e) {
			noNetwork();
		}

	}
		
	
	/**
	 * Closes this screen and then sends the user to the home screen, in a new task; a failure to
	 * launch home is ignored.
	 */
	public void onClickExit(View view) {
		super.finish();
		try {

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		} catch (Exception e) {

		}
	
	}

	public void noNetwork() {
		new AlertDialog.Builder(this)
				.setTitle("No Network")
				.setMessage(
						"Sorry cannot compete action, no internet access at this time.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Closes only this screen, returning to the game, whose onResume restarts rendering.
	 */
	public void onClickB(View view) {
		super.finish();
	}

	/**
	 * amazonVersion picks which store's listing opens; the Amazon link carries this app's package
	 * name.
	 */
	public void onClickMore(View view) 
	{
		
		 if (MyApp.amazonVersion)
		 {
		    try
		    {
		    	Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" +getBaseContext().getPackageName()+ "&showAll=1" ));
		    	startActivity(viewIntent);
		    }
		    catch(Exception e) {
		    	noNetwork();
		    }
		 }
		 else
		 {
		    try
		    {
		    	Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/developer?id=StarlightApps" ));
		    	
		    	startActivity(viewIntent);
		    }
		    catch(Exception e) {

		    	noNetwork();
		    }	
		 }
		
	}

	public void onClickWeb(View view) {
		try {
			Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.starlightapps.example"));
			startActivity(viewIntent);
		} catch (Exception e) {
			noNetwork();
		}

	}

	/**
	 * Offers a chooser to share a text line with the store link that matches amazonVersion.
	 */
	public void onClickShare(View view) 
	{
		
		 if (MyApp.amazonVersion)
		 {
		    	Intent shareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent
						.putExtra(
								android.content.Intent.EXTRA_TEXT,
								"Fireworks by StarlightApps :- http://www.amazon.com/gp/mas/dl/android?p=com.pritera.fireworks");
				startActivity(Intent.createChooser(shareIntent, "Share with "));
		 }
		 else
		 {	
			Intent shareIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent
					.putExtra(
							android.content.Intent.EXTRA_TEXT,
							"Fireworks by StarlightApps :- https://play.google.com/store/apps/details?id=com.pritera.fireworks");
			startActivity(Intent.createChooser(shareIntent, "Share with "));

  
		 }
		
	}

	/**
	 * Opens the pro app's page in the store chosen by amazonVersion.
	 */
	public void onClickPro(View view) 
	{
		
		
		if (MyApp.amazonVersion)
		 {
		    try
		    {
		    	
		    	Intent viewIntent = new Intent(
						"android.intent.action.VIEW",
						Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.pritera.fireworksPro"));
				startActivity(viewIntent);
		    }
		    catch(Exception e) {
		    	noNetwork();
		    }
		 }
		 else
		 {  
		    try
		    {
				Intent viewIntent = new Intent(
						"android.intent.action.VIEW",
						Uri.parse("https://play.google.com/store/apps/details?id=com.pritera.fireworksPro"));
				startActivity(viewIntent);
		    }
		    catch(Exception e) {
		    	noNetwork();
		    }	
		 }
		
		
	}

	/**
	 * The flag changes at once and the game uses it on its next burst. It is written to
	 * preferences only when the game panel next pauses.
	 */
	public void onClickSoundOn(View view) 
	{
		MyApp.soundOn = true;
		sOn.setChecked(true);
		sOff.setChecked(false);		
	}
	public void onClickSoundOff(View view) 
	{
		MyApp.soundOn = false;
		sOn.setChecked(false);
		sOff.setChecked(true);		
	}
	
	/**
	 * Auto mode is read by the game panel on every physics tick.
	 */
	public void onClickAutoOn(View view) 
	{	
		MyApp.autoOn = true;
		aOn.setChecked(true);
		aOff.setChecked(false);		
	}
	public void onClickAutoOff(View view) 
	{
		MyApp.autoOn = false;
		aOn.setChecked(false);
		aOff.setChecked(true);		
	}

	/**
	 * The background flag is read by the game panel on every draw.
	 */
	public void onClickBackOn(View view) 
	{
		MyApp.backOn = true;
		bOn.setChecked(true);
		bOff.setChecked(false);		
	}
	public void onClickBackOff(View view) 
	{
		MyApp.backOn = false;
		bOn.setChecked(false);
		bOff.setChecked(true);		
	}
	
}
