package com.tapjoy;

import android.content.Context;

/** Stand-in for the Tapjoy SDK: the connect call is taken and nothing is sent. */
public class TapjoyConnect {
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
	}
}
