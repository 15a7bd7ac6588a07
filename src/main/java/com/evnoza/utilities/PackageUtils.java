/*
 * Checks a permission against this app's own package name through PackageManager; true only for
 * PERMISSION_GRANTED.
 */
package com.evnoza.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageUtils {
	private PackageUtils() {
	}

	/** True when this package holds the permission. */
	public static boolean hasPermission(Context context, String permission) {
		return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}
}
