/*
 * Screen that starts a parlor/studio search in three ways, each ending by launching
 * LocationsListActivity with string extras: a typed name as "term", the device's current location
 * as "lat"/"lng", or a typed "city, state" or zip that is geocoded and sent as "lat"/"lng" plus
 * "city"/"state" or "zip". onCreate sets up the background, the action bar list navigation, the
 * three click listeners and a banner ad, and the other lifecycle methods pass pause, resume and
 * destroy on to that ad. The current-location click clears mLocationServiceAddress, calls
 * obtainLocation to fill it, and reads it right after the call returns. A listener registered by
 * obtainLocation may update the same fields later. alertNotFoundAddress shows its dialog through
 * runOnUiThread.
 */
package com.evnoza.tattoos2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;
import com.evnoza.tattoos2.helpers.LocationHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationsCategoryActivity extends BaseActivity {
	public static final int ADDRESS_TYPE_LOCATION_SERVICE = 0;
	public static final int ADDRESS_TYPE_CITY_STATE = 1;
	public static final int ADDRESS_TYPE_ZIP = 2;
	public int addressType;
	
	/**
	 * Built from the area text field on each area click. It is reset to null first, so a failed
	 * parse never reuses an earlier address.
	 */
	public Address mEnteredAddress;
	/**
	 * Written by obtainLocation and by its location listener. The current-location click sets it
	 * to null before calling obtainLocation, so a leftover value cannot start a search.
	 */
	public Address mLocationServiceAddress;

	public Boolean mNotFound = false;

	/**
	 * Last fix that was accepted. The listener compares each new fix against it and ignores moves
	 * of 1000 m or less.
	 */
	private Location lastKnownLocation;

	private AdView bannerAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_locations_categories);

		final LinearLayout wrapper = (LinearLayout) findViewById(R.id.locationsCategories);
		final View rootView = wrapper.getRootView();
		final int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		AppTheme.apply(rootView);
		// Exactly one of home-button and up navigation is enabled, chosen by the same config flag.
		getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
		getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());

		if (getResources().getBoolean(R.bool.use_flurry_analytics)) {
			//records a page view
			FlurryAgent.onPageView();
		}

		App.page = "PARLORS/STUDIOS";

		ActionBar bar = getSupportActionBar();
        ActionBarArrayAdapter   mCategoryAdapter = new ActionBarArrayAdapter(this, getResources().getStringArray(R.array.action_bar_categories_array));
        mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        // Turns the action bar into a dropdown of category names. The navigation callback comes
        // from getNavigationListener.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();
        bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);

		final EditText inputName = (EditText) findViewById(R.id.searchNameEditText);
		final TextView inputNameGo = (TextView) findViewById(R.id.btnSearchGoName);
		inputNameGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spaces become '+', so "black ink " is trimmed and becomes "black+ink".
				// Whitespace-only input trims to empty and shows the dialog instead.
				final String term = inputName.getText().toString().trim().replace(" ", "+");
				if (term.length() > 0) {
					Intent intent = new Intent(LocationsCategoryActivity.this, LocationsListActivity.class);
					intent.putExtra("term", term);
					startActivity(intent);
				} else {
					final AlertDialog.Builder notFoundBuilder = new AlertDialog.Builder(LocationsCategoryActivity.this);
					notFoundBuilder.setTitle("Not Found");
					notFoundBuilder.setIcon(R.drawable.ic_launcher);
					notFoundBuilder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
						}
					});
					notFoundBuilder.setMessage("Can't search if you don't type.\nEnter a parlor/studio name.");
					notFoundBuilder.show();
				}
			}
		});

		final TextView currentLocationGo = (TextView) findViewById(R.id.btnSearchGoCurrent);
		currentLocationGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLocationServiceAddress = null;
				obtainLocation(); // finds location
                // checks to see that it found a location
				if (mLocationServiceAddress != null) {
					Intent intent = new Intent(LocationsCategoryActivity.this, LocationsListActivity.class);
					if (mLocationServiceAddress.hasLatitude() && mLocationServiceAddress.hasLongitude()) {
						intent.putExtra("lat", String.valueOf(mLocationServiceAddress.getLatitude()));
						intent.putExtra("lng", String.valueOf(mLocationServiceAddress.getLongitude()));
					}
					startActivity(intent);
				}
			}
		});

		// GEO LOCATION
		final EditText inputAddress = (EditText) findViewById(R.id.searchSelectedAreaEditText);
		final TextView inputAddressGo = (TextView) findViewById(R.id.btnSearchGoArea);
		inputAddressGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputAddress.getText().length() > 0) {
					mEnteredAddress = null;
					Address loc = null;
                    // accepted input formats: "city, state" or a 5-digit zip code
					Pattern patternCityState = Pattern.compile("(?i)(.*),[,\\s]*(.*)");
					// The text is not trimmed before matching, so only exactly five digits pass.
					// "12345 " or "1234" shows the invalid-location toast.
					Pattern patternZip = Pattern.compile("^(\\d{5})$");
					String textAddressInfo = null;
					Matcher m = patternCityState.matcher(inputAddress.getText());
					Address tempAddress;
					if (m.matches()) {
						tempAddress = new Address(Locale.getDefault());
						tempAddress.setLocality(m.group(1).trim());
						tempAddress.setAdminArea(m.group(2).trim());
						// The geocoder query text, for example "Austin , TX" for input
						// "Austin,TX".
						textAddressInfo = m.group(1).trim() + " , " + m.group(2).trim();
						mEnteredAddress = tempAddress;
					} else {
						m = patternZip.matcher(inputAddress.getText());
						if (m.matches()) {
							tempAddress = new Address(Locale.getDefault());
							tempAddress.setPostalCode(m.group().trim());
							textAddressInfo = m.group().trim();
							mEnteredAddress = tempAddress;
						} else {
							Toast.makeText(LocationsCategoryActivity.this, "Invalid location entered. Please enter \"city, state\" or zipcode.", Toast.LENGTH_SHORT).show();
							return;
						}
					}

					if (mEnteredAddress != null) {
						// looks up coordinates for the entered address
						if (textAddressInfo != null && (!mEnteredAddress.hasLatitude() || !mEnteredAddress.hasLongitude())) {
							Geocoder geoCoder = new Geocoder(LocationsCategoryActivity.this);
							try {
								List<Address> addresses = geoCoder.getFromLocationName(textAddressInfo, 1);
								if (addresses != null && addresses.size() > 0) {
									loc = addresses.get(0);
									mEnteredAddress.setLatitude(loc.getLatitude());
									mEnteredAddress.setLongitude(loc.getLongitude());
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						Intent intent = new Intent(LocationsCategoryActivity.this, LocationsListActivity.class);
						// Coordinates are sent only when geocoding succeeded.
						if (mEnteredAddress.hasLatitude() && mEnteredAddress.hasLongitude()) {
							intent.putExtra("lat", String.valueOf(mEnteredAddress.getLatitude()));
							intent.putExtra("lng", String.valueOf(mEnteredAddress.getLongitude()));
						}
						// City and state win over zip. Zip input leaves the locality null, so it
						// reaches the "zip" branch. City input with an empty state still sends an
						// empty "state" string.
						if (mEnteredAddress.getLocality() != null && mEnteredAddress.getAdminArea() != null) {
							intent.putExtra("city", mEnteredAddress.getLocality());
							intent.putExtra("state", mEnteredAddress.getAdminArea());
						} else if (mEnteredAddress.getPostalCode() != null) {
							intent.putExtra("zip", mEnteredAddress.getPostalCode());
						}
						startActivity(intent);
					} else {
						Toast.makeText(LocationsCategoryActivity.this, "Invalid location entered. Please enter \"city, state\" or zipcode.", Toast.LENGTH_SHORT).show();
					}
				} else {
					AlertDialog.Builder notFoundBuilder = new AlertDialog.Builder(LocationsCategoryActivity.this);
					notFoundBuilder.setTitle("Not Found");
					notFoundBuilder.setIcon(R.drawable.ic_launcher);
					notFoundBuilder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
						}
					});
					notFoundBuilder.setMessage("Can't search if you don't type.\nEnter a location.");
					notFoundBuilder.show();
				}
			}
		});
        bannerAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
	}
	
	@Override
    protected void onPause() {
        // Ad lifecycle calls are skipped on SDK 8 and below, here and in onDestroy and onResume.
        if (bannerAdView != null && Build.VERSION.SDK_INT > 8) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (bannerAdView != null && Build.VERSION.SDK_INT > 8) {
            bannerAdView.destroy();
        }
    }

    @Override
    public void onResume() {
		//reapplies the background setting
        super.onResume();
        // Background is read from settings again on every resume, so a change made while this
        // screen was hidden shows when it returns.
        final LinearLayout wrapper = (LinearLayout) findViewById(R.id.locationsCategories);
        final View rootView = wrapper.getRootView();
        final int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);
        if (bannerAdView != null && Build.VERSION.SDK_INT > 8) {
            bannerAdView.resume();
        }
	}

