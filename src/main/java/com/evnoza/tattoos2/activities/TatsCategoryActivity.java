/*
 * Builds a fixed menu screen of six tappable rows plus a nickname search box, each row starting
 * another activity with an "lt" extra that names the list to show. onCreate sets up the action bar
 * drop-down, the background and the theme, inflates the rows, wires their click listeners, then
 * appends them to the container and hides the empty view. The banner ad loaded at the end of
 * onCreate is paused, resumed and destroyed along with the activity lifecycle, and onResume reads
 * the background setting again on every return.
 */
package com.evnoza.tattoos2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;

public class TatsCategoryActivity extends BaseActivity {
	LinearLayout mCategories;
	View mEmptyCategories;
	private AdView bannerAdView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_parent_categories);
        // Stores the current section in the shared static App.page field before the rest of the
        // setup.
        App.page = "TATTOOS";

    	ActionBar bar = getSupportActionBar();
		// The drop-down navigation list is filled from the categories string array, and the
		// selection handler comes from getNavigationListener on the base activity.
		ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, getResources().getStringArray(R.array.action_bar_categories_array));
		mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener(); 
		bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);

		RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.categoriesView);
		// getRootView returns the top of the window's view tree, so the background covers the
		// whole window rather than only the wrapper layout.
		View rootView = wrapper.getRootView();
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		
		// Apply App Theme
		AppTheme.apply(rootView);
		
		// Both calls read the same config flag with opposite values, so exactly one of the home
		// button and the up arrow is enabled.
		getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
		getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());
		
		// A page view is logged only when the boolean resource turns analytics on.
		if (getResources().getBoolean(R.bool.use_flurry_analytics)) {
	    	FlurryAgent.onPageView();
		}
		
    	mEmptyCategories = findViewById(R.id.empty);
        mCategories = (LinearLayout) findViewById(R.id.listOptions);
    	
		// Rows are inflated with a null parent, so they get layout params only when addView places
		// them in the container.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// MOST POPULAR
		View popular = inflater.inflate(R.layout.list_item_even, null);
		// The even and odd layouts alternate in the same order the rows are added at the end, so
		// neighbouring rows always use different layouts.
		TextView popularText = (TextView) popular.findViewById(R.id.listItemName);
		popular.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
					Intent intent = new Intent(TatsCategoryActivity.this, TatsGalleryActivity.class);
					// The gallery forwards this list type to its API request, and "popular",
					// "latest" and "highestrated" each select a different ordering.
					intent.putExtra("lt", "popular");
					startActivity(intent);
				}
		});
		
		popularText.setText("MOST POPULAR");
		
		// LATEST ADDITIONS
		View newest = inflater.inflate(R.layout.list_item_odd, null);
		TextView newestText = (TextView) newest.findViewById(R.id.listItemName);
		newest.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
					Intent intent = new Intent(TatsCategoryActivity.this, TatsGalleryActivity.class);
					intent.putExtra("lt", "latest");
					startActivity(intent);
				}
		});
		
		newestText.setText("LATEST ADDITIONS");
		

		// HIGHEST RATED
		View highestRated = inflater.inflate(R.layout.list_item_even, null);
		TextView highestRatedText = (TextView) highestRated.findViewById(R.id.listItemName);
		highestRated.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
					Intent intent = new Intent(TatsCategoryActivity.this, TatsGalleryActivity.class);
					intent.putExtra("lt", "highestrated");
					startActivity(intent);
				}
		});
		
		highestRatedText.setText("HIGHEST RATED");

		// BY CATEGORY
		View category = inflater.inflate(R.layout.list_item_odd, null);
		TextView categoryText = (TextView) category.findViewById(R.id.listItemName);
		category.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
					// Categories and body parts open a list activity instead of the gallery, with
					// "themes" or "bodyparts" as the list type.
					Intent intent = new Intent(TatsCategoryActivity.this, CategoryListActivity.class);
					intent.putExtra("lt", "themes");
					startActivity(intent);
				}
		});
		
		categoryText.setText("BY CATEGORY");

		// BY BODY PART
		View bodypart = inflater.inflate(R.layout.list_item_even, null);
		TextView bodypartText = (TextView) bodypart.findViewById(R.id.listItemName);
		bodypart.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
					Intent intent = new Intent(TatsCategoryActivity.this, CategoryListActivity.class);
					intent.putExtra("lt", "bodyparts");
					startActivity(intent);
				}
		});

		
		bodypartText.setText("BY BODY PART");

		// SUBMIT TAT
		View submitTat = inflater.inflate(R.layout.list_item_odd, null);
		TextView submitTatText = (TextView) submitTat.findViewById(R.id.listItemName);
		submitTat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A stored user id of 0 is treated as no account, so a dialog offering account
				// creation appears instead of the submit screen.
				if (App.Settings.getUserId() == 0) {
					AlertDialog.Builder notFoundBuilder = new AlertDialog.Builder(TatsCategoryActivity.this);
					notFoundBuilder.setTitle("Action Required");
					notFoundBuilder.setIcon(R.drawable.ic_launcher);
					notFoundBuilder.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(TatsCategoryActivity.this, CreateAccountActivity.class);
							intent.putExtra("lt", "tattoo");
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
					// Launch Activity
					Intent intent = new Intent(TatsCategoryActivity.this, SubmitTatActivity.class);
					intent.putExtra("lt", "tattoo");
					startActivity(intent);
				}
			}
		});

		
		submitTatText.setText("SUBMIT YOUR TAT");
		
		TextView doSearch = (TextView) findViewById(R.id.btnSearchGo);
		// Declared final so that the anonymous click listener can read it.
		final EditText nickname = (EditText) findViewById(R.id.searchUserName);
		doSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			
				// Only the length is checked, so text made of spaces alone still starts a search.
				if (nickname.getText().length() > 0) {
					
					// Launch Activity
					Intent intent = new Intent(TatsCategoryActivity.this, NicknameListActivity.class);
					intent.putExtra("term", nickname.getText().toString());
					startActivity(intent);
				} else {
					AlertDialog.Builder notFoundBuilder = new AlertDialog.Builder(TatsCategoryActivity.this);
					notFoundBuilder.setTitle("Not Found");
					notFoundBuilder.setIcon(R.drawable.ic_launcher);
					notFoundBuilder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					
					notFoundBuilder.setMessage("Can't search if you don't type.\nEnter a nickname.");
					notFoundBuilder.show();
				}
			}
		});

		// Rows are added only after every listener is set, in display order, and the empty
		// placeholder is hidden once they are in place.
		mCategories.addView(popular);
		mCategories.addView(newest);
		mCategories.addView(highestRated);
		mCategories.addView(category);
		mCategories.addView(bodypart);
		mCategories.addView(submitTat);
		mEmptyCategories.setVisibility(View.GONE);
		
		// initialize banner ad
		bannerAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		bannerAdView.loadAd(adRequest);

	}

	@Override
	protected void onPause() {
		if (bannerAdView != null) {
			// Ad pause, resume and destroy are called only when the SDK level is above 8, and the
			// same guard appears in all three lifecycle methods.
			if (Build.VERSION.SDK_INT > 8) {
				bannerAdView.pause();
			}
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The ad is destroyed after the superclass has finished its own teardown.
		super.onDestroy();
		if (bannerAdView != null) {
			if (Build.VERSION.SDK_INT > 8) {
				bannerAdView.destroy();
			}
		}
	}

	@Override
	public void onResume()
	{
	    super.onResume();

		// Repeats the background steps from onCreate, so a changed background setting shows as
		// soon as the activity resumes.
		RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.categoriesView);
		View rootView = wrapper.getRootView();
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		if (bannerAdView != null) {
			if (Build.VERSION.SDK_INT > 8) {
				bannerAdView.resume();
			}
		}
	}

}
