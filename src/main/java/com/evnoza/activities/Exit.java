/*
 * Shows a full-screen exit dialog that loads an AdMob interstitial and then finishes the host
 * activity when the dialog goes away. The constructor calls AlarmService.setAlarm and wires the ad
 * listener. onCreate starts the ad load. show() arms a 6-second timer that shows the ad if it is
 * ready and then calls dismiss. The overridden dismiss drops the ad and, 500 ms later, closes the
 * dialog and finishes the activity. The Cancel button bypasses that override, so it closes only
 * the dialog. The canceled flag is set by Cancel and read by the timer.
 */
package com.evnoza.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evnoza.R;
import com.evnoza.services.AlarmService;

public class Exit extends Dialog {
	
    boolean canceled = false;
    boolean adLoaded = false;
    private InterstitialAd admobAd;
    private Activity activity;
    
    public Exit(Activity a) {
        super(a, R.style.SplashTheme);
        activity = a;
        // Back can't close the dialog at first; onCreate's 4-second timer later calls
        // setCancelable(true) through the handler.
        setCancelable(false);
        AlarmService.setAlarm(a);
        admobAd = new InterstitialAd(a);
        admobAd.setAdUnitId(a.getString(R.string.interstitial_ad_id_2));
        admobAd.setAdListener(new InterstitialAdListener());
    }
    
    class InterstitialAdListener extends AdListener {
    	
    	@Override
    	public void onAdLoaded() {
    		super.onAdLoaded();
    		// Only records that an ad is ready; the ad is actually shown later by showAd, from the
    		// Support button or the 6-second timer.
    		if(admobAd != null && admobAd.isLoaded()) {
    			adLoaded = true;
    		}
    	}
    	
    	@Override
    	public void onAdFailedToLoad(int errorCode) {
    		super.onAdFailedToLoad(errorCode);
    		// With no ad to show, a failed load goes straight to dismiss, which finishes the
    		// activity.
    		dismiss();
    	}
    	
    	@Override
    	public void onAdLeftApplication() {
    		super.onAdLeftApplication();
    		dismiss();
    	}
    	
    	@Override
    	public void onAdClosed() {
    		super.onAdClosed();
    		// Closing a shown interstitial ends the exit the same way as the Close button.
    		dismiss();
    	}
    
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.dialog_exiting);
        // The load starts when the dialog is created, so the ad has until the 6-second timer in
        // show() to arrive.
        admobAd.loadAd(new AdRequest.Builder().build());
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                setCancelable(true);
            }
        };
        handler.postDelayed(new Runnable() {
            public void run() {
                handler.sendEmptyMessage(1);
            }
        }, 4000); // wait for 4 seconds before freeing up dialog
        findViewById(R.id.exit_cancel).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                canceled = true;
                adLoaded = false;
                if(admobAd != null) {
                	// A load that ends after Cancel must not reach dismiss and finish the activity.
                	admobAd.setAdListener(null);
                	admobAd = null;
                }
                // Calls Dialog.dismiss directly, skipping the override, so only the dialog closes
                // and the activity keeps running.
                Exit.super.dismiss();
            }
        });
        findViewById(R.id.exit_support).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
        		showAd();
            }
        });
        findViewById(R.id.exit_close).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
               dismiss();
            }
        });
    }

    @Override
    public void show() {
        // Any exception from Dialog.show is swallowed, and the timer below is still armed.
        try {
            super.show();
        } catch(Exception e) {

        }
        Handler dialogtime = new Handler();
        // shows the ad and closes the dialog automatically after 6 seconds
        dialogtime.postDelayed(new Runnable() {
            public void run() {
                // Skipped after Cancel; otherwise showAd does nothing when no ad is loaded, and
                // dismiss then finishes the activity either way.
                if (!canceled) {
                	showAd();
                	dismiss();
                }
            }
        }, 6000);
    }

    @Override
    public void dismiss() {
    	adLoaded = false;
    	if(admobAd != null) {
    		// Dropping the reference turns any later showAd call into a no-op.
    		admobAd = null;
        }
    	// dismiss after a short delay, then finish the activity
    	Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
			        // The window may already be gone when this runs 500 ms later, so the close is
			        // checked and guarded; finish runs in both cases.
			        if(Exit.super.isShowing()) {
			        	Exit.super.dismiss();
			        }
				}catch (Exception e) {
				}
		        activity.finish();
			}
		}, 500);
    }

    private void showAd() {
		// isLoaded keeps the ad from being shown before its load completes.
		if(admobAd != null && admobAd.isLoaded()) {
			adLoaded = false;
			admobAd.show();
			FlurryAgent.logEvent("Ad - Exit Displayed"); 
        }
	}
}
