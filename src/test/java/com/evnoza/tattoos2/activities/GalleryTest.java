/*
 * Drives the tattoo screens end to end under Robolectric against the in-memory server held in
 * TestApp.server. Each test starts an activity through Host, acts on its views, runs queued
 * background work with Host.runServices, and then checks the views, a dialog or toast, or the
 * Intent the screen hands on, read through Host.next. The server is shared static state. Tests set
 * its failing flag around one request to reach an error path, and clear it before the next step so
 * later loads succeed. Some tests seed extra tattoos, users or comments into the server maps
 * before the first screen starts.
 */
package com.evnoza.tattoos2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.Host;
import com.evnoza.tattoos2.HostWallpaperManager;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.TestApp;
import com.evnoza.tattoos2.dialogs.ContactUsDialog;
import com.evnoza.tattoos2.values.TattooCommentInfo;
import com.evnoza.tattoos2.values.TattooGalleryInfo;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Opens the viewer on one tattoo at position "0" of the list named by lt. The "o" extra is a
	 * zero-based index, as the new-comments test shows by indexing the dash-joined "ids" with it.
	 */
	private TattooActivity viewer(String id, String lt) {
		Intent intent = new Intent().putExtra("id", id).putExtra("o", "0").putExtra("lt", lt);
		return Host.start(TattooActivity.class, intent);
	}

	@Test
	public void menuOpensTheGalleryAndTheViewer() {
		TatsCategoryActivity menu = Host.start(TatsCategoryActivity.class, new Intent());
		((LinearLayout) menu.findViewById(R.id.listOptions)).getChildAt(0).performClick();
		Intent popular = Host.next(menu);
		assertEquals("popular", popular.getStringExtra("lt"));

		TatsGalleryActivity gallery = Host.start(TatsGalleryActivity.class, popular);
		assertEquals("Most Popular (8 IMAGES)", ((TextView) gallery.findViewById(R.id.title)).getText().toString());
		GridView grid = (GridView) gallery.findViewById(R.id.listOptions);
		assertEquals(8, grid.getAdapter().getCount());
		shadowOf(grid).populateItems();
		grid.getChildAt(0).findViewById(R.id.image).performClick();

		TattooActivity viewer = Host.start(TattooActivity.class, Host.next(gallery));
		assertEquals("dragonlady", ((TextView) viewer.findViewById(R.id.nickname)).getText().toString());
		assertEquals("1 OF 8 IMAGES", ((TextView) viewer.findViewById(R.id.pageCount)).getText().toString());
	}

	@Test
	public void pagingTakesOneStepATapAndGoesOnAfterAFailedPage() {
		// Built through a controller rather than Host.start so the same activity can be paused and
		// resumed further down. With o=3 it opens on the fourth of eight, as the next test shows
		// when one tap reaches 5.
		ActivityController<TattooActivity> screen = Robolectric.buildActivity(TattooActivity.class, new Intent().putExtra("id", "103").putExtra("o", "3").putExtra("lt", "popular")).setup();
		TattooActivity viewer = screen.get();
		// Lets the first page finish loading before any tap, so the taps below page from a settled
		// viewer.
		Host.runServices();
		// Two taps with no service run between them. Starting from 4, the check below expects 5,
		// not 6, so the second tap adds no step while the first page load is still queued.
		Host.tap(viewer.findViewById(R.id.page_next));
		Host.tap(viewer.findViewById(R.id.page_next));
		Host.runServices();
		assertEquals("5 OF 8 IMAGES", Host.text(viewer.getWindow().getDecorView(), R.id.pageCount));

		// The next page request now fails, which hands the viewer on to ErrorActivity.
		TestApp.server.failing = true;
		Host.tap(viewer.findViewById(R.id.page_next));
		Host.runServices();
		assertEquals(ErrorActivity.class.getName(), Host.next(viewer).getComponent().getClassName());
		TestApp.server.failing = false;
		// With the flag cleared, pause and resume retry the page that failed. The viewer moves on
		// to 6 and starts no second error screen.
		screen.pause().resume();
		Host.runServices();
		assertEquals(null, Host.next(viewer));
		assertEquals("6 OF 8 IMAGES", Host.text(viewer.getWindow().getDecorView(), R.id.pageCount));
	}

	@Test
	public void pagingFromATattooWithCommentsToOneWithoutClearsTheList() {
		TattooActivity viewer = Host.start(TattooActivity.class, new Intent().putExtra("id", "103").putExtra("o", "3").putExtra("lt", "popular"));
		ListView comments = (ListView) viewer.findViewById(R.id.tattoo_comment_items);
		// Tattoo 103 carries one comment in the seeded data, so the list starts with an adapter.
		assertEquals(1, comments.getAdapter().getCount());
		Host.tap(viewer.findViewById(R.id.page_next));
		Host.runServices();
		// Draws the window so the list reflects the new page. The null adapter shows that paging
		// to a tattoo without comments drops the old rows instead of keeping them.
		Host.draw(viewer);
		assertEquals("5 OF 8 IMAGES", Host.text(viewer.getWindow().getDecorView(), R.id.pageCount));
		assertEquals(null, comments.getAdapter());
	}

	@Test
	public void aGalleryAndANicknameSearchLoadAFailedPageAtTheNextScrollToTheEnd() {
		// Seeds sixteen copies of tattoo 107 as ids 200 to 215, and sixteen users as ids 300 to
		// 315 with nicknames dragon0 to dragon15. Both lists then run past one page.
		for (int i = 0; i < 16; i++) {
			Map<String, String> copy = new HashMap<String, String>(TestApp.server.tattoos.get(107));
			copy.put("id", String.valueOf(200 + i));
			TestApp.server.tattoos.put(200 + i, copy);
			Map<String, String> user = new HashMap<String, String>(TestApp.server.users.get(8));
			user.put("id", String.valueOf(300 + i));
			user.put("nickname", "dragon" + i);
			TestApp.server.users.put(300 + i, user);
		}
		TatsGalleryActivity gallery = Host.start(TatsGalleryActivity.class, new Intent().putExtra("lt", "latest"));
		GridView grid = (GridView) gallery.findViewById(R.id.listOptions);
		// Makes a later page fail. The run that follows lets the next scroll to the end load that
		// page again.
		Host.failALaterPage(gallery, grid);
		Host.runServices();
		// The 24 only holds if the later page that failed was loaded after all.
		assertEquals(24, grid.getAdapter().getCount());

		NicknameListActivity search = Host.start(NicknameListActivity.class, new Intent().putExtra("term", "dragon"));
		ListView users = (ListView) search.findViewById(R.id.nickListOptions);
		Host.failALaterPage(search, users);
		Host.runServices();
		// The list wraps its adapter with a header/footer view, so the count comes from the
		// wrapped adapter. The 17 rows are the sixteen seeded users plus dragonlady, whom "dragon"
		// also matches.
		assertEquals(17, ((HeaderViewListAdapter) users.getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void categoriesAndNicknameSearchOpenTheirGalleries() {
		CategoryListActivity themes = Host.start(CategoryListActivity.class, new Intent().putExtra("lt", "themes"));
		// The first theme row carries the category's name and how many images it holds. Clicking
		// it starts a gallery with that many tattoos.
		View dragons = Host.row((ListView) themes.findViewById(R.id.listOptions), 0);
		assertEquals("Dragons", ((TextView) dragons.findViewById(R.id.CategoryListItemName)).getText().toString());
		assertEquals("3 images", ((TextView) dragons.findViewById(R.id.CategoryListItemAmount)).getText().toString());
		dragons.performClick();
		TatsGalleryActivity gallery = Host.start(TatsGalleryActivity.class, Host.next(themes));
		assertEquals(3, ((GridView) gallery.findViewById(R.id.listOptions)).getAdapter().getCount());

		NicknameListActivity search = Host.start(NicknameListActivity.class, new Intent().putExtra("term", "dragon"));
		Host.draw(search);
		View user = Host.row((ListView) search.findViewById(R.id.nickListOptions), 0);
		assertEquals("dragonlady", ((TextView) user.findViewById(R.id.CategoryListItemName)).getText().toString());
		// One term searches both nicknames and categories, each into its own list.
		View category = Host.row((ListView) search.findViewById(R.id.catListOptions), 0);
		assertEquals("Dragons", ((TextView) category.findViewById(R.id.CategoryListItemName)).getText().toString());
		user.performClick();
		Intent byUser = Host.next(search);
		// A user row opens a gallery of type "nickname" holding that user's three tattoos.
		assertEquals("nickname", byUser.getStringExtra("lt"));
		assertEquals(3, ((GridView) Host.start(TatsGalleryActivity.class, byUser).findViewById(R.id.listOptions)).getAdapter().getCount());
	}

	@Test
	public void emptySearchAndSubmitWithoutAccountOnlyPrompt() {
		TatsCategoryActivity menu = Host.start(TatsCategoryActivity.class, new Intent());
		// Searching with no term only shows a "Not Found" alert.
		menu.findViewById(R.id.btnSearchGo).performClick();
		assertEquals("Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		((LinearLayout) menu.findViewById(R.id.listOptions)).getChildAt(5).performClick();
		assertEquals("Action Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(null, Host.next(menu));
	}

	@Test
	public void favouritesFollowTheViewersToggle() {
		TattooActivity viewer = viewer("103", "latest");
		// Each tap on the favourite button toggles that tattoo, and the run sends the change to
		// the server.
		Host.tap(viewer.findViewById(R.id.favoriteTattoo));
		Host.runServices();
		TattooActivity other = viewer("104", "latest");
		Host.tap(other.findViewById(R.id.favoriteTattoo));
		Host.runServices();
		TatsGalleryActivity favorites = Host.start(TatsGalleryActivity.class, new Intent().putExtra("lt", "favorites"));
		ListAdapter grid = ((GridView) favorites.findViewById(R.id.listOptions)).getAdapter();
		assertEquals(2, grid.getCount());
		// The favourites list puts the most recently added tattoo first, so 104 comes ahead of
		// 103.
		assertEquals(104, ((TattooGalleryInfo) grid.getItem(0)).id);

		// A second tap on the first viewer removes 103 again, leaving one favourite.
		Host.tap(viewer.findViewById(R.id.favoriteTattoo));
		Host.runServices();
		favorites = Host.start(TatsGalleryActivity.class, new Intent().putExtra("lt", "favorites"));
		assertEquals(1, ((GridView) favorites.findViewById(R.id.listOptions)).getAdapter().getCount());

		// A failed load, then none left on return: the empty message, not the error.
		ActivityController<TatsGalleryActivity> screen = Host.failFirstLoad(TatsGalleryActivity.class, new Intent().putExtra("lt", "favorites"));
		// Removes 104, the last favourite, while the favourites screen still holds its failed
		// first load. The resume then finds an empty list.
		Host.tap(other.findViewById(R.id.favoriteTattoo));
		Host.runServices();
		screen.pause().resume();
		Host.runServices();
		assertEquals(null, Host.next(screen.get()));
		assertEquals("No results to display at this time.", Host.text(screen.get().getWindow().getDecorView(), R.id.status));
	}

	@Test
	public void viewerDownloadsSharesAndSetsTheWallpaper() {
		TattooActivity viewer = viewer("103", "latest");
		// Lets pending work finish so the image is loaded before it is downloaded.
		Host.settle();
		Host.tap(viewer.findViewById(R.id.downloadTattoo));
		assertEquals("Image downloaded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The file is named after the nickname and tattoo id, inside a tattoos folder under the
		// public Pictures directory.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tattoos/dragonlady_103.JPEG");
		assertTrue(saved.length() > 0);


		// Sharing hands the saved file to ShareActivity with type "Tat".
		Host.tap(viewer.findViewById(R.id.shareTattoo));
		Intent share = Host.next(viewer);
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("Tat", share.getStringExtra("type"));
		assertTrue(share.getStringExtra("image").endsWith("dragonlady_103.JPEG"));

		Host.tap(viewer.findViewById(R.id.tattooWallpaper));
		// Confirms the wallpaper dialog. The idle lets the wallpaper be set before the toast and
		// the bitmap are read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("Wallpaper set successfully.", ShadowToast.getTextOfLatestToast());
		Bitmap wallpaper = ((HostWallpaperManager) Shadow.extract(WallpaperManager.getInstance(viewer.getApplicationContext()))).wallpaper;
		// The bitmap handed to the wallpaper manager is expected at 320 by 470.
		assertEquals(320, wallpaper.getWidth());
		assertEquals(470, wallpaper.getHeight());
	}

	@Test
	public void ratingUpdatesStarsAndIsKept() {
		TattooActivity viewer = viewer("108", "latest");
		TestApp.server.failing = true;
		// A tap-up on the row holding the nickname opens the rating prompt. With the server
		// failing, the stars stay at 0.
		Host.tapUp((View) viewer.findViewById(R.id.nickname).getParent());
		Host.rate(2f);
		assertEquals(0f, ((RatingBar) viewer.findViewById(R.id.myRatingStars)).getRating(), 0.01);
		TestApp.server.failing = false;
		Host.tapUp((View) viewer.findViewById(R.id.nickname).getParent());
		Host.rate(4f);
		// After a successful rating of 4, both the overall and the user's own stars show 4. A
		// freshly opened viewer on 108 still shows 4, so the rating is kept past this screen.
		assertEquals(4f, ((RatingBar) viewer.findViewById(R.id.overallRatingStars)).getRating(), 0.01);
		assertEquals(4f, ((RatingBar) viewer.findViewById(R.id.myRatingStars)).getRating(), 0.01);
		assertEquals(4f, ((RatingBar) viewer("108", "latest").findViewById(R.id.myRatingStars)).getRating(), 0.01);
	}

	@Test
	public void commentsNeedAnAccountThenAreAddedAndReported() {
		TattooActivity viewer = viewer("104", "latest");
		viewer.findViewById(R.id.comment_create).performClick();
		assertEquals("Action Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// A user id alone gets past the account prompt, but the save still fails and only shows a
		// toast. After Host.signIn the same comment is saved.
		App.Settings.setUserID(4242);
		viewer.findViewById(R.id.comment_create).performClick();
		Host.saveInDialog(R.id.commentInfo, "Bold work");
		assertEquals("Unable to save comment, please try again later.", ShadowToast.getTextOfLatestToast());

		Host.signIn();
		viewer.findViewById(R.id.comment_create).performClick();
		Host.saveInDialog(R.id.commentInfo, "Bold work");
		ListView comments = (ListView) viewer.findViewById(R.id.tattoo_comment_items);
		// The new comment is placed at the top of the list.
		TattooCommentInfo added = (TattooCommentInfo) comments.getAdapter().getItem(0);
		assertEquals("Bold work", added.body);

		// Reporting checks its fields before sending. A malformed address or a reason of only
		// spaces sends nothing, as the message count shows.
		ReportTattooCommentActivity report = Host.start(ReportTattooCommentActivity.class, new Intent().putExtra("info", added));
		((EditText) report.findViewById(R.id.reportEmail)).setText("not-an-email");
		((EditText) report.findViewById(R.id.reportReason)).setText("spam");
		report.findViewById(R.id.report_action_save).performClick();
		assertEquals(0, TestApp.server.messages.size());
		((EditText) report.findViewById(R.id.reportEmail)).setText("Me+ink@mail.Example-2.co.uk");
		((EditText) report.findViewById(R.id.reportReason)).setText("  ");
		report.findViewById(R.id.report_action_save).performClick();
		Host.runServices();
		assertEquals(0, TestApp.server.messages.size());
		((EditText) report.findViewById(R.id.reportReason)).setText("spam");
		report.findViewById(R.id.report_action_save).performClick();
		Host.runServices();
		// A valid report goes out as kind "report" with the address under "e".
		assertEquals("report", TestApp.server.messages.get(0).get("kind"));
		assertEquals("Me+ink@mail.Example-2.co.uk", TestApp.server.messages.get(0).get("e"));
		// The e-mail is optional.
		((EditText) report.findViewById(R.id.reportEmail)).setText("");
		report.findViewById(R.id.report_action_save).performClick();
		Host.runServices();
		assertEquals(2, TestApp.server.messages.size());
	}

	@Test
	public void newCommentsListOpensTheTattooAndMarksItRead() {
		// Adds a copy of the first comment on tattoo 105, making three unread rows. The first load
		// is forced to fail, and the resume loads them.
		App.Settings.setUserID(7);
		Map<String, String> onAnother = new HashMap<String, String>(TestApp.server.comments.get(0));
		onAnother.put("tid", "105");
		TestApp.server.comments.add(onAnother);
		ActivityController<TattooCommentListActivity> screen = Host.failFirstLoad(TattooCommentListActivity.class, new Intent());
		TattooCommentListActivity list = screen.get();
		screen.pause().resume();
		Host.runServices();
		ListView rows = (ListView) list.findViewById(R.id.listOptions);
		assertEquals(3, rows.getAdapter().getCount());
		TattooCommentInfo first = (TattooCommentInfo) rows.getAdapter().getItem(0);
		assertEquals(101, first.tattooId);
		// The first row opens, then the last: each opens its own tattoo among those left.
		for (int row : new int[] { 0, 1 }) {
			long tattoo = ((TattooCommentInfo) rows.getAdapter().getItem(row)).tattooId;
			Host.tap(Host.row(rows, row).findViewById(R.id.commentData));
			// Advances the main looper by one second, so work posted with a delay after the tap
			// runs before the intent is read.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Intent open = Host.next(list);
			// "ids" is a dash-joined list of tattoo ids and "o" indexes into it. The tattoo at
			// that index must be the one the tapped row belongs to.
			assertEquals(String.valueOf(tattoo), open.getStringExtra("ids").split("-")[Integer.parseInt(open.getStringExtra("o"))]);
		}

		// A reload with nothing unread says so, the earlier failure forgotten.
		TestApp.server.comments.clear();
		// With no comments left, the reload shows the already-read message and opens no error
		// screen, though the first load had failed.
		screen.pause().resume();
		Host.runServices();
		assertEquals(null, Host.next(list));
		assertEquals("You're fast! New comments were already read.", Host.text(list.getWindow().getDecorView(), R.id.status));
	}

	@Test
	public void contactUsSendsSubjectAndMessageUnderTheirNames() {
		MainActivity main = Host.start(MainActivity.class, new Intent());
		// Shows the dialog from the main screen and fills in its three fields.
		ContactUsDialog.Builder.from(main).show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.contactEmail)).setText("Fan+ink@mail.Example-2.co.uk");
		((EditText) dialog.findViewById(R.id.contactSubject)).setText("Hello");
		((EditText) dialog.findViewById(R.id.contactMessage)).setText("Great app");
		dialog.findViewById(R.id.btnSave).performClick();
		Host.runServices();
		Map<String, String> sent = TestApp.server.messages.get(0);
		// The server receives the subject under "s" and the message under "b".
		assertEquals("Hello", sent.get("s"));
		assertEquals("Great app", sent.get("b"));
	}

	@Test
	public void aFailedRequestOpensTheErrorScreen() {
		// An unknown list type makes the gallery's request fail, and the screen hands on to
		// ErrorActivity.
		TatsGalleryActivity gallery = Host.start(TatsGalleryActivity.class, new Intent().putExtra("lt", "nosuchlist"));
		assertEquals(ErrorActivity.class.getName(), Host.next(gallery).getComponent().getClassName());
	}
}
