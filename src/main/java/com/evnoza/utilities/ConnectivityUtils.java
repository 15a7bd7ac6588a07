/*
 * Asks ConnectivityManager for the active network; having none counts as not connected, so the
 * answer is false rather than an exception.
 */
package com.evnoza.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtils {
	private ConnectivityUtils() {
	}

	/** True when the active network is connected. */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
