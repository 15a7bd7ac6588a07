/*
 * Shows the user's own tattoos in a grid by merging two sources: local SQLite rows not yet linked
 * to a server id (tat_id = 0), and pages of the user's tattoos fetched through
 * TattoosApiIntentService. getTattoosData loads the local rows and then always calls getTattoos.
 * getTattoos sends a request for the page at mOffset. Its result callback matches server items to
 * local rows by local_id, updating both the database row and the list entry, and appends the rest.
 * updateView then binds the adapter and installs a scroll listener that requests the next page
 * when the grid's end is reached. The paging fields and the lock flag are shared by all these
 * steps. onResume reloads everything only after a load has finished.
 */
package com.evnoza.tattoos2.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;
import com.evnoza.tattoos2.adapters.MyTattoosAdapter;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.TattooGalleryInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTatsGalleryActivity extends BaseActivity {
    Context mContext;
    /**
     * One database handle from App is used both for reading local rows and for updating them when
     * a server item matches.
     */
    SQLiteDatabase db = App.getDatabase();

    GridView mTattoosList;

    ArrayList<TattooGalleryInfo> mTattoos = new ArrayList<TattooGalleryInfo>();

    ArrayAdapter<TattooGalleryInfo> tattooAdapter = null;

    /**
     * mOffset is the server offset of the page last requested. mLimit is the page size reported by
     * the server, with 16 used while it is 0. mTotal is the server total plus the local rows
     * counted on the first page, and mOtherTotal is that local count. mImageSize is the side of a
     * grid cell in pixels.
     */
    int mCount, mOffset, mLimit, mTotal, mTattoosLast, mOtherTotal, mImageSize;
    LinearLayout mFooter;
    private AdView bannerAdView;

    /**
     * lock is true while a load is in progress and is cleared by updateView. first stays true
     * until the first server page has been merged, so the local count is added only once.
     */
    boolean lock = true, error = false, first;

    /**
     * Holds the item count at which the last page request was made, so one end-of-grid position
     * triggers only one request.
     */
    int mLastItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext = this;

        mOffset = 0;
        mLimit = 0;

        setContentView(R.layout.view_grid_layout);
        mTattoosList = (GridView) findViewById(R.id.listOptions);
        mTattoosList.setEmptyView(findViewById(R.id.empty));
        mFooter = (LinearLayout) findViewById(R.id.footer);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        // The grid gets four columns of a quarter screen width each, e.g. 1080 px wide gives 270
        // px cells. The same size is stored as the maximum image size in settings.
        mImageSize = outMetrics.widthPixels / 4;
        mTattoosList.setColumnWidth(mImageSize);
        App.Settings.setMaxImageSize(mImageSize);
        first = true;

        RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.tattoosView);
        View rootView = wrapper.getRootView();
        int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);

        AppTheme.apply(rootView);

        // The home button is enabled exactly when "up" is not.
        getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
        getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());

        if (getResources().getBoolean(R.bool.use_flurry_analytics)){
            FlurryAgent.onPageView();
        }

        App.page = "MY TATS";

        final ActionBar bar = getSupportActionBar();

        // Specify a SpinnerAdapter to populate the dropdown list.
        ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, getResources().getStringArray(R.array.action_bar_categories_array));
        mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();
        bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);

        // A user id of 0 means no request is made; updateView then finds an empty list with no
        // error and shows the guidance text.
        if (App.Settings.getUserId() != 0)
            getTattoosData();
        else
            updateView();

        // Look up the AdView as a resource and load a request.
        bannerAdView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);


    }

    @Override
    protected void onPause() {
        if (bannerAdView != null && (Build.VERSION.SDK_INT > 8)) {
            bannerAdView.pause();
        }
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAdView != null && (Build.VERSION.SDK_INT > 8)) {
            bannerAdView.destroy();
        }
    }


    public void onResume() {
        super.onResume();

        RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.tattoosView);
        View rootView = wrapper.getRootView();

        int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);

        // All paging state is reset before reloading, so offsets and totals start over from an
        // empty list, and an earlier failure is forgotten.
        if (!lock) {
            lock = true;
            error = false;
            mTattoos.clear();
            mOffset = 0;
            mCount = 0;
            mTotal = 0;
            mOtherTotal = 0;
            first = true;
            mTattoosLast = 0;
            mLastItem = 0;
            if (App.Settings.getUserId() != 0)
                getTattoosData();
            else
                updateView();
        }

        if (bannerAdView != null && (Build.VERSION.SDK_INT > 8)) {
            bannerAdView.resume();
        }
    }


    public void getTattoosData() {

        Cursor cursorUserData = null;
        // Only rows with tat_id 0 are local uploads not yet tied to a server id. They are ordered
        // by _id, so their offsets follow insertion order.
        String sql = "SELECT _id, tattoo_status, local_image, image FROM my_tattoos WHERE tat_id = 0 ORDER BY _id  ASC ";

        cursorUserData = db.rawQuery(sql, null);

        if (cursorUserData != null) {
            // An empty cursor adds nothing, but getTattoos below is still called.
            if(cursorUserData.getCount() > 0) {
                int offset = 0;

                cursorUserData.moveToFirst();
                final int columnIndexId = cursorUserData.getColumnIndexOrThrow("_id");
                final int columnIndexStatus = cursorUserData.getColumnIndexOrThrow("tattoo_status");
                final int columnIndexEncoded = cursorUserData.getColumnIndexOrThrow("local_image");
                final int columnIndexPath = cursorUserData.getColumnIndexOrThrow("image");

                ArrayList<TattooGalleryInfo> infos = new ArrayList<TattooGalleryInfo>();

                do {
                    TattooGalleryInfo info = new TattooGalleryInfo();
                    info.id = 0;
                    // The row _id, as a string, is the key later compared with each server item's
                    // "local_id".
                    info.localId = cursorUserData.getString(columnIndexId);
                    info.status = cursorUserData.getInt(columnIndexStatus);
                    // A row with status 0 and a local_image longer than one character keeps its
                    // encoded image. Otherwise its image path becomes the thumbnail if that path
                    // is longer than one character.
                    if (info.status == 0 && cursorUserData.getString(columnIndexEncoded).length() > 1)
                        info.baseEncoded = cursorUserData.getString(columnIndexEncoded);
                    else if (cursorUserData.getString(columnIndexPath).length() > 1)
                        info.thumb = cursorUserData.getString(columnIndexPath);
                    // Type 3 marks local-only entries; entries from the server get type 1.
                    info.type = 3;
                    info.width = info.height = mImageSize;
                    // Local entries are numbered from 0 in list order.
                    info.offset = offset;
                    infos.add(info);
                    offset ++;
                } while (cursorUserData.moveToNext());
                mTattoos.addAll(infos);
                infos.clear();
            }
            cursorUserData.close();
        }
        // The server page is requested even when no local rows exist.
        getTattoos();
    }

    public void getTattoos() {
        ArrayList<TattooGalleryInfo> infos = new ArrayList<TattooGalleryInfo>();
        // The offset is sent as a string under the "o" extra.
        String offset = String.valueOf(mOffset);

        Intent intent = new Intent(this, TattoosApiIntentService.class);
        intent.setAction(TattoosApiIntentService.ACTION_GET_USER_TATTOOS);
        intent.putExtra("o", offset);
        if (App.Settings.getUserId() != 0)
            intent.putExtra("uid", String.valueOf(App.Settings.getUserId()));
        // The handler delivers the result on the UI thread, where the lists and fields it
        // changes are read.
        intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Anything other than a success code with data goes to the failure branch at the
                // bottom.
                if (TattoosApiIntentService.SUCCESS == resultCode && resultData != null) {
                    try {
                        JSONObject tatsList = new JSONObject(resultData.getString("response"));

                        // count is the number of items in this page.
                        if (tatsList.has("count"))
                            mCount = tatsList.getInt("count");
                        // The local rows, counted on the first page, are added to the server
                        // total. For example, 20 on the server plus 3 local rows gives 23.
                        if (tatsList.has("total")) {
                            if (first)
                                mOtherTotal = mTattoos.size();
                            mTotal = tatsList.getInt("total") + mOtherTotal;
                        }
                        if (tatsList.has("limit"))
                            mLimit = tatsList.getInt("limit");

                        // A page reporting zero items adds nothing, but the view is still
                        // refreshed.
                        if (mCount != 0) {
                            if (tatsList.has("tattoos")) {
                                JSONArray data = tatsList.getJSONArray("tattoos");
                                int j = data.length(), i;
                                for (i = 0; i < j; i++) {
                                    JSONObject tattoo = data.getJSONObject(i);
                                    TattooGalleryInfo info = new TattooGalleryInfo();
                                    String tattooId = tattoo.getString("local_id");
                                    int l, k;
                                    TattooGalleryInfo temp;
                                    boolean found = false;
                                    // Each server item is compared with every entry already in the
                                    // list, so a page costs list size times page size comparisons.
                                    if (mTattoos.size() > 0) {
                                        l = mTattoos.size();
                                        for (k = 0; k < l; k++) {
                                            temp = mTattoos.get(k);
                                            if (temp.localId.equals(tattooId)) {
                                                int saveStatus = Integer
                                                        .parseInt(tattoo.getString("status"));
                                                int saveId = Integer.parseInt(tattoo.getString("id"));
                                                String savethumb = tattoo.getString("thumb");
                                                String saveMessage = tattoo
                                                        .getString("message");
                                                // The matched row is updated only when the server
                                                // sent a non-empty thumbnail; otherwise the item is
                                                // neither updated nor appended.
                                                if (savethumb != null
                                                        && savethumb.length() > 0) {
                                                    String where;
                                                    ContentValues values = new ContentValues();
                                                    values.put("tat_id", saveId);
                                                    values.put("tattoo_status", saveStatus);
                                                    // The server image path replaces the local encoded
                                                    // copy only when this entry still holds encoded
                                                    // data; the other fields are always written.
                                                    if (mTattoos.get(k).baseEncoded != null && mTattoos.get(k).baseEncoded.length() > 0) {
                                                        values.put("image", savethumb);
                                                        values.put("local_image", "");
                                                    }
                                                    values.put("status_message", saveMessage);
                                                    values.put("tattoo_type", 1);
                                                    where = "_id = ?";
                                                    // The row is selected by _id, which is the server
                                                    // item's local_id.
                                                    int rows = db.update("my_tattoos", values, where,
                                                            new String[] { tattooId });
                                                    // After a successful update, the local entry becomes
                                                    // a server entry in place. The totals drop by one
                                                    // because this item was already counted among the
                                                    // local rows; for example, a total of 23 with one
                                                    // match becomes 22.
                                                    if (rows > 0) {
                                                        mTattoos.get(k).status = saveStatus;
                                                        mTattoos.get(k).thumb = savethumb;
                                                        mTattoos.get(k).baseEncoded = null;
                                                        mTattoos.get(k).id = Integer.parseInt(tattoo
                                                                .getString("id"));
                                                        mTattoos.get(k).offset = Integer
                                                                .parseInt(tattoo.getString("offset"));
                                                        mTattoos.get(k).type = 1;
                                                        mTotal--;
                                                        mOtherTotal--;
                                                        mCount--;
                                                        found = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Server items with no updated local match are appended as new
                                    // type 1 entries.
                                    if (!found) {
                                        info.id = Integer.parseInt(tattoo.getString("id"));
                                        info.localId = tattoo.getString("local_id");
                                        info.offset = Integer.parseInt(tattoo.getString("offset"));
                                        info.thumb = tattoo.getString("thumb");
                                        info.status = Integer.parseInt(tattoo.getString("status"));
                                        info.type = 1;
                                        info.width = info.height = mImageSize;
                                        infos.add(info);
                                    }
                                }
                                // On the first page only, the count grows by the list size, which
                                // at this point holds only the local rows because the page's new
                                // items are added just below.
                                if(first) {
                                    mCount = mCount + mTattoos.size();
                                    first = false;
                                }
                                mTattoos.addAll(infos);
                                infos.clear();
                            }
                        }
                        updateView();
                    } catch (JSONException e) {
                        // After a parse failure the error flag is set; updateView opens
                        // ErrorActivity only if the list is still empty.
                        error = true;
                        e.printStackTrace();
                        updateView();
                    }
                } else {
                    error = true;
                    // A later page that failed is asked for again at the next scroll to the end.
                    if (mOffset > 0) {
                        // The offset is moved back one page so the next scroll to the end asks for
                        // the same page again. For example, 32 with a limit of 16 becomes 16, and
                        // the scroll handler adds 16 back.
                        mOffset -= mLimit > 0 ? mLimit : 16;
                    }
                    updateView();
                }
            }
        });
        startService(intent);
    }

    public void updateView() {
        // Clearing the lock lets onResume start a full reload.
        lock = false;
        if (mTattoos.size() > 0) {
            Runnable mRunnable = new Runnable() {
                public void run() {
                    final Context appContext = mContext;
                    mFooter.setVisibility(View.GONE);
                    // The adapter is created once over the mTattoos list itself; later loads
                    // change that list and only notify the adapter.
                    if (tattooAdapter == null) {
                        tattooAdapter = new MyTattoosAdapter(appContext, R.layout.list_item_gallery_w_status, R.id.status, mTattoos);
                        mTattoosList.setAdapter(tattooAdapter);
                    } else
                        tattooAdapter.notifyDataSetChanged();

                    mTattoosList.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view,
                                                         int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem,
                                             int visibleItemCount, int totalItemCount) {
                            // The sum is the count of items up to the end of the visible range; it
                            // equals totalItemCount when the last item is on screen.
                            mTattoosLast = firstVisibleItem + visibleItemCount;
                            // mLastItem stops a repeat request while a page loads, and after a
                            // failed page until the grid leaves its end.
                            if (mTattoosLast != totalItemCount && mFooter.getVisibility() != View.VISIBLE)
                                mLastItem = 0;

                            // At the end of the grid the offset moves ahead by one page, and a
                            // request is sent only if the total exceeds it. For example, with a
                            // total of 23 and a limit of 16, offset 0 becomes 16 and a request is
                            // sent; the next time the end is reached it becomes 32, and the footer
                            // is hidden instead.
                            if (mTattoosLast == totalItemCount
                                    && mLastItem != mTattoosLast) {
                                if (mLimit > 0)
                                    mOffset = mOffset + mLimit;
                                else
                                    mOffset = mOffset + 16;

                                if (mTotal > mOffset) {
                                    // Remembering this position stops the repeated onScroll calls
                                    // at the same end from sending more requests.
                                    mLastItem = mTattoosLast;
                                    getTattoos();
                                    mFooter.setVisibility(View.VISIBLE);
                                } else {
                                    if (mTattoosList.getChildCount() > 0)
                                        mFooter.setVisibility(View.GONE);
                                }
                            } else if (mTotal <= mOffset
                                    && mTattoosList.getChildCount() > 0)
                                mFooter.setVisibility(View.GONE);
                        }
                    });
                    TextView title = (TextView) findViewById(R.id.title);
                    // The title shows mTotal, which already includes local rows and excludes
                    // matched duplicates.
                    title.setText("My TATS (" + mTotal + " IMAGES)");
                }
            };
            runOnUiThread(mRunnable);
        } else if (error) {
            Intent intent = new Intent(
                    getApplicationContext(), ErrorActivity.class);
            startActivity(intent);
        } else {
            // With an empty list and no error, the progress bar is hidden and a message explains
            // where uploads come from.
            Runnable mRunnable = new Runnable() {
                public void run() {
                    mFooter.setVisibility(View.GONE);
                    TextView mStatus = (TextView) findViewById(R.id.status);
                    ProgressBar mProgress = (ProgressBar) findViewById(R.id.progress);
                    mProgress.setVisibility(View.GONE);
                    mStatus.setText("This area is for your uploaded images. To send us your tattoo, go to \"Tats\" and then select \"Submit your tat\".");
                }
            };
            runOnUiThread(mRunnable);
        }
    }

}
