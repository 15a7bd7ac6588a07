/*
 * End-to-end Robolectric tests that drive real activities, receivers and services through Host,
 * which runs started services and the main looper. Checks read what TestApp.server recorded, which
 * intent was started next, or what the shadows hold. Tests write shared preferences, App settings
 * and static fields, which later tests can see.
 */
package com.evnoza.tattoos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.evnoza.activities.Exit;
import com.evnoza.activities.Splash;
import com.evnoza.receivers.BootReceiver;
import com.evnoza.tattoos2.activities.ErrorActivity;
import com.evnoza.tattoos2.activities.FbActivity;
import com.evnoza.tattoos2.activities.MainActivity;
import com.evnoza.tattoos2.activities.SettingsActivity;
import com.evnoza.tattoos2.activities.ShareActivity;
import com.evnoza.tattoos2.activities.TattooCommentListActivity;
import com.facebook.Request;
import com.google.android.gcm.GCMRegistrar;

@RunWith(RobolectricTestRunner.class)
public class AppWideTest {
	/**
	 * The application Robolectric built; services, preferences and system services below are all
	 * reached through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Starting runs the services the launch started, and settle lets the splash and background
	 * loads finish.
	 */
	private MainActivity home() {
		MainActivity main = Host.start(MainActivity.class, new Intent());
		Host.settle();
		return main;
	}

