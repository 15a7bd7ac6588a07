/*
 * Two tiers keyed by URL: reads try memory, then the disk folder, and a disk hit is copied into
 * memory; writes go to both. initDiskCache must run before writes can reach disk.
 */
package com.evnoza.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/** Bitmaps by URL: in memory, and in a disk cache under the app's cache directory. */
public class ImageCache {
	private final LruCache<String, Bitmap> memory;
	private final File diskDir;

	public ImageCache(Context context) {
		// The budget is in KB, one eighth of the heap limit: a 64 MB heap gives 8192 KB, about
		// nine 480x480 ARGB_8888 bitmaps of 900 KB each.
		int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		memory = new LruCache<String, Bitmap>(kb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
		diskDir = new File(context.getCacheDir(), "images");
	}

	public void initDiskCache() {
		diskDir.mkdirs();
	}

	/** The bitmap kept for the URL, from memory or disk, or null. */
	public Bitmap getBitmapFromCache(String url) {
		if (url == null) return null;
		Bitmap bitmap = memory.get(url);
		if (bitmap == null) {
			File file = fileFor(url);
			if (file.isFile() && (bitmap = BitmapFactory.decodeFile(file.getPath())) != null) {
				memory.put(url, bitmap);
			}
		}
		return bitmap;
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		memory.put(url, bitmap);
		try {
			// Without the folder this open throws, which is only printed, and the memory copy
			// stays.
			FileOutputStream out = new FileOutputStream(fileFor(url));
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private File fileFor(String url) {
		// The name joins the URL's hash in hex with its length.
		return new File(diskDir, Integer.toHexString(url.hashCode()) + "_" + url.length());
	}
}
