/*
 * Presents a form for uploading a tattoo photo with a description, a body part and up to three
 * theme categories. It posts the form to a web endpoint and records each accepted submission in
 * the local my_tattoos table. onCreate hides the form and starts a chain: getThemes fetches themes
 * through TattoosApiIntentService, its callback always calls getBodyParts, and that callback
 * always calls updateView, which either opens ErrorActivity or wires and reveals the form on the
 * UI thread. Gallery picks and camera captures come back through onActivityResult, which shrinks
 * the image, checks its type and size and stores it in thisTattoo as Base64 JPEG. The listeners
 * fill the rest of thisTattoo, and the submit handler validates that shared state, uploads it on
 * an AsyncTask and reports through showResults.
 */
package com.evnoza.tattoos2.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.OnNavigationListener;
import com.flurry.android.FlurryAgent;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.CategoryInfo;
import com.evnoza.tattoos2.values.SubmitInfo;
import com.evnoza.utilities.ContentUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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

public class SubmitTatActivity extends BaseActivity
{
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
	 * gallery pick from a camera capture.
	 */
	final int PICK_PHOTO = 1;
	final int TAKE_PHOTO = 2;
	
	/**
	 * Limit of 2,097,152 bytes on the JPEG bytes of the prepared photo, checked before Base64
	 * encoding, which makes the uploaded text about a third larger.
	 */
	final int PHOTO_MAX_SIZE = 2 * 1024 * 1024;
	/**
	 * Target size in pixels for the shorter side, used by calculateInSampleSize; the camera
	 * branches of onActivityResult repeat the same 890 as literals.
	 */
	final int PHOTO_MAX_HEIGHT = 890;
	final int PHOTO_MAX_WIDTH = 890;
	
	/**
	 * Shared app database, fetched when the activity object is built; onPostExecute inserts the
	 * submitted tattoo into its my_tattoos table.
	 */
	SQLiteDatabase db = App.getDatabase();
	ImageView exampleTattoo;
	TextView mTopWarn;
    TextView mBottomWarn;
	TextView hotInkInfo;
	/**
	 * Bitmap of the latest accepted or attempted photo; both photo buttons reset it to null before
	 * a new pick or capture starts.
	 */
	Bitmap userTattoo;
	Context mContext;
	boolean error = false;
	LinearLayout mEmpty;
	ScrollView mForm;
	/**
	 * Absolute path of the current photo file: the temp file the camera writes into, or the local
	 * copy of a picked image. onSaveInstanceState keeps it so it survives a recreation while the
	 * other app is in front.
	 */
	String mCurrentPhotoPath = null;
	/**
	 * Launch mode taken from the "lt" intent extra; the value "HotInk" makes the contest radio
	 * start on yes.
	 */
	String lt;
	
	/**
	 * Submission state shared by all listeners and the upload task; spinner placeholders leave ids
	 * at 0, which the submit checks read as not chosen.
	 */
	SubmitInfo thisTattoo = new SubmitInfo();
	/**
	 * Each list gets a placeholder with id 0 at index 0, followed by the server entries;
	 * updateView treats a size of one or less as a failed load.
	 */
	ArrayList<CategoryInfo> mThemes = new ArrayList<CategoryInfo>();
	ArrayList<CategoryInfo> mBodyParts = new ArrayList<CategoryInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        mContext = this;
        
    	// getExtras() returns null when the launching intent carries no extras, so callers must
    	// always supply the "lt" extra.
    	Bundle mParams = getIntent().getExtras();
    	lt = mParams.getString("lt");
    	if (savedInstanceState != null)
    	{
    		// Restores the camera file path so that a capture result arriving after a recreation
    		// can still find the file the camera wrote.
    		Bundle bundle =	savedInstanceState.getBundle("camera");
    		mCurrentPhotoPath = bundle.getString("currentPhotoPath");
    	}
    	
	    setContentView(R.layout.activity_submit_photo);
    	mTopWarn = (TextView) findViewById(R.id.top_warn_text);
    	mBottomWarn = (TextView) findViewById(R.id.bottom_warn_text);
    	mEmpty = (LinearLayout) findViewById(R.id.empty);
    	mForm = (ScrollView) findViewById(R.id.form);
    	exampleTattoo = (ImageView) findViewById(R.id.example_tattoo);
    	
    	// The form stays hidden until both category lists have loaded and updateView makes it
    	// visible.
    	mForm.setVisibility(View.GONE);
    	
    	//get user-saved nickname and retrieve user-entered information
        thisTattoo.uid = App.Settings.getUserId();
        thisTattoo.nickname = App.Settings.getUserNickname();
        
