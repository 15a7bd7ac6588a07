/*
 * Saves a tattoo's favorite flag in the local tattoos_udata table, reports the change to
 * TattoosApiIntentService and, when enabled, logs favoriting to Flurry. An id of 0 instead shows a
 * toast.
 */
package com.evnoza.tattoos2.helpers;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.TattooInfo;

import java.util.HashMap;
import java.util.Map;

public class UserDataHelper {

	/**
	 * Each setFavorite call sets this, and showResults casts it to Activity, so setFavorite needs
	 * an Activity context.
	 */
	static Context mContext = null;

	public static void setFavorite(Context context, TattooInfo item) {
		mContext = context;
		long id = item.id;
		if (id != 0) {
			boolean isFavorite = item.userFavorite == 1;
			SQLiteDatabase db = App.getDatabase();
			ContentValues values = new ContentValues();
			values.put("favorite", item.userFavorite);
			String where = "_id" + " = '" + id + "'";
			int rowsUpdated = db.update("tattoos_udata", values,
					where, null);
			// When the update did not touch exactly one row, a new row is added after the highest
			// order_id: after 4 it gets 5, and in an empty table IFNULL gives 1.
			if (rowsUpdated != 1) {
				values.put("order_id",
						DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(order_id), 0) + 1 FROM tattoos_udata", null));
				values.put("_id", id);
				values.put("rating", 0.0d);
				db.insert("tattoos_udata", null, values);
			}
			Intent createIntent = new Intent(context,
					TattoosApiIntentService.class);
			createIntent.setAction(TattoosApiIntentService.ACTION_TATTOO_FAV);
			createIntent.putExtra("id", id + "");
			// "on" is sent only when userFavorite is 1; any other value sends "off".
			createIntent.putExtra("act", isFavorite ? "on" : "off");
			context.startService(createIntent);

			if (App.Config.isFlurryEnabled()) {
				Map<String, String> eventParams = new HashMap<String, String>();
				eventParams.put("Tattoo", String.valueOf(item.id));
				// Only favoriting is logged; removals are not.
				if(item.userFavorite==1){
					FlurryAgent.logEvent("Favorite", eventParams);
				}
			}

		} else {
			showResults("Unable to save favorite.");
		}
	}

	public static void showResults(final String message) {
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext.getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}

		};
		((Activity) mContext).runOnUiThread(mRunnable);
	}
}
