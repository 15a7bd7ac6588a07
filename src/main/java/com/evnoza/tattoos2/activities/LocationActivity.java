/*
 * Shows one tattoo parlor or studio in three tabs: info, map and reviews. onCreate reads the
 * location id and distance from the launching intent, builds the tabs and calls getData. getData
 * reads the user's saved rating from the local database and then calls getLocation. getLocation
 * asks TattoosApiIntentService for the location and its reviews, and the ResultReceiver fills
 * mLocation and mReviews before calling updateView. updateView either fills every tab and wires
 * its buttons, or shows an error or empty state; the nested MapFragment later reads mLocation
 * through getPassLocationsInfo to place its marker.
 */
package com.evnoza.tattoos2.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;
import com.evnoza.tattoos2.adapters.LocationReviewListAdapter;
import com.evnoza.tattoos2.dialogs.LocationFeedbackDialog;
import com.evnoza.tattoos2.dialogs.LocationRatingDialog;
import com.evnoza.tattoos2.dialogs.LocationReviewDialog;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.LocationInfo;
import com.evnoza.tattoos2.values.LocationReviewInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends BaseActivity {
	/**
	 * Location id as a string, taken from the intent extra "id"; getData parses it with
	 * Integer.parseInt when comparing rows.
	 */
	String id;
	private TabHost tabHost;
	private Bundle mParams;
	private View mEmpty;
	private View indicator3;
	SQLiteDatabase db = App.getDatabase();
	/**
	 * Set when the service call fails or its response cannot be parsed, and read by updateView to
	 * choose ErrorActivity over the empty-state message.
	 */
	boolean error = false;
	/**
	 * Filled in stages: distance in onCreate, userRating in getData, the remaining fields in the
	 * service callback, and rating changes from the rating dialogs. updateView treats an id of 0
	 * as "nothing loaded".
	 */
	LocationInfo mLocation = new LocationInfo();
	/**
	 * Reviews from the service response; the review list adapter is built directly on this list in
	 * updateView.
	 */
	ArrayList<LocationReviewInfo> mReviews = new ArrayList<LocationReviewInfo>();
	SupportMapFragment mapFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The two calls take opposite values, so the action bar shows either a plain home button
		// or the up arrow, depending on App.Config.isUpEnabled().
		this.getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(
				App.Config.isUpEnabled());

		if (this.getResources().getBoolean(R.bool.use_flurry_analytics)) {
			FlurryAgent.onPageView();
		}
		// Records this screen's name in the shared static App.page field.
		App.page = "PARLORS/STUDIOS";
        
        //mostrar categorias
        ActionBar bar = this.getSupportActionBar();
        ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, getResources().getStringArray(R.array.action_bar_categories_array));
        mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();
		bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);
		
		// The launching intent must carry extras with an "id" string; a null bundle would throw
		// here, and getLocation reads the same key again.
		mParams = getIntent().getExtras();
		id = mParams.getString("id");
		// Distance comes from the caller, not the service, and is shown on the map tab as "<dist>
		// mi".
		mLocation.distance = mParams.getString("dist");

		setContentView(R.layout.activity_location);

		LinearLayout wrapper = (LinearLayout) findViewById(R.id.locationView);
		View view = wrapper.getRootView();
		// The same background lookup runs again in onResume.
		int bg = App.Settings.getBackground();
		view.setBackgroundResource(bg);
		AppTheme.apply(view);

		mEmpty = findViewById(R.id.empty);

		// Setup the tab host
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();

		// Remove the divider
		TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.setDividerDrawable(null);

		// Set the tab widget's background
		tabWidget.setBackgroundResource(R.drawable.tab_indicator);

		// Build tabs
		View indicator1 = inflater.inflate(R.layout.tab_indicator1_left, null);
		// Each tab indicator layout holds a TextView with the id textView1; updateView later finds
		// the third one again to add the review count.
		TextView infoTabTitle = (TextView) indicator1.findViewById(R.id.textView1);
		infoTabTitle.setText("INFO");

		// Build tabs
		View indicator2 = inflater
				.inflate(R.layout.tab_indicator1_center, null);
		TextView mapTabTitle = (TextView) indicator2.findViewById(R.id.textView1);
		mapTabTitle.setText("MAP");

		// Build tabs
		indicator3 = inflater.inflate(R.layout.tab_indicator1_right, null);
		TextView reviewsTabTitle = (TextView) indicator3.findViewById(R.id.textView1);
		reviewsTabTitle.setText("REVIEWS");

		// Add the tabs
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(indicator1)
				.setContent(R.id.tab_info));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(indicator2)
				.setContent(R.id.tab_map));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(indicator3)
				.setContent(R.id.tab_reviews));

		// Loading starts only after the tabs and views exist, because every result path ends in
		// updateView, which looks those views up.
		getData();
	}
	
	/**
	 * Loads this user's stored rating for the location, then always calls getLocation, whether or
	 * not a row was found.
	 */
	public void getData() {
		Cursor cursor;
		// Load the user's own rating for this location
        String sql = "SELECT _id, rating FROM locations_udata WHERE _id = ? ORDER BY _id  ASC " ;
        // A location with no saved rating returns an empty cursor, leaving userRating at its
        // default.
        cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
        if (cursor != null) {
        	if (cursor.getCount() > 0) {
        		int columnRating;
        		int columnId;
	            cursor.moveToFirst();
	            columnId = cursor.getColumnIndexOrThrow("_id");
	            columnRating = cursor.getColumnIndexOrThrow("rating");
	            do {
	            	// The query already filters on this id, so every row passes this check and the
	            	// last row's rating is the one kept.
	            	if (cursor.getInt(columnId) == Integer.parseInt(id)) {
	            		// The rating goes double to string to float, for example 4.0 becomes "4.0"
	            		// and then 4.0f.
	            		mLocation.userRating = Float.parseFloat(String.valueOf(cursor.getDouble(columnRating)));
	            	}
	            } while (cursor.moveToNext());
        	}
        	cursor.close();
        }
        
        getLocation();
	}

	/**
	 * Fetches the location and its reviews through TattoosApiIntentService. The reply comes back
	 * asynchronously through the ResultReceiver passed as EXTRA_CALLBACK.
	 */
	public void getLocation() {
		// Scratch list that is filled per response and then copied into mReviews; it is cleared
		// after each copy.
		final ArrayList<LocationReviewInfo> reviews = new ArrayList<LocationReviewInfo>();
		// IntentService Helper
		Intent mIntent = new Intent(this, TattoosApiIntentService.class);
		mIntent.setAction(TattoosApiIntentService.ACTION_GET_LOCATION);
		mIntent.putExtra("id", mParams.getString("id"));
		// The handler delivers the result on the UI thread, where the lists and fields it
		// changes are read.
		mIntent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (TattoosApiIntentService.SUCCESS == resultCode) {
					try {
						// Expects a "response" string of JSON that may hold a "location" object
						// and a "reviews" array; either key may be absent.
						JSONObject json = new JSONObject(resultData.getString("response"));
						if (json.has("location")) {
							JSONObject location = json.getJSONObject("location");
							// Every numeric field arrives as a JSON string and is parsed here. A
							// malformed value throws NumberFormatException, which the catch below
							// turns into the error path.
							mLocation.id = Integer.parseInt(location.getString("id"));
							mLocation.name = location.getString("name");
							mLocation.street = location.getString("street");
							mLocation.city = location.getString("city");
							mLocation.state = location.getString("state");
							mLocation.zipcode = location.getString("zip");
							mLocation.latitude = Float.parseFloat(location.getString("lat"));
							mLocation.longitude = Float.parseFloat(location.getString("lng"));
							mLocation.phone = location.getString("phone");
							mLocation.hours = location.getString("hours");
							mLocation.website = location.getString("website");
							mLocation.email = location.getString("email");
							mLocation.info = location.getString("info");
							mLocation.rating = Float.parseFloat(location.getString("rating"));
							mLocation.votes = Integer.parseInt(location.getString("votes"));
						}
						if (json.has("reviews")) {
							JSONArray list = json.getJSONArray("reviews");
							int count = list.length();
							for (int i = 0; i < count; i++) {
								// Null entries in the reviews array are skipped, so the count
								// shown on the tab covers only real reviews.
								if (list.isNull(i)) {
									continue;
								}
								JSONObject item = list.getJSONObject(i);
								LocationReviewInfo review = new LocationReviewInfo();
								review.id = Integer.parseInt(item.getString("rid"));
								// Each review takes its location name from mLocation, which the
								// block above has just set when the response includes "location".
								review.locationName = mLocation.name;
								review.nickname = item.getString("user");
								review.title = item.getString("title");
								review.date = item.getString("date");
								review.body = item.getString("body");
								reviews.add(review);
							}
							mReviews.addAll(reviews);
							reviews.clear();
						}
						updateView();
					} catch (JSONException | NumberFormatException e) {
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
		// The Handler inside the receiver was created here on the UI thread, so onReceiveResult
		// and updateView both run on that thread.
		startService(mIntent);
	}
	
	/**
	 * Three outcomes: a nonzero mLocation.id fills every tab; otherwise error opens ErrorActivity;
	 * otherwise the progress bar is hidden and a "no results" status is shown.
	 */
	public void updateView() {
		// An id of 0 means the service returned no "location" object, or the call failed before
		// the id was parsed.
		if (mLocation.id != 0) {
			Runnable mRunnable = new Runnable() {
				@Override
				public void run() {
					// Paramaters for Flurry
					if (App.Config.isFlurryEnabled()) {
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("Location Id", String.valueOf(mLocation.id));
						parameters.put("Location Name", mLocation.name);
						FlurryAgent.logEvent("V4: Menu Item Selected", parameters);
					}
					Context context = LocationActivity.this;
					TextView reviewsTabTitle = (TextView) indicator3
							.findViewById(R.id.textView1);
					// For example, three parsed reviews give the title "REVIEWS(3)".
					reviewsTabTitle.setText("REVIEWS(" + mReviews.size() + ")");
					TextView textViewName = (TextView) findViewById(R.id.locationName);
					textViewName.setText(Html.fromHtml(mLocation.name));
					TextView textViewHours = (TextView) findViewById(R.id.location_hours);
					TextView textViewAddress = (TextView) findViewById(R.id.location_address);
					TextView textViewPhone = (TextView) findViewById(R.id.location_phone);
					TextView textViewEmail = (TextView) findViewById(R.id.location_email);
					TextView textViewWebsite = (TextView) findViewById(R.id.location_website);
					final RatingBar ratingBar = (RatingBar) findViewById(R.id.locations_overall_rating_stars);
					final RatingBar ratingBarUser = (RatingBar) findViewById(R.id.locations_my_rating_stars);
					TextView textViewBody = (TextView) findViewById(R.id.location_info_body);
					LinearLayout feedback = (LinearLayout) findViewById(R.id.location_action_report);
					LinearLayout shareLocation = (LinearLayout) findViewById(R.id.location_action_share);
					
					// A rating of 0 leaves the bar at its layout default rather than setting it to
					// zero stars.
					if (mLocation.rating > 0) {
						ratingBar.setRating(mLocation.rating);
					}
					if (mLocation.userRating > 0) {
						ratingBarUser.setRating(mLocation.userRating);
					}
					// Joins the non-empty parts with a space after the street, ", " before the
					// state and a space before the zip. Street "12 Main St", city "Springfield",
					// state "IL", zip "62701" gives "12 Main St Springfield, IL 62701"; with no
					// street it gives "Springfield, IL 62701". The result is reused by the share
					// action and the map tab.
					final StringBuilder addressBuilder = new StringBuilder();
					if (mLocation.street != null && mLocation.street.length() > 0) {
						addressBuilder.append(mLocation.street);
					}
					if (mLocation.city != null && mLocation.city.length() > 0) {
						if (addressBuilder.length() > 0) {
							addressBuilder.append(" ");
						}
						addressBuilder.append(mLocation.city);
					}
					if (mLocation.state != null && mLocation.state.length() > 0) {
						if (addressBuilder.length() > 0) {
							addressBuilder.append(", ");
						}
						addressBuilder.append(mLocation.state);
					}
					if (mLocation.zipcode != null
							&& mLocation.zipcode.length() > 0) {
						if (addressBuilder.length() > 0) {
							addressBuilder.append(" ");
						}
						addressBuilder.append(mLocation.zipcode);
					}
					if (addressBuilder.length() > 0) {
						textViewAddress.setText(Html.fromHtml(addressBuilder
								.toString()));
					}
					if (mLocation.hours != null && mLocation.hours.length() > 0) {
						textViewHours.setText(Html.fromHtml(mLocation.hours));
					}
					if (mLocation.phone != null && mLocation.phone.length() > 0) {
						textViewPhone.setText(Html.fromHtml(mLocation.phone));
					}
					if (mLocation.email != null && mLocation.email.length() > 0) {
						textViewEmail.setText(Html.fromHtml(mLocation.email));
					}
					if (mLocation.website != null
							&& mLocation.website.length() > 0) {
						textViewWebsite.setText(Html.fromHtml(mLocation.website));
						textViewWebsite
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Track website hits
										if (App.Config.isFlurryEnabled()) {
											Map<String, String> parameters = new HashMap<String, String>();
											parameters.put("Website", mLocation.website);
											parameters.put("Location Id", String.valueOf(mLocation.id));
											FlurryAgent.logEvent(
													"V4: Visited Location Website",
													parameters);
										}
										Uri web = Uri.parse(mLocation.website);
										if (web.getScheme() == null) {
											web = Uri.parse("http://" + mLocation.website);
										}
										Intent website = new Intent(
												Intent.ACTION_VIEW, web);
										startActivity(website);
									}
								});
					}
					if (mLocation.info != null && mLocation.info.length() > 0) {
						textViewBody.setText(Html.fromHtml(mLocation.info));
					} else {
						textViewBody.setText(Html.fromHtml("No location information available."));
					}
					// Touches on the overall bar only open the rating dialog, on finger-up.
					ratingBar.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Acting only on ACTION_UP means one tap opens one dialog, not one per
							// move event.
							if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
								LocationRatingDialog.Builder
										.from(LocationActivity.this)
										.setLocationId(mLocation.id)
										.setInitialLocationRating(
												mLocation.userRating)
										.setOnLocationRatingChangedListener(
												new LocationRatingDialog.OnLocationRatingChangedListener() {
													@Override
													public void onLocationRatingChanged(
															final float oldRating,
															final float newUserRating,
															final float newRating,
															final int newVoteCount) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																// Updating mLocation as well as both bars means the
																// next dialog opens with the new user rating as its
																// starting value.
																mLocation.userRating = newUserRating;
																ratingBarUser
																		.setRating(newUserRating);
																mLocation.rating = newRating;
																mLocation.votes = newVoteCount;
																ratingBar
																		.setRating(newRating);
															}
														});
													}
												}).show();
							}
							// Returning true consumes every touch, so dragging on the bar never
							// changes its stars directly; only the dialog callback does.
							return true;
						}
					});
					// Same behavior as the overall bar: both bars open the same rating dialog and
					// update both displays.
					ratingBarUser.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
								LocationRatingDialog.Builder
										.from(LocationActivity.this)
										.setLocationId(mLocation.id)
										.setInitialLocationRating(
												mLocation.userRating)
										.setOnLocationRatingChangedListener(
												new LocationRatingDialog.OnLocationRatingChangedListener() {
													@Override
													public void onLocationRatingChanged(
															final float oldRating,
															final float newUserRating,
															final float newRating,
															final int newVoteCount) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																mLocation.userRating = newUserRating;
																ratingBarUser
																		.setRating(newUserRating);
																mLocation.rating = newRating;
																mLocation.votes = newVoteCount;
																ratingBar
																		.setRating(newRating);
															}
														});
													}
												}).show();
							}
							return true;
						}
					});
					feedback.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//If the user has no account, halt the process
							if (App.Settings.getUserId() == 0) {
								// Ask the user to create an account
								AlertDialog.Builder notFoundBuilder = new AlertDialog.Builder(LocationActivity.this);
								notFoundBuilder.setTitle("Action Required");
								notFoundBuilder.setIcon(R.drawable.ic_launcher);
								notFoundBuilder.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										Intent accountIntent = new Intent(LocationActivity.this, CreateAccountActivity.class);
										startActivity(accountIntent);
									}
								});
								notFoundBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
								notFoundBuilder.setMessage("You must have a FREE user account to complete this action.");
								notFoundBuilder.show();
							} else {
								//Show the dialog to enter feedback for the location
								LocationFeedbackDialog.Builder.from(LocationActivity.this)
									.setLocationId(mLocation.id)
									.show();
							}
						}
					});
					shareLocation.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent mShare = null;
							String url = App.url;
							String locationName = mLocation.name;
							// The address is the text built when updateView ran, so the shared
							// message matches what the info tab shows.
							String locationAddress = addressBuilder.toString();
							// The message is the app URL, a blank line, the location name, another
							// blank line and the address, handed to ShareActivity as the "message"
							// extra.
							String msg = "Check out this tattoo parlor/studio on Tattoo Designs Free :" + url + "\n\n" + locationName
									+ "\n\n" + locationAddress;

							mShare = new Intent(LocationActivity.this,
									ShareActivity.class);
							mShare.putExtra("message", msg);
							startActivity(mShare);
						}
					});
					
					TextView textViewMapAddress = (TextView) findViewById(R.id.location_map_address);
					TextView textViewMapDistance = (TextView) findViewById(R.id.location_map_distance);
					textViewMapAddress.setText(addressBuilder.toString());
					if (mLocation.distance != null
							&& mLocation.distance.length() > 0) {
						textViewMapDistance.setText(mLocation.distance + " mi");
					}

					// Single check for Google Play Services
					if (ConnectionResult.SUCCESS == GooglePlayServicesUtil
							.isGooglePlayServicesAvailable(app)) {
						// Only initialize MapFragment on first showing
						tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
									@Override
									public void onTabChanged(String tabId) {
										// The fragment is added only the first time the map tab is
										// selected, because findFragmentById finds the existing
										// one on every later switch. This listener is installed
										// only after the location loaded, so the fragment always
										// reads filled-in coordinates.
										if ("tab2".equals(tabId)
												&& getSupportFragmentManager()
														.findFragmentById(
																R.id.location_map) == null) {
											mapFragment = new MapFragment();
											FragmentManager f = getSupportFragmentManager();
											f.beginTransaction()
													.add(R.id.location_map,
															mapFragment)
													.commit();
										}
									}
								});
					} else {
						// Show a message that maps are not available
						FrameLayout frame = (FrameLayout) findViewById(R.id.location_map);
						// A centered TextView is added inside the map frame in place of the map.
						TextView t = new TextView(LocationActivity.this);
						t.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						t.setText("Sorry\nGoogle Play must be present to display maps.");
						frame.addView(t);
					}

					LinearLayout mReviewAction = (LinearLayout) findViewById(R.id.location_review_action);
					ListView mListView = (ListView) findViewById(R.id.location_review_items);
					
					mReviewAction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//If the user has no account, halt the process
							if (App.Settings.getUserId() == 0) {
								// Ask the user to create an account
								AlertDialog.Builder notFoundBuilder = new AlertDialog.Builder(LocationActivity.this);
								notFoundBuilder.setTitle("Action Required");
								notFoundBuilder.setIcon(R.drawable.ic_launcher);
								notFoundBuilder.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										Intent accountIntent = new Intent(LocationActivity.this, CreateAccountActivity.class);
										startActivity(accountIntent);
									}
								});
								notFoundBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
								notFoundBuilder.setMessage("You must have a FREE user account to complete this action.");
								notFoundBuilder.show();
							} else {
								//Show the dialog to write a review for the location
								LocationReviewDialog.Builder.from(LocationActivity.this)
									.setLocationId(mLocation.id)
									.show();
							}
						}
					});
					// The adapter is given mReviews itself, built after all reviews from this
					// response were added.
					LocationReviewListAdapter adapter = new LocationReviewListAdapter(
							context, R.layout.list_item_review, R.id.reviewText, mReviews);
					mListView.setAdapter(adapter);

					// Hides the empty placeholder only once every view has been filled.
					mEmpty.setVisibility(View.GONE);
				}
			};
			runOnUiThread(mRunnable);
		} else {
			// With no location loaded and no error flagged, the service succeeded but sent no
			// "location" object.
			if (error) {
				Intent errorIntent = new Intent(
						getApplicationContext(),
						ErrorActivity.class);
				startActivity(errorIntent);
			} else {
				Runnable mRunnable = new Runnable() {
					@Override
					public void run() {
						TextView mStatus  = (TextView) findViewById(R.id.status);
						ProgressBar mProgress = (ProgressBar) findViewById(R.id.progress);
						mProgress.setVisibility(View.GONE);
						mStatus.setText("No results to display at this time.");
					}
				};
				runOnUiThread(mRunnable);
			}
		}
	}

	/*
	 * Gives the map fragment the loaded location
	 */
	public LocationInfo getPassLocationsInfo() {
		// Returns the activity's own LocationInfo, so the map fragment sees the same object that
		// the service callback filled.
		return mLocation;
	}

	/**
	 * Map fragment that makes the map's SurfaceView backgrounds transparent and centers the camera
	 * on this activity's location.
	 */
	static public class MapFragment extends SupportMapFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			ViewGroup map = (ViewGroup) super.onCreateView(inflater, container,
					savedInstanceState);
			// Must run on the view that super.onCreateView returns, before it is handed back, so
			// the map's drawing surfaces are reached while the tree is built.
			setMapTransparent(map);
			return map;
		}

		/**
		 * Walks the view tree depth first; nested groups are searched recursively, and each
		 * SurfaceView gets a ColorDrawable(0), which is fully transparent.
		 */
		private void setMapTransparent(ViewGroup group) {
			int childCount = group.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = group.getChildAt(i);
				if (child instanceof ViewGroup) {
					setMapTransparent((ViewGroup) child);
				} else if (child instanceof SurfaceView) {
					child.setBackgroundDrawable(new ColorDrawable(0));
				}
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Assumes the host activity is a LocationActivity; any other host would fail this
			// cast.
			LocationActivity activity = (LocationActivity) getActivity();
			LocationInfo marker = activity.getPassLocationsInfo();
			// getMap can return null when the map is not ready, and then neither the camera move
			// nor the marker happens.
			GoogleMap map = getMap();
			if (map != null) {
				// Zoom 12.5 centers on the location's latitude and longitude, and the marker below
				// uses the same point.
				map.moveCamera(CameraUpdateFactory
						.newLatLngZoom(new LatLng(marker.latitude,
								marker.longitude), 12.5f));
				map.addMarker(new MarkerOptions().position(new LatLng(
						marker.latitude, marker.longitude)));
			}

		}
	}

	@Override
	public void onResume() {
		// Reapplies the current App.Settings background each time the screen returns to the front,
		// on top of the one set in onCreate.
		super.onResume();

		LinearLayout wrapper = (LinearLayout) findViewById(R.id.locationView);
		View view = wrapper.getRootView();
		int bg = App.Settings.getBackground();
		view.setBackgroundResource(bg);
	}
}
