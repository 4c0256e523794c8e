/*
 * Runs a touch-played bagpipe screen: nine image areas act as finger holes, each starting or
 * pausing its own looping MediaPlayer, while a tenth player at index 0 runs whenever there is air
 * or auto play is on. In manual mode a background thread polls the microphone every 250 ms to fill
 * or drain contenitore_aria. A second thread ticks every BagPipe.beat seconds to step through
 * BagPipe.str_canzone and move a marker over the next hole. Both threads only post codes to
 * BagPipeHandler, which does the view work on the main thread. A billing service connection checks
 * whether the ad-free product is owned, then hides the banner and stores the flag if it is.
 */
package com.ralmevel.bagpipe;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class main extends ActionBarActivity implements View.OnTouchListener  {

	public RelativeLayout AreaApp;

	/**
	 * Screen-dim wake lock taken in onResume and released in onPause; the two calls must stay
	 * paired, because each release needs an earlier acquire.
	 */
	protected PowerManager.WakeLock mWakeLock;
	

	//con questo saprò se la vista principale è giù attiva
	boolean Vista_Attiva; 
	
	/**
	 * Set and cleared only inside synchronized blocks on the activity in onResume, onPause and the
	 * polling thread; null means no microphone, which the probe reads as zero loudness.
	 */
	private MediaRecorder mRecorder = null;

	

	//vedo quanto "aria" c'è nei contenitore musicale
	


		
	//autoblow ===================
	
	volatile long contenitore_aria; // scritto dal thread che sonda il microfono e dalla vista

	/**
	 * The nine finger-hole areas: area_suonoN is hit-tested in AzioneTouch, maps to SU_NOTA index
	 * N-1 and to media_list index N, and is the marker target for note value N in beat.
	 */
	public ImageView area_suono1;
	public ImageView area_suono2;
	public ImageView area_suono3;
	public ImageView area_suono4;
	public ImageView area_suono5;
	public ImageView area_suono6;
	public ImageView area_suono7;
	public ImageView area_suono8;
	public ImageView area_suono9;
	public ImageView led;

	/**
	 * Air bar whose height AggiornaAria sets from contenitore_aria, capped at 115; it is visible
	 * only outside auto mode.
	 */
	public RelativeLayout banda_aria;

	/**
	 * Play/stop button; its icon is switched between ic_play and ic_stop by ImpostaModalita,
	 * GestisciPlay and AzioneMenu.
	 */
	public CircleButton btnstartstop;
	public CircleButton btnstartstopTut;
	public CircleButton btn_settings;
	public CircleButton btn_songs;
	

	public RelativeLayout cornice_aria;


	public LinearLayout shadow;
	/**
	 * Hint image that beat places over the hole for the current step; every stop hides it.
	 */
	public ImageView marker;
	public RelativeLayout chanter;
	
	public RelativeLayout banner;
	AdView adView;
	private TextView lblsoffia;
	private TextView txtTitleSong;
	
	
	ArrayList<Boolean> SU_NOTA; // se i singoli dita sono su oppure giù
	/**
	 * Scratch copy rebuilt on each touch event, so it can be compared with SU_NOTA to find fingers
	 * that just arrived or just left.
	 */
	ArrayList<Boolean> SU_NOTA_TMP;
	boolean SU_STOP;
	boolean SU_STOP_TMP;
	/**
	 * Ten looping players: index 0 is the background sound and indexes 1 to 9 belong to the nine
	 * holes, so hole n in SU_NOTA uses player n+1.
	 */
	ArrayList<MediaPlayer> media_list;

	/**
	 * Loudness from the last poll, getMaxAmplitude divided by 2700; written only by the polling
	 * thread.
	 */
	float meter;
	/**
	 * Playback flag for auto mode, toggled by GestisciPlay and cleared by StoppaTutto;
	 * PossoSuonare requires it in auto mode.
	 */
	boolean isPlaying;

	/**
	 * Index into BagPipe.str_canzone of the entry beat reads next.
	 */
	int battuta;
	int nota_battuta_prec; // indice music

	//============================================

	final Handler BagPipeHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			if (msg.what==1) //se è un suono di soffiata faccio...
			{	
				AggiornaAria();
			}

			else if(msg.what==2) //se è un suono di battuta faccio... 
			{	if(!BagPipe.titolo.equals(""))
			{
				// The title is checked again because StoppaTutto can clear it between the beat
				// thread posting and this message being handled.
				beat();
			}
			}

			else if(msg.what == 3) //ACQUISTO GIà EFFETTUATO
			{
				// The flag is set in memory and persisted under BP_PREFS_FILE before the banner is
				// hidden.
				BagPipe.NoBanner="YES";

				SharedPreferences sharedPref = getSharedPreferences("BP_PREFS_FILE",Context.MODE_PRIVATE);
				SharedPreferences.Editor preferencesEditor = sharedPref.edit();
				preferencesEditor.putString("NoBanner",BagPipe.NoBanner);
				preferencesEditor.commit();

				//rimuovo le banner
				RimuoviBanner();
			}

            else if(msg.what == 4) //NON CONCLUSA OPERAZIONE
            {   
            	Log.d("APPIN", "NON CONCLUSA OPERAZIONE");
            	// Any result other than purchased state 0, errors and refunds included, persists
            	// NO; only the stored flag changes here and the banner view is left as it is.
            	BagPipe.NoBanner="NO";

    			SharedPreferences sharedPref = getSharedPreferences("BP_PREFS_FILE",Context.MODE_PRIVATE);
    			SharedPreferences.Editor preferencesEditor = sharedPref.edit();
    			preferencesEditor.putString("NoBanner",BagPipe.NoBanner);
    			preferencesEditor.commit();
            }

		}  
	};

	 /**
	  * Null until onServiceConnected and again after a disconnect.
	  */
	 IInAppBillingService mService;
	    
	    String inapp_string="bagpipenoads";
	    
	    /**
	     * Set by Acquista: true for the owned and refunded states, and the purchase flow starts
	     * only when it is false.
	     */
	    Boolean gia_acquistato=false;
	    
	    ServiceConnection mServiceConn = new ServiceConnection() {
	    	 
	        @Override
	        public void onServiceDisconnected(ComponentName name) {
	            mService = null;
	        }
	 
	        @Override
	        public void onServiceConnected(ComponentName name, 
	                IBinder service) {
	            // The purchase check needs the binder, so it runs from here rather than from
	            // onCreate.
	            mService = IInAppBillingService.Stub.asInterface(service);
	            ControllaAcquisto();
	        }
	    };

	/**
	 * Starts an endless polling thread: every 250 ms it reads the microphone, fills or drains
	 * contenitore_aria, then posts code 1 so AggiornaAria redraws. A reading above 6, an amplitude
	 * over 16200, adds 10; anything else subtracts 1 and stops at 0. One loud sample therefore
	 * keeps air above zero for ten quiet ticks, about 2.5 s.
	 */
	public void SondaSuono()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(true)
				{
					synchronized (main.this) { // onPause può liberare il microfono intanto
						// Holding the activity monitor keeps onPause from releasing the recorder
						// between the null check and getMaxAmplitude.
						meter= mRecorder==null ? 0 : (float) (mRecorder.getMaxAmplitude() / 2700.0); // senza microfono niente aria
					}
					//carica l'aria piano

					if(meter>6){contenitore_aria=contenitore_aria+10;}else{
						if(contenitore_aria<=0){contenitore_aria=0;}else{contenitore_aria--;}
					}

					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					BagPipeHandler.sendEmptyMessage(1);//richiama l'aggiorna aria
				}
			}
		}).start();	
	}

	/**
	 * Starts an endless beat thread: it sleeps BagPipe.beat seconds (1 gives 1000 ms), and while a
	 * song title is set it copies the title into txtTitleSong if the label still shows the default
	 * text, then posts code 2 so beat runs on the main thread. The delay is read again on each
	 * loop, so a new BagPipe.beat takes effect from the next tick.
	 */
	public void heartbeat()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {

				while(true){
					try {
						Thread.sleep((long) (1000*BagPipe.beat));
					} catch (InterruptedException e) {
						e.printStackTrace();}


					if(BagPipe.titolo!="")
					{
						if(txtTitleSong.getText().equals(getString(R.string.title_default)))
						{
							// The label change is posted to the UI thread because views may only
							// be changed there.
							main.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									txtTitleSong.setText(BagPipe.titolo);
								}
							});
						}
						BagPipeHandler.sendEmptyMessage(2);
					}
				}
			}
		}).start();	
	}
	/////////////////////////

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void httpsblocco()	
	{
		//consente di bypassare lettura internet in main activities
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The policy applies only to the calling thread; onCreate calls this on the main thread.
        StrictMode.setThreadPolicy(policy);     
	}

	/**
	 * Looks up every view and player before StoppaTutto and ImpostaModalita run, because both
	 * touch txtTitleSong, marker, the mode views and media_list. The worker threads start after
	 * that, and the billing service is bound last; its answer comes later through mServiceConn.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);


		BagPipe globale = (BagPipe) getApplicationContext();
		globale.First_Load();

		//mantiene acceso lo schermo
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
		{
			//consente di bypassare lettura internet in main activities
			httpsblocco();
		}




		btn_settings = (CircleButton) findViewById(R.id.btn_settings);
		btn_songs=(CircleButton)findViewById(R.id.btn_songs);
		btn_songs.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AzioneMenu(2);
			}
		});

		AreaApp= (RelativeLayout) findViewById(R.id.corpo);
		AreaApp.setOnTouchListener(this);

		banner = (RelativeLayout) findViewById(R.id.banner);

		//INIZIO BANNER 
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		banner.addView(adView);

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.build();

		// NoBanner decides here whether an ad is requested at all; with YES the view is hidden and
		// no request is made.
		if(BagPipe.NoBanner.equalsIgnoreCase("YES")){
			Log.d("APPIN", "onCreate: BANNER DISATTIVI");
			adView.setVisibility(View.GONE);
		}else{
			Log.d("APPIN", "onCreate: BANNER ATTIVI");
			adView.loadAd(adRequest);
		}





		//////////////////


		area_suono1= (ImageView) findViewById(R.id.btn1);
		area_suono2= (ImageView) findViewById(R.id.btn2);
		area_suono3= (ImageView) findViewById(R.id.btn3);
		area_suono4= (ImageView) findViewById(R.id.btn4);
		area_suono5= (ImageView) findViewById(R.id.btn5);
		area_suono6= (ImageView) findViewById(R.id.btn6);
		area_suono7= (ImageView) findViewById(R.id.btn7);
		area_suono8= (ImageView) findViewById(R.id.btn8);
		area_suono9= (ImageView) findViewById(R.id.btn9);
		lblsoffia= (TextView) findViewById(R.id.lblsoffia);
		banda_aria= (RelativeLayout) findViewById(R.id.air);
		btnstartstop= (CircleButton) findViewById(R.id.btn_play_stop);
		btnstartstop.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GestisciPlay();
			}
		});

		chanter=(RelativeLayout)findViewById(R.id.chanter);
		shadow= (LinearLayout) findViewById(R.id.shadow);
		marker= (ImageView) findViewById(R.id.marker);
		led= (ImageView) findViewById(R.id.led);

		cornice_aria= (RelativeLayout) findViewById(R.id.air_container);


		// inizio playlist

		media_list=new ArrayList<MediaPlayer>();
		// Order matters: position 0 is the background sound and positions 1 to 9 must line up with
		// area_suono1 to area_suono9.
		media_list.add(MediaPlayer.create(this, R.raw.zdef));
		media_list.add(MediaPlayer.create(this, R.raw.a));
		media_list.add(MediaPlayer.create(this, R.raw.b));
		media_list.add(MediaPlayer.create(this, R.raw.c));
		media_list.add(MediaPlayer.create(this, R.raw.d));
		media_list.add(MediaPlayer.create(this, R.raw.e));
		media_list.add(MediaPlayer.create(this, R.raw.f));
		media_list.add(MediaPlayer.create(this, R.raw.g));
		media_list.add(MediaPlayer.create(this, R.raw.h));
		media_list.add(MediaPlayer.create(this, R.raw.i));


		txtTitleSong= (TextView)findViewById(R.id.title_song);
		txtTitleSong.setText(getString(R.string.title_default));

		// Each player is started and paused at volume 0, so this priming is silent; later start
		// calls resume a looping player, and onResume sets full volume.
		for (int n = 0; n<=9; n++) {
			media_list.get(n).setLooping(true);	
			media_list.get(n).setVolume(0, 0); //all'inizio sono tutti spenti
			media_list.get(n).start();	
			media_list.get(n).pause();	// li metto in pausa
		}


		SU_NOTA= new ArrayList<Boolean>(); //se i dita sono su oppure giù
		SU_NOTA.add(false);
		SU_NOTA.add(false);
		SU_NOTA.add(false);
		SU_NOTA.add(false);
		SU_NOTA.add(false);
		SU_NOTA.add(false);
		SU_NOTA.add(false);
		SU_NOTA.add(false);
		SU_NOTA.add(false);

		SU_NOTA_TMP= new ArrayList<Boolean>(); //se i dita sono su oppure giù
		SU_NOTA_TMP.add(false);
		SU_NOTA_TMP.add(false);
		SU_NOTA_TMP.add(false);
		SU_NOTA_TMP.add(false);
		SU_NOTA_TMP.add(false);
		SU_NOTA_TMP.add(false);
		SU_NOTA_TMP.add(false);
		SU_NOTA_TMP.add(false);
		SU_NOTA_TMP.add(false);


		// Consumes every touch and opens settings on the press itself rather than on release.
		btn_settings.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:    

						AzioneMenu(0);

						break;
				}
				return true;
			}
		});



		marker.setVisibility(View.GONE);
		contenitore_aria=0;
		isPlaying=false;
		SU_STOP_TMP = false;
		SU_STOP = false;
		battuta=0;
		// Clearing the title keeps the beat thread idle until a song is set.
		BagPipe.titolo="";
		StoppaTutto();
		ImpostaModalita();
		SondaSuono();
		heartbeat();

		//collego il servizio acquisti per controllare se i banner sono stati tolti
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Each return to the foreground marks the view active, takes the wake lock, reopens the
	 * microphone, restores full volume on all ten players and reapplies the mode from
	 * BagPipe.auto_blow.
	 */
	@Override
	public void onResume() {

		super.onResume();

		Vista_Attiva=true; //segnalo all'app che ora sono attivo

		mWakeLock.acquire(); //mantiene acceso lo schermo finché sono in primo piano

		//// AUTOBLOW

		///MEDIA RECORDER: aperto a ogni ritorno, onPause lo libera
		synchronized (this) {
			// If prepare or start throws IllegalStateException or IOException the recorder is
			// released and left null, so the polling thread reads 0 and the air drains.
			mRecorder=new MediaRecorder(); 
			mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mRecorder.setOutputFile("/dev/null"); 
			try {
				mRecorder.prepare();
				mRecorder.getMaxAmplitude();
				mRecorder.start();  // Recording is now started
			} catch (IllegalStateException | IOException e) { //microfono non disponibile: niente aria
				e.printStackTrace(); mRecorder.release(); mRecorder=null;
			}
		}

		if(BagPipe.NoBanner.equalsIgnoreCase("YES")){
			Log.d("APPIN", "onResume: BANNER DISATTIVI");
		}else{
			Log.d("APPIN", "onResume: BANNER ATTIVI");
		}
		
		for (int n = 0; n<=9; n++){
			media_list.get(n).setVolume(1, 1);
		}

		ImpostaModalita();

		// onPause clears the title through StoppaTutto, so a title here was set while this screen
		// was away. The song restarts at entry 0 with 115 air, the bar maximum, and in auto mode
		// GestisciPlay finds isPlaying false and so starts playback.
		if(!BagPipe.titolo.equals(""))
		{

			//la canzone è già carica
			Toast.makeText(getApplicationContext(), BagPipe.titolo, Toast.LENGTH_LONG).show();

			if(BagPipe.auto_blow.equals("YES")){
				GestisciPlay(); //Avvia la musica
			}
			contenitore_aria=115;
			battuta=0;
		}

	}
	/**
	 * Stops sound before the superclass call, then drops the active flag so AggiornaAria ignores
	 * polls, releases the wake lock from onResume and frees the microphone under the lock the
	 * polling thread uses.
	 */
	@Override 
	public void onPause()
	{
		StoppaTutto();
		super.onPause();
		Vista_Attiva=false; //segnalo che sono passato in modo passivo in background!
		mWakeLock.release();
		synchronized (this) { //libero il microfono
			if (mRecorder!=null) {mRecorder.release(); mRecorder=null;}
		}
	}

	/**
	 * On ACTION_UP, the last finger leaving, every hole is marked up and players 1 to 9 pause. Any
	 * other action rebuilds SU_NOTA_TMP from all current pointers and compares it with SU_NOTA: a
	 * newly covered hole starts its player if PossoSuonare allows, and a newly uncovered one
	 * pauses it. Example: fingers on area_suono2 and area_suono5, then the second lifts; only
	 * player 5 pauses.
	 */
	private void AzioneTouch(View v, MotionEvent event)
	{
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:    

				SU_NOTA.set(0, false);
				SU_NOTA.set(1, false);
				SU_NOTA.set(2, false);
				SU_NOTA.set(3, false);
				SU_NOTA.set(4, false);
				SU_NOTA.set(5, false);
				SU_NOTA.set(6, false);
				SU_NOTA.set(7, false);
				SU_NOTA.set(8, false);

				SU_STOP_TMP=false;

				for (int n=0; n<9; n++) 
				{
					media_list.get(n+1).pause();
				}

				Log.v("Up", "dita su");

				break;

			default: 

				SU_NOTA_TMP.set(0, false);
				SU_NOTA_TMP.set(1, false);
				SU_NOTA_TMP.set(2, false);
				SU_NOTA_TMP.set(3, false);
				SU_NOTA_TMP.set(4, false);
				SU_NOTA_TMP.set(5, false);
				SU_NOTA_TMP.set(6, false);
				SU_NOTA_TMP.set(7, false);
				SU_NOTA_TMP.set(8, false);

				//IMPARO A SUONARE ((multitouch))		
				for (int i =0; i< event.getPointerCount();i++) 
				{
					if (ImageViewContains(area_suono1,event.getX(i),event.getY(i))) {SU_NOTA_TMP.set(0,true);}		
					if (ImageViewContains(area_suono2,event.getX(i),event.getY(i))) {SU_NOTA_TMP.set(1,true);}		
					if (ImageViewContains(area_suono3,event.getX(i),event.getY(i))) {SU_NOTA_TMP.set(2,true);}		
					if (ImageViewContains(area_suono4,event.getX(i),event.getY(i))) {SU_NOTA_TMP.set(3,true);}		
					if (ImageViewContains(area_suono5,event.getX(i),event.getY(i))) {SU_NOTA_TMP.set(4,true);}		
					if (ImageViewContains(area_suono6,event.getX(i),event.getY(i))) {SU_NOTA_TMP.set(5,true);}		
					if (ImageViewContains(area_suono7,event.getX(i),event.getY(i))) {SU_NOTA_TMP.set(6,true);}		
					if (ImageViewContains(area_suono8,event.getX(i),event.getY(i))) {SU_NOTA_TMP.set(7,true);}		
					if (ImageViewContains(area_suono9,event.getX(i),event.getY(i))) {SU_NOTA_TMP.set(8,true);}		
					if (ImageViewContains(btnstartstop,event.getX(i),event.getY(i))) {SU_STOP_TMP=true;}	
				}

				//analizzare cosa oltre alle dita, faccio suonare!
				for (int n=0; n<9; n++) 
				{

					if (SU_NOTA_TMP.get(n)==true) //se sulla nota di oggi, le dita sono posizionate
					{
						if (SU_NOTA.get(n)==false) //se le dita all'inzio non c'erano e ora sì
						{
							Log.v("Up", "suono " + (n+1));
							if (PossoSuonare()) {media_list.get(n+1).start();}
						}
					}
					else //esempio, se le dita c'erano e ora non più
					{
						if (SU_NOTA.get(n)==true) //se le dita all'inzio c'erano
						{
							Log.v("Up", "stop " + (n+1));
							media_list.get(n+1).pause();
						}							
					}

					//riassegno il valore temp al valore ottimizzato
					SU_NOTA.set(n, SU_NOTA_TMP.get(n));					

				}
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		AzioneTouch(v, event);
		return true;
	}


	/**
	 * Tests a point in AreaApp coordinates, as touches on AreaApp arrive, against a view's bounds,
	 * with edges counting as inside. Example: a 100x80 view at screen (300, 500) and AreaApp at
	 * (0, 200) give the box x 300 to 400, y 300 to 380, so a touch at (400, 300) hits.
	 */
	public boolean ImageViewContains(ImageView iv, float x_tocco, float y_tocco) {
		int[] l = new int[2];
		int[] o = new int[2];
		iv.getLocationOnScreen(l);
		AreaApp.getLocationOnScreen(o); //il tocco arriva in coordinate di AreaApp
		int x = l[0] - o[0];
		int y = l[1] - o[1];
		float w = iv.getWidth();
		float h = iv.getHeight();
		return !(x > x_tocco || x + w < x_tocco || y > y_tocco || y + h < y_tocco);        
	}

	/**
	 * Runs on the main thread once per poll, only outside auto mode while the view is active.
	 * Below 20 air it shows the blow prompt and the lit LED. Air above 0 keeps player 0 running;
	 * at 0, StoppaTutto pauses every player and clears the song.
	 */
	private void AggiornaAria() {

		if (!BagPipe.auto_blow.equals("YES") && Vista_Attiva==true) //se leggo i dati del microfono è vero
		{
			//mostro o no scritta gonfia!!
			if (contenitore_aria<20){
				lblsoffia.setVisibility(View.VISIBLE);
				led.setBackgroundDrawable(getResources().getDrawable(R.drawable.sf_led_acceso));
			} else {
				led.setBackgroundDrawable(getResources().getDrawable(R.drawable.sf_led_spento));
				lblsoffia.setVisibility(View.GONE);
			}


			// Fresh params replace the old ones each time, so the bottom alignment rule has to be
			// added again.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,0);

			int altezza_banda=(int) contenitore_aria;
			// Height is in pixels and clamped, so 60 air gives 60 and 230 gives 115.
			if (altezza_banda>115) {altezza_banda=115;}

			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.width = banda_aria.getWidth(); 
			params.height = altezza_banda;


			banda_aria.setLayoutParams(params);

			if (contenitore_aria>0)
			{
				if (!media_list.get(0).isPlaying()) 
				{
					media_list.get(0).start();
				}				

			}	else
			{
				StoppaTutto();
			}

		}
	}

	/**
	 * In auto mode the button toggles: stop pauses everything through StoppaTutto, while play only
	 * starts player 0 and sets isPlaying so touched holes may sound. In any other mode the button
	 * just stops everything and clears the loaded song.
	 */
	private void GestisciPlay() 
	{
		if (BagPipe.auto_blow.equals("YES")) //Se Auto
		{
			if (isPlaying==true) //allora lo spengo!
			{
				isPlaying=false;
				StoppaTutto();
				btnstartstop.setImageResource(R.drawable.ic_play);
			}
			else //FACCIO PARTIRE!
			{
				isPlaying=true;
				media_list.get(0).start();
				btnstartstop.setImageResource(R.drawable.ic_stop);
				marker.setVisibility(View.GONE);
			}
		}
		else //SE MANUALE FERMO TUTTO
		{ 
			StoppaTutto();
			btnstartstop.setImageResource(R.drawable.ic_stop);
			BagPipe.titolo="";
			BagPipe.beat=1;
			marker.setVisibility(View.GONE);
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate our menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Maps action bar items onto the same indices as the dialog in MostraMenu: 0 settings, 2
	 * songs, 4 exit.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()){
			case R.id.settings:
				AzioneMenu(0);
				break;
			case R.id.websong:
				AzioneMenu(2);
				break;
			case R.id.esci:
				AzioneMenu(4);
				break;
			default:
				break;

		}

		return true;
	}

	/**
	 * Advances one song step per beat tick. Each entry of BagPipe.str_canzone is read as a number
	 * after newlines are removed; 1 to 9 pick a hole to mark, any other value hides the marker,
	 * and index 0 never moves it. Past the end the index jumps back to 5, so with 20 entries the
	 * order is 0 to 19, then 5 to 19 repeating.
	 */
	private void beat()
	{
		if(BagPipe.titolo!="")
		{
			if(battuta>=BagPipe.str_canzone.length) //se finisce l'array rilancia!! io ho il DO...
			{
				battuta=5; //rimuovi 6 per il do
			}

			int nota_battuta=Integer.valueOf(BagPipe.str_canzone[battuta].replace("\n", ""));

			int posx = 0;
			int posy = 0;
			float width_b = 0;
			float height_b = 0;

			switch(battuta)
			{
				case 0: //per escutare il "do"
					break;

				default:

					switch(nota_battuta)
					{
						case 1:
							int[] l = new int[2];
							area_suono1.getLocationOnScreen(l);
							posx = l[0];
							posy = l[1];
							width_b = area_suono1.getWidth();
							height_b = area_suono1.getHeight();
							break;   
						case 2: 
							int[] l1 = new int[2];
							area_suono2.getLocationOnScreen(l1);
							posx = l1[0];
							posy = l1[1];
							width_b = area_suono2.getWidth();
							height_b = area_suono2.getHeight();
							break;   
						case 3: 
							int[] l2 = new int[2];
							area_suono3.getLocationOnScreen(l2);
							posx = l2[0];
							posy = l2[1];
							width_b = area_suono3.getWidth();
							height_b = area_suono3.getHeight();
							break;   
						case 4: 
							int[] l3 = new int[2];
							area_suono4.getLocationOnScreen(l3);
							posx = l3[0];
							posy = l3[1];
							width_b = area_suono4.getWidth();
							height_b = area_suono4.getHeight();
							break;   
						case 5: 
							int[] l4 = new int[2];
							area_suono5.getLocationOnScreen(l4);
							posx = l4[0];
							posy = l4[1];
							width_b = area_suono5.getWidth();
							height_b = area_suono5.getHeight();
							break;   
						case 6: 
							int[] l5 = new int[2];
							area_suono6.getLocationOnScreen(l5);
							posx = l5[0];
							posy = l5[1];
							width_b = area_suono6.getWidth();
							height_b = area_suono6.getHeight();
							break;  
						case 7: 
							int[] l6 = new int[2];
							area_suono7.getLocationOnScreen(l6);
							posx = l6[0];
							posy = l6[1];
							width_b = area_suono7.getWidth();
							height_b = area_suono7.getHeight();
							break;    
						case 8: 
							int[] l7 = new int[2];
							area_suono8.getLocationOnScreen(l7);
							posx = l7[0];
							posy = l7[1];
							width_b = area_suono8.getWidth();
							height_b = area_suono8.getHeight();
							break;   
						case 9: 
							int[] l8 = new int[2];
							area_suono9.getLocationOnScreen(l8);
							posx = l8[0];
							posy = l8[1];
							width_b = area_suono9.getWidth();
							height_b = area_suono9.getHeight();
							break;
						default: 
							posx=0;
							posy=0;
							width_b=0;
							height_b=0;
							marker.setVisibility(View.GONE);
							break;
					}

					// The marker shows only when the previous entry was non-zero and the target
					// hole has a screen position other than (0, 0); nota_battuta_prec starts at 0
					// on a new activity.
					if (nota_battuta_prec!=0)
					{
						if (!(posx==0 && posy==0))
						{


							// convert the DP into pixel
							float density = getResources().getDisplayMetrics().density;

							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,0);
							int[] o = new int[2];
							AreaApp.getLocationOnScreen(o); //il marker sta in AreaApp, non all'origine dello schermo
							// The marker is 100 dp square, centred horizontally on the hole, with
							// its top 75 dp above the hole's middle, so its centre sits 25 dp
							// above the hole's centre. At density 2, a hole 80 px high at y 400 in
							// AreaApp gives top 400 + 40 - 150 = 290 px and height 200 px.
							params.topMargin=(int) (posy - o[1] + ((height_b/2) - (75* density)));
							params.leftMargin = (int) (posx - o[0] + (width_b/2)-(50* density));
							params.height = (int) (100* density);
							params.width = (int) (100* density);

							marker.setLayoutParams(params);



							marker.setVisibility(View.VISIBLE);
						}
					}


					break;
			}

			// The current value becomes the previous one even at index 0, so entry 0 decides
			// whether step 1 can show the marker.
			nota_battuta_prec=nota_battuta;
			battuta++;
		}
		else
		{
			// Without a title the step index returns to 0, so the next song starts at its first
			// entry.
			battuta=0;
		}
	}

	/**
	 * Full reset used by pause, menu actions, the play button and an empty air reserve: afterwards
	 * no song is loaded, the beat thread goes idle and all ten players, player 0 included, are
	 * paused. It changes views, so it has to run on the main thread.
	 */
	private void StoppaTutto()
	{
		//media, stato, soffio, title, beat
		contenitore_aria=0;
		isPlaying=false;
		BagPipe.titolo="";
		BagPipe.beat=1;
		txtTitleSong.setText(getString(R.string.title_default));
		marker.setVisibility(View.GONE);

		for (int n = 0; n<=9; n++){
			media_list.get(n).pause();
		}

	}

	/**
	 * Auto mode hides the LED, the air bar and its frame and shows play; any other value shows
	 * them with the stop icon, which matches AggiornaAria updating them only outside auto mode.
	 */
	private void ImpostaModalita()
	{
		if(BagPipe.auto_blow.equals("YES"))//se Viene gestito in MODALITA autoblow
		{
			btnstartstop.setImageResource(R.drawable.ic_play);//cambio comando in PALY
			led.setVisibility(View.GONE);
			banda_aria.setVisibility(View.GONE);
			cornice_aria.setVisibility(View.GONE);
		}
		else
		{
			btnstartstop.setImageResource(R.drawable.ic_stop);
			led.setVisibility(View.VISIBLE);
			banda_aria.setVisibility(View.VISIBLE);
			cornice_aria.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A hole may sound in auto mode only while isPlaying, and in mode NO only while the air
	 * reserve is above 0; any other auto_blow value blocks every note.
	 */
	private boolean PossoSuonare()
	{
		return (BagPipe.auto_blow.equals("YES") && isPlaying)||(BagPipe.auto_blow.equals("NO") && contenitore_aria>0);
	}

	private void MostraMenu()
	{
		// The list order fixes the index passed to AzioneMenu: 0 settings, 1 help, 2 songs, 3
		// video, 4 exit.
		final CharSequence[] items = {getString(R.string.impostazioni),getString(R.string.aiuto),getString(R.string.web),getString(R.string.msg_video),getString(R.string.esci)};

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth));
		builder.setCancelable(true);


		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("Menu");
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				dialog.dismiss();

				AzioneMenu(item);



			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onDestroy() {
		// System.exit ends the process, which also ends the polling and beat threads, since
		// neither loop has a stop condition of its own.
		finish();
		System.exit(0);
		super.onDestroy();
	}

	/**
	 * 0 opens the settings screen; 1, 2 and 3 open help, the song list or the video link only when
	 * online, otherwise a toast is shown; 4 finishes the activity. Cases 0 to 2 also stop playback
	 * and reset the button and beat; case 3 leaves playback running.
	 */
	private void AzioneMenu(int item)
	{

		BagPipe globali = (BagPipe) getApplicationContext();

		switch(item){
			case 0: //impostazioni

				Intent intent_s = new Intent(main.this,back.class); //CHIAMATA DELLA SECONDA
				startActivity(intent_s);

				overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom); //animazione entrata e uscita

				StoppaTutto();
				btnstartstop.setImageResource(R.drawable.ic_stop);
				BagPipe.beat=1;
				marker.setVisibility(View.GONE);
				break;
			case 1: //aiuto
				if(globali.isDeviceConnected(getBaseContext())){
					Intent myIntent_a = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.helpsite.example/dev/zampogna/HelpDroid/help.php"));
					startActivity(myIntent_a);  
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.noweb), Toast.LENGTH_LONG).show();
				}

				StoppaTutto();
				btnstartstop.setImageResource(R.drawable.ic_stop);
				BagPipe.beat=1;
				marker.setVisibility(View.GONE);
				break;

			case 2: //Carica
				Toast.makeText(getApplicationContext(), getString(R.string.msg_caricamento), Toast.LENGTH_SHORT).show();

				if(globali.isDeviceConnected(getBaseContext())){

					// The songs screen is started from a separate thread after 100 ms, while the
					// code below stops playback on the main thread at once.
					Thread background_u = new Thread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							Intent intent_w = new Intent(main.this,songs.class); //CHIAMATA DELLA SECONDA
							startActivity(intent_w);

							overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom); //animazione entrata e uscita
						}
					});

					background_u.start();

				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.noweb), Toast.LENGTH_LONG).show();
				}
				StoppaTutto();
				btnstartstop.setImageResource(R.drawable.ic_stop);
				BagPipe.beat=1;
				marker.setVisibility(View.GONE);
				break;
			case 3: //Video

				if(globali.isDeviceConnected(getBaseContext())){
					Intent myIntent_a = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.video_link)));
					startActivity(myIntent_a);  
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.noweb), Toast.LENGTH_LONG).show();
				}
				break;
			case 4: //esci
				finish();
				break;
		}
	}
	
	/////////////// INAPP
	 void Acquista()
	    {
	    	// State 0 marks the ad-free product owned and hides the banner, state 2 is treated as
	    	// refunded and keeps banners, and anything else, -1 and -2 included, counts as not
	    	// bought. Each branch persists NoBanner, and only the last one goes on to open the
	    	// purchase flow.
	    	int stato_acquisto = ProdottoAcquistato(inapp_string);
	    
	    if(stato_acquisto==0)
	    {//già acquistato
	    	gia_acquistato=true;
	        Toast.makeText(getApplicationContext(),getString(R.string.appinalready),Toast.LENGTH_LONG).show();
			
			BagPipe.NoBanner="YES";

			SharedPreferences sharedPref = getSharedPreferences("BP_PREFS_FILE",Context.MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = sharedPref.edit();
			preferencesEditor.putString("NoBanner",BagPipe.NoBanner);
			preferencesEditor.commit();
			
			//rimuovo le banner
			RimuoviBanner();
			
	    }else if(stato_acquisto==2)
	    {//rimborsato da google!
	        gia_acquistato=true;
	        Toast.makeText(getApplicationContext(),getString(R.string.appinrefound),Toast.LENGTH_LONG).show();
	        
	        BagPipe.NoBanner="NO";

			SharedPreferences sharedPref = getSharedPreferences("BP_PREFS_FILE",Context.MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = sharedPref.edit();
			preferencesEditor.putString("NoBanner",BagPipe.NoBanner);
			preferencesEditor.commit();
	        
	    }else 
	    {//non acquistato
	    	gia_acquistato=false;
	        
	    	BagPipe.NoBanner="NO";

			SharedPreferences sharedPref = getSharedPreferences("BP_PREFS_FILE",Context.MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = sharedPref.edit();
			preferencesEditor.putString("NoBanner",BagPipe.NoBanner);
			preferencesEditor.commit();
			
	    }
	        
	        
	        if(!gia_acquistato)
	        {
	            try {
	                // Billing API version 3; the BUY_INTENT PendingIntent in the bundle launches
	                // the store purchase screen with request code 1001.
	                Bundle buyIntentBundle = mService.getBuyIntent(
	                        3, getPackageName(), inapp_string, "inapp", null);
	                PendingIntent pendingIntent =
	                        buyIntentBundle.getParcelable("BUY_INTENT");
	                try {
	                    startIntentSenderForResult(pendingIntent.getIntentSender(),
	                            1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
	                            Integer.valueOf(0));
	                } catch (IntentSender.SendIntentException e) {
	                    e.printStackTrace();
	                }
	            } catch (RemoteException e) {
	                e.printStackTrace();
	            }
	            
	            
	        }
	        
	    }
	     
	   
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	    {
	    }
	    
	    /**
	     * Queries the owned in-app items and returns the purchaseState of the entry whose
	     * productId matches, ignoring case. Returns -1 when the response code is non-zero or
	     * nothing matches, and -2 on a RemoteException or on the first entry that fails to parse.
	     * Each entry checked is also toasted and logged; an entry with productId bagpipenoads and
	     * purchaseState 0 returns 0.
	     */
	    int ProdottoAcquistato(String idprodotto)
	    {
	            Bundle ownedItems;
	            try {
	                ownedItems = mService.getPurchases(3, this.getPackageName(), "inapp",null);
	                int response = ownedItems.getInt("RESPONSE_CODE");
	                if (response == 0) {
	                     ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

	                     for (int i = 0; i < purchaseDataList.size(); ++i) {
	                       
	                         Toast.makeText(getApplicationContext(), purchaseDataList.get(i).toString(), Toast.LENGTH_LONG).show();
	                         Log.d("APPIN","RESPONSE: " + purchaseDataList.get(i).toString());
	                         int stato_acquisto=-1;
	                         String dida;
	                         
	                         try {
	                              JSONObject jo = new JSONObject(purchaseDataList.get(i).toString());
	                              String sku = jo.getString("productId");   
	                              dida=jo.getString("purchaseState");
	                              stato_acquisto=Integer.valueOf(dida);
	                              
	                              if(sku.equalsIgnoreCase(idprodotto))
	                              {
	                                  return(stato_acquisto);
	                             }
	                         } catch (JSONException e) {
	                             e.printStackTrace();
	                             return(-2); //errore
	                         }
	                    }
	                    
	                    }
	                
	            } catch (RemoteException e) {
	                 e.printStackTrace();
	                return(-2);

	            }
	        return(-1); //non acquistato
	    }
	    /**
	     * Runs the check on the calling thread and hands the result to BagPipeHandler: 3 for
	     * owned, 4 for every other result.
	     */
	    void ControllaAcquisto()
	    {
	    	if(ProdottoAcquistato(inapp_string)==0)
	    		BagPipeHandler.sendEmptyMessage(3); //già acquistato
	    	else
	    		BagPipeHandler.sendEmptyMessage(4);
	    }
	    
	     /**
	      * Hides the ad view without touching NoBanner; callers persist the flag themselves.
	      */
	     void RimuoviBanner(){
	    	 adView.setVisibility(View.GONE);
	     }
	////////////// INAPP
	
}
