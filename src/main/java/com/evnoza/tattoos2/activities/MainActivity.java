/*
 * Home screen of the app: unless the saved state says a splash was already shown, it shows one,
 * then sets up the action bar's dropdown navigation, applies the theme and stored background, and
 * wires each grid button to open its section. Every button handler calls setReviewFlags before it
 * starts its activity. onResume reapplies the background and may post a one-time review prompt.
 * The banner ad is loaded once in onCreate and is paused, resumed and destroyed with the activity
 * only on SDK versions above 8. On those versions, back shows an Exit dialog instead of leaving.
 */
package com.evnoza.tattoos2.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.evnoza.activities.Exit;
import com.evnoza.activities.Splash;
import com.evnoza.managers.ReviewsManager;
import com.evnoza.services.AlarmService;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;

public class MainActivity extends BaseActivity {
    /**
     * Shared by all the click handlers; each click overwrites it with the intent it is about to
     * start.
     */
    private Intent intent;

    private AdView bannerAdView;
    private Exit exit;
    private Splash splash;

    boolean showingSplash = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start there is no saved state, so the splash shows. After a recreation such
        // as a rotation, onSaveInstanceState has stored AdShown as true, so the splash is skipped.
        if(savedInstanceState == null || !savedInstanceState.getBoolean("AdShown", false)) {
            splash = new Splash(this, Build.VERSION.SDK_INT > 8);
            splash.show();
        }

        // Records the current page name in the app-wide field; MyTatsGalleryActivity sets "MY
        // TATS" the same way.
        App.page = "HOME";

        final ActionBar bar = getSupportActionBar();

        // Specify a SpinnerAdapter to populate the dropdown list.
        ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, getResources().getStringArray(R.array.action_bar_categories_array));
        mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        // The dropdown uses the same categories array and BaseActivity's navigation listener as
        // the other screens.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();
        bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);
        //End ActionBar Drop Down

        setContentView(R.layout.activity_main);

        AppTheme.apply(findViewById(R.id.gridButtons));

        // The background comes from settings and is applied to the window's root view; onResume
        // repeats this so a changed setting shows on return.
        View wrapper = findViewById(R.id.gridButtons);
        View rootView = wrapper.getRootView();
        int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);

        // The theme is applied twice: first to the button grid, then to the whole root view.
        AppTheme.apply(rootView);

        // Set up button listeners for each "button" in the grid
        findViewById(R.id.btnTats).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                setReviewFlags();
                intent = new Intent(getApplicationContext(), TatsCategoryActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnHotInk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                setReviewFlags();
                intent = new Intent(getApplicationContext(), HotInkCategoryActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnLocations).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setReviewFlags();
                intent = new Intent(getApplicationContext(),
                        LocationsCategoryActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnLatest).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setReviewFlags();
                intent = new Intent(getApplicationContext(), TatsGalleryActivity.class);
                // The "lt" extra selects which list TatsGalleryActivity shows; the favorites
                // button opens the same activity with "favorites".
                intent.putExtra("lt", "latest");
                startActivity(intent);
            }
        });

        findViewById(R.id.btnNews).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setReviewFlags();
                intent = new Intent(getApplicationContext(), NewsListActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnInformation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                setReviewFlags();
                intent = new Intent(getApplicationContext(), ArticleListActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnMyTats).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                setReviewFlags();
                intent = new Intent(getApplicationContext(), MyTatsGalleryActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnFavs).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                setReviewFlags();
                intent = new Intent(getApplicationContext(), TatsGalleryActivity.class);
                intent.putExtra("lt", "favorites");
                startActivity(intent);
            }
        });

        // No up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // No icon button
        getSupportActionBar().setHomeButtonEnabled(false);

        // The page view is logged only when the resource flag enables analytics.
        if (getResources().getBoolean(R.bool.use_flurry_analytics)){
            FlurryAgent.onPageView();
        }


        // Look up the AdView as a resource and load a request.
        bannerAdView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
    }

    public void onResume() {
        super.onResume();

        App.onMain = true;

        View wrapper = findViewById(R.id.gridButtons);
        View rootView = wrapper.getRootView();

        int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);

        // The flag is cleared before the prompt is posted, so one set flag gives one review
        // request. Posting to the content view runs the prompt on the UI thread after onResume has
        // returned.
        if (App.onAskIncrement) {
            App.onAskIncrement = false;

            findViewById(android.R.id.content).post(new Runnable() {
                @Override
                public void run() {
                    ReviewsManager review = new ReviewsManager(MainActivity.this);
                    review.askForReview();
                }
            });
        }

        // This uses the same SDK guard as loading-related calls in onPause and onDestroy.
        if (bannerAdView != null && (Build.VERSION.SDK_INT > 8)) {
            bannerAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (bannerAdView != null && (Build.VERSION.SDK_INT > 8)) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        // This is the marker onCreate reads to skip the splash after recreation.
        outState.putBoolean("AdShown", true);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed(){
        // Above SDK 8, back does not finish the activity; the Exit dialog is shown instead. On
        // older versions an alarm is set before the default back handling.
        if(Build.VERSION.SDK_INT > 8) {
            exit = new Exit(this);
            exit.show();
        }
        else {
            AlarmService.setAlarm(this);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAdView != null && (Build.VERSION.SDK_INT > 8)) {
            bannerAdView.destroy();
        }
    }

}
