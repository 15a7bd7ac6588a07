/*
 * Serves the "media" authority in tests by remembering scanned files in a list. call registers a
 * path and returns an images content URI whose id is that file's index; openFile turns the id back
 * into the file and opens it in the requested mode. query, getType, insert, delete and update all
 * answer null or zero, so nothing else is served. Each provider instance has its own list, so a
 * URI resolves only on the instance that made it.
 */
package com.evnoza.tattoos2;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

/**
 * The device's media provider (authority "media"), which Robolectric doesn't give: a file that is
 * scanned gets a content URI, through which the camera then writes its photo into that file.
 */
public class HostMediaProvider extends ContentProvider {
	/**
	 * A file's index here is the id in its URI; entries are only appended, never removed, so ids
	 * stay valid. Scanning the same path twice gives two ids for one file.
	 */
	private final List<File> files = new ArrayList<File>();

	/** MediaStore.scanFile: the file's path in, its content URI out. */
	@Override
	public Bundle call(String method, String path, Bundle extras) {
		files.add(new File(path));
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// An id that was never handed out makes get throw rather than raise FileNotFoundException.
		return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
