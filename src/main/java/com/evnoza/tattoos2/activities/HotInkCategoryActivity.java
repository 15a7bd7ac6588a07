/*
 * Builds the menu screen for the tattoo contest. onCreate applies the saved background and the app
 * theme, sets up list navigation in the action bar, and adds four inflated rows that open other
 * activities, one of them gated on a logged-in user. It also wires a nickname search box and loads
 * a banner ad. The ad follows the activity lifecycle through onPause, onResume and onDestroy, and
 * onResume also reapplies the background setting.
 */
package com.evnoza.tattoos2.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;

public class HotInkCategoryActivity extends BaseActivity {

	/**
	 * Container that receives the four menu rows.
	 */
	LinearLayout mCategories;
	/**
	 * Placeholder view that is hidden once the rows are added.
	 */
	View mEmptyCategories;
	/**
	 * Banner that is paused, resumed and destroyed along with the activity.
	 */
	private AdView bannerAdView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_parent_categories);
		
		// The background resource from settings is set on the root view, and then AppTheme styles
		// that same view.
		RelativeLayout view = (RelativeLayout) findViewById(R.id.categoriesView);
		View rootView = view.getRootView();
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		com.evnoza.tattoos2.AppTheme.apply(rootView);
		
		App.page = "HOT INK CONTEST";
		
    	ActionBar bar = getSupportActionBar();

		// specify an adapter and listener
		ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(
				this, getResources().getStringArray(
						R.array.action_bar_categories_array));
		mCategoryAdapter
				.setDropDownViewResource(R.layout.simple_spinner_item);

		// Create the list bar and attach the adapter
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// getNavigationListener is not defined in this class, so it comes from BaseActivity.
		ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();
		
		bar.setListNavigationCallbacks(mCategoryAdapter,
				mOnNavigationListener);

		// The home button is enabled exactly when up navigation is disabled, so only one of the
		// two is active.
		getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
		getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());
		
		// Page views are counted only when the use_flurry_analytics resource flag is true.
		if (getResources().getBoolean(R.bool.use_flurry_analytics)) {
			FlurryAgent.onPageView();
		}
		mEmptyCategories = findViewById(R.id.empty);
		mCategories = (LinearLayout)findViewById(R.id.listOptions);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflating with attachToRoot false gives each row layout parameters from mCategories
		// without adding it. The rows are added later in a fixed order, alternating the even and
		// odd layouts.
		View current = inflater.inflate(R.layout.list_item_even, mCategories, false);
		TextView currentText = (TextView)current.findViewById(R.id.listItemName);
		current.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HotInkCategoryActivity.this, TatsGalleryActivity.class);
				// The "hotinkcontest" value tells the gallery which listing to load.
				intent.putExtra("lt", "hotinkcontest");
				startActivity(intent);
			}
		});
		currentText.setText("CURRENT ENTRIES");

		View winners = inflater.inflate(R.layout.list_item_odd, mCategories, false);
		TextView winnersText = (TextView)winners.findViewById(R.id.listItemName);
		winners.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HotInkCategoryActivity.this, HotInkWinnersActivity.class);
				startActivity(intent);
			}
		});
		winnersText.setText("PAST WINNERS");

		View mytats = inflater.inflate(R.layout.list_item_even, mCategories, false);
		TextView mytatsText = (TextView)mytats.findViewById(R.id.listItemName);
		mytats.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HotInkCategoryActivity.this, MyTatsGalleryActivity.class);
				startActivity(intent);
			}
		});
		mytatsText.setText("MY TATS");

		View submitTat = inflater.inflate(R.layout.list_item_odd, mCategories, false);
		TextView submitTatText = (TextView)submitTat.findViewById(R.id.listItemName);
		submitTat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A user id of 0 is treated as not logged in, so a dialog offers account creation
				// instead of opening the submit screen.
				if (App.Settings.getUserId() == 0) {
					// Not logged in: offer to create an account.
					AlertDialog.Builder notFoundBuilder = new AlertDialog.Builder(
							HotInkCategoryActivity.this);
					notFoundBuilder.setTitle("Action Required");
					notFoundBuilder.setIcon(R.drawable.ic_launcher);
					notFoundBuilder.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(HotInkCategoryActivity.this, CreateAccountActivity.class);
							// This passes the same "lt" value as the direct submit path below.
							intent.putExtra("lt", "HotInk");
							startActivity(intent);						
						}
					});
					notFoundBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					notFoundBuilder.setMessage("You must have a FREE user account to submit a tat.");
					notFoundBuilder.show();
				} else {
					Intent intent = new Intent(HotInkCategoryActivity.this, SubmitTatActivity.class);
					intent.putExtra("lt", "HotInk");
					startActivity(intent);
				}
			}
		});
		submitTatText.setText("SUBMIT YOUR TAT");
		
		TextView doSearch = (TextView) findViewById(R.id.btnSearchGo);
		EditText nickname = (EditText) findViewById(R.id.searchUserName);
		doSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the length is tested, so a nickname of two spaces (length 2) still starts a
				// search, while an empty box shows the alert.
				if (nickname.getText().length() > 0) {
					Intent intent = new Intent(HotInkCategoryActivity.this, NicknameListActivity.class);
					intent.putExtra("term", nickname.getText().toString());
					startActivity(intent);
				} else {
					//                            Notify user that no search was entered.
					AlertDialog.Builder notFoundBuilder = new AlertDialog.Builder(
							HotInkCategoryActivity.this);
					notFoundBuilder.setMessage("Can't search if you don't type.\nEnter a nickname.");
					notFoundBuilder.setTitle("Not Found");
					notFoundBuilder.setIcon(R.drawable.ic_launcher);
					notFoundBuilder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					notFoundBuilder.show();				
				}						
			}
		});
		
		// The add order fixes the display order: current entries, past winners, my tats, submit.
		mCategories.addView(current);
		mCategories.addView(winners);
		mCategories.addView(mytats);
		mCategories.addView(submitTat);
		// The list always holds four rows here, so the empty placeholder is never needed.
		mEmptyCategories.setVisibility(View.GONE);
	    bannerAdView = (AdView)findViewById(R.id.adView);

		// Request for Ads
		AdRequest adRequestBuilder = new AdRequest.Builder().build();
	    // An AdRequest with no options asks for a default ad.
	    bannerAdView.loadAd(adRequestBuilder);

	}
	
	@SuppressLint("NewApi")
	@Override
	  protected void onPause() {
	    // Ad calls are skipped on API level 8 and below.
	    if (bannerAdView != null && android.os.Build.VERSION.SDK_INT>8) {
	      bannerAdView.pause();
	    }
	    super.onPause();
	  }


	  @SuppressLint("NewApi")
	@Override
	  protected void onDestroy() {
	    // The ad is destroyed only after the superclass has run its own teardown.
	    super.onDestroy();

	    if (bannerAdView != null && android.os.Build.VERSION.SDK_INT>8) {
	      bannerAdView.destroy();
	    }
	  }
	
	@Override
	    public void onResume () {
	        super.onResume();

			// The background is reapplied on each return, so a changed setting shows without
			// recreating the activity; the theme is not reapplied here.
			RelativeLayout view = (RelativeLayout) findViewById(R.id.categoriesView);
			View rootView = view.getRootView();
			int background = App.Settings.getBackground();
			rootView.setBackgroundResource(background);
	        if (bannerAdView != null && android.os.Build.VERSION.SDK_INT>8) {
	          bannerAdView.resume();
	        }
	    }
}
