package com.ralmevel.bagpipe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/** What the tests share: the host's media setting, starting main, waiting for its threads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Base.Microfono.class)
public abstract class Base {

	/** The microphone is a device: this one answers the level a test gives it. */
	@Implements(MediaRecorder.class)
	public static class Microfono extends ShadowMediaRecorder {
		static volatile int livello;
		static volatile boolean guasto; // the microphone does not open (busy, or denied)
		static volatile boolean acceso; // recording

		@Implementation
		protected int getMaxAmplitude() {
			return livello;
		}

		@Implementation
		protected void prepare() {
			if (guasto) throw new IllegalStateException("prepare failed");
			super.prepare();
		}

		@Implementation
		protected void start() {
			// as on a device, no recording without a prepare() that went well
			if (getState() != STATE_PREPARED) throw new IllegalStateException("start before prepare");
			super.start();
			acceso = true;
		}

		@Implementation
		protected void release() {
			super.release();
			acceso = false;
		}
	}

	ActivityController<main> controller;
	main m;

	@Before
	public void media() {
		Microfono.livello = 0;
		Microfono.guasto = false;
		// the host has no media engine
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void ferma() {
		// main is never destroyed (System.exit); paused, its threads leave the next test alone
		if (controller != null && m.Vista_Attiva) controller.pause();
	}

	static void salva(String chiave, String valore) {
		RuntimeEnvironment.getApplication().getSharedPreferences("BP_PREFS_FILE", Context.MODE_PRIVATE).edit().putString(chiave, valore).commit();
	}

	static String salvato(String chiave) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("BP_PREFS_FILE", Context.MODE_PRIVATE).getString(chiave, null);
	}

	main avvia() throws InterruptedException {
		controller = Robolectric.buildActivity(main.class).setup();
		m = controller.get();
		attendi(300);
		return m;
	}

	static void attendi(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int getId(String nome) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(nome, "id", "com.ralmevel.bagpipe");
	}

	static int icona(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** The activity that main started, started in turn as the host does, main paused meanwhile. */
	<T extends Activity> T apri(Class<T> classe) {
		Intent intent = shadowOf(m).getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(classe.getName())) throw new AssertionError(intent.toString());
		controller.pause();
		return Robolectric.buildActivity(classe, intent).setup().get();
	}
}
