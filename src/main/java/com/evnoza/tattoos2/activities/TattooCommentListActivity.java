package com.evnoza.tattoos2.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.evnoza.tattoos2.adapters.TattooNewCommentListAdapter;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.TattooCommentInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists new comments from the API service, leaving out the ones already read locally. Comments are
 * loaded once on create and again on each resume after the previous load has finished.
 */
public class TattooCommentListActivity extends BaseActivity {

	ListView mCommentList;
    Context mContext;
    SQLiteDatabase db = App.getDatabase();
    ArrayList<TattooCommentInfo> mComments = new ArrayList<TattooCommentInfo>();
    boolean error = false;
    /**
     * Starts true so the onResume that follows onCreate does not send a second request while the
     * first is pending. updateView clears it.
     */
    boolean lock = true;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.view_child_categories);
        mCommentList = (ListView) findViewById(R.id.listOptions);
        TextView title = (TextView) findViewById(R.id.title);
        
        // Set the empty View
        mCommentList.setEmptyView(findViewById(R.id.empty));
        title.setText("NEW COMMENTS");
		
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.categoriesView);
        View rootView = wrapper.getRootView();
        
        int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);
        AppTheme.apply(rootView);
   
		getSupportActionBar().setHomeButtonEnabled(
				! App.Config.isUpEnabled());
		getSupportActionBar().setDisplayHomeAsUpEnabled(
				App.Config.isUpEnabled());
        
        if (getResources().getBoolean(R.bool.use_flurry_analytics)) {
            FlurryAgent.onPageView();
        }
        
		App.page = "NEW COMMENTS";
		
        ActionBar ab = getSupportActionBar();
        ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, getResources().getStringArray(R.array.action_bar_categories_array));
        mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();
        ab.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);
		
		getCommentsList();

    }
    
    public void getCommentsList() {
        error = false;
        final ArrayList<TattooCommentInfo> infos = new ArrayList<TattooCommentInfo>();

        Intent intent = new Intent(this, TattoosApiIntentService.class);
        intent.setAction(TattoosApiIntentService.ACTION_GET_NEW_TATTOO_COMMENTS);
        // The handler delivers the result on the UI thread, where the lists and fields it
        // changes are read.
        intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only code 1 carries a "response" string. Every other code is treated as an
                // error.
                if (TattoosApiIntentService.SUCCESS == resultCode) {
                    try {
                        JSONArray json = new JSONArray(resultData.getString("response"));
                        int count = json.length();
                        for (int i = 0; i < count; i++) {
                        	boolean done = false;
                            JSONObject comment = json.getJSONObject(i);
                            TattooCommentInfo info = new TattooCommentInfo();
                            
                            info.id = comment.getLong("id");
                            info.tattooId = comment.getLong("tattooid");
                            
                            // Skip comments that were already read locally
                            String sql = "SELECT _id, last_comment_id FROM tattoo_comments WHERE (last_comment_id > "  + info.id + " OR last_comment_id = " + info.id + ") AND _id = " + info.tattooId;
							// A comment counts as read when its tattoo's row has last_comment_id
							// at or above the comment id. For example, a stored 57 hides comments
							// 55 and 57 but keeps 58.
							Cursor cursorUserData =  db.rawQuery(sql, null);
							if(cursorUserData != null) {
								if(cursorUserData.getCount() > 0){
									cursorUserData.moveToFirst();	
									int columnIndexLastCommentId = cursorUserData.getColumnIndexOrThrow("last_comment_id");
									do {
			                       		// Only a positive stored id marks the comment as read, so
			                       		// a row holding 0 still lets it through.
			                       		if(cursorUserData.getInt(columnIndexLastCommentId) > 0) {
			                       			done = true;
			                       		}	
			                       		
									} while (cursorUserData.moveToNext());
								}
								cursorUserData.close();
							} 
							

							// Unread comments must carry every field below. One missing field
							// throws, which drops the whole batch and takes the error path.
							if(done == false) {
		                        info.tattooId = comment.getLong("tattooid");
								info.thumb = comment.getString("thumb");
								info.commentUserId = comment.getLong("uid");
								info.nickname = comment.getString("name");
								info.date = comment.getString("date");
								info.body = comment.getString("comment");
		                        infos.add(info);
							}
                        }
                        
                		
                		// Comments are gathered in infos and added only after the loop, so a parse
                		// failure partway through adds none of them.
                		mComments.addAll(infos);
                        infos.clear();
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
    
    /**
     * Runs on the UI thread, from the receiver. Clearing lock here lets the next onResume reload.
     */
    public void updateView() {
    	lock = false;
    	
    	
        if (this.mComments.size() > 0) {
            // Runs on the UiThread so that we can attach to the view
            Runnable mRunnable;
   	         mRunnable = new Runnable() {
   	             public void run() {
       	        	Context appContext = TattooCommentListActivity.this;	
   	            	TattooCommentListActivity.this.mCommentList
   	                    .setAdapter(new TattooNewCommentListAdapter(
   	                    		appContext, R.layout.list_item_new_comments, R.id.commentText, 
   	                    		TattooCommentListActivity.this.mComments));
   	            	
   	           		TextView mStatus = (TextView) findViewById(R.id.status);
   	           		ProgressBar mProgress = (ProgressBar) findViewById(R.id.progress);
   	        		mProgress.setVisibility(View.GONE);
   	        		// This status is set even when the list has items, beneath the list.
   	        		mStatus.setText("All comments have been read.");
   	             }
   	        };
   	        runOnUiThread(mRunnable);
            
        } else {
        	// The error screen opens only when no comments were loaded. An error alongside
        	// existing comments is not shown.
        	if (error) {
        		Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);				
        		startActivity(intent);
        		
        	}
        	else {
                // If no rows, that means all comments have already been read.
       	        Runnable mRunnable;
       	         mRunnable = new Runnable() {
       	             public void run() {
       	        		TextView mStatus = (TextView) findViewById(R.id.status);
       	        		ProgressBar mProgress = (ProgressBar) findViewById(R.id.progress);
       	        		mProgress.setVisibility(View.GONE);
       	        		mStatus.setText("You're fast! New comments were already read.");
       	             }
       	        };
       	        runOnUiThread(mRunnable);
        	}        	
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.categoriesView);
        View rootView = wrapper.getRootView();

        // Reapply the background; other theming is applied once in onCreate
        int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);


        // Reload only when no request is in progress
        if ( lock == false ) {
        	lock = true;
        	// Detach first: the adapter is built on mComments itself, so clearing the list while
        	// attached would leave the view out of step with its data.
        	mCommentList.setAdapter(null);
        	mComments.clear();
        	getCommentsList();
        	
        }
    }
}
