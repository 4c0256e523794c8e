/*
 * Shows the songs of the remote feed as a list of titles, then hands the picked song to the rest
 * of the app through BagPipe's static fields and closes. onCreate downloads and parses the feed
 * synchronously. If that fails, the screen closes with the noweb message and shows no list.
 */
package com.ralmevel.bagpipe;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class songs extends Activity {

	// feed delle canzoni sul sito
	static final String FEED_URL = "http://www.developer.example/dev/zampogna/songs.xml";

	/**
	 * Null until the download succeeds; it is set before the click listener can run.
	 */
	List<XmlPullFeedParser.Canzone> canzoni;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songs);

		//scarico le canzoni (StrictMode è già disattivato da main)
		try {
			canzoni = new XmlPullFeedParser(FEED_URL).parse();
		} 
		catch (RuntimeException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), getString(R.string.noweb), Toast.LENGTH_LONG).show();
			finish();
			// Returning stops onCreate before the list code reads a null canzoni.
			return;
		}

		// titoli is built in the same order as canzoni, so a list position is also the index of
		// its song.
		ArrayList<String> titoli = new ArrayList<String>();
		for (XmlPullFeedParser.Canzone canzone : canzoni) {
			titoli.add(canzone.titolo);
		}

		ListView lista = (ListView) findViewById(R.id.lista);
		lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titoli));
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//la canzone scelta passa a main
				XmlPullFeedParser.Canzone canzone = canzoni.get(position);
				BagPipe.titolo = canzone.titolo;
				BagPipe.str_canzone = canzone.note;
				BagPipe.beat = canzone.beat;
				finish();
			}
		});
	}
}
