/*
 * Runs on the IntentService worker thread: each intent becomes one blocking HTTP GET to BASE_URL,
 * and only the status code decides the answer. The response body is never read, and any exception,
 * from a missing extra to a timeout, ends as FAILURE.
 */
package com.evnoza.services;

import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

/**
 * Adds or removes this device's GCM registration on the notification server. The ResultReceiver
 * under "callback" gets 1 when the server took it and 2 otherwise.
 */
public class ApiIntentService extends IntentService {
	/**
	 * Read once, when the class loads, from a system property, so it has to be set before first
	 * use; otherwise the built-in default applies.
	 */
	public static final String BASE_URL = System.getProperty("evnoza.notifications.url", "http://api.notifications.example/registrations.php");

	public static final String ACTION_ADD_NOTIFICATION_REGISTRATION = "com.evnoza.intent.action.ADD_NOTIFICATION_REGISTRATION";
	public static final String ACTION_REMOVE_NOTIFICATION_REGISTRATION = "com.evnoza.intent.action.REMOVE_NOTIFICATION_REGISTRATION";

	public static final int SUCCESS = 1;
	public static final int FAILURE = 2;

	public ApiIntentService() {
		super("ApiIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		String f;
		// Only these two actions do anything; any other intent returns here without answering the
		// callback.
		if (ACTION_ADD_NOTIFICATION_REGISTRATION.equals(action)) {
			f = "add";
		} else if (ACTION_REMOVE_NOTIFICATION_REGISTRATION.equals(action)) {
			f = "remove";
		} else {
			return;
		}
		ResultReceiver callback = intent.getParcelableExtra("callback");

		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are in milliseconds: 7 s to connect and 10 s of silence while reading.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		int result = FAILURE;
		try {
			// E.g. the add action with package p and id r gives BASE_URL?f=add&pn=p&rid=r, each
			// value URL-encoded; a missing extra makes encode throw, which the catch below turns
			// into FAILURE.
			String url = BASE_URL + "?f=" + f
					+ "&pn=" + URLEncoder.encode(intent.getStringExtra("packageName"), "UTF-8")
					+ "&rid=" + URLEncoder.encode(intent.getStringExtra("regId"), "UTF-8");
			HttpResponse response = http.execute(new HttpGet(new URI(url)));
			// Any status but 200, redirects included, leaves result at FAILURE.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = SUCCESS;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (callback != null) {
			callback.send(result, null);
		}
	}
}
