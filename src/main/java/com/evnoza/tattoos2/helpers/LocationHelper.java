/*
 * Finds a recent device location from the fixes each provider has cached and, when that fix is too
 * old or too coarse, asks the best enabled provider for coarse accuracy for one fresh fix.
 * getLastKnownLocation returns the cached result at once. The fresh fix arrives later through
 * singleLocationListener, which passes it to the listener set with setListener and then stops
 * updates.
 */
package com.evnoza.tattoos2.helpers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

public class LocationHelper {
	
	/**
	 * Callback for the single fresh fix. It must be set before that fix arrives, or the fix is
	 * dropped.
	 */
	public interface LocationHelperListener {
		void onLocationChanged(Location location);
	}
	
	private Context context;
	private LocationManager locationManager;
	private Criteria criteria;
	LocationHelperListener listener;
	
	public LocationHelper(Context c) {
		context = c;
		locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		// getBestProvider matches against this coarse setting when a fresh fix is needed.
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	}
	
	public Location getLastKnownLocation(long minTime, long minDistance) {
		Location bestLocation = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MAX_VALUE;
		// Iterate through all the providers on the system, keeping
		// note of the most accurate result with a fix time before minTime.
		// Without such a result, keep the earliest fix after minTime.
		List<String> matchingProviders = locationManager.getAllProviders();
		for (String provider: matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();
				
				// Fixes older than minTime compete on accuracy: with minTime 1000, a fix at 900
				// with accuracy 50 replaces one at 800 with accuracy 80. A fix at exactly minTime
				// matches neither branch.
				if (time < minTime && accuracy < bestAccuracy) {
					bestLocation = location;
					bestAccuracy = accuracy;
					bestTime = time;
				}
				else if (time > minTime && bestAccuracy == Float.MAX_VALUE && time < bestTime) {
					bestLocation = location;
					bestTime = time;
				}
			}
		}
		
		// Requests a fresh fix when only a newer fix or none was found (bestTime above minTime or
		// still Long.MAX_VALUE), or when the accuracy in metres exceeds minDistance. The cached
		// bestLocation, possibly null, is still returned at once.
		if (bestTime > minTime || bestAccuracy > minDistance) {
			String provider = locationManager.getBestProvider(criteria, true);
		    if (provider != null)
		    {
		    	System.out.println("Requesting Update");
		        // Zero time and distance ask for updates as often as possible, and callbacks run
		        // on the main looper.
		        locationManager.requestLocationUpdates(provider, 0, 0, singleLocationListener, context.getMainLooper());
		    }
		}
		
		return bestLocation;
	}

	/**
	 * Removes itself after the first fix, so each request gives at most one callback, even when no
	 * listener is set.
	 */
	LocationListener singleLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
        	if (listener != null && location != null)
        		listener.onLocationChanged(location);
            locationManager.removeUpdates(this);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    
    public void setListener(LocationHelperListener l) {
    	listener = l;
    }
}
