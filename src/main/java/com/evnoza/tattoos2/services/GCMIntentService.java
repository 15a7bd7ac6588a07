/*
 * Handles incoming push messages and registration for the app. On registration it sends the user's
 * five notification preferences to the server, each converted to 1 or 0. On a message it builds
 * one notification from the "title", "msgbody" and "type" extras. A "comment" type opens the
 * comment list; any other type uses the base class's launch intent, and a placeholder broadcast is
 * used if that intent is null. The notification plays the default sound, and vibrates only when
 * the VIBRATE permission is granted.
 */
package com.evnoza.tattoos2.services;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evnoza.services.BaseGCMIntentService;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.activities.MainActivity;
import com.evnoza.tattoos2.activities.TattooCommentListActivity;
import com.evnoza.tattoos2.helpers.PersonalGCMHelpers;
import com.evnoza.utilities.PackageUtils;

/**
 * {@link IntentService} responsible for handling GCM messages.
 */
public class GCMIntentService extends BaseGCMIntentService {
	public static final String ME = "GCMReceiver";
	
	private static final String TAG = GCMIntentService.class.getSimpleName();

    @Override
    public void onRegistered(Context context, String regId) {
    	//Update the email/user options
		PersonalGCMHelpers.updateOptions(context, (App.Settings.allowEmailNotifications() ? 1 : 0), (App.Settings.allowNotifications() ? 1 : 0), (App.Settings.allowUserNotifications() ? 1 : 0), (App.Settings.allowMyTatNotifications() ? 1 : 0), (App.Settings.allowThreadNotifications() ? 1 : 0));
    }
    @Override
    protected void onMessage(Context context, Intent intent) {
    	Log.d(TAG, "onMessage - context: " + context);
    	
    	Bundle extras = intent.getExtras();
      // A message with no extras produces no notification.
      if (extras != null) {
			Intent launchIntent = null;
			
			String msgbody = intent.getExtras().getString("msgbody");
			String title = intent.getExtras().getString("title");
			String type = intent.getExtras().getString("type");
			
          	NotificationManager mNotificationManager = (NotificationManager) this
              	.getSystemService(Context.NOTIFICATION_SERVICE);

          	// Comparing the "comment" constant against type only after the null check means a
          	// missing type falls through to the default launch intent.
          	if(type != null && type.equals("comment")){ // Go to tattoo comments
          		launchIntent = new Intent(context, TattooCommentListActivity.class);
          	} else {
          		launchIntent = getLaunchIntent(context);
          	}
			
			PendingIntent pi;
			if(launchIntent != null){
				// NEW_TASK is required to start an activity from a non-activity context;
				// SINGLE_TOP reuses the activity if it is already on top.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		      	pi = PendingIntent.getActivity(context, 0, launchIntent, 0);
			} else {
				// An empty broadcast intent gives the notification a content intent when there is
				// no activity to open.
				pi = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
			}
          	
          // setWhen(0) sets the notification's timestamp to zero instead of the arrival time.
          NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
              .setSmallIcon(R.drawable.ic_launcher).setTicker(msgbody).setWhen(0)
              .setContentTitle(title).setContentText(msgbody).setContentIntent(pi)
              // Tapping the notification dismisses it.
              .setAutoCancel(true);
          int defaults = Notification.DEFAULT_SOUND;
          // Vibration is added only when the permission is present, so only the sound default is
          // requested without it.
          if(PackageUtils.hasPermission(context, Manifest.permission.VIBRATE)){
        	  	defaults |= Notification.DEFAULT_VIBRATE;
          }
          builder.setDefaults(defaults);

          // Every message uses id 1, so each new notification replaces the one shown before it.
          mNotificationManager.notify(1, builder.getNotification());
      }
    }
	@Override
	public Class<? extends Activity> getMainActivityClass() {
		// MainActivity is the main activity class this service reports to its base class.
		return MainActivity.class;
	}
    
}
