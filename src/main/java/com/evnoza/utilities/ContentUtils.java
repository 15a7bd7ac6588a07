/*
 * Helpers over the content resolver: getType looks up a MIME type, and copyUriToFile copies a
 * content Uri into app-specific external storage under a name built from the current time.
 */
package com.evnoza.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

public final class ContentUtils {
	private ContentUtils() {
	}

	/** The content's MIME type, or null when the resolver doesn't know it. */
	public static String getType(Context context, Uri uri) {
		return context.getContentResolver().getType(uri);
	}

	/**
	 * Copies the content into a new file in folder under getExternalFilesDir(null) and returns
	 * the file's path relative to that directory.
	 */
	public static Uri copyUriToFile(Context context, Uri source, String folder, String mimeType) {
		// The MIME type picks the extension, so image/png gives png; a null or unknown type falls
		// back to jpg.
		String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		String name = System.currentTimeMillis() + "." + (extension == null ? "jpg" : extension);
		File dir = new File(context.getExternalFilesDir(null), folder);
		dir.mkdirs();
		try {
			InputStream in = context.getContentResolver().openInputStream(source);
			OutputStream out = new FileOutputStream(new File(dir, name));
			try {
				out.write(StreamUtils.readAll(in));
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The Uri holds only a path, relative to getExternalFilesDir(null) and with no scheme; it
		// is returned whether or not the copy succeeded.
		return new Uri.Builder().path(folder + "/" + name).build();
	}
}
