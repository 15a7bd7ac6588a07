/*
 * Builds and shows an alert with a fixed title, the privacy_policy string as its message, and an
 * OK button with no listener, which only dismisses it.
 */
package com.evnoza.utilities;

import android.app.Activity;
import android.app.AlertDialog;

import com.evnoza.R;

public final class PrivacyUtils {
	private PrivacyUtils() {
	}

	/** Shows the privacy policy text in a dialog. */
	public static void showPrivacyPolicy(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Privacy Policy")
				.setMessage(R.string.privacy_policy)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
