/*
 * Reads Settings.Secure.ANDROID_ID through the content resolver and returns it unchanged.
 */
package com.evnoza.utilities;

import android.content.Context;
import android.provider.Settings;

public final class DeviceUtils {
	private DeviceUtils() {
	}

	/** The device's Android id. */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
