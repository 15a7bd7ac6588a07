package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads listener: the app overrides what it needs. */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdClosed() {
	}
}
