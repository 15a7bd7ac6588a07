package com.evnoza.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evnoza.services.AlarmService;

/**
 * Receiver that starts AlarmService when the alarm goes off.
 */
public class AlarmReceiver extends BroadcastReceiver  {
    /**
     * Fired by the repeating alarm that AlarmService.setAlarm registers; only hands the work to
     * AlarmService.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	
        // Launch the alarm service
        Intent msgIntent = new Intent(context, AlarmService.class);
        context.startService(msgIntent);
    }
}
