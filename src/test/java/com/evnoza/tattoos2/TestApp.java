/*
 * Prepares the host before App.onCreate runs, and runs again for each test's app. The server
 * object lives in a static field and is created only once, on the first start, but it is reset on
 * every start so each test begins from the server's initial data. Every setup step comes before
 * super.onCreate so that App's own start-up already sees the signature, the permissions, the
 * mounted storage and the media provider.
 */
package com.evnoza.tattoos2;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.provider.MediaStore;

import stubs.ApiServer;

/**
 * The app as the tests run it: the host's part first (a signed package, as every installed app
 * is, with its manifest permissions granted, the device's storage mounted and its media provider;
 * the replacement server on 127.0.0.1 with the app's server settings pointed at it), then App
 * itself.
 */
public class TestApp extends App {
	/**
	 * Static and public so tests can change its data (articles, news, tattoos, failing) between
	 * their steps.
	 */
	public static ApiServer server;

	@Override
	public void onCreate() {
		try {
			if (server == null) {
				server = new ApiServer(0);
				server.useFromApp();
			}
			// Runs on every start, including the first, so edits an earlier test made to the
			// shared server don't carry over.
			server.reset();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
		info.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		// The manifest's permissions are granted at install, as for every app below SDK 23.
		shadowOf(this).grantPermissions(info.requestedPermissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under MediaStore.AUTHORITY so the app's media calls reach HostMediaProvider.
		Robolectric.buildContentProvider(HostMediaProvider.class).create(MediaStore.AUTHORITY);
		super.onCreate();
	}
}
