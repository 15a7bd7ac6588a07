/*
 * Provides a form for submitting a tattoo parlor or studio. Save checks the fields in order and
 * geocodes the street and zip, then sends an add request to TattoosApiIntentService with a
 * ResultReceiver. The receiver copies the JSON reply into the shared flags found, foundType, added
 * and mLocations, and then calls getResults. getResults reads those flags together with forceAdd
 * to decide among closing the form, thanking the user and listing existing matches. The "Add
 * Anyway" button sets forceAdd and resubmits. The view fields are bound in onCreate, so
 * saveLocation depends on onCreate having run first.
 */
package com.evnoza.tattoos2.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.util.Patterns;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.LocationInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationAddActivity extends BaseActivity
        {
	EditText name;
	EditText street;
	EditText zipcode;
	EditText phone;
	EditText email;
	EditText website;
	EditText hours;
	EditText info;
	Context mContext;
	/**
	 * Holds the matching locations from the latest reply that reported found; getResults joins
	 * their ids into the string passed to the list screen.
	 */
	ArrayList<LocationInfo> mLocations=new ArrayList<LocationInfo>();
	/**
	 * Starts false and becomes true only through "Add Anyway". Nothing resets it afterwards, so
	 * every later submission carries the forceAdd extra, and every later success closes the
	 * activity at once.
	 */
	boolean forceAdd=false;
	/**
	 * found, foundType and added mirror the keys of the last successful reply; getResults branches
	 * on foundType values 1 and 2, and finishes on any other value.
	 */
	boolean found=false;
	boolean added=false;
	int foundType=0;
	
	/**
	 * Binds the eight input fields, wires Save to saveLocation and Cancel to finish, applies the
	 * background and theme, and installs the category drop-down as list navigation in the action
	 * bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		setContentView(R.layout.activity_add_location);
		name=(EditText) findViewById(R.id.locationName);
		street=(EditText) findViewById(R.id.locationAddress);
		zipcode=(EditText) findViewById(R.id.locationZip);
		phone=(EditText) findViewById(R.id.locationPhone);
		email=(EditText) findViewById(R.id.locationEmail);
		website=(EditText) findViewById(R.id.locationWebsite);
		hours=(EditText) findViewById(R.id.locationHours);
		info=(EditText) findViewById(R.id.locationAbout);
		
		
		View save=findViewById(R.id.location_action_save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveLocation();
			}
		});
		View cancel=findViewById(R.id.location_action_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout wrapper=(LinearLayout)findViewById(R.id.addLocationView);
		View rootView = wrapper.getRootView();
		int background=App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		AppTheme.apply(rootView);
		// Home is enabled exactly when up navigation is off, so only one of the two modes is ever
		// active.
		getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
        getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());
        if(getResources().getBoolean(R.bool.use_flurry_analytics))
        	FlurryAgent.onPageView();
        App.page="PARLORS/STUDIOS";
    	ActionBar bar = getSupportActionBar();
    	ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, getResources().getStringArray(R.array.action_bar_categories_array)); 
    	mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
    	bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    	ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();
    	bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);
		
	}
	
	/**
	 * Posts the validation and submit work to the UI thread. Each failed check shows an alert and
	 * stops, so only the first problem is reported, checked in this order: name, street, zip,
	 * phone, email, website.
	 */
	public void saveLocation()
	{
		Runnable mRunnable = new Runnable() {
			
			public void run() {
				if(name.getText().length()<=0)
					{
					alert("Please enter the name of the parlor/studio.");
					}
				else if(street.getText().length()<=0)
				{
					alert("Please enter a valid street address..");
				}
				else
				{
					//validate zip code
					Pattern patternZip = Pattern.compile("^(\\d{5})$");
					// The zip must be exactly five digits: "02139" passes, while "2139" and
					// "02139-1234" fail.
					Matcher zipMatcher = patternZip.matcher(zipcode.getText().toString());
					if(zipcode.getText().length()<=0)
					{
						alert("Please enter a valid email zip.");
					}
					else if(!zipMatcher.matches())
					{
						alert("Please enter a valid zipcode.");
					}
					else
					{
						//validate phone #
						if(phone.getText().length()>0)
						{
						// The check runs on digits only: "(555) 123-4567" becomes "5551234567",
						// which is ten digits and passes. Any leading "+" is stripped too, so the
						// optional plus never takes part in the match. Only the length, 8 to 20
						// digits, decides the result.
						Pattern patternPhone = Pattern.compile("^[+]?[0-9]{8,20}$");
						String cleanPhone=phone.getText().toString();
						Matcher phoneMatcher = patternPhone.matcher(cleanPhone.replaceAll("[^0-9]", ""));
						if(!phoneMatcher.matches())
						{
							alert("Please enter a valid telephone number address.");
							return;
						}
						}
						//validate email
						if(email.getText().length()>0)
						{
						// Uses Android's built-in email pattern and matches the whole text.
						Pattern patternEmail = Patterns.EMAIL_ADDRESS;
						Matcher emailMatcher = patternEmail.matcher(email.getText().toString());
						if(!emailMatcher.matches())
						{
							alert("Please enter a valid email address.");
							return;
						}
						}
						//validate url
						if(website.getText().length()>0)
						{
						// The text needs at least one dot after the optional prefixes.
						// "example.com" matches, while "localhost" has no dot and fails.
						Pattern patternWebsite = Pattern.compile("(http://)?(https://)?(www\\.)?(.*)\\.(.*)");
						Matcher websiteMatcher = patternWebsite.matcher(website.getText().toString());
						if(!websiteMatcher.matches())
						{
							alert("Please enter a valid email website.");
							return;
						}
						else if(websiteMatcher.groupCount()<2)
						{
							alert("Please enter a valid email website.");
							return;
						}
						}
						// These stay null unless geocoding returns a hit; they decide whether the
						// location extras are sent.
						String city=null;
						String state=null;
						String lat=null;
						String lng=null;
						Geocoder coder = new Geocoder(LocationAddActivity.this);
						List<Address> address;

						try {
						    // May throw an IOException
						    address = coder.getFromLocationName(street.getText().toString()+", "+zipcode.getText().toString(),5);
						    if (address != null && address.size() > 0) {
						        Address location = address.get(0);
						        lat=String.valueOf(location.getLatitude());
						        lng=String.valueOf(location.getLongitude());
						        state=location.getAdminArea();
						        city=location.getLocality();

						    }

						} catch (IOException ex) {

						    // A geocoder failure does not block the save; the request goes out
						    // without city, state or coordinates.
						    ex.printStackTrace();
						}
					// Serves as a scratch list that the receiver fills, then empties after copying
					// it into mLocations.
					final ArrayList<LocationInfo> infos=new ArrayList<LocationInfo>();
					Intent intent=new Intent(LocationAddActivity.this, TattoosApiIntentService.class);
					intent.setAction(TattoosApiIntentService.ACTION_ADD_LOCATION);
					intent.putExtra("uid", String.valueOf(App.Settings.getUserId()));
					intent.putExtra("name", name.getText().toString());
					intent.putExtra("street", street.getText().toString());
					intent.putExtra("zip", zipcode.getText().toString());
					// Optional fields are added only when non-empty, so the service sees empty
					// ones as absent extras rather than blank strings.
					if(phone.getText().length()>0)
						intent.putExtra("phone", phone.getText().toString());
					if(email.getText().length()>0)
						intent.putExtra("email", email.getText().toString());
					if(website.getText().length()>0)
						intent.putExtra("site", website.getText().toString());
					if(hours.getText().length()>0)
						intent.putExtra("hours", hours.getText().toString());
					if(info.getText().length()>0)
						intent.putExtra("info", info.getText().toString());
					if(forceAdd)
					{
						intent.putExtra("forceAdd", "true");
					}
					// The four location extras are sent all together or not at all. A geocoder hit
					// whose locality or admin area is null sends none of them.
					if(city!=null&&state!=null&&lat!=null&&lng!=null)
					{
						intent.putExtra("city", city);
						intent.putExtra("state", state);
						intent.putExtra("lat", lat);
						intent.putExtra("lng", lng);
					}
					
			        // With a null Handler, onReceiveResult runs on whatever thread delivers the
			        // result, which is why each outcome goes through getResults or alert and their
			        // runOnUiThread. The flags are overwritten only when their key is present, so
			        // values from an earlier submission carry over otherwise.
			        intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
			            @Override
			            protected void onReceiveResult(int resultCode, Bundle resultData) {
			                if(resultCode == TattoosApiIntentService.SUCCESS)
			                {
			                	try {
									// The reply arrives as a JSON string under "response".
									JSONObject json=new JSONObject(resultData.getString("response"));
									if(json.has("found"))
										found=json.getBoolean("found");
									if(json.has("found_type"))
										foundType=json.getInt("found_type");
									if(json.has("added"))
										added=json.getBoolean("added");
									if(found&&json.has("locations"))
									{
										JSONArray jsonArray=json.getJSONArray("locations");
										int j=jsonArray.length();
										for (int i = 0; i < j; i++) {
											JSONObject location = jsonArray.getJSONObject(i);
											LocationInfo info=new LocationInfo();
											// The service returns ids as strings, so each one is
											// parsed to an int here.
											info.id=Integer.parseInt(location.getString("id"));
											info.name=location.getString("name");
											info.street=location.getString("street");
											info.city=location.getString("city");
											info.state=location.getString("state");
											info.zipcode=location.getString("zip");
											infos.add(info);
										}
										// Only this response's matches are kept.
										mLocations.clear();
										mLocations.addAll(infos);
										infos.clear();
									}
				                	// getResults also runs after a JSON error, deciding on
				                	// whatever flag values are already set.
				                	getResults();
								} catch (JSONException e) {
									e.printStackTrace();
				                	getResults();
								}
			                }
			                else
			                {
			                	// The input stays for the user to save again.
			                	alert("Unable to save, please try again later.");
			                }


			            }
			        });
					startService(intent);
				
					}
				}
			}
		};
		runOnUiThread(mRunnable);
	}
	
	/**
	 * Posts the outcome handling to the UI thread and checks forceAdd first, then added, then
	 * found, and finishes in every other case. For example, a reply with found true, found_type 1
	 * and locations with ids 7 and 9 reaches the "Parlor/Studio Found" dialog offering View and
	 * Add Anyway.
	 */
	public void getResults()
	{
		Runnable mRunnable=new Runnable() {
			
			
			public void run() {
				if(forceAdd)
				{

					
					finish();
				}
				
				else if(added)
				{
					new AlertDialog.Builder(LocationAddActivity.this)
				    .setTitle("Thank You")
				    .setMessage("Thank you for submitting a parlor/studio!\n\nAll submissions will be manually verified before posting to the app.This may take up to 72 hours. Submission does not guarantee acceptance.")
				    .setNeutralButton("OK", new DialogInterface.OnClickListener() {

				        public void onClick(DialogInterface dialog, int which) {
				        	dialog.dismiss();
				        	// Closes the form only after the user acknowledges the thank-you
				        	// message.
				        	finish();
				        }
				     })
				    .create()
				    .show();
				}
				else if(found)
				{
					StringBuilder builder=new StringBuilder();
					int j=mLocations.size();
					for (int i = 0; i < j; i++) {
						// Each id is followed by a dash, so ids 7 and 9 give "7-9-".
						builder.append(mLocations.get(i).id+"-");
					}
					final String lids=builder.toString();
				    // An empty match list closes the form silently, except for foundType 2, whose
				    // message needs no ids.
				    if(lids.length()<=0&&foundType!=2)
				    {
						finish();
						return;
				    }
				    if(foundType==1)
				    {
				    	new AlertDialog.Builder(LocationAddActivity.this)
						    .setTitle("Parlor/Studio Found")
						    .setMessage("It seems we have this location already. Please check locations using the button below. To report incorrect information, use the form on the studio's info tab.")
						    .setPositiveButton("View", new DialogInterface.OnClickListener() {

						        public void onClick(DialogInterface dialog, int which) {
						        	// Opens the list of matching locations and leaves this form
						        	// open, so the user can come back and choose Add Anyway.
						        	Intent intent=new Intent(LocationAddActivity.this, LocationsListActivity.class);
						        	intent.putExtra("lids", lids);
						        	startActivity(intent);
						        }
						     })
						     .setNegativeButton("Add Anyway", new DialogInterface.OnClickListener() {

								
								public void onClick(DialogInterface dialog, int which) {
										// The flag is set before resubmitting, so the second
										// request carries forceAdd and its success path closes the
										// form.
										forceAdd=true;
										saveLocation();

									
								}
							})
						    .create()
						    .show();
				    }
				    else if(foundType==2)
				    {
				    		new AlertDialog.Builder(LocationAddActivity.this)
						    .setTitle("Parlor/Studio Found")
						    .setMessage("This location was previously submitted and is pending approval. Thank you for your patience as this process may take up to 72 hours.")
						    .setNeutralButton("Okay", new DialogInterface.OnClickListener() {

						        public void onClick(DialogInterface dialog, int which) {
						        	dialog.dismiss();
						        	finish();
						        }
						     })
						    .create()
						    .show();
				    }
				    else
				    {
				    		finish();
				    }
				    
				}
				else
				{
					finish();
				}
				
				
			}
		};
		runOnUiThread(mRunnable);
	}
	
	/**
	 * Shows an error dialog on the UI thread, so it can be called from the receiver's thread.
	 * Dismissing it leaves the form and its input untouched.
	 */
	public void alert(final String msg)
	{

		Runnable mRunnable=new Runnable() {
			
			
			public void run() {
				new AlertDialog.Builder(LocationAddActivity.this)
			    .setTitle("Error")
			    .setMessage(msg)
			    .setNeutralButton("OK", new DialogInterface.OnClickListener() {

			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			        }
			     })
			    .create()
			    .show();
			}
		};
		runOnUiThread(mRunnable);

	}
	
	/**
	 * Reapplies the background on every resume, not only in onCreate, so the value from
	 * App.Settings at that moment is used each time the activity returns to the foreground.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		LinearLayout wrapper=(LinearLayout)findViewById(R.id.addLocationView);
		View rootView = wrapper.getRootView();
		int background=App.Settings.getBackground();
		rootView.setBackgroundResource(background);
	}
}
