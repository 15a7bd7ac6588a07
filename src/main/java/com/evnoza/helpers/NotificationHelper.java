/*
 * Posts a rating reminder notification whose tap starts RateService through a PendingIntent.
 * showRatingNotification builds the PendingIntent, a title that includes the app name, the text
 * and the icons. It then hands the notification to NotificationManager under a fixed id, so
 * posting again replaces the earlier notification instead of adding another.
 */
package com.evnoza.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evnoza.R;
import com.evnoza.services.RateService;

public class NotificationHelper {

	private Context mContext;

	public NotificationHelper(Context context) {
		mContext = context;
	}

	public void showRatingNotification() {

		PendingIntent pi = getPendingIntent();
		if (Build.VERSION.SDK_INT == 19) { // recreate the pending intent on KitKat
			// Cancelling first makes the next getPendingIntent create a fresh PendingIntent rather
			// than update the existing one.
			pi.cancel();
			pi = getPendingIntent();
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				mContext);
		builder.setSmallIcon(R.drawable.ic_stat_rating);
		// The drawable must be a BitmapDrawable, or this cast throws ClassCastException.
		builder.setLargeIcon(((BitmapDrawable) mContext.getResources()
				.getDrawable(R.drawable.ic_stat_rating)).getBitmap());
		builder.setContentTitle(mContext.getString(R.string.notif_rate_title,
				mContext.getString(R.string.app_name)));
		builder.setContentText(mContext.getString(R.string.notif_rate_text));
		// Tapping the notification also removes it.
		builder.setAutoCancel(true);
		builder.setContentIntent(pi);

		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(1234, builder.getNotification());
	}
	
	 private PendingIntent getPendingIntent() {
	        // Same request code and target on every call, so FLAG_UPDATE_CURRENT returns the
	        // existing PendingIntent with its extras replaced.
	        return PendingIntent.getService(mContext, 111, new Intent(mContext,
	                RateService.class), PendingIntent.FLAG_UPDATE_CURRENT);
	    }
}
