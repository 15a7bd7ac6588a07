package com.facebook;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Facebook SDK 3's Request: a post needs an open session with its permissions, and is
 * kept in {@link #posted} instead of being sent; its callback runs on the main thread.
 */
public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	/** What was posted, as its parameters, in order. */
	public static final List<Bundle> posted = new ArrayList<Bundle>();

	private final Session session;
	private final Bundle parameters = new Bundle();
	private final Callback callback;

	private Request(Session session, Callback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		Request request = new Request(session, callback);
		request.parameters.putString("message", message);
		return request;
	}

	public static Request newUploadPhotoRequest(Session session, File image, Callback callback) throws FileNotFoundException {
		if (!image.isFile()) throw new FileNotFoundException(image.getPath());
		Request request = new Request(session, callback);
		request.parameters.putString("picture", image.getPath());
		return request;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				boolean ok = session != null && session.isOpened();
				if (ok) posted.add(parameters);
				if (callback != null) callback.onCompleted(new Response(ok ? null : "session not open"));
			}
		});
	}
}