// Last Known Location
	
	public void obtainLocation() {
		// A new helper and listener are created on every call.
		final LocationHelper locationHelper = new LocationHelper(this);
		locationHelper.setListener(new LocationHelper.LocationHelperListener() {

			@Override
			public void onLocationChanged(final Location location) {

				if (location != null) {
					if (lastKnownLocation != null) {
						// distanceTo gives meters. An 800 m move is ignored, while a 1500 m move
						// replaces both lastKnownLocation and mLocationServiceAddress.
						if (location.distanceTo(lastKnownLocation) > 1000.0f) {
							final Address address = new Address(Locale.getDefault());
							address.setLatitude(location.getLatitude());
							address.setLongitude(location.getLongitude());

							lastKnownLocation = location;
							mLocationServiceAddress = address;
						}
					} else {
						final Address address = new Address(Locale.getDefault());
						address.setLatitude(location.getLatitude());
						address.setLongitude(location.getLongitude());

						lastKnownLocation = location;
						mLocationServiceAddress = address;
					}
				} else if (lastKnownLocation == null) {
					alertNotFoundAddress();
				}
			}
		});
		// The first argument is 1000 × 60 × 30 = 1,800,000.
		Location location = locationHelper.getLastKnownLocation(1000 * 60 * 30, 2500);
		// A non-null result sets lastKnownLocation and mLocationServiceAddress before returning,
		// which is what lets the click handler go on to start the list.
		if (location != null) {
			final Address address = new Address(Locale.getDefault());
			address.setLatitude(location.getLatitude());
			address.setLongitude(location.getLongitude());

			lastKnownLocation = location;
			mLocationServiceAddress = address;
		} else {
			// With no result, the field stays null, so the waiting click handler launches nothing
			// and the user sees only this alert.
			alertNotFoundAddress();
		}
	}

	// Alerts the user that the current location could not be determined.
	public void alertNotFoundAddress() {
		final Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(LocationsCategoryActivity.this).setTitle("Location")
						.setMessage("Unable to determine your location. Please enter your location by city and state or zip code.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								dialog.dismiss();
							}
						}).create().show();
			}
		};
		// runOnUiThread runs the dialog code at once on the UI thread, or posts it there
		// otherwise. This lets both the click path and the listener callback call this method.
		runOnUiThread(mRunnable);
	}
}
