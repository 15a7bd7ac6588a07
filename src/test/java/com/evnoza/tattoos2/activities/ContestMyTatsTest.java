/*
 * Covers the contest and My Tats screens against the shared server: the Hot Ink menu, the
 * past-winners list and its paging, entering a tattoo in the current contest, the My Tats gallery
 * with and without an account, and the submit form from a picked or camera photo to a pending
 * entry. Tests change TestApp.server's tattoo map before opening a screen, sign in through
 * Host.signIn when an account is needed, and read each outcome from views, toasts, the local
 * database or the next started activity.
 */
package com.evnoza.tattoos2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.Host;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.TestApp;
import com.evnoza.tattoos2.values.TattooCommentInfo;
import com.evnoza.tattoos2.values.TattooGalleryInfo;

@RunWith(RobolectricTestRunner.class)
public class ContestMyTatsTest {


	/** Fills in the rest of the submit form as a user does, sends it, and sees it sent. */
	private static void send(SubmitTatActivity submit, String description) {
		((EditText) submit.findViewById(R.id.description)).setText(description);
		((Spinner) submit.findViewById(R.id.body_part_spinner)).setSelection(1);
		((Spinner) submit.findViewById(R.id.category_one_spinner)).setSelection(2);
		// Lets the spinner selections be handled before the checkboxes are ticked and submit is
		// pressed.
		Host.idle();
		((CheckBox) submit.findViewById(R.id.checkbox_terms)).setChecked(true);
		((CheckBox) submit.findViewById(R.id.checkbox_rights)).setChecked(true);
		submit.findViewById(R.id.submit).performClick();
		// The toast is read only after Host.settle, once the submit's background work has ended.
		Host.settle();
		assertEquals("Tattoo sent successfully.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hotInkMenuOpensCurrentEntries() {
		HotInkCategoryActivity menu = Host.start(HotInkCategoryActivity.class, new Intent());
		LinearLayout rows = (LinearLayout) menu.findViewById(R.id.listOptions);
		// The first menu row opens the current contest's gallery.
		rows.getChildAt(0).performClick();
		Intent current = Host.next(menu);
		assertEquals("hotinkcontest", current.getStringExtra("lt"));
		// The current contest has two entries in the server's data.
		assertEquals(2, ((GridView) Host.start(TatsGalleryActivity.class, current).findViewById(R.id.listOptions)).getAdapter().getCount());
		rows.getChildAt(1).performClick();
		// The second row opens the past winners.
		assertEquals(HotInkWinnersActivity.class.getName(), Host.next(menu).getComponent().getClassName());
	}

	@Test
	public void pastWinnersGroupByMonthAndOpenThatMonthsEntries() {
		HotInkWinnersActivity winners = Host.start(HotInkWinnersActivity.class, new Intent());
		ExpandableListView list = (ExpandableListView) winners.findViewById(R.id.listItems);
		// Two months in the server's data give two groups.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// getGroupView builds the group's row directly; clicking it opens that month's gallery
		// instead of expanding the group.
		View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
		group.performClick();
		Intent month = Host.next(winners);
		assertEquals("pastcontest", month.getStringExtra("lt"));
		assertEquals(2, ((GridView) Host.start(TatsGalleryActivity.class, month).findViewById(R.id.listOptions)).getAdapter().getCount());

		list.expandGroup(1);
		// The child's packed position is turned into a flat list position for performItemClick.
		// The group must be expanded first, or the child has no flat position.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
		TattooActivity winner = Host.start(TattooActivity.class, Host.next(winners));
		// The clicked child is the second of its month's two images, so the viewer opens at 2 of
		// 2.
		assertEquals("2 OF 2 IMAGES", Host.text(winner.getWindow().getDecorView(), R.id.pageCount));

		// Fourteen earlier months with one entry each: the last month comes on a second page.
		for (int i = 0; i < 14; i++) {
			// Counts back 3 to 16 months from now; Calendar.add moves the year back when the month
			// passes January.
			Calendar earlier = Calendar.getInstance();
			earlier.add(Calendar.MONTH, -3 - i);
			Map<String, String> copy = new HashMap<String, String>(TestApp.server.tattoos.get(101));
			copy.put("id", String.valueOf(200 + i));
			// Stored 1-based, because Calendar.MONTH counts from 0.
			copy.put("month", String.valueOf(earlier.get(Calendar.MONTH) + 1));
			copy.put("year", String.valueOf(earlier.get(Calendar.YEAR)));
			// Keyed by the same number as the copy's id field.
			TestApp.server.tattoos.put(200 + i, copy);
		}
		winners = Host.start(HotInkWinnersActivity.class, new Intent());
		list = (ExpandableListView) winners.findViewById(R.id.listItems);
		// The 2 original months plus 14 new ones make 16; the first page shows 15 and the last
		// month waits for the next page.
		assertEquals(15, list.getExpandableListAdapter().getGroupCount());
		Host.failALaterPage(winners, list);
		Host.runServices();
		// The sixteenth group arrives once the later page, which Host.failALaterPage first made
		// fail, is loaded again.
		assertEquals(16, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void anEntryIntoTheCurrentContestLastsWhenReopened() {
		Host.signIn();
		Intent open = new Intent().putExtra("id", "105").putExtra("oid", "7_20261020093000").putExtra("o", "0").putExtra("type", "1").putExtra("status", "1");
		// A first load that failed is forgotten when the screen comes back.
		TestApp.server.failing = true;
		// Built directly rather than through Host.start, so the same screen can be paused and
		// resumed below.
		ActivityController<MyTatActivity> screen = Robolectric.buildActivity(MyTatActivity.class, open).setup();
		Host.runServices();
		TestApp.server.failing = false;
		// Resuming loads the screen again; the earlier failure must not leave it in its error
		// state.
		screen.pause().resume();
		Host.runServices();
		TextView message = (TextView) screen.get().findViewById(R.id.message);
		assertEquals("Enter this tattoo in current monthly contest", message.getText().toString());
		// The tap goes to the message's parent, the row that holds it.
		Host.tapUp((View) message.getParent());
		Host.runServices();
		// A new screen for the same tattoo shows the entry from the server's data, so the entry
		// lasted.
		MyTatActivity again = Host.start(MyTatActivity.class, open);
		assertEquals("This image is in the current monthly contest.", ((TextView) again.findViewById(R.id.message)).getText().toString());

		// A tattoo from an earlier month's contest enters again.
		TestApp.server.tattoos.get(101).put("local_id", "7_20260901100000");
		MyTatActivity past = Host.start(MyTatActivity.class, new Intent(open).putExtra("id", "101").putExtra("oid", "7_20260901100000"));
		message = (TextView) past.findViewById(R.id.message);
		assertEquals("Enter this tattoo in current monthly contest", message.getText().toString());
		Host.tapUp((View) message.getParent());
		Host.runServices();
		// The same message view changes in place once the entry is made.
		assertEquals("This image is in the current monthly contest.", message.getText().toString());
	}

	@Test
	public void myTatsWithoutAccountShowsTheHelp() {
		MyTatsGalleryActivity gallery = Host.start(MyTatsGalleryActivity.class, new Intent());
		GridView grid = (GridView) gallery.findViewById(R.id.listOptions);
		// Without an account the grid has either no adapter or an empty one.
		assertTrue(grid.getAdapter() == null || grid.getAdapter().getCount() == 0);

		// So does an account with no images, on return after a failed load.
		App.Settings.setUserID(4242);
		// The controller lets the screen be paused and resumed after its failed first load.
		ActivityController<MyTatsGalleryActivity> screen = Host.failFirstLoad(MyTatsGalleryActivity.class, new Intent());
		screen.pause().resume();
		Host.runServices();
		// The reload starts no error screen.
		assertEquals(null, Host.next(screen.get()));
		assertTrue(Host.text(screen.get().getWindow().getDecorView(), R.id.status).startsWith("This area is for your uploaded images."));
	}

	@Test
	public void myTatsPagesCountEachImageOnce() {
		Host.signIn();
		// Sixteen copies of tattoo 108 give the user 20 images in all, spread over more than one
		// page.
		for (int i = 0; i < 16; i++) {
			Map<String, String> copy = new HashMap<String, String>(TestApp.server.tattoos.get(108));
			copy.put("id", String.valueOf(200 + i));
			TestApp.server.tattoos.put(200 + i, copy);
		}
		MyTatsGalleryActivity mine = Host.start(MyTatsGalleryActivity.class, new Intent());
		GridView grid = (GridView) mine.findViewById(R.id.listOptions);
		TextView title = (TextView) mine.findViewById(R.id.title);
		// The title's count comes with the first page and must not grow as later pages add rows.
		assertEquals("My TATS (20 IMAGES)", title.getText().toString());
		Host.failALaterPage(mine, grid);
		Host.runServices();
		Host.draw(mine);
		// 20 rows, one per image, even after the failed page was loaded again.
		assertEquals(20, grid.getAdapter().getCount());
		assertEquals("My TATS (20 IMAGES)", title.getText().toString());
	}

	@Test
	public void submitFormChecksItsFields() {
		Host.signIn();
		SubmitTatActivity submit = Host.start(SubmitTatActivity.class, new Intent().putExtra("lt", "tattoo"));
		TextView warn = (TextView) submit.findViewById(R.id.top_warn_text);
		((EditText) submit.findViewById(R.id.description)).setText("Koi on my arm");
		// With a description but no photo, the warning names the missing photo.
		submit.findViewById(R.id.submit).performClick();
		assertEquals("Please upload a valid photo.", warn.getText().toString());
	}

	@Test
	public void aSubmittedPhotoIsPendingInMyTatsThenEntersTheContest() throws IOException {
		Host.signIn();
		SubmitTatActivity submit = Host.start(SubmitTatActivity.class, new Intent().putExtra("lt", "tattoo"));
		// A small one-colour PNG in the cache directory acts as the image picked from the gallery.
		File picked = new File(submit.getCacheDir(), "koi.png");
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF3366AA);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		submit.findViewById(R.id.select_photo).performClick();
		// The pick request is started for a result; its intent is reused below to send the result
		// back.
		Intent pick = shadowOf(submit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A file with no type and no extension is refused.
		File untyped = new File(submit.getCacheDir(), "koi");
		picked.renameTo(untyped);
		shadowOf(submit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(untyped)));
		assertEquals("Please upload a JPG or PNG.", ((TextView) submit.findViewById(R.id.top_warn_text)).getText().toString());
		// Renamed back, the same file is accepted.
		untyped.renameTo(picked);
		shadowOf(submit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		send(submit, "Koi on my arm");
		// After sending, the submit screen moves on to My Tats.
		assertEquals(MyTatsGalleryActivity.class.getName(), Host.next(submit).getComponent().getClassName());

		// The new tattoo is stored locally with status 0; its _id is the local id the gallery and
		// detail screens use.
		Cursor row = App.getDatabase().rawQuery("SELECT _id FROM my_tattoos WHERE tattoo_status = 0", null);
		assertTrue(row.moveToFirst());
		String localId = row.getString(0);
		row.close();

		MyTatsGalleryActivity mine = Host.start(MyTatsGalleryActivity.class, new Intent());
		GridView grid = (GridView) mine.findViewById(R.id.listOptions);
		TattooGalleryInfo first = (TattooGalleryInfo) grid.getAdapter().getItem(0);
		// The gallery's first item is that local entry, still at status 0.
		assertEquals(localId, first.localId);
		assertEquals(0, first.status);

		TestApp.server.moderate(localId, true, "");
		// Id 0 and status 0: the detail screen has only the local id to go on.
		Intent open = new Intent().putExtra("id", "0").putExtra("oid", localId).putExtra("o", "0").putExtra("type", "1").putExtra("status", "0");
		MyTatActivity detail = Host.start(MyTatActivity.class, open);
		TextView message = (TextView) detail.findViewById(R.id.message);
		assertEquals("Enter this tattoo in current monthly contest", message.getText().toString());
		Host.tapUp((View) message.getParent());
		Host.runServices();
		assertEquals("This image is in the current monthly contest.", message.getText().toString());

		detail.findViewById(R.id.comment_create).performClick();
		Host.saveInDialog(R.id.commentInfo, "Thanks all");
		ListView comments = (ListView) detail.findViewById(R.id.tattoo_comment_items);
		// The comment entered in the dialog must head the tattoo's comment list.
		assertEquals("Thanks all", ((TattooCommentInfo) comments.getAdapter().getItem(0)).body);
	}

	@Test
	public void aCameraPhotoIsPreviewedAndSubmitted() throws IOException {
		Host.signIn();
		SubmitTatActivity submit = Host.start(SubmitTatActivity.class, new Intent().putExtra("lt", "tattoo"));
		submit.findViewById(R.id.take_photo).performClick();
		// Each take_photo tap starts a new camera request, and its result must be sent back with
		// that same intent.
		Intent camera = shadowOf(submit).getNextStartedActivityForResult().intent;
		shadowOf(submit).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals("Unable to capture photo. Please try again.", ((TextView) submit.findViewById(R.id.top_warn_text)).getText().toString());
		// A camera that reports success but wrote nothing.
		submit.findViewById(R.id.take_photo).performClick();
		camera = shadowOf(submit).getNextStartedActivityForResult().intent;
		// RESULT_OK with nothing written to the output file must warn in the same way as a cancel.
		shadowOf(submit).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("Unable to capture photo. Please try again.", ((TextView) submit.findViewById(R.id.top_warn_text)).getText().toString());

		submit.findViewById(R.id.take_photo).performClick();
		camera = shadowOf(submit).getNextStartedActivityForResult().intent;
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFFAA3366);
		// EXTRA_OUTPUT holds the content URI HostMediaProvider made, so writing through it puts
		// the JPEG into the file the app gave the camera.
		try (OutputStream out = submit.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(submit).receiveResult(camera, Activity.RESULT_OK, null);
		// The preview's width of 60 matches the written photo, so the preview came from that file.
		assertEquals(60, ((ImageView) submit.findViewById(R.id.example_tattoo)).getDrawable().getIntrinsicWidth());

		send(submit, "Rose on my wrist");
		MyTatsGalleryActivity mine = Host.start(MyTatsGalleryActivity.class, new Intent());
		// The camera photo also lands in My Tats at status 0.
		assertEquals(0, ((TattooGalleryInfo) ((GridView) mine.findViewById(R.id.listOptions)).getAdapter().getItem(0)).status);
	}

	@Test
	public void aDeclinedTattooIsDeletedAndTheScreenCloses() {
		Host.signIn();
		Intent open = new Intent().putExtra("id", "109").putExtra("oid", "7_20260101120000").putExtra("o", "0").putExtra("type", "1").putExtra("status", "2");
		MyTatActivity detail = Host.start(MyTatActivity.class, open);
		// The declined tattoo shows the server's reason as its message.
		assertEquals("The photo is too blurry.", ((TextView) detail.findViewById(R.id.message)).getText().toString());
		Host.tap(detail.findViewById(R.id.pageDelete));
		// Confirming the delete happens in the alert that the delete tap opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runServices();
		assertTrue(detail.isFinishing());
		// Work queued after the screen finished runs before the gallery is reopened.
		Host.runServices();
		MyTatsGalleryActivity mine = Host.start(MyTatsGalleryActivity.class, new Intent());
		GridView grid = (GridView) mine.findViewById(R.id.listOptions);
		// The deleted local id must be absent from every row, not just the first.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			assertFalse("7_20260101120000".equals(((TattooGalleryInfo) grid.getAdapter().getItem(i)).localId));
		}
	}
}
