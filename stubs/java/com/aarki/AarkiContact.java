package com.aarki;

import android.content.Context;

/** Stand-in for the Aarki SDK: the registration call is taken and nothing is sent. */
public class AarkiContact {
	public static void registerApp(Context context, String key, String tag) {
	}
}
