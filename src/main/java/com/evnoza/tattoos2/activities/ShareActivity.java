/*
 * Lists the apps that can take a share built from the launching intent's "image", "message" and
 * "subject" extras, showing each app's label and icon. A blank or missing subject becomes the app
 * name. A share with neither image nor message gets a default text that includes App.url. Tapping
 * a row logs a Flurry event when enabled. For the Facebook package, the tap then opens FbActivity
 * and waits for its result. For any other app, it sends the content straight to the chosen
 * activity and closes. The three fields carry the resolved content from onCreate into the click
 * handlers.
 */
package com.evnoza.tattoos2.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareActivity extends BaseActivity {

	Uri mImage;
	String mSubject;
	String mMessage;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share);
		
		ActionBar bar = getSupportActionBar();
		bar.hide();
		
		LinearLayout wrapper = (LinearLayout)findViewById(R.id.shareContent);
		
		View rootView = wrapper.getRootView();		
		int background = App.Settings.getBackground();
		rootView.setBackgroundResource(background);
		
		AppTheme.apply(rootView);

		// The launching intent must carry extras, because getExtras returns null otherwise. The
		// "type" extra may be absent.
		final Bundle params = getIntent().getExtras();
		if (params.getString("image") != null) {
			mImage = Uri.parse(params.getString("image"));
		}
		this.mMessage = params.getString("message");
		this.mSubject = params.getString("subject");

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);

		// A null or whitespace-only subject, such as "  ", is replaced by the app name, so
		// EXTRA_SUBJECT is always set.
		if (mSubject != null) {
			if (mSubject.trim().length() > 0) {
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						mSubject);
			} else {
				mSubject = this.getResources().getString(R.string.app_name);
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						mSubject);
			}
		} else {
			mSubject = this.getResources().getString(R.string.app_name);
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
		}

		if (mImage != null) {
			sendIntent.putExtra(Intent.EXTRA_STREAM, mImage);
			if (mMessage != null) {
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMessage);
			}
			sendIntent.setType("image/*");
		} else {
			if (mMessage != null) {
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMessage);
				sendIntent.setType("text/plain");
			} else {
				mMessage = "Check out this tattoo from Tattoo Designs FREE "
						+ App.url;
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMessage);
				sendIntent.setType("text/plain");
			}
		}

		// MATCH_DEFAULT_ONLY keeps activities that declare the DEFAULT category, the same ones an
		// implicit startActivity could reach.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				sendIntent, PackageManager.MATCH_DEFAULT_ONLY);

		LinearLayout shareProvidersList = (LinearLayout) findViewById(R.id.listOptions);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (list != null) {
			final int j = list.size();
			
			for (int i = 0; i < j; i++) {
				View shareProviderListItem = inflater.inflate(
						R.layout.list_item_share, null);
				TextView shareText = (TextView) shareProviderListItem
						.findViewById(R.id.name);
				ImageView shareIcon = (ImageView) shareProviderListItem
						.findViewById(R.id.icon);
				
				// These are final locals so the click listener for this row can capture this row's
				// app.
				final ResolveInfo info = list.get(i);
				final ApplicationInfo appInfo = info.activityInfo.applicationInfo;
				final String shareName = appInfo.loadLabel(getPackageManager()).toString();
				shareText.setText(shareName);
				shareIcon.setImageDrawable(appInfo.loadIcon(getPackageManager()));
				
				shareProviderListItem.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Matched case-insensitively against the Facebook app's package name. This
						// path uses FbActivity instead of the external app.
						if (appInfo.packageName
								.equalsIgnoreCase("com.facebook.katana")) {
							if(App.Config.isFlurryEnabled()){
								Map<String, String> flurryParams = new HashMap<String, String>();
								flurryParams.put("Method", "Facebook");
								
								// An event is logged only when "type" is exactly "App" or "Tat".
								// The method is recorded as "Facebook" here and as the app label
								// for the other apps.
								if(params.getString("type") != null) {
									if(params.getString("type").equals("App")) {
										FlurryAgent.logEvent("V4: App Shared", flurryParams);
									}
									else if(params.getString("type").equals("Tat")) {
										FlurryAgent.logEvent("V4: Tattoo Shared", flurryParams);
									}
								}
							}

							// Facebook sharing goes through the in-app Facebook activity
							if (mImage != null) {
								// The image is passed as a file path taken from the Uri. The
								// request code is never checked in onActivityResult.
								startActivityForResult(
										new Intent(ShareActivity.this,
												FbActivity.class).putExtra(
												"message", mMessage).putExtra(
												"imageFilePath",
												mImage.getPath()), 1234);
							} else {
								startActivityForResult(
										new Intent(ShareActivity.this,
												FbActivity.class).putExtra(
												"message", mMessage), 1234);
							}
						} else {
						  if(App.Config.isFlurryEnabled()){
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("Method", shareName);
							
							if(params.getString("type") != null) {
								if(params.getString("type").equals("App")) {
									FlurryAgent.logEvent("V4: App Shared", flurryParams);
								}
								else if(params.getString("type").equals("Tat")) {
									FlurryAgent.logEvent("V4: Tattoo Shared", flurryParams);
								}
							}
						  }

							// The explicit component sends straight to the tapped activity without
							// a system chooser. The type is set again to match the probe intent,
							// and mMessage is null only for an image shared without a message.
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setComponent(new ComponentName(
									info.activityInfo.applicationInfo.packageName,
									info.activityInfo.name));

							intent.putExtra(android.content.Intent.EXTRA_TEXT,
									mMessage);

							if (mImage != null) {
								intent.putExtra(
										android.content.Intent.EXTRA_SUBJECT,
										mSubject);
								intent.putExtra(Intent.EXTRA_STREAM, mImage);
								intent.setType("image/*");
							} else {
								intent.putExtra(
										android.content.Intent.EXTRA_SUBJECT,
										mSubject);
								intent.setType("text/plain");
							}
							startActivity(intent);

							// Finishing after the hand-off means Back returns to the screen that
							// opened this one, not to the list.
							finish();
						}
					}
				});

				shareProvidersList.addView(shareProviderListItem);
			}
		}
	}

	/**
	 * Any result, including a cancel from FbActivity, closes this activity.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		finish();
	}
}
