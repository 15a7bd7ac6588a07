/*
 * Keeps the notification settings saved in App.Settings, the device's GCM registration and the
 * server-side subscriptions in step. updateOptions is the hub: it saves one 0/1 flag per category.
 * If every push category is off, it tears everything down; otherwise it handles the personalized
 * and general channels separately. Personalized preferences go to TattoosApiIntentService as
 * string extras. The general channel goes through ApiIntentService, whose result sets
 * GCMRegistrar's registered-on-server mark. When no registration id is stored yet,
 * GCMRegistrar.register is called instead of contacting the server.
 */
package com.evnoza.tattoos2.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gcm.GCMRegistrar;
import com.evnoza.services.ApiIntentService;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.services.TattoosApiIntentService;

public final class PersonalGCMHelpers {
	/**
	 * Sender id passed to GCMRegistrar.register when the device has no registration id yet.
	 */
	public static final String GCM_ID = "YOUR_GCM_SENDER_ID";
	private PersonalGCMHelpers() {
		
	}
	/**
	 * Turns each saved boolean into 1 or 0 and feeds them back through updateOptions, which
	 * re-sends the matching registrations.
	 */
	public static void registerGCM(Context context) {
		int emailnotification = App.Settings.allowEmailNotifications() ? 1 : 0;
		int comments = App.Settings.allowNotifications() ? 1 : 0;
		int replies = App.Settings.allowUserNotifications() ? 1 : 0;
		int mytats = App.Settings.allowMyTatNotifications() ? 1 : 0;
		int mythreads = App.Settings.allowThreadNotifications() ? 1 : 0;
		updateOptions(context, emailnotification, comments, replies, mytats, mythreads);
	}
	
	/**
	 * Makes the same conversion and call as registerGCM, so it tears registration down only when
	 * the saved settings already have all four push categories off.
	 */
	public static void unregisterGCM(Context context) {
		int emailnotification = App.Settings.allowEmailNotifications() ? 1 : 0;
		int comments = App.Settings.allowNotifications() ? 1 : 0;
		int replies = App.Settings.allowUserNotifications() ? 1 : 0;
		int mytats = App.Settings.allowMyTatNotifications() ? 1 : 0;
		int mythreads = App.Settings.allowThreadNotifications() ? 1 : 0;
		updateOptions(context, emailnotification, comments, replies, mytats, mythreads);
	}
	
	/**
	 * True only when all four push categories are off; the email setting is not part of the check.
	 */
	public static boolean checkForUnregisteringGCM() {
		return !App.Settings.allowNotifications() 
				&& !App.Settings.allowUserNotifications() 
				&& !App.Settings.allowMyTatNotifications()
				&& !App.Settings.allowThreadNotifications();
	}
	
