/*
 * Runs the app's remote API calls off the main thread. Each incoming Intent names an action, and
 * onHandleIntent hands it to the one matching handler. That handler reads string extras, builds a
 * single HTTP request on BASE_URL with an "f" query parameter that picks the server function, and
 * executes it. The response body is parsed as JSON (the app URL call excepted), serialized again
 * and sent to the ResultReceiver stored under EXTRA_CALLBACK with code SUCCESS and key "response".
 * Caught failures go to the same receiver with code FAILURE and the keys "type" and "message".
 * Handlers share no state: every call creates its own client and request.
 */
package com.evnoza.tattoos2.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.evnoza.tattoos2.App;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService it queues started intents and handles them one at a time on a single worker
 * thread. The handlers can therefore block on the network, and two requests from this service
 * never run at the same time.
 */
public class TattoosApiIntentService extends IntentService {
	/**
	 * Read once when the class is loaded: the system property "tattoos2.api.url" replaces the
	 * built-in endpoint when set. Every handler appends its own "?f=..." directly after this
	 * value, so the value must not already carry a query part, or the request would contain two
	 * '?' characters.
	 */
	public static final String BASE_URL = System.getProperty("tattoos2.api.url", "http://api.tattoo-service.example/tattoos2_v4.php");

	/**
	 * Extras key for the ResultReceiver. Every handler reads it first; when it is absent the
	 * request is still made, but its outcome is not reported to anyone.
	 */
	public static final String EXTRA_CALLBACK = "com.evnoza.tattoos2.intent.extra.CALLBACK";

	/**
	 * onHandleIntent compares the intent action with these strings using equals. An intent whose
	 * action matches none of them is dropped silently and gets no callback.
	 */
	public static final String ACTION_APPURL = "com.evnoza.tattoos2.intent.action.APPURL";
	public static final String ACTION_SEND_CONTACT_US = "com.evnoza.tattoos2.intent.action.SEND_CONTACT_US";
	public static final String ACTION_GET_CATEGORIES = "com.evnoza.tattoos2.intent.action.GET_CATEGORIES";
	public static final String ACTION_SEARCH_NICKNAME = "com.evnoza.tattoos2.intent.action.SEARCH_NICKNAME";
	public static final String ACTION_GET_TATTOOS = "com.evnoza.tattoos2.intent.action.GET_TATTOOS";
	public static final String ACTION_GET_TATTOO = "com.evnoza.tattoos2.intent.action.GET_TATTOO";
	public static final String ACTION_GET_USER_TATTOOS = "com.evnoza.tattoos2.intent.action.GET_USER_TATTOOS";
	public static final String ACTION_GET_USER_TATTOO = "com.evnoza.tattoos2.intent.action.GET_USER_TATTOO";
	public static final String ACTION_ENTER_CURRENT_CONTEST = "com.evnoza.tattoos2.intent.action.ENTER_CURRENT_CONTEST";
	public static final String ACTION_DELETE_TATTOO = "com.evnoza.tattoos2.intent.action.DELETE_TATTOO";
	public static final String ACTION_GET_WINNERS = "com.evnoza.tattoos2.intent.action.GET_WINNERS";
	public static final String ACTION_GET_ARTICLES = "com.evnoza.tattoos2.intent.action.GET_ARTICLES";
	/**
	 * Served by the same handler as ACTION_GET_ARTICLES, which checks the action again to choose
	 * the server function.
	 */
	public static final String ACTION_GET_NEWS = "com.evnoza.tattoos2.intent.action.GET_NEWS";
	public static final String ACTION_GET_ARTICLE = "com.evnoza.tattoos2.intent.action.GET_ARTICLE";
	public static final String ACTION_GET_LOCATIONS = "com.evnoza.tattoos2.intent.action.GET_LOCATIONS";
	public static final String ACTION_GET_LOCATION = "com.evnoza.tattoos2.intent.action.GET_LOCATION";
	public static final String ACTION_ADD_LOCATION = "com.evnoza.tattoos2.intent.action.ADD_LOCATION";
	public static final String ACTION_SAVE_LOCATION_REVIEW = "com.evnoza.tattoos2.intent.action.SAVE_LOCATION_REVIEW";
	public static final String ACTION_LOCATION_RATE = "com.evnoza.tattoos2.intent.action.LOCATION_RATE";
	public static final String ACTION_SEND_LOCATION_FEEDBACK = "com.evnoza.tattoos2.intent.action.SEND_LOCATION_FEEDBACK";
	public static final String ACTION_TATTOO_RATE = "com.evnoza.tattoos2.intent.action.TATTOO_RATE";
	public static final String ACTION_TATTOO_FAV = "com.evnoza.tattoos2.intent.action.TATTOO_FAV";
	public static final String ACTION_REPORT_TATTOO_COMMENT = "com.evnoza.tattoos2.intent.action.REPORT_TATTOO_COMMENT";
	public static final String ACTION_ADD_TATTOO_COMMENT = "com.evnoza.tattoos2.intent.action.ADD_TATTOO_COMMENT";
	public static final String ACTION_GET_NEW_TATTOO_COMMENTS = "com.evnoza.tattoos2.intent.action.GET_NEW_TATTOO_COMMENTS";
	public static final String ACTION_ADD_USER_ACCOUNT = "com.evnoza.tattoos2.intent.action.ADD_USER_ACCOUNT";
	public static final String ACTION_SAVE_USER_ACCOUNT = "com.evnoza.tattoos2.intent.action.SAVE_USER_ACCOUNT";
	/**
	 * The string value ends in SAVE_USER_PREF while the constant's name ends in PREFS. Only the
	 * string is matched, so callers should pass the constant rather than retype the text.
	 */
	public static final String ACTION_SAVE_USER_PREFS = "com.evnoza.tattoos2.intent.action.SAVE_USER_PREF";
	public static final String ACTION_GET_USER_ACCOUNT = "com.evnoza.tattoos2.intent.action.GET_USER_ACCOUNT";

