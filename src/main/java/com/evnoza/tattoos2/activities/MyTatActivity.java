/*
 * Shows one of the signed-in user's own uploaded tattoo images. It merges rows from the local
 * my_tattoos and tattoos_udata tables with a server reply fetched through TattoosApiIntentService,
 * then builds status, action and pagination bars for that image. A full load runs as a chain:
 * getFavorites reads the favorite flag, getMyTattoos counts pending rows and finds local
 * neighbours, getTattoo starts the service call, and its ResultReceiver calls updateView; onResume
 * re-enters at getTattoo. The steps pass state through fields, chiefly mTattoo, mTotal,
 * mCountPending, localNext, localPrev and error, so each step relies on the earlier ones having
 * reset or filled them. Paging swaps in a fresh TattooInfo and restarts the chain, while download,
 * share, wallpaper, delete and contest entry act on whichever tattoo is current.
 */
package com.evnoza.tattoos2.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Environment;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.OnNavigationListener;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;
import com.evnoza.tattoos2.adapters.TattooCommentListAdapter;
import com.evnoza.tattoos2.dialogs.TattooCommentDialog;
import com.evnoza.tattoos2.dialogs.TattooCommentDialog.OnTattooCommentAddedListener;
import com.evnoza.tattoos2.helpers.UserDataHelper;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.utilities.TattooImageDownloader;
import com.evnoza.tattoos2.values.TattooCommentInfo;
import com.evnoza.tattoos2.values.TattooInfo;
import com.evnoza.tattoos2.widgets.ZoomPanImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity, whose getNavigationListener supplies the action bar list callback wired up
 * at the end of onCreate.
 */
public class MyTatActivity extends BaseActivity {
	private TabHost tabHost;
	View tattooTabLine, rootView;
	Context mContext;
	/**
	 * Status and type from the launch extras. An mType of 3 makes getMyTattoos look up the current
	 * tattoo and its neighbours among local rows, and the paging handlers overwrite both values
	 * before reloading.
	 */
	int mStatus, mType;
	public TattooImageDownloader imageDownloader;
	LayoutInflater inflater;
	/**
	 * Shared database from App. Every query, update, insert and delete in this activity runs on
	 * the UI thread: from onCreate, from click handlers, or from receivers and runnables posted
	 * there.
	 */
	SQLiteDatabase db = App.getDatabase();
	Bundle mParams;
	/**
	 * Tattoo being shown. Paging replaces the whole instance, so listeners read this field when
	 * they fire and always act on the current tattoo.
	 */
	TattooInfo mTattoo = new TattooInfo();
	ZoomPanImageView tattooImage;
	TextView tattooTabTitle, mDate, mMessage;
	Drawable tabBackground;
	Uri filePath;
	/**
	 * mTotal is the image count shown in the page label. getMyTattoos first sets it to the number
	 * of local rows, then the server reply replaces it with its total plus the pending count.
	 */
	int mZoom = 1, mTotal = 0;
	/**
	 * localNext and localPrev are true when that neighbour was found among local rows, so paging
	 * to it loads by local id with type 3 rather than by server id.
	 */
	boolean mInflateView = true, localNext = false, localPrev=false;
	/**
	 * Placeholder and failure bitmaps, passed to imageDownloader in onCreate.
	 */
	public Bitmap temp, errorImage;
	View indicator1, indicator2;
	/**
	 * Number of local rows with tattoo_status 0, counted again on each getMyTattoos. Offsets shift
	 * by this count when paging between pending local images and server images.
	 */
	int mCountPending = 0;
	/**
	 * Starts true so onResume does not reload before the first load has finished. updateView
	 * clears it, and onResume sets it again before reloading.
	 */
	boolean lock = true;
	ListView mCommentList;
	ArrayList<TattooCommentInfo> mComments = new ArrayList<TattooCommentInfo>();
	/**
	 * Only the download button sets this, so only that path shows the success dialog. Share,
	 * wallpaper and delete call downloadImage silently.
	 */
	boolean askedToDownload = false;
	/**
	 * Set when the fetch, JSON parsing or view building fails. updateView builds nothing while it
	 * is true, and the next getTattoo clears it.
	 */
	boolean error = false;
	/**
	 * approved_on text from the server, parsed as yyyy-MM-dd HH:mm:ss in updateView. updateMessage
	 * later overwrites it in MM/dd/yyyy form.
	 */
	String mApprovedDate;
	/**
	 * Read from the contest field only when the server status is 1. Boolean.parseBoolean yields
	 * false for any text other than "true", ignoring case.
	 */
	boolean mContestTat = false;
	private AdView bannerAdView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		// getExtras is used without a null check, so the activity must be started with extras.
		mParams = getIntent().getExtras();
		
		// The numeric extras arrive as strings. A missing or non-numeric id, o, status or type
		// makes parseInt throw, and the activity fails to start.
		mTattoo.id = Integer.parseInt(mParams.getString("id"));
		mTattoo.localId = mParams.getString("oid");
		mTattoo.offset = Integer.parseInt(mParams.getString("o"));
		mTattoo.uid = String.valueOf(App.Settings.getUserId());
		// Starts at 0 and is filled by getFavorites when tattoos_udata has a row for this id.
		mTattoo.userFavorite = 0;
		mStatus = Integer.parseInt(mParams.getString("status"));
		mType = Integer.parseInt(mParams.getString("type"));
		mTattoo.type = mType;
		mTattoo.status = mStatus;
		
		setContentView(R.layout.view_tattoo);
		
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		//set image width from the screen width
		mTattoo.imageSize = outMetrics.widthPixels - 10;
		// Also stored as the app-wide maximum image size. Example: a screen 1080 pixels wide gives
		// 1070.
		App.Settings.setMaxImageSize(mTattoo.imageSize);
		
		temp = BitmapFactory.decodeResource(getResources(), R.drawable.temp_article_image);
		errorImage = BitmapFactory.decodeResource(getResources(), R.drawable.error_image);
		// The downloader shares the App.images cache, and downloadImage later looks up the shown
		// bitmap in that cache by image URL.
		imageDownloader = new TattooImageDownloader(App.images, temp, errorImage);
		
		LinearLayout wrapper = (LinearLayout)findViewById(R.id.tattooView);
	  	rootView = wrapper.getRootView();
	  	int background = App.Settings.getBackground();
	  	rootView.setBackgroundResource(background);
	  	
	  	// The background is applied before the theme, so AppTheme works on a root that already has
	  	// the saved background.
	  	AppTheme.apply(rootView);
	  	
