/*
 * Shows one tattoo from a server-driven list, with its image, ratings, paging arrows, action
 * buttons and a comments tab. onCreate copies the launch extras into mTattoo and builds the tabs.
 * It then calls getFavorites, which reads local user data and calls getTattoo. getTattoo asks
 * TattoosApiIntentService for the record, and its result is parsed on the UI thread before
 * updateView fills the screen. Paging replaces mTattoo with a new TattooInfo and runs getFavorites
 * again, while mPageLock ignores further taps until updateView runs. The flags lock and
 * mInflateView and the field filePath decide whether onResume refetches, whether the bars are
 * inflated or only refreshed, and whether downloadImage must write a file again.
 */
package com.evnoza.tattoos2.activities;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Environment;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.evnoza.helpers.AdHelper;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;
import com.evnoza.tattoos2.adapters.TattooCommentListAdapter;
import com.evnoza.tattoos2.dialogs.TattooCommentDialog;
import com.evnoza.tattoos2.dialogs.TattooRatingDialog;
import com.evnoza.tattoos2.helpers.UserDataHelper;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.utilities.TattooImageDownloader;
import com.evnoza.tattoos2.values.TattooCommentInfo;
import com.evnoza.tattoos2.values.TattooInfo;
import com.evnoza.tattoos2.widgets.ZoomPanImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields hold both the current request (mTattoo) and the UI state that updateView reuses from
 * one page to the next.
 */
public class TattooActivity extends BaseActivity {
	
	ListView mCommentList;
	/**
	 * getFavorites reads tattoos_udata and the getTattoo callback writes tattoo_comments through
	 * this shared handle.
	 */
	SQLiteDatabase db = App.getDatabase();
	/**
	 * Holds both the request filters (lt, cid, uid, term, ids, month, year, offset, id) and, after
	 * a reply, the server fields; paging replaces the whole object rather than changing it.
	 */
	TattooInfo mTattoo = new TattooInfo();
	Context mContext;
	/**
	 * Dash-separated favorite ids built by getFavorites, e.g. "5-12-"; when no row is a favorite
	 * it is not overwritten, so it is null before the first non-empty list.
	 */
	String mFavorites;
	int mZoom = 1;
	/**
	 * Size of the current list as sent in the reply's "total"; a reply without "total" leaves the
	 * previous value, and updateView shows the tattoo only when this is above zero.
	 */
	int mTotal = 0;
	/**
	 * True until the first good updateView inflates the status, pagination and action bars; later
	 * loads only refresh those views by id.
	 */
	boolean mInflateView = true;
	boolean askedToDownload = false;	// For download pop-up
	/**
	 * Set by a prev or next tap and cleared in updateView, so taps made during one load start no
	 * second request.
	 */
	boolean mPageLock = false;
	/**
	 * Set when launched with gcmlanding "comments"; updateView then selects the comments tab on
	 * every load, including after paging.
	 */
	boolean commentsLanding = false;
	boolean lock = true;
	/**
	 * Backing list for the comment adapter: getTattoo clears it, the reply fills it, and a newly
	 * posted comment is inserted at index 0.
	 */
	ArrayList<TattooCommentInfo> mComments = new ArrayList<TattooCommentInfo>();

	/**
	 * Set on a failed result or a JSON error; updateView then starts ErrorActivity instead of
	 * drawing the tattoo.
	 */
	boolean error = false;
	boolean canceled = false;
	
	View rootView;
	Bitmap temp;
	int barHeight;

	RatingBar mRating;		// Overall Rating
	RatingBar mMyRating;	// Users Rating
	
	/**
	 * Built once in onCreate around the shared App.images cache and the two bitmaps decoded there,
	 * and reused for every page.
	 */
	TattooImageDownloader imageDownloader;
	Bitmap errorImage;
	LayoutInflater inflater;
	Bundle mParams;
	
    /**
     * Found by id in updateView; downloadImage reads its drawable when the cache has no bitmap, so
     * that only works after a successful load.
     */
    ZoomPanImageView tattooImage;
	
    private TabHost tabHost;
	/**
	 * Requested in onCreate and shown from onBackPressed only when adLoaded and the coin flip
	 * agree.
	 */
	private InterstitialAd admobAd;

    View indicator1;
	/**
	 * The text of this tab view is rewritten with the comment count by updateView and by the
	 * comment-added callback.
	 */
	View indicator2;

    private AdView bannerAdView;
	
