package com.ralmevel.bagpipe;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BagPipe extends Application {

	// impostazioni salvate in BP_PREFS_FILE ("YES" oppure "NO")
	public static String auto_blow = "NO";
	public static String NoBanner = "NO";

	// canzone scelta: titolo, note (una stringa per battuta) e secondi per battuta
	public static String titolo = "";
	public static String[] str_canzone;
	public static float beat = 1;

	//carica le preferenze salvate
	public void First_Load()
	{
		SharedPreferences settings = getSharedPreferences("BP_PREFS_FILE", Activity.MODE_PRIVATE);
		auto_blow = settings.getString("AUTOBLOW", "NO");
		NoBanner = settings.getString("NoBanner", "NO");
	}

	//vero se c'è una connessione a internet
	public boolean isDeviceConnected(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