	/**
	 * Result codes given to ResultReceiver.send. A SUCCESS bundle holds "response"; a FAILURE
	 * bundle holds "type" and "message". Receivers must branch on the code, because the keys
	 * differ.
	 */
	public static final int SUCCESS = 1;
	public static final int FAILURE = 2;
	
	/**
	 * IntentService uses the name given here for its worker thread. The platform needs a public
	 * no-argument constructor to create the service.
	 */
	public TattoosApiIntentService() {
		super("TattoosApiIntentService");
	}

	/**
	 * Called once per started intent, in arrival order, on the IntentService worker thread. The
	 * handlers below may therefore block for up to their timeouts without touching the UI thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The action must not be null: the first equals call is made on it and would throw
		// NullPointerException before any handler runs. The order of the chain below does not
		// matter, because all action strings are distinct.
		final String action = intent.getAction();
		
		if (action.equals(ACTION_APPURL)) {
			onActionAppurl(intent);
		} else if (action.equals(ACTION_SEND_CONTACT_US)) {
			onActionSendContactUs(intent);
		} else if (action.equals(ACTION_GET_CATEGORIES)) {
			onActionGetCategories(intent);
		} else if (action.equals(ACTION_SEARCH_NICKNAME)) {
			onActionSearchNickname(intent);
		} else if (action.equals(ACTION_GET_TATTOOS)) {
			onActionGetTattoos(intent);
		} else if (action.equals(ACTION_GET_TATTOO)) {
			onActionGetTattoo(intent);
		} else if (action.equals(ACTION_GET_USER_TATTOOS)) {
			onActionGetUserTattoos(intent);
		} else if (action.equals(ACTION_GET_USER_TATTOO)) {
			onActionGetUserTattoo(intent);
		} else if (action.equals(ACTION_ENTER_CURRENT_CONTEST)) {
			onActionEnterCurrentContest(intent);
		} else if (action.equals(ACTION_DELETE_TATTOO)) {
			onActionDeleteTattoo(intent);
		} else if (action.equals(ACTION_GET_WINNERS)) {
			onActionGetWinners(intent);
		} else if (action.equals(ACTION_GET_ARTICLES) || action.equals(ACTION_GET_NEWS)) {
			onActionGetArticles(intent);
		} else if (action.equals(ACTION_GET_ARTICLE)) {
			onActionGetArticle(intent);
		} else if (action.equals(ACTION_GET_LOCATIONS)) {
			onActionGetLocations(intent);
		} else if (action.equals(ACTION_GET_LOCATION)) {
			onActionGetLocation(intent);
		} else if (action.equals(ACTION_ADD_LOCATION)) {
			onActionAddLocation(intent);
		} else if (action.equals(ACTION_SAVE_LOCATION_REVIEW)) {
			onActionSaveLocationReview(intent);
		} else if (action.equals(ACTION_LOCATION_RATE)) {
			onActionLocationRate(intent);
		} else if (action.equals(ACTION_SEND_LOCATION_FEEDBACK)) {
			onActionSendLocationFeedback(intent);
		} else if (action.equals(ACTION_TATTOO_RATE)) {
			onActionTattooRate(intent);
		} else if (action.equals(ACTION_TATTOO_FAV)) {
			onActionTattooFav(intent);
		} else if (action.equals(ACTION_REPORT_TATTOO_COMMENT)) {
			onActionReportTattooComment(intent);
		} else if (action.equals(ACTION_ADD_TATTOO_COMMENT)) {
			onActionAddTattooComment(intent);
		} else if (action.equals(ACTION_GET_NEW_TATTOO_COMMENTS)) {
			onActionGetNewTattooComments(intent);
		} else if (action.equals(ACTION_ADD_USER_ACCOUNT)) {
			onActionAddUserAccount(intent);
		} else if (action.equals(ACTION_SAVE_USER_ACCOUNT)) {
			onActionSaveUserAccount(intent);
		} else if (action.equals(ACTION_SAVE_USER_PREFS)) {
			onActionSaveUserPref(intent);
		} else if (action.equals(ACTION_GET_USER_ACCOUNT)) {
			onActionGetUserAccount(intent);
		}
	}

	/**
	 * Unlike every other handler, this one never parses the body as JSON. Any text the server
	 * returns is delivered as SUCCESS under "response", including an empty body or an error page.
	 */
	protected void onActionAppurl(Intent intent) {
		// getExtras returns null when the intent has no extras at all. Callers must therefore
		// always attach a bundle, normally the one holding the callback, or this line throws
		// before any request is made.
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		
		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		// Connection timeout is 7000 ms and socket read timeout is 10000 ms, so a silent server
		// ends the call after at most about 17 seconds. The timeout exceptions are IOException
		// subclasses and are reported by the IOException branch below.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();
		
		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=appurl");
		
			get.setURI(new URI(url.toString()));
			// The HTTP status code is not checked anywhere in this class. A 404 or 500 response
			// still counts as SUCCESS here, as long as a body can be read.
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", responseBody);
				// send calls the receiver's onReceiveResult on the Handler the receiver was
				// created with. Without a Handler, it runs directly on this worker thread.
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			// This branch catches HTTP protocol errors. It must come before the IOException catch:
			// ClientProtocolException extends IOException, and Java rejects a subclass catch
			// placed after its superclass.
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			// The "type" value is a fixed literal, not the runtime class. A socket timeout or an
			// unknown host therefore arrives as "IOException", and only "message" tells them
			// apart. "message" is null when the exception has no message.
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Sends a contact-form message as a GET request. email, subject and body must all be non-null:
	 * URLEncoder.encode throws NullPointerException on null, and no catch block below handles it.
	 * In that case no callback is ever sent.
	 */
	protected void onActionSendContactUs(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String email = intent.getStringExtra("email");
		String subject = intent.getStringExtra("subject");
		String body = intent.getStringExtra("body");
		
		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();
		
		try {
			// A fixed template with three placeholders. Each one is replaced below by its encoded
			// value, in the order e, s, b.
			String assetUrl = BASE_URL + "?f=contact&e=%e&s=%s&b=%b";
			
			// The one-argument encode uses the platform default charset. It turns spaces into '+'
			// and '%' into "%25", so "a b%c" becomes "a+b%25c" and an '&' in the address cannot
			// split the query.
			email = URLEncoder.encode(email);
			assetUrl = assetUrl.replace("%e", email);
			
			body = URLEncoder.encode(body);
			subject = URLEncoder.encode(subject);
			// replace is case-sensitive, and encoded text contains only uppercase hex escapes. An
			// escape such as "%B0" inside the subject therefore cannot match the lowercase "%b"
			// placeholder that is replaced next.
			assetUrl = assetUrl.replace("%s", subject);
			assetUrl = assetUrl.replace("%b", body);
		
			get.setURI(new URI(assetUrl));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			// Parsing as a JSONObject is what decides success. A body that is not a JSON object
			// raises JSONException and is reported as FAILURE, even when the request itself
			// succeeded.
			final JSONObject json = new JSONObject(responseBody);
			
			if (callback != null) {
				Bundle data = new Bundle();
				// The bundle carries json.toString(), the parsed object serialized again, not the
				// raw body. Whitespace and formatting from the server are therefore not kept.
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			// Reached only after the network call has finished, when the server's body could not
			// be parsed as a JSON object.
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Fetches the category list. The "lt" extra is sent as the "c" parameter.
	 */
	protected void onActionGetCategories(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String listType = intent.getStringExtra("lt");
		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();
		
		try {
			// listType is concatenated without encoding. A null extra becomes the text "null", so
			// "...&c=null" is sent. A value holding a space or other character illegal in a URI
			// makes new URI throw URISyntaxException, reported as FAILURE.
			String assetUrl = BASE_URL + "?f=categories&c=" + listType;
			
			get.setURI(new URI(assetUrl));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);
			
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Searches by nickname. Each of t, o and l is sent only when its extra is present. A missing
	 * extra leaves the key out of the query entirely, rather than sending it empty.
	 */
	protected void onActionSearchNickname(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String offset = intent.getStringExtra("o");
		String limit = intent.getStringExtra("l");
		String query = intent.getStringExtra("t");
		
		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();
		
		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=search_nickname");
			
			if (query != null) {
				// Only the search text is encoded. Offset and limit are appended as given, so they
				// must already be URI-legal, or new URI throws URISyntaxException.
				query = URLEncoder.encode(query);
				url.append("&t=");
				url.append(query);
			}
			
			if (offset != null) {
				url.append("&o=");
				url.append(offset);
			}
			
			if (limit != null) {
				url.append("&l=");
				url.append(limit);
			}
		
			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);
			
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Fetches a filtered tattoo list. Only lt is always sent; every other extra adds its parameter
	 * only when present. For example, lt "a", o "20" and l "10" with nothing else give
	 * "?f=tattoos&lt=a&o=20&l=10".
	 */
	protected void onActionGetTattoos(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String listType = intent.getStringExtra("lt");
		String offset = intent.getStringExtra("o");
		String limit = intent.getStringExtra("l");
		String categoryId = intent.getStringExtra("cid");
		String userId = intent.getStringExtra("uid");
		String query = intent.getStringExtra("t");
		String ids = intent.getStringExtra("ids");
		String month = intent.getStringExtra("month");
		String year = intent.getStringExtra("year");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=tattoos");
			url.append("&lt=");
			// Appended even when the extra is missing, in which case the server receives
			// "lt=null".
			url.append(listType);

			if (offset != null) {
				url.append("&o=");
				url.append(offset);
			}

			if (limit != null) {
				url.append("&l=");
				url.append(limit);
			}

			if (categoryId != null) {
				url.append("&cid=");
				url.append(categoryId);
			}

			if (userId != null) {
				url.append("&uid=");
				url.append(userId);
			}

			if (query != null) {
				// The two-argument encode declares UnsupportedEncodingException. That exception is
				// an IOException subclass, so it would arrive through the IOException branch.
				query = URLEncoder.encode(query, "UTF-8");

				url.append("&t=");
				url.append(query);
			}
			
			if (ids != null) {
				// ids is appended without encoding, so any separator it holds must be legal in a
				// URI query.
				url.append("&ids=");
				url.append(ids);
			}

			if (month != null) {
				// The extras are read as "month" and "year" but sent under the short keys m and y.
				url.append("&m=");
				url.append(month);
			}

			if (year != null) {
				url.append("&y=");
				url.append(year);
			}

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Fetches one tattoo together with the list context it was opened from. id, o and lt are
	 * always appended, so a missing one is sent as "null". cid, uid, t, ids, m and y use the same
	 * keys and optional rules as onActionGetTattoos.
	 */
	protected void onActionGetTattoo(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String tattooId = intent.getStringExtra("id");
		String offset = intent.getStringExtra("o");
		String listType = intent.getStringExtra("lt");
		String categoryId = intent.getStringExtra("cid");
		String userId = intent.getStringExtra("uid");
		String query = intent.getStringExtra("t");
		String ids = intent.getStringExtra("ids");
		String month = intent.getStringExtra("month");
		String year = intent.getStringExtra("year");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=tattoo");
			url.append("&id=");
			url.append(tattooId);

			url.append("&o=");
			url.append(offset);

			url.append("&lt=");
			url.append(listType);

			if (categoryId != null) {
				url.append("&cid=");
				url.append(categoryId);
			}

			if (userId != null) {
				url.append("&uid=");
				url.append(userId);
			}

			if (query != null) {
				// The query is the only UTF-8 encoded value here; the others are appended as
				// given.
				query = URLEncoder.encode(query, "UTF-8");

				url.append("&t=");
				url.append(query);
			}

			if (ids != null) {
				url.append("&ids=");
				url.append(ids);
			}

			if (month != null) {
				url.append("&m=");
				url.append(month);
			}

			if (year != null) {
				url.append("&y=");
				url.append(year);
			}

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Fetches the tattoos of one user. uid is always sent, as "null" if missing; o and l only when
	 * present.
	 */
	protected void onActionGetUserTattoos(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String userId = intent.getStringExtra("uid");
		String limit = intent.getStringExtra("l");
		String offset = intent.getStringExtra("o");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();
		
		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=user_tattoos");
			
			url.append("&uid=");
			url.append(userId);
			
			if (offset != null) {
				url.append("&o=");
				url.append(offset);
			}
			
			if (limit != null) {
				url.append("&l=");
				url.append(limit);
			}
		
			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);
			
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Fetches one tattoo in a user's context. uid and tid are always appended; the offset only
	 * when present. The tattoo id is read from the "tid" extra, not "id".
	 */
	protected void onActionGetUserTattoo(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String userId = intent.getStringExtra("uid");
		String tattooId = intent.getStringExtra("tid");
		String offset = intent.getStringExtra("o");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();
		
		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=user_tattoo");
			
			url.append("&uid=");
			url.append(userId);
			
			url.append("&tid=");
			url.append(tattooId);
			
			if (offset != null) {
				url.append("&o=");
				url.append(offset);
			}
		
			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);
			
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Enters a tattoo into the contest with a plain GET. Both the uid and the tid extra are
	 * appended raw on every call, so a missing one is sent as "null".
	 */
	protected void onActionEnterCurrentContest(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String userId = intent.getStringExtra("uid");
		String tattooId = intent.getStringExtra("tid");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=enter_current_contest");

			url.append("&uid=");
			url.append(userId);

			url.append("&tid=");
			url.append(tattooId);

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Deletes a tattoo through the "user_delete_tattoo" function. The request is built exactly
	 * like the contest entry: raw uid and tid, no encoding.
	 */
	protected void onActionDeleteTattoo(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String userId = intent.getStringExtra("uid");
		String tattooId = intent.getStringExtra("tid");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=user_delete_tattoo");

			url.append("&uid=");
			url.append(userId);

			url.append("&tid=");
			url.append(tattooId);

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Fetches winners. The category is read from the "c" extra and sent under the same key.
	 * Category, offset and limit are all optional.
	 */
	protected void onActionGetWinners(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String categoryId = intent.getStringExtra("c");
		String offset = intent.getStringExtra("o");
		String limit = intent.getStringExtra("l");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();
		
		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=winners");
			
			if (categoryId != null) {
				url.append("&c=");
				url.append(categoryId);
			}
			
			if (offset != null) {
				url.append("&o=");
				url.append(offset);
			}
			
			if (limit != null) {
				url.append("&l=");
				url.append(limit);
			}

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);
			
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Serves both ACTION_GET_ARTICLES and ACTION_GET_NEWS with optional paging through o and l.
	 */
	protected void onActionGetArticles(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String offset = intent.getStringExtra("o");
		String limit = intent.getStringExtra("l");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();
		
		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			// The action is checked again here because two actions route to this method.
			// ACTION_GET_NEWS gives "?f=news"; any other action, ACTION_GET_ARTICLES included,
			// gives "?f=articles".
			url.append(ACTION_GET_NEWS.equals(intent.getAction()) ? "?f=news" : "?f=articles");
			
			if (offset != null) {
				url.append("&o=");
				url.append(offset);
			}
			
			if (limit != null) {
				url.append("&l=");
				url.append(limit);
			}

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);
			
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Fetches a single article. The "id" extra is always appended raw, so a missing extra sends
	 * "id=null".
	 */
	protected void onActionGetArticle(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String articleId = intent.getStringExtra("id");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();
		
		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=article");
			
			url.append("&id=");
			url.append(articleId);
		
			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);
			
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Searches tattoo locations. Every extra is optional and adds its parameter only when present.
	 * Where the extra and the sent key differ: city goes out as c, state as s and term as t.
	 */
	protected void onActionGetLocations(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String city = intent.getStringExtra("city");
		String state = intent.getStringExtra("state");
		String zip = intent.getStringExtra("zip");
		String ids = intent.getStringExtra("lids");
		String lat = intent.getStringExtra("lat");
		String lng = intent.getStringExtra("lng");
		String term = intent.getStringExtra("term");
		String offset = intent.getStringExtra("o");
		String limit = intent.getStringExtra("l");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();
		
		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=locations");
			
			if (city != null) {
				// Free-text fields are encoded, so a city of "New York" is sent as "c=New+York".
				city = URLEncoder.encode(city);
				
				url.append("&c=");
				url.append(city);
			}
			
			if (state != null) {
				state = URLEncoder.encode(state);
				
				url.append("&s=");
				url.append(state);
			}
			
			if (zip != null) {
				zip = URLEncoder.encode(zip);
				
				url.append("&zip=");
				url.append(zip);
			}
			
			if (ids != null) {
				// lids, lat, lng, offset and limit are appended as given. They must already be
				// URI-legal, as plain numbers such as "-12.5" are, or new URI fails with
				// URISyntaxException.
				url.append("&lids=");
				url.append(ids);
			}
			
			if (lat != null) {
				url.append("&lat=");
				url.append(lat);
			}
			
			if (lng != null) {
				url.append("&lng=");
				url.append(lng);
			}
			
			if (term != null) {
				url.append("&t=");
				url.append(URLEncoder.encode(term));
			}

			if (offset != null) {
				url.append("&o=");
				url.append(offset);
			}

			if (limit != null) {
				url.append("&l=");
				url.append(limit);
			}

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);
			
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Fetches a single location by the "id" extra, appended raw and unconditionally.
	 */
	protected void onActionGetLocation(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String locationId = intent.getStringExtra("id");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();
		
		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=location");
			
			url.append("&id=");
			url.append(locationId);
		
			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);
			
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Submits a new location. name, street and zip are encoded unconditionally, so they are
	 * required: a null among them throws NullPointerException outside every catch block, and no
	 * callback is sent. The remaining text fields are optional and encoded only when present.
	 */
	protected void onActionAddLocation(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String userId = intent.getStringExtra("uid");
		String name = intent.getStringExtra("name");
		String street = intent.getStringExtra("street");
		String zip = intent.getStringExtra("zip");
		String city = intent.getStringExtra("city");
		String state = intent.getStringExtra("state");
		String lat = intent.getStringExtra("lat");
		String lng = intent.getStringExtra("lng");
		String phone = intent.getStringExtra("phone");
		String hours = intent.getStringExtra("hours");
		String site = intent.getStringExtra("site");
		String email = intent.getStringExtra("email");
		String info = intent.getStringExtra("info");
		String force = intent.getStringExtra("forceAdd");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=add_location");

			url.append("&uid=");
			// uid is the one value appended without encoding here.
			url.append(userId);

			url.append("&n=");
			url.append(URLEncoder.encode(name));

			url.append("&st=");
			url.append(URLEncoder.encode(street));

			url.append("&zip=");
			url.append(URLEncoder.encode(zip));
			
			if (phone != null) {
				url.append("&p=");
				url.append(URLEncoder.encode(phone));
			}
			
			if (hours != null) {
				url.append("&h=");
				url.append(URLEncoder.encode(hours));
			}
			
			if (site != null) {
				url.append("&site=");
				url.append(URLEncoder.encode(site));
			}
			
			if (email != null) {
				url.append("&e=");
				url.append(URLEncoder.encode(email));
			}
			
			if (info != null) {
				url.append("&i=");
				url.append(URLEncoder.encode(info));
			}
			
			if (force != null) {
				// The "forceAdd" extra is passed through under the key fa and encoded like the
				// other optional fields.
				url.append("&fa=");
				url.append(URLEncoder.encode(force));
			}
			
			// the address details are only sent when all of them are known
			if (city != null && state != null && lat != null && lng != null) {
				// For example, city and state given but lng missing sends none of c, s, lat or
				// lng.
				url.append("&c=");
				url.append(URLEncoder.encode(city));
				
				url.append("&s=");
				url.append(URLEncoder.encode(state));
				
				url.append("&lat=");
				url.append(URLEncoder.encode(lat));
				
				url.append("&lng=");
				url.append(URLEncoder.encode(lng));
			}

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Saves a review of a location. nickname and body are required, since they are encoded
	 * unconditionally; the title is optional. The location id comes from the "idlocation" extra
	 * and is sent as id.
	 */
	protected void onActionSaveLocationReview(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String locationId = intent.getStringExtra("idlocation");
		String userName = intent.getStringExtra("nickname");
		String title = intent.getStringExtra("title");
		String body = intent.getStringExtra("body");
		String userId = intent.getStringExtra("uid");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=review_location");

			url.append("&id=");
			url.append(locationId);

			url.append("&n=");
			url.append(URLEncoder.encode(userName));

			url.append("&b=");
			url.append(URLEncoder.encode(body));

			url.append("&uid=");
			// uid is appended raw after the encoded fields. It is sent as "null" when the extra is
			// missing.
			url.append(userId);

			if (title != null) {
				url.append("&t=");
				url.append(URLEncoder.encode(title));
			}

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Rates a location. The id, the new rating "r" and the previous rating "or" are always
	 * appended raw, so a first rating without an "or" extra sends "or=null".
	 */
	protected void onActionLocationRate(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String locationId = intent.getStringExtra("id");
		String rating = intent.getStringExtra("r");
		String oldRating = intent.getStringExtra("or");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=rate_location");

			url.append("&id=");
			url.append(locationId);

			url.append("&r=");
			url.append(rating);

			url.append("&or=");
			url.append(oldRating);

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			if (callback != null) {
				// The failure bundle is built only when a callback exists. Either way, nothing is
				// reported when the callback is null.
				Bundle data = new Bundle();
				data.putString("type", "URISyntaxException");
				data.putString("message", e.getMessage());
				if (callback != null) {
					callback.send(FAILURE, data);
				}
			}
		} catch (ClientProtocolException e) {
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("type", "ClientProtocolException");
				data.putString("message", e.getMessage());
				if (callback != null) {
					callback.send(FAILURE, data);
				}
			}
		} catch (IOException e) {
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("type", "IOException");
				data.putString("message", e.getMessage());
				if (callback != null) {
					callback.send(FAILURE, data);
				}
			}
		} catch (JSONException e) {
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("type", "JSONException");
				data.putString("message", e.getMessage());
				if (callback != null) {
					callback.send(FAILURE, data);
				}
			}
		}
	}

	/**
	 * Sends feedback about a location. Body is required because it is encoded unconditionally; the
	 * e-mail is optional. The location id comes from the "idlocation" extra.
	 */
	protected void onActionSendLocationFeedback(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String locationId = intent.getStringExtra("idlocation");
		String userId = intent.getStringExtra("uid");
		String body = intent.getStringExtra("body");
		String email = intent.getStringExtra("email");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=feedback");
			
			url.append("&t=");
			// A fixed integer written by append(int) as the digit "2"; it is the same on every
			// feedback request from this method.
			url.append(2);
			
			url.append("&id=");
			url.append(locationId);
			
			url.append("&uid=");
			url.append(userId);
			
			url.append("&b=");
			url.append(URLEncoder.encode(body));
			
			if (email != null) {
				url.append("&e=");
				url.append(URLEncoder.encode(email));
			}

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Rates a tattoo through the "urate" function. The parameters match onActionLocationRate: id,
	 * r and or are always appended raw.
	 */
	protected void onActionTattooRate(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String tattooId = intent.getStringExtra("id");
		String rating = intent.getStringExtra("r");
		String oldRating = intent.getStringExtra("or");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=urate");

			url.append("&id=");
			url.append(tattooId);

			url.append("&r=");
			url.append(rating);

			url.append("&or=");
			url.append(oldRating);

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			if (callback != null) {
				// As in onActionLocationRate, no failure bundle is built or sent without a
				// callback.
				Bundle data = new Bundle();
				data.putString("type", "URISyntaxException");
				data.putString("message", e.getMessage());
				if (callback != null) {
					callback.send(FAILURE, data);
				}
			}
		} catch (ClientProtocolException e) {
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("type", "ClientProtocolException");
				data.putString("message", e.getMessage());
				if (callback != null) {
					callback.send(FAILURE, data);
				}
			}
		} catch (IOException e) {
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("type", "IOException");
				data.putString("message", e.getMessage());
				if (callback != null) {
					callback.send(FAILURE, data);
				}
			}
		} catch (JSONException e) {
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("type", "JSONException");
				data.putString("message", e.getMessage());
				if (callback != null) {
					callback.send(FAILURE, data);
				}
			}
		}
	}

	/**
	 * Changes a tattoo's favourite state through "ufav". The "act" extra is appended raw, so it
	 * must be URI-legal; a missing extra sends "act=null".
	 */
	protected void onActionTattooFav(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String tattooId = intent.getStringExtra("id");
		String act = intent.getStringExtra("act");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=ufav");

			url.append("&id=");
			url.append(tattooId);

			url.append("&act=");
			url.append(act);

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Reports a tattoo comment. The text comes from the "message" extra and is sent as b, so that
	 * extra is required.
	 */
	protected void onActionReportTattooComment(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String body = intent.getStringExtra("message");
		String email = intent.getStringExtra("email");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=report_tattoo_comment");

			url.append("&id=");
			// The id sent here is read from App.Settings.getUserId() at request time, not from the
			// intent. Whatever it holds when this runs is what the server receives.
			url.append(App.Settings.getUserId());

			body = URLEncoder.encode(body);
			url.append("&b=");
			url.append(body);

			// The e-mail is optional: without one the address carries null.
			if (email != null) {
				email = URLEncoder.encode(email);
			}
			url.append("&e=");
			url.append(email);

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Posts a comment on a tattoo as a GET request. tid comes from the intent; uid comes from
	 * App.Settings.getUserId() when the request is built.
	 */
	protected void onActionAddTattooComment(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String tattooId = intent.getStringExtra("tid");
		String comment = intent.getStringExtra("comment");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=add_tattoo_commnet");

			url.append("&uid=");
			url.append(App.Settings.getUserId());

			url.append("&tid=");
			url.append(tattooId);

			// The comment is required: encoding a null throws NullPointerException, which no
			// branch below catches.
			comment = URLEncoder.encode(comment);
			url.append("&b=");
			url.append(comment);

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Fetches new comments for the current user. Besides the callback, no extras are read: the uid
	 * comes from App.Settings.getUserId().
	 */
	protected void onActionGetNewTattooComments(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=get_new_tattoo_comments");

			url.append("&uid=");
			url.append(App.Settings.getUserId());

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			// This is the only handler that expects a JSON array. A body of "[]" is delivered as
			// "[]", while a JSON object body fails with JSONException and FAILURE.
			final JSONArray json = new JSONArray(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Creates a user account with a POST request. email and nickname are required, since they are
	 * encoded unconditionally; every other extra is optional. The extra names map to shorter keys:
	 * messaging to m, personalgcm to pgcm, mytatgcm to tatgcm and mycommentsgcm to comgcm.
	 */
	protected void onActionAddUserAccount(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String userName = intent.getStringExtra("nickname");
		String email = intent.getStringExtra("email");
		String notificationChannel = intent.getStringExtra("gcm");
		String password = intent.getStringExtra("pw");
		String messaging = intent.getStringExtra("messaging");

		String personalNotificationChannel = intent.getStringExtra("personalgcm");
		String tattooNotificationChannel = intent.getStringExtra("mytatgcm");
		String commentNotificationChannel = intent.getStringExtra("mycommentsgcm");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpPost post = new HttpPost();
		// Passwords go in the request body, not in the address.
		StringBuilder form = new StringBuilder();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=add_user");
			
			url.append("&e=");
			url.append(URLEncoder.encode(email));
			
			url.append("&n=");
			url.append(URLEncoder.encode(userName));
			
			if (notificationChannel != null) {
				// Notification values are appended without encoding, so they must already be
				// URI-legal.
				url.append("&gcm=");
				url.append(notificationChannel);
			}
			
			if (password != null) {
				form.append("&p=");
				// The password is encoded before going into the body. For example, "p&w 1" gives
				// the form "&p=p%26w+1"; the leading '&' only adds an empty first pair.
				form.append(URLEncoder.encode(password));
			}
			
			if (messaging != null) {
				url.append("&m=");
				url.append(messaging);
			}
			
			if (personalNotificationChannel != null) {
				url.append("&pgcm=");
				url.append(personalNotificationChannel);
			}
			
			if (tattooNotificationChannel != null) {
				url.append("&tatgcm=");
				url.append(tattooNotificationChannel);
			}
			
			if (commentNotificationChannel != null) {
				url.append("&comgcm=");
				url.append(commentNotificationChannel);
			}
		
			// Without a password the form is empty, so the request is sent with an empty body and
			// all data in the query string.
			post.setEntity(new StringEntity(form.toString()));
			// The form-encoded header tells the server to read p as a form field.
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(post);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);
			
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Updates an existing account with a POST request. uid and the old password "opw" are always
	 * sent. Unlike onActionAddUserAccount, email and nickname are optional here, and a missing one
	 * is simply left out.
	 */
	protected void onActionSaveUserAccount(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String userId = intent.getStringExtra("uid");
		String oldPassword = intent.getStringExtra("opw");
		
		String userName = intent.getStringExtra("nickname");
		String email = intent.getStringExtra("email");
		String notificationChannel = intent.getStringExtra("gcm");
		String password = intent.getStringExtra("pw");
		String messaging = intent.getStringExtra("messaging");
		String personalNotificationChannel = intent.getStringExtra("personalgcm");
		String tattooNotificationChannel = intent.getStringExtra("mytatgcm");
		String commentNotificationChannel = intent.getStringExtra("mycommentsgcm");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpPost post = new HttpPost();
		// Passwords go in the request body, not in the address.
		StringBuilder form = new StringBuilder();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=update_user");
			
			url.append("&id=");
			url.append(userId);
			
			form.append("&opw=");
			// The old password is encoded unconditionally, so it is required. A null throws
			// NullPointerException outside the catch blocks, before any request is made.
			form.append(URLEncoder.encode(oldPassword));
			
			if (email != null) {
				url.append("&e=");
				url.append(URLEncoder.encode(email));
			}
			
			if (userName != null) {
				url.append("&n=");
				url.append(URLEncoder.encode(userName));
			}
			
			if (notificationChannel != null) {
				url.append("&gcm=");
				url.append(notificationChannel);
			}
			
			if (password != null) {
				// The new password follows the old one in the same body. For example, opw "a" and
				// pw "b c" give the form "&opw=a&p=b+c".
				form.append("&p=");
				form.append(URLEncoder.encode(password));
			}
			
			if (messaging != null) {
				url.append("&m=");
				url.append(messaging);
			}
			
			if (personalNotificationChannel != null) {
				url.append("&pgcm=");
				url.append(personalNotificationChannel);
			}
			
			if (tattooNotificationChannel != null) {
				url.append("&tatgcm=");
				url.append(tattooNotificationChannel);
			}
			
			if (commentNotificationChannel != null) {
				url.append("&comgcm=");
				url.append(commentNotificationChannel);
			}

			post.setEntity(new StringEntity(form.toString()));
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(post);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Saves only the notification and messaging preferences, with a GET request. uid is always
	 * sent as id; the other values are optional and none are encoded.
	 */
	protected void onActionSaveUserPref(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String userId = intent.getStringExtra("uid");

		String notificationChannel = intent.getStringExtra("gcm");
		String messaging = intent.getStringExtra("messaging");

		String personalNotificationChannel = intent.getStringExtra("personalgcm");
		String tattooNotificationChannel = intent.getStringExtra("mytatgcm");
		String commentNotificationChannel = intent.getStringExtra("mycommentsgcm");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet();

		try {
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=update_user_msg_opt_new");
			
			url.append("&id=");
			url.append(userId);
			
			if (notificationChannel != null) {
				url.append("&gcm=");
				url.append(notificationChannel);
			}
			
			if (messaging != null) {
				url.append("&m=");
				url.append(messaging);
			}
			
			if (personalNotificationChannel != null) {
				url.append("&pgcm=");
				url.append(personalNotificationChannel);
			}
			
			if (tattooNotificationChannel != null) {
				url.append("&tatgcm=");
				url.append(tattooNotificationChannel);
			}
			
			if (commentNotificationChannel != null) {
				url.append("&comgcm=");
				url.append(commentNotificationChannel);
			}

			get.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(get);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);

			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}

	/**
	 * Looks up account details with a POST request. The "a" extra is sent in the query as id, and
	 * the "k" extra is sent in the body as k.
	 */
	protected void onActionGetUserAccount(Intent intent) {
		ResultReceiver callback = intent.getExtras().getParcelable(EXTRA_CALLBACK);
		String account = intent.getStringExtra("a");
		String key = intent.getStringExtra("k");

		// create an http client so we can read the resource.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient http = new DefaultHttpClient(httpParameters);
		HttpPost post = new HttpPost();
		// Passwords go in the request body, not in the address.
		StringBuilder form = new StringBuilder();
		
		try {
			// Both values are encoded first, inside the try block, so a missing "a" or "k" extra
			// throws NullPointerException before any request. That exception escapes every catch
			// below.
			account = URLEncoder.encode(account);
			key = URLEncoder.encode(key);
		
			StringBuilder url = new StringBuilder(BASE_URL);
			url.append("?f=user_info");
			url.append("&id=");
			url.append(account);
			form.append("&k=");
			form.append(key);
			
			post.setEntity(new StringEntity(form.toString()));
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setURI(new URI(url.toString()));
			HttpResponse response = http.execute(post);
			HttpEntity entity = response.getEntity();
			final String responseBody = EntityUtils.toString(entity);
			final JSONObject json = new JSONObject(responseBody);
			
			if (callback != null) {
				Bundle data = new Bundle();
				data.putString("response", json.toString());
				callback.send(SUCCESS, data);
			}
		} catch (URISyntaxException e) {
			Bundle data = new Bundle();
			data.putString("type", "URISyntaxException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (ClientProtocolException e) {
			Bundle data = new Bundle();
			data.putString("type", "ClientProtocolException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (IOException e) {
			Bundle data = new Bundle();
			data.putString("type", "IOException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		} catch (JSONException e) {
			Bundle data = new Bundle();
			data.putString("type", "JSONException");
			data.putString("message", e.getMessage());
			if (callback != null) {
				callback.send(FAILURE, data);
			}
		}
	}
}
