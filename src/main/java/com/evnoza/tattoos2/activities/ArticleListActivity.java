/*
 * Shows a paged article list that loads further pages as the user scrolls to the end, with a
 * footer spinner and a banner ad. getArticlesList sends the current offset "o" to the API service
 * under listAction(); its callback reads count, total and limit, appends items built by
 * parseArticle to mArticles, and calls updateView. updateView creates the adapter through
 * newAdapter on the first call and afterwards refreshes it, then installs a scroll listener that
 * advances mOffset and calls getArticlesList again, or removes the footer once total is reached.
 * listAction, parseArticle and newAdapter are the hooks a subclass overrides to list other items.
 */
package com.evnoza.tattoos2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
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
import com.evnoza.tattoos2.adapters.ArticleListAdapter;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.ArticleInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListActivity extends BaseActivity {
    
    Context mContext;
    
    /**
     * Set on service failure or a JSON error; updateView acts on it only when no articles have
     * been loaded yet.
     */
    boolean error = false;
    
    /**
     * Backing list shared with the adapter; each loaded page is appended to it and it is never
     * cleared.
     */
    ArrayList<ArticleInfo> mArticles =
		new ArrayList<ArticleInfo>();
    ListView mArticlesList;
    View mFooter;
    /**
     * The end position that last triggered a request, which stops the same end from firing again
     * while it stays visible; the scroll listener resets it to 0 whenever the end is not visible.
     */
    int mLastItem = 0;
    int mArticleLast;
    /**
     * Start of the most recently requested page. mLimit is the page size reported by the server,
     * with 0 meaning the fallback step of 16. mTotal is the server's total, and mCount is the
     * count from the latest response.
     */
    int mOffset;
    int mLimit;
    int mTotal;
    int mCount;
    int mOtherTotal;

	private AdView bannerAdView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mContext = this;
		mOffset = 0;
		mLimit = 0;
        setContentView(R.layout.view_info);
        
		mArticlesList = (ListView) findViewById(R.id.listItems);
		mArticlesList.setEmptyView(findViewById(R.id.empty));
		
	    LayoutInflater inflater =
	    		(LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	    // The footer is added before any adapter is set, so the ListView wraps the adapter in a
	    // HeaderViewListAdapter, which updateView relies on when it casts.
	    mFooter = inflater.inflate(R.layout.footer_loader, null);
	    mFooter.setVisibility(View.GONE);
	    mArticlesList.addFooterView(mFooter);
        
        // Get Screen Width
        Display display =
		    this.getWindowManager().getDefaultDisplay(); 
        DisplayMetrics outMetrics = new DisplayMetrics (); 
        
        display.getMetrics(outMetrics);
        
        float density =
		    getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        
        // Integer division after the cast: for example, 1080 px at density 3 gives 360 dp and a
        // limit of 90.
        App.Settings.setMaxImageSize((int) dpWidth / 4);
        
        RelativeLayout wrapper = (RelativeLayout)
			this.findViewById(R.id.infoListView);
        View rootView = wrapper.getRootView();
        
        int background = App.Settings.getBackground();
        
        rootView.setBackgroundResource(background);
        
        AppTheme.apply(rootView);
        
		this.getSupportActionBar().setHomeButtonEnabled(
				!App.Config.isUpEnabled());
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(
				App.Config.isUpEnabled());
		
		if (getResources().getBoolean(R.bool.use_flurry_analytics)) FlurryAgent.onPageView();
		App.page = "HEALTH & ADVICE";
		
		ActionBar mActionBar = getSupportActionBar();
		
		ActionBarArrayAdapter mCategoryAdapter =
				new ActionBarArrayAdapter(
				    	this, getResources().getStringArray(
						  R.array.action_bar_categories_array));
		mCategoryAdapter
		  	.setDropDownViewResource(R.layout.simple_spinner_item);
		
		mActionBar.setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		
		ActionBar.OnNavigationListener mOnNavigationListener =
				this.getNavigationListener();
		
		mActionBar.setListNavigationCallbacks(mCategoryAdapter,
				mOnNavigationListener);
		
        getArticlesList();

        // AdMob
        bannerAdView = (AdView) this.findViewById(R.id.adView);
        bannerAdView.loadAd(new AdRequest.Builder().build());
    }
    
    @Override
    protected void onPause() {
        // The ad is paused and destroyed only above API level 8; onResume applies the same check
        // before resuming it.
        if (bannerAdView != null && Build.VERSION.SDK_INT > 8) bannerAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAdView != null && Build.VERSION.SDK_INT > 8) bannerAdView.destroy();
    }
    
    
    /** The service action that lists this screen's items. */
    protected String listAction() {
        return TattoosApiIntentService.ACTION_GET_ARTICLES;
    }

    /**
     * getString throws JSONException for any missing key, so one incomplete item fails the whole
     * page through the callback's error path. The single "image" value goes into imageOne.
     */
    protected ArticleInfo parseArticle(JSONObject mArticlesObject) throws JSONException {
        ArticleInfo mArticle = new ArticleInfo();
        mArticle.id = Integer.parseInt(mArticlesObject.getString("id"));
        mArticle.title = mArticlesObject.getString("title");
        mArticle.snippet = mArticlesObject.getString("snippet");
        mArticle.imageOne = mArticlesObject.getString("image");
        return mArticle;
    }

    protected ArrayAdapter<ArticleInfo> newAdapter(Context appContext) {
        return new ArticleListAdapter(appContext, R.layout.list_item_articles, R.id.title, mArticles);
    }

    /**
     * Request the next page of articles from the API service.
     */
	public void getArticlesList() {
		// Items are collected here first and then appended to mArticles in one step.
		final ArrayList<ArticleInfo> mResults =
				new ArrayList<ArticleInfo>();
		
		String mArticleOffset = String.valueOf(mOffset);
		
		Intent mIntent = new Intent(ArticleListActivity.this,
				TattoosApiIntentService.class);
		mIntent.setAction(listAction());
		mIntent.putExtra("o",
				mArticleOffset);
		mIntent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK,
				new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (TattoosApiIntentService.SUCCESS == resultCode) {
					JSONObject mResultsObject;
					
					try {
						mResultsObject = new JSONObject(
								resultData.getString(
								"response"));
						
						if (mResultsObject.has(
								"count"))
							mCount = mResultsObject.getInt(
								"count");
						
						if (mResultsObject.has(
								"total"))
							mTotal = mResultsObject.getInt(
								"total");
						
						if (mResultsObject.has(
								"limit"))
							mLimit = mResultsObject.getInt(
								"limit");
						
						// A count of 0 skips parsing, so mArticles stays as it was; mCount still
						// keeps that 0 for the scroll arithmetic.
						if (mCount != 0) {
							if (mResultsObject.has(
									"articles")) {
								JSONArray mArticlesArray = mResultsObject.getJSONArray(
										"articles");
								
								int c = mArticlesArray.length();
								
								for (int i = 0; i < c; i++) {
									JSONObject mArticlesObject = mArticlesArray.getJSONObject(i);
									
									ArticleInfo mArticle = parseArticle(mArticlesObject);
									
									mResults.add(mArticle);
								}
								
								mArticles.addAll(mResults);
								
								mResults.clear();
							}
						}
						
						updateView();
						
					}
					catch (JSONException e) {
						e.printStackTrace();
						error = true;
						updateView();
					}
				}
				else {
					error = true;
					// A later page that failed is asked for again at the next scroll to the end.
					if (mOffset > 0) {
						// The step matches the one the scroll listener added, so the offset
						// returns to the failed page's start; for example, 32 goes back to 16 when
						// the limit is 16.
						mOffset -= mLimit > 0 ? mLimit : 16;
					}
					updateView();
				}
			}
		});
		
		startService(mIntent);
    }
    
    
	/**
	 * Update the article list on the main thread.
	 */
	public void updateView() {
		// When articles are already loaded, a failed later page only redraws the list instead of
		// opening ErrorActivity.
		if (mArticles != null && mArticles.size() > 0) {
			Runnable mRunnable = new Runnable() { 
				public void run() { 
					Context appContext = ArticleListActivity.this;
					
					// Hide the footer loader
					
					mFooter.setVisibility(View.GONE);
					
					// On the first call the adapter is created. Later the ListView returns the
					// header wrapper, so the adapter it wraps is the one notified.
					if (mArticlesList.getAdapter() == null) {
						ArrayAdapter<ArticleInfo> sAdapter = newAdapter(appContext);
						
						mArticlesList.setAdapter(sAdapter);
			        }
					else {
						((ArrayAdapter<?>)((HeaderViewListAdapter)
								mArticlesList.getAdapter())
								.getWrappedAdapter())
				 			.notifyDataSetChanged();
					}
					
					// Keeps the row at the top where it was before the reload.
					mArticlesList.setSelection(mArticlesList.getFirstVisiblePosition());
					
					// A new listener replaces the old one on every update, so it always sees the
					// current fields.
					mArticlesList.setOnScrollListener(new AbsListView.OnScrollListener() {
			            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			                // One past the last visible position; it equals totalItemCount when
			                // the footer row is on screen.
			                mArticleLast = firstVisibleItem + visibleItemCount;
			                if (mArticleLast != totalItemCount) mLastItem = 0;
							
							// Loaded articles plus the footer view
							int completeList = 1 + mCount + mOffset;
							
							// A request fires only when the end is visible, this end has not fired
							// yet, and the row count matches the loaded pages plus the footer. For
							// example, offset 16 with count 16 needs 33 rows.
							if (mArticleLast == totalItemCount
									&& mLastItem != mArticleLast && totalItemCount == completeList) {
		                		int articleFooter = 1 + mCount + mOffset;
		                		
		                		// Advances by the server's page size, or by 16 when no limit was
		                		// received.
		                		if (mLimit > 0)
		                			mOffset = mOffset + mLimit;
		                		else
		                			mOffset = mOffset + 16;
		                		
		                		// With total 40 and limit 16, offset 16 moves to 32 and requests
		                		// again; the next advance, to 48, reaches the total and goes to
		                		// footer removal instead.
		                		if (mTotal > mOffset) {
		                			mLastItem = mArticleLast;
		                			
		                			getArticlesList();
		                			
		                			mFooter.setVisibility(View.VISIBLE);
		                		}
		                		else if (mArticlesList.getFooterViewsCount() > 0) {
		                			// articleFooter was computed before the offset moved, so it
		                			// still matches the current row count. The footer is shrunk to
		                			// zero size, and its removal is posted so that it runs after
		                			// this scroll callback.
		                			if (totalItemCount == articleFooter) {
		                				ViewGroup.LayoutParams mFooterParams = mFooter.getLayoutParams();
		                	        	mFooterParams.height = 0;
		                	        	mFooterParams.width = 0;
		                	        	mFooter.setLayoutParams(mFooterParams);
			                			mArticlesList.post(new Runnable() { public void run() { mArticlesList.removeFooterView(mFooter); } });
		                			}
	                			}
			                }
							else if (mTotal <= mOffset && 
									mArticlesList.getFooterViewsCount() > 0) {
			                	int articleFooter = 1 + mCount + mOffset;
			                	
			                	if (totalItemCount == articleFooter) {
			                		ViewGroup.LayoutParams mFooterParams = mFooter.getLayoutParams();
									mFooterParams.height = 1;
									mFooterParams.width = 1;
									mFooter.setLayoutParams(mFooterParams);
			                		mArticlesList.post(new Runnable() { public void run() { mArticlesList.removeFooterView(mFooter); } });
			                	}
	                		}
			            }
	
			            public void onScrollStateChanged(AbsListView view, int scrollState) {
			            }
			        });
				}
				    
			};
			
			this.runOnUiThread(mRunnable);
		}
		else if (error) {
			Intent mIntent = new Intent(
					getApplicationContext(),
					ErrorActivity.class);
			startActivity(mIntent);
		}
		else {
			Runnable mRunnable = new Runnable() { 
				public void run() {
					// With nothing loaded and no error, both the footer and the spinner are hidden
					// and the status text is set.
					mFooter.setVisibility(View.GONE);
					
					TextView mStatus = (TextView)
							findViewById(R.id.status);
					ProgressBar mProgress = (ProgressBar)
							findViewById(R.id.progress);
					
					mProgress.setVisibility(View.GONE);
					
					mStatus.setText("No results to display at this time."
							);
				}
				    
			};
			this.runOnUiThread(mRunnable);
		}
	}
	
	
	@Override
	public void onResume() {
		// Reapplies the current background setting and resumes the banner ad under the same API
		// level check used when pausing it.
		super.onResume();
		
		RelativeLayout wrapper =
				(RelativeLayout) findViewById(R.id.infoListView);
		View rootView = wrapper.getRootView();
		
        int background = App.Settings.getBackground();
        
        rootView.setBackgroundResource(background);

        // AdMob
        if (bannerAdView != null && Build.VERSION.SDK_INT > 8) bannerAdView.resume();
	}
}
