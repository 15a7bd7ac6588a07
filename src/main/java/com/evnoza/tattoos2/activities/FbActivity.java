/*
 * Lets the user post a message, and optionally an image, to Facebook: onCreate reads the "message"
 * and "imageFilePath" extras and gets or opens the active Facebook session. Once the session is
 * open, the status callback shows an editable share dialog. On Share, the code checks the publish
 * permissions, requesting them first if needed and continuing through a Runnable, then starts an
 * asynchronous photo upload or status update. Each outcome shows a toast and finishes the
 * activity. onActivityResult must forward to the session so that the login and permission screens
 * can report back.
 */
package com.evnoza.tattoos2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.evnoza.tattoos2.R;
import com.evnoza.utilities.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class FbActivity extends Activity {

	/**
	 * Default post text from the intent; the user can edit it in the dialog before posting.
	 */
	private String message;

	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Null when no image was passed; this decides between photo upload and status update.
	 */
	private String imageFilePath;
	/**
	 * Set only by performPhotoUpload, and cancelled in its upload callback.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle params = getIntent().getExtras();
		message = params.getString("message");
		imageFilePath = params.getString("imageFilePath");

		// Fallback order is the current active session, then one restored from the cache, then a
		// new one that opens for reading at once if a cached token was loaded.
		Session session = Session.getActiveSession();
		if (session == null) {
			session = Session.openActiveSessionFromCache(this);

			if (session == null) {
				session = new Session(this);
				Session.setActiveSession(session);
				if (session.getState().equals(
						SessionState.CREATED_TOKEN_LOADED)) {
					Session.OpenRequest request = new Session.OpenRequest(this);
					session.openForRead(request.setCallback(statusCallback));
				}
			}
		}

		// A session that is neither open nor closed is opened for reading; otherwise
		// openActiveSession is allowed to show the login UI, and both paths report to
		// statusCallback.
		if (!session.isOpened() && !session.isClosed()) {
			Session.OpenRequest request = new Session.OpenRequest(this);
			session.openForRead(request.setCallback(statusCallback));
		} else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, login and permission results never reach the session, so its
		// callbacks would not fire.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode,
				data);
	}

	/**
	 * A failed login ends the activity, an open session shows the share dialog, and any other
	 * state is ignored.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		public void call(final Session session, SessionState state,
				Exception exception) {
			if (state == SessionState.CLOSED_LOGIN_FAILED)
				finish();
			else {
				if (session.isOpened()) {
					showDialog();
				}
			}
		}

	}

	public void showDialog() {

		final LinearLayout layout = new LinearLayout(new ContextThemeWrapper(this,
				R.style.AppDialog));

		layout.setPadding(15, 5, 15, 0);

		TextView text = new TextView(this);
		EditText input = new EditText(this);
		TextView error = new TextView(this);
		
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(text, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(input, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(error, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		text.setText(R.string.message_facebook_share);
		input.setText(message);
		input.setSingleLine(false);

		new AlertDialog.Builder(this)
				.setTitle(R.string.title_facebook_share)
				.setView(layout)
				.setPositiveButton(R.string.str_share,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String inputText = input.getText()
										.toString();
								// Empty text posts nothing.
								if (StringUtils.isNullOrEmpty(inputText)) {
										return;
								}
								Session session = Session.getActiveSession();
								if (session == null) {
									session = Session
											.openActiveSessionFromCache(getApplicationContext());
								}
								// Without an open session the click does nothing further.
								if(session != null && session.isOpened()) {
									// A photo needs both permissions in permissionsPhoto, while
									// text alone needs only the one in permissionsStatus.
									if(imageFilePath!=null) {
										if(hasRequiredPermissions(session, FbActivity.permissionsPhoto)) {
											performPhotoUpload(inputText);
										} else {
											// The Runnable defers the upload until the permission
											// request succeeds.
											getRequiredPermissions(session, FbActivity.permissionsPhoto, new Runnable() {

												@Override
												public void run() {
													performPhotoUpload(inputText);
												}
											});
										}
									} else {
										if(hasRequiredPermissions(session, FbActivity.permissionsStatus)) {
											performStatusUpdate(inputText);
										} else {
											getRequiredPermissions(session, FbActivity.permissionsStatus, new Runnable() {

												@Override
												public void run() {
													performStatusUpdate(inputText);
												}
											});
										}
									}
								}

							}
						})
				.setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).show();
	}

	private static final List<String> permissionsStatus=
		Arrays.asList("publish_stream");
	
	private static final List<String> permissionsPhoto=
		Arrays.asList("publish_stream", "photo_upload");
		
	public void performStatusUpdate(String inputText) {
		// Success and failure both finish the activity, and only the toast text differs.
		Request postStatusUpdateRequest = Request
				.newStatusUpdateRequest(Session.getActiveSession(),
						inputText, // string for facebook to post
						new Request.Callback() {
							@Override
							public void onCompleted(
									Response response) {
								if (response.getError() == null) {
									Toast.makeText(
											getApplicationContext(),
											"Status posted successfully.",
											Toast.LENGTH_SHORT).show();
									finish();
								} else {
									Toast.makeText(
											getApplicationContext(),
											"Status post failed.",
											Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						});
		postStatusUpdateRequest.executeAsync();
	}

	public void performPhotoUpload(String inputText) {
		Log.e("FbActivity", "FilePath: "+ imageFilePath);
		// newUploadPhotoRequest throws FileNotFoundException when the path does not name a
		// readable file, which leads to the catch block below.
		File file = new File(imageFilePath);
		try {
				Request postPhotoUpload = Request
						.newUploadPhotoRequest(Session
								.getActiveSession(), file,
								new Request.Callback() {
									@Override
									public void onCompleted(
											Response response) {
										if (response.getError() == null) {
											Toast.makeText(
													getApplicationContext(),
													"Photo posted successfully.",
													Toast.LENGTH_SHORT)
													.show();
											progressDialog
													.cancel();
											finish();
										} else {
											Toast.makeText(
													getApplicationContext(),
													"Photo post failed.",
													Toast.LENGTH_SHORT)
													.show();
											progressDialog
													.cancel();
											finish();
										}
									}
								});
				// The caption travels as the "message" parameter of the upload request.
				postPhotoUpload.getParameters()
						.putString("message", inputText);
				postPhotoUpload.executeAsync();
				// The progress dialog is shown after the request starts, and the upload callback
				// cancels it.
				progressDialog = ProgressDialog.show(this, null, "Posting tattoo...");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"Image post failed.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}



	/**
	 * Asks for publish permissions, and runs then only if the session stays open and now holds
	 * every requested permission. A closed session finishes the activity, while an open one still
	 * missing permissions does nothing.
	 */
	public void getRequiredPermissions(Session session, final List<String> permissions, final Runnable then) {
	    session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, permissions)
	        .setCallback(new Session.StatusCallback() {

	            @Override
	            public void call(
	                    Session session, SessionState state,
	                    Exception exception) {
	                // Since we'll add other permissions to the set
	                // as we need them, check that we have all the
	                // ones needed
	                if (session.isOpened()) {
	                    if (hasRequiredPermissions(session, permissions)) {
	                        // We have the permissions, continue with
	                        // posting
	                        then.run();
	                    }
	                } else {
	                    finish();
	                }
	            }}));
	}

	/**
	 * Uses containsAll, so an empty list always counts as granted.
	 */
	public boolean hasRequiredPermissions(Session session, List<String> permissions) {
        return session.getPermissions().containsAll(permissions);
	}
}
