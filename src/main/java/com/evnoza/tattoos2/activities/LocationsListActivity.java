/*
 * Shows a paged list of tattoo parlors and studios that match search criteria taken from the
 * launching intent's extras. onCreate builds the list with a hidden loading footer and calls
 * getData. getData loads the user's own ratings from the local locations_udata table, then asks
 * TattoosApiIntentService for the first page. The result receiver parses the JSON into mLocations
 * and hands off to updateView, which binds or refreshes the adapter. updateView also installs a
 * scroll listener that requests the next page, moving mOffset forward, when the last row comes
 * into view. On each later resume, updateLocation refetches the rating and votes of rows marked
 * selected.
 */
package com.evnoza.tattoos2.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import com.evnoza.tattoos2.adapters.LocationsListAdapter;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.LocationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsListActivity extends BaseActivity {
	Context mContext;
	
	/**
	 * Loading row appended below the list; it is shown while a further page is being fetched and
	 * removed once every page is in.
	 */
	View mFooter;
	/**
	 * Search criteria from the launching intent; when it is null no network request is made and
	 * the empty state is shown.
	 */
	Bundle mParams;
	
	ListView mLocationsList;
	
	SQLiteDatabase db = App.getDatabase();
	ArrayList<LocationInfo> mLocations = new ArrayList<LocationInfo>();
	/**
	 * User ratings read once from locations_udata in getData; each entry carries only id and
	 * userRating and is matched by id against server rows.
	 */
	ArrayList<LocationInfo> mUserData = new ArrayList<LocationInfo>();
	
	/**
	 * True until updateView first runs; onResume skips refreshing rows while it is set.
	 */
	boolean lock = true;
	/**
	 * Set by any failed or unparsable response; it only matters when no rows have loaded, choosing
	 * ErrorActivity over the no-results message.
	 */
	boolean error = false;
	
	/**
	 * Value of mLocationLast when the last page request was made; it blocks a second request while
	 * the list stays at that end and is reset to 0 once the end leaves view.
	 */
	int mLastItem = 0;

	/**
	 * Server offset of the most recently requested page, sent as "o"; mOffset + mCount is the
	 * number of rows loaded.
	 */
	int mOffset;
	/**
	 * Row count of the latest page, total matches and page size as last reported by the server;
	 * each keeps its old value when a response omits it, and a limit of 0 means the fallback step
	 * of 16 is used.
	 */
	int mCount;
    int mTotal;
    int mOtherTotal;
    int mLimit;
    
    int mLocationLast;
    
    /**
     * Lets the search be logged to Flurry once per activity rather than once per page.
     */
    boolean mLogAction = true;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mOffset = 0;
        mLimit = 0;
        mParams = getIntent().getExtras();
        setContentView(R.layout.activity_locations_list);
        mLocationsList = (ListView) findViewById(R.id.listItems);
        mLocationsList.setEmptyView(findViewById(R.id.empty));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
        // The footer is added before setAdapter, so the ListView wraps the adapter in a
        // HeaderViewListAdapter; the notify calls below unwrap it for that reason.
        mFooter = inflater.inflate(R.layout.footer_loader, null);
        mFooter.setVisibility(View.GONE);
        mLocationsList.addFooterView(mFooter);
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.infoListView);
        View rootView = wrapper.getRootView();
        int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);
        AppTheme.apply(rootView);
        // Home button and up arrow take opposite values of the same config flag.
        getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
		getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());
        if (getResources().getBoolean(R.bool.use_flurry_analytics)) {
    		FlurryAgent.onPageView();
    	}
        App.page = "PARLORS/STUDIOS";
        ActionBar bar = getSupportActionBar();
        ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, getResources().getStringArray(R.array.action_bar_categories_array));
        mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();
        bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);
        // Starts loading; rows appear later, when the service result arrives.
        getData();
	}
	
	/**
	 * Reads every stored rating before any server page is requested, so that getLocationsList can
	 * attach the user's rating to each row while parsing.
	 */
	public void getData() {
		//Cursor for User Data
		String sql = "SELECT _id, rating FROM locations_udata ORDER BY _id  ASC ";
        Cursor cursorUserData = db.rawQuery(sql, null);
        
    	if (cursorUserData != null) {
			if (cursorUserData.getCount() > 0) {
    			cursorUserData.moveToFirst();
    			int columnIndexId = cursorUserData.getColumnIndexOrThrow("_id");
    			int columnIndexRating = cursorUserData.getColumnIndexOrThrow("rating");
    			do {
    				LocationInfo userData = new LocationInfo();
    				userData.id = cursorUserData.getInt(columnIndexId);
    				// The rating is stored as a double and narrowed to float through its string
    				// form.
    				userData.userRating = Float.parseFloat(String.valueOf(cursorUserData.getDouble(columnIndexRating)));
        			mUserData.add(userData);
    			} while(cursorUserData.moveToNext());
    		}
			cursorUserData.close();
    	}
		// if "params" then "getLocationsList()" that will make a network call
		// else "updateView()" that just sets-up the view
        if (mParams != null) {
        	getLocationsList();
        } else {
        	updateView();
        }
	}
	
	/**
	 * Requests one page starting at mOffset, with only the search extras that are present. Each
	 * successful page is appended to mLocations, so a repeated request for the same offset would
	 * add its rows twice; the scroll listener's mLastItem check is what holds back a second call
	 * from the same end.
	 */
	public void getLocationsList() {
		// Holds the page being parsed; if parsing throws partway, the rows parsed so far are
		// dropped, because addAll only runs after the loop.
		ArrayList<LocationInfo> infos = new ArrayList<LocationInfo>();
		String offset = String.valueOf(mOffset);
		String city = mParams.getString("city");
		String state = mParams.getString("state");
		String zip = mParams.getString("zip");
		String lat = mParams.getString("lat");
		String lng = mParams.getString("lng");
		String lids = mParams.getString("lids");
		String term = mParams.getString("term");
		Intent intent = new Intent(this, TattoosApiIntentService.class);
		intent.setAction(TattoosApiIntentService.ACTION_GET_LOCATIONS);
		intent.putExtra("o", offset);
		if (city != null) {
			intent.putExtra("city", city);
		}
		if (state != null) {
			intent.putExtra("state", state);
		}
		if (zip != null) {
			intent.putExtra("zip", zip);
		}
		if (lat != null) {
			intent.putExtra("lat", lat);
		}
		if (lng != null) {
			intent.putExtra("lng", lng);
		}
		if (lids != null) {
			intent.putExtra("lids", lids);
		}
		if (term != null) {
			intent.putExtra("term", term);
		}
		intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
			// The handler delivers the result on the UI thread, where the lists and fields it
			// changes are read.
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (TattoosApiIntentService.SUCCESS == resultCode) {
					try {
						JSONObject json = new JSONObject(resultData.getString("response"));
						if (json.has("count")) {
							mCount = json.getInt("count");
						}
						if (json.has("total")) {
							mTotal = json.getInt("total");
						}
						if (json.has("limit")) {
							mLimit = json.getInt("limit");
						}
						// A page with a zero count or total adds nothing, but updateView still
						// runs and shows the no-results message if the list is still empty.
						if (mCount != 0 && mTotal != 0 && json.has("locations")) {
							JSONArray jsonArray = json.getJSONArray("locations");
							for (int i=0, j=jsonArray.length(); i<j; i++) {
								JSONObject location = jsonArray.getJSONObject(i);
								LocationInfo info = new LocationInfo();
								// Linear scan of the user's ratings for each row, where the first
								// id match wins; when mUserData is empty the rating is set to 0
								// explicitly.
								if (mUserData.size() != 0) {
									for (int k=0, l=mUserData.size(); k<l; k++) {
										if (mUserData.get(k).id == Long.parseLong(location.getString("id"))) {
											info.userRating = mUserData.get(k).userRating;
											break;
										}
									}
								} else {
									info.userRating = 0;
								}
								info.id = Integer.parseInt(location.getString("id"));
								info.name = location.getString("name");
								info.street = location.getString("street");
								info.city = location.getString("city");
								info.state = location.getString("state");
								info.zipcode = location.getString("zip");
								// A JSON null distance leaves the field unchanged.
								if (!location.isNull("distance"))info.distance = location.getString("distance");
								// Numeric fields arrive as strings; a malformed one throws
								// NumberFormatException, which is handled below like a JSON error.
								info.rating = Float.parseFloat(location.getString("rating"));
								info.votes = Integer.parseInt(location.getString("votes"));
								infos.add(info);
							}
							mLocations.addAll(infos);
							infos.clear();
						}
						updateView();
					} catch (JSONException | NumberFormatException e) {
						error = true;
						e.printStackTrace();
						updateView();
					}
				} else {
					error = true;
					// A later page that failed is asked for again at the next scroll to the end;
					// mLastItem keeps the end it was asked from until the list leaves it.
					if (mOffset > 0) {
						// With limit 16 and offset 32, a failed third page steps back to 16, so
						// totalItemCount again equals 1 + 16 + 16 and the next scroll to the end
						// retries offset 32.
						mOffset -= mLimit > 0 ? mLimit : 16;
					}
					updateView();
				}
			}
		});
		startService(intent);
	}
	
	/**
	 * Clears lock, then posts all view work through runOnUiThread. It picks one of three outcomes:
	 * show the rows, open ErrorActivity when there are no rows and an error, or show the
	 * no-results message when there are no rows and no error.
	 */
	public void updateView() {
		lock = false;
		if (mLocations.size() > 0) {
			Runnable mRunnable = new Runnable() {
				@Override
				public void run() {
					if (App.Config.isFlurryEnabled() && mLogAction) {
						mLogAction = false;
						StringBuilder search = new StringBuilder();
						if (mParams.getString("city") != null) {
							search.append("City: " + mParams.getString("city") + " ");
						}
						if (mParams.getString("state") != null) {
							search.append("State: " + mParams.getString("state") + " ");
						}
						if (mParams.getString("zip") != null) {
							search.append("Zip: " + mParams.getString("zip") + " ");
						}
						if (mParams.getString("lat") != null) {
							search.append("Latitude: " + mParams.getString("lat") + " ");
						}
						if (mParams.getString("lng") != null) {
							search.append("Longitude: " + mParams.getString("lng") + " ");
						}
						if (mParams.getString("lids") != null) {
							search.append("Location Id List: " + mParams.getString("lids") + " ");
						}
						if (mParams.getString("term") != null) {
							search.append("Search Term: " + mParams.getString("term") + " ");
						}
						Map<String, String> flurryParams = new HashMap<String, String>();
						flurryParams.put("Search", search.toString());
						FlurryAgent.logEvent("V4: Location Search", flurryParams);
					}
					Context appContext = LocationsListActivity.this;
					mFooter.setVisibility(View.GONE);
					// The first call creates the adapter over mLocations itself, so later pages
					// only need a notify; getAdapter returns the footer wrapper, hence the
					// unwrapping.
					if (mLocationsList.getAdapter() == null) {
						mLocationsList.setAdapter(new LocationsListAdapter (appContext, R.layout.list_item_locations, R.id.locationName, mLocations));
					} else {
						((ArrayAdapter)((HeaderViewListAdapter)mLocationsList.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
					}
					// Keeps the row at the top where it was, so appending a page doesn't move the
					// list.
					mLocationsList.setSelection(mLocationsList.getFirstVisiblePosition());
					// A new listener replaces the old one on every update, and it reads the fields
					// at scroll time, so the latest page's values drive it.
					mLocationsList.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
							mLocationLast = firstVisibleItem + visibleItemCount;
							if (mLocationLast != totalItemCount) mLastItem = 0;
							// thisOffset is the rows loaded plus the footer; totalItemCount equals
							// it only while the footer is attached and the last requested page has
							// been added.
							int thisOffset = 1;
							thisOffset += mCount + mOffset;
					        // Example with limit 16 and total 40: the first page gives 16 rows +
					        // footer = 17 = 1 + 16 + 0, so reaching the end moves mOffset to 16
					        // and fetches. The second page gives 33 and moves to 32. The third
					        // returns 8 rows, 41 = 1 + 8 + 32, and the step to 48 passes the
					        // total, so the footer is removed instead.
					        if (mLocationLast == totalItemCount && mLastItem != mLocationLast && totalItemCount == thisOffset) { 
					        	thisOffset = mCount + mOffset + 1;
					        	if (mLimit > 0) {
					        		mOffset += mLimit;
					        	} else {
					        		mOffset += 16;
					        	}
					        	// Fetches only while the server total exceeds the new offset;
					        	// otherwise every row is already in.
					        	if (mTotal > mOffset) {
					        		mLastItem = mLocationLast;
					        		getLocationsList();
						        	mFooter.setVisibility(View.VISIBLE);
					        	} else if (mLocationsList.getFooterViewsCount() > 0 && totalItemCount == thisOffset) {
									// Shrinking the footer hides it at once, while
									// removeFooterView is posted to run after the current scroll
									// callback.
									ViewGroup.LayoutParams mFooterParams = mFooter.getLayoutParams();
									mFooterParams.height = 0;
									mFooterParams.width = 0;
									mFooter.setLayoutParams(mFooterParams);
					        		mLocationsList.post(new Runnable() { public void run() { mLocationsList.removeFooterView(mFooter); } });
					        	}
					        } else if (mTotal <= mOffset && mLocationsList.getFooterViewsCount() > 0 && totalItemCount == thisOffset) {
								ViewGroup.LayoutParams mFooterParams = mFooter.getLayoutParams();
								mFooterParams.height = 1;
								mFooterParams.width = 1;
								mFooter.setLayoutParams(mFooterParams);
				        		mLocationsList.post(new Runnable() { public void run() { mLocationsList.removeFooterView(mFooter); } });
					        }
						}
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) { }
						
					});
					// Row for adding a missing studio; a user id of 0 is treated as having no
					// account and gets a prompt to create one.
					View missingLocation = (View) findViewById(R.id.missingLocation);
					missingLocation.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (App.Settings.getUserId() == 0) {
								AlertDialog.Builder notFoundBuilder = new AlertDialog.Builder(LocationsListActivity.this);
								notFoundBuilder.setTitle("Action Required");
								notFoundBuilder.setIcon(R.drawable.ic_launcher);
								notFoundBuilder.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Intent intent = new Intent(LocationsListActivity.this, CreateAccountActivity.class);
										startActivity(intent);
									}
								});
								notFoundBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
								        dialog.dismiss();
								   }
								});
								notFoundBuilder.setMessage("You must have a user account to add a parolor/studio. Please create an account.");
								notFoundBuilder.show();
							} else {
								Intent intent = new Intent(LocationsListActivity.this, LocationAddActivity.class);
								startActivity(intent);
							}
						}
					});
				}
			};
			runOnUiThread(mRunnable);
		} else {
			// ErrorActivity is opened only when nothing has loaded; a failure after rows exist
			// leaves them on screen.
			if (error) {
				Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
				startActivity(intent);
			} else {
				Runnable mRunnable = new Runnable() {
					@Override
					public void run() {
						// The mParams check is needed because getData reaches this path directly
						// when no extras were passed.
						if (App.Config.isFlurryEnabled() && mParams != null) {
							StringBuilder search = new StringBuilder();
							if (mParams.getString("city") != null) {
								search.append("City: " + mParams.getString("city") + " ");
							}
							if (mParams.getString("state") != null) {
								search.append("State: " + mParams.getString("state") + " ");
							}
							if (mParams.getString("zip") != null) {
								search.append("Zip: " + mParams.getString("zip") + " ");
							}
							if (mParams.getString("lat") != null) {
								search.append("Latitude: " + mParams.getString("lat") + " ");
							}
							if (mParams.getString("lng") != null) {
								search.append("Longitude: " + mParams.getString("lng") + " ");
							}
							if (mParams.getString("lids") != null) {
								search.append("Location Id List: " + mParams.getString("lids") + " ");
							}
							if (mParams.getString("term") != null) {
								search.append("Search Term: " + mParams.getString("term") + " ");
							}
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("Search", search.toString());
							FlurryAgent.logEvent("V4: Location No Search Results ", flurryParams);
						}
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
	
	/**
	 * Refreshes each row marked selected: first its user rating from the local table, then its
	 * public rating and votes via ACTION_GET_LOCATION, with one request per selected row. selected
	 * is cleared only on a successful reply, so a failed refresh is tried again at the next
	 * resume.
	 */
	public void updateLocation() {
		for (int i=0, j=mLocations.size(); i<j; i++) {
			if (mLocations.get(i).selected == 1) {
				String id = String.valueOf(mLocations.get(i).id);
				// index is captured so that the reply updates the row the request was started for;
				// this assumes mLocations keeps its order between request and reply.
				final int index = i;
				// If location then replace user rating with "new" value
				String sql = "SELECT rating FROM locations_udata WHERE _id = " + id;
				Cursor cursorUserData = db.rawQuery(sql, null);
				if (cursorUserData != null) {
					if (cursorUserData.getCount() > 0) {
		    			cursorUserData.moveToFirst();
		    			int columnIndexRating = cursorUserData.getColumnIndexOrThrow("rating");
		    			do {
		    				LocationInfo info = mLocations.get(index);
		    				info.userRating = Float.parseFloat(String.valueOf(cursorUserData.getDouble(columnIndexRating)));
		    			} while(cursorUserData.moveToNext());
		    		}
					cursorUserData.close();
		    	}
				Intent intent = new Intent(this, TattoosApiIntentService.class);
				intent.setAction(TattoosApiIntentService.ACTION_GET_LOCATION);
				intent.putExtra("id", id);
				intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						if (TattoosApiIntentService.SUCCESS == resultCode) {
							try {
								JSONObject json = new JSONObject(resultData.getString("response"));
								if (json.has("location")) {
									JSONObject location = json.getJSONObject("location");
									LocationInfo info = mLocations.get(index);
									info.rating = Float.parseFloat(location.getString("rating"));
									info.votes = Integer.parseInt(location.getString("votes"));
									info.selected = 0;
									// Skips notifying when no adapter has been set yet.
									if (mLocationsList.getAdapter() != null) notifyAdapter();
								}
							} catch (JSONException | NumberFormatException e) {
								e.printStackTrace();
								error = true;
							}
						} else {
							error = true;
						}
					}
				});
				startService(intent);
			}
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
    	// The background is reapplied on every resume, so a changed setting shows on return.
    	LinearLayout wrapper = (LinearLayout) findViewById(R.id.infoListView);
		View rootView = wrapper.getRootView();
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		// lock holds off a refresh until the first page has loaded; after that, every resume
		// refreshes the rows the user opened.
		if (lock == false) {
			updateLocation();
		}
    }
	
	/**
	 * The adapter must already be set, and the cast assumes the footer wrapper created because of
	 * onCreate's addFooterView.
	 */
	public void notifyAdapter() {
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				((ArrayAdapter)((HeaderViewListAdapter)mLocationsList.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		};
		runOnUiThread(mRunnable);
	}
}