	/**
	 * Flags are expected to be 0 or 1, and any other value leaves that setting unchanged. If the
	 * four push flags are neither all 0 nor include a 1, only the email setting can change.
	 */
	public static void updateOptions(Context context, int emailnotification, int comments, int replies, int mytats, int mythreads) {
		if (emailnotification == 0)
			App.Settings.setAllowEmailNotifications(false);
		else if (emailnotification == 1)
			App.Settings.setAllowEmailNotifications(true);
		// All push categories are off: clear every setting, drop the GCM registration and tell
		// both services.
		if (comments == 0 && replies == 0 && mytats == 0 && mythreads == 0) {
			App.Settings.setAllowNotifications(false);
			App.Settings.setAllowUserNotifications(false);
			App.Settings.setAllowMyTatNotifications(false);
			App.Settings.setAllowThreadNotifications(false);
			try {
				// checkDevice throws UnsupportedOperationException on a device without GCM
				// support, and checkManifest throws IllegalStateException on a bad manifest. Both
				// are caught below, which skips the rest of the block.
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);
				// The id is read before unregister so that doNotificationUnregistration can still
				// name the old registration to the server.
				final String regId = GCMRegistrar.getRegistrationId(context);
				if (!regId.equals("")) {
					GCMRegistrar.unregister(context);
				}
				
				// Sent even when no id was stored, because the personalized preferences are zeroed
				// by user id.
				doPersonalizedNotificationsUnregistration(context, emailnotification);
				doNotificationUnregistration(context, regId);
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		else if (comments == 1 || replies == 1 || mytats == 1 || mythreads == 1) {
			if (comments == 1)
				App.Settings.setAllowNotifications(true);
			else if (comments == 0)
				App.Settings.setAllowNotifications(false);
			if (replies == 1)
				App.Settings.setAllowUserNotifications(true);
			if (replies == 0)
				App.Settings.setAllowUserNotifications(false);
			if (mytats == 1)
				App.Settings.setAllowMyTatNotifications(true);
			if (mytats == 0)
				App.Settings.setAllowMyTatNotifications(false);
			if (mythreads == 1)
				App.Settings.setAllowThreadNotifications(true);
			if (mythreads == 0)
				App.Settings.setAllowThreadNotifications(false);
			try {
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);
				final String regId = GCMRegistrar.getRegistrationId(context);
				// With any personalized category on, all three flags are sent with the current id;
				// with no id yet, a GCM registration is started instead.
				if (replies == 1 || mytats == 1 || mythreads == 1) {
					doPersonalizedNotificationsRegistration(context, regId, emailnotification, replies, mytats, mythreads);
				}
				else if (replies == 0 && mytats == 0 && mythreads == 0) {
					doPersonalizedNotificationsUnregistration(context, emailnotification);
				}
				
				// The general channel follows only the comments flag. With comments 0 and replies
				// 1, personalized pushes stay on while the general registration is removed.
				if (comments == 1)
					doNotificationRegistration(context, regId);
				else if (comments == 0)
					doNotificationUnregistration(context, regId);
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * With an empty id, only GCM registration starts and no preferences reach the server.
	 * Otherwise flags go out as strings, so replies 1 becomes "1".
	 */
	public static void doPersonalizedNotificationsRegistration (final Context context, String regId, int emailnotification, int replies, int mytats, int mythreads) {
		try {
			if (regId.equals("")) {
				GCMRegistrar.register(context, GCM_ID);
			}
			else {
				Intent createIntent = new Intent(context, TattoosApiIntentService.class);
				createIntent.setAction(TattoosApiIntentService.ACTION_SAVE_USER_PREFS);
				createIntent.putExtra("uid", String.valueOf(App.Settings.getUserId()));
				createIntent.putExtra("gcm", regId);				
				createIntent.putExtra("messaging", String.valueOf(emailnotification));
				createIntent.putExtra("personalgcm", String.valueOf(replies));
				createIntent.putExtra("mytatgcm", String.valueOf(mytats));
				createIntent.putExtra("mycommentsgcm", String.valueOf(mythreads));
	//Just retrieving result data for now. Do nothing with it			
				ResultReceiver mResultReceiver = new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						switch (resultCode) {
						default:
							break;
						}
					}
				};
				createIntent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK,
						mResultReceiver);
				context.startService(createIntent);
			}
		}catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the gcm field and all three personalized flags as "0" for the current user, but keeps
	 * the caller's email flag, so email notifications can stay on.
	 */
	public static void doPersonalizedNotificationsUnregistration (final Context context, int emailnotification) {
		try {
			Intent createIntent = new Intent(context, TattoosApiIntentService.class);
			createIntent.setAction(TattoosApiIntentService.ACTION_SAVE_USER_PREFS);
			createIntent.putExtra("uid", String.valueOf(App.Settings.getUserId()));
			createIntent.putExtra("gcm", "0");				
			createIntent.putExtra("messaging", String.valueOf(emailnotification));
			createIntent.putExtra("personalgcm", "0");
			createIntent.putExtra("mytatgcm", "0");
			createIntent.putExtra("mycommentsgcm", "0");
			ResultReceiver mResultReceiver = new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					switch (resultCode) {
					default:
						break;
					}
				}
			};
			createIntent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK,
					mResultReceiver);
			context.startService(createIntent);
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An empty id starts GCM registration instead, and an id already marked as registered on the
	 * server is not sent again.
	 */
	public static void doNotificationRegistration(final Context context, String regId) {
		try {
			if (regId.equals("")) {
				GCMRegistrar.register(context, GCM_ID);
			}
			else if (!GCMRegistrar.isRegisteredOnServer(context)) {
				
				Intent createIntent = new Intent(context, ApiIntentService.class);
				createIntent.setAction(
						ApiIntentService.ACTION_ADD_NOTIFICATION_REGISTRATION);
				createIntent.putExtra("packageName",
						context.getPackageName());
				createIntent.putExtra("regId",
						regId);
				// A null Handler makes onReceiveResult run on the sending thread. SUCCESS marks
				// the id as registered on the server; FAILURE clears the mark, so a later call
				// sends it again.
				ResultReceiver mResultReceiver = new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						switch (resultCode) {
						case ApiIntentService.SUCCESS:
							GCMRegistrar.setRegisteredOnServer(context.getApplicationContext(), true);
							break;
						case ApiIntentService.FAILURE:
							GCMRegistrar.setRegisteredOnServer(context.getApplicationContext(), false);
							break;
						}
					}
				};
				createIntent.putExtra("callback",
						mResultReceiver);
				context.startService(createIntent);
			}
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts only when the id is marked as registered on the server. SUCCESS clears the mark, and
	 * FAILURE leaves it set so a later call can retry the removal.
	 */
	public static void doNotificationUnregistration(final Context context, String regId) {
		try {
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				
				Intent createIntent = new Intent(context, ApiIntentService.class);
				createIntent.setAction(
						ApiIntentService.ACTION_REMOVE_NOTIFICATION_REGISTRATION);
				createIntent.putExtra("packageName",
						context.getPackageName());
				createIntent.putExtra("regId",
						regId);
				ResultReceiver mResultReceiver = new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						switch (resultCode) {
						case ApiIntentService.SUCCESS:
							GCMRegistrar.setRegisteredOnServer(context.getApplicationContext(), false);
							break;
						case ApiIntentService.FAILURE:
							GCMRegistrar.setRegisteredOnServer(context.getApplicationContext(), true);
							break;
						}
					}
				};
				createIntent.putExtra("callback",
						mResultReceiver);
				context.startService(createIntent);
			}
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike doPersonalizedNotificationsRegistration, this sends no gcm extra and does not check
	 * for a registration id.
	 */
	public static void doPersonalizedNotificationsServerRegistration (final Context context, int emailnotification, int replies, int mytats, int mythreads) {
		try {
			Intent createIntent = new Intent(context, TattoosApiIntentService.class);
			createIntent.setAction(TattoosApiIntentService.ACTION_SAVE_USER_PREFS);
			createIntent.putExtra("uid", String.valueOf(App.Settings.getUserId()));			
			createIntent.putExtra("messaging", String.valueOf(emailnotification));
			createIntent.putExtra("personalgcm", String.valueOf(replies));
			createIntent.putExtra("mytatgcm", String.valueOf(mytats));
			createIntent.putExtra("mycommentsgcm", String.valueOf(mythreads));
//Just retrieving result data for now. Do nothing with it		
			ResultReceiver mResultReceiver = new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					switch (resultCode) {
					default:
						break;
					}
				}
			};
			createIntent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK,
					mResultReceiver);
			context.startService(createIntent);
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
}
