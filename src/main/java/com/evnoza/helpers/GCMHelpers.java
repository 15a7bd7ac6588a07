/*
 * Static pass-throughs to GCMRegistrar: register supplies the sender id kept in
 * PersonalGCMHelpers, while unregister needs no id.
 */
package com.evnoza.helpers;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.evnoza.tattoos2.helpers.PersonalGCMHelpers;

public final class GCMHelpers {
	private GCMHelpers() {
	}

	/** Starts GCM registration; the id arrives in the GCM service's onRegistered. */
	public static void register(Context context) {
		GCMRegistrar.register(context, PersonalGCMHelpers.GCM_ID);
	}

	/** Unregisters from GCM; the server side is told separately. */
	public static void unregister(Context context) {
		GCMRegistrar.unregister(context);
	}
}
