package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads request: it carries nothing. */
public class AdRequest {
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
