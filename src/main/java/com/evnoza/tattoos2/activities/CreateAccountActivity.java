/*
 * Lets a user create an account. onCreate binds the form fields and buttons. saveUser checks the
 * input on the UI thread, writes the notification and email choices to App.Settings, adjusts GCM
 * registration, and hands the nickname, email, password and flag extras to TattoosApiIntentService
 * through an Intent. The service's reply comes back through a ResultReceiver, which parses the
 * JSON, stores the user id and nickname, and fills the shared success flag and mMessage buffer.
 * getResults then either shows an error dialog or leaves the screen. With no connection, saveUser
 * opens ErrorActivity instead.
 */
package com.evnoza.tattoos2.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.util.Patterns;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.evnoza.helpers.GCMHelpers;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppBackup;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.ActionBarArrayAdapter;
import com.evnoza.tattoos2.helpers.PersonalGCMHelpers;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.utilities.ConnectivityUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends BaseActivity {
    Context mContext;

    EditText nickname, email, pwOnce, pwTwice;
    CheckBox systemNote, userNote, emailNote, myTatNote, myThreadNote;
    /**
     * Holds the value of the "lt" extra. It stays null when the activity starts without extras or
     * without that key; a non-null value makes a successful signup open SubmitTatActivity with the
     * same value.
     */
    String listType;

    /**
     * Server message buffer filled by the result receiver and read by getResults. It is emptied
     * only in getResults' no-user-id branch, so text from an earlier attempt stays there until
     * that branch runs.
     */
    StringBuilder mMessage = new StringBuilder();
    /**
     * Set from the response's "success" key and left unchanged when the key is absent, so its
     * value can carry over from a previous attempt in the same activity instance.
     */
    boolean success = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // If this activity was started with extras, grab them
        Bundle params = getIntent().getExtras();
        if (params != null) {
            listType = params.getString("lt");
        }

        // Inflate the layout
        setContentView(R.layout.activity_create_account);

        nickname = (EditText)findViewById(R.id.userName);
        email = (EditText)findViewById(R.id.userEmail);
        pwOnce = (EditText)findViewById(R.id.userPasswordOnce);
        pwTwice = (EditText)findViewById(R.id.userPasswordTwice);
        systemNote = (CheckBox)findViewById(R.id.checkbox_system_notifications);
        userNote = (CheckBox)findViewById(R.id.checkbox_personal_notifications);
        emailNote = (CheckBox)findViewById(R.id.checkbox_email_messaging);
        myTatNote = (CheckBox)findViewById(R.id.checkbox_mytat_comment_notifications);
        myThreadNote = (CheckBox)findViewById(R.id.checkbox_comment_notifications);

        // Save runs the whole validation and submit flow; cancel closes the screen without writing
        // anything.
        View save = this.findViewById(R.id.user_action_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUser();
            }
        });

        View cancel = this.findViewById(R.id.user_action_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The background resource comes from App.Settings and is set on the topmost view of the
        // hierarchy rather than on the wrapper; onResume repeats this step.
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.addUserView);
        View rootView = wrapper.getRootView();
        int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);

        // Apply our theme to all views programmatically
        AppTheme.apply(rootView);

        // Turn on the home button
        getSupportActionBar().setHomeButtonEnabled(!App.Config.isUpEnabled());
        // The two flags are complementary: the up arrow shows when App.Config enables up
        // navigation, otherwise only the plain home button is enabled.
        getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());

        // Log a page view with Flurry
        if(getResources().getBoolean(R.bool.use_flurry_analytics)) FlurryAgent.onPageView();

        // Records the current page label in the shared App.page field.
        App.page =  "TATTOOS DESIGN FREE";

        ActionBar bar = getSupportActionBar();

        ActionBarArrayAdapter mCategoryAdapter = new ActionBarArrayAdapter(this, getResources().getStringArray(R.array.action_bar_categories_array));
        mCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_item);

        // List mode makes the bar show the category dropdown built from the adapter, and
        // selections go to the listener inherited from BaseActivity.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        ActionBar.OnNavigationListener mOnNavigationListener = getNavigationListener();

        bar.setListNavigationCallbacks(mCategoryAdapter, mOnNavigationListener);
    }

    /**
     * Posts the whole save to the UI thread because it reads the views and may show dialogs. The
     * account request itself goes to the intent service, and the outcome arrives later through the
     * callback.
     */
    public void saveUser(){
        Runnable mRunnable = new Runnable(){
            @Override
            public void run()
            {
                if(ConnectivityUtils.isConnected(CreateAccountActivity.this)){
                    // Each failed check appends one HTML fragment ending in two line breaks, and
                    // alert renders the joined text with Html.fromHtml, so "&bull;" shows as a
                    // bullet.
                    StringBuilder alertMessages = new StringBuilder();
                    // The password checks form one else-if chain, so at most one password message
                    // is added, in this order: empty, length outside 4 to 140, empty confirmation
                    // or mismatch, then forbidden characters. For example, "abc" stops at the
                    // length test, and "abcd" with confirmation "abce" stops at the mismatch.
                    boolean formError = false;

                    // validate form
                    if(pwOnce.getText().length() <= 0){
                        formError = true;
                        alertMessages.append("&bull;Please enter a valid (4 – 140 characters) password. Passwords may contain lower and upper case characters, numbers {0-9}, these special characters: ! @ # $ % ? ` ~ _ - * ^ \" . : ; & , ( ) = +<br/><br/>");
                    }else if(pwOnce.getText().length() < 4){
                        formError = true;
                        alertMessages.append("&bull;Please enter a valid (4 – 140 characters) password.<br/><br/>");
                    }else if(pwOnce.getText().length() > 140){
                        formError = true;
                        alertMessages.append("&bull;Please enter a valid (4 – 140 characters) password.<br/><br/>");
                    }else if(pwTwice.getText().length() <= 0){
                        formError = true;
                        alertMessages.append("&bull;Passwords do not match.<br/><br/>");
                    }else if( !pwOnce.getText().toString().equals(pwTwice.getText().toString()) ){
                        formError = true;
                        alertMessages.append("&bull;Passwords do not match.<br/><br/>");
                    }else if(pwOnce.getText().length() > 0){
                        // Look for any character outside the allowed set
                        Pattern patternPassword = Pattern.compile("[^A-Za-z0-9!@%#$?`~_\\-\\*\\^\".:;&,\\)\\(=+]");
                        // The character class is negated, so find() succeeds on the first
                        // character outside the allowed set; "ab cd" fails on its space even
                        // though its length is valid.
                        Matcher passwordMatcher = patternPassword.matcher( pwOnce.getText().toString() );
                        if(passwordMatcher.find()){
                            alertMessages.append("&bull;Please enter a valid (4 – 140 characters) password. Passwords may contain lower and upper case characters, numbers {0-9}, these special characters: ! @ # $ % ? ` ~ _ - * ^ \" . : ; & , ( ) = +<br/><br/>");
                            formError = true;
                        }
                    }

                    // Nickname and email are checked independently of the password chain, so one
                    // submission can collect up to three messages.
                    if(nickname.getText().length() <= 0){
                        formError = true;
                        alertMessages.append("&bull;Please enter a nickname.<br/><br/>");
                    }

                    if(email.getText().length() <= 0){
                        formError = true;
                        alertMessages.append("&bull;Please enter a valid email address.<br/><br/>");
                    }else if(email.getText().length() > 0){
                        Pattern patternEmail = Patterns.EMAIL_ADDRESS;
                        Matcher emailMatcher = patternEmail.matcher( email.getText().toString() );
                        if(!emailMatcher.matches()){
                            formError = true;
                            alertMessages.append("&bull;Please enter a valid email address.<br/><br/>");
                        }
                    }

                    // No intent is sent while any error is present, and the fields keep their text
                    // so the user can correct them.
                    if(formError){
                        alert(alertMessages.toString());
                    }else{
                        Resources res = getResources();

                        // If registered with Google
                        if(res.getBoolean(R.bool.use_google_cloud_messaging)){
                            // Runs only when the use_google_cloud_messaging resource is true. The
                            // system checkbox is written to both the allow and enabled settings
                            // before any GCM call, so that preference is kept even if the checks
                            // below throw.
                            try{
                                if(!systemNote.isChecked()){
                                    if(App.Config.isFlurryEnabled()) FlurryAgent.logEvent("V4: System Notifications Off");
                                    App.Settings.setAllowNotifications(false);
                                    App.Settings.setNotificationsEnabled(false);
                                }else{
                                    if(App.Config.isFlurryEnabled()) FlurryAgent.logEvent("V4: System Notifications On");
                                    App.Settings.setAllowNotifications(true);
                                    App.Settings.setNotificationsEnabled(true);
                                }

                                // GCMRegistrar.checkDevice throws UnsupportedOperationException on
                                // devices without GCM support, and checkManifest throws
                                // IllegalStateException when the manifest lacks the required
                                // entries. Both are caught below, so account creation goes on.
                                GCMRegistrar.checkDevice(CreateAccountActivity.this);
                                GCMRegistrar.checkManifest(CreateAccountActivity.this);
                                String regId = GCMRegistrar.getRegistrationId(CreateAccountActivity.this);

                                // If nothing is checked, unregister entirely
                                if( !systemNote.isChecked() && !userNote.isChecked() && !myTatNote.isChecked() && !myThreadNote.isChecked() ) {
                                    // The email checkbox is not part of this test. The
                                    // device-level unregister happens only when a registration id
                                    // exists, while the personal unregistration is called with
                                    // regId whether or not it is empty.
                                    if( !regId.equals("") ) GCMHelpers.unregister( getApplicationContext() );
                                    PersonalGCMHelpers.doNotificationUnregistration(CreateAccountActivity.this, regId);
                                }else{
                                    // Else if anything else is checked, simply update the personal notification
                                    if(systemNote.isChecked()) PersonalGCMHelpers.doNotificationRegistration(CreateAccountActivity.this, regId);
                                    else PersonalGCMHelpers.doNotificationUnregistration(CreateAccountActivity.this, regId);
                                }
                            }catch(UnsupportedOperationException uoe){
                                uoe.printStackTrace();
                            }catch(IllegalStateException ise){
                                ise.printStackTrace();
                            }
			             }

                        // Store the user's email in settings
                        App.Settings.setUserEmail(email.getText().toString());

                        // Builds the ACTION_ADD_USER_ACCOUNT request. Every flag extra is the
                        // string "0" or "1" except "gcm", which carries a registration id when
                        // notifications are wanted.
                        Intent intent = new Intent(CreateAccountActivity.this, TattoosApiIntentService.class);
                        intent.setAction(TattoosApiIntentService.ACTION_ADD_USER_ACCOUNT);
                        intent.putExtra("nickname", nickname.getText().toString());
                        intent.putExtra("email", email.getText().toString());
                        intent.putExtra("pw", pwOnce.getText().toString());

                        // All four GCM extras are "0" when neither personal nor my-tat
                        // notifications are checked and thread notifications are either unchecked
                        // or GCM is turned off in resources; in that case the user, my-tat and
                        // thread settings are not written. For example, with only the thread box
                        // checked and GCM disabled, this branch runs; with the same box and GCM
                        // enabled, the other branch runs.
                        if( !userNote.isChecked() && !myTatNote.isChecked() && !(myThreadNote.isChecked() && res.getBoolean(R.bool.use_google_cloud_messaging)) ){
                            intent.putExtra("gcm", "0");
                            intent.putExtra("personalgcm", "0");
                            intent.putExtra("mytatgcm", "0");
                            intent.putExtra("mycommentsgcm", "0");
                        }else {
                            // As above, a device or manifest without GCM still gets its account.
                            try{
                                GCMRegistrar.checkDevice(CreateAccountActivity.this);
                                GCMRegistrar.checkManifest(CreateAccountActivity.this);
                            }catch(UnsupportedOperationException uoe){
                                uoe.printStackTrace();
                            }catch(IllegalStateException ise){
                                ise.printStackTrace();
                            }
                            // If no id is stored yet, GCMHelpers.register is called and the id is
                            // read again. The value read the second time is sent as it is, with no
                            // further emptiness check.
                            String regId = GCMRegistrar.getRegistrationId(CreateAccountActivity.this);
                            if (regId.equals("")) {
                                GCMHelpers.register(getApplicationContext());
                                regId = GCMRegistrar.getRegistrationId(CreateAccountActivity.this);
                            }
                            intent.putExtra("gcm", regId);

                            // Each checkbox is mirrored into its allow setting, its enabled
                            // setting and its extra, so the stored preferences match the flags
                            // sent in the request.
                            if(userNote.isChecked()){
                                if(App.Config.isFlurryEnabled()) FlurryAgent.logEvent("V4: Personal Notifications On");
                                App.Settings.setAllowUserNotifications(true);
                                App.Settings.setUserNotificationsEnabled(true);
                                intent.putExtra("personalgcm", "1");
                            }else {
                                if(App.Config.isFlurryEnabled()) FlurryAgent.logEvent("V4: Personal Notifications Off");
                                App.Settings.setAllowUserNotifications(false);
                                App.Settings.setUserNotificationsEnabled(false);
                                intent.putExtra("personalgcm", "0");
                            }

                            if(myTatNote.isChecked()){
                                App.Settings.setAllowMyTatNotifications(true);
                                App.Settings.setMyTatNotificationsEnabled(true);
                                intent.putExtra("mytatgcm", "1");
                            }else{
                                App.Settings.setAllowMyTatNotifications(false);
                                App.Settings.setMyTatNotificationsEnabled(false);
                                intent.putExtra("mytatgcm", "0");
                            }

                            if(myThreadNote.isChecked()){
                                App.Settings.setAllowThreadNotifications(true);
                                App.Settings.setThreadNotificationsEnabled(true);
                                intent.putExtra("mycommentsgcm", "1");
                            }else{
                                App.Settings.setAllowThreadNotifications(false);
                                App.Settings.setThreadNotificationsEnabled(false);
                                intent.putExtra("mycommentsgcm", "0");
                            }
                        }

                        // Email messaging does not depend on GCM and is recorded for every
                        // submission that passes validation.
                        if(!emailNote.isChecked()){
                            if(App.Config.isFlurryEnabled()) FlurryAgent.logEvent("V4: Email Messaging Off");
                            intent.putExtra("messaging", "0");
                            App.Settings.setAllowEmailNotifications(false);
                            App.Settings.setEmailNotificationsEnabled(false);
                        }else{
                            if(App.Config.isFlurryEnabled()) FlurryAgent.logEvent("V4: Email Messaging On");
                            intent.putExtra("messaging", "1");
                            App.Settings.setAllowEmailNotifications(true);
                            App.Settings.setEmailNotificationsEnabled(true);
                        }

                        // A ResultReceiver built with a null Handler runs onReceiveResult on the
                        // thread that calls send, which is why getResults posts its work with
                        // runOnUiThread.
                        intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null){
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData){
                                if(TattoosApiIntentService.SUCCESS == resultCode){
                                    try {
                                        // On SUCCESS the "response" string is parsed. A
                                        // JSONException, including one thrown by getJSONObject,
                                        // getInt or getString on a missing key, still ends in
                                        // getResults, and so does a non-success code.
                                        JSONObject json = new JSONObject(resultData.getString("response"));

                                        if(json.has("success")) success = json.getBoolean("success");
                                        if(json.has("message") && json.getString("message").length() > 0){
                                            mMessage.append(json.getString("message"));
                                        }

                                        // The user id and nickname are stored only when success is
                                        // true and an "account" object is present; getResults
                                        // later tests that stored id rather than the success flag.
                                        if(success && json.has("account")) {
                                            JSONObject account = json.getJSONObject("account");
                                            App.Settings.setUserID( account.getInt("id") );
                                            App.Settings.setUserNickname( account.getString("nickname") );
                                        }

                                        getResults();
                                    }catch(JSONException e) {
                                        e.printStackTrace();
                                        getResults();
                                    }
                                }else{
                                    getResults();
                                }
                            }
                        });

                        // startService returns at once, and the flow continues in the receiver
                        // callback.
                        startService(intent);
                    }
                }else{
                    // Without connectivity no validation runs. ErrorActivity is started without
                    // finishing this activity.
                    Intent intent = new Intent(CreateAccountActivity.this, ErrorActivity.class);
                    startActivity(intent);
                }
            }
        };
        runOnUiThread(mRunnable);
    }

    /**
     * Chooses the outcome from the stored user id and the success flag, posted to the UI thread
     * because it is reached from the receiver callback. A stored id of 0 or less means no account:
     * the server message is shown, or a default text when mMessage is empty, and the buffer is
     * then cleared. For example, id 0 with an empty buffer shows the default text.
     */
    public void getResults(){
        Runnable mRunnable = new Runnable(){
            @Override
            public void run(){
                // Check whether the account was created
                if(App.Settings.getUserId() <= 0){
                    String errorMessage = "Something went awry. Please try again.";

                    if(mMessage.toString().length() > 0){
                        errorMessage = mMessage.toString();
                        mMessage.delete(0, mMessage.length());
                    }

                    new AlertDialog.Builder(CreateAccountActivity.this)
                            .setTitle("Error")
                            .setMessage(Html.fromHtml(errorMessage))
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }else{
                    // Reached only with a stored id above 0. On success the screen opens
                    // SubmitTatActivity when listType was passed in, then finishes in either case.
                    // Without success, a non-empty message is shown in a dialog; otherwise the
                    // screen just closes.
                    if(success){
                        if(App.Config.isFlurryEnabled()) FlurryAgent.logEvent("V4: New User");

                        // Success, redirect to appropriate view
                        Toast.makeText(CreateAccountActivity.this, "Your account has been created!", Toast.LENGTH_SHORT).show();

                        if(listType != null){
                            Intent intent = new Intent(CreateAccountActivity.this, SubmitTatActivity.class);
                            intent.putExtra("lt", listType);
                            startActivity(intent);
                        }

                        finish();
                    }else if(mMessage.toString().length() > 0){
                        new AlertDialog.Builder(CreateAccountActivity.this)
                                .setTitle("Error")
                                .setMessage(Html.fromHtml(mMessage.toString()))
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }else finish();
                }
            }
        };
        runOnUiThread(mRunnable);
    }

    /**
     * Posts the dialog to the UI thread so it can be called from any thread; dismissing it leaves
     * the form as it was.
     */
    public void alert(final String message){
        Runnable mRunnable = new Runnable(){
            @Override
            public void run()
            {
                new AlertDialog.Builder(CreateAccountActivity.this)
                        .setTitle("Error")
                        .setMessage(Html.fromHtml(message))
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        };
        runOnUiThread(mRunnable);
    }

    //Update View
    @Override
    public void onResume(){
        super.onResume();

        // Re-reads the background from App.Settings on every resume, so a change made on another
        // screen shows when the user returns.
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.addUserView);
        View rootView = wrapper.getRootView();
        int background = App.Settings.getBackground();
        rootView.setBackgroundResource(background);
    }

    // Request a backup when leaving the activity
    @Override
    public void onPause() {
        // Requests a settings backup each time the screen pauses, which also covers the
        // notification and email choices saved by saveUser.
        super.onPause();

        // Backup app settings
        AppBackup.requestBackup( this );
    }
}
