/*
 * Robolectric tests of the main screen. They cover what startup loads and shows, how the
 * microphone level fills the air sack and drives the drone, and how touches on the nine holes play
 * notes. They also cover the play/stop button in both modes, the options menu, the purchase check
 * that hides the banner, and the release of sound, screen and microphone on pause. Tests reach
 * main through saved preferences and BagPipe's static fields set before avvia, and through the
 * Microfono level. Main's own threads read that level, so the tests wait with attendi before
 * checking.
 */
package com.ralmevel.bagpipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends Base {

	@Test
	public void avvioCaricaImpostazioniEMostraLaZampogna() throws Exception {
		// Saved before avvia because startup reads the preferences file; with NoBanner at YES the
		// banner must be gone.
		salva("AUTOBLOW", "YES");
		salva("NoBanner", "YES");
		avvia();
		assertEquals("YES", BagPipe.auto_blow);
		assertEquals(View.GONE, m.adView.getVisibility());
		// Holes are found by resource name, btn1 to btn9, through getId.
		for (int n = 1; n <= 9; n++) {
			assertEquals(View.VISIBLE, m.findViewById(getId("btn" + n)).getVisibility());
		}
		assertEquals("Zampogna", ((TextView) m.findViewById(R.id.title_song)).getText().toString());
		assertEquals(R.drawable.ic_play, icona(m.btnstartstop));
		assertEquals(View.GONE, m.led.getVisibility());
		assertEquals(View.GONE, m.cornice_aria.getVisibility());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void soffiandoSiRiempieLaSaccaESuonaIlBordone() throws Exception {
		avvia();
		// With nothing saved, AUTOBLOW reads NO, and manual mode shows the air frame.
		assertEquals(View.VISIBLE, m.cornice_aria.getVisibility());
		// A high level held for 600 ms lets main's threads sample the microphone and fill the
		// sack; index 0 of media_list is the drone.
		Microfono.livello = 30000;
		attendi(600);
		assertTrue(m.contenitore_aria > 0);
		assertTrue(m.media_list.get(0).isPlaying());

		// The sack is set directly so the display can be checked at a known fill.
		m.contenitore_aria = 500;
		attendi(300);
		assertEquals(View.GONE, m.findViewById(R.id.lblsoffia).getVisibility());
		assertEquals(R.drawable.sf_led_spento, shadowOf(m.led.getBackground()).getCreatedFromResId());
		assertEquals(115, m.banda_aria.getLayoutParams().height);

		// under 20 the LED and the label ask to blow; at 0 everything stops
		Microfono.livello = 0;
		// With the level at 0 nothing refills the sack, so the values set below only drain.
		attendi(300);
		m.contenitore_aria = 10;
		attendi(300);
		assertEquals(View.VISIBLE, m.findViewById(R.id.lblsoffia).getVisibility());
		assertEquals(R.drawable.sf_led_acceso, shadowOf(m.led.getBackground()).getCreatedFromResId());
		assertTrue(m.media_list.get(0).isPlaying());
		// At 1 the sack is empty within 600 ms, and the drone stops with it.
		m.contenitore_aria = 1;
		attendi(600);
		assertEquals(0, m.contenitore_aria);
		assertFalse(m.media_list.get(0).isPlaying());
	}

	@Test
	public void senzaMicrofonoLaZampognaSiApreSenzAria() throws Exception {
		// guasto makes prepare throw, so recording never starts. Main must still open, and even a
		// loud level adds no air.
		Microfono.guasto = true;
		avvia();
		Microfono.livello = 30000;
		attendi(600);
		assertEquals(0, m.contenitore_aria);
		assertEquals(View.VISIBLE, m.findViewById(R.id.lblsoffia).getVisibility());
	}

	/** A finger on a hole, in the coordinates of the touched layout, as a device gives them. */
	MotionEvent tocca(int azione, int foro) {
		// The hole's on-screen origin minus AreaApp's, plus 5 px inside the hole. With the hole at
		// screen (200, 460) and AreaApp at (0, 60), the event lands at (205, 405).
		int[] l = new int[2];
		int[] o = new int[2];
		m.findViewById(getId("btn" + foro)).getLocationOnScreen(l);
		m.AreaApp.getLocationOnScreen(o);
		return MotionEvent.obtain(0, 0, azione, l[0] - o[0] + 5, l[1] - o[1] + 5, 0);
	}

	@Test
	public void leDitaSuiForiSuonanoLeNote() throws Exception {
		salva("AUTOBLOW", "YES");
		avvia();
		// a status bar above the layout: it no longer starts at the screen's origin
		m.getWindow().getDecorView().setPadding(0, 60, 0, 0);
		// Waiting 0 ms still idles the main looper, so the layout pass for the padding runs before
		// positions are read.
		attendi(0);
		m.AreaApp.dispatchTouchEvent(tocca(MotionEvent.ACTION_DOWN, 3));
		// In auto-blow mode, before play is pressed, a touch sounds nothing.
		assertFalse("not playing yet", m.media_list.get(3).isPlaying());
		m.AreaApp.dispatchTouchEvent(tocca(MotionEvent.ACTION_UP, 3));

		m.btnstartstop.performClick();
		m.AreaApp.dispatchTouchEvent(tocca(MotionEvent.ACTION_DOWN, 3));
		assertTrue(m.media_list.get(3).isPlaying());
		// Sliding the finger to hole 5 swaps the notes without an up event in between.
		m.AreaApp.dispatchTouchEvent(tocca(MotionEvent.ACTION_MOVE, 5));
		assertFalse(m.media_list.get(3).isPlaying());
		assertTrue(m.media_list.get(5).isPlaying());
		m.AreaApp.dispatchTouchEvent(tocca(MotionEvent.ACTION_UP, 5));
		// Lifting the finger silences every hole, but the drone at index 0 keeps playing.
		for (int n = 1; n <= 9; n++) {
			assertFalse(m.media_list.get(n).isPlaying());
		}
		assertTrue(m.media_list.get(0).isPlaying());
	}

	@Test
	public void playStopInAutoBlowEInManuale() throws Exception {
		salva("AUTOBLOW", "YES");
		avvia();
		m.btnstartstop.performClick();
		assertTrue(m.isPlaying);
		assertTrue(m.media_list.get(0).isPlaying());
		assertEquals(R.drawable.ic_stop, icona(m.btnstartstop));
		m.btnstartstop.performClick();
		assertFalse(m.media_list.get(0).isPlaying());
		assertEquals(R.drawable.ic_play, icona(m.btnstartstop));

		// in manual mode the button stops everything, song included
		BagPipe.auto_blow = "NO";
		// A title is set so the test can see the manual stop clear it.
		BagPipe.titolo = "canzone";
		m.btnstartstop.performClick();
		assertFalse(m.isPlaying);
		assertEquals("", BagPipe.titolo);
		assertEquals(R.drawable.ic_stop, icona(m.btnstartstop));
	}

	@Test
	public void menuDelleOpzioni() throws Exception {
		avvia();
		shadowOf(m).clickMenuItem(R.id.settings);
		assertEquals(back.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		shadowOf(m).clickMenuItem(R.id.websong);
		assertEquals(m.getString(R.string.msg_caricamento), ShadowToast.getTextOfLatestToast());
		// The websong item shows its loading message at once but starts songs only later, hence
		// the wait before reading the next intent.
		attendi(400);
		assertEquals(songs.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		shadowOf(m).clickMenuItem(R.id.esci);
		assertTrue(m.isFinishing());
	}

	@Test
	public void senzaAcquistoIlBannerResta() throws Exception {
		// No billing binder is registered here, so asInterface answers with Unpaid's empty
		// purchase list, and NoBanner must be saved as NO.
		avvia();
		assertEquals("NO", salvato("NoBanner"));
		assertEquals(View.VISIBLE, m.adView.getVisibility());
	}

	@Test
	public void conAcquistoIlBannerVaVia() throws Exception {
		// A store binder whose purchase list holds one record for another product and one for
		// bagpipenoads. Stub attaches itself as the local interface, so asInterface hands main
		// this object rather than Unpaid.
		IInAppBillingService.Stub negozio = new IInAppBillingService.Stub() {
			@Override
			public Bundle getPurchases(int versione, String pacchetto, String tipo, String token) {
				Bundle risposta = new Bundle();
				risposta.putInt("RESPONSE_CODE", 0);
				risposta.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(
						"{\"productId\":\"altro\",\"purchaseState\":2}", "{\"productId\":\"bagpipenoads\",\"purchaseState\":0}")));
				return risposta;
			}

			@Override
			public Bundle getBuyIntent(int versione, String pacchetto, String sku, String tipo, String payload) {
				return null;
			}
		};
		// Registered under the bind action and store package that main is expected to bind with.
		Intent servizio = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				servizio, new ComponentName("com.android.vending", "Billing"), negozio);
		avvia();
		assertEquals("YES", salvato("NoBanner"));
		assertEquals("YES", BagPipe.NoBanner);
		assertEquals(View.GONE, m.adView.getVisibility());
	}

	@Test
	public void inPausaSiFermaTuttoEAlRitornoRiprende() throws Exception {
		salva("AUTOBLOW", "YES");
		avvia();
		m.btnstartstop.performClick();
		// A hole and the drone both sound before the pause, so the checks below see them stopped.
		m.AreaApp.dispatchTouchEvent(tocca(MotionEvent.ACTION_DOWN, 2));
		controller.pause();
		assertFalse(m.isPlaying);
		for (int n = 0; n <= 9; n++) {
			assertFalse(m.media_list.get(n).isPlaying());
		}
		assertFalse("screen free", ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse("microphone free", Microfono.acceso);
		// Resuming takes back the wake lock and the microphone but does not restart play, so the
		// icon is back to play.
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(Microfono.acceso);
		// Hole 4's left volume must be 1 after the resume.
		assertEquals(1f, shadowOf(m.media_list.get(4)).getLeftVolume(), 0f);
		assertEquals(R.drawable.ic_play, icona(m.btnstartstop));
	}
}
