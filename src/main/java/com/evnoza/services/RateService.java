/*
 * Handles each queued intent on the service's worker thread by calling ReviewsManager.onYes with
 * this service and a null second argument.
 */
package com.evnoza.services;

import android.app.IntentService;
import android.content.Intent;

import com.evnoza.managers.ReviewsManager;

public class RateService extends IntentService {
	
	public RateService() {
        super("RateService");
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
    	ReviewsManager.onYes(this, null);
	}
}
