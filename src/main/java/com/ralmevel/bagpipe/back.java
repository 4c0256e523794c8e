/*
 * Settings and links screen: a check box toggles the auto-blow option, storing "YES" or "NO" both
 * in the private preferences file under AUTOBLOW and in the static BagPipe.auto_blow field, while
 * each row opens a web page or store listing. Every link handler first asks the BagPipe
 * application object whether the device is connected and shows the noweb toast otherwise. The
 * store links try a market: URI and fall back to the Play web page when no app handles it. The
 * back button just finishes the activity.
 */
package com.ralmevel.bagpipe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class back extends Activity {

	Button btn_bck;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.back);

		// The cast relies on the manifest declaring BagPipe as the application class; otherwise it
		// throws ClassCastException.
		final BagPipe globali = ((BagPipe) getApplicationContext());
		final Context ctx = getBaseContext();

		btn_bck = (Button) findViewById(R.id.back);

		final CheckBox setAuto = (CheckBox) findViewById(R.id.toggleset);
		setAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String value;
				if (setAuto.isChecked())
					value = "YES";
				else
					value = "NO";
				
				// salva le preferenze
				SharedPreferences settings;
				SharedPreferences.Editor editor;
				settings = getSharedPreferences("BP_PREFS_FILE", Activity.MODE_PRIVATE);
				editor = settings.edit();
				editor.putString("AUTOBLOW", value);
				// commit writes the preference synchronously before the static field is updated,
				// so the stored value and BagPipe.auto_blow agree after each toggle.
				editor.commit();
				BagPipe.auto_blow = value;
			}
		});
		// Because the listener is already attached, this initial setChecked runs the callback
		// whenever it changes the box state, rewriting the same value to preferences. Any value
		// other than "NO" counts as checked.
		if (BagPipe.auto_blow.equals("NO"))
			setAuto.setChecked(false);
		else
			setAuto.setChecked(true);	

		btn_bck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});


		RelativeLayout btnHelp = (RelativeLayout) findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same gate as every link row: with no connection nothing is launched and the
				// noweb string is toasted.
				if (globali.isDeviceConnected(getBaseContext())){
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example/dev/zampogna/HelpDroid/help.php"));
					startActivity(myIntent);
				}
				else
					Toast.makeText(getApplicationContext(), ctx.getString(R.string.noweb), Toast.LENGTH_LONG).show();

			}
		});

		RelativeLayout btnWiki = (RelativeLayout) findViewById(R.id.btnWiki);
		btnWiki.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (globali.isDeviceConnected(getBaseContext())){
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.urlWiki)));
					startActivity(myIntent);
				}				
				else
					Toast.makeText(getApplicationContext(), ctx.getString(R.string.noweb), Toast.LENGTH_LONG).show();
			}
		});
		
		
		RelativeLayout btnSupport = (RelativeLayout) findViewById(R.id.btnSupport);
		btnSupport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (globali.isDeviceConnected(getBaseContext())){
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.urlSupport)));
					startActivity(myIntent);
				}
				else
					Toast.makeText(getApplicationContext(), ctx.getString(R.string.noweb), Toast.LENGTH_LONG).show();

			}
		});
		
		RelativeLayout btnRate = (RelativeLayout) findViewById(R.id.btnRate);
		btnRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (globali.isDeviceConnected(getBaseContext())){
					// market: URIs are handled by the store app; if none is installed
					// startActivity throws ActivityNotFoundException and the same package is
					// opened on the Play website instead.
					Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(goToMarket);
					} 
					catch (ActivityNotFoundException e) {
						startActivity( new Intent(Intent.ACTION_VIEW, 
								Uri.parse("http://play.google.com/store/apps/details?id=" + ctx.getPackageName())));
					}
				}
				else
					Toast.makeText(getApplicationContext(), ctx.getString(R.string.noweb), Toast.LENGTH_LONG).show();
					
			}
		});
		
		RelativeLayout btnSite = (RelativeLayout) findViewById(R.id.btnSite);
		btnSite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (globali.isDeviceConnected(getBaseContext())){
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example/"));
					startActivity(myIntent);
				}
				else
					Toast.makeText(getApplicationContext(), ctx.getString(R.string.noweb), Toast.LENGTH_LONG).show();

			}
		});

		RelativeLayout btnApps = (RelativeLayout) findViewById(R.id.btnApps);
		btnApps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (globali.isDeviceConnected(getBaseContext())){
					// Searches the store by publisher name, with the same web fallback as the rate
					// button.
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example%20Publisher"));
					try {
						startActivity(myIntent);
					}
					catch (ActivityNotFoundException e) { //senza lo store apro la pagina web
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example%20Publisher")));
					}
				}				
				else
					Toast.makeText(getApplicationContext(), ctx.getString(R.string.noweb), Toast.LENGTH_LONG).show();
			}
		});


	}
}
