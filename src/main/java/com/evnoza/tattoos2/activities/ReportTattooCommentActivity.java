/*
 * Lets the user report one tattoo comment by sending a plain-text message to
 * TattoosApiIntentService. The comment arrives as the serializable "info" extra, and without it
 * the screen closes at once. Save calls saveReport, which checks the optional email and the
 * required reason, builds the message and starts the service. The service result goes through
 * getResults, which thanks the user and closes on "SUCCESS" or shows an error through alert on
 * "FAILURE". Cancel simply closes the screen.
 */
package com.evnoza.tattoos2.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.util.Patterns;

import com.actionbarsherlock.app.ActionBar;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.TattooCommentInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportTattooCommentActivity extends BaseActivity { 


	TattooCommentInfo info;
	TextView comment;
	EditText email;
	EditText reason;			
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_report_tattoo_comment);
	    
	    ActionBar bar = getSupportActionBar(); 
	    // The action bar is hidden; the screen's actions are the save and cancel views set up
	    // below.
	    bar.hide(); 	    
	    
	    LinearLayout wrapper = (LinearLayout) findViewById(R.id.reportTattooCommentView);
	    View rootView = wrapper.getRootView();
	    
	    int background = App.Settings.getBackground();
	    
	    rootView.setBackgroundResource(background);
	
	    AppTheme.apply(rootView);
		 
	    // Retrieve Intent Extras
	    Bundle params = getIntent().getExtras();
	    if (params.getSerializable("info") != null) {
	    	info = (TattooCommentInfo) params.getSerializable("info");
	    }
	    
	    // Closes before any view is filled, since every later step reads info.
	    if (info == null) {
	    	finish();
	    	return;
	    }
	    
	    comment = (TextView) findViewById(R.id.reportCommentText);
	    email = (EditText) findViewById(R.id.reportEmail);
	    reason = (EditText) findViewById(R.id.reportReason);
	    // Prefilled from settings but editable; whatever the field holds at save time is what gets
	    // sent.
	    email.setText(App.Settings.getUserEmail());
	    comment.setText(info.body);
	    
	    View save = findViewById(R.id.report_action_save);
	    save.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
				saveReport();
	    	}
	    });

	    View cancel = findViewById(R.id.report_action_cancel);
	    cancel.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {				
				finish();
	    	}
	    });   
	}
	
	public void saveReport() {
		Runnable mRunnable = new Runnable() {

			@Override
			public void run() {
				// The keyboard is dismissed before any validation alert or request.
				if (getCurrentFocus() != null) {
					InputMethodManager inputManager = (InputMethodManager) 
			                getSystemService(Context.INPUT_METHOD_SERVICE); 

			        inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? 
			        null : getCurrentFocus().getWindowToken(), 
			        InputMethodManager.HIDE_NOT_ALWAYS); 					
				}
				
				if (email.getText().length() > 0) {
					Pattern patternEmail = Patterns.EMAIL_ADDRESS;
					Matcher emailMatcher = patternEmail.matcher(email.getText().toString().trim());
					   
					if (!emailMatcher.matches()) {
						alert("Please enter a valid email address.");

						return;
					}
				}
				
				// A reason made only of spaces counts as empty; a valid reason is sent as typed.
				if (reason.getText().toString().trim().length() <= 0) {
			    	alert("Please give a reason for reporting this comment.");
				} else {
					String commentId = String.valueOf(info.id);
					String userReason = reason.getText().toString();
					String commentUserId = String.valueOf(info.commentUserId);
					String commentNickname = info.nickname;
					String commentCreatedAt = info.date;
					String commentTattooId = String.valueOf(info.tattooId);
					String commentTattooThumb = info.thumb;
					String commentBody = info.body;
					String userId = String.valueOf(App.Settings.getUserId());
					String userNickname = App.Settings.getUserNickname();
					String userEmail = email.getText().toString();
					
					Intent intent = new Intent(ReportTattooCommentActivity.this, TattoosApiIntentService.class);
					intent.setAction(TattoosApiIntentService.ACTION_REPORT_TATTOO_COMMENT);
					// The message puts the comment's id, author, date, tattoo id, thumb and body,
					// plus the reporter's id, nickname and email, on labelled lines.
					intent.putExtra("message", "Flag on comment id: " + commentId + "\n\n" + 
									"Reason: " + userReason + "\n\n" +
									"Comment: \n\t" +
									"User id: " + commentUserId + "\n\t" +
									"User nickname: " + commentNickname + "\n\t" +
									"Date: " + commentCreatedAt + "\n\t" +
									"Tattoo id: " + commentTattooId + "\n\t" +
									"Tattoo thumb: " + commentTattooThumb + "\n\t" +
									"Comment: " + commentBody + "\n\n" +
									"Reporting User: \n\t" +
									"User id: " + userId + "\n\t" +
									"User nickname: " + userNickname + "\n\t" +
									"Email: " + userEmail
								);
					
					// The email goes out as its own extra only when it is given; it is part of the
					// message text either way.
					if (email.getText().length() > 0) {
						intent.putExtra("email", email.getText().toString());						
					}
					intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK,
							new ResultReceiver(null) {
								@Override
								protected void onReceiveResult(int resultCode, Bundle resultData) {
									if (TattoosApiIntentService.SUCCESS == resultCode) {
										try {
											JSONObject json = new JSONObject(
													resultData
														.getString("response")
												);
											
											// A response without "status" counts as a failure.
											String status = "FAILURE";
											if (json.has("status")) {
												status = json.getString("status");
											}
											
											getResults(status);
											
										} catch (JSONException e) {
											e.printStackTrace();
											
											getResults("FAILURE");
										}
									} else {
										getResults("FAILURE");
									}
								}
							}
					);
					startService(intent);
				}						

			}
		};
		// Runs on the UI thread because it reads fields and shows dialogs; when called from the
		// click listener it runs at once.
		runOnUiThread(mRunnable);
	}
	public void getResults(final String status) {
		
		Runnable mRunnable = new Runnable() {
			
			@Override
			public void run() {

				// Any status other than "SUCCESS" or "FAILURE" shows nothing.
				if (status.equals("SUCCESS")) {
					new AlertDialog.Builder(ReportTattooCommentActivity.this)
					.setTitle("Thank You")
					.setMessage("Thank you for reporting this issue!\n\nReviewing your report may take up to 72 hours. Submission does not guarantee the comment will be removed.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
							// The screen closes only after the thank-you dialog is acknowledged.
							finish();
						}
					})
					.create()
					.show();
				} else if (status.equals("FAILURE")) {
			    	alert("Unable to send report at this time. Please try again later.");
				}
			}
		};
		runOnUiThread(mRunnable);
	}	
		
	/**
	 * Posts the dialog to the UI thread, so it can also be called from the result callback's
	 * thread.
	 */
	public void alert(final String msg) {
		
		Runnable mRunnable = new Runnable() {
			
			@Override
			public void run() {

		    	new AlertDialog.Builder(ReportTattooCommentActivity.this)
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
	
	@Override
    public void onResume() {
		// Reapplies the background from settings on each resume; unlike onCreate, it does not call
		// AppTheme.apply.
		super.onResume();
	    
	    LinearLayout wrapper = (LinearLayout) findViewById(R.id.reportTattooCommentView);
	    View rootView = wrapper.getRootView();
	    
	    int background = App.Settings.getBackground();
	    
	    rootView.setBackgroundResource(background);
	}

}
