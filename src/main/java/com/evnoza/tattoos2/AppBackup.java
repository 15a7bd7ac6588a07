package com.evnoza.tattoos2;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

/**
 * Backs up only the "settings" preferences file, the one AppSettings uses. The default shared
 * preferences are not included.
 */
public class AppBackup extends BackupAgentHelper {

	@Override
    public void onCreate() {
        super.onCreate();
        
        // A preference backup agent has a constructor that takes the name of the application's preferences file.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "settings");
        
        // Add the helper to perform the backup operation for shared preferences
        super.addHelper("settings", helper);
    }
	
	/**
	 * dataChanged only schedules a backup, and the system decides when it runs.
	 */
	public static void requestBackup(Context c) {
		BackupManager bm = new BackupManager(c);
		bm.dataChanged();
	}
}
