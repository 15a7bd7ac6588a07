package com.evnoza.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evnoza.helpers.NotificationHelper;
import com.evnoza.managers.ReviewsManager;
import com.evnoza.receivers.AlarmReceiver;

import java.util.Calendar;

public class AlarmService extends IntentService {
	
	private static final String PREF_ALARM = "Alarm Preference"; 
    
	public AlarmService() {
        super("AlarmService");
    }
	
    /**
     * Request code 0 and an explicit AlarmReceiver intent must match the FLAG_NO_CREATE lookup in
     * setAlarm, or the "already set" check never finds this alarm.
     */
    public static PendingIntent getPendingIntent(Context context) {
    	
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast
        	(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public static void setAlarm(Context context) {
    	
        Intent i = new Intent(context, AlarmReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating one, so this only tests whether a
        // matching broadcast PendingIntent already exists.
        boolean alarmUp = (PendingIntent.getBroadcast(context.getApplicationContext(), 
        	0, i, PendingIntent.FLAG_NO_CREATE) != null);
        
        if (!alarmUp) {
            
        	// Set alarm if it is not already set. Default is alarm goes off in five seconds.
        	// Calendar: Will repeat every 5 days, thereafter
        	Calendar calendar = Calendar.getInstance();
		    calendar.setTimeInMillis(System.currentTimeMillis());
		    calendar.add(Calendar.SECOND, 5);
		    
		    // If an alarm has been set, start from there, else use calendar as defined above
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    // The stored time is moved forward by onHandleIntent. If it is already in the past,
		    // AlarmManager fires right away.
		    long startTime = prefs.getLong(PREF_ALARM, calendar.getTimeInMillis());
        	
    		// Start service
	        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        // Interval is 1000 * 86400 * 5 = 432,000,000 ms, which is five days and still fits in
	        // an int.
	        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, 
	        	(1000 * ((60 * 60 * 24) * 5)), AlarmService.getPendingIntent(context));
        }
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
    	final NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
    	
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor prefEdit = prefs.edit();
	    
	    // Start from the beginning of the start time specified
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(System.currentTimeMillis());
	    // With nothing stored, the base is now, so the stored time becomes five days after this
	    // run.
	    long currentTime = prefs.getLong(PREF_ALARM, calendar.getTimeInMillis());
	    
        // Move the stored alarm time forward by five days
	    calendar.setTimeInMillis(currentTime);
	    // Adds to the stored time rather than to now, so later starts in setAlarm keep the same
	    // five-day rhythm.
	    calendar.add(Calendar.DAY_OF_MONTH, 5);
       
	    prefEdit.putLong(PREF_ALARM, calendar.getTimeInMillis());
        prefEdit.commit();
        if (!ReviewsManager.rated(this)) {
        	notificationHelper.showRatingNotification();
        }
	}
}
