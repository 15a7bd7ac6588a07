/*
 * Shows a connection error screen whose retry button starts MainActivity, with the same
 * background, theme and category dropdown navigation as CreateAccountActivity.
 */
package com.evnoza.tattoos2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;

public class ErrorActivity extends BaseActivity {
    /**
     * Kept as a field, but it is only assigned and used inside the retry click handler.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_error);

        // Go to the main activity and try again
        View btnRetry = findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-launch the main activity
                intent = new Intent(ErrorActivity.this.getApplicationContext(), MainActivity.class);
                // Each tap builds a new intent and starts MainActivity again, with no flags set on
                // it.
                ErrorActivity.this.startActivity(intent);
            }
        });

        ActionBar bar = getSupportActionBar();
        // Only one of the two is on: the up arrow when App.Config enables up navigation, otherwise
        // the plain home button.
        bar.setHomeButtonEnabled(!App.Config.isUpEnabled());
        bar.setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());

        LinearLayout wrapper = (LinearLayout) findViewById(R.id.errorView);
        View rootView = wrapper.getRootView();
        int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);

        // Apply our theme to all views programmatically
        AppTheme.apply(rootView);

        // Records this screen in the shared App.page field.
        App.page = "Error";

        ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, getResources().getStringArray(R.array.action_bar_categories_array));
        mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);

        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();

        bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);
    }

    //Update View
    @Override
    public void onResume(){
        super.onResume();

        // The background is applied again on resume, so a setting changed elsewhere shows on
        // return.
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.errorView);
        View rootView = wrapper.getRootView();
        int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);
    }
}
