/*
 * Robolectric tests of the settings screen, back, opened from main. The auto-blow box must write
 * its value to the preferences file and to BagPipe at once, and that value must survive a reload.
 * Each link button must start a view intent. The rate button must fall back to a web page when no
 * store app resolves, and the links must show the noweb message when offline.
 */
package com.ralmevel.bagpipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BackTest extends Base {

	/**
	 * Starts main, presses the settings button with a raw down event at (5, 5) in the button's own
	 * coordinates, then builds the back activity that main asked for.
	 */
	back apriImpostazioni() throws Exception {
		avvia();
		m.btn_settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		return apri(back.class);
	}

	@Test
	public void autoBlowSalvatoERiletto() throws Exception {
		back b = apriImpostazioni();
		CheckBox box = b.findViewById(R.id.toggleset);
		// A fresh run has no saved AUTOBLOW, so the box starts unchecked.
		assertFalse(box.isChecked());
		box.performClick();
		assertEquals("YES", salvato("AUTOBLOW"));
		assertEquals("YES", BagPipe.auto_blow);
		b.findViewById(R.id.back).performClick();
		assertTrue(b.isFinishing());
		controller.resume();
		// Resumed in auto-blow mode, main hides the LED.
		assertEquals(View.GONE, m.led.getVisibility());

		// after a restart the saved value is read again and the box shows it
		BagPipe.auto_blow = "NO";
		((BagPipe) RuntimeEnvironment.getApplication()).First_Load();
		assertEquals("YES", BagPipe.auto_blow);
		assertTrue(((CheckBox) Robolectric.buildActivity(back.class).setup().get().findViewById(R.id.toggleset)).isChecked());
		box.performClick();
		// The original box still works after the reload, and a second click writes NO back.
		assertEquals("NO", salvato("AUTOBLOW"));
	}

	@Test
	public void collegamentiApronoIlBrowser() throws Exception {
		back b = apriImpostazioni();
		int[] pulsanti = {R.id.btnHelp, R.id.btnWiki, R.id.btnSupport, R.id.btnRate, R.id.btnSite, R.id.btnApps};
		String[] indirizzi = {"http://www.developer.example/dev/zampogna/HelpDroid/help.php", b.getString(R.string.urlWiki),
				b.getString(R.string.urlSupport), "market://details?id=com.ralmevel.bagpipe", "http://www.developer.example/",
				"market://search?q=pub:Example%20Publisher"};
		// The two arrays pair up by index: pressing pulsanti[i] must open indirizzi[i].
		for (int i = 0; i < pulsanti.length; i++) {
			b.findViewById(pulsanti[i]).performClick();
			Intent intent = shadowOf(b).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(indirizzi[i], intent.getDataString());
		}

		// no store app: the rate button opens the store's web page
		String pagina = "http://play.google.com/store/apps/details?id=com.ralmevel.bagpipe";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(b.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(pagina)), browser);
		// With activity checking on, starting an intent that nothing resolves throws. The rate
		// button's market link therefore fails, and only the web page, given a resolver above, can
		// open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		b.findViewById(R.id.btnRate).performClick();
		assertEquals(pagina, shadowOf(b).getNextStartedActivity().getDataString());

		// offline: the noweb toast and no browser
		shadowOf((ConnectivityManager) b.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A null active network is the case BagPipe.isDeviceConnected reports as offline.
		b.findViewById(R.id.btnHelp).performClick();
		assertEquals(b.getString(R.string.noweb), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(b).getNextStartedActivity());
	}
}
