/*
 * Decides, on each call, whether to ask the user for a store rating, using a launch counter and
 * two flags kept in default SharedPreferences. askForReview fetches a JSON config on an AsyncTask;
 * onPostExecute applies it and calls checkReview. checkReview increments the counter and shows the
 * dialog at the first-appearance count and every frequency launches after it. The dialog's three
 * buttons go to onYes, onNo and onNever, which store the answer where needed and report it through
 * the optional Callback. checkReview and onNever read the pref field, which askForReview,
 * showReviewDlg and the getters and setters assign.
 */
package com.evnoza.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.evnoza.R;
import com.evnoza.utilities.StreamUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class ReviewsManager {

	protected static final String REVIEW_SENT_PREF_KEY = "review_sent";
	protected static final String COUNTER_PREF_KEY = "reviews_nag_counter";
	protected static final String USER_CLICKED_NEVER_PREF_KEY = "never_clicked";
	/**
	 * Can be replaced through a system property; askForReview appends the package name to it.
	 */
	protected static final String CONFIG_URL = System.getProperty("evnoza.ratings.url", "http://api.appconfig.example/ratings.php?func=getconfig&context=");
	/**
	 * Static, so a downloaded config changes the schedule for every instance in the process.
	 */
	protected static int mFrequency = 18;
	protected static int mFirstAppearance = 3;
	protected SharedPreferences pref;
	/**
	 * 0 selects the built-in AlertDialog; any other value is a layout resource inflated into a
	 * custom dialog.
	 */
	protected int dialogResID = 0;
	/**
	 * Weak, so the pending network task does not keep the activity alive; each use checks get()
	 * for null.
	 */
	protected WeakReference<Activity> mActivity;
	protected Callback mCallback;
	protected String mMessageText = "Will you please give a quick rating and review of this app in the Play store?";
	protected String mYesText = "Yes";
	protected String mNotNowText = "Not Now";
	protected String mNeverText = "No. Never";
	protected boolean canceled = false;

	public interface Callback {
		public void onDialogClosed(RESULT result);
	}

	/**
	 * In this class only USER_AGREED, USER_DECLINED and USER_CLICKED_NEVER are ever passed to the
	 * callback.
	 */
	public enum RESULT {
		NONE, NOT_DISPLAYED, DISPLAYING, USER_AGREED, USER_DECLINED, USER_CLICKED_NEVER
	}

	public static void askForReview(Activity activity) {
		new ReviewsManager(activity).askForReview();
	}

	public ReviewsManager(Activity activity, int resID) {
		mActivity = new WeakReference<Activity>(activity);
		dialogResID = resID;
	}

	public ReviewsManager(Activity activity, Callback callback, int resID) {
		mActivity = new WeakReference<Activity>(activity);
		mCallback = callback;
		dialogResID = resID;
	}

	public ReviewsManager(Activity activity) {
		this(activity, 0);
	}

	public boolean askForReview() {
		Activity activity = mActivity.get();
		if (activity != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			String url = CONFIG_URL + activity.getPackageName();
			GetConfigTask task = new GetConfigTask();
		    // Only the first element is read, as the URL.
		    task.execute(new String[] { url, null, null });
		}
		// Always true, because the real outcome comes later, after the download.
		return true;
	}

	private class GetConfigTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url) {
			String response = null;
			HttpURLConnection connection = null;

			try {

				URL urlRequest = new URL(url[0]);
				connection = (HttpURLConnection) urlRequest.openConnection();
				// Waits up to 15 s to connect and 10 s per read; a timeout lands in the catch and
				// yields null.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(10000);
				connection.setRequestMethod("GET");
				connection.connect();

				int responseCode = connection.getResponseCode();

				// Any other status leaves response null, so neither counting nor a dialog follows.
				if (responseCode == HttpURLConnection.HTTP_OK) {

					response = StreamUtils.asString(connection
							.getInputStream());
				}

			} catch (Throwable t) {

			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return response;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(String result) {

			// A null result, from a failure or a non-200 reply, skips checkReview, so that launch
			// is not counted.
			if (result != null) {
				try {
					JSONArray array = new JSONArray(result);
					// Only a six-element array replaces the defaults; any other length keeps them
					// and still goes on to checkReview.
					if (array.length() == 6) {

						mFrequency = array.getInt(0);
						mFirstAppearance = array.getInt(1);
						mMessageText = array.getString(2);
						mYesText = array.getString(3);
						mNotNowText = array.getString(4);
						mNeverText = array.getString(5);
					}

				} catch (JSONException e) {

					// Malformed JSON stops here, so the launch is not counted.
					return;
				}
				checkReview();
			}

		}
	}

	/**
	 * Needs no instance; a null context yields false.
	 */
	public static boolean rated(Context context) {
		boolean result = false;
		if (context != null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			boolean reviewSent = pref.getBoolean(REVIEW_SENT_PREF_KEY, false);
			boolean neverClicked = pref.getBoolean(USER_CLICKED_NEVER_PREF_KEY,
					false);
			// Either answer suppresses the dialog permanently.
			if (neverClicked || reviewSent) {
				result = true;
			}
		}
		return result;
	}

	public boolean checkReview() {
		boolean result = true;
		Activity activity = mActivity.get();
		// The counter is saved before the decision, so every checked launch counts even when
		// nothing is shown.
		int counter = pref.getInt(COUNTER_PREF_KEY, 0);
		counter++;
		Editor editor = pref.edit();
		editor.putInt(COUNTER_PREF_KEY, counter);
		editor.commit();
		// With the defaults of 3 and 18, counts 3, 21, 39 and so on show the dialog; at 21,
		// afterFrequency is 18 and 18 % 18 is 0. An mFrequency of 0 disables repeats and avoids
		// dividing by zero.
		int afterFrequency = counter - mFirstAppearance;
		// The launch counter has just reached the first appearance threshold
		boolean isFirstAppearance = counter == mFirstAppearance;

		// This is a positive number of opened session and the remainder of the
		// division of opened session number by your frequency has no remainder
		// therefore it's time to show the dialog again.
		boolean isTimeToShowAgain = mFrequency != 0 && afterFrequency > 0
				&& afterFrequency % mFrequency == 0;
		// Only show the dialog if the app isn't rated yet and it's time to show it
		if ((activity == null || rated(activity))
				|| (!isFirstAppearance && !isTimeToShowAgain)) {
			result = false;
		} else {
			// result stays true once this is reached, even if cancel() then keeps the dialog from
			// showing.
			showReviewDlg();
		}
		return result;
	}

	public void showReviewDlg() {

		Activity activity = mActivity.get();
		// cancel() only takes effect here, after checkReview has already counted the launch.
		if (activity != null && !canceled) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			if (dialogResID == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(mMessageText)
						.setPositiveButton(mYesText,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										ReviewsManager.onYes(
												mActivity.get(), mCallback);
									}
								})
						.setNeutralButton(mNotNowText,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										onNo(mCallback);
									}
								})
						.setNegativeButton(mNeverText,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										onNever(mCallback);
									}
								});
				// BadTokenException is caught only on this AlertDialog path, for an activity whose
				// window can no longer host a dialog.
				try {
					AlertDialog alert = builder.create();
					alert.show();
				} catch (WindowManager.BadTokenException e) {
					// fail quietly
				}
			} else {
				// The custom layout must contain message, yesButton, noButton and neverButton
				// views; if one is missing, findViewById returns null and the next call on it
				// throws.
				LayoutInflater li = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(li.inflate(dialogResID, null));
				TextView tv = (TextView) dialog.findViewById(R.id.message);
				tv.setText(mMessageText);
				Button b = (Button) dialog.findViewById(R.id.yesButton);
				b.setText(mYesText);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						onYes(mActivity.get(), mCallback);
					}
				});
				b = (Button) dialog.findViewById(R.id.noButton);
				b.setText(mNotNowText);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						onNo(mCallback);
					}
				});
				b = (Button) dialog.findViewById(R.id.neverButton);
				b.setText(mNeverText);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						onNever(mCallback);
					}
				});

				dialog.show();
			}
		}

	}

	/**
	 * Static and taking a Context; a null context does nothing, including not calling the
	 * callback.
	 */
	public static void onYes(Context context, Callback callback) {
		if (context != null) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			Editor editor = pref.edit();
			editor.putBoolean(REVIEW_SENT_PREF_KEY, true);
			editor.commit();

			if (callback != null)
				callback.onDialogClosed(RESULT.USER_AGREED);
			
			// NEW_TASK lets this start from a non-activity context; the callback has already run
			// before the store page opens.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
        	
		}
	}

	public void onNo(Callback callback) {
		// Nothing is stored, so the counter keeps running and the dialog returns at the next
		// frequency step.
		if (callback != null)
			callback.onDialogClosed(RESULT.USER_DECLINED);
	}

	public void onNever(Callback callback) {
		// Relies on the pref field, which showReviewDlg assigned before the buttons could be
		// pressed.
		Editor editor = pref.edit();
		editor.putBoolean(USER_CLICKED_NEVER_PREF_KEY, true);
		editor.commit();

		if (callback != null)
			callback.onDialogClosed(RESULT.USER_CLICKED_NEVER);
	}

	public int getCounterValue() {
		int counter = 0;
		Activity activity = mActivity.get();
		if (activity != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			counter = pref.getInt(COUNTER_PREF_KEY, 0);
		}
		return counter;
	}

	public boolean getReviewSentFlagValue() {
		boolean sent = false;
		Activity activity = mActivity.get();
		if (activity != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			sent = pref.getBoolean(REVIEW_SENT_PREF_KEY, false);
		}
		return sent;
	}

	public boolean getNeverClickedFlagValue() {
		boolean clicked = false;
		Activity activity = mActivity.get();
		if (activity != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			clicked = pref.getBoolean(USER_CLICKED_NEVER_PREF_KEY, false);
		}
		return clicked;
	}

	/**
	 * Resetting restarts the schedule: the next checkReview counts 1, and the dialog waits for the
	 * first-appearance count again.
	 */
	public void resetCounter() {
		Activity activity = mActivity.get();
		if (activity != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			Editor editor = pref.edit();
			editor.putInt(COUNTER_PREF_KEY, 0);
			editor.commit();
		}
	}

	public void setReviewSentFlag(boolean on) {
		Activity activity = mActivity.get();
		if (activity != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			Editor editor = pref.edit();
			editor.putBoolean(REVIEW_SENT_PREF_KEY, on);
			editor.commit();
		}
	}

	public void setNeverClickedFlag(boolean on) {
		Activity activity = mActivity.get();
		if (activity != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(activity);
			Editor editor = pref.edit();
			editor.putBoolean(USER_CLICKED_NEVER_PREF_KEY, on);
			editor.commit();
		}
	}

	/**
	 * Only showReviewDlg checks this flag; a config task already running still counts the launch.
	 */
	public void cancel() {
		canceled = true;
	}

}
