/*
 * Reads resource-backed values on each call through the context given at construction: two boolean
 * feature flags and a share message formatted with the app name.
 */
package com.evnoza.tattoos2;

import android.content.Context;
import android.content.res.Resources;

public class AppConfig {
	Resources resources;
	Context context;
	
	public AppConfig(Context context) {
		this.context = context;
	}
	
	public boolean isFlurryEnabled() {
		return context.getResources().getBoolean(R.bool.use_flurry_analytics);
	}
	
	public boolean isUpEnabled() {
		return context.getResources().getBoolean(R.bool.set_display_home_as_up_enabled);
	}
	
	public String shareAppText() {
		return context.getResources().getString(R.string.share_app, context.getResources().getString(R.string.app_name));
	}
}
