/*
 * Cached, fetched and error bitmaps reach the view through this override, but the placeholder is
 * set directly in download, so only those three reset the zoom and pan view.
 */
package com.evnoza.tattoos2.utilities;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.evnoza.tattoos2.widgets.ZoomPanImageView;
import com.evnoza.utilities.ImageCache;

/** The tattoo viewer's downloader: each image it shows is fitted into the zoom and pan view. */
public class TattooImageDownloader extends ImageDownloader {
	public TattooImageDownloader(ImageCache cache, Bitmap placeholder, Bitmap error) {
		super(cache, placeholder, error);
	}

	@Override
	protected void show(ImageView view, Bitmap bitmap) {
		// Views given to this downloader must be ZoomPanImageView, or the cast throws; the bitmap
		// is set first so setImageStartingView runs with it in place.
		super.show(view, bitmap);
		((ZoomPanImageView) view).setImageStartingView();
	}
}
