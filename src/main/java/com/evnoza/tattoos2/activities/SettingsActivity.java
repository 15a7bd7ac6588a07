/*
 * Shows the notification settings screen, which is backed by the "settings" preference file. Each
 * time a handled checkbox changes, the value is copied into App.Settings. When a boolean resource
 * allows cloud messaging, the change also registers or unregisters the device with GCM and sends
 * the server the current on/off flags for the four notification categories. The change listener is
 * added in onStart and removed in onStop. If the device is offline, no key handling runs and
 * ErrorActivity is opened instead. Every pause requests a backup.
 */
package com.evnoza.tattoos2.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.evnoza.helpers.GCMHelpers;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppBackup;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.helpers.PersonalGCMHelpers;
import com.evnoza.utilities.ConnectivityUtils;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must run before super.onCreate. PreferenceActivity sets its content view there, and
		// window features cannot be requested once content exists.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setProgressBarIndeterminateVisibility(false);
		setProgressBarVisibility(false);

		// The file name must be set before the preferences are inflated, so that the checkboxes
		// read and write "settings". That is also the file the listener watches from onStart.
		getPreferenceManager().setSharedPreferencesName("settings");
		addPreferencesFromResource(R.xml.preferences);

		// disable the account-bound notification checkboxes if not logged in
		CheckBoxPreference emailPref = (CheckBoxPreference) findPreference("email-notifications-enabled");
		// Each key must exist in R.xml.preferences. Otherwise findPreference returns null and the
		// setEnabled calls below throw.
		CheckBoxPreference userNotifications = (CheckBoxPreference) findPreference("user-notifications-enabled");
		CheckBoxPreference tatNotifications = (CheckBoxPreference) findPreference("mytat-notifications-enabled");
		CheckBoxPreference threadNotifications = (CheckBoxPreference) findPreference("thread-notifications-enabled");
		
		// A user id of zero or below counts as not logged in. Both branches set all four
		// checkboxes explicitly, so the screen always reflects the current login state.
		if (App.Settings.getUserId() <= 0) {
			emailPref.setEnabled(false);
			userNotifications.setEnabled(false);
			tatNotifications.setEnabled(false);
			threadNotifications.setEnabled(false);
		}
		else {
			emailPref.setEnabled(true);
			userNotifications.setEnabled(true);
			tatNotifications.setEnabled(true);
			threadNotifications.setEnabled(true);
		}
	}

	/**
	 * This is called for every key written to the settings file while the listener is registered.
	 * Online, only the five notification keys are acted on. Offline, the fallback branch runs for
	 * any key.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (ConnectivityUtils.isConnected(this)) {
			if (key.equals("notifications-enabled")) {
				// A missing key reads as false, which takes the "off" path.
				Boolean status = sharedPreferences.getBoolean(key, false);
				App.Settings.setAllowNotifications(status);
				
				// When this resource is false, only the App.Settings update above takes effect and
				// no GCM or server call is made.
				if(this.getResources().getBoolean(R.bool.use_google_cloud_messaging)) {
					if (status == false) {
						if(App.Config.isFlurryEnabled()){
							FlurryAgent.logEvent("V4: System Notifications Off");
						}
						// GCMRegistrar.checkDevice throws UnsupportedOperationException on devices
						// without GCM support, and checkManifest throws IllegalStateException for
						// an incomplete manifest. Both are caught here, so the saved toggle stays
						// as the user set it.
						try {
							GCMRegistrar.checkDevice(this);
							GCMRegistrar.checkManifest(this);
							final String regId = GCMRegistrar.getRegistrationId(this);
							// The device is unregistered from GCM only when all four push flags
							// are off and a registration id exists. The global flag was already
							// stored as false above. The server unregistration below runs either
							// way, even with an empty id.
							if (checkForUnregisteringGCM() && !regId.equals("")) {
								GCMHelpers.unregister(getApplicationContext());
							}
							PersonalGCMHelpers.doNotificationUnregistration(this, regId);
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					} else if(status == true) {
						if(App.Config.isFlurryEnabled()){
							FlurryAgent.logEvent("V4: System Notifications On");
						}
						try {
							GCMRegistrar.checkDevice(this);
							GCMRegistrar.checkManifest(this);
							final String regId = GCMRegistrar.getRegistrationId(this);
							PersonalGCMHelpers.doNotificationRegistration(this, regId);
						} catch (UnsupportedOperationException e){
							e.printStackTrace();
						} catch (IllegalStateException e){
							e.printStackTrace();
						}
					}
				}
			} else if (key.equals("user-notifications-enabled")) {
				Boolean status = sharedPreferences.getBoolean(key, false);
				App.Settings.setAllowUserNotifications(status);
				
				if(this.getResources().getBoolean(R.bool.use_google_cloud_messaging)) {
					if (status == false) {
						if(App.Config.isFlurryEnabled()){
							FlurryAgent.logEvent("V4: Personal Notifications Off");
						}
						PersonalGCMHelpers.unregisterGCM(getApplicationContext());
						
						// Builds the 0/1 flags the server expects, with this category forced to 0
						// and the rest read from App.Settings. For example, email on, my-tattoo
						// off and threads on gives 1, 0, 0, 1.
						int messages = App.Settings.allowEmailNotifications() ? 1 : 0;
						int personal = 0;
						int mytats = App.Settings.allowMyTatNotifications() ? 1 : 0;
						int mythreads = App.Settings.allowThreadNotifications() ? 1 : 0;
						
						PersonalGCMHelpers.doPersonalizedNotificationsServerRegistration(this, messages, personal, mytats, mythreads);
						
					} else if(status == true) {
						if(App.Config.isFlurryEnabled()){
							FlurryAgent.logEvent("V4: Personal Notifications On");
						}
						// Switching a category on only calls registerGCM. No flag set is sent from
						// this branch.
						PersonalGCMHelpers.registerGCM(getApplicationContext());
					}
				}
			} else if (key.equals("mytat-notifications-enabled")) {
				Boolean status = sharedPreferences.getBoolean(key, false);
				App.Settings.setAllowMyTatNotifications(status);
				
				if(this.getResources().getBoolean(R.bool.use_google_cloud_messaging)) {
					if (status == false) {
						PersonalGCMHelpers.unregisterGCM(getApplicationContext());
						
						int messages = App.Settings.allowEmailNotifications() ? 1 : 0;
						int personal = App.Settings.allowUserNotifications() ? 1 : 0;
						int mytats = 0;
						int mythreads = App.Settings.allowThreadNotifications() ? 1 : 0;
						
						PersonalGCMHelpers.doPersonalizedNotificationsServerRegistration(this, messages, personal, mytats, mythreads);
						
					} else if(status == true) {
						PersonalGCMHelpers.registerGCM(getApplicationContext());
					}
				}
			} else if (key.equals("thread-notifications-enabled")) {
				Boolean status = sharedPreferences.getBoolean(key, false);
				App.Settings.setAllowThreadNotifications(status);
				
				if(this.getResources().getBoolean(R.bool.use_google_cloud_messaging)) {
					if (status == false) {
						PersonalGCMHelpers.unregisterGCM(getApplicationContext());
						
						int messages = App.Settings.allowEmailNotifications() ? 1 : 0;
						int personal = App.Settings.allowUserNotifications() ? 1 : 0;
						int mytats = App.Settings.allowMyTatNotifications() ? 1 : 0;
						int mythreads = 0;
						
						PersonalGCMHelpers.doPersonalizedNotificationsServerRegistration(this, messages, personal, mytats, mythreads);
						
					} else if(status == true) {
						PersonalGCMHelpers.registerGCM(getApplicationContext());
					}
				}
			} else if (key.equals("email-notifications-enabled")) {
				Boolean status = sharedPreferences.getBoolean(key, false);
				App.Settings.setAllowEmailNotifications(status);
				
				// Email toggling does not depend on the cloud-messaging resource. It always sends
				// the four flags, with the message flag set to 0 or 1 to match the new state.
				if (status == false) {
					if(App.Config.isFlurryEnabled()){
						FlurryAgent.logEvent("V4: Email Messaging Off ");
					}
					
					int messages = 0;
					int personal = App.Settings.allowUserNotifications() ? 1 : 0;
					int mytats = App.Settings.allowMyTatNotifications() ? 1 : 0;
					int mythreads = App.Settings.allowThreadNotifications() ? 1 : 0;
					
					PersonalGCMHelpers.doPersonalizedNotificationsServerRegistration(this, messages, personal, mytats, mythreads);
					
				} else if(status == true) {
					if(App.Config.isFlurryEnabled()){
						FlurryAgent.logEvent("V4: Email Messaging On");
					}
					
					int messages = 1;
					int personal = App.Settings.allowUserNotifications() ? 1 : 0;
					int mytats = App.Settings.allowMyTatNotifications() ? 1 : 0;
					int mythreads = App.Settings.allowThreadNotifications() ? 1 : 0;
					
					PersonalGCMHelpers.doPersonalizedNotificationsServerRegistration(this, messages, personal, mytats, mythreads);
				}
			}
		} else {
			// Offline, each category's set…Enabled method is called with the value App.Settings
			// already holds for it. This runs for whatever key triggered the callback.
			if (App.Settings.allowNotifications()) {
				App.Settings.setNotificationsEnabled(true);
			} else {
				App.Settings.setNotificationsEnabled(false);
			}
			if (App.Settings.allowUserNotifications()) {
				App.Settings.setUserNotificationsEnabled(true);
			} else {
				App.Settings.setUserNotificationsEnabled(false);
			}
			if (App.Settings.allowMyTatNotifications()) {
				App.Settings.setMyTatNotificationsEnabled(true);
			} else {
				App.Settings.setMyTatNotificationsEnabled(false);
			}
			if (App.Settings.allowThreadNotifications()) {
				App.Settings.setThreadNotificationsEnabled(true);
			} else {
				App.Settings.setThreadNotificationsEnabled(false);
			}
			if (App.Settings.allowEmailNotifications()) {
				App.Settings.setEmailNotificationsEnabled(true);
			} else {
				App.Settings.setEmailNotificationsEnabled(false);
			}
			
			// The error screen opens on every preference change made while offline.
			Intent intent = new Intent(getApplicationContext(),
					ErrorActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Returns true only when the global, user, my-tattoo and thread flags are all off. The email
	 * flag is not part of the check.
	 */
	public boolean checkForUnregisteringGCM() {
		return (
				App.Settings.allowNotifications() == false
				&&
				App.Settings.allowUserNotifications() == false
				&&
				App.Settings.allowMyTatNotifications() == false
				&&
				App.Settings.allowThreadNotifications() == false
			);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering here and removing the listener in onStop means changes are handled only
		// between those two calls.
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// A backup is requested on every pause, so toggles made since the last pause are included.
		AppBackup.requestBackup(this);
	}
}