	  	//build tabs
	  	inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tabHost = (TabHost) findViewById(R.id.tabhost);     
		// A TabHost found with findViewById needs setup before tabs are added.
		tabHost.setup();
		mCommentList = (ListView)findViewById(R.id.tattoo_comment_items);
		
		TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.setDividerDrawable(null);
		
		tabWidget.setBackgroundResource(R.drawable.tab_indicator_comments);
		indicator1 = inflater.inflate(R.layout.tab_indicator2_left, null);
		
		tattooTabTitle = (TextView)indicator1.findViewById(R.id.textView1);
		tattooTabLine = indicator1.findViewById(R.id.line);
		// Kept in a field so updateView can restore the tattoo tab background for approved images
		// after clearing it for others.
		tabBackground = getResources().getDrawable(R.drawable.tab_indicator2_text);
		tattooTabTitle.setText("TATTOO");
		
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(indicator1).setContent(R.id.tab_tattoo));
		
		indicator2 = inflater.inflate(R.layout.tab_indicator2_right, null);
		((TextView)indicator2.findViewById(R.id.textView1)).setText("COMMENTS (0)");
		
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(indicator2).setContent(R.id.tab_comments));

		// Home and up are set to opposite values, so exactly one of them is enabled depending on
		// the config.
		getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
		getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());
		
		if (getResources().getBoolean(R.bool.use_flurry_analytics))
			FlurryAgent.onPageView();
		
		// A user id of 0 means no account, and such users get a prompt to create one. Otherwise a
		// comment dialog opens for the current tattoo's id and image URL.
		findViewById(R.id.comment_create).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				if(App.Settings.getUserId() == 0)
				{
					AlertDialog.Builder notFoundBuilder = new AlertDialog.Builder(MyTatActivity.this);
					notFoundBuilder.setTitle("Action Required");
					notFoundBuilder.setIcon(R.drawable.ic_launcher);
					notFoundBuilder.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    	Intent intent = new Intent(MyTatActivity.this, CreateAccountActivity.class);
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
				}
				else
				{
					TattooCommentDialog.Builder commentBuilder = TattooCommentDialog.Builder.from(MyTatActivity.this);
					
					commentBuilder.setTattooId(mTattoo.id);
					commentBuilder.setTattooImage(mTattoo.image);
					commentBuilder.setOnTattooCommentAddedListener(new OnTattooCommentAddedListener() {
						
						@Override
						public void onTattooCommentAdded(final TattooCommentInfo comment) {
							// Posted with runOnUiThread so the list and tab label change on the UI
							// thread, whichever thread calls the listener.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The new comment goes first, at index 0, ahead of the
									// comments loaded from the server.
									MyTatActivity.this.mComments.add(0, comment);
									
									// An existing adapter is only notified. With no adapter yet,
									// the empty-comments placeholder is hidden and a new adapter
									// is built over mComments.
									if(mCommentList != null && mCommentList.getAdapter() != null)
										((TattooCommentListAdapter)mCommentList.getAdapter()).notifyDataSetChanged();
									else if(mCommentList != null)
									{
										findViewById(R.id.empty_comments).setVisibility(View.GONE);
										mCommentList.setAdapter(new TattooCommentListAdapter(MyTatActivity.this, R.layout.list_item_comment, 
												R.id.commentText, MyTatActivity.this.mComments));
									}
									
									((TextView) indicator2.findViewById(R.id.textView1)).setText("COMMENTS (" + MyTatActivity.this.mComments.size() + ")");
									
									// The soft keyboard is hidden only when some view still holds
									// focus, since its window token is needed.
									if(MyTatActivity.this.getCurrentFocus() != null)
									{
										InputMethodManager inputManager = (InputMethodManager)
										        getSystemService(Context.INPUT_METHOD_SERVICE); 
									
										inputManager.hideSoftInputFromWindow((null == MyTatActivity.this.getCurrentFocus()) ? null : 
										MyTatActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
									}
								}
								
							});
						}
					});
					
					commentBuilder.show();
				}
			}
			
		});
		// Set the layout view of the action bar
		App.page = "TATTOOS";
		ActionBar bar = getSupportActionBar();
		ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, 
				getResources().getStringArray(R.array.action_bar_categories_array));
		mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
		// List navigation shows the category spinner. Choosing a category is handled by the
		// listener from BaseActivity.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		OnNavigationListener mOnNavigationListener = getNavigationListener();
		bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);
		
		// Starts the first load chain. The tattoo views are filled only when the service replies.
		getFavorites();
		
		// Look up the AdView as a resource and load a request.
	    bannerAdView = (AdView)this.findViewById(R.id.adView);
	    bannerAdView.loadAd(new AdRequest.Builder().build());
		
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onPause()
	{
		// Ad pause, resume and destroy calls are made only above API level 8.
		if(bannerAdView != null && Build.VERSION.SDK_INT > 8)
		{
			bannerAdView.pause();
		}
		
		super.onPause();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(bannerAdView != null && Build.VERSION.SDK_INT > 8)
		{
			bannerAdView.destroy();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		
		// The background is read again on every resume, so a change made on another screen shows
		// on return.
		LinearLayout wrapper = (LinearLayout)findViewById(R.id.tattooView);
		View rootView = wrapper.getRootView();
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		
		// Reloads only after an earlier load has finished; getTattoo clears the comments first.
		if (!lock) {
			lock = true;
			getTattoo();
		}
		
		if(bannerAdView != null && Build.VERSION.SDK_INT > 8)
		{
			bannerAdView.resume();
		}
	}
	
	/**
	 * Resets the counters and local-neighbour flags, reads the favorite flag for mTattoo.id, then
	 * goes on to getMyTattoos. When no row matches, userFavorite keeps the value it already had.
	 */
	public void getFavorites() {
		mTotal = 0;
		mCountPending = 0;
		localNext = false;
		localPrev = false;
		String sql = "SELECT _id, favorite FROM tattoos_udata WHERE _id = " + mTattoo.id;
		Cursor cursorUserData = db.rawQuery(sql, null);
		
		if (cursorUserData != null) {
			if (cursorUserData.getCount() > 0) {
				cursorUserData.moveToFirst();
			
				int columnIndexId = cursorUserData.getColumnIndexOrThrow("_id");
				int columnIndexFav = cursorUserData.getColumnIndexOrThrow("favorite");
				mTattoo.userFavorite = 0;
				
				// The query already filters on _id, so the id check only confirms the match. If
				// several rows matched, the last one would win.
				do {
					if (cursorUserData.getInt(columnIndexId) == mTattoo.id) {
						mTattoo.userFavorite = cursorUserData.getInt(columnIndexFav);
					}
				} while (cursorUserData.moveToNext());
			
			}
			cursorUserData.close();
		}
		
		getMyTattoos();
	}
	/**
	 * Scans the my_tattoos rows whose tat_id is still 0, in _id order: pending rows count toward
	 * mCountPending. For type 3, it also finds the current tattoo and its neighbours by row
	 * position, then calls getTattoo.
	 */
	public void getMyTattoos() {
		mTotal = 0;
		mCountPending = 0;
		// Rows leave this set once getTattoo writes a server id into tat_id.
		String sql = "SELECT _id, tat_id, tattoo_status, local_image, status_message, tattoo_type FROM my_tattoos WHERE tat_id = 0 ORDER BY _id  ASC ";
		
		Cursor cursorUserData = db.rawQuery(sql, null);
		
		if (cursorUserData != null) {
			if (cursorUserData.getCount() > 0) {
				cursorUserData.moveToFirst();
			
				int columnIndexLocalId = cursorUserData.getColumnIndexOrThrow("_id");
				int columnIndexId = cursorUserData.getColumnIndexOrThrow("tat_id");
				int columnIndexStatus = cursorUserData.getColumnIndexOrThrow("tattoo_status");
				int columnIndexEncoded = cursorUserData.getColumnIndexOrThrow("local_image");
				int columnIndexMsg = cursorUserData.getColumnIndexOrThrow("status_message"); 
				int columnIndexType = cursorUserData.getColumnIndexOrThrow("tattoo_type"); 
				
				// next and prev both hold the row position, counted from 0, while nextTat and
				// prevTat are the positions one after and one before the offset. Example: offset 2
				// makes the row at position 3 the next neighbour and the row at position 1 the
				// previous one.
				int next = 0;
				int prev =0;
				int nextTat = mTattoo.offset + 1;
				int prevTat =  mTattoo.offset - 1;
				do {
					// Pending rows are counted for every type, not just type 3.
					if (cursorUserData.getInt(columnIndexStatus)==0) {
						mCountPending++;
					}
					
					// The else-if chain tests the neighbour positions before the local id, so one
					// row fills at most one role.
					if (mType == 3) {
						if (next == nextTat) {
							mTattoo.localNextId = cursorUserData.getString(columnIndexLocalId);
							localNext = true;
						} else if (prevTat>=0 && prevTat==prev) {
							mTattoo.localPrevId = cursorUserData.getString(columnIndexLocalId);
							localPrev = true;
						} else if (cursorUserData.getString(columnIndexLocalId).equals(mTattoo.localId)) {
							mTattoo.id = cursorUserData.getInt(columnIndexId);
							mTattoo.status = cursorUserData.getInt(columnIndexStatus);
							mTattoo.type = cursorUserData.getInt(columnIndexType);
							mTattoo.baseEncoded = cursorUserData.getString(columnIndexEncoded);
							mTattoo.message = cursorUserData.getString(columnIndexMsg);
						} else if (cursorUserData.getInt(columnIndexId) == mTattoo.id && mTattoo.id > 0) {
							mTattoo.localId = cursorUserData.getString(columnIndexLocalId);
							mTattoo.status = cursorUserData.getInt(columnIndexStatus);
							mTattoo.type = cursorUserData.getInt(columnIndexType);
							mTattoo.message = cursorUserData.getString(columnIndexMsg);
						}
					} else if (mTattoo.offset==0) {
						mTattoo.localPrevId = cursorUserData.getString(columnIndexLocalId);
						localPrev = true;
					} 
					// Every local row counts. The server total replaces this count later if the
					// reply has one.
					mTotal++;
					
					next++;
					prev++;
				} while (cursorUserData.moveToNext());
			
			}
			cursorUserData.close();
			
		} 

		getTattoo();
	}
	
	/**
	 * Clears the comments, then asks the service for the user's tattoo at mTattoo.offset with
	 * local id mTattoo.localId. Success, JSON failure and service failure each end in updateView.
	 */
	public void getTattoo() {
		// The adapter is detached before mComments is cleared, so the list is not left showing an
		// emptied collection.
		mCommentList.setAdapter(null);
		mComments.clear();
		error = false;
		// Collects the parsed comments. They join mComments only when the reply matches the
		// current local id.
		final ArrayList<TattooCommentInfo> infos = new ArrayList<TattooCommentInfo>();
		
		Intent intent = new Intent(MyTatActivity.this, TattoosApiIntentService.class);
		intent.setAction(TattoosApiIntentService.ACTION_GET_USER_TATTOO);
		intent.putExtra("o", String.valueOf(mTattoo.offset));
		intent.putExtra("uid", String.valueOf(App.Settings.getUserId()));
		intent.putExtra("tid", mTattoo.localId);

		// The handler delivers the result on the UI thread, where the lists and fields it
		// changes are read.
		intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (TattoosApiIntentService.SUCCESS == resultCode) {
					try {
						JSONObject json = new JSONObject(resultData.getString("response"));
						
						// Example: a server total of 5 with 2 pending local rows gives mTotal 7.
						// Without a total field, mTotal keeps the local count from getMyTattoos.
						if (json.has("total")) {
							int tempTotal = json.getInt("total");
							tempTotal += mCountPending;
							mTotal = tempTotal;
						}
						// With mTotal at 0, the tattoo object is ignored and updateView shows the
						// no-results message.
						if (mTotal > 0 && json.has("tattoo")) {
							JSONObject tattoo = json.getJSONObject("tattoo");
							// Remembers the id from before the reply, so the block below can tell
							// whether a local row has just gained a server id.
							long tatID = mTattoo.id;
							if (tattoo.has("id")) {
								// Only a reply for the same local id fills in the tattoo. A
								// different local_id leaves mTattoo as it was but still reaches
								// updateView.
								if (mTattoo.localId.equals(tattoo.getString("local_id"))) {
									mTattoo.id = Integer.parseInt(tattoo.getString("id"));
									mTattoo.image = tattoo.getString("image");
									
									// Dropping the local copy makes updateView and the actions
									// work from the server image URL.
									mTattoo.baseEncoded = null;
									
									// A server previous neighbour replaces any local one found
									// earlier, and clearing localPrev makes paging back use the
									// server id.
									if (Integer.parseInt(tattoo.getString("prev_id"))!=0) {
										mTattoo.localPrevId = tattoo.getString("prev_local_id");
										mTattoo.prev = Integer.parseInt(tattoo.getString("prev_id"));
										localPrev = false;
									}
									// A server next neighbour is taken only when getMyTattoos
									// found no local next row.
									if (localNext==false && Integer.parseInt(tattoo.getString("next_id"))!=0) {
										mTattoo.next = Integer.parseInt(tattoo.getString("next_id"));
										mTattoo.localNextId = tattoo.getString("next_local_id");
									}
		
									if (tattoo.has("comments")) {
								      JSONArray comments = new JSONArray(tattoo.getString("comments"));
								      
								      // Tracks the highest comment id in the reply, so it can be
								      // saved to tattoo_comments.
								      long newestComment = 0;
								      for (int i = 0, j = comments.length(); i < j; i++) {
								        JSONObject comment = comments.getJSONObject(i);
		
								        TattooCommentInfo info = new TattooCommentInfo();
								        info.id = comment.getLong("id");
								        info.tattooId = mTattoo.id;
								        
								        
								        // Example: comment ids 12, 40 and 7 leave newestComment at
								        // 40.
								        if (info.id > newestComment)
								        	newestComment = info.id;
								        
								        info.thumb = mTattoo.image;
								        info.commentUserId = comment.getLong("uid");
							      		info.nickname = comment.getString("name");

							      		info.date = comment.getString("date");								      		
							      		info.body = comment.getString("comment");
							      				
							      		infos.add(info);
								      }
								      // Runs only when at least one comment id was above 0.
								      if (newestComment > 0) {
											ContentValues values = new ContentValues();
											values.put("last_comment_id", newestComment);
											// create where clause on the tattoo id so only one record will be updated.
											String selection = "_id = '" + mTattoo.id + "' AND " + "last_comment_id" + " < '" + newestComment + "'";
											// update...
											int rows = db.update("tattoo_comments", values, selection, null);
											// create the record if it was not updated...
											if (rows != 1) {
												values.put("_id", mTattoo.id);
												db.insert("tattoo_comments", null, values);
											}
								      }
																				      
								    }
									// The list now holds only this reply's comments, because
									// getTattoo cleared it before the request.
									mComments.addAll(infos);
									mApprovedDate = tattoo.getString("approved_on");
									mTattoo.status = Integer.parseInt(tattoo.getString("status"));
									// The contest flag is read only for approved tattoos.
									// Otherwise it keeps its earlier value.
									if(Integer.parseInt(tattoo.getString("status")) == 1)
										mContestTat = Boolean.parseBoolean(tattoo.getString("contest"));
							    
									// After a server match the tattoo is treated as a server
									// image, type 1, whatever the local row said.
									mTattoo.type = 1;
		
									mTattoo.message = tattoo.getString("message");
									
									// When the tattoo had no server id before the reply (tatID 0)
									// and the reply gives one with a non-empty image, the local
									// row is linked to it. tat_id is set, local_image is emptied
									// and the type becomes 1, so getMyTattoos no longer lists that
									// row.
									if (tatID == 0 && mTattoo.id!=tatID && (tattoo.getString("image")!=null && tattoo.getString("image").length()>0)) {
										ContentValues values = new ContentValues();
										values.put("tat_id", mTattoo.id);
										values.put("tattoo_status", mTattoo.status);
										values.put("image", mTattoo.image);
										values.put("local_image", "");
										values.put("status_message", mTattoo.message);
										values.put("tattoo_type", 1);
										
			
										String selection = "_id = ?";
										db.update("my_tattoos", values, selection, new String[] { String.valueOf(mTattoo.localId) });
									}
		
								} 
							} else if (localNext==false && tattoo.has("next_id") && Integer.parseInt(tattoo.getString("next_id"))!=0) {
									mTattoo.next = Integer.parseInt(tattoo.getString("next_id"));
									mTattoo.localNextId = tattoo.getString("next_local_id");
								}
						} 	
						updateView();		
					} catch (JSONException e) {
						// With error set, updateView only clears lock and leaves the loading
						// spinner and status text as they were.
						error = true;
						e.printStackTrace();
						updateView();
					}
				} 
				else {
					error = true;
					updateView();
					}
			}
		});
		
		// The IntentService does the network work off the UI thread and reports back through the
		// receiver above.
		startService(intent);
	}
	
	/**
	 * Clears lock, then posts one of two runnables to the UI thread. It builds the full screen
	 * only for a signed-in user with no error and mTotal above 0. With no error but nothing to
	 * show, it replaces the spinner with a no-results message; with error set, it does nothing
	 * more.
	 */
	public void updateView() {
		lock = false;
		if (mTattoo.baseEncoded==null && mTattoo.image==null) {
			Log.e("TATTOO","Tattoo image not set");
		} 
		if (App.Settings.getUserId() > 0 && error==false && mTotal > 0) {
			Runnable mRunnable = new Runnable() {
				@Override
				public void run() {
					Context mContext = MyTatActivity.this;
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					tattooImage = (ZoomPanImageView) findViewById(R.id.tattooViewer);
					// Resets the saved file so share, wallpaper and delete do not reuse the file
					// of a previously shown tattoo.
					filePath = null;
					// A server image URL takes precedence over local data. The URL and the view go
					// to imageDownloader.
					if (mTattoo.image!=null) {
						imageDownloader.download(mTattoo.image, tattooImage);
					} else if (mTattoo.baseEncoded!=null) {
						
						// values without the JPEG base64 prefix are names of locally stored files
						if (!mTattoo.baseEncoded.substring(0, 5).contains("/9j/")) {
							try {
								// openFileInput reads from the app's private files directory,
								// where local images are stored under this name.
								FileInputStream in = mContext.openFileInput(mTattoo.baseEncoded);
								Bitmap bitmap = BitmapFactory.decodeStream(in);
								in.close();
								tattooImage.setImageBitmap(bitmap);
								tattooImage.setImageStartingView();
							} catch (IOException e) {
								// If the file is missing or unreadable, the viewer is hidden
								// rather than showing a broken image.
								tattooImage.setVisibility(View.INVISIBLE);
								tattooImage.setImageStartingView();
								e.printStackTrace();
							}
						} else {
							byte[] decodedString = Base64.decode(mTattoo.baseEncoded, Base64.DEFAULT);
							Bitmap bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
							tattooImage.setImageBitmap(bm);
							tattooImage.setImageStartingView();
						}
					} else {
						// With neither a URL nor local data, the error flag makes the end of this
						// runnable show the no-results message.
						error = true;
					}
			
					final LinearLayout statusBarContainer = (LinearLayout)findViewById(R.id.tatStatus);
					final LinearLayout actionsContainer = (LinearLayout)findViewById(R.id.tatActions);
					final LinearLayout paginationContainer = (LinearLayout)findViewById(R.id.tatPagination);
		
					// The containers are emptied and the tab state reset before rebuilding,
					// because this runnable runs again after every page change and resume.
					statusBarContainer.removeAllViews();
					actionsContainer.removeAllViews();
					paginationContainer.removeAllViews();
					// The comments tab and the tattoo tab styling are restored below only for
					// approved images (status 1).
					indicator2.setVisibility(View.GONE);
					tattooTabTitle.setBackground(null);
					tattooTabLine.setVisibility(View.INVISIBLE);
					tabHost.setCurrentTab(0);
					
					// Status 0 is pending, 1 approved and 2 declined. Any other value sets error.
					if (mTattoo.status == 0) {
						View statusBar = inflater.inflate(R.layout.bar_tattoo_status_pending, null);
						TextView message = (TextView) statusBar.findViewById(R.id.message);
						message.setText("This image is pending the approval process.");
						
						statusBarContainer.addView(statusBar);
						
					} else if (mTattoo.status == 1) {
						indicator2.setVisibility(View.VISIBLE);
						tattooTabTitle.setBackground(tabBackground);
						
						// Extra bottom padding goes under the title while the approved-state tab
						// background is shown.
						tattooTabTitle.setPaddingRelative(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.indicator_padding));
						tattooTabLine.setVisibility(View.VISIBLE);
						
						((TextView) indicator2.findViewById(R.id.textView1)).setText("COMMENTS (" + mComments.size() + ")");		
						tabHost.setCurrentTab(0);
						
						// With no comments, the empty-comments placeholder shows and no adapter is
						// set.
						if(mComments.size() <= 0) findViewById(R.id.empty_comments).setVisibility(View.VISIBLE);
						else
						{
							findViewById(R.id.empty_comments).setVisibility(View.GONE);
							mCommentList.setAdapter(new TattooCommentListAdapter(mContext, R.layout.list_item_comment, R.id.commentText, mComments));
						}
						
						View statusBar = inflater.inflate(R.layout.bar_tattoo_status_approved, null);
						mDate = (TextView) statusBar.findViewById(R.id.date);
						mMessage = (TextView) statusBar.findViewById(R.id.message);
						
						// approved_on is parsed in server timestamp form. If parsing fails,
						// lastContest keeps the current time.
						SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
						SimpleDateFormat display = null;
						// firstday is the first day of the current month, keeping the current time
						// of day.
						Calendar firstday = Calendar.getInstance();
						firstday.set(Calendar.DAY_OF_MONTH, 1);
						
						Calendar lastContest = Calendar.getInstance();
						try {
							lastContest.setTime(timestamp.parse(mApprovedDate));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						display = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
						mDate.setText(display.format(lastContest.getTime()));
						
						// Entry is offered when approval came before this month began or the
						// tattoo is not marked as a contest entry. Example: approved on the 3rd of
						// last month gives the offer; approved this month with contest true gives
						// the in-contest message.
						if(lastContest.before(firstday) || !mContestTat)
						{
							mMessage.setText("Enter this tattoo in current monthly contest");
							
							statusBar.setOnTouchListener(new OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) 
								{
									// Only the finger lift counts as a tap, and entry is requested
									// on the same terms that offered it.
									// Returning true consumes every touch on the bar.
									if(event.getAction() == MotionEvent.ACTION_UP)
									{
										if(lastContest.before(firstday) || !mContestTat)
											enterContest();
									}
									return true;
								}
							});
						}
						else
							mMessage.setText("This image is in the current monthly contest.");
						
						statusBarContainer.addView(statusBar);
							
					} else if (mTattoo.status == 2) {
						// A declined tattoo shows the server's message in its status bar.
						View statusBar = inflater.inflate(R.layout.bar_tattoo_status_declined, null);
						TextView message = (TextView) statusBar.findViewById(R.id.message);
						message.setText(mTattoo.message);
						statusBarContainer.addView(statusBar);
					} else {
						error = true;
					}
			
					// Download, share, favorite and wallpaper actions exist only for approved
					// tattoos.
					if (mTattoo.status == 1) {
						View actions = inflater.inflate(R.layout.bar_tattoo_actions, null);
		
						ImageView download =(ImageView)actions.findViewById(R.id.downloadTattoo);
						ImageView share = (ImageView)actions.findViewById(R.id.shareTattoo);
						final ImageView favorite = (ImageView)actions.findViewById(R.id.favoriteTattoo);
						ImageView wallpaper = (ImageView)actions.findViewById(R.id.tattooWallpaper);
		
						download.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
						    	// Set before the call so downloadImage shows its success dialog
						    	// for this path only.
						    	askedToDownload = true;
						    	downloadImage();
							}
						});
		
						share.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// A null image URL means the server image has not loaded, so the
								// user is asked to wait.
								if (mTattoo.image!=null) {
									String msg = "Check out this tattoo from Tattoo Designs FREE "+App.url;
									// A file saved earlier is reused. Otherwise the image is saved
									// now, and a null result leads to the failure toast.
									Uri imagePath = filePath;
									
									if (imagePath==null) {
										imagePath = downloadImage();
									}
									if (imagePath!=null) {
										Intent intent = new Intent(MyTatActivity.this, ShareActivity.class);
										intent.putExtra("image",imagePath.toString());
										intent.putExtra("message",msg);
										intent.putExtra("type","Tat");
										startActivity(intent);
										
									} else {
										Toast.makeText(getApplicationContext(),"Unable to get image.", Toast.LENGTH_SHORT).show();
									}
								} else {
									showWaitMsg();
								}
							}
						});
						// The icon reflects the favorite flag read by getFavorites.
						if (mTattoo.userFavorite == 1) {
							favorite.setImageResource(R.drawable.btn_bottom_favorites_on);
						} else {
							favorite.setImageResource(R.drawable.btn_bottom_favorites_off);
						}
						favorite.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Toggles the flag and icon. Only turning a favorite on is logged
								// to analytics, and UserDataHelper stores the new value either
								// way.
								if (mTattoo.userFavorite == 1) {
									mTattoo.userFavorite = 0;
									favorite.setImageResource(R.drawable.btn_bottom_favorites_off);
								} else {
									mTattoo.userFavorite = 1;
									favorite.setImageResource(R.drawable.btn_bottom_favorites_on);
									
									if(App.Config.isFlurryEnabled())
									{
										Map<String, String> flurryParams = new HashMap<String, String>();
										
										flurryParams.put("Tattoo", mTattoo.image);

										FlurryAgent.logEvent("V4: Favorite", flurryParams);
									}
								}
								
								UserDataHelper.setFavorite(mContext, mTattoo);
							}
						});
						wallpaper.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mTattoo.image!=null) {
							        AlertDialog.Builder builder = new AlertDialog.Builder(MyTatActivity.this);
									builder.setTitle("Change Device Wallpaper");
									builder.setIcon(R.drawable.ic_launcher);
									builder.setPositiveButton("Set Wallpaper", new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int id) {
									    	// Saves the image first when needed. If saving fails,
									    	// filePath stays null and setWallpaper shows its error
									    	// toast.
									    	if (filePath==null) {
		     	    		    				downloadImage();
		     	    		    			}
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
								} else {
									showWaitMsg();
								}	
							}
						});
		
		
						actionsContainer.addView(actions);
					} 
					// Pending and approved tattoos get the page label and arrows. Declined ones
					// get a variant with a delete button.
					if (mTattoo.status == 0 || mTattoo.status == 1) {
						View pagination = inflater.inflate(R.layout.bar_tattoo_pagination, null);
						ImageView prevTattoo = (ImageView) pagination.findViewById(R.id.page_previous);
						ImageView nextTattoo = (ImageView) pagination.findViewById(R.id.page_next);
						TextView count = (TextView) pagination.findViewById(R.id.pageCount);
						if (mTotal > 1) {
							// The label position is offset plus one, plus the pending count for
							// approved images, since approved offsets count after the pending
							// local images. Example: offset 0, 2 pending rows and mTotal 7 read 3
							// OF 7 IMAGES.
							int tattooNumb = mTattoo.offset + 1;
							if (mTattoo.status==1) {
								tattooNumb = tattooNumb + mCountPending;
							}
							count.setText(tattooNumb + " OF " + mTotal + " IMAGES");
							
							// The back arrow is hidden when there is neither a server previous id
							// nor a previous local id.
							if (mTattoo.prev <=0 && mTattoo.localPrevId==null) {
								pagination.findViewById(R.id.prev_white).setVisibility(View.GONE);
								pagination.findViewById(R.id.prev_grey).setVisibility(View.GONE);
								prevTattoo.setVisibility(View.GONE);
							} else {
								
								prevTattoo.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// The offset goes back by one but not below 0. Stepping
										// back from the first approved image into the local ones
										// jumps to the last pending position. Example: with 3
										// pending rows, the new offset is 2.
										int prevOffset = mTattoo.offset -1;
										if(prevOffset < 0) prevOffset = 0;
										if (localPrev && mTattoo.status==1 && mTattoo.offset==0)
											prevOffset = mCountPending-1;
										TattooInfo newTattoo = new TattooInfo();
										newTattoo.offset = prevOffset;
										// The new tattoo starts as status 0. getMyTattoos and the
										// server reply fill in its real status.
										mStatus = 0;
										newTattoo.status = 0;
										// A local neighbour is loaded by local id with type 3 and
										// id 0. A server neighbour is loaded by its server id with
										// type 1.
										if (localPrev) {
											mType = 3;
											newTattoo.type = 3;
											newTattoo.localId = mTattoo.localPrevId;
											newTattoo.id = 0;
										} else {
											mType = 1;
											newTattoo.type = 1;
											newTattoo.localId = mTattoo.localPrevId;
											newTattoo.id = mTattoo.prev;
										}
						
										// Inside this handler, the local TextView named mStatus
										// hides the int field of the same name.
										TextView mStatus = (TextView)findViewById(R.id.status);
										ProgressBar mProgress = (ProgressBar)findViewById(R.id.progress);
										mProgress.setVisibility(View.VISIBLE);
										mStatus.setText("Getting Tattoo...");
										findViewById(R.id.empty).setVisibility(View.VISIBLE);
										// mTattoo is replaced before getFavorites so the whole
										// chain works on the new ids and offset.
										mTattoo = newTattoo;
										paginationContainer.removeAllViews();
										actionsContainer.removeAllViews();
										statusBarContainer.removeAllViews();
										getFavorites();
									}
								});
							}
							if (mTattoo.next <=0 && mTattoo.localNextId==null) {
								pagination.findViewById(R.id.next_white).setVisibility(View.GONE);
								pagination.findViewById(R.id.next_grey).setVisibility(View.GONE);
								nextTattoo.setVisibility(View.GONE);
							} else {
								
								nextTattoo.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										int nextOffset = mTattoo.offset+1;
										TattooInfo newTattoo = new TattooInfo();
										newTattoo.offset = nextOffset;
										mStatus = 0;
										newTattoo.status = 0;
										if (localNext) {
											mType = 3;
											newTattoo.type = 3;
											newTattoo.localId = mTattoo.localNextId;
											newTattoo.id = 0; 
										} else {
											// Moving from a pending image to a server image
											// restarts at server offset 0, the first approved
											// image.
											if(mTattoo.status == 0)
												newTattoo.offset = 0;
											mType = 1;
											newTattoo.type = 1;
											newTattoo.localId = mTattoo.localNextId;
											newTattoo.id = mTattoo.next;
										}
					
										TextView mStatus = (TextView)findViewById(R.id.status);
										ProgressBar mProgress = (ProgressBar)findViewById(R.id.progress);
										mProgress.setVisibility(View.VISIBLE);
										mStatus.setText("Getting Tattoo...");
										findViewById(R.id.empty).setVisibility(View.VISIBLE);
										mTattoo = newTattoo;
										paginationContainer.removeAllViews();
										actionsContainer.removeAllViews();
										statusBarContainer.removeAllViews();
										getFavorites();
									}
								});
							}
							
						} else {
							// With one image, the label uses the singular form and all arrows are
							// hidden.
							int tattooNumb = mTattoo.offset + 1;
							count.setText(tattooNumb + " OF " + mTotal + " IMAGE");
							pagination.findViewById(R.id.prev_white).setVisibility(View.GONE);
							pagination.findViewById(R.id.prev_grey).setVisibility(View.GONE);
							pagination.findViewById(R.id.next_white).setVisibility(View.GONE);
							pagination.findViewById(R.id.next_grey).setVisibility(View.GONE);
							prevTattoo.setVisibility(View.GONE);
							nextTattoo.setVisibility(View.GONE);
						}
		
						paginationContainer.addView(pagination);
		
					} else if (mTattoo.status == 2) {
						
						// Declined tattoos can be deleted from this bar. Paging works as in the
						// branch above, except the label is omitted.
						View pagination = inflater.inflate(R.layout.bar_tattoo_pagination_delete, null);
						ImageView prevTattoo = (ImageView) pagination.findViewById(R.id.page_previous);
						ImageView nextTattoo = (ImageView) pagination.findViewById(R.id.page_next);
						TextView delete = (TextView) pagination.findViewById(R.id.pageDelete);
		
						delete.setOnClickListener(new OnClickListener() {
					        @Override
							public void onClick(View v) {
								// Delete waits for the server image URL, since the delete request
								// uses the server id filled in by the same reply.
								if (mTattoo.image!=null) {
							        AlertDialog.Builder builder = new AlertDialog.Builder(MyTatActivity.this);
									builder.setTitle("Delete this tattoo?");
									builder.setIcon(R.drawable.ic_launcher);
									builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int id) {
									    	if (filePath==null) {
	     	    		    				// The image is saved to the pictures folder first when
	     	    		    				// it has not been saved yet, then the delete request
	     	    		    				// is sent.
	     	    		    				downloadImage();
	     	    		    			}
	      	    		    			deleteTat();
										    dialog.dismiss();
									    }
									});
									builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int id) {								    	
									        dialog.dismiss();
									    }
									});
									builder.setMessage("Do you want to permanently delete this tattoo?");
									builder.show();
								} else {
									showWaitMsg();
								}
					        }
					    });
				
						if (mTotal > 1) {
							
							if (mTattoo.prev <=0 && mTattoo.localPrevId==null) {
								pagination.findViewById(R.id.prev_white).setVisibility(View.GONE);
								pagination.findViewById(R.id.prev_grey).setVisibility(View.GONE);
								prevTattoo.setVisibility(View.GONE);
							} else {	
								prevTattoo.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Same offset rule as above, but the jump to the last
										// pending position does not check the status.
										int prevOffset = mTattoo.offset -1;
										if(prevOffset < 0) prevOffset = 0;
										if (mTattoo.offset == 0 && localPrev)
											prevOffset = mCountPending - 1;
										
										TattooInfo newTattoo = new TattooInfo();
										newTattoo.offset = prevOffset;
										mStatus = 0;
										newTattoo.status = 0;
										if (localPrev) {
											mType = 3;
											newTattoo.type = 3;
											newTattoo.localId = mTattoo.localPrevId;
											newTattoo.id = 0;
										} else {
											mType = 1;
											newTattoo.type = 1;
											newTattoo.localId = mTattoo.localPrevId;
											newTattoo.id = mTattoo.prev;
										}
						
										TextView mStatus = (TextView)findViewById(R.id.status);
										ProgressBar mProgress = (ProgressBar)findViewById(R.id.progress);
										mProgress.setVisibility(View.VISIBLE);
										mStatus.setText("Getting Tattoo...");
										findViewById(R.id.empty).setVisibility(View.VISIBLE);
										mTattoo = newTattoo;
										paginationContainer.removeAllViews();
										actionsContainer.removeAllViews();
										statusBarContainer.removeAllViews();
										getFavorites();
									}
								});
							}
							if (mTattoo.next <=0 && mTattoo.localNextId==null) {
								pagination.findViewById(R.id.next_white).setVisibility(View.GONE);
								pagination.findViewById(R.id.next_grey).setVisibility(View.GONE);
								nextTattoo.setVisibility(View.GONE);
							} else {
								nextTattoo.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										int nextOffset = mTattoo.offset+1;
										TattooInfo newTattoo = new TattooInfo();
										newTattoo.offset = nextOffset;
										mStatus = 0;
										newTattoo.status = 0;
										if (localNext) {
											mType = 3;
											newTattoo.type = 3;
											newTattoo.localId = mTattoo.localNextId;
											newTattoo.id = 0; 
										} else {
											mType = 1;
											newTattoo.type = 1;
											newTattoo.localId = mTattoo.localNextId;
											newTattoo.id = mTattoo.next;
										}
							
										TextView mStatus = (TextView)findViewById(R.id.status);
										ProgressBar mProgress = (ProgressBar)findViewById(R.id.progress);
										mProgress.setVisibility(View.VISIBLE);
										mStatus.setText("Getting Tattoo...");
										findViewById(R.id.empty).setVisibility(View.VISIBLE);
										mTattoo = newTattoo;
										paginationContainer.removeAllViews();
										actionsContainer.removeAllViews();
										statusBarContainer.removeAllViews();
										getFavorites();
									}
								});
							}
							
						} else {
							pagination.findViewById(R.id.prev_white).setVisibility(View.GONE);
							pagination.findViewById(R.id.prev_grey).setVisibility(View.GONE);
							pagination.findViewById(R.id.next_white).setVisibility(View.GONE);
							pagination.findViewById(R.id.next_grey).setVisibility(View.GONE);
							prevTattoo.setVisibility(View.GONE);
							nextTattoo.setVisibility(View.GONE);
						}
		
						paginationContainer.addView(pagination);
		
					} else {
						error = true;
					}
			
					// error may have been set by the image step or the status checks above. Either
					// way the spinner gives way to the no-results message.
					if (error==true) {
						TextView mStatus = (TextView)findViewById(R.id.status);
						ProgressBar mProgress = (ProgressBar)findViewById(R.id.progress);
						mProgress.setVisibility(View.GONE);
						mStatus.setText("No results to display at this time.");
					} else {
						findViewById(R.id.empty).setVisibility(View.GONE);
					}
				}
			};
			// The runnable builds views, so it must run on the UI thread.
			this.runOnUiThread(mRunnable);
		} else if (error==false) {
			Runnable mRunnable = new Runnable() {
				@Override
				public void run() {
					TextView mStatus = (TextView)findViewById(R.id.status);
					ProgressBar mProgress = (ProgressBar)findViewById(R.id.progress);
					mProgress.setVisibility(View.GONE);
					mStatus.setText("No results to display at this time.");
				}
			};
			this.runOnUiThread(mRunnable);
		}
	}
	
	/**
	 * Saves the current image as a JPEG under Pictures/tattoos on external storage and stores its
	 * Uri in filePath. When storage is not mounted or no bitmap is found, it returns filePath
	 * unchanged, which may be null.
	 */
	public Uri downloadImage() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File pics = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),"tattoos");
	    	// The result of mkdirs is ignored, since a directory that already exists is fine.
	    	pics.mkdirs();
	    	// Looks in the shared cache by image URL first, then falls back to the bitmap already
	    	// drawn in the viewer.
	    	Bitmap bm = App.images.getBitmapFromCache(mTattoo.image);
	    	
	    	if (bm==null && mTattoo.image!=null) {
	    		if (tattooImage.getDrawable() instanceof BitmapDrawable) {
	    			bm = ((BitmapDrawable)tattooImage.getDrawable()).getBitmap();
	    		}
	    	}
	    	if (bm!=null) {
	    		// Example: nickname n and id 12 give the file name n_12.JPEG.
	    		String imageFileName = mTattoo.nickname + "_" + mTattoo.id + ".JPEG";
	    		try {
	    			File imageFile = new File(pics, imageFileName);
	    			
	    			// An existing file is not written again. The same success dialog shows either
	    			// way, but the analytics event is logged only on the first write.
	    			if (!imageFile.exists()) {
	    				FileOutputStream fos = new FileOutputStream(imageFile);
		    			// Quality 100 is the highest JPEG setting.
		    			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		    			fos.close();
		    			if (askedToDownload) {
		    				askedToDownload = false;
		        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("Image downloaded");
							builder.setIcon(R.drawable.ic_launcher);
							builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.dismiss();
						           }
						    });
							builder.setMessage("Image downloaded successfully to " + imageFile.toString() + ".");
							builder.show();
							
							if(App.Config.isFlurryEnabled())
							{
								Map<String, String> flurryParams = new HashMap<String, String>();
								
								flurryParams.put("Tattoo", mTattoo.image);

								FlurryAgent.logEvent("V4: Downloaded Tattoo", flurryParams);
							}
		        		}
	    			} else {
	    				if (askedToDownload) {
		    				askedToDownload = false;
		        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("Image downloaded");
							builder.setIcon(R.drawable.ic_launcher);
							builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
							builder.setMessage("Image downloaded successfully to " + imageFile.toString() + ".");
							builder.show();
	    				}
	    			}
		    		// filePath is set whether the file was just written or already existed.
		    		filePath = Uri.fromFile(imageFile);
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    		// On a write failure, filePath keeps its earlier value and the caller sees
		    		// that value.
		    		Toast.makeText(getApplicationContext(),"Image download failed.", Toast.LENGTH_SHORT).show();
				}
	    		
	    	} else {
	    		Toast.makeText(getApplicationContext(),"Image download failed.", Toast.LENGTH_SHORT).show();
	    	}
		} else {
			Toast.makeText(getApplicationContext(),"Unable to download image.", Toast.LENGTH_SHORT).show();
		}
		return filePath;
	}
	/**
	 * Needs filePath from downloadImage. It reads the saved file back through the content
	 * resolver, scales it to exactly the display's pixel width and height, ignoring aspect ratio,
	 * and sets it as the wallpaper.
	 */
	private void setWallpaper() {
		if (filePath!=null) {
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
			try {
				
				
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics();
				display.getMetrics(outMetrics);
				int newHeight = outMetrics.heightPixels;
				int newWidth = outMetrics.widthPixels;
				
				// Example: on a 1080 by 1920 display, any image becomes a 1080 by 1920 bitmap.
				Bitmap bitmapResized = Bitmap.createScaledBitmap(android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(),filePath), newWidth, newHeight, false);
				wallpaperManager.suggestDesiredDimensions(newWidth, newHeight);
				wallpaperManager.setBitmap(bitmapResized);
				Toast.makeText(getApplicationContext(), "Wallpaper set successfully.", Toast.LENGTH_SHORT).show();
				
				if(App.Config.isFlurryEnabled())
				{
					Map<String, String> flurryParams = new HashMap<String, String>();
					
					flurryParams.put("Tattoo", mTattoo.image);

					FlurryAgent.logEvent("V4: Set Wallpaper", flurryParams);
				}
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), "Error setting wallpaper", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Error setting wallpaper", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Asks the service to delete mTattoo.id for the current user. Only a reply whose complete
	 * field equals "true" goes on to completeDelete; other successful replies change nothing.
	 */
	private void deleteTat() {
		Intent intent = new Intent(MyTatActivity.this, TattoosApiIntentService.class);
		intent.setAction(TattoosApiIntentService.ACTION_DELETE_TATTOO);
		intent.putExtra("uid", String.valueOf(App.Settings.getUserId()));
		intent.putExtra("tid", String.valueOf(mTattoo.id));

		intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (TattoosApiIntentService.SUCCESS == resultCode) {
					try {
						JSONObject json = new JSONObject(resultData.getString("response"));

						if (json.has("complete")) {
							if (json.getString("complete").equals("true")) {
								completeDelete();
							}
						} 			
						
					} catch (JSONException e) {
						error = true;
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "Unable to delete tattoo, please try again later.", Toast.LENGTH_SHORT).show();
					}
				} 
				else {
					error = true;
					Toast.makeText(getApplicationContext(), "Unable to delete tattoo, please try again later.", Toast.LENGTH_SHORT).show();
					}
			}
		});
		
		startService(intent);
			
	}
	/**
	 * Asks the service to enter mTattoo.id in the current contest. Only a reply whose complete
	 * field equals "true" updates the status bar and logs the entry.
	 */
	private void enterContest()
	{
		Intent intent = new Intent(MyTatActivity.this, TattoosApiIntentService.class);
		intent.setAction(TattoosApiIntentService.ACTION_ENTER_CURRENT_CONTEST);
		intent.putExtra("uid", String.valueOf(App.Settings.getUserId()));
		intent.putExtra("tid", String.valueOf(mTattoo.id));

		intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (TattoosApiIntentService.SUCCESS == resultCode) {
					try {
						JSONObject json = new JSONObject(resultData.getString("response"));

						if (json.has("complete")) {
							if (json.getString("complete").equals("true")) {
								updateMessage();
								
								if(App.Config.isFlurryEnabled())
								{
									Map<String, String> flurryParams = new HashMap<String, String>();
									
									flurryParams.put("User ID", String.valueOf(App.Settings.getUserId()));

									FlurryAgent.logEvent("V4: Tattoo Re-entry", flurryParams);
								}
							}
						} 			
						
					} catch (JSONException e) {
						error = true;
						e.printStackTrace();
					}
				} 
				else {
					error = true;
					}
			}
		});
		
		startService(intent);
	}

	/**
	 * Removes the local my_tattoos row by local id, then closes the screen.
	 */
	public void completeDelete() {
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				db.delete("my_tattoos", "_id = ?", new String[] { String.valueOf(mTattoo.localId) });
				finish();
			}
		};
		this.runOnUiThread(mRunnable); 
	}
	
	/**
	 * Puts today's date in MM/dd/yyyy form into the date label and shows the in-contest message.
	 * mDate and mMessage come from the approved status bar built in updateView.
	 */
	public void updateMessage() {
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() 
			{
				mApprovedDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
				mDate.setText(mApprovedDate);
				mMessage.setText("This image is in the current monthly contest.");
			}
		};
		this.runOnUiThread(mRunnable); 
	}
	
	/**
	 * Shown when an action needs the server image URL before it has arrived.
	 */
	public void showWaitMsg()
	{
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
}
