/*
 * Lists the categories of one kind, chosen by the "lt" extra ("themes" or "bodyparts" set the
 * heading), inside the action-bar drop-down shared with BaseActivity. onCreate builds the screen
 * and then asks TattoosApiIntentService for the categories. The service's reply arrives through a
 * ResultReceiver and is parsed into mCategories. updateView then chooses between showing the list,
 * opening ErrorActivity, or showing a no-results message. The background comes from App.Settings
 * and is applied again in onResume.
 */
package com.evnoza.tattoos2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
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
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.CategoryInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListActivity extends BaseActivity {
	ListView mCategoriesList;
	ArrayList<CategoryInfo> mCategories = new ArrayList<CategoryInfo>();
	Context mContext;
	String lt;

	/**
	 * Set by a failed request or an unparsable reply; updateView looks at it only when no
	 * categories were loaded.
	 */
	boolean error = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		setContentView(R.layout.view_child_categories);

		mCategoriesList = (ListView) findViewById(R.id.listOptions);
		TextView title = (TextView) findViewById(R.id.title);
		mCategoriesList.setEmptyView(findViewById(R.id.empty));

		// Callers must supply extras containing "lt"; values other than the two below leave the
		// title unchanged.
		lt = getIntent().getExtras().getString("lt");
		if (lt.equals("themes")) {
			title.setText("BY CATEGORY");
		} else if (lt.equals("bodyparts")) {
			title.setText("BY BODY PART");
		}
		
		LinearLayout categoriesLayout = (LinearLayout) findViewById(R.id.categoriesView);
		View rootView = categoriesLayout.getRootView();
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);

		AppTheme.apply(rootView);

		// The home-button click and the up arrow are set to opposite states from the same config
		// flag.
		getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
		getSupportActionBar().setDisplayHomeAsUpEnabled(
				App.Config.isUpEnabled());

		if (getResources().getBoolean(R.bool.use_flurry_analytics))
			FlurryAgent.onPageView();

		App.page = "TATTOOS";		

		// Set up the drop-down
		ActionBar bar = getSupportActionBar();

		ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(
				this, getResources().getStringArray(
						R.array.action_bar_categories_array));

		// Specify a SpinnerAdapter to populate the dropdown list.

		mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
		
		// List mode must be set for the drop-down to appear; BaseActivity's listener ignores the
		// first callback, which comes when this list is installed.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		// Set up the dropdown list navigation in the action bar.
		ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();
		
		bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);

		getCategoriesList();
	}

	public void getCategoriesList() {
		final ArrayList<CategoryInfo> categoriesTemp = new ArrayList<CategoryInfo>();

		Intent intent = new Intent(this, TattoosApiIntentService.class);
		intent.setAction(TattoosApiIntentService.ACTION_GET_CATEGORIES);
		intent.putExtra("lt", lt);
		// The Handler is created on the thread running onCreate, so onReceiveResult runs there as
		// well.
		intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK,
				new ResultReceiver(new Handler()) {
					@Override
					protected void onReceiveResult(int resultCode,
							Bundle resultData) {
						if (TattoosApiIntentService.SUCCESS == resultCode) {
							try {
								JSONObject json = new JSONObject(resultData
										.getString("response"));

								if (json.has("categories")) {
									JSONArray jsonArray = json
											.getJSONArray("categories");

									for (int i = 0, length = jsonArray.length(); i < length; i++) {
										JSONObject category = jsonArray
												.getJSONObject(i);

										CategoryInfo info = new CategoryInfo();
										// Each entry needs "id", "name" and "count". For example,
										// {"id":"7","name":"Tribal","count":"12"} becomes id 7,
										// name "Tribal" and count "12 images", with type set to
										// this screen's lt.
										info.id = Integer.parseInt(category.getString("id"));
										info.name = category.getString("name");
										info.count = category.getString("count") + " images";
										info.type = lt;

										categoriesTemp.add(info);
									}

									// Results are appended to whatever mCategories already holds
									// rather than replacing it.
									mCategories.addAll(categoriesTemp);
									categoriesTemp.clear();
								}
								
								// A reply without "categories" reaches updateView with an empty
								// list and no error, which shows the no-results message.
								updateView();
							} catch (JSONException e) {
								e.printStackTrace();
								
								error = true;
								updateView();
							}
						} else {
							error = true;
							updateView();
						}
					}
				});

		startService(intent);
	}
	
	public void updateView() {
		Runnable mRunnable;
		
		// A non-empty list wins even when error is set; ErrorActivity opens only when nothing was
		// loaded.
		if (mCategories.size() > 0) {
			mRunnable = new Runnable() {
				public void run() {
					Context mContext = CategoryListActivity.this;
					
					mCategoriesList.setAdapter(new CategoryListAdapter(mContext,
							R.layout.list_item_category_even,
							R.id.CategoryListItemName,
							mCategories));
				}
			};
			
			runOnUiThread(mRunnable);
		} else if (error) {
			Intent intent = new Intent(getApplicationContext(),
					ErrorActivity.class);
			startActivity(intent);
		} else {
			mRunnable = new Runnable() {
				public void run() {
					TextView mStatus = (TextView) findViewById(R.id.status);
					ProgressBar progress = (ProgressBar) findViewById(R.id.progress);

					progress.setVisibility(View.GONE);
					mStatus.setText("No results to display at this time.");
				}
			};
			
			runOnUiThread(mRunnable);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Repeated here so that a background changed while the user was away shows when the screen
		// returns.
		LinearLayout categoriesLayout = (LinearLayout) findViewById(R.id.categoriesView);
		View rootView = categoriesLayout.getRootView();
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
	}
}
