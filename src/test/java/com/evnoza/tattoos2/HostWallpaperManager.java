/*
 * Keeps the last bitmap passed to WallpaperManager.setBitmap in a public field for tests to read,
 * and accepts suggestDesiredDimensions without doing anything.
 */
package com.evnoza.tattoos2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

/**
 * The device's wallpaper service, in place of Robolectric 4.18.1's own shadow, which refers to a
 * class that SDK 35 lacks: it keeps the bitmap it is given as the wallpaper.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {
	/**
	 * Null until setBitmap runs; each later call replaces it.
	 */
	public Bitmap wallpaper;

	@Implementation
	protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
	}

	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		wallpaper = bitmap;
	}
}
