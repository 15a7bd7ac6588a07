/*
 * Drives the parlor screens under Robolectric against the in-memory TestApp.server. It covers
 * searching by name, by the current location fix and by area, the list of results, a parlor's
 * detail tabs with map, ratings, reviews and reports, and adding a new parlor. Each test clicks
 * through real views, runs queued work with Host.runServices, and checks the Intent read through
 * Host.next, a dialog, a toast, or server state. Error paths come from setting
 * TestApp.server.failing around a single request, which is cleared before the step that must
 * succeed.
 */
package com.evnoza.tattoos2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.Host;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.TestApp;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

@RunWith(RobolectricTestRunner.class)
public class ParlorTest {
	private LocationsCategoryActivity search() {
		return Host.start(LocationsCategoryActivity.class, new Intent());
	}



	/**
	 * Starts the results list from whatever the search screen handed on, so it must follow a click
	 * that started a search.
	 */
	private LocationsListActivity results(LocationsCategoryActivity from) {
		return Host.start(LocationsListActivity.class, Host.next(from));
	}

	@Test
	public void nameSearchSendsPlusForSpacesAndListsTheParlor() {
		// Seeds sixteen copies of parlor 42 as ids 100 to 115, so that together with 42 the name
		// search spans more than one page.
		for (int i = 0; i < 16; i++) {
			Map<String, String> copy = new HashMap<String, String>(TestApp.server.locations.get(42));
			copy.put("id", String.valueOf(100 + i));
			TestApp.server.locations.put(100 + i, copy);
		}
		LocationsCategoryActivity search = search();
		((EditText) search.findViewById(R.id.searchNameEditText)).setText(" Ink Works ");
		search.findViewById(R.id.btnSearchGoName).performClick();
		Intent intent = Host.next(search);
		assertEquals("Ink+Works", intent.getStringExtra("term"));
		LocationsListActivity list = Host.start(LocationsListActivity.class, intent);
		ListView rows = (ListView) list.findViewById(R.id.listItems);
		Host.draw(list);
		assertEquals("Ink Works", Host.text(rows.getChildAt(0), R.id.locationName));

		Host.failALaterPage(list, rows);
		Host.runServices();
		// Seventeen rows are the sixteen copies plus parlor 42. They are counted in the wrapped
		// adapter beneath the list's header/footer wrapper.
		assertEquals(17, ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void aParlorWithNoRatingTakesTheErrorPaths() {
		LocationsCategoryActivity search = search();
		((EditText) search.findViewById(R.id.searchNameEditText)).setText("Ink Works");
		search.findViewById(R.id.btnSearchGoName).performClick();
		Intent byName = Host.next(search);
		// A controller is kept so this same list can be paused and resumed after the server data
		// changes.
		ActivityController<LocationsListActivity> screen = Robolectric.buildActivity(LocationsListActivity.class, byName).setup();
		Host.runServices();
		LocationsListActivity list = screen.get();
		Host.row((ListView) list.findViewById(R.id.listItems), 0).performClick();
		assertEquals(LocationActivity.class.getName(), Host.next(list).getComponent().getClassName());

		// Parlor 42 loses its rating. Its detail screen still shows the name, and resuming the
		// open list starts nothing. A fresh list on the same search is handed on to ErrorActivity.
		TestApp.server.locations.get(42).put("rating", null);
		LocationActivity parlor = Host.start(LocationActivity.class, new Intent().putExtra("id", "42"));
		assertEquals("Ink Works", Host.text(parlor.getWindow().getDecorView(), R.id.locationName));
		screen.pause().resume();
		Host.runServices();
		assertNull(Host.next(list));
		LocationsListActivity again = Host.start(LocationsListActivity.class, byName);
		assertEquals(ErrorActivity.class.getName(), Host.next(again).getComponent().getClassName());
	}

	@Test
	public void currentLocationSearchUsesTheLastFixOrSaysThereIsNone() {
		LocationsCategoryActivity search = search();
		// With no location fix yet, the button starts no search.
		search.findViewById(R.id.btnSearchGoCurrent).performClick();
		assertNull(Host.next(search));

		LocationManager manager = (LocationManager) search.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.78);
		fix.setLongitude(-89.66);
		fix.setTime(System.currentTimeMillis());
		// Enables GPS and feeds it one fix. The next search uses that fix, and the nearest row's
		// distance contains "0.5".
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(fix);
		search.findViewById(R.id.btnSearchGoCurrent).performClick();
		LocationsListActivity list = results(search);
		View nearest = Host.row((ListView) list.findViewById(R.id.listItems), 0);
		assertEquals("Ink Works", Host.text(nearest, R.id.locationName));
		assertTrue(Host.text(nearest, R.id.locationDistance).contains("0.5"));
	}

	@Test
	public void areaSearchTakesCityStateOrZipAndChecksTheFormat() {
		LocationsCategoryActivity search = search();
		EditText area = (EditText) search.findViewById(R.id.searchSelectedAreaEditText);
		// "City, State" input is split, and the city goes out as its own extra. A row further down
		// the list belongs to another parlor in that city.
		area.setText("Springfield, IL");
		search.findViewById(R.id.btnSearchGoArea).performClick();
		Intent byCity = Host.next(search);
		assertEquals("Springfield", byCity.getStringExtra("city"));
		ListView inCity = (ListView) Host.start(LocationsListActivity.class, byCity).findViewById(R.id.listItems);
		assertEquals("Black Anchor Tattoo", Host.text(Host.row(inCity, 1), R.id.locationName));

		// Five digits are taken as a zip code and sent under "zip".
		area.setText("60601");
		search.findViewById(R.id.btnSearchGoArea).performClick();
		assertEquals("60601", Host.next(search).getStringExtra("zip"));

		// Text in neither form starts no search and shows an "Invalid location entered." toast.
		// Empty text shows the "Not Found" alert instead.
		area.setText("nowhere");
		search.findViewById(R.id.btnSearchGoArea).performClick();
		assertNull(Host.next(search));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid location entered."));

		area.setText("");
		search.findViewById(R.id.btnSearchGoArea).performClick();
		assertEquals("Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void parlorShowsInfoReviewsAndMapAndTakesRatingsAndReviews() {
		// Opens parlor 42 with a distance extra. It shows the name and the two seeded reviews.
		LocationActivity parlor = Host.start(LocationActivity.class, new Intent().putExtra("id", "42").putExtra("dist", "2.4"));
		assertEquals("Ink Works", Host.text(parlor.getWindow().getDecorView(), R.id.locationName));
		assertEquals(2, ((ListView) parlor.findViewById(R.id.location_review_items)).getAdapter().getCount());

		TabHost tabs = (TabHost) parlor.findViewById(R.id.tabhost);
		// Tab 1 holds the map. After the idle, the camera is centred on the parlor's latitude and
		// one marker is placed.
		tabs.setCurrentTab(1);
		Host.idle();
		SupportMapFragment map = (SupportMapFragment) parlor.getSupportFragmentManager().findFragmentById(R.id.location_map);
		GoogleMap google = map.getMap();
		assertEquals(39.78, google.getCamera().target.latitude, 0.001);
		assertEquals(1, google.getMarkers().size());

		TestApp.server.failing = true;
		// While the server fails, the user's own stars stay at 0. Once a rating of 5 is saved,
		// they show 5 and the overall stars show 4.1.
		Host.tapUp(parlor.findViewById(R.id.locations_overall_rating_stars));
		Host.rate(2f);
		assertEquals(0f, ((RatingBar) parlor.findViewById(R.id.locations_my_rating_stars)).getRating(), 0.01);
		TestApp.server.failing = false;
		Host.tapUp(parlor.findViewById(R.id.locations_overall_rating_stars));
		Host.rate(5f);
		assertEquals(5f, ((RatingBar) parlor.findViewById(R.id.locations_my_rating_stars)).getRating(), 0.01);
		assertEquals(4.1f, ((RatingBar) parlor.findViewById(R.id.locations_overall_rating_stars)).getRating(), 0.01);

		Host.signIn();
		// Tab 2 holds reviews. A signed-in review is saved, and a fresh detail screen lists three
		// reviews instead of two.
		Host.tap(tabs.getTabWidget().getChildTabViewAt(2));
		Host.tap(parlor.findViewById(R.id.location_review_action));
		Host.saveInDialog(R.id.reviewInfo, "Clean and friendly");
		LocationActivity again = Host.start(LocationActivity.class, new Intent().putExtra("id", "42"));
		assertEquals(3, ((ListView) again.findViewById(R.id.location_review_items)).getAdapter().getCount());

		Host.tap(tabs.getTabWidget().getChildTabViewAt(0));
		// A report from tab 0 reaches the server with its text under "b" and confirms with a
		// toast.
		Host.tap(parlor.findViewById(R.id.location_action_report));
		Host.saveInDialog(R.id.feedbackInfo, "The phone number is wrong");
		assertEquals("The phone number is wrong", TestApp.server.messages.get(0).get("b"));
		assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addingAParlorChecksFieldsThenThanksOrOffersTheOneFound() {
		App.Settings.setUserID(7);
		LocationAddActivity add = Host.start(LocationAddActivity.class, new Intent());
		// Saving with every field empty stops at a prompt for the parlor name.
		add.findViewById(R.id.location_action_save).performClick();
		assertEquals("Please enter the name of the parlor/studio.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) add.findViewById(R.id.locationName)).setText("Ink Works");
		((EditText) add.findViewById(R.id.locationAddress)).setText("1 Main St");
		((EditText) add.findViewById(R.id.locationZip)).setText("62701");
		// A name, address and zip matching parlor 42 produce a "Parlor/Studio Found" dialog.
		// Accepting it hands on a dash-terminated id list, "42-".
		add.findViewById(R.id.location_action_save).performClick();
		Host.runServices();
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Parlor/Studio Found", shadowOf(found).getTitle().toString());
		found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("42-", Host.next(add).getStringExtra("lids"));

		((EditText) add.findViewById(R.id.locationName)).setText("New Moon Ink");
		((EditText) add.findViewById(R.id.locationEmail)).setText("Studio+new@mail.Example-2.co.uk");
		// A new parlor whose save fails shows an error and leaves the add screen open. The retry
		// without failure ends in "Thank You".
		TestApp.server.failing = true;
		add.findViewById(R.id.location_action_save).performClick();
		Host.runServices();
		assertEquals("Unable to save, please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!add.isFinishing());
		TestApp.server.failing = false;
		add.findViewById(R.id.location_action_save).performClick();
		Host.runServices();
		assertEquals("Thank You", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
