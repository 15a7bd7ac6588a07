/*
 * Shows a full-screen splash dialog over a background drawable and, when asked, an AdMob
 * interstitial that appears as soon as it loads. onCreate starts the ad load 200 ms after
 * creation. After 2 seconds it makes the dialog cancelable and dismisses it if no ad was
 * requested. With an ad, the listener's close, failure and leave-app events call dismiss instead.
 * dismiss runs the Runnable given to show(Runnable) once and closes the dialog 500 ms later.
 */
package com.evnoza.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evnoza.R;

public class Splash extends Dialog {
	private LinearLayout splashLayout;
	private Runnable mRunnable;
	private InterstitialAd admobAd;
	/**
	 * Decides both whether admobAd is created and whether the 2-second timer dismisses the dialog.
	 */
	boolean mShowAd;
	public Splash(Activity a, boolean showAd) {
		super(a, R.style.SplashTheme);
	    // this is the LinearLayout as root element
	    splashLayout = new LinearLayout(a);
	    splashLayout.setLayoutParams(new WindowManager.LayoutParams(
	        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
	    splashLayout.setBackgroundResource(R.drawable.splash_screen);
	    setCancelable(false);
	    mShowAd = showAd;
	    // Without showAd, admobAd stays null and onCreate skips the ad load entirely.
	    if(showAd) {
	    	admobAd = new InterstitialAd(a);
	    	admobAd.setAdUnitId(a.getString(R.string.interstitial_ad_id_2));
	    	admobAd.setAdListener(new InterstitialAdListener());
	    }
	}
	
	class InterstitialAdListener extends AdListener {
		
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			if(admobAd != null && admobAd.isLoaded()) {
				// Shown right away on load, over the splash; the dialog then stays up until the ad
				// is closed.
				admobAd.show();
				FlurryAgent.logEvent("Ad - Splash Displayed"); 
			}
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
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
    		dismiss();
    	}
    
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // fullscreen 
	    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	    setContentView(splashLayout);
	    final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                setCancelable(true);
        		// With an ad requested, the timer only makes the dialog cancelable and leaves
        		// dismissing to the ad events.
        		if(!mShowAd) {
        			dismiss();
        		}
            }
        };
        if(admobAd != null) {
        	handler.postDelayed(new Runnable() {
                public void run() {
                	admobAd.loadAd(new AdRequest.Builder().build());
                }
            }, 200);
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 2000);
	}
	
	@Override
    public void show() {
        // Plain show() clears any runnable left over from an earlier show(Runnable).
        show(null);
    }
	
	public void show(Runnable run) {
		// put your runnable into a member so it will run when your dialog goes away
	    mRunnable = run;
	    try {
	        super.show();
	    } catch(Exception e) {
	
	    }
	}
	
	@Override
	public void dismiss() {
		if(admobAd != null) {
    		admobAd = null;
        }
		// dismiss after a short delay
    	Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
			        if(Splash.super.isShowing()) {
			        	Splash.super.dismiss();
			        }
				}catch (Exception e) {
				}
			}
		}, 500);
        // Runs at once on the caller's thread, before the delayed close. Nulling it means a second
        // dismiss, such as an ad event after the timer, does not run it again.
        if (mRunnable != null) {
            mRunnable.run();
            mRunnable = null;
        }
	}

}
