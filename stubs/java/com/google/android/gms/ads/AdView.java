// Stand-in for the ad service's banner view (Google Mobile Ads): the ad service is not rebuilt.
// It fetches nothing; once an ad is asked for, it shows an empty grey strip where the banner stands.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
		setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
		setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
		setBackgroundColor(Color.GRAY);
	}
}
