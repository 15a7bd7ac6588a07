/*
 * Base for the app's GCM intent services: the constructor hands the fixed sender id to
 * GCMBaseIntentService, and each subclass names the activity that getLaunchIntent wraps in an
 * explicit intent.
 */
package com.evnoza.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.evnoza.tattoos2.helpers.PersonalGCMHelpers;

/**
 * The app's GCM service base: it registers with the app's sender id, and a push opens the app's
 * main screen unless the subclass chooses another.
 */
public abstract class BaseGCMIntentService extends GCMBaseIntentService {
	public BaseGCMIntentService() {
		super(PersonalGCMHelpers.GCM_ID);
	}

	/** The screen a push opens by default. */
	public abstract Class<? extends Activity> getMainActivityClass();

	public Intent getLaunchIntent(Context context) {
		return new Intent(context, getMainActivityClass());
	}

	/**
	 * Unregistration and errors are not handled here; subclasses may override either.
	 */
	@Override
	protected void onUnregistered(Context context, String regId) {
	}

	@Override
	protected void onError(Context context, String errorId) {
	}
}
