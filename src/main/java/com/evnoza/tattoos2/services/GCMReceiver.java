/*
 * Routes GCM broadcasts to this package's GCMIntentService by returning its class name, which the
 * GCM library then starts.
 */
package com.evnoza.tattoos2.services;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/** Hands GCM's REGISTRATION and RECEIVE intents to {@link GCMIntentService}. */
public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}
}
