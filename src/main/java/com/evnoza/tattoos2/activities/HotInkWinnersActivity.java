/*
 * Shows contest winners in an expandable list and loads them a page at a time. Each run of winners
 * sharing a year-and-month id becomes one expanded group. onCreate builds the list, footer spinner
 * and action bar, then calls getWinnersList. That method asks TattoosApiIntentService for the page
 * at mOffset and parses the reply in a ResultReceiver. Each parsed page is grouped and appended to
 * mWinners, and updateView rebuilds the adapter over all of it and attaches a scroll listener that
 * advances mOffset and calls getWinnersList again at the bottom. mOffset, mLimit, mTotal and
 * mLastItem are shared between the reply handler and the scroll listener.
 */
package com.evnoza.tattoos2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;
import com.evnoza.tattoos2.adapters.WinnersListAdapter;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.TattooInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotInkWinnersActivity extends BaseActivity {

	ExpandableListView mWinnersList;

	
	/**
	 * The outer list has one entry per group and the inner list holds that group's winners in
	 * reply order. It grows with each page, and the adapter and child clicks both index into it.
	 */
	ArrayList<ArrayList<TattooInfo>> mWinners = new ArrayList<ArrayList<TattooInfo>>();

	
	/**
	 * mCount, mLimit and mTotal hold the values from the latest reply that carried them.
	 * mImageSize is a quarter of the screen width and is copied into every parsed winner.
	 */
	int mImageSize, mCount, mLimit, mTotal, mOtherTotal;
	/**
	 * Set on a failed or unparsable reply. updateView reads it only when no winners have loaded,
	 * to choose between the error screen and the empty message.
	 */
	boolean error = false;
	

	/**
	 * Start index of the page last requested. It is sent as the string extra o and moved by both
	 * the scroll listener and the failure rollback.
	 */
	int mOffset;
	
	
	// Footer
	View mFooter;
	
	Context mContext;
	
	/**
	 * mWinnerLast is the bottom position from the latest scroll event. mLastItem is the bottom
	 * position that last started a load, or 0 when none is recorded.
	 */
	int mWinnerLast, mLastItem = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		mOffset = 0;
		
		setContentView(R.layout.view_winners);

		mWinnersList = (ExpandableListView) findViewById(R.id.listItems);
				
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and kept hidden until a next page is being fetched. It is
        // added to the list before setAdapter, since older ListView versions accept footers only
        // before an adapter is set.
        mFooter = inflater.inflate(R.layout.footer_loader, null);
        mFooter.setVisibility(View.GONE);
        
        mWinnersList.addFooterView(mFooter);
        mWinnersList.setEmptyView(findViewById(R.id.empty));
        
		// Calculate a default image size based on screen size
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// A 1080-pixel-wide screen gives 270.
		mImageSize = outMetrics.widthPixels / 4;
		
		// Save the newly calculated default size as the max image size
		App.Settings.setMaxImageSize(mImageSize);

		// Set the background from the saved settings
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.infoListView);
		View rootView = wrapper.getRootView();
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		
		AppTheme.apply(rootView);
		
		// The two calls always take opposite values, so the home icon is either a plain button or
		// an up arrow.
		getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
		getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());

		if(getResources().getBoolean(R.bool.use_flurry_analytics)) {
			FlurryAgent.onPageView();
		}

		App.page = "HOT INK CONTEST";
		
		ActionBar bar = getSupportActionBar();
		
		ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, 
				getResources().getStringArray(R.array.action_bar_categories_array));
		mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);

		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();
		
		bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);
		
		// Get the list the first time
		getWinnersList();
	}
	
	/**
	 * Make the call to get the winners list
	 */
	public void getWinnersList() {
		// A new list per call collects only this page's groups before they are appended to
		// mWinners.
		ArrayList<ArrayList<TattooInfo>> childElements = new ArrayList<ArrayList<TattooInfo>>();
		
		// Holds every winner of this reply, in reply order, before grouping.
		ArrayList<TattooInfo> infos = new ArrayList<TattooInfo>();
		
		String offset = String.valueOf(mOffset);
		
		Intent intent = new Intent(this, TattoosApiIntentService.class);
		intent.setAction(TattoosApiIntentService.ACTION_GET_WINNERS);
		intent.putExtra("o", offset);
		// The handler delivers the result on the UI thread, where the lists and fields it
		// changes are read.
		intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (TattoosApiIntentService.SUCCESS == resultCode) {
					try {
						JSONObject response = new JSONObject(resultData.getString("response"));

						if(response.has("count")) {
							// Each of count, total and limit keeps its previous value when the
							// reply lacks it.
							mCount = response.getInt("count");
						}

						if(response.has("total")) {
							mTotal = response.getInt("total");
						}

						if(response.has("limit")) {
							mLimit = response.getInt("limit");
						}

						// A count of 0 or a missing winners array adds nothing, but updateView
						// still runs so the empty state can be shown.
						if(mCount != 0) {
							if(response.has("winners")) {
								JSONArray winnersArray = response.getJSONArray("winners");

								int length = winnersArray.length();

								for(int i = 0; i < length; i++) {
									JSONObject winnerInfo = winnersArray.getJSONObject(i);

									TattooInfo info = new TattooInfo();
									info.id = Integer.parseInt(winnerInfo.getString("id"));
									info.nickname = winnerInfo.getString("nickname");
									info.year = Integer.parseInt(winnerInfo.getString("year"));

									String type = winnerInfo.getString("type");
									// Any type other than popular maps to 2.
									info.type = type.equals("popular") ? 1 : 2;

									info.entries = Integer.parseInt(winnerInfo.getString("entries"));
									info.votes = Integer.parseInt(winnerInfo.getString("votes"));
									info.rating = Float.parseFloat(winnerInfo.getString("rating"));
									info.image = winnerInfo.getString("thumb");

									info.imageSize = mImageSize;

									info.offset = Integer.parseInt(winnerInfo.getString("offset"));

									info.numberedMonth = Integer.parseInt(winnerInfo.getString("month"));

									// Year followed by month identifies the group a winner belongs to
									String groupId = winnerInfo.getString("year") + winnerInfo.getString("month");
									info.groupId = Integer.parseInt(groupId);

									int month = Integer.parseInt(winnerInfo.getString("month"));
									// A month outside 1 to 12 matches no case and leaves
									// info.month unchanged.
									switch(month) {
									case 1:
										info.month = "January";
										break;
									case 2:
										info.month = "February";
										break;
									case 3:
										info.month = "March";
										break;
									case 4:
										info.month = "April";
										break;
									case 5:
										info.month = "May";
										break;
									case 6:
										info.month = "June";
										break;
									case 7:
										info.month = "July";
										break;
									case 8:
										info.month = "August";
										break;
									case 9:
										info.month = "September";
										break;
									case 10:
										info.month = "October";
										break;
									case 11:
										info.month = "November";
										break;
									case 12:
										info.month = "December";
										break;
									}
									infos.add(info);
								}

								// Holds the id of the run being collected, with 0 meaning no run
								// has started yet.
								int group = 0;

								ArrayList<TattooInfo> tempList = new ArrayList<TattooInfo>();

								TattooInfo tempTattoo;

								ArrayList<TattooInfo> tempGroup = null;

								int winnerCount = infos.size();

								// Split consecutive winners into groups by their group id
								for(int i = 0; i < winnerCount; i++) {
									tempTattoo = infos.get(i);

									// The last winner closes everything: if it starts a new id,
									// the pending run is flushed first, then it is added and
									// flushed. Ids A, A, B give groups [A, A] and [B], and a
									// single winner gives one group of one.
									if(i == infos.size()-1) {

										if(group != 0 && tempTattoo.groupId != group) {
											tempGroup = new ArrayList<TattooInfo>();
											tempGroup.addAll(tempList);
											tempList.clear();
											childElements.add(tempGroup);
										}

										tempList.add(tempTattoo);

										tempGroup = new ArrayList<TattooInfo>();

										tempGroup.addAll(tempList);

										tempList.clear();

										childElements.add(tempGroup);

									} else if(group == 0) {
										group = tempTattoo.groupId;

										tempList.add(tempTattoo);
									} else {
										// A changed id flushes the run collected so far and starts
										// a new run with this winner.
										if(tempTattoo.groupId != group) {
											group = tempTattoo.groupId;

											tempGroup = new ArrayList<TattooInfo>();

											tempGroup.addAll(tempList);

											tempList.clear();

											childElements.add(tempGroup);

											tempList.add(tempTattoo);
										} else {
											tempList.add(tempTattoo);
										}
									}
								}
								// Each page is grouped on its own, so a run that continues into
								// the next page becomes a separate group there.
								mWinners.addAll(childElements);
								childElements.clear();
								tempList.clear();
							}
						}
						updateView();
					} catch (JSONException e) {
						e.printStackTrace();
						error = true;
						updateView();
					}
				} else {
					error = true;
					// A later page that failed is asked for again at the next scroll to the end.
					if (mOffset > 0) {
						// With limit 16, a failed page at offset 32 steps back to 16, so the next
						// end-of-list scroll adds 16 and asks for 32 again.
						mOffset -= mLimit > 0 ? mLimit : 16;
					}
					updateView();
				}
			}
		});
		
		startService(intent);
	}
	
	/**
	 * Update the view
	 */
	public void updateView() {
		// No winners means either the error screen or the empty message, depending on error.
		if(mWinners.size() > 0) {
			Runnable mRunnable = new Runnable() {

				@Override
				public void run() {
					Context context = HotInkWinnersActivity.this;

					mFooter.setVisibility(View.GONE);					
					// The adapter is rebuilt over the whole mWinners list after every page, and
					// the listeners are attached again each time. The row at the top stays there.
					int top = mWinnersList.getFirstVisiblePosition();
					mWinnersList.setAdapter(
							new WinnersListAdapter(
									context, 
									mWinners));

					ExpandableListAdapter winnersAdapter = mWinnersList.getExpandableListAdapter();
					mWinnersList.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
							// mLastItem records the bottom position that already started a load,
							// so repeated scroll events at that same position do not request the
							// same page again. After a failed page it is forgotten once the list,
							// laid out again over its new adapter, shows rows away from its end.
							mWinnerLast = firstVisibleItem + visibleItemCount;
							if (visibleItemCount > 0 && mWinnerLast != totalItemCount && mFooter.getVisibility() != View.VISIBLE) mLastItem = 0;
							if(mWinnerLast == totalItemCount && mLastItem != mWinnerLast){
								// The offset moves forward before the total check, so it also
								// advances when no page is left. With limit 16 and total 40, loads
								// go out at 16 and 32, and reaching 48 removes the footer instead.
								if(mLimit > 0) {
									mOffset = mOffset + mLimit;
								} else {
									mOffset = mOffset + 16;
								}

								if(mTotal > mOffset) {
									mLastItem = mWinnerLast;
									getWinnersList();
									mFooter.setVisibility(View.VISIBLE);
								} else {
									if(mWinnersList.getChildCount() > 0) {
										ViewGroup.LayoutParams mFooterParams = mFooter.getLayoutParams();
										// The footer is shrunk at once and removed in a posted
										// runnable, outside this scroll callback.
										mFooterParams.height = 0;
										mFooterParams.width = 0;
										mFooter.setLayoutParams(mFooterParams);
										mWinnersList.post(new Runnable() { public void run() { mWinnersList.removeFooterView(mFooter); } });
									}
								}
							} else {
								// Reached when the bottom is not in view or was already handled.
								// If all data is loaded, the footer is removed here as well.
								if(mTotal <= mOffset) {
									if(mWinnersList.getChildCount() > 0) {
										ViewGroup.LayoutParams mFooterParams = mFooter.getLayoutParams();
										mFooterParams.height = 1;
										mFooterParams.width = 1;
										mFooter.setLayoutParams(mFooterParams);
										mWinnersList.post(new Runnable() { public void run() { mWinnersList.removeFooterView(mFooter); } });
									}
								}
							}
						}
					});

					mWinnersList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						@Override
						public boolean onChildClick(ExpandableListView parent, View v, 
								int groupPosition, int childPosition, long id) {
							// Positions map straight into mWinners because the adapter was built
							// over that same list.
							TattooInfo tattoo = mWinners.get(groupPosition).get(childPosition);

							Intent intent = new Intent(mContext, TattooActivity.class);

							intent.putExtra("lt", "winners");
							// The detail screen gets the winner's own offset and month number, not
							// the page offset.
							intent.putExtra("o", String.valueOf(tattoo.offset));
							intent.putExtra("id", String.valueOf(tattoo.id));
							intent.putExtra("month", String.valueOf(tattoo.numberedMonth));
							intent.putExtra("year", String.valueOf(tattoo.year));

							mContext.startActivity(intent);
							return true;
						}
					});

					mWinnersList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
						@Override
						public boolean onGroupClick(ExpandableListView parent, View v,
								int groupPosition, long id) {
							// Returning true consumes the tap, so the user cannot collapse a
							// group.
							return true;
						}
					});

					// Every group is expanded again because the adapter was just replaced.
					int groups = winnersAdapter.getGroupCount();
					for(int i = 0; i < groups; i++) {
						mWinnersList.expandGroup(i);
					}
					mWinnersList.setSelection(top);
				}
			};

			runOnUiThread(mRunnable);
		} else {
			if(error) {
				// Only reached when no winners have loaded. After pages have loaded, a failure
				// just rebuilds the list with what it already has.
				Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
				startActivity(intent);
			} else {
				Runnable mRunnable = new Runnable() {
					@Override
					public void run() {
						mFooter.setVisibility(View.GONE);
						
						TextView mStatus = (TextView) findViewById(R.id.status);
			    		ProgressBar mProgress = (ProgressBar) findViewById(R.id.progress);

			    		mProgress.setVisibility(View.GONE);
			    		mStatus.setText("No results to display at this time.");
					}
				};
				runOnUiThread(mRunnable);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.infoListView);

		View rootView = wrapper.getRootView();
		
		int background = App.Settings.getBackground();
		// Applied again on every resume, so a background changed in settings shows on return.
		rootView.setBackgroundResource(background);		
	}

}
