/*
 * readAll copies a stream into memory in 8 KB chunks and leaves it open; asString decodes that as
 * UTF-8 and always closes the stream, even when reading fails.
 */
package com.evnoza.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
	private StreamUtils() {
	}

	/** Reads the stream to its end as UTF-8 text and closes it. */
	public static String asString(InputStream in) throws IOException {
		try {
			return new String(readAll(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	/** Reads the stream to its end. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
