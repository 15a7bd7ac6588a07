/*
 * Drives the app's start in one test. It builds the splash activity and moves the main looper on
 * by five seconds so the splash's delayed hand-off runs. It then starts the main activity from the
 * intent the splash sent, checks that the home buttons and the ad are visible and the action bar
 * has ten navigation items, and renders the screen to a PNG.
 */
package com.evnoza.tattoos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.evnoza.activities.SplashActivity;
import com.evnoza.tattoos2.activities.MainActivity;

/** The start: the launcher, its 5 s, then the home screen; a screenshot goes to target/start.png. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherLeadsToTheHomeGrid() throws IOException {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals("com.evnoza.intent.action.MAIN", next.getAction());
		assertTrue(splash.isFinishing());
		// getNextStartedActivity removes what it returns, so null here proves the splash started
		// exactly one activity.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());

		// Passing the splash's intent lets the main activity see the action that was just
		// asserted.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Three more seconds give the main screen's delayed work time to run before visibility is
		// checked.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		for (int id : new int[] { R.id.btnTats, R.id.btnHotInk, R.id.btnLocations, R.id.btnLatest, R.id.btnNews, R.id.btnInformation, R.id.btnMyTats, R.id.btnFavs, R.id.adView }) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
		assertEquals(10, main.getSupportActionBar().getNavigationItemCount());
		System.out.println("Start: shown " + main.getClass().getName());

		Bitmap shot = Host.draw(main);
		// FileOutputStream does not create the target directory, so the test fails with an
		// IOException if target is missing.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
