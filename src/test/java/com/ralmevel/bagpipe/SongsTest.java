/*
 * Robolectric tests of the song list. Picking a song must pass its title, notes and beat to main,
 * which then plays it and moves a marker over each note's hole. A missing server or network must
 * end in the noweb message. The feed comes from a loopback HTTP server set as the JVM's HTTP
 * proxy, so the app's request for its feed URL reaches this server rather than the network.
 */
package com.ralmevel.bagpipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SongsTest extends Base {

	/**
	 * Two items. The channel title sits outside any item. The second item has an extra num tag and
	 * a line break inside its chords. The beats are 2 and 0.1.
	 */
	static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Canale</title>"
			+ "<item><title>Prima</title><chords>1,2,3,4,5,6,7</chords><beat>2</beat></item>"
			+ "<item><num>2</num><title>Seconda</title><chords>2,\n3,4,5,6,7,8,9</chords><beat>0.1</beat></item>"
			+ "</channel></rss>";

	HttpServer server;

	/** The song server, reached as the app's HTTP proxy. */
	@Before
	public void server() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every request, whatever its path, gets FEED with status 200 and its exact byte length.
		server.createContext("/", scambio -> {
			byte[] corpo = FEED.getBytes(StandardCharsets.UTF_8);
			scambio.sendResponseHeaders(200, corpo.length);
			try (OutputStream out = scambio.getResponseBody()) {
				out.write(corpo);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void spegni() {
		// Clearing the proxy keeps later tests' connections off a server that is gone.
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Main's songs button shows the loading message and starts songs after a delay. apri then
	 * builds songs, which downloads and parses in onCreate.
	 */
	songs apriCanzoni() throws Exception {
		m.btn_songs.performClick();
		assertEquals(m.getString(R.string.msg_caricamento), ShadowToast.getTextOfLatestToast());
		attendi(400);
		return apri(songs.class);
	}

	@Test
	public void sceltaDellaCanzoneEGuida() throws Exception {
		salva("AUTOBLOW", "YES");
		avvia();
		songs s = apriCanzoni();
		ListView lista = s.findViewById(R.id.lista);
		assertEquals(2, lista.getCount());
		assertEquals("Prima", lista.getItemAtPosition(0));
		lista.performItemClick(null, 1, 1);
		assertTrue(s.isFinishing());
		assertEquals("Seconda", BagPipe.titolo);
		// The newline stays in "\n3" because the parser trims only the whole chords text before
		// splitting.
		assertArrayEquals(new String[] {"2", "\n3", "4", "5", "6", "7", "8", "9"}, BagPipe.str_canzone);
		assertEquals(0.1f, BagPipe.beat, 0f);

		// back on main: the title, auto-play, and the marker on the hole of each note in turn,
		// in main's layout, which a status bar moves off the screen's origin
		m.getWindow().getDecorView().setPadding(0, 60, 0, 0);
		controller.resume();
		assertEquals("Seconda", ShadowToast.getTextOfLatestToast());
		assertTrue(m.media_list.get(0).isPlaying());
		// At 0.1 s a beat, 1.5 s walks the marker through several notes.
		attendi(1500);
		assertEquals("Seconda", ((TextView) m.findViewById(R.id.title_song)).getText().toString());
		assertEquals(View.VISIBLE, m.marker.getVisibility());
		assertTrue("loops from index 5", m.battuta >= 6 && m.battuta <= 8);
		// battuta counts from 1, so the current note is str_canzone[battuta - 1].
		View foro = m.findViewById(getId("btn" + BagPipe.str_canzone[m.battuta - 1]));
		int[] l = new int[2];
		int[] o = new int[2];
		foro.getLocationOnScreen(l);
		m.AreaApp.getLocationOnScreen(o);
		assertEquals(60, o[1]);
		float densita = m.getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m.marker.getLayoutParams();
		// The marker's top-left sits 75 dp above and 50 dp left of the hole's centre, in AreaApp
		// coordinates. With density 1, a hole at screen y 460 and 80 px high, and AreaApp at y 60,
		// topMargin is 460 - 60 + 40 - 75 = 365.
		assertEquals((int) (l[1] - o[1] + foro.getHeight() / 2f - 75 * densita), params.topMargin);
		assertEquals((int) (l[0] - o[0] + foro.getWidth() / 2f - 50 * densita), params.leftMargin);
	}

	@Test
	public void senzaReteNienteCanzoni() throws Exception {
		avvia();
		// the song server does not answer: the list closes with the noweb toast
		server.stop(0);
		// With the server stopped the download fails, so songs must close itself.
		songs s = apriCanzoni();
		assertTrue(s.isFinishing());
		assertEquals(m.getString(R.string.noweb), ShadowToast.getTextOfLatestToast());

		// With no active network, main must not start songs at all.
		shadowOf((ConnectivityManager) m.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		controller.resume();
		m.btn_songs.performClick();
		attendi(400);
		assertEquals(m.getString(R.string.noweb), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(m).getNextStartedActivity());
	}
}
