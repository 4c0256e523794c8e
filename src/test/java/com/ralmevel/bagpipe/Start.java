/*
 * Runs the app as a manual session rather than as a check. It resolves the package's launcher
 * intent, builds that activity under Robolectric, replays the actions given in the azioni system
 * property one by one, and prints main's screen after each. Actions reach main the way the tests
 * reach it, by clicks and raw touch events. The settings and song screens are built from the
 * intents main starts, with main paused while they are up. Nothing is asserted, and a failing
 * action ends the run with its exception.
 */
package com.ralmevel.bagpipe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, as a device would: the launcher activity from the
 * manifest (Application BagPipe, then main), and prints what the main screen shows.
 * -Dazioni=... passes a person's input, comma separated: play, autoblow (the settings box), songs, pick:N (list row from 0),
 * touch:N (hole 1-9), up, wait:SECONDS. Run: mvn -q test -Dtest=Start [-Dazioni=songs,pick:0,wait:3]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Main's controller, kept across all actions.
	 */
	ActivityController<main> app;
	/**
	 * Set only by the songs action, so a pick needs an earlier songs action that opened the list.
	 */
	ActivityController<songs> lista;

	@Test
	@SuppressWarnings("unchecked")
	public void avvia() throws Exception {
		// the host has no media engine: tell its media stand-in that each sound lasts a second
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// the launcher activity that the manifest names
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ralmevel.bagpipe");
		System.out.println("launcher: " + launcher.getComponent().getClassName() + " in " + RuntimeEnvironment.getApplication().getClass().getName());
		// The class is named by the manifest, hence the unchecked cast to main.
		app = Robolectric.buildActivity((Class<main>) Class.forName(launcher.getComponent().getClassName()), launcher).setup();
		attendi(0.5);
		mostra("start");
		// An unset property splits to a single empty string, which is skipped, so the run prints
		// only the start screen.
		for (String azione : System.getProperty("azioni", "").split(",")) {
			if (azione.isEmpty()) continue;
			// "pick:2" splits into the action and its argument; actions without an argument give
			// one element.
			String[] a = azione.split(":");
			main m = app.get();
			switch (a[0]) {
				case "play": m.btnstartstop.performClick(); break;
				case "autoblow":
					// The settings button is pressed with a raw down event, as BackTest does.
					m.btn_settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
					app.pause();
					back impostazioni = Robolectric.buildActivity(back.class, shadowOf(m).getNextStartedActivity()).setup().get();
					impostazioni.findViewById(R.id.toggleset).performClick();
					impostazioni.findViewById(R.id.back).performClick();
					app.resume();
					break;
				case "songs":
					m.btn_songs.performClick();
					attendi(0.5);
					Intent next = shadowOf(m).getNextStartedActivity();
					// If main starts nothing, for example when offline, no list is opened.
					if (next != null && next.getComponent().getClassName().endsWith(".songs")) {
						app.pause();
						lista = Robolectric.buildActivity(songs.class, next).setup();
						ListView l = lista.get().findViewById(R.id.lista);
						for (int i = 0; i < l.getCount(); i++) System.out.println("  song " + i + ": " + l.getItemAtPosition(i));
					}
					break;
				case "pick":
					ListView l = lista.get().findViewById(R.id.lista);
					int n = Integer.parseInt(a[1]);
					// Resuming main after the pick mirrors the host's return from the finished
					// list.
					l.performItemClick(null, n, l.getItemIdAtPosition(n));
					app.resume();
					break;
				case "touch": case "up":
					// An up event is aimed at AreaApp itself, so p equals o and the event lands at
					// (2, 2).
					View foro = a[0].equals("up") ? m.AreaApp : m.findViewById(Base.getId("btn" + a[1]));
					int[] p = new int[2];
					int[] o = new int[2];
					foro.getLocationOnScreen(p);
					m.AreaApp.getLocationOnScreen(o);
					int tipo = a[0].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN;
					// a device gives the touched layout's own coordinates
					m.AreaApp.dispatchTouchEvent(MotionEvent.obtain(0, 0, tipo, p[0] - o[0] + 2, p[1] - o[1] + 2, 0));
					break;
				case "wait": attendi(Double.parseDouble(a[1])); break;
			}
			// Each action gets 0.3 s for main's threads before the screen is printed.
			attendi(0.3);
			mostra(azione);
		}
	}

	static void attendi(double secondi) throws InterruptedException {
		// Seconds become whole milliseconds, truncated: 0.3 becomes 300.
		Base.attendi((long) (secondi * 1000));
	}

	void mostra(String dopo) {
		main m = app.get();
		System.out.println("== main screen after " + dopo + " (auto blow " + BagPipe.auto_blow + ", no banner " + BagPipe.NoBanner + ")");
		System.out.println("title: " + ((android.widget.TextView) m.findViewById(R.id.title_song)).getText());
		StringBuilder visibili = new StringBuilder("shown:");
		ViewGroup corpo = m.AreaApp;
		for (int i = 0; i < corpo.getChildCount(); i++) {
			View v = corpo.getChildAt(i);
			// Only AreaApp's direct children are listed, by resource entry name or, when a child
			// has no id, by class name.
			if (v.getVisibility() == View.VISIBLE) visibili.append(' ').append(v.getId() == View.NO_ID ? v.getClass().getSimpleName() : m.getResources().getResourceEntryName(v.getId()));
		}
		System.out.println(visibili);
		StringBuilder suoni = new StringBuilder("playing:");
		// Index 0 of media_list is the drone and 1 to 9 are the holes.
		for (int n = 0; n <= 9; n++) if (m.media_list.get(n).isPlaying()) suoni.append(n == 0 ? " drone" : " hole" + n);
		System.out.println(suoni + "; air " + m.contenitore_aria);
		if (m.marker.getVisibility() == View.VISIBLE) {
			int[] p = new int[2];
			m.marker.getLocationOnScreen(p);
			System.out.println("marker at " + p[0] + "," + p[1]);
		}
		// The latest toast may date from an earlier action, since nothing clears it between
		// prints.
		if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}
}
