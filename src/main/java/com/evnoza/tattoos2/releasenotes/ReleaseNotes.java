/*
 * Fetches the release-note text for this app's package over HTTP and shows it in a dialog.
 * showReleaseNotes builds the dialog and then runs getReleaseNotes on a background thread through
 * an AsyncTask. onPostExecute runs on the UI thread, sets the message, and shows the dialog only
 * when the fetch did not fall back to the error text. getReleaseNotes returns the JSON "notes"
 * string, or that fixed error message on any failure.
 */
package com.evnoza.tattoos2.releasenotes;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseNotes {
	
	private Context mContext;
	
	public ReleaseNotes(Context context) {
		mContext = context;
	}
	
	public static void showReleaseNotes(final Context context) {
		final AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle("What's New?")
		.setMessage("Retrieving Release Notes...")
		.setPositiveButton(android.R.string.ok, null)
		.create();
		
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return getReleaseNotes(context.getPackageName());
			}
			
			@Override
			protected void onPostExecute(String result){
				dialog.setMessage(result);
				// The dialog appears only when the result differs from the fallback text set in
				// getReleaseNotes, so a failed fetch shows nothing.
				if(!result.equals("Error - Could not retrieve release notes at this time")){
					dialog.show();
				}
			}
		}.execute();
	}
	
	public static String getReleaseNotes(String packageName) {
		String retNotes = "Error - Could not retrieve release notes at this time";
		InputStream content = null;
		DefaultHttpClient client = new DefaultHttpClient();
		// The base address can be overridden with the system property "tattoos2.releasenotes.url";
		// the package name is appended as the last query value.
		HttpGet get = new HttpGet(System.getProperty("tattoos2.releasenotes.url", "http://api.releases.example/global.php?func=getReleaseNotes&pckname=") + packageName);
		HttpResponse response;
		String body;
		try {
			response = client.execute(get);
			StatusLine status = response.getStatusLine();
			if(status.getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = response.getEntity();
				content = entity.getContent();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	            byte[] buffer = new byte[512];
	            int sz;
	            // Copies the body 512 bytes at a time until read returns -1 at end of stream.
	            while((sz = content.read(buffer)) != -1) {
	                bytes.write(buffer,0,sz);
	            }
	            // The bytes are decoded with the platform default charset.
	            body = new String(bytes.toByteArray());
	            try {
					JSONObject jObj = new JSONObject(body);
					// A body without a "notes" string throws JSONException, which is logged, and
					// the error text is returned.
					retNotes = jObj.getString("notes");
				} catch (JSONException e) {
					Log.i("PP ERROR1", e.getMessage());
				}
			} else {
				// A non-200 status is turned into an IOException, so it is handled by the catch
				// below and the error text is kept.
				throw new IOException("Invalid response from server: " + status.toString());
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e("PP ERROR2", e.getMessage());
		} catch (IOException e) {
			Log.e("PP ERROR3", e.getMessage());
		} finally {
			try {
				if (content != null) {
					content.close();
				}
			} catch (IOException e) {
			}
			// The connection manager is shut down on every path, including failures.
			client.getConnectionManager().shutdown();
		}
  		
		
		return retNotes;
	}
}
