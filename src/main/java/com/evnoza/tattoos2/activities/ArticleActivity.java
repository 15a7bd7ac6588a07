/*
 * Displays one article fetched by id. onCreate reads the "id" extra, builds the screen with the
 * article layout hidden behind the empty view, prepares placeholder and error bitmaps for the
 * image downloader, sets up list navigation, and then calls getArticle. getArticle starts the API
 * intent service with a ResultReceiver whose callback copies the JSON "article" fields into
 * mArticle and calls updateView. updateView then fills the title, body, up to three images and the
 * share bar, opens ErrorActivity when the error flag is set, or shows a no-results message.
 */
package com.evnoza.tattoos2.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.utilities.ArticleImageDownloader;
import com.evnoza.tattoos2.values.ArticleInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a single article with its images and a share bar.
 */
public class ArticleActivity  extends BaseActivity {
    Context mContext;
    
    /**
     * Set by the result callback when the service reports failure or the JSON cannot be parsed;
     * updateView reads it only when the article has no title or body.
     */
    boolean error = false;
    
    /**
     * Starts empty with just the id from the intent; the result callback fills the remaining
     * fields, which updateView and the share click then read.
     */
    ArticleInfo mArticle = new ArticleInfo();
    ArticleImageDownloader imageDownloader;
    /**
     * Placeholder and failure bitmaps, decoded once in onCreate and handed to the image
     * downloader.
     */
    Bitmap temp;
    Bitmap errorImage;
    
    
    LinearLayout mArticleView;
    LinearLayout mEmpty;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mContext = this;
		
		Bundle params = this.getIntent().getExtras();
		// The id arrives as a string extra; a non-numeric value makes parseInt throw
		// NumberFormatException before the layout is set.
		mArticle.id = Integer.parseInt(params.getString("id"));
		
        setContentView(R.layout.activity_article);
        
        mArticleView = (LinearLayout) findViewById(R.id.article);
        mEmpty = (LinearLayout) findViewById(R.id.empty);
        // The article stays hidden and the empty view stays shown until updateView has content to
        // display.
        mArticleView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        
        Display display = getWindowManager().getDefaultDisplay(); 
        DisplayMetrics outMetrics = new DisplayMetrics (); 
        display.getMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels;
        
        // The image size limit is the screen width minus 10 pixels, so a 720 px wide screen gives
        // 710. It is stored before the downloader is created.
        App.Settings.setMaxImageSize(screenWidth - 10);
        
        temp = BitmapFactory.decodeResource(this.getResources(),
        		R.drawable.temp_article_image);
        
        errorImage = BitmapFactory.decodeResource(this.getResources(),
	               R.drawable.error_image);
		
