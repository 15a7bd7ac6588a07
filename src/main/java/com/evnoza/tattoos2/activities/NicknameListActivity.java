/*
 * Searches for nicknames and categories that match the "term" extra and shows them as two lists,
 * loading the nickname list one page at a time. getNicknamesList sends the current offset and term
 * to TattoosApiIntentService. The reply comes back on the main thread through a ResultReceiver, is
 * parsed into mNicknames and mCats, and then updateView rebuilds both lists. updateView installs a
 * scroll listener that advances mOffset at the bottom of the list and calls getNicknamesList
 * again, so the response handler and the scroll listener share mOffset, mCount, mLimit and mTotal.
 * Categories come from the first response that carries them and are not fetched again.
 */
package com.evnoza.tattoos2.activities;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;
import com.evnoza.tattoos2.adapters.CategoryListAdapter;
import com.evnoza.tattoos2.adapters.NicknameListAdapter;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.CategoryInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NicknameListActivity extends BaseActivity {
    SQLiteDatabase db = App.getDatabase();
    /**
     * Nickname rows from every page received so far, appended in order; this list backs the
     * nickname adapter.
     */
    ArrayList<CategoryInfo> mNicknames = new ArrayList<CategoryInfo>();
    /**
     * Category rows, filled once from the first response that has a "cats" array.
     */
    ArrayList<CategoryInfo> mCats = new ArrayList<CategoryInfo>();

    ListView mNicknamesList;
    ListView mCatList;

    Context mContext;
    /**
     * Search text from the "term" extra; it appears in both titles and is sent as "t" only when it
     * is not null.
     */
    String term;
    Bundle mParams;

    TextView mNicknameTitle;
    TextView mCatTitle;

    View mFooter;
    View mCategoriesSection;

    /**
     * Number of nicknames in the latest page, taken from the response's "count"; it keeps its old
     * value when the field is missing.
     */
    int mCount;
    /**
     * Page size taken from "limit"; it stays 0 until a response supplies one, and while it is 0
     * paging steps by 16.
     */
    int mLimit;
    /**
     * Index of the first nickname of the latest requested page; it is advanced before each
     * next-page request and rolled back when that request fails.
     */
    int mOffset;
    /**
     * Total number of matches on the server, taken from "total"; paging stops once mOffset reaches
     * it.
     */
    int mTotal;
    /**
     * mNicknameLast is one past the last visible row. mLastItem holds its value from when the last
     * page load started, so one bottom position loads only once until the list leaves it.
     */
    int mNicknameLast;
    int mOtherTotal;

    /**
     * Set by any failed or unparsable response and never cleared here; it is only checked when
     * both lists are empty.
     */
    boolean error = false;
    int mLastItem = 0;
    /**
     * Type tag given to every nickname row; category rows take their type from the response
     * instead.
     */
    String lt = "nickname";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mOffset = 0;
        mLimit = 0;

        // Retrieve Intent Extras
        mParams = getIntent().getExtras();
        term = mParams.getString("term");

        setContentView(R.layout.activity_nickname);

        mNicknameTitle = (TextView) findViewById(R.id.nickTitle);
        mCatTitle = (TextView) findViewById(R.id.catTitle);

        mNicknameTitle.setText("NICKNAMES LIKE \"" + term + "\"");
        mCatTitle.setText("CATEGORIES LIKE \"" + term + "\"");

        mCatList = (ListView) findViewById(R.id.catListOptions);
        mCategoriesSection = findViewById(R.id.categoriesSection);

        mNicknamesList = (ListView) findViewById(R.id.nickListOptions);
        mNicknamesList.setEmptyView(findViewById(R.id.nickEmpty));

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Footer with a loading indicator, kept hidden until a next page is requested.
        mFooter = inflater.inflate(R.layout.footer_loader, null);

        mFooter.setVisibility(View.GONE);

        // Adding a footer makes the ListView wrap any adapter set later in a
        // HeaderViewListAdapter, which updateView has to unwrap.
        mNicknamesList.addFooterView(mFooter);

        LinearLayout wrapper = (LinearLayout) findViewById(R.id.categoriesView);
        View rootView = wrapper.getRootView();
        int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);
        AppTheme.apply(rootView);

        // Both calls read the same flag, so the icon acts as either a plain home button or an up
        // button, never both.
        getSupportActionBar().setHomeButtonEnabled(
                !App.Config.isUpEnabled());
        getSupportActionBar().setDisplayHomeAsUpEnabled(
                App.Config.isUpEnabled());

        if (getResources().getBoolean(R.bool.use_flurry_analytics)) {
            FlurryAgent.onPageView();
        }

        App.page = "HOT INK CONTEST";

        // setup list navigation
        ActionBar bar = getSupportActionBar();
        ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(
                this, getResources().getStringArray(
                        R.array.action_bar_categories_array));
        mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();
        bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);

        // Loads the first page, at offset 0.
        getNicknamesList();
    }

    @SuppressWarnings("unchecked")
    public void getNicknamesList() {
        ArrayList<CategoryInfo> infos = new ArrayList<CategoryInfo>();
        ArrayList<CategoryInfo> cats = new ArrayList<CategoryInfo>();
        // The offset goes out as the string extra "o"; when this runs from the scroll listener,
        // mOffset already points at the next page.
        String offset = String.valueOf(mOffset);

        Intent intent = new Intent(this, TattoosApiIntentService.class);
        intent.setAction(TattoosApiIntentService.ACTION_SEARCH_NICKNAME);
        intent.putExtra("o", offset);

        if (term != null)
            intent.putExtra("t", term);

        intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK,
                new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (TattoosApiIntentService.SUCCESS == resultCode) {
                            try {
                                JSONObject json = new JSONObject(
                                        resultData.getString("response"));

                                // Each of these fields is kept only when present, so a response
                                // without "limit" leaves paging at its earlier step.
                                if (json.has("count"))
                                    mCount = json.getInt("count");

                                if (json.has("total"))
                                    mTotal = json.getInt("total");

                                if (json.has("limit"))
                                    mLimit = json.getInt("limit");

                                // A page whose count is zero adds no nickname rows, even if it has
                                // a "users" array.
                                if (mCount != 0) {
                                    if (json.has("users")) {
                                        JSONArray jsonArray = json.getJSONArray("users");

                                        for (int i = 0, j = jsonArray.length(); i < j; i++) {
                                            JSONObject nickname = jsonArray.getJSONObject(i);
                                            CategoryInfo info = new CategoryInfo();
                                            // The id arrives as a string and is parsed to an int.
                                            info.id = Integer.parseInt(nickname.getString("id"));
                                            info.name = nickname.getString("nickname");
                                            // Builds the display label: num_tats 1 gives "1 image"
                                            // and num_tats 3 gives "3 images".
                                            info.count = nickname.getInt("num_tats") == 1 ? nickname.getInt(
                                                    "num_tats") + " image" : nickname.getInt("num_tats") + " images";
                                            info.type = lt;
                                            infos.add(info);
                                        }

                                        // Rows reach mNicknames only after the whole array has
                                        // parsed, so a JSONException partway through appends
                                        // nothing from this page.
                                        mNicknames.addAll(infos);
                                        infos.clear();
                                    }
                                }

                                // Categories are parsed only while mCats is empty, so categories
                                // in later pages are ignored.
                                if (mCats.size() <= 0) {
                                    if (json.has("cats")) {
                                        JSONArray jsonArray = json.getJSONArray("cats");
                                        for (int i = 0, j = jsonArray.length(); i < j; i++) {
                                            JSONObject categories = jsonArray.getJSONObject(i);
                                            CategoryInfo info = new CategoryInfo();
                                            info.id = Integer.parseInt(categories.getString("id"));
                                            info.name = categories.getString("name");
                                            info.count = categories.getInt("num_tats") == 1
                                                    ? categories.getInt("num_tats") + " image"
                                                    : categories.getInt("num_tats") + " images";
                                            // Unlike nickname rows, each category carries its own
                                            // type from "lt".
                                            info.type = categories.getString("lt");
                                            cats.add(info);
                                        }

                                        mCats.addAll(cats);
                                        cats.clear();
                                    }
                                }

                                updateView();

                            } catch (JSONException e) {
                                // A parse failure still refreshes the view, so rows already held
                                // stay on screen; the flag only leads to the error screen when
                                // nothing at all is loaded.
                                error = true;
                                e.printStackTrace();
                                updateView();
                            }
                        } else {
                            error = true;
                            // A later page that failed is asked for again at the next scroll to
                            // the end.
                            if (mOffset > 0) {
                                mOffset -= mLimit > 0 ? mLimit : 16;
                            }
                            updateView();
                        }
                    }
                }
        );

        startService(intent);
    }

    /**
     * Rebuilds the screen from mNicknames and mCats, on the UI thread.
     */
    public void updateView() {

        // Nothing is loaded at all: an error opens ErrorActivity, and otherwise a no-results
        // message replaces the lists.
        if (mNicknames.size() <= 0 && mCats.size() <= 0) {

            if (error) {

                Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
                startActivity(intent);

            } else {

                Runnable mRunnable = new Runnable() {
                    public void run() {
                        if (App.Config.isFlurryEnabled()) {
                            Map<String,String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("Search", term);
                            FlurryAgent.logEvent("V4: Nickname No Search Results ", flurryParams);
                        }

                        mCatTitle.setVisibility(View.GONE);
                        mCatList.setVisibility(View.GONE);
                        mFooter.setVisibility(View.GONE);
                        TextView mStatus = (TextView) findViewById(R.id.status);
                        ProgressBar mProgress = (ProgressBar) findViewById(R.id.progress);
                        mProgress.setVisibility(View.GONE);
                        mStatus.setText("No results to display at this time.");
                    }
                };

                // The caller is the main-thread receiver, so runOnUiThread runs this block at
                // once.
                runOnUiThread(mRunnable);
            }
        } else {

            Runnable mRunnable = new Runnable() {
                public void run() {
                    if (mCats.size() > 0) {
                        mCategoriesSection.setVisibility(View.VISIBLE);
                        // mCats is filled only once, so this adapter is created once and never
                        // needs a refresh.
                        if (mCatList.getAdapter() == null) {

                            mCatList.setAdapter(new CategoryListAdapter(
                                    NicknameListActivity.this,
                                    R.layout.list_item_category_even,
                                    R.id.CategoryListItemName, mCats
                            ));
                        }
                    } else {
                        mCategoriesSection.setVisibility(View.GONE);
                    }

                    if (mNicknames.size() > 0) {
                        if (App.Config.isFlurryEnabled()) {
                            Map<String, String>  flurryParams = new HashMap<String, String>();
                            flurryParams.put("Search", term);
                            FlurryAgent.logEvent("V4: Nickname Search", flurryParams);
                        }

                        TextView mStatus = (TextView) findViewById(R.id.nickEmpty);
                        mStatus.setVisibility(View.GONE);
                        mFooter.setVisibility(View.GONE);

                        // The first page creates the adapter from mNicknames; later pages append
                        // to mNicknames and only notify the existing adapter.
                        if (mNicknamesList.getAdapter() == null) {

                            mNicknamesList.setAdapter(new NicknameListAdapter(
                                    NicknameListActivity.this,
                                    R.layout.list_item_category_even,
                                    R.id.CategoryListItemName,
                                    mNicknames
                            ));
                        } else {
                                ((ArrayAdapter<CategoryInfo>)
                                        ((HeaderViewListAdapter)
                                                mNicknamesList.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                        }

                        // Keeps the row at the top where it was before the reload.
                        mNicknamesList.setSelection(mNicknamesList.getFirstVisiblePosition());
                        // Every refresh replaces the old listener with a new one; it reads the
                        // fields at each call, so it always sees the latest page.
                        mNicknamesList.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {

                            }

                            @Override
                            public void onScroll(AbsListView view,
                                                 int firstVisibleItem,
                                                 int visibleItemCount,
                                                 int totalItemCount) {

                                // When mNicknameLast equals totalItemCount, the last item,
                                // counting the footer, is on screen.
                                mNicknameLast = firstVisibleItem + visibleItemCount;
                                if (mNicknameLast != totalItemCount) mLastItem = 0;
                                // Expected item count once the latest page is fully shown: earlier
                                // pages (mOffset) plus this page (mCount) plus the footer. With 16
                                // per page, the first page gives 0 + 16 + 1 = 17.
                                int thisOffset = (mCount + mOffset);
                                thisOffset++;

                                // Loads only at the bottom, only if no load has started from this
                                // same position, and only when the list matches the expected
                                // count, so a page still in flight cannot trigger another request.
                                if (mNicknameLast == totalItemCount
                                        && mLastItem != mNicknameLast
                                        && totalItemCount == thisOffset) {

                                    // Worked through with total 40 and limit 16: at 17 items
                                    // mOffset becomes 16 and a request goes out; at 33 items it
                                    // becomes 32 and another goes out; the last page has count 8,
                                    // so at 41 items (8 + 32 + 1) mOffset becomes 48, which is not
                                    // below 40, and the footer is removed instead.
                                    int nickCount = mCount + mOffset + 1;

                                    // Steps by the server's page size, or by 16 when no limit has
                                    // arrived; the failure branch undoes the step with the same
                                    // rule.
                                    if (mLimit > 0) {
                                        mOffset += mLimit;
                                    } else {
                                        mOffset += 16;
                                    }

                                    // More rows remain beyond the new offset.
                                    if (mTotal > mOffset) {

                                        mLastItem = mNicknameLast;
                                        getNicknamesList();
                                        // Shows the loader while the request runs; updateView
                                        // hides it again when the reply arrives.
                                        mFooter.setVisibility(View.VISIBLE);

                                    } else if (mNicknamesList.getFooterViewsCount() > 0
                                            && totalItemCount == nickCount) {

                                        // Shrinking the footer hides it at once, and the removal
                                        // is posted so the list's items change only after this
                                        // scroll callback returns.
                                        ViewGroup.LayoutParams mFooterParams =
                                                mFooter.getLayoutParams();
                                        mFooterParams.height = 0;
                                        mFooterParams.width = 0;
                                        mFooter.setLayoutParams(mFooterParams);
                                        mNicknamesList.post(new Runnable() { public void run() { mNicknamesList.removeFooterView(mFooter); } });
                                    }

                                } else if (mTotal <= mOffset
                                    && mNicknamesList.getFooterViewsCount() > 0
                                    && totalItemCount == thisOffset) {

                                    // Reached when mOffset already covers every result and the
                                    // list holds exactly the latest page plus the footer, but the
                                    // load branch did not run, for example because the bottom is
                                    // not on screen; the footer is shrunk and dropped here as
                                    // well.
                                    ViewGroup.LayoutParams mFooterParams = mFooter.getLayoutParams();
                                    mFooterParams.height = 1;
                                    mFooterParams.width = 1;
                                    mFooter.setLayoutParams(mFooterParams);
                                    mNicknamesList.post(new Runnable() { public void run() { mNicknamesList.removeFooterView(mFooter); } });
                                }
                            }
                        });

                    } else {
                        // No nicknames but some categories: the nickname section shows its empty
                        // message.
                        mFooter.setVisibility(View.GONE);
                        TextView mStatus = (TextView) findViewById(R.id.nickEmpty);
                        mStatus.setVisibility(View.VISIBLE);
                    }
                    // Hidden whenever anything was found.
                    findViewById(R.id.empty).setVisibility(View.GONE);
                }
            };

            runOnUiThread(mRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the background and theme on each resume, so a setting changed on another
        // screen shows on return.
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.categoriesView);
        View rootView = wrapper.getRootView();
        int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);
        AppTheme.apply(rootView);
    }

}