	/**
	 * Hands the activity an ActionMenuItem with the given id, as a tap on that item would; idling
	 * then runs what the handler posted.
	 */
	private static void menu(MainActivity main, int id) {
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, id, 0, 0, ""));
		Host.idle();
	}

	/**
	 * The notification posted under id, or null when there is none, which the reminder test relies
	 * on.
	 */
	private Notification onlyNotification(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	@Test
	public void gcmRegistrationReachesTheServerAndAPushPostsANotification() {
		// The startup services register with GCM and send the id to the server, which keeps it as
		// package:regId.
		Host.runServices();
		String regId = GCMRegistrar.getRegistrationId(app);
		assertTrue(regId.startsWith("APA91"));
		assertTrue(TestApp.server.registrations.contains(app.getPackageName() + ":" + regId));

		// The package category addresses this app's receiver, and the extras carry the text, title
		// and type.
		Intent push = new Intent(GCMRegistrar.ACTION_RECEIVE).setPackage(app.getPackageName()).addCategory(app.getPackageName())
				.putExtra("msgbody", "bob commented on your tat").putExtra("title", "New comment").putExtra("type", "comment");
		app.sendBroadcast(push);
		Host.runServices();
		Notification notification = onlyNotification(1);
		// The ticker text is msgbody.
		assertEquals("bob commented on your tat", notification.tickerText.toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		// Type comment opens the comment list.
		assertEquals(TattooCommentListActivity.class.getName(), opens.getComponent().getClassName());

		// The same push with type news replaces notification 1 and opens MainActivity instead.
		app.sendBroadcast(new Intent(push).putExtra("type", "news"));
		Host.runServices();
		opens = shadowOf(onlyNotification(1).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void theRatingPromptComesFromTheServersConfigAndNeverStopsIt() {
		// A nag counter of 2 together with onAskIncrement makes the first start show the prompt.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("reviews_nag_counter", 2).commit();
		App.onAskIncrement = true;
		MainActivity main = Host.start(MainActivity.class, new Intent());
		Host.settle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Will you please give a quick rating and review of this app?", shadowOf(prompt).getMessage().toString());

		menu(main, R.id.menu_item_rate_action_bar);
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button records never_clicked, yet the menu item below still opens the
		// prompt.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("never_clicked", false));

		menu(main, R.id.menu_item_rate_action_bar);
		// The positive button records review_sent and starts a view intent for the app's market
		// details URI.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("review_sent", false));
		assertEquals("market://details?id=com.evnoza.tattoos2", Host.next(main).getDataString());
	}

	@Test
	public void theFiveDayReminderAsksToRateUntilRated() {
		// Boot completion makes BootReceiver schedule the repeating alarm checked below.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
		Host.idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// 5 days in ms: 5 × 24 × 60 × 60 × 1000 = 432,000,000.
		assertEquals(5L * 24 * 60 * 60 * 1000, alarm.getIntervalMs());
		alarms.fireAlarm(alarm);
		Host.runServices();
		Notification reminder = onlyNotification(1234);
		assertNotNull(reminder);

		// The reminder's content intent starts a service, not an activity; running it opens the
		// market details page.
		app.startService(shadowOf(reminder.contentIntent).getSavedIntent());
		Host.runServices();
		assertEquals("market://details?id=com.evnoza.tattoos2", shadowOf(app).getNextStartedActivity().getDataString());

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// cancelAll cleared notification 1234, so the null below shows that once the user has
		// rated, the next alarm posts nothing.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Host.runServices();
		assertNull(onlyNotification(1234));
	}

	@Test
	public void shareAppListsTargetsAndFacebookPostsThroughItsSession() {
		// Registers exactly one resolvable ACTION_SEND text/plain target, so the chooser has one
		// row.
		ResolveInfo facebook = new ResolveInfo();
		facebook.activityInfo = new ActivityInfo();
		facebook.activityInfo.packageName = "com.facebook.katana";
		facebook.activityInfo.name = "com.facebook.composer.ShareActivity";
		facebook.activityInfo.applicationInfo = new ApplicationInfo();
		facebook.activityInfo.applicationInfo.packageName = "com.facebook.katana";
		facebook.activityInfo.applicationInfo.nonLocalizedLabel = "Facebook";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);

		MainActivity main = home();
		menu(main, R.id.menu_item_share_action_bar);
		Intent share = Host.next(main);
		// The message ends with App.url.
		assertTrue(share.getStringExtra("message").endsWith(" app: " + App.url));
		ShareActivity chooser = Host.start(ShareActivity.class, share);
		LinearLayout targets = (LinearLayout) chooser.findViewById(R.id.listOptions);
		assertEquals(1, targets.getChildCount());
		targets.getChildAt(0).performClick();
		// Choosing the row starts FbActivity for a result.
		Intent toFacebook = shadowOf(chooser).getNextStartedActivityForResult().intent;
		assertEquals(FbActivity.class.getName(), toFacebook.getComponent().getClassName());

		// Request.posted collects posts across tests, so it is cleared to make index 0 this test's
		// post.
		Request.posted.clear();
		FbActivity fb = Host.start(FbActivity.class, toFacebook);
		AlertDialog post = ShadowAlertDialog.getLatestAlertDialog();
		post.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Confirming posts the share message unchanged and finishes FbActivity.
		assertEquals(share.getStringExtra("message"), Request.posted.get(0).getString("message"));
		assertTrue(fb.isFinishing());
	}

	@Test
	public void releaseNotesShowAfterAnUpgrade() {
		// A stored version code below the current one on a later run makes home show the notes and
		// store the new code, 40.
		App.Settings.setVersionCode(39);
		App.Settings.setFirstRun(false);
		home();
		AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New: Tattoo News, and faster galleries.", shadowOf(notes).getMessage().toString());
		assertEquals(40, App.Settings.getVersionCode());
	}

	@Test
	public void splashThenExitDialogWhoseCancelKeepsTheApp() {
		MainActivity main = Host.start(MainActivity.class, new Intent());
		// The splash shows as soon as MainActivity starts, before anything settles.
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash instanceof Splash);
		Host.settle();
		assertFalse(splash.isShowing());

		main.onBackPressed();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit instanceof Exit);
		// Cancel dismisses Exit and leaves the activity running.
		exit.findViewById(com.evnoza.R.id.exit_cancel).performClick();
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		// Close finishes the activity only after a delay, hence running the looper 600 ms ahead.
		ShadowDialog.getLatestDialog().findViewById(com.evnoza.R.id.exit_close).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(main.isFinishing());
	}

	@Test
	public void errorScreenRetriesAndSettingsAreBackedUp() {
		// Retry on the error screen starts MainActivity.
		ErrorActivity error = Host.start(ErrorActivity.class, new Intent());
		error.findViewById(R.id.btnRetry).performClick();
		assertEquals(MainActivity.class.getName(), Host.next(error).getComponent().getClassName());

		// Pausing SettingsActivity tells BackupManager its data changed.
		Robolectric.buildActivity(SettingsActivity.class).setup().pause();
		assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
	}

	@Test
	public void oldFavouritesAreImportedEvenWithoutARatingsTable() {
		// An old database at the path the import reads, with a favorites table and no ratings
		// table.
		File old = new File("/data/data/com.evnoza.tattoos2/app_database/file__0/0000000000000001.db");
		old.getParentFile().mkdirs();
		try {
			SQLiteDatabase oldDb = SQLiteDatabase.openOrCreateDatabase(old, null);
			oldDb.execSQL("CREATE TABLE favorites (id INTEGER)");
			oldDb.execSQL("INSERT INTO favorites (id) VALUES (103)");
			oldDb.close();
			App.Settings.setDoImportOld(true);
			// Calling onCreate again reruns startup, which imports because doImportOld is set.
			app.onCreate();
			Cursor favorite = App.getDatabase().rawQuery("SELECT favorite FROM tattoos_udata WHERE _id = 103", null);
			assertTrue(favorite.moveToFirst());
			// Favourite 103 arrives as favorite = 1 in tattoos_udata.
			assertEquals(1, favorite.getInt(0));
			favorite.close();

			App.getDatabase().execSQL("UPDATE tattoos_udata SET favorite = 0 WHERE _id = 103");
			// A second startup keeps the user's later change: the import does not run again over
			// it.
			app.onCreate();
			favorite = App.getDatabase().rawQuery("SELECT favorite FROM tattoos_udata WHERE _id = 103", null);
			assertTrue(favorite.moveToFirst());
			assertEquals(0, favorite.getInt(0));
			favorite.close();
		} finally {
			// Deleting the file keeps it from reaching other tests.
			old.delete();
		}
	}
}