		imageDownloader = new ArticleImageDownloader(App.images,
				temp, errorImage);
        
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.articleView);
        View rootView = wrapper.getRootView();
        
        int background = App.Settings.getBackground();
        
        rootView.setBackgroundResource(background);
        
        AppTheme.apply(rootView);
		
		// The home button and the up arrow are set to opposite values of the same config flag, so
		// only one of the two behaviours is active.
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
		
		// Swaps the title for a category drop-down; selections go to the listener supplied by
		// BaseActivity.
		mActionBar.setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		
		ActionBar.OnNavigationListener mOnNavigationListener =
				this.getNavigationListener();
		
		mActionBar.setListNavigationCallbacks(mCategoryAdapter,
				mOnNavigationListener);
        
        // Runs last, so the views and the downloader already exist when the result arrives.
        getArticle();
    }
    
    
    /**
     * Request the article from the API service.
     */
	public void getArticle() {
		
		Intent mIntent = new Intent(ArticleActivity.this,
				TattoosApiIntentService.class);
		mIntent.setAction(
				TattoosApiIntentService.ACTION_GET_ARTICLE);
		// The service receives the id as a string, in the same form in which it came in.
		mIntent.putExtra("id",
				String.valueOf(mArticle.id));
		// The handler delivers the result on the UI thread, where the lists and fields it
		// changes are read.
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
						
						// Keys missing from the response leave the matching mArticle fields
						// unchanged. A response with no "article" object still reaches updateView,
						// which shows the no-results message unless the error flag is set.
						if (mResultsObject.has(
								"article")) {
							JSONObject mArticlesObject = mResultsObject.getJSONObject(
									"article");
							
							if (mArticlesObject.has("id"))
								mArticle.id = Integer.parseInt(
										mArticlesObject.getString(
										"id"));
							
							if (mArticlesObject.has("title"))
								mArticle.title = mArticlesObject.getString(
										"title");
							if (mArticlesObject.has("body"))
								mArticle.body = mArticlesObject.getString(
										"body");
							if (mArticlesObject.has(
									"snippet"))
								mArticle.snippet = mArticlesObject.getString(
										"snippet");
							
							if (mArticlesObject.has(
									"images")) {
								JSONArray mImagesArray =
										mArticlesObject.getJSONArray(
												"images");
								
								// Only the first three entries are used, and each one keeps its
								// array position as its slot. For example, [null, {image}] fills
								// only imageTwo, because null entries are skipped without shifting
								// the later ones.
								int c = mImagesArray.length();
								
								for (int i = 0; i < c; i++) {
									if (!mImagesArray.isNull(i)) {
										JSONObject mImageObject =
												mImagesArray.getJSONObject(i);
										
										// getString throws JSONException when an entry has no
										// "image" key, which sends the callback into the error
										// path.
										if (i == 0)
											mArticle.imageOne =
												mImageObject.getString(
														"image");
										else if (i == 1)
											mArticle.imageTwo =
												mImageObject.getString(
														"image");
										else if (i == 2)
											mArticle.imageThree =
												mImageObject.getString(
														"image");
									}
								}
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
					updateView();
				}
			}
		});
		
		startService(mIntent);
    }
    
    
	/**
	 * Show the loaded article on the main thread.
	 */
	public void updateView() {
		// The article is shown only when both title and body are non-empty; otherwise the error
		// flag decides between ErrorActivity and the no-results message.
		if (mArticle != null && mArticle.body.length() > 0 && mArticle.title.length() > 0) {
			Runnable mRunnable = new Runnable() { 
				public void run() { 
					
					// Logs the article title as a read event when analytics is enabled in the
					// config.
					if (App.Config.isFlurryEnabled()) {
						Map<String, String> flurryParams = new HashMap<String, String>();
						flurryParams.put("Title", mArticle.title);
						FlurryAgent.logEvent("V4: Health & Advice Read ", flurryParams);
					}
					
					TextView mTitle = (TextView) findViewById(R.id.articleTitle);
					LinearLayout mImages = (LinearLayout) findViewById(R.id.articleImages);
					TextView mContent = (TextView) findViewById(R.id.articleBody);
					LinearLayout mShare = (LinearLayout) findViewById(R.id.articleShareBar);
					
					LayoutInflater inflater = (LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					
					mTitle.setText(Html.fromHtml(mArticle.title));
                    mContent.setText(Html.fromHtml(mArticle.body));
                    
                    View viewImageOne = null;
                    ImageView mImageOne = null;
                    View viewImageTwo = null;
                    ImageView mImageTwo = null;
                    View viewImageThree = null;
                    ImageView mImageThree = null;
                    
                    // Each non-null image URL inflates its own row. The download fills that row's
                    // ImageView, using the placeholder and error bitmaps given to the downloader.
                    if (mArticle.imageOne != null) {
                    	viewImageOne = inflater.inflate(R.layout.list_item_article_image,
							null);
						mImageOne = (ImageView) viewImageOne
								.findViewById(R.id.articleImage);
						
						imageDownloader.download(mArticle.imageOne, mImageOne);
						mImages.addView(viewImageOne);
                    }
                    
                    if (mArticle.imageTwo != null) {
                    	viewImageTwo = inflater.inflate(R.layout.list_item_article_image,
								null);
						mImageTwo = (ImageView) viewImageTwo
								.findViewById(R.id.articleImage);
						
						imageDownloader.download(mArticle.imageTwo, mImageTwo);
						mImages.addView(viewImageTwo);
                    }
                    
                    if (mArticle.imageThree != null) {
                    	viewImageThree = inflater.inflate(R.layout.list_item_article_image,
								null);
						mImageThree = (ImageView) viewImageThree
								.findViewById(R.id.articleImage);
						
						imageDownloader.download(mArticle.imageThree, mImageThree);
						mImages.addView(viewImageThree);
                    }
                    
                    mShare.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// The shared text is built as title, a blank line, a fixed byline, the
							// snippet with its HTML converted, and App.url, with a blank line
							// between each part. It is handed to ShareActivity as "message".
							StringBuilder mShareAppText = new StringBuilder();
							mShareAppText.append(mArticle.title);
							mShareAppText.append('\n');
							mShareAppText.append('\n');
							mShareAppText.append("By Tattoo Designs Free");
							mShareAppText.append('\n');
							mShareAppText.append('\n');
							mShareAppText.append(Html.fromHtml(mArticle.snippet));
							mShareAppText.append('\n');
							mShareAppText.append('\n');
							mShareAppText.append(App.url);
							String msg = mShareAppText.toString();
							Intent mIntent = new Intent(ArticleActivity.this, ShareActivity.class);
							mIntent.putExtra("message", msg);
							startActivity(mIntent);
						}
					});
                    
					// Reveals the filled article and hides the loading view, the reverse of the
					// state set in onCreate.
					mArticleView.setVisibility(View.VISIBLE);
					mEmpty.setVisibility(View.GONE);
				}
				    
			};
			this.runOnUiThread(mRunnable);
		}
		else if (error) {
			// Opens the error screen on top of this activity without finishing it.
			Intent mIntent = new Intent(
					getApplicationContext(),
					ErrorActivity.class);
			startActivity(mIntent);
		}
		else {
			Runnable mRunnable = new Runnable() { 
				public void run() {
					// With neither content nor error, the spinner is hidden and the empty view
					// shows a fixed status text.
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
		// The background is reapplied on every resume, so a background changed on another screen
		// takes effect on return.
		super.onResume();
		
		LinearLayout wrapper =
				(LinearLayout) findViewById(R.id.articleView);
		View rootView = wrapper.getRootView();
		
        int background = App.Settings.getBackground();
        
        rootView.setBackgroundResource(background);
	}
}
