/*
 * Sets up process-wide state when the application starts and shares it through static fields read
 * by the rest of the app. onCreate builds the image cache, config and settings wrappers, and opens
 * the writable database that getDatabase hands out. While the doImportOld setting is on, it copies
 * favorites and ratings from an older database file into tattoos_udata. It then updates install
 * flags and the start count, logs signing-key hashes, and reads the device id. Only when a network
 * is connected does it load fonts, ask TattoosApiIntentService for the app url, register for GCM
 * and start the ad SDKs enabled in resources.
 */
package com.evnoza.tattoos2;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.aarki.AarkiContact;
import com.google.android.gcm.GCMRegistrar;
import com.evnoza.helpers.GCMHelpers;
import com.evnoza.services.ApiIntentService;
import com.evnoza.tattoos2.providers.TattoosDbHelper;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.utilities.ConnectivityUtils;
import com.evnoza.utilities.DeviceUtils;
import com.evnoza.utilities.ImageCache;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
	public static String url = "http://links.example/app";
	public static String page = null;
	/**
	 * Stays "TEST" when running on an emulator, because the device id is only read when
	 * Build.BRAND is not "generic".
	 */
	public static String myDeviceId = "TEST";
	public static int tatDisplayCount = 0;
	public static Boolean stopBackExit = true;
	public static Boolean onMain = false;
	public static Boolean onAskIncrement = false;
	Resources res;
	public static AppSettings Settings;
	public static AppConfig Config;
	public static ImageCache images;
	
	public static int iAdCount = 0;

	/**
	 * Assigned once in onCreate and never closed in this class; getDatabase returns null until
	 * then.
	 */
	private static SQLiteDatabase db;

	@Override
	public void onCreate() {
		super.onCreate();
		images = new ImageCache(this);
		images.initDiskCache();
		
		Config = new AppConfig(this);
		Settings = new AppSettings(this);
		// Replaces the field default with the stored value, whose own default is the same address,
		// so a server-supplied url from an earlier launch is used from the start.
		url = Settings.getAppUrl();
		
		TattoosDbHelper dbHelper = new TattoosDbHelper(this);
		db = dbHelper.getWritableDatabase();
		
		// The setting defaults to true, so the import is retried on every launch until one pass
		// tallies every old row as written.
		if (Settings.getDoImportOld()) {
			String oldDbPath = "/data/data/com.evnoza.tattoos2/app_database/file__0/0000000000000001.db";
			File oldDbFile = new File(oldDbPath);
			if (oldDbFile.exists()) {
				SQLiteDatabase oldDB = SQLiteDatabase.openDatabase(oldDbPath, null, SQLiteDatabase.OPEN_READWRITE);
				// Counters compared at the end to decide whether the import finished and the flag
				// can be cleared.
				int oldFavsCount = 0;
				int newFavsAdded = 0;
				int oldRatingsCount = 0;
				int newRatingsAdded = 0;
				
				if (oldDB != null) {
					// Checking sqlite_master first keeps the SELECT below from failing when the
					// old file has no favorites table.
					final String sqlFavsExists = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='favorites'";
					Cursor cursorFavsExist = oldDB.rawQuery(sqlFavsExists, null);
	
					if ((cursorFavsExist != null) && cursorFavsExist.moveToFirst() && (cursorFavsExist.getInt(0) > 0)) {
						cursorFavsExist.close();
						
						// Do favorites from old database file.
						final String sql = "SELECT * FROM favorites";
						Cursor cursorOldFavs = oldDB.rawQuery(sql, null);
	
						if (cursorOldFavs != null) {
							if (cursorOldFavs.getCount() > 0) {
								oldFavsCount = cursorOldFavs.getCount();
								// Set cursor to first record
								cursorOldFavs.moveToFirst();
								// Get column index in data source of id
								int columnIndexId = cursorOldFavs.getColumnIndexOrThrow("id");
	
								// For every entry in the old database, update the udata row.
								do {
									int tid = cursorOldFavs.getInt(columnIndexId);
									long insertID = 0;
									ContentValues values = new ContentValues();
									values.put("favorite", 1);
									String selection = "_id = '" + tid + "'";
									// Try an update first so an existing tattoo row only gets its
									// favorite flag set and keeps its rating and order.
									int rows = db.update("tattoos_udata", values, selection, null);
	
									if (rows < 1) {
										// Wasn't updated because not in new db, so add row.
										values.put("order_id", DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(order_id), 0) + 1 FROM tattoos_udata", null));
										values.put("_id", tid);
										values.put("rating", 0.0);
										insertID = db.insert("tattoos_udata", null, values);
									}
	
									// insertID stays 0 when the update hit a row, so both updated
									// and successfully inserted rows count; only a failed insert
									// (-1) leaves the tally short.
									if (insertID != -1) {
										// Tally imported favorites.
										newFavsAdded++;
									}
								} while (cursorOldFavs.moveToNext());
							}
							cursorOldFavs.close();
						}
					}
	
					final String sqlRatingsExists = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='ratings'";
					Cursor cursorRatingsExist = oldDB.rawQuery(sqlRatingsExists, null);
	
					if ((cursorRatingsExist != null) && cursorRatingsExist.moveToFirst() && (cursorRatingsExist.getInt(0) > 0)) {
						cursorRatingsExist.close();
						
						// Do ratings from old database file.
						final String sqlRatings = "SELECT * FROM ratings";
						Cursor cursorOldRatings = oldDB.rawQuery(sqlRatings, null);
	
						if (cursorOldRatings != null) {
							if (cursorOldRatings.getCount() > 0) {
								oldRatingsCount = cursorOldRatings.getCount();
								// Set cursor to first record
								cursorOldRatings.moveToFirst();
								// Get column indexes in data source of id and rating
								int columnIndexId = cursorOldRatings.getColumnIndexOrThrow("id");
								int columnIndexRating = cursorOldRatings.getColumnIndexOrThrow("rating");
	
								// For every entry in the old database, update the udata row.
								do {
									int tid = cursorOldRatings.getInt(columnIndexId);
									float rating = cursorOldRatings.getFloat(columnIndexRating);
									long insertID = 0;
									ContentValues values = new ContentValues();
									values.put("rating", rating);
									// Same update-then-insert pattern as favorites, but inserted
									// rows get favorite 0 and no order_id.
									String selection = "_id = '" + tid + "'";
									int rows = db.update("tattoos_udata", values, selection, null);
	
									if (rows < 1) {
										// Wasn't updated because not in new db, so add row.
										values.put("_id", tid);
										values.put("favorite", 0);
										insertID = db.insert("tattoos_udata", null, values);
									}
	
									if (insertID != -1) {
										// Tally imported ratings.
										newRatingsAdded++;
									}
								} while (cursorOldRatings.moveToNext());
							}
							cursorOldRatings.close();
						}
					}
				}
	
				// Example: 3 old favorites with one failed insert gives 3 against 2, so the flag
				// stays on and the next launch repeats the whole import. When neither table exists
				// all counts are 0 and the flag is cleared.
				if ((oldFavsCount == newFavsAdded) && (oldRatingsCount == newRatingsAdded)) {
					// If all of the imported favorites and ratings made it in
					// OK, cancel the import old data flag.
					Settings.setDoImportOld(false);
				}
				
				// Close the connection to the database.
				oldDB.close();
			}
		}
		
		// The same "settings" file that AppSettings wraps, read here directly for the OLD_INSTALL
		// key.
		SharedPreferences prefCheck = getSharedPreferences("settings", MODE_PRIVATE);
		// For a launch that is not the first run while OLD_INSTALL was never written,
		// never_clicked is set in the default preferences; this branch does not clear OLD_INSTALL,
		// so it repeats on later launches.
		if (!Settings.isFirstRun() && prefCheck.getBoolean("OLD_INSTALL", true)) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("never_clicked", true).commit();
		} else {	
			prefCheck.edit().putBoolean("OLD_INSTALL", false).commit();
		}

		// Increment start count
		int thisCount = Settings.getStartCount();
		// getStartCount defaults to 1, so the first launch stores 2.
		thisCount++;
		Settings.setStartCount(thisCount);

		boolean inEmulator = Build.BRAND.toLowerCase().equals("generic");
		
		try {
			// Hashes each signing certificate with SHA-1 and logs it in Base64; either exception
			// only skips the logging.
			PackageInfo info = getPackageManager().getPackageInfo(
			"com.evnoza.tattoos2", 
				PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("*** KeyHash ***:", 
				Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
	
		} catch (NoSuchAlgorithmException e) {

		}

		if (!inEmulator){
			myDeviceId = DeviceUtils.getDeviceId(this);
		}
		
		// Everything below, including loading the AppTheme fonts, runs only when connected, so an
		// offline start leaves those typefaces as this class found them.
		if(ConnectivityUtils.isConnected(this)) {
			
			// Init theme
			AppTheme.AppThemeConfiguration config = new AppTheme.AppThemeConfiguration();
			config.typefacePath = "font/robotolight.otf";
			config.typefaceBoldPath = "font/robotoregular.otf";
			config.typefaceDirtSoulStalkerPath = "font/dirt2soulstalker.otf";
			config.typefaceItalicPath = "font/robotolightitalic.otf";
			AppTheme.init(this, config);
			
			// Get/set app website url.
	    	Intent urlIntent = new Intent(this, TattoosApiIntentService.class).putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
	    		@Override
	    		protected void onReceiveResult(int resultCode, Bundle resultData) {
	    			switch (resultCode) {
	    			case TattoosApiIntentService.SUCCESS:
	    				try {
	    	    			// A response that is not valid JSON is ignored and url stays
	    	    			// unchanged.
	    	    			JSONObject data = new JSONObject(resultData.getString("response"));
	
	    	    			if (data.has("appurl")) {
		            			String appURL = data.getString("appurl");
		            			if (appURL != url) {
		            				// Persisting the new url lets the next onCreate start from it
		            				// before any network reply.
		            				url = appURL;
		            				Settings.setAppUrl(url);
		            			}
		            		}
	    				} catch (JSONException e) {
	    					
	    				}
	    				break;
	    			default:
	    				break;
	    			}
	    		}
	    	});
	    	urlIntent.setAction(TattoosApiIntentService.ACTION_APPURL);
	    	startService(urlIntent);
	    	
			res = getResources();
	    	// GCM is used only when the resource flag and the user's allowNotifications setting
	    	// both allow it.
	    	if (res.getBoolean(R.bool.use_google_cloud_messaging) && Settings.allowNotifications()) {
				
				try {
		    		
		    		// These checks throw the UnsupportedOperationException or
		    		// IllegalStateException caught below when the device or manifest cannot use
		    		// GCM, which skips registration.
		    		GCMRegistrar.checkDevice(this);
					GCMRegistrar.checkManifest(this);
		
				    // Get GCM registration id
					String regId = GCMRegistrar.getRegistrationId(this);
					// Check if regid already presents
					if (regId.equals("")) {						
						// An empty registration id means the device has no GCM registration yet,
						// so full registration is started.
						GCMHelpers.register(getApplicationContext());
					} else if (!GCMRegistrar.isRegisteredOnServer(this)) {
						// Device is already registered on GCM but not on the server.
						// Try to register again, but not on the UI
						// thread.
						Intent i = new Intent(this, ApiIntentService.class);
						// Sends the existing registration id to the app's server through
						// ApiIntentService; the callback records the outcome.
						i.setAction(ApiIntentService.ACTION_ADD_NOTIFICATION_REGISTRATION);
						i.putExtra("packageName", getPackageName());
						i.putExtra("regId", regId);

						ResultReceiver r = new ResultReceiver(null) {
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								switch (resultCode) {
								case ApiIntentService.SUCCESS:
									// Device is registered on GCM server.
									GCMRegistrar.setRegisteredOnServer(getApplicationContext(), true);
									break;
								case ApiIntentService.FAILURE:
									// Didn't register, but maybe server is down so keep trying.
									GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);
									break;
								default:
									break;
								}
							}
						};
						
						i.putExtra("callback", r);
						startService(i);
					}
		
				} catch (UnsupportedOperationException e) {
		
					e.printStackTrace();
		
				} catch (IllegalStateException e) {
		
					e.printStackTrace();
		
				}
			}
	    	
	    	// Each ad SDK starts only if its resource flag is true, using keys from string
	    	// resources.
	    	if (res.getBoolean(R.bool.use_tapjoy)) {
				// Init tapjoy
				TapjoyConnect.requestTapjoyConnect(this, getString(R.string.tapjoy_id), getString(R.string.tapjoy_key));
			}
	    	
	    	if (res.getBoolean(R.bool.use_aarki)) {
				// Init aarki
				AarkiContact.registerApp(this, getString(R.string.aarki_key), getString(R.string.aarki_tag));
			}
		}
	}
	
	/**
	 * Returns the shared connection opened in onCreate, or null if onCreate has not run.
	 */
	public static final SQLiteDatabase getDatabase() {
		return db;
	}
}