	/**
	 * The "id" extra must be a numeric string, since Integer.parseInt throws otherwise; "o" and
	 * "year" are optional and parsed only when present.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);
		
		mContext = this;
		mParams = getIntent().getExtras();
		
		mTattoo.lt = mParams.getString("lt");
		mTattoo.id = Integer.parseInt(mParams.getString("id"));
		mTattoo.userFavorite = 0;
		
		String offset = mParams.getString("o");
		String year = mParams.getString("year");
		// With no "o" extra the offset is 0, which the page label shows as item 1.
		if(offset != null){mTattoo.offset = Integer.parseInt(offset);} else {mTattoo.offset = 0;}
		
		mTattoo.cid = mParams.getString("cid");
		mTattoo.uid = mParams.getString("uid");
		mTattoo.term = mParams.getString("t");
		mTattoo.ids = mParams.getString("ids");
		mTattoo.month = mParams.getString("month");
		// getTattoo forwards year only when it is above zero, so an absent extra sends no year.
		if(year != null){mTattoo.year = Integer.parseInt(year);}
		
		// If launched from a notification...
		if(mParams.containsKey("gcmlanding")){
			String landingType = mParams.getString("gcmlanding");
			if(landingType != null){
				if(landingType.equals("comments")){commentsLanding = true;}
			}
		}

		setContentView(R.layout.view_tattoo);

		// Set image size
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// Example: a screen 1080 pixels wide gives imageSize 1070, which is also stored through
		// App.Settings as the maximum image size.
		mTattoo.imageSize = outMetrics.widthPixels - 10;
		App.Settings.setMaxImageSize(mTattoo.imageSize);
		
		temp = BitmapFactory.decodeResource(getResources(), R.drawable.temp_article_image);
		errorImage = BitmapFactory.decodeResource(getResources(), R.drawable.error_image);
		imageDownloader = new TattooImageDownloader (App.images, temp, errorImage);
		
		// Set theme
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.tattooView);
		rootView = wrapper.getRootView();
		int background = App.Settings.getBackground();
		// onResume applies the background setting again, so a change made on another screen shows
		// when the user returns.
		rootView.setBackgroundResource(background);
		AppTheme.apply(rootView);

		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		tabHost.setup();
		
		mCommentList = (ListView) findViewById(R.id.tattoo_comment_items);
		
		TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.setDividerDrawable(null);
		tabWidget.setBackgroundResource(R.drawable.tab_indicator_comments);
		
        indicator1 = inflater.inflate(R.layout.tab_indicator2_left, null);
        TextView tattooTabTitle = (TextView) indicator1.findViewById(R.id.textView1);
        tattooTabTitle.setText("TATTOO");
		
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(indicator1).setContent(R.id.tab_tattoo));	
		
		indicator2 = inflater.inflate(R.layout.tab_indicator2_right, null);
        TextView commentsTabTitle = (TextView) indicator2.findViewById(R.id.textView1);
        // Starts at (0); the real count is written once comments arrive or one is posted.
        commentsTabTitle.setText("COMMENTS" + " " + "(0)");
		
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(indicator2).setContent(R.id.tab_comments));

		// The home button and the up arrow are set to opposite values, chosen by
		// App.Config.isUpEnabled.
		getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
		getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());
		
		if(getResources().getBoolean(R.bool.use_flurry_analytics)){FlurryAgent.onPageView();}

		View commentCreate = findViewById(R.id.comment_create);
		commentCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    // A user id of 0 means no account, so the user gets a dialog offering
			    // CreateAccountActivity instead of the comment dialog.
			    int userId = App.Settings.getUserId();

			    if(userId == 0) {
                	AlertDialog.Builder notFoundBuilder = new AlertDialog.Builder(TattooActivity.this);
                    notFoundBuilder.setTitle("Action Required");
                    notFoundBuilder.setIcon(R.drawable.ic_launcher);

                    notFoundBuilder.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(TattooActivity.this, CreateAccountActivity.class);
                            startActivity(intent);
                        }
                    });

                    notFoundBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    notFoundBuilder.setMessage("You must have a FREE user account to complete this action.");
                    notFoundBuilder.show();
			    } else {
			        // The dialog gets the id and image URL that mTattoo holds at the moment of the
			        // tap, so it follows paging.
			        TattooCommentDialog.Builder.from(TattooActivity.this)
			            .setTattooId(mTattoo.id)
			            .setTattooImage(mTattoo.image)
			            .setOnTattooCommentAddedListener(new TattooCommentDialog.OnTattooCommentAddedListener() {
			                @Override
	                        public void onTattooCommentAdded(final TattooCommentInfo info) {
			                    // The list and tab label are changed inside runOnUiThread, so the
			                    // callback does not have to arrive on the UI thread.
			                    TattooActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mComments.add(0, info);

                                        // With an adapter already wrapping mComments a notify is
                                        // enough; without one (updateView sets none for an empty
                                        // list) the empty text is hidden and a new adapter is
                                        // attached.
                                        if(mCommentList != null && mCommentList.getAdapter() != null) {
                                            ((TattooCommentListAdapter) mCommentList.getAdapter()).notifyDataSetChanged();
                                        } else if(mCommentList != null) {
                                            findViewById(R.id.empty_comments).setVisibility(View.GONE);
                                            mCommentList.setAdapter(new TattooCommentListAdapter(TattooActivity.this, R.layout.list_item_comment, R.id.commentText, mComments));
                                        }

                                        ((TextView) indicator2.findViewById(R.id.textView1)).setText("COMMENTS" + " " + "(" + mComments.size() + ")");

                                        // Hides any soft keyboard the comment dialog left open.
                                        if(getCurrentFocus() != null) {
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                        }
                                    }
                                });
			                }
			            }).show();
			    }
			}
		});
		
		App.page = "TATTOOS";
		ActionBar bar = getSupportActionBar();

		barHeight = bar.getHeight();
		
		// Categories
		String[] mCategoryStrArray = getResources().getStringArray(R.array.action_bar_categories_array);
		ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, mCategoryStrArray);
		mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();
		// Puts the category array in the action bar as a drop-down, with selections handled by the
		// listener from getNavigationListener.
		bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);

		// getFavorites ends by calling getTattoo, so this starts the first load.
		getFavorites();

		// Create the ad.
		admobAd = new InterstitialAd(this);
		
		admobAd.setAdUnitId(getString(R.string.interstitial_ad_id_new));
		
		admobAd.setAdListener(new InterstitialAdListener());
		
		AdRequest adRequest = new AdRequest.Builder().build();
		admobAd.loadAd(adRequest);

		bannerAdView = (AdView) findViewById(R.id.adView);
        // The banner is separate from the interstitial; onResume, onPause and onDestroy resume,
        // pause and destroy it, each only on SDK levels above 8.
        bannerAdView.loadAd(new AdRequest.Builder().build());
	}

	@Override
	public void onResume() {
		
		super.onResume();

		// Set theme
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.tattooView);
		// A local rootView is used here, and the field set in onCreate is left as it is.
		View rootView = wrapper.getRootView();
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		
		// lock starts true, so the onResume right after onCreate does not fetch a second time.
		// updateView clears it after each load, so every later return to this screen fetches the
		// tattoo again (getTattoo clears the comments first).
		if(!lock){lock = true;getTattoo();}

		if (bannerAdView != null && Build.VERSION.SDK_INT > 8) {
			bannerAdView.resume();
		}
	}
	
	/** Called when leaving the activity */
    @Override
    protected void onPause() {
    	if (bannerAdView != null && Build.VERSION.SDK_INT > 8) {
			bannerAdView.pause();
		}
        super.onPause();
    }

