/*
 * Holds a feed URL and opens streams to it for subclass parsers, turning URL and I/O checked
 * exceptions into RuntimeException so callers need not declare them.
 */
package com.ralmevel.bagpipe;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class BaseFeedParser {


	// names of the XML tags
	static final String ITEM = "item";
	static final String CHORDS = "chords";
	static final String TITLE = "title";
	static final String PUB_DATE = "pubDate";
	static final String CHANNEL = "channel";
	static final String NUM = "num";
	static final String SONG = "song";
	static final String BEAT = "beat";

	private final URL feedUrl;

	protected BaseFeedParser(String feedUrl){
		try {
			this.feedUrl = new URL(feedUrl);
		} 
		catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	protected InputStream getInputStream() {
		try {
			// Opens a new connection on each call; the caller owns the returned stream and must
			// close it.
			return feedUrl.openConnection().getInputStream();
		} 
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
