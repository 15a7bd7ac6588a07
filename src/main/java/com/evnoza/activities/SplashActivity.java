/*
 * Shows the splash layout for 5 seconds, then starts this package's activity for the app's MAIN
 * action and finishes itself. The delay is a CONTINUE message on ContinuationHandler: onCreate and
 * onResume post it and onPause removes it. As a result, leaving the screen stops the countdown,
 * and returning restarts the full 5 seconds.
 */
package com.evnoza.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.WebView;

import com.evnoza.R;

public class SplashActivity extends Activity {

	public static final int CONTINUE = 1;
	private ContinuationHandler mHandler;
	/**
	 * Delay in milliseconds; it is protected and non-final, so a subclass can change it before
	 * startSplash runs.
	 */
	protected int SPLASH_DISPLAY_LENGTH = 5000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		new WebView(this);
		
		setContentView(R.layout.activity_splash);
		
		mHandler = new ContinuationHandler(this);
		startSplash();
	}

	protected void onResume() {
		super.onResume();
		// Start timer and launch main activity
		startSplash();
	}
	
	protected void onPause() {
		super.onPause();
		cancelSplash();
	}
	
	private void startSplash() {
		// onCreate and onResume both start it; only one CONTINUE stays pending.
		cancelSplash();
		mHandler.sendEmptyMessageDelayed(CONTINUE, SPLASH_DISPLAY_LENGTH);
	}
	
	private void cancelSplash() {
		mHandler.removeMessages(CONTINUE);
	}
	
	public static class ContinuationHandler extends Handler {
		SplashActivity activity;

		ContinuationHandler(SplashActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SplashActivity.CONTINUE:
				// setPackage restricts resolution to this app, so only its own activity for the
				// action can start.
				Intent mainIntent = new Intent(
						"com.evnoza.intent.action.MAIN").setPackage(activity.getPackageName());

				activity.startActivity(mainIntent);
				// Finishing removes the splash from the back stack, so Back from the main screen
				// doesn't return here.
				activity.finish();
				break;
			default:
				break;
			}
		}
	}
}
