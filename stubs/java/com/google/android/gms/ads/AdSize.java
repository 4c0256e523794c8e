// Stand-in for the ad service's banner size (Google Mobile Ads): the ad service is not rebuilt.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
