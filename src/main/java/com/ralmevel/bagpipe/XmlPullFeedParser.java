/*
 * Reads a song feed into a list of songs in one forward pass of an XML pull parser over the stream
 * the base class opens. An opening item tag starts a song. The title, chords and beat tags nested
 * in that item fill it. The song is kept only when its closing item tag arrives. Tags outside an
 * item, such as a channel title, are ignored.
 */
package com.ralmevel.bagpipe;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

public class XmlPullFeedParser extends BaseFeedParser {

	// una canzone del feed
	static class Canzone {
		String titolo = "";
		String[] note;
		/**
		 * Stays 1 when an item has no beat tag.
		 */
		float beat = 1;
	}

	public XmlPullFeedParser(String feedUrl) {
		super(feedUrl);
	}

	//legge tutte le canzoni (item) del feed
	public List<Canzone> parse() {
		List<Canzone> canzoni = new ArrayList<Canzone>();
		XmlPullParser parser = Xml.newPullParser();
		InputStream in = getInputStream();
		try {
			parser.setInput(in, null);
			Canzone canzone = null;
			int evento = parser.getEventType();
			while (evento != XmlPullParser.END_DOCUMENT) {
				// getName is null on text events, so nome is only dereferenced inside the tag
				// branches.
				String nome = parser.getName();
				if (evento == XmlPullParser.START_TAG) {
					if (nome.equalsIgnoreCase(ITEM)) {
						canzone = new Canzone();
					} else if (canzone != null) {
						if (nome.equalsIgnoreCase(TITLE)) {
							canzone.titolo = parser.nextText();
						} else if (nome.equalsIgnoreCase(CHORDS)) {
							// Only the outer whitespace of the whole text is trimmed: "2,\n3,4"
							// splits to "2", "\n3", "4".
							canzone.note = parser.nextText().trim().split(",");
						} else if (nome.equalsIgnoreCase(BEAT)) {
							canzone.beat = Float.parseFloat(parser.nextText().trim());
						}
					}
				} else if (evento == XmlPullParser.END_TAG && nome.equalsIgnoreCase(ITEM) && canzone != null) {
					canzoni.add(canzone);
					canzone = null;
				}
				evento = parser.next();
			}
		} 
		catch (Exception e) {
			// A malformed document or a beat that is not a float, such as "fast", reaches the
			// caller as a RuntimeException, after the finally block closes the stream.
			throw new RuntimeException(e);
		} 
		finally {
			try {
				in.close();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return canzoni;
	}
}
