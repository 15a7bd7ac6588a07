/*
 * Test-side driver for work Android does by itself: answer takes each intent passed to
 * startService from the shadow application and runs its onHandleIntent on a worker thread, while
 * idle, settle and draw move the main looper and layout on. The other helpers act as a user or the
 * server would, and most end by running services so results are in place when they return.
 */
package com.evnoza.tattoos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnoza.tattoos2.activities.ErrorActivity;

/**
 * The host's part that Android does by itself: services started with startService are run through
 * their classes, and the main looper is let run.
 */
public final class Host {
	private Host() {
	}

	/** Runs every service started so far, and those they start, then idles the main looper. */
	public static void runServices() {
		// Idling first lets queued work call startService; a service may start more, so the loop
		// stops only when none is left.
		idle();
		while (answer()) {
			idle();
		}
	}

	/**
	 * Runs the next started service's work on a worker thread, as Android's IntentService does,
	 * and leaves the main looper unrun: what a window shows between a service's answer and the
	 * main thread's next turn. False when no service was started.
	 */
	@SuppressWarnings("unchecked")
	public static boolean answer() {
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null) {
			return false;
		}
		final Throwable[] failure = new Throwable[1];
		try {
			// The intent must name its class; an implicit service intent has no component and
			// throws here.
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			final Service service = Robolectric.buildService(cls, intent).create().get();
			// onHandleIntent is protected on IntentService, so it is looked up there and made
			// accessible; every service run this way must extend IntentService.
			final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			// The work runs off the test thread, as on a real worker, and join waits for it, so
			// the main looper does not turn in between.
			Thread worker = new Thread(new Runnable() {
				public void run() {
					try {
						handle.invoke(service, intent);
					} catch (Throwable t) {
						failure[0] = t;
					}
				}
			});
			worker.start();
			worker.join();
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (failure[0] != null) {
			// Failures in the worker, assertion errors included, are rethrown on the test thread
			// so the test sees them.
			throw new RuntimeException(failure[0]);
		}
		return true;
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
		// After running what is due, the clock moves 1 ms on to run work posted with a short
		// delay.
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
	}

	/** Starts the activity, as Android would, with the intent that another one started. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume to visible, then the services
		// it started run.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		runServices();
		return activity;
	}

	/**
	 * Starts the activity while the server fails, sees its first load open the error screen, and
	 * brings the server back: the screen is there to come back to.
	 */
	public static <T extends Activity> ActivityController<T> failFirstLoad(Class<T> cls, Intent intent) {
		TestApp.server.failing = true;
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
		runServices();
		// The failed first load must start ErrorActivity; the controller is returned so the test
		// can carry on with the screen.
		assertEquals(ErrorActivity.class.getName(), next(screen.get()).getComponent().getClassName());
		TestApp.server.failing = false;
		return screen;
	}

	/** Signs in as the seed data's user inkfan, as a created or recovered account does. */
	public static void signIn() {
		App.Settings.setUserID(7);
		App.Settings.setUserNickname("inkfan");
	}

	/** A list's row as the list shows it. */
	public static View row(ListView list, int i) {
		// populateItems lays the rows out so getChildAt has views to return.
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A finger lifted on the view. */
	public static void tapUp(View view) {
		long t = SystemClock.uptimeMillis();
		// A lone ACTION_UP at (1, 1), with no preceding down.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** A user's tap on the view: see touch. */
	public static void tap(View view) {
		idle();
		touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
		idle();
	}

	/**
	 * A finger put down and lifted at (x, y) of the view, through its laid-out window, so it
	 * reaches the view only where the view is on screen and on top.
	 */
	private static void touch(View view, float x, float y) {
		// Window coordinates turn the view-relative point into one the root view can hit-test.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
	}

	/**
	 * Touches the showing rating dialog's stars as a user does, in the middle of the bar's step
	 * that ends at the rating.
	 */
	public static void rate(float stars) {
		idle();
		RatingBar bar = (RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar);
		float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		// For 3 stars with max 10 and 5 stars, step = 3 × 10 / 5 − 0.5 = 5.5, so the touch lands
		// 55% across the padded width, inside the sixth of ten steps, which ends at 3 stars.
		float step = stars * bar.getMax() / bar.getNumStars() - 0.5f;
		touch(bar, bar.getPaddingLeft() + width * step / bar.getMax(), bar.getHeight() / 2f);
		runServices();
	}

	/** Draws the activity's window as the screen shows it (the host's 320x470). */
	public static Bitmap draw(Activity activity) {
		idle();
		View decor = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so a window not laid out yet still gets a
		// 1x1 shot.
		Bitmap shot = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		return shot;
	}

	/**
	 * Scrolls the list to its end while the server fails: the later page is asked for once, and
	 * not again while the list stays there. Then the server is back, and the list leaves its end
	 * and scrolls back to it, which asks again.
	 */
	public static void failALaterPage(Activity activity, AbsListView list) {
		TestApp.server.failing = true;
		// Selecting the last row and drawing lays the list out at its end, and answer then runs
		// the one page request against the failing server.
		list.setSelection(list.getCount() - 1);
		draw(activity);
		assertTrue(answer());
		draw(activity);
		// No second request comes while the list stays at its end.
		assertFalse(answer());
		TestApp.server.failing = false;
		// Leaving the end and coming back asks again; that request is left started for the caller
		// to run.
		list.setSelection(0);
		draw(activity);
		list.setSelection(list.getCount() - 1);
		draw(activity);
	}

	/** Types the text into the showing dialog's field and presses its Save, as a user does. */
	public static void saveInDialog(int field, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(field)).setText(text);
		// The click bypasses touch handling; services it starts then run.
		dialog.findViewById(R.id.btnSave).performClick();
		runServices();
	}

	public static Intent next(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/**
	 * Lets background work (image downloads, AsyncTasks) finish and hand back its results, and
	 * the main looper's clock run on by two seconds.
	 */
	public static void settle() {
		// 20 rounds of 50 ms real sleep and 100 ms of looper time: about one second for worker
		// threads, and two seconds of looper clock.
		for (int i = 0; i < 20; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}
}
