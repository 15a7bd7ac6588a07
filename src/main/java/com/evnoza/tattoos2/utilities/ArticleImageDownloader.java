/*
 * Adds nothing to ImageDownloader: bitmaps go straight into the view through the base show, at the
 * same max size.
 */
package com.evnoza.tattoos2.utilities;

import android.graphics.Bitmap;

import com.evnoza.utilities.ImageCache;

/** The article screen's downloader, for its full-width images. */
public class ArticleImageDownloader extends ImageDownloader {
	public ArticleImageDownloader(ImageCache cache, Bitmap placeholder, Bitmap error) {
		super(cache, placeholder, error);
	}
}