    /** Called before the activity is destroyed */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAdView != null && Build.VERSION.SDK_INT > 8) {
			bannerAdView.destroy();
		}
    }

	/**
	 * With no stored value, the first press shows no ad and stores true; the next press flips a
	 * coin; once an ad is chosen the flag becomes false, so the press after it never shows one.
	 */
	@Override
	public void onBackPressed() {
		
		boolean showAd = false;
		
		SharedPreferences p = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
		boolean prevAction = p.getBoolean("AD_SHOW", false);
		
		// If the previous action was to not show an ad
		// then flip a coin to show an ad or not.
		// if the prev action was to show an ad, then
		// simply have the new action be to not show an ad.
		
		if(prevAction) {
			
			Random r = new Random();

	        showAd = r.nextBoolean();
		}
		
		// Set the actual previous action taken.
		p.edit().putBoolean("AD_SHOW", !showAd).commit();
		
		// When the ad is shown super.onBackPressed is skipped; InterstitialAdListener finishes the
		// activity once the ad closes or leaves the app.
		if(admobAd != null && admobAd.isLoaded() && adLoaded && showAd) {
			adLoaded = false; // immediately set this to false to not show another ad again.
			admobAd.show();
			FlurryAgent.logEvent("Ad - Exit Displayed");
		} else {
			super.onBackPressed();
		}
	}
	
    /**
     * Reads every row of tattoos_udata once to build the favorites list and to pick out the
     * current tattoo's favorite flag and rating, then calls getTattoo. mFavorites must be built
     * first, since getTattoo copies it into ids for favorites lists.
     */
    public void getFavorites(){
    	
		String sql = "SELECT _id, favorite, rating FROM tattoos_udata ORDER BY order_id  ASC ";
		Cursor cursorUserData = db.rawQuery(sql, null);
		
		if(cursorUserData != null){
			if(cursorUserData.getCount() > 0){
			
				cursorUserData.moveToFirst();
				
				final int columnIndexId = cursorUserData.getColumnIndexOrThrow("_id");
				final int columnIndexFav = cursorUserData.getColumnIndexOrThrow("favorite");
				final int columnIndexRating = cursorUserData.getColumnIndexOrThrow("rating");
				
				// These are reset only when the table has rows; with an empty table the values
				// already in mTattoo stay.
				mTattoo.userFavorite = 0;
				mTattoo.userRating = 0;
				StringBuilder favoritesList = new StringBuilder();
				do{

					// Get favorites dash-separated list
					if(cursorUserData.getInt(columnIndexFav) == 1){
						// Example: rows (5, favorite 1), (9, favorite 0), (12, favorite 1) give
						// "5-12-", trailing dash included.
						favoritesList.append(cursorUserData.getInt(columnIndexId)+"-");
					}
					// Get user rating data
					if(cursorUserData.getInt(columnIndexId) == mTattoo.id){
						mTattoo.userFavorite = cursorUserData.getInt(columnIndexFav);
						mTattoo.userRating = cursorUserData.getFloat(columnIndexRating);
					}
					
				} while (cursorUserData.moveToNext());
				
				if(favoritesList.length() > 0) {
					mFavorites = favoritesList.toString();
				}
			}
			
			cursorUserData.close();
			
		}

		// Called whether or not the query returned rows, so every page load goes through here.
		getTattoo();
    }

	/**
	 * Clears comment state, builds an ACTION_GET_TATTOO intent from the request fields in mTattoo,
	 * and gives TattoosApiIntentService a ResultReceiver. The reply is parsed in onReceiveResult,
	 * and every path there ends in updateView.
	 */
	public void getTattoo() {

        // The adapter is detached before mComments is cleared, so the list shows nothing until
        // updateView attaches a new one.
        mCommentList.setAdapter(null);
        mComments.clear();
        error = false;
        // Comments are parsed into this local list and moved into mComments only after parsing
        // finishes, so a JSON error leaves mComments empty.
        final ArrayList<TattooCommentInfo> infos = new ArrayList<TattooCommentInfo>();

		// If we're coming from favorites, set the set ids.
		if(mTattoo.lt != null && mTattoo.lt.equals("favorites")){
			// Favorites lists send the ids from getFavorites; other list types keep any ids from
			// the launch intent.
			mTattoo.ids = mFavorites;
		}

		Intent intent = new Intent(TattooActivity.this, TattoosApiIntentService.class);
		intent.setAction(TattoosApiIntentService.ACTION_GET_TATTOO);
		// Every value goes as a string; o, id and lt are always put, the rest only when set.
		intent.putExtra("o", String.valueOf(mTattoo.offset));
		intent.putExtra("id", String.valueOf(mTattoo.id));
		intent.putExtra("lt", mTattoo.lt);

		if(mTattoo.cid != null) {
			intent.putExtra("cid", mTattoo.cid);
		}

		// For nickname lists uid takes priority, and term is sent only when there is no uid.
		if(mTattoo.lt != null && mTattoo.lt.equals("nickname")) {
			if(mTattoo.uid != null) {
				intent.putExtra("uid", mTattoo.uid);
			} else if(mTattoo.term != null) {
				intent.putExtra("t", mTattoo.term);
			}
		}

		if(mTattoo.ids != null) {
			intent.putExtra("ids", mTattoo.ids);
		}

		if(mTattoo.month != null) {
			intent.putExtra("month", mTattoo.month);
		}

		// A year of 0 or below means no year filter.
		if(mTattoo.year > 0) {
			intent.putExtra("year", String.valueOf(mTattoo.year));
		}

		// The handler delivers the result on the UI thread, where the lists and fields it
		// changes are read.
		intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
			@Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
				// 1 means success
				if(TattoosApiIntentService.SUCCESS == resultCode) {
					try {
						
						JSONObject json = new JSONObject(resultData.getString("response"));
						
						// A reply without "total" keeps mTotal from the previous load.
						if(json.has("total")){mTotal = json.getInt("total");}
						
						// With a total of 0 the tattoo fields are not read, and updateView shows
						// the "No results" status.
						if(mTotal > 0){
							
							if(json.has("tattoo")){
								JSONObject tattoo = json.getJSONObject("tattoo");
								
									// The numeric fields arrive as strings and are parsed; a
									// next_id or prev_id of 0 or less later hides that paging
									// arrow.
									mTattoo.id = Integer.parseInt(tattoo.getString("id"));
									mTattoo.image = tattoo.getString("image");
									mTattoo.nickname = tattoo.getString("nickname");
									mTattoo.votes = Integer.parseInt(tattoo.getString("num_votes"));
									mTattoo.rating = Float.parseFloat(tattoo.getString("rating"));
									mTattoo.next = Integer.parseInt(tattoo.getString("next_id"));
									mTattoo.prev = Integer.parseInt(tattoo.getString("prev_id"));
									
									if(tattoo.has("comments")) {
										// getString also returns the text of an embedded array,
										// and that text is parsed again here, so either form
										// works.
										JSONArray comments = new JSONArray(tattoo.getString("comments"));
										
										long lastId = 0;
										
										for(int i = 0, il = comments.length(); i < il; i++) {
											JSONObject comment = comments.getJSONObject(i);

                                            TattooCommentInfo info = new TattooCommentInfo();
											info.id = comment.getLong("id");
                                            // Each comment is tied to the id from this reply and
                                            // uses the tattoo image as its thumbnail.
                                            info.tattooId = mTattoo.id;
											
                                            // Example: comment ids 31, 47 and 40 leave lastId at
                                            // 47.
                                            lastId = Math.max(info.id, lastId);
											info.thumb = mTattoo.image;
											info.commentUserId = comment.getLong("uid");
											info.nickname = comment.getString("name");
											info.date = comment.getString("date");
											info.body = comment.getString("comment");
											
                                            infos.add(info);
										}
										
										if(lastId > 0) {
											ContentValues cv = new ContentValues();
											
											cv.put("last_comment_id", lastId);

											// Example: tattoo 12 with lastId 47 updates its row
											// only if the stored last_comment_id is below 47.
											String whereClause = "_id = '"+ mTattoo.id +"' AND last_comment_id < '"+ lastId +"'";
										
											// An update count other than 1 covers both a missing
											// row and a stored id already at least lastId; either
											// way an insert with _id is tried, and
											// SQLiteDatabase.insert returns -1 rather than
											// throwing if it fails.
											if(db.update("tattoo_comments", cv, whereClause, null) != 1){
												cv.put("_id", (long) mTattoo.id);
												db.insert("tattoo_comments", null, cv);
											}
										}
									}
								}
						}

                        // Reached on success even when total was 0, in which case infos is empty.
                        mComments.addAll(infos);
						updateView();
						
					} catch (JSONException e) {
						// JSON errors are treated like a failed request, so the user is sent to
						// ErrorActivity.
						error = true;
						e.printStackTrace();
						updateView();
					}
				}else{
					error = true;
                    updateView();
				}
			}
		});

		// startService returns at once; the result comes later through the receiver's Handler.
		startService(intent);
	}
	
	/**
	 * Populate elements
	 */
	public void updateView() {
		
		lock = false;
		// A page tap is taken again once the tattoo it asked for has loaded or failed.
		mPageLock = false;

		// All three are needed: an image URL, no error and a total above zero.
		if(mTattoo.image != null && !error && mTotal > 0){

			Runnable mRunnable = new Runnable() {
				public void run() {

	          	 	final Context appContext = TattooActivity.this;
	              	
	                TextView commentsTabTitle = (TextView) indicator2.findViewById(R.id.textView1);
	                commentsTabTitle.setText("COMMENTS" + " " + "(" + mComments.size() + ")");
	                
	                if (commentsLanding){tabHost.setCurrentTab(1);}
	                else {tabHost.setCurrentTab(0);}
	                
	                // For an empty list no adapter is set, because getTattoo detached it; the
	                // comment-added callback relies on that to know it must create one.
	                if(mComments.size() <= 0) {
	                	findViewById(R.id.empty_comments).setVisibility(View.VISIBLE);
	                }else{
	                	findViewById(R.id.empty_comments).setVisibility(View.GONE);
	                	mCommentList.setAdapter(new TattooCommentListAdapter(appContext, R.layout.list_item_comment, R.id.commentText, mComments));
	                	
	                }
                	
					tattooImage = (ZoomPanImageView) findViewById(R.id.tattooViewer);
					
					// Cleared so that download, share and wallpaper save the new image instead of
					// reusing the previous page's file.
					filePath = null;	// Clear old file path so a new one is created
					imageDownloader.download(mTattoo.image, tattooImage);
					
					// Only the first good load inflates the bars; the flag is cleared at once so
					// later loads take the refresh branch.
					if(mInflateView){
						
						mInflateView = false;
						
						// Status Bar
						
						LinearLayout statusBarContainer = (LinearLayout) findViewById(R.id.tatStatus);
						
						View statusBar = inflater.inflate(R.layout.bar_tattoo_status_none, null);
						
						final TextView userName = (TextView) statusBar.findViewById(R.id.nickname);
						
						mRating = (RatingBar) statusBar.findViewById(R.id.overallRatingStars);
						mMyRating = (RatingBar) statusBar.findViewById(R.id.myRatingStars);
						
						userName.setText(mTattoo.nickname);
						mRating.setRating(mTattoo.rating);
						mMyRating.setRating(mTattoo.userRating);
						
						// Show rate it dialog
						
						statusBar.setOnTouchListener(new View.OnTouchListener() {

							public boolean onTouch(View v, MotionEvent event) {
								
	                       	 	// The rating dialog opens on ACTION_UP, and returning true
	                       	 	// consumes every touch on the bar.
	                       	 	if(event.getAction() == MotionEvent.ACTION_UP){
	                       	 		TattooRatingDialog.Builder.from(TattooActivity.this)
	                       	 			.setTattooId(mTattoo.id)
	                       	 			.setInitialTattooRating(mTattoo.userRating)
	                       	 			.setOnTattooRatingChangedListener(new TattooRatingDialog.OnTattooRatingChangedListener() {
										
										@Override
										public void onTattooRatingChanged(float oldRating, final float newUserRating, final float newRating, final int newVoteCount) {
											TattooActivity.this.runOnUiThread(new Runnable() {
												@Override
				                                public void run() {
													mTattoo.userRating = newUserRating;
													mMyRating.setRating(newUserRating);

													mTattoo.rating = newRating;
													mTattoo.votes = newVoteCount;
													mRating.setRating(newRating);
												}
											});
										}
									}).show();
								}
	                       	 	return true;
							}
						});
						
						statusBarContainer.addView(statusBar);
						
						// Pagination
						
						LinearLayout paginationContainer = (LinearLayout) findViewById(R.id.tatPagination);
						
						View pagination = inflater.inflate(R.layout.bar_tattoo_pagination, null);
						
						final ImageView prevTattoo = (ImageView) pagination.findViewById(R.id.page_previous);
						final ImageView nextTattoo = (ImageView) pagination.findViewById(R.id.page_next);
						
						final TextView count = (TextView) pagination.findViewById(R.id.pageCount);
						
						if(mTotal > 1){
							
							// Example: offset 4 with a total of 20 shows "5 OF 20 IMAGES".
							int tattooNumb = (mTattoo.offset + 1);
							
							count.setText(tattooNumb + " OF "+ mTotal +" IMAGES");
														
							prevTattoo.setOnClickListener(new View.OnClickListener() {
	                        	 public void onClick(View v) {
	                        		 if(!mPageLock){
	                        			 mPageLock = true;
	                        			 	// Clamped so an offset of 0 stays 0 instead of going
	                        			 	// to -1.
	                        			 	int offset = mTattoo.offset-1;
	                        			 	if(offset < 0){offset = 0;}
	                        		 	
	                        			// The new request copies only the filters and image sizes;
	                        			// id is the prev_id from the last reply, and the server
	                        			// fields stay at their defaults until the next reply
	                        			// arrives.
	                        			TattooInfo prevTattooInfo = new TattooInfo();
	                        			prevTattooInfo.lt = mTattoo.lt;
	                        			prevTattooInfo.userFavorite = 0;
		    							prevTattooInfo.imageSize = mTattoo.imageSize;
		    							prevTattooInfo.imageWidth = mTattoo.imageWidth;
		    							prevTattooInfo.imageHeight = mTattoo.imageHeight;
	                        			prevTattooInfo.id = mTattoo.prev;
	                        			prevTattooInfo.offset = offset;
	                        			
	                        			// If there's a given category, keep it.
	                        			if(mTattoo.cid != null && mTattoo.cid.length() > 0){
	                        				prevTattooInfo.cid = mTattoo.cid;
	                        			}
	                        			
	                        			// If there's a given user, keep it.
	                        			if(mTattoo.uid != null && mTattoo.uid.length() > 0){
	                        				prevTattooInfo.uid = mTattoo.uid;
	                        			}
	                        			
	                        			// If there's a given search keyword, keep it.
	                        			if(mTattoo.term != null && mTattoo.term.length() > 0){
	                        				prevTattooInfo.term = mTattoo.term;
	                        			}
	                        			
	                        			// If there's a given set of tattoos (favs), keep it.
	                        			if(mTattoo.ids != null && mTattoo.ids.length() > 0){
	                        				prevTattooInfo.ids = mTattoo.ids;
	                        			}
	                        			
	                        			// If there's a given month, keep it.
	                        			if(mTattoo.month != null && mTattoo.month.length() > 0){
	                        				prevTattooInfo.month = mTattoo.month;
	                        			}
	                        			
	                        			// If there's a given year, keep it.
	                        			if(mTattoo.year > 0){
	                        				prevTattooInfo.year = mTattoo.year;
	                        			}
	                        			
	                        			mTattoo = prevTattooInfo;
	                        			
	                        			 // getFavorites looks up the favorite flag and rating for
	                        			 // the new id and then calls getTattoo.
	                        			 getFavorites();
	                        		}
	                        	}
	                        });
							
	                        // This check runs only on first inflation; later loads make the arrows
	                        // visible again and repeat the check in the refresh branch.
	                        if(mTattoo.prev <= 0) {
	                        	pagination.findViewById(R.id.prev_white).setVisibility(View.GONE);
	                        	pagination.findViewById(R.id.prev_grey).setVisibility(View.GONE);
	                        	prevTattoo.setVisibility(View.GONE);
	                        }
	                        
	                        nextTattoo.setOnClickListener(new View.OnClickListener() {
	                        	 public void onClick(View v) {
	                        		 if(!mPageLock){

	                       				 // tatDisplayCount counts next taps for the whole app;
	                       				 // when it equals an entry in interstitial_ad_counts,
	                       				 // AdHelper is asked for an ad. Example: with counts {5,
	                       				 // 15} the fifth tap asks for one. iAdCount caps these
	                       				 // requests at three, shared with download and wallpaper.
	                       				 App.tatDisplayCount++;
		                        		 
		                        		 int[] counts = getResources().getIntArray(R.array.interstitial_ad_counts);
		                        		 for(int count : counts) {
		                        			if(App.tatDisplayCount == count && App.iAdCount < 3) {
		                        				App.iAdCount++;
		                        				AdHelper.getInterstitialAd(TattooActivity.this, App.tatDisplayCount);
		                        			}
		                        		 }
		                        		 
	                        			 mPageLock = true;
	                        			 	// The offset is not checked against mTotal; the arrow
	                        			 	// is hidden when the reply's next_id is 0 or less.
	                        			 	int offset = mTattoo.offset+1;
	                        		 	
	                        			TattooInfo nextTattooInfo = new TattooInfo();
	                        			nextTattooInfo.lt = mTattoo.lt;
	                        			nextTattooInfo.userFavorite = 0;
		    							nextTattooInfo.imageSize = mTattoo.imageSize;
		    							nextTattooInfo.imageWidth = mTattoo.imageWidth;
		    							nextTattooInfo.imageHeight = mTattoo.imageHeight;
	                        			nextTattooInfo.id = mTattoo.next;
	                        			nextTattooInfo.offset = offset;
	                        			
	                        			// If there's a given category, keep it.
	                        			if(mTattoo.cid != null && mTattoo.cid.length() > 0){
	                        				nextTattooInfo.cid = mTattoo.cid;
	                        			}
	                        			
	                        			// If there's a given user, keep it.
	                        			if(mTattoo.uid != null && mTattoo.uid.length() > 0){
	                        				nextTattooInfo.uid = mTattoo.uid;
	                        			}
	                        			
	                        			// If there's a given search keyword, keep it.
	                        			if(mTattoo.term != null && mTattoo.term.length() > 0){
	                        				nextTattooInfo.term = mTattoo.term;
	                        			}
	                        			
	                        			// If there's a given set of tattoos (favs), keep it.
	                        			if(mTattoo.ids != null && mTattoo.ids.length() > 0){
	                        				nextTattooInfo.ids = mTattoo.ids;
	                        			}
	                        			
	                        			// If there's a given month, keep it.
	                        			if(mTattoo.month != null && mTattoo.month.length() > 0){
	                        				nextTattooInfo.month = mTattoo.month;
	                        			}
	                        			
	                        			// If there's a given year, keep it.
	                        			if(mTattoo.year > 0){
	                        				nextTattooInfo.year = mTattoo.year;
	                        			}
	                        			
	                        			mTattoo = nextTattooInfo;
	                        			
	                        			 getFavorites();
	                        		}
	                        	}
	                        });
							
	                        if(mTattoo.next <= 0) {
	                        	pagination.findViewById(R.id.next_white).setVisibility(View.GONE);
	                        	pagination.findViewById(R.id.next_grey).setVisibility(View.GONE);
	                        	nextTattoo.setVisibility(View.GONE);
	                        }
							
						}else{
							
							// Example: a one-item list shows "1 OF 1 IMAGE" with both arrows
							// hidden.
							int tattooNumb = (mTattoo.offset + 1);
							
							count.setText(tattooNumb + " OF "+ mTotal +" IMAGE");
							pagination.findViewById(R.id.prev_white).setVisibility(View.GONE);
                        	pagination.findViewById(R.id.prev_grey).setVisibility(View.GONE);
                        	pagination.findViewById(R.id.next_white).setVisibility(View.GONE);
                        	pagination.findViewById(R.id.next_grey).setVisibility(View.GONE);
                        	prevTattoo.setVisibility(View.GONE);
                        	nextTattoo.setVisibility(View.GONE);
						}

						paginationContainer.addView(pagination);
						
						// Action Bar
						
						LinearLayout actionsContainer = (LinearLayout) findViewById(R.id.tatActions);
						
						View actions = inflater.inflate(R.layout.bar_tattoo_actions, null);
						
						ImageView download = (ImageView) actions.findViewById(R.id.downloadTattoo);
						ImageView share = (ImageView) actions.findViewById(R.id.shareTattoo);
						final ImageView favorite = (ImageView) actions.findViewById(R.id.favoriteTattoo);
						ImageView wallpaper = (ImageView) actions.findViewById(R.id.tattooWallpaper);

						download.setOnClickListener(new View.OnClickListener() {
                        	 public void onClick(View v) {
								 // mTattoo.image is null between a page tap and its reply, because
								 // paging replaces mTattoo, so the user is asked to wait.
								 if(mTattoo.image != null){

                                     // Only this button sets the flag, so share and wallpaper call
                                     // downloadImage without showing the completion dialog.
                                     askedToDownload = true;	// Flag needed by downloadImage func
                                     downloadImage();
                                 }else{
								 	showWaitMsg();
								 }
                         	}
                        });
						
						share.setOnClickListener(new View.OnClickListener() {
                        	 public void onClick(View v) {
                        		 if(mTattoo.image != null){
                        			 
                        			 String msg = "Check out this tattoo from Tattoo Designs FREE "+ App.url;

                        			// Reuses the file already saved for this image, or else lets
                        			// downloadImage write one; a null result means saving failed.
                        			Uri imagePath = (filePath != null) ? filePath : downloadImage();
                        			if(imagePath != null) {
                        				Intent intent = new Intent(TattooActivity.this, ShareActivity.class);
                        				intent.putExtra("image", imagePath.toString());
                        				intent.putExtra("message", msg);
                        				intent.putExtra("type", "Tat");
                        				startActivity(intent);
                        			} else {
	                       				Toast.makeText(getApplicationContext(), "Unable to get image.", Toast.LENGTH_SHORT).show();
                        			}
								 }else{
								 	showWaitMsg();
								 }
                         	}
                        });

						if(mTattoo.userFavorite == 1){
							favorite.setImageResource(R.drawable.btn_bottom_favorites_on);
						}else{
							favorite.setImageResource(R.drawable.btn_bottom_favorites_off);
						}
						
						favorite.setOnClickListener(new View.OnClickListener() {
                        	 public void onClick(View v) {
                        		 // Toggles between 0 and 1 and stores the change through
                        		 // UserDataHelper.setFavorite with the whole mTattoo; the
                        		 // analytics event is logged only when turning a favorite on.
                        		 if(mTattoo.userFavorite == 1){
                        			 mTattoo.userFavorite = 0;
                        			 favorite.setImageResource(R.drawable.btn_bottom_favorites_off);
                        		 }else{
                        			 mTattoo.userFavorite = 1;
                        			 favorite.setImageResource(R.drawable.btn_bottom_favorites_on);
                        			 
		                        		 if(App.Config.isFlurryEnabled()){
			           	        	 		Map<String,String> flurryParams = new HashMap<String,String>();
			           	        	 		flurryParams.put("Tattoo", mTattoo.image);
			           	        	 		FlurryAgent.logEvent("V4: Favorite", flurryParams);
		           	        	 		 }
                        		 }
                        		 
                     			UserDataHelper.setFavorite(appContext, mTattoo);

                         	}
                        });
						
						wallpaper.setOnClickListener(new View.OnClickListener() {
                        	 public void onClick(View v) {
								 if(mTattoo.image != null){
	
                        			AlertDialog.Builder builder = new AlertDialog.Builder(TattooActivity.this);
                                    builder.setTitle("Change Device Wallpaper");
                                    builder.setIcon(R.drawable.ic_launcher);
                            
                                    builder.setPositiveButton("Set Wallpaper", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
										
											// If the filePath property is not set yet, run the
											// download code here; it handles already downloaded
											// images as well
											if(filePath == null)
											{
												downloadImage(); 
											}
			
                        					// If downloadImage could not save the file, filePath
                        					// stays null and setWallpaper shows its error toast.
                        					setWallpaper();

					                        dialog.dismiss();
                                    	}
                                    });
                            
                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        	dialog.dismiss();
                                        }
                                    });
                            
                                    builder.setMessage("Set my device's wallpaper to this image?");
                                    builder.show();
                                    
								 }else{
                        		 
                        			showWaitMsg();
								 }
                         	}
                        });

						actionsContainer.addView(actions);
						
					}else{
						
						final TextView userName = (TextView) findViewById(R.id.nickname);
						userName.setText(mTattoo.nickname);
						mRating.setRating(mTattoo.rating);
						mMyRating.setRating(mTattoo.userRating);
						
						TextView count = (TextView) findViewById(R.id.pageCount);
						ImageView prevTattoo = (ImageView) findViewById(R.id.page_previous);
						ImageView nextTattoo = (ImageView) findViewById(R.id.page_next);
						
						// Arrows are made visible before the checks below, since the previous page
						// may have hidden them.
						prevTattoo.setVisibility(View.VISIBLE);
						nextTattoo.setVisibility(View.VISIBLE);
                    	findViewById(R.id.prev_white).setVisibility(View.VISIBLE);
                    	findViewById(R.id.prev_grey).setVisibility(View.VISIBLE);
                    	findViewById(R.id.next_white).setVisibility(View.VISIBLE);
                    	findViewById(R.id.next_grey).setVisibility(View.VISIBLE);
						
						if(mTotal > 1){
							
							int tattooNumb = (mTattoo.offset + 1);
							
							count.setText(tattooNumb + " OF "+ mTotal +" IMAGES");
							
	                        if(mTattoo.prev <= 0) {
	                        	findViewById(R.id.prev_white).setVisibility(View.GONE);
	                        	findViewById(R.id.prev_grey).setVisibility(View.GONE);
	                        	prevTattoo.setVisibility(View.GONE);
	                        }

	                        if(mTattoo.next <= 0) {
	                        	findViewById(R.id.next_white).setVisibility(View.GONE);
	                        	findViewById(R.id.next_grey).setVisibility(View.GONE);
	                        	nextTattoo.setVisibility(View.GONE);
	                        }
						}else{
							
							int tattooNumb = (mTattoo.offset + 1);
							
							count.setText(tattooNumb + " OF "+ mTotal +" IMAGE");
							findViewById(R.id.prev_white).setVisibility(View.GONE);
                        	findViewById(R.id.prev_grey).setVisibility(View.GONE);
                        	findViewById(R.id.next_white).setVisibility(View.GONE);
                        	findViewById(R.id.next_grey).setVisibility(View.GONE);
                        	prevTattoo.setVisibility(View.GONE);
                        	nextTattoo.setVisibility(View.GONE);
						}
						
						// The favorite click listener wired on first inflation reads mTattoo when
						// clicked, so only the icon needs refreshing here.
						ImageView favorite = (ImageView) findViewById(R.id.favoriteTattoo);

						if(mTattoo.userFavorite == 1){
							favorite.setImageResource(R.drawable.btn_bottom_favorites_on);
						}else{
							favorite.setImageResource(R.drawable.btn_bottom_favorites_off);
						}
					}

					// Hidden only on a successful load; the no-results path instead hides the
					// progress bar and sets the status text.
					findViewById(R.id.empty).setVisibility(View.GONE);
				}
			};

			runOnUiThread(mRunnable);
		}else{
			// ErrorActivity is started on top, and this activity is not finished.
			if (error) {
				Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
				startActivity(intent);
			}else{
				Runnable mRunnable = new Runnable() {
					public void run() {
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
	 * Uri of the JPEG saved for the current image; updateView resets it to null on each load and
	 * downloadImage sets it once the file exists.
	 */
	Uri filePath;
	/**
	 * Saves the current image as a JPEG in a tattoos folder under the public Pictures directory
	 * and returns filePath. The bitmap comes from App.images by URL, or else from the drawable
	 * shown in tattooImage. If any step fails, filePath keeps the null that updateView set.
	 */
	public Uri downloadImage() {

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			File pics = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tattoos");
			// If the folder cannot be made, opening the stream below throws and the catch shows
			// the failure toast.
			pics.mkdirs();
			
			Bitmap bm = App.images.getBitmapFromCache(mTattoo.image);

			// The fallback reads tattooImage, which is set only in updateView.
			if(bm == null && mTattoo.image != null && null != tattooImage.getDrawable() && tattooImage.getDrawable() instanceof BitmapDrawable) {
				bm = ((BitmapDrawable) tattooImage.getDrawable()).getBitmap();
			}
			
			if(null != bm) {
				// Example: nickname "ink" and id 12 give "ink_12.JPEG".
				String imageFileName = mTattoo.nickname +"_"+ mTattoo.id +".JPEG";

				try {
					File imageFile = new File(pics, imageFileName);
					// The nickname comes from the reply, so a name with separators such as ../
					// could resolve outside pics; such a name is refused through the catch below.
					if(!isInsideFolder(pics, imageFile)) {
						throw new FileNotFoundException(imageFileName);
					}
					// An existing file is not written again; an explicit download still shows the
					// dialog, but the analytics event is logged only for a new file.
					if(!imageFile.exists()) {
						FileOutputStream fos = new FileOutputStream(imageFile);
						
						bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
						
						// Only show download complete pop-up if user clicked the download button.
						if(askedToDownload){

							askedToDownload = false; // Clear flag
							
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
		                    builder.setTitle("Image downloaded");
		                    builder.setIcon(R.drawable.ic_launcher);
		            
		                    builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int id) {
		                        	dialog.dismiss();
		                    	}
		                    });
		            
		                    builder.setMessage("Image downloaded successfully to "+ imageFile.toString() +".");
		                    builder.show();

		                    // Downloads count toward the same three-request iAdCount cap as next
		                    // taps and wallpaper.
		                    if(App.iAdCount < 3) {
                				App.iAdCount++;
                				AdHelper.getInterstitialAd(this, 10);
                			}

		                    if(App.Config.isFlurryEnabled()){
			        	 		Map<String,String> flurryParams = new HashMap<String,String>();
			        	 		flurryParams.put("Tattoo", mTattoo.image);
			        	 		FlurryAgent.logEvent("V4: Downloaded Tattoo", flurryParams);
		        	 		 }
		        	 	}
					} else {

                        // Only show download complete pop-up if user clicked the download button.
                        if(askedToDownload){

                            askedToDownload = false; // Clear flag

							AlertDialog.Builder builder = new AlertDialog.Builder(this);
		                    builder.setTitle("Image downloaded");
		                    builder.setIcon(R.drawable.ic_launcher);
		            
		                    builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int id) {
		                        	dialog.dismiss();
		                    	}
		                    });
		            
		                    builder.setMessage("Image downloaded successfully to "+ imageFile.toString() +".");
		                    builder.show();

		                    if(App.iAdCount < 3) {
                				App.iAdCount++;
                				AdHelper.getInterstitialAd(this, 10);
                			}
		        	 	}
					}

					// Set in both branches, after the file was found or written.
					filePath = Uri.fromFile(imageFile);
				} catch (IOException e) {

		        	e.printStackTrace();
		        	Toast.makeText(getApplicationContext(), "Image download failed.", Toast.LENGTH_SHORT).show();
		        }
			} else {
		        Toast.makeText(getApplicationContext(), "Image download failed.", Toast.LENGTH_SHORT).show();
			}
        } else {
	        Toast.makeText(getApplicationContext(), "Unable to download image.", Toast.LENGTH_SHORT).show();
        }
		
		return filePath;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The separator is
     * added so that a sibling folder does not pass. Example: with base /p/tattoos,
     * /p/tattoos2/a.JPEG fails the prefix "/p/tattoos/". An IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
    	try {
    		String basePath = base.getCanonicalPath() + File.separator;
    		return file.getCanonicalPath().startsWith(basePath);
    	} catch (IOException e) {
    		return false;
    	}
    }

    /**
     * Reads the saved file back through MediaStore, scales it to the screen size and sets it as
     * the wallpaper. The aspect ratio is not kept: on a 1080x1920 screen an 800x800 image is
     * stretched to 1080x1920.
     */
    private void setWallpaper() {

    	if(filePath != null){
    		
    		final WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());

        	try {
				
        		// Get screen size then create scaled bitmap from the original file
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics();
				display.getMetrics(outMetrics);
				
				int  newHeight = outMetrics.heightPixels;
			 	int  newWidth = outMetrics.widthPixels;
				Bitmap bitmapResized = Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(this.getContentResolver(), filePath) , newWidth, newHeight, false);
				
				// The desired size is set to the same screen dimensions used for scaling.
				wallpaperManager.suggestDesiredDimensions(newWidth, newHeight); 
				wallpaperManager.setBitmap(bitmapResized);
				
				Toast.makeText(getApplicationContext(), "Wallpaper set successfully.", Toast.LENGTH_SHORT).show();
				
				if(App.iAdCount < 3) {
    				App.iAdCount++;
    				AdHelper.getInterstitialAd(this, 10);
    			}
				
				 if(App.Config.isFlurryEnabled()){
	        	 		Map<String,String> flurryParams = new HashMap<String,String>();
	        	 		flurryParams.put("Tattoo", mTattoo.image);
	        	 		FlurryAgent.logEvent("V4: Set Wallpaper", flurryParams);
        	 		 }
        	 	
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), "Error setting wallpaper", Toast.LENGTH_SHORT).show();
			}
         	
    	}else{
    		// A null filePath means the save failed before this was called.
    		Toast.makeText(getApplicationContext(), "Error setting wallpaper", Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Shown by download, share and wallpaper when mTattoo.image is still null.
     */
    public void showWaitMsg(){
  		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Getting Image");
        builder.setIcon(R.drawable.ic_launcher);

        builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
        	}
        });

        builder.setMessage("Please wait for image to load on screen.");
        builder.show();
    }

	    /**
	     * Set true by InterstitialAdListener once the interstitial has loaded; onBackPressed needs
	     * it and clears it when it shows the ad.
	     */
	    boolean adLoaded = false;
	    /**
	     * After onBackPressed shows the interstitial in place of the normal back, closing the ad
	     * or leaving the app through it finishes the activity.
	     */
	    class InterstitialAdListener extends AdListener {

	    	@Override
	    	public void onAdLoaded() {
	    		super.onAdLoaded();

	    		// adLoaded is set only when the ad also reports itself loaded.
	    		if(admobAd != null && admobAd.isLoaded()){

		    		adLoaded = true;
	    		}
	    	}
	    	
	    	@Override
	    	public void onAdFailedToLoad(int errorCode) {
	    		super.onAdFailedToLoad(errorCode);

	    		// A failed load blocks the back-press ad.
	    		adLoaded = false;
	    	}
	    	
			@Override
	    	public void onAdLeftApplication() {
				super.onAdLeftApplication();
	    		
				finish();
		  	}
			
	        @Override
	        public void onAdClosed() {
	            super.onAdClosed();

	            finish();
	        }
	    }
}
