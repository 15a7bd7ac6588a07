/*
 * download first records in wanted which URL the view now wants, then serves a cache hit at once
 * or sets the placeholder and fetches on AsyncTask's thread pool. onPostExecute caches a
 * successful fetch even when no view still wants it, and show is the one place a result reaches a
 * view, which subclasses override.
 */
package com.evnoza.tattoos2.utilities;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.evnoza.tattoos2.App;
import com.evnoza.utilities.ImageCache;
import com.evnoza.utilities.StreamUtils;

/**
 * Loads images by URL into ImageViews off the main thread, scaled down to the max image size set
 * before it was made, and keeps them in the cache. The placeholder shows meanwhile, the error
 * bitmap on failure; a view rebound to another URL keeps only its latest image.
 */
public class ImageDownloader {
	private final ImageCache cache;
	private final Bitmap placeholder;
	private final Bitmap error;
	private final int maxSize;
	/**
	 * Weak keys let views that are gone drop out; it is written in download and read in
	 * onPostExecute on the main thread.
	 */
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	public ImageDownloader(ImageCache cache, Bitmap placeholder, Bitmap error) {
		this.cache = cache;
		this.placeholder = placeholder;
		this.error = error;
		// Read once, so a later settings change only affects downloaders made afterwards.
		this.maxSize = App.Settings.getMaxImageSize();
	}

	public void download(final String url, final ImageView view) {
		wanted.put(view, url);
		Bitmap cached = cache.getBitmapFromCache(url);
		if (cached != null) {
			show(view, cached);
			return;
		}
		view.setImageBitmap(placeholder);
		// A null URL can't be fetched, so the error image replaces the placeholder at once.
		if (url == null) {
			show(view, error);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return fetch(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) cache.addBitmapToCache(url, bitmap);
				// A view rebound meanwhile wants another URL, so this result is skipped for it but
				// stays cached.
				if (url.equals(wanted.get(view))) show(view, bitmap != null ? bitmap : error);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Shows the final image; the tattoo viewer also fits it to the view. */
	protected void show(ImageView view, Bitmap bitmap) {
		view.setImageBitmap(bitmap);
	}

	private Bitmap fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(7000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream in = connection.getInputStream();
			byte[] data;
			try {
				data = StreamUtils.readAll(in);
			} finally {
				in.close();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = 1;
			// Doubles while the next halving keeps the longer side at or above maxSize: 2000x1500
			// with maxSize 480 gives inSampleSize 4, about 500x375, and maxSize 0 or less never
			// scales. Bytes that aren't an image leave no bounds, so the loop stops at once and
			// the decode below returns null.
			while (maxSize > 0 && Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			return null;
		}
	}
}
