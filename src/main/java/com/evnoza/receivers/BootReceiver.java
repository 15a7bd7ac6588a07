/*
 * On any broadcast it receives, asks AlarmService to schedule its repeating alarm, which is
 * skipped if already pending.
 */
package com.evnoza.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evnoza.services.AlarmService;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmService.setAlarm(context);
	}
}
