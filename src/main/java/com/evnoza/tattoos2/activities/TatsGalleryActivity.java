/*
 * Shows a grid of tattoo thumbnails that TattoosApiIntentService fetches one page at a time; for
 * the "favorites" list type, the ids to fetch come from the local tattoos_udata table. onCreate
 * sizes the columns to a quarter of the screen width, then calls getFavorites or getTattoos, and
 * getFavorites turns the stored ids into a dash-separated string before calling getTattoos.
 * getTattoos sends the current offset and the intent's filter extras to the service, and its
 * ResultReceiver appends the parsed items to mTattoos and calls updateView. updateView binds that
 * shared list to the adapter, and its scroll listener advances mOffset and calls getTattoos again
 * whenever the last row comes into view. lock starts true and is cleared by updateView, and
 * onResume reloads favorites only once it is clear.
 */
package com.evnoza.tattoos2.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.BaseColumns;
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
import com.evnoza.tattoos2.adapters.TattoosAdapter;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.TattooGalleryInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TatsGalleryActivity extends BaseActivity {
	Context mContext;
	/**
	 * The database handle is taken when the field is initialized, before onCreate runs.
	 */
	SQLiteDatabase db = App.getDatabase();
	GridView mTattoosList;
	LinearLayout mFooter;
	/**
	 * The list that backs the adapter: the result receiver appends to it and a favorites reload in
	 * onResume clears it.
	 */
	ArrayList<TattooGalleryInfo> mTattoos = new ArrayList<TattooGalleryInfo>();

	/**
	 * error marks the latest request as failed, and lock stays true from the start of a favorites
	 * load until its result has been shown.
	 */
	boolean lock = true, error = false;
	
	/**
	 * mOffset is where the next requested page starts, mLimit is the page size from the server,
	 * mCount is the item count of the last response and mTotal is the number available;
	 * mTattoosLast is one past the last visible position.
	 */
	int mOffset, mLimit, mCount, mTotal, mOtherTotal, mTattoosLast;
	/**
	 * mLastItem holds the end position that last triggered a page request; mImageSize is the side
	 * of a square cell in pixels.
	 */
	int mLastItem = 0, mImageSize;
	
	String lt, mTitle, mFavorites;
	
	Bundle mParams;
	ArrayAdapter<TattooGalleryInfo> tattooAdapter = null;
	private AdView bannerAdView;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    
	    mContext = this;
	    mOffset = 0;
    	// The activity must be started with extras, because they are read here and again on every
    	// request; lt itself may be absent.
    	mParams = getIntent().getExtras();
    	lt = mParams.getString("lt");
    	
        setContentView(R.layout.view_grid_layout);
        
        mTattoosList = (GridView) findViewById(R.id.listOptions);
        mTattoosList.setEmptyView(findViewById(R.id.empty));
        mFooter = (LinearLayout) findViewById(R.id.footer);

        Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);		
		// A screen 1080 px wide gives 270 px columns and 270 px thumbnails, and the same value is
		// saved in settings as the maximum image size.
		mImageSize = (outMetrics.widthPixels / 4);
		
		mTattoosList.setColumnWidth(mImageSize);
		App.Settings.setMaxImageSize(mImageSize);
		
		RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.tattoosView);
		View rootView = wrapper.getRootView();
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		
		// Apply App Theme
		AppTheme.apply(rootView);

		// ActionBar/App Branding
		getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
		getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());
		
		if (getResources().getBoolean(R.bool.use_flurry_analytics)) {
	    	FlurryAgent.onPageView();
		}

		App.page = "TATTOOS";
    	ActionBar bar = getSupportActionBar();
		ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, getResources().getStringArray(R.array.action_bar_categories_array));
		mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener(); 
		bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);
        
        if (lt != null && lt.equals("favorites")) {
        	getFavorites();
        } else {
        	getTattoos();
        }
		// initialize banner ad
		bannerAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		bannerAdView.loadAd(adRequest);
    }
	
	@Override
	protected void onPause() {
		if (bannerAdView != null) {
			if (Build.VERSION.SDK_INT > 8) {
				bannerAdView.pause();
			}
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bannerAdView != null) {
			if (Build.VERSION.SDK_INT > 8) {
				bannerAdView.destroy();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onResume()
	{
	    super.onResume();

		RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.tattoosView);
		View rootView = wrapper.getRootView();
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		
		// Reload favorites, they may have changed while away
        if (lt != null && lt.equals("favorites") && !lock) {
        	// All paging state is reset so the reload starts at offset 0 with an empty list, and
        	// setting lock first stops a second resume from starting another reload before the
        	// result arrives.
        	lock = true;
        	mTattoos.clear();
        	mOffset = 0;
        	mCount = 0;
        	mTotal = 0;
        	mOtherTotal = 0;
        	mTattoosLast = 0;
        	mLastItem = 0;
        	// Cleared so that a reload finding no favorites does not send the previous id list.
        	mFavorites = null;
        	getFavorites();
        }

		if (bannerAdView != null) {
			if (Build.VERSION.SDK_INT > 8) {
				bannerAdView.resume();
			}
		}
	}
	
	public void getFavorites() {
        
		// A reload forgets an earlier failure, also when no favorites are left to load.
		error = false;
		// Favorites are listed newest first by order_id.
		String sql = "SELECT _id FROM tattoos_udata WHERE favorite = 1 ORDER BY order_id  DESC ";

		Cursor cursorUserData = db.rawQuery(sql, null);
        if (cursorUserData != null) {
        	if (cursorUserData.getCount() > 0) {
        		cursorUserData.moveToFirst();

				int columnIndexId = cursorUserData.getColumnIndexOrThrow(BaseColumns._ID);
				StringBuilder favoritesList = new StringBuilder();
				
				// Dash-separated list of favorite ids
	    		do {
	    			// For favorite ids 7 and 3 this builds "7-3-", including the trailing dash.
	    			favoritesList.append(cursorUserData.getInt(columnIndexId)).append("-");
				} while (cursorUserData.moveToNext());

	    		if (favoritesList.length() > 0) {
	    			mFavorites = favoritesList.toString();
	    			getTattoos();
	    		} else {
	    			updateView();
	    		}
        	} else {
        		// With no favorites stored, updateView finds the list empty and shows the
        		// no-results message.
        		updateView();
        	}
        	
        	// The cursor is closed only after getTattoos has started the service, whose request
        	// runs independently of the cursor.
        	cursorUserData.close();
        } else {
        	updateView();
        }
	}
	
	public void getTattoos() {
		error = false;
		final ArrayList<TattooGalleryInfo> infos = new ArrayList<TattooGalleryInfo>();
        String offset = String.valueOf(mOffset);
        
        final String cid = mParams.getString("c");
        final String uid = mParams.getString("uid");
        final String term = mParams.getString("term");
        // Favorites send the id string built from the database; every other list type takes its
        // ids from the intent.
        final String ids = (lt != null && lt.equals("favorites")) ? mFavorites : mParams.getString("ids");
        final String month = mParams.getString("month");
        final String year = mParams.getString("year");
        
        Intent intent = new Intent(this, TattoosApiIntentService.class);
        intent.setAction(TattoosApiIntentService.ACTION_GET_TATTOOS);
    	intent.putExtra("o", offset);
        intent.putExtra("lt", lt);
        
        if (cid != null) {
        	intent.putExtra("cid", cid);
        }

        // uid is sent only for nickname lists and takes priority over the search term.
        if (lt != null && lt.equals("nickname")) {
        	if (uid != null) {
        		intent.putExtra("uid", uid);
        	} else if (term != null) {
	        	intent.putExtra("t", term);
        	}
        }
        
        if (ids != null) {
        	intent.putExtra("ids", ids);
        }
        
        if (month != null) {
        	intent.putExtra("month", month);
        }
        
        if (year != null) {
        	intent.putExtra("year", year);
        }
        

		// The handler delivers the result on the UI thread, where the lists and fields it
		// changes are read.
		intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (TattoosApiIntentService.SUCCESS == resultCode && resultData != null) {
					try {
						// Malformed response text ends up in the JSONException branch below.
						JSONObject json = new JSONObject(resultData.getString("response"));
						
						if (json.has("title")) {
							mTitle = json.getString("title");
						}
						
						// A key missing from the response leaves the field at its value from an
						// earlier page, so mLimit carries over between pages.
						if (json.has("count")) {
							mCount = json.getInt("count");
						}
						
						if (json.has("total")) {
							mTotal = json.getInt("total");
						}
						
						if (json.has("limit")) {
							mLimit = json.getInt("limit");
						}

						// A count of zero skips parsing even when a tattoos array is present.
						if (mCount != 0 && json.has("tattoos")) {
			        		TattooGalleryInfo tattoo = null;
			        		
			        		JSONArray jsonArray = json.getJSONArray("tattoos");
			        		
			        		int j = jsonArray.length();
			        		JSONObject cur;
			        		
			        		for (int i = 0; i < j; i++) {
								cur = jsonArray.getJSONObject(i);
								tattoo = new TattooGalleryInfo();
								tattoo.id = Integer.parseInt(cur.getString("id"));
								tattoo.offset = Integer.parseInt(cur.getString("offset"));
								tattoo.thumb = cur.getString("thumb");
								tattoo.listType = lt;
								// Cells are square, with both sides set to the column width from
								// onCreate.
								tattoo.width = mImageSize;
								tattoo.height = mImageSize;
								
								// Each item keeps the filters that were used to fetch it.
								if (cid != null) {
									tattoo.cid = cid;
				        		}
				        		
				        		if (uid != null) {
				        			tattoo.uid = uid;
				        		}
				        		
				        		if (term != null) {
				        			tattoo.term = term;
				        		}
				        		
				        		if (ids != null) {
				        			tattoo.ids = ids;
				        		}
				        		
				        		if (month != null) {
				        			tattoo.month = month;
				        		}
				        		
				        		if (year != null) {
				        			tattoo.year = year;
				        		}
				        		
				        		infos.add(tattoo);
							}

		        			// Items are collected first and appended in one call, so a parse
		        			// failure partway through adds nothing from this page.
		        			mTattoos.addAll(infos);
		        			infos.clear();
			        	}

						updateView();
					} catch (JSONException e) {
						// updateView opens ErrorActivity only when the grid is empty, so a failed
						// later page keeps the items already shown.
						error = true;
						e.printStackTrace();
						updateView();
					}
				} else {
					error = true;
					// A later page that failed is asked for again at the next scroll to the end.
					if (mOffset > 0) {
						// With a limit of 20, a failed page at offset 40 moves mOffset back to 20,
						// and the next scroll to the end adds 20 again to request 40.
						mOffset -= mLimit > 0 ? mLimit : 16;
					}
					updateView();
				}
            }
        });
		
        startService(intent);
	}
	
	public void updateView() {
		// The lock is released after every result, whether it succeeded or failed.
		lock = false;

    	if (mTattoos.size() > 0) {
    		// The receiver's handler already delivers on the UI thread, so runOnUiThread runs this
    		// block straight away.
    		Runnable mRunnable = new Runnable() {
        		@Override
    			public void run() {
    				Context appContext = mContext;

    				mFooter.setVisibility(View.GONE);
					
    				// The adapter is created once over the shared list, and later pages only
    				// notify it of the change.
    				if (tattooAdapter == null) {
    					tattooAdapter = new TattoosAdapter(appContext, R.layout.list_item_gallery, R.id.text, mTattoos);
    					mTattoosList.setAdapter(tattooAdapter);
    				} else {
    					tattooAdapter.notifyDataSetChanged();
    				}
    				
    				// Load the next page when the end of the grid is reached
    				mTattoosList.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
							
						}
						
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
							// mTattoosLast equals totalItemCount exactly when the last row is
							// visible.
							mTattoosLast = firstVisibleItem + visibleItemCount;
							// Leaving the end while no page is loading clears mLastItem, which
							// allows a new request the next time the end is reached.
							if (mTattoosLast != totalItemCount && mFooter.getVisibility() != View.VISIBLE) mLastItem = 0;
							
							// Fires when the last row is visible. mLastItem stops a repeat request
							// for the same end position while the next page is loading, and after
							// a failed page until the grid leaves its end.
							if (mTattoosLast == totalItemCount && mLastItem != mTattoosLast) {
								
								// With a limit of 16 and a total of 40, the scroll requests
								// offsets 16 and 32; at 48 nothing is requested and the footer is
								// hidden.
								if (mLimit > 0) {
									mOffset += mLimit;
								} else {
									mOffset += 16;
								}
								
								if (mTotal > mOffset) {
									mLastItem = mTattoosLast;
									getTattoos();
									
									// The footer stays visible as a loading indicator until the
									// next updateView hides it.
									mFooter.setVisibility(View.VISIBLE);
								} else {
									// The footer is hidden only once the grid has laid out at
									// least one child.
									if (mTattoosList.getChildCount() > 0) {
										mFooter.setVisibility(View.GONE);
									}
								}
							} else if (mTotal <= mOffset) {
								if (mTattoosList.getChildCount() > 0) {
									mFooter.setVisibility(View.GONE);
								}
							}
						}
					});
    				

    				TextView title = (TextView) findViewById(R.id.title);

    				if (mTitle != null && mTitle.length() > 0) {
        				title.setText(mTitle + " (" + mTotal + " IMAGES)");
    				} else {
    					// Nickname lists without a title from the server use the title passed in
    					// the intent.
    					if (lt.equals("nickname")) {
    						title.setText(mParams.getString("title") + " (" + mTotal + " IMAGES)");
    					} else {
    						title.setText("TATTOOS (" + mTotal + " IMAGES)");
    					}
    				}
    				
    				// The analytics event is logged on every updateView call that has items, so it
    				// is logged once for each loaded page.
    				if (lt.equals("themes")) {
        				if (App.Config.isFlurryEnabled()) {
        					Map<String, String> flurryParams = new HashMap<String, String>();
        					flurryParams.put("Type", "Category/Theme");
        					flurryParams.put("Name", mTitle);
        					
        					FlurryAgent.logEvent("V4: Category/Body Part Selected", flurryParams);
        				}
    				} else if (lt.equals("bodyparts")) {
        				if (App.Config.isFlurryEnabled()) {
        					Map<String, String> flurryParams = new HashMap<String, String>();
        					flurryParams.put("Type", "Body Part");
        					flurryParams.put("Name", mTitle);
        					
        					FlurryAgent.logEvent("V4: Category/Body Part Selected", flurryParams);
        				}
    				}
    			}
    		};
    		
    		runOnUiThread(mRunnable);
    	} else if (error) {
			Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
			startActivity(intent);
    	} else {
			Runnable mRunnable = new Runnable() {
	    		@Override
				public void run() {
					mFooter.setVisibility(View.GONE);

		    		// For an empty list, the progress bar is hidden and a no-results message is
		    		// shown in its place.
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
