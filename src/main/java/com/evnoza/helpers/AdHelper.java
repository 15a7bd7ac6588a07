/*
 * Each call builds a fresh InterstitialAd with its unit id from resources, and the listener closes
 * over that ad and count, so nothing is shared between calls and the Flurry event fires only after
 * show.
 */
package com.evnoza.helpers;

import android.app.Activity;

import com.evnoza.R;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class AdHelper {
	private AdHelper() {
	}

	/** Loads an interstitial and shows it as soon as it has loaded; count labels the event. */
	public static void getInterstitialAd(Activity a, final int count) {
		final InterstitialAd ad = new InterstitialAd(a);
		ad.setAdUnitId(a.getString(R.string.interstitial_ad_id));
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Guards show against a load callback without a ready ad; count 3 logs "Ad -
				// Interstitial Displayed 3".
				if (ad.isLoaded()) {
					ad.show();
					FlurryAgent.logEvent("Ad - Interstitial Displayed " + count);
				}
			}
		});
		ad.loadAd(new AdRequest.Builder().build());
	}
}