        // With no account, the dialog sends the user to SettingsActivity. The rest of onCreate
        // still runs, and the submit handler checks the same two fields again.
        if (thisTattoo.uid <= 0 || thisTattoo.nickname == null)
        {
        	AlertDialog.Builder notFoundBuilder = new AlertDialog.Builder(this);
        	notFoundBuilder.setTitle("Sign up");
        	notFoundBuilder.setIcon(R.drawable.ic_launcher);
        	notFoundBuilder.setNeutralButton("Okay", new DialogInterface.OnClickListener() 
        	{
                public void onClick(DialogInterface dialog, int id) 
                {                	
                	Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                	startActivity(intent);
                }
        	});
        	notFoundBuilder.setMessage("You must create a nickname for your account in order to submit a tattoo.");
        	notFoundBuilder.show();
        }
        
        
        Calendar calendar = Calendar.getInstance();
	    int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	    // Days left in the month: in a 31-day month on the 29th this is 31 - 29 = 2, which picks
	    // the days-left string; the last day gives 0 and picks the today string.
	    int daysleft = daysInMonth - calendar.get(Calendar.DAY_OF_MONTH);
	    hotInkInfo = (TextView) findViewById(R.id.hot_ink_info);
	    
	    // "MMMMM" with the US locale formats the full English month name, inserted into the
	    // hot-ink strings.
	    SimpleDateFormat currentMonthName = new SimpleDateFormat("MMMMM", Locale.US);
	    String currentTime = currentMonthName.format(new Date());
        String hotInkText = null;
        if (daysleft == 1) 
        	hotInkText = String.format(getResources().getString(R.string.str_submit_tattoo_hot_ink_day_left), currentTime);
        else if (daysleft == 0) 
        	hotInkText = String.format(getResources().getString(R.string.str_submit_tattoo_hot_ink_today), currentTime);
        else if (daysleft > 1) 
        	hotInkText = String.format(getResources().getString(R.string.str_submit_tattoo_hot_ink_days_left), currentTime, daysleft);
        hotInkInfo.setText(hotInkText);
        
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        // Submission timestamp sent as "date"; onResume refreshes it, so a form left in the
        // background still sends the time the user came back.
        thisTattoo.date = dateFormat.format(date);
        
        
        App.page = "SUBMIT PHOTO";
		ActionBar bar = getSupportActionBar();
		ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, getResources().getStringArray(R.array.action_bar_categories_array));
		mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// The action bar drop-down lists the app's categories, and the listener returned by
		// getNavigationListener handles the choice.
		OnNavigationListener mOnNavigationListener = getNavigationListener();
		bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);
		
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.submitPhotoView);
		View rootView = wrapper.getRootView();
		// Background chosen in settings; onResume applies it again so a change made in
		// SettingsActivity shows on return.
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		AppTheme.apply(rootView);
		
    	// The home icon is clickable only when up navigation is off; when it is on, the up
    	// affordance is shown instead.
    	getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
		getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());
		
		if (getResources().getBoolean(R.bool.use_flurry_analytics))
			FlurryAgent.onPageView();
		
        // Starts the themes, then body parts, then updateView chain.
        getThemes();
	}
	
    /**
     * Asks the service for theme categories ("lt" = "themes"). The ResultReceiver is built with a
     * null Handler, so onReceiveResult runs on whatever thread sends the result, not on the UI
     * thread.
     */
    public void getThemes() 
	{
    	Intent intent = new Intent(this, TattoosApiIntentService.class);
		intent.setAction(TattoosApiIntentService.ACTION_GET_CATEGORIES);
		intent.putExtra("lt", "themes");
		intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				// Success, a JSON error and a failure code all go on to getBodyParts, so the chain
				// always reaches updateView; a failed load just leaves mThemes short.
				if (TattoosApiIntentService.SUCCESS == resultCode)
				{
					try 
					{
						JSONObject json = new JSONObject(resultData.getString("response"));
						ArrayList<CategoryInfo> infos = new ArrayList<CategoryInfo>();
						if (json.has("categories"))
						{
							JSONArray themes = json.getJSONArray("categories");
							CategoryInfo info = null;
							// Placeholder shown first, with id 0 so that leaving the spinner on it
							// reads as no choice.
							CategoryInfo first = new CategoryInfo();
							first.id = 0;
							first.name = "SELECT A CATEGORY";
							infos.add(first);
							for (int i = 0, j = themes.length(); i < j; i++)
							{
								JSONObject theme = themes.getJSONObject(i);
								info = new CategoryInfo();
								// Ids arrive as JSON strings and are parsed to int for
								// CategoryInfo.
								info.id = Integer.parseInt(theme.getString("id"));
								info.name = theme.getString("name");
								infos.add(info);
							}
							// The whole array is parsed into a local list first, so a
							// JSONException part way through leaves mThemes untouched.
							mThemes.addAll(infos);
							infos.clear();
						}
						getBodyParts();
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
						error = true;
						getBodyParts();
					}
				}
				else
				{
					error = true;
					getBodyParts();
				}
			}
		});
		startService(intent);
    }
    
	/**
	 * Same request as getThemes but for "bodyparts"; its callback always ends in updateView, still
	 * on the sending thread.
	 */
	public void getBodyParts() 
	{
		Intent bodyintent = new Intent(this, TattoosApiIntentService.class);
		bodyintent.setAction(TattoosApiIntentService.ACTION_GET_CATEGORIES);
		bodyintent.putExtra("lt", "bodyparts");
		bodyintent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				if (TattoosApiIntentService.SUCCESS == resultCode)
				{
					try 
					{
						JSONObject json = new JSONObject(resultData.getString("response"));
						ArrayList<CategoryInfo> infos = new ArrayList<CategoryInfo>();
						if (json.has("categories"))
						{
							JSONArray bodyparts = json.getJSONArray("categories");
							CategoryInfo info = null;
							CategoryInfo first = new CategoryInfo();
							first.id = 0;
							first.name = "SELECT BODY PART DESCRIPTION";
							infos.add(first);
							for (int i = 0, j = bodyparts.length(); i < j; i++)
							{
								JSONObject bodypart = bodyparts.getJSONObject(i);
								info = new CategoryInfo();
								info.id = Integer.parseInt(bodypart.getString("id"));
								info.name = bodypart.getString("name");
								infos.add(info);
							}
							// Appended only after every entry has parsed, so a broken response
							// adds nothing to mBodyParts.
							mBodyParts.addAll(infos);
							infos.clear();
						}
						updateView();
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
						error = true;
						updateView();
					}
				}
				else
				{
					error = true;
					updateView();
				}
			}
		});
		startService(bodyintent);
	}
	
	public void updateView() 
	{
		// One or fewer entries means only the placeholder, or nothing, came back; ErrorActivity is
		// started on top of this activity instead of showing the form.
		if (mBodyParts.size() <= 1 || mThemes.size() <= 1)
		{
			Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
			startActivity(intent);
		}
		else
		{
	        // Posted with runOnUiThread because updateView is called from the ResultReceiver's
	        // thread, and views may only be changed on the UI thread.
	        Runnable mRunnable = new Runnable() 
	        {
				@Override
				public void run() 
				{
					PackageManager packageManager = mContext.getPackageManager();
					boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					boolean canHandleCamera;

					// Take Photo stays visible only if the device reports a camera and some
					// installed activity answers ACTION_IMAGE_CAPTURE.
					if (packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
						canHandleCamera = true;
					else
						canHandleCamera = false;
					
					final EditText description = (EditText) findViewById(R.id.description);
					final Button selectPhoto = (Button) findViewById(R.id.select_photo);
		            final Button takePhoto = (Button) findViewById(R.id.take_photo);
		            final Button submit = (Button) findViewById(R.id.submit);
		            final Spinner bodyPartSpinner = (Spinner) findViewById(R.id.body_part_spinner);
		            final Spinner categoryOneSpinner = (Spinner) findViewById(R.id.category_one_spinner);
		            final Spinner categoryTwoSpinner = (Spinner) findViewById(R.id.category_two_spinner);
		            final Spinner categoryThreeSpinner = (Spinner) findViewById(R.id.category_three_spinner);
		            
		            final CheckBox rights = (CheckBox) findViewById(R.id.checkbox_rights);
		            final CheckBox terms = (CheckBox) findViewById(R.id.checkbox_terms);
		            
		            final RadioGroup radioBtnGroup = (RadioGroup) findViewById(R.id.contestOptions);
		            final RadioButton radioYes = (RadioButton) findViewById(R.id.radio_yes);
		            final RadioButton radioNo = (RadioButton) findViewById(R.id.radio_no);
		            
		            // The first contest choice follows the launch mode. The radio listener is set
		            // further down, so inContest is also set directly here.
		            if (lt.equals("HotInk"))
		            {
		            	radioYes.setChecked(true);
		            	radioNo.setChecked(false);
		            	thisTattoo.inContest = true;
		            }
		            else
		            {
		            	radioYes.setChecked(false);
		            	radioNo.setChecked(true);
		            	thisTattoo.inContest = false;
		            }
		            
		            if (!hasCamera || !canHandleCamera)
		            	takePhoto.setVisibility(View.GONE);
		            
					/*
					 * Bodyparts Spinner Initialize
					 */
					ArrayAdapter<CategoryInfo> adapter = new ArrayAdapter<CategoryInfo>(SubmitTatActivity.this, android.R.layout.simple_spinner_item, mBodyParts);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					bodyPartSpinner.setAdapter(adapter);
					// The body part id is written on every selection, including the placeholder's
					// 0; onNothingSelected leaves the last value in place.
					bodyPartSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
						{
							CategoryInfo bodypart = (CategoryInfo) parent.getItemAtPosition(pos);
							thisTattoo.bodypart = bodypart.id;
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent)
						{
						}
					});
					
					/*
					 * Category Spinners Initialize
					 */
					ArrayAdapter<CategoryInfo> themeAdapter = new ArrayAdapter<CategoryInfo>(SubmitTatActivity.this, android.R.layout.simple_spinner_item, mThemes);
					themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					categoryOneSpinner.setAdapter(themeAdapter);
					categoryOneSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
						{
							CategoryInfo theme = (CategoryInfo) parent.getItemAtPosition(pos);
							thisTattoo.categoryOne = theme.id;
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent)
						{
							thisTattoo.categoryOne = 0;
						}
					});
					categoryTwoSpinner.setAdapter(themeAdapter);
					categoryTwoSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
						{
							CategoryInfo theme = (CategoryInfo) parent.getItemAtPosition(pos);
							thisTattoo.categoryTwo = theme.id;
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent)
						{
							thisTattoo.categoryTwo = 0;
						}
					});
					categoryThreeSpinner.setAdapter(themeAdapter);
					categoryThreeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
						{
							CategoryInfo theme = (CategoryInfo) parent.getItemAtPosition(pos);
							thisTattoo.categoryThree = theme.id;
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent)
						{
							thisTattoo.categoryThree = 0;
						}
					});
					
					/*
					 * Listener for Radio Button for Hot Ink Contest
					 */
					radioBtnGroup.setOnCheckedChangeListener(new OnCheckedChangeListener()
					{	
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId)
						{
							switch(checkedId)
							{
							case R.id.radio_yes:
								thisTattoo.inContest = true;
								break;
							case R.id.radio_no:
								thisTattoo.inContest = false;
								break;
							}
						}
					});
					
					/*
					 * Listeners for Buttons
					 */
					terms.setOnClickListener(new OnClickListener()
					{	
						@Override
						public void onClick(View v)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(SubmitTatActivity.this);
							builder.setTitle("Terms and Conditions");
							builder.setIcon(R.drawable.ic_launcher);
							builder.setPositiveButton("Accept", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									terms.setChecked(true);
									dialog.dismiss();
								}
							});
							builder.setNegativeButton("Decline", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									terms.setChecked(false);
									dialog.dismiss();
								}
							});	
							builder.setMessage(getResources().getString(R.string.str_terms_and_conditions));
							builder.show();
						}
					});
					
					//pick photo from device without taking it
					selectPhoto.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// Clears the previous photo before the picker opens, so a cancelled or
							// rejected pick leaves no image and submit warns about it.
							unsetWarn();
							exampleTattoo.setImageResource(R.drawable.example);
							thisTattoo.image = null;
							mCurrentPhotoPath = null;
							userTattoo = null;
							
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");							
							startActivityForResult(intent, PICK_PHOTO);
						}
					});
					
					//take photo with device's camera
					takePhoto.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							unsetWarn();
							exampleTattoo.setImageResource(R.drawable.example);
							thisTattoo.image = null;
							mCurrentPhotoPath = null;
							userTattoo = null;
							
							Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							
					        try 
					        {
					            // The camera writes a full-size file into Pictures/MyTats in
					            // public storage; createTempFile adds a random part after the
					            // "MyTat_" plus timestamp prefix, so names do not clash.
					            File storageDir =  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyTats");
					            storageDir.mkdirs();
					            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
					        	String timeStamp = timeStampFormat.format(new Date());
					            File image = File.createTempFile(
					                "MyTat_" + timeStamp,
					                ".jpg",
					                storageDir
					            );
					            
					            // The path is stored before launching so onActivityResult can
					            // decode the file; EXTRA_OUTPUT tells the camera app where to
					            // write.
					            mCurrentPhotoPath = image.getAbsolutePath();
					            takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
					            startActivityForResult(takePicIntent, TAKE_PHOTO);
					        } 
					        catch (IOException ex) 
					        {
					            // Error occurred while creating the File
					            setWarn("Unable to capture photo. Please try again.");
					        }
						}
					});
					
					//submit user's tattoo to MyTats gallery
					submit.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							unsetWarn();
							
							// Checks run in order, and only the first failing one shows its
							// message, so with a two-letter description and no photo the user sees
							// the description warning.
							if (thisTattoo.uid <= 0)								
								setWarn("Must be a user to submit tattoos.");
							else if (thisTattoo.nickname == null || thisTattoo.nickname.length() < 1)
								setWarn("Must be a user to submit tattoos.");
							else if (description.getText().length() < 3)
								setWarn("Please enter a description.");
							else if (thisTattoo.image == null)
								setWarn("Please upload a valid photo.");
							else if (thisTattoo.image.length() < 10)
								setWarn("Please upload a valid photo.");
							else if (thisTattoo.bodypart == 0)
								setWarn("Pick a body part shown in the photo.");
							else if (thisTattoo.categoryOne == 0 && thisTattoo.categoryTwo == 0 && thisTattoo.categoryThree == 0)
								setWarn("Pick a category to describe your tat.");
							else if (!terms.isChecked())
								setWarn("Terms & Conditions must be accepted to continue.");
							else if (!rights.isChecked())
								setWarn("Verify your ownership of this photo.");
							else
							{
								thisTattoo.description = description.getText().toString();	
								
								// The endpoint comes from the "tattoos2.submit.url" system
								// property, with a built-in address as the fallback.
								final String submitUrl = System.getProperty("tattoos2.submit.url", "http://api.submit.example/tattoos2_v4.php?f=hotinksubmission");
								final StringBuilder categoriesBuilder = new StringBuilder();
								// The cids value puts the body part first, then the non-zero
								// categories in spinner order: body part 5, categoryOne 12,
								// categoryTwo 0 and categoryThree 7 give "5,12,7".
								categoriesBuilder.append(thisTattoo.bodypart);
								if (thisTattoo.categoryOne != 0)
									categoriesBuilder.append("," + thisTattoo.categoryOne);
								if (thisTattoo.categoryTwo != 0)
									categoriesBuilder.append("," + thisTattoo.categoryTwo);
								if (thisTattoo.categoryThree != 0)
									categoriesBuilder.append("," + thisTattoo.categoryThree);
								
								// Shows the loading view in place of the form until showResults
								// switches them back.
								mEmpty.setVisibility(View.VISIBLE);
								mForm.setVisibility(View.GONE);
								
								SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
								// The local id is the uid, "_" and a 14-digit yyyyMMddHHmmss
								// stamp; it is sent as "localid" and stored as the row's _id.
								final String tatId = thisTattoo.uid + "_" + timeStampFormat.format(new Date());
								
								new AsyncTask<Void, Void, String>()
								{
									@Override
									protected String doInBackground(Void... params) 
									{
										URL url;
										HttpURLConnection conn = null;
										OutputStream outputStream = null;
										BufferedReader reader = null;
										try
										{
											// The ap field is "1" for contest entries and "2"
											// otherwise.
											String activePermanent = "2";
											if (thisTattoo.inContest)
												activePermanent = "1";
											
											url = new URL(submitUrl);
											conn = (HttpURLConnection) url.openConnection();
											conn.setDoInput (true);
											conn.setDoOutput(true);
											conn.setUseCaches (false);
											conn.setRequestMethod("POST");
											conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
											
											// Each key and value is URL-encoded as UTF-8 and
											// joined with '&'. The Base64 text in "ugc" contains
											// '+', '/', '=' and line breaks, which URLEncoder
											// percent-encodes.
											byte[] postData = (
												URLEncoder.encode("date", "UTF-8") + "=" + URLEncoder.encode(thisTattoo.date, "UTF-8") + "&" +
												URLEncoder.encode("ap", "UTF-8") + "=" + URLEncoder.encode(activePermanent, "UTF-8") + "&" +
												URLEncoder.encode("cids", "UTF-8") + "=" + URLEncoder.encode(categoriesBuilder.toString(), "UTF-8") + "&" +
												URLEncoder.encode("des", "UTF-8") + "=" + URLEncoder.encode(thisTattoo.description, "UTF-8") + "&" +
												URLEncoder.encode("nickname", "UTF-8") + "=" + URLEncoder.encode(thisTattoo.nickname, "UTF-8") + "&" +
												URLEncoder.encode("uid", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(thisTattoo.uid), "UTF-8") + "&" +
												URLEncoder.encode("localid", "UTF-8") + "=" + URLEncoder.encode(tatId, "UTF-8") + "&" +
												URLEncoder.encode("ugc", "UTF-8") + "=" + URLEncoder.encode(thisTattoo.image, "UTF-8")
											).getBytes("UTF-8");
											
											// Content-Length is taken from the encoded byte count,
											// so the header matches the body written below.
											conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
											
											outputStream = conn.getOutputStream();
											outputStream.write(postData);
											outputStream.flush();
											outputStream.close();
											
											// Response lines are joined with '\r'; the JSON parser
											// in onPostExecute skips such whitespace.
											InputStream is = conn.getInputStream();
									        StringBuilder response = new StringBuilder();
									        reader = new BufferedReader(new InputStreamReader(is));
								    		String line;
								    		while ((line = reader.readLine()) != null) 
								    		{
								    			response.append(line);
								    			response.append('\r');
								    		}
								    		
								    		reader.close();
								    		conn.disconnect();
								    		return response.toString();
										}
										catch (IOException e)
										{
											e.printStackTrace();
											try
											{
												if (outputStream != null)
													outputStream.close();
												if (reader != null)
													reader.close();
											}
											catch (IOException closing)
											{
												closing.printStackTrace();
											}
											if (conn != null)
												conn.disconnect();
											// onPostExecute reports the failure.
											return "{}";
										}
									}
									
									@Override
									protected void onPostExecute(String result) 
									{
										JSONObject jsonObject = null;
										try 
										{
											jsonObject = new JSONObject(result);
											// Only a "code" of "200" counts as success; a missing
											// code defaults to "501".
											if(jsonObject.optString("code", "501").equals("200")) //tattoo AND photo are successfully submitted
											{
												SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
												// The file name is the uid, "_", a fresh
												// yyyyMMddHHmmss stamp and ".jpg", so it is
												// formatted separately from tatId.
												String filename = thisTattoo.uid + "_" + timeStampFormat.format(new Date()) + ".jpg";
												
												// The Base64 text is decoded back to JPEG bytes and
												// written to app-private storage; MODE_PRIVATE
												// overwrites any file with the same name.
												byte[] b = Base64.decode(thisTattoo.image, Base64.DEFAULT);
												
												FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
												fos.write(b);
												fos.flush();
												fos.close();
												
										        // Row for the local My Tats list, keyed by the same
										        // local id that was sent to the server and pointing
										        // at the saved file through local_image.
										        ContentValues values = new ContentValues();
												values.put("tat_id", 0);
												values.put("_id", tatId);
												values.put("tattoo_status", 0);
												values.put("image", "");
												values.put("local_image", filename);
												values.put("last_entered", "");
												values.put("status_message", "");
												values.put("tattoo_type", 1);
												
												db.insert("my_tattoos", null, values);
												
												showResults(1);
											}
											else
												showResults(0);
										}
										catch (JSONException e)
										{
											e.printStackTrace();
											showResults(0);
										}
										catch (FileNotFoundException e) 
										{
											e.printStackTrace();
											showResults(0);
										} 
										catch (IOException e) 
										{
											e.printStackTrace();
											showResults(0);
										}
									}
								}.execute();
							}
						}
					});
					
					// The form is revealed only after every listener above has been attached.
					mEmpty.setVisibility(View.GONE);
					mForm.setVisibility(View.VISIBLE);
				}
			};
        	
			runOnUiThread(mRunnable);
		}
	}

	/**
	 * Shows the same message in the top and bottom warning views. It posts to the UI thread, so it
	 * can be called from any thread.
	 */
	public void setWarn(final String errorMsg)
	{
		Runnable mRunnable = new Runnable() 
		{			
			@Override
			public void run()
			{
				mTopWarn.setText(errorMsg);
				mBottomWarn.setText(errorMsg);
				mTopWarn.setVisibility(View.VISIBLE);
				mBottomWarn.setVisibility(View.VISIBLE);
			}
		};
		
		runOnUiThread(mRunnable);
	}
	
	/**
	 * Hides and clears both warning views; like setWarn, it is posted to the UI thread.
	 */
	public void unsetWarn()
	{
		Runnable mRunnable = new Runnable() 
		{			
			@Override
			public void run()
			{
				mTopWarn.setText("");
				mBottomWarn.setText("");
				mTopWarn.setVisibility(View.GONE);
				mBottomWarn.setVisibility(View.GONE);
			}
		};
		
		runOnUiThread(mRunnable);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reapplies the background so a choice changed in settings shows when the user returns.
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.submitPhotoView);
		View rootView = wrapper.getRootView();
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		
		//CHECK TIME AND SHOW INFO FOR HOT INK
		//------------------------------------------------------
		Runnable mRunnable = new Runnable() 
	    {
			@Override
			public void run() 
			{
				Calendar calendar = Calendar.getInstance();
			    int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			    int daysleft = daysInMonth - calendar.get(Calendar.DAY_OF_MONTH);
			    SimpleDateFormat currentMonthName = new SimpleDateFormat("MMMMM", Locale.US);
			    String currentTime = currentMonthName.format(new Date());
		        String hotInkText = null;
		        if (daysleft == 1) 
		        	hotInkText = String.format(getResources().getString(R.string.str_submit_tattoo_hot_ink_day_left), currentTime);
		        else if (daysleft == 0) 
		        	hotInkText = String.format(getResources().getString(R.string.str_submit_tattoo_hot_ink_today), currentTime);
		        else if (daysleft > 1) 
		        	hotInkText = String.format(getResources().getString(R.string.str_submit_tattoo_hot_ink_days_left), currentTime, daysleft);
		        hotInkInfo.setText(hotInkText);
		        
		        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		        Date date = new Date();
		        thisTattoo.date = dateFormat.format(date);
			}
		};
		
		runOnUiThread(mRunnable);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		
		// Both branches record a failure here, and one warning is shown at the end of the method.
		boolean photoError = false;
		String errorMsg = null;
		
		switch(requestCode)
		{
			case PICK_PHOTO: // used when user picks custom photo instead of taking new photo with camera
				if(resultCode == RESULT_OK)
				{
					Uri image = imageReturnedIntent.getData();
					// The MIME type is resolved in three steps: ContentUtils, then the intent's
					// type, then the extension of a file: URI, so ".../tat.png" gives "png" and
					// "image/png".
					String type = ContentUtils.getType(this, image);
					
					if (type == null)
					{
						if (imageReturnedIntent != null) 
							type = imageReturnedIntent.getType();
					    if (type == null && image.getScheme().equals("file")) 
					    {
					        String fileExtension = image.getLastPathSegment();
					        fileExtension = fileExtension.substring(fileExtension.lastIndexOf(".") + 1);
					        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
					    }
					}
					
					// The picked image is copied into an app file under "images"; the returned
					// Uri's path is then resolved against the app's external files directory.
					image = ContentUtils.copyUriToFile(this, image, "images", type);
					
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			        // The first decode reads only the bounds into outWidth and outHeight without
			        // allocating pixels; the second decode uses the sample size derived from them.
			        bmOptions.inJustDecodeBounds = true;			        
			        File absoluteImage = new File(this.getExternalFilesDir(null), image.getPath());
			        
			        String imagePathName = absoluteImage.getAbsolutePath();
			        mCurrentPhotoPath = imagePathName;
			        
			        BitmapFactory.decodeFile(imagePathName, bmOptions);
			        
			        bmOptions.inSampleSize = calculateInSampleSize(bmOptions);
			        bmOptions.inJustDecodeBounds = false;
			        
			        Log.e("Submit", "IMAGE PATH NAME: " + imagePathName);
			        
			        Bitmap bitmap = BitmapFactory.decodeFile(imagePathName, bmOptions);
					userTattoo = bitmap;
					
					// Only jpg, jpeg, pjpeg and png types pass. The image is re-encoded as JPEG
					// either way, so the type test only filters input formats.
					if (type == null || (!type.equals("image/jpg") && !type.equals("image/jpeg") && !type.equals("image/pjpeg") && !type.equals("image/png")))
					{
						photoError = true;
						errorMsg = "Please upload a JPG or PNG.";
					}
					else
					{
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// Quality 100 JPEG bytes are checked against PHOTO_MAX_SIZE, so an
						// encoding of 2,500,000 bytes is rejected with the 2MB warning.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						byte[] b = out.toByteArray();
						
						if (b.length > PHOTO_MAX_SIZE)
						{
							photoError = true;
							errorMsg = "Please upload a photo less than 2MB.";
						}
						else
						{
							exampleTattoo.setImageBitmap(bitmap);
							thisTattoo.image = Base64.encodeToString(b, Base64.DEFAULT);
						}
					}
				}
				else
				{
					// A cancelled or failed pick shows "Photo Not Selected." and leaves the
					// cleared image in place.
					photoError = true;
					errorMsg =  "Photo Not Selected.";
				}
				break;
				
			case TAKE_PHOTO:
				if (resultCode == RESULT_OK) 
				{
					// A non-null path means the camera was asked to write its full-size image to
					// that file.
					if (mCurrentPhotoPath != null)
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(mCurrentPhotoPath, options);
						options.inSampleSize = calculateInSampleSize(options);
						options.inJustDecodeBounds = false;
						
						Bitmap bitmap;
						bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
						// If the sampled decode returns null, the file is decoded once more
						// without options before the capture is treated as failed.
						if (bitmap == null)
							bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
						if (bitmap == null)
						{
							photoError = true;
							errorMsg =  "Unable to capture photo. Please try again.";
							break;
						}
						
						// When either side exceeds 890, the bitmap is scaled so its shorter side
						// becomes 890. A decoded 2000x1500 gets a ratio of 890/1500 ≈ 0.593 and
						// becomes 1187x890; otherwise the ratio stays 1 and the size is kept.
						float ratio = 1.0f;
						if (bitmap.getHeight() > 890 || bitmap.getWidth() > 890)
						{
							if (bitmap.getWidth() > bitmap.getHeight())
							{
								ratio = 890 / (float) bitmap.getHeight();
							}
							else
							{
								ratio = 890 / (float) bitmap.getWidth();
							}
						}
						
				        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
						userTattoo = bitmap;
						
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						byte[] b = out.toByteArray();
						
						if (b.length <= PHOTO_MAX_SIZE)
						{
							exampleTattoo.setImageBitmap(bitmap);
							thisTattoo.image = Base64.encodeToString(b, Base64.DEFAULT);
						}
						else
						{
							photoError = true;
							errorMsg = "Please upload a photo less than 2MB.";
						}
					}
					else
					{
						// With no output file, the camera's small "data" bitmap from the result
						// extras is used; this branch stores the encoded image without comparing
						// it to PHOTO_MAX_SIZE.
						Bundle extras = imageReturnedIntent.getExtras();
						Bitmap bitmap = (Bitmap) extras.get("data");
						float ratio = 1.0f;
						if (bitmap.getHeight() > 890 || bitmap.getWidth() > 890)
						{
							if (bitmap.getWidth() > bitmap.getHeight())
							{
								ratio = 890 / (float) bitmap.getHeight();
							}
							else
							{
								ratio = 890 / (float) bitmap.getWidth();
							}
						}
						bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
						
						userTattoo = bitmap;
						
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						byte[] b = out.toByteArray();
						
						exampleTattoo.setImageBitmap(bitmap);
						thisTattoo.image = Base64.encodeToString(b, Base64.DEFAULT);
					}
				}
				else
				{
					photoError = true;
					errorMsg =  "Unable to capture photo. Please try again.";
				}
				
				// Broadcasts a media scan for the camera file so it shows up in the device
				// gallery. It runs whenever a path is set, even after a failed capture.
				if (mCurrentPhotoPath != null)
					galleryAddPic();
				break;
		}
		
		if (photoError && errorMsg != null)
			setWarn(errorMsg);
	}
	
	/**
	 * Uses the shorter side: 4000x3000 gives round(3000/890) = round(3.37) = 3, while 1000x950
	 * gives round(950/890) = 1, and images within 890 on both sides return 1. BitmapFactory rounds
	 * the value down to a power of two, so 3 decodes at half size.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Sample down by the rounded ratio of the shorter side to the maximum size.
	    if (height > PHOTO_MAX_HEIGHT || width > PHOTO_MAX_WIDTH) 
	    {
	    	if (width > height)
	    		inSampleSize = Math.round((float) height / (float) PHOTO_MAX_HEIGHT);
	    	else
	    		inSampleSize = Math.round((float) width / (float) PHOTO_MAX_WIDTH);
	    }

	    return inSampleSize;
	}
	
	/**
	 * Sends ACTION_MEDIA_SCANNER_SCAN_FILE for mCurrentPhotoPath, so it must be called only while
	 * that path is non-null.
	 */
	private void galleryAddPic() 
	{
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(mCurrentPhotoPath);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    sendBroadcast(mediaScanIntent);
	}
	
	/**
	 * Status 0 shows a failure toast and 1 the success flow, while 2 to 4 show the other messages.
	 * Every status first swaps the loading view back for the form.
	 */
	public void showResults(final int status)
	{
		Runnable mRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				mEmpty.setVisibility(View.GONE);
				mForm.setVisibility(View.VISIBLE);
				
				switch(status)
				{
					case 0:
						Toast.makeText(getApplicationContext(), "Photo didn't send. Please re-upload.", Toast.LENGTH_SHORT).show();
						break;
					case 1:
						// The analytics event with the user id is logged only when Flurry is
						// enabled in the app config.
						if (App.Config.isFlurryEnabled())
						{
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("User ID", String.valueOf(App.Settings.getUserId()));
							FlurryAgent.logEvent("V4: Tattoo Submitted", flurryParams);
						}
						Toast.makeText(getApplicationContext(), "Tattoo sent successfully.", Toast.LENGTH_SHORT).show();
						
				    	// After a success, the user is sent to MyTatsGalleryActivity, where the
				    	// newly inserted row lives; this activity is not finished.
				    	Intent intent = new Intent(mContext, MyTatsGalleryActivity.class);
						mContext.startActivity(intent);
						break;
					case 2:
						Toast.makeText(getApplicationContext(), "Client Protocol Exception.", Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Toast.makeText(getApplicationContext(), "I.O. Exception.", Toast.LENGTH_SHORT).show();
						break;
					case 4:
						Toast.makeText(getApplicationContext(), "Exception.", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
		
		runOnUiThread(mRunnable);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    // The path is nested in a "camera" bundle, which onCreate reads back when
	    // savedInstanceState is non-null.
	    Bundle bundle = new Bundle();
	    bundle.putString("currentPhotoPath", mCurrentPhotoPath);
	    outState.putBundle("camera", bundle);
	    
	    super.onSaveInstanceState(outState);
	}
}
