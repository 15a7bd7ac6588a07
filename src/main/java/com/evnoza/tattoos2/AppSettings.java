/*
 * Typed getters and setters over the private "settings" preferences file, the same file App also
 * reads directly. Each getter supplies its own default when a key is missing, and each setter
 * writes one key through save. Several toggles come in pairs under different keys: an allow flag
 * that this class reads and a hyphenated enabled flag that it only writes.
 */
package com.evnoza.tattoos2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Lint is silenced because the editors created in each setter are finished inside save rather than
 * where edit() is called.
 */
@SuppressLint("CommitPrefEdits")
public final class AppSettings {
	public static final String SHARED_PREFS_NAME = "settings";

	private SharedPreferences preferences;

	/**
	 * The class is final, so only code in this package can construct it.
	 */
	protected AppSettings(Context applicationContext) {
		this.preferences = applicationContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public boolean isPopUpSupressed() {
		return preferences.getBoolean("PopUp Supressed", false);
	}

	public void setPopUpSupressed(boolean isSupressed) {
		save(preferences.edit().putBoolean("PopUp Supressed", isSupressed));
	}

	public int getStartCount() {
		// Default of 1 means the first launch, which increments before saving, stores 2.
		return preferences.getInt("Start Count", 1);
	}

	public void setStartCount(int startCount) {
		save(preferences.edit().putInt("Start Count", startCount));
	}

	public String getAppUrl() {
		// Default matches the initial value of App.url.
		return preferences.getString("App URL", "http://links.example/app");
	}

	public void setAppUrl(String appUrl) {
		save(preferences.edit().putString("App URL", appUrl));
	}
	
	public boolean isFirstRun() {
		return preferences.getBoolean("isFirstRun", true);
	}

	public void setFirstRun(boolean isFirstRun) {
		save(preferences.edit().putBoolean("isFirstRun", isFirstRun));
	}

	public int getVersionCode() {
		return preferences.getInt("versionCode", 0);
	}
	
	public void setVersionCode(int versionCode) {
		save(preferences.edit().putInt("versionCode", versionCode));
	}

	public boolean allowNotifications() {
		return preferences.getBoolean("allowNotifications", true);
	}

	public void setAllowNotifications(boolean value) {
		save(preferences.edit().putBoolean("allowNotifications", value));
	}

	public void setNotificationsEnabled(boolean value) {
		save(preferences.edit().putBoolean("notifications-enabled", value));
	}

	public boolean allowUserNotifications() {
		return preferences.getBoolean("allowUserNotifications", true);
	}

	public void setAllowUserNotifications(boolean value) {
		save(preferences.edit().putBoolean("allowUserNotifications", value));
	}

	public void setUserNotificationsEnabled(boolean value) {
		save(preferences.edit().putBoolean("user-notifications-enabled", value));
	}

	public boolean allowMyTatNotifications() {
		return preferences.getBoolean("allowMyTatNotifications", true);
	}

	public void setAllowMyTatNotifications(boolean value) {
		save(preferences.edit().putBoolean("allowMyTatNotifications", value));
	}

	public void setMyTatNotificationsEnabled(boolean value) {
		save(preferences.edit().putBoolean("mytat-notifications-enabled", value));
	}

	public boolean allowThreadNotifications() {
		return preferences.getBoolean("allowThreadNotifications", true);
	}

	public void setAllowThreadNotifications(boolean value) {
		save(preferences.edit().putBoolean("allowThreadNotifications", value));
	}

	public void setThreadNotificationsEnabled(boolean value) {
		save(preferences.edit().putBoolean("thread-notifications-enabled", value));
	}

	public boolean allowEmailNotifications() {
		return preferences.getBoolean("allowEmailNotifications", true);
	}

	public void setAllowEmailNotifications(boolean value) {
		save(preferences.edit().putBoolean("allowEmailNotifications", value));
	}

	public void setEmailNotificationsEnabled(boolean value) {
		save(preferences.edit().putBoolean("email-notifications-enabled", value));
	}

	public boolean getDoImportOld() {
		// Defaults to true so a fresh install tries the old-data import until App clears the flag
		// after a complete pass.
		return preferences.getBoolean("doImportOld", true);
	}

	public void setDoImportOld(boolean value) {
		save(preferences.edit().putBoolean("doImportOld", value));
	}

	public int getUserId() {
		// 0 is returned when no user id has been stored.
		return preferences.getInt("myUserId", 0);
	}

	public void setUserID(int value) {
		save(preferences.edit().putInt("myUserId", value));
	}
	
	public String getUserNickname() {
		return preferences.getString("myUserNickname", null);
	}

	public void setUserNickname(String value) {
		save(preferences.edit().putString("myUserNickname", value));
	}
	
	public String getUserEmail() {
		return preferences.getString("myUserEmail", null);
	}
	
	public void setUserEmail(String value) {
		save(preferences.edit().putString("myUserEmail", value));
	}
	
	public void setPrefNickname(boolean value) {
		save(preferences.edit().putBoolean("user-nickname", value));
	}
	
	public void setPrefEmail(boolean value) {
		save(preferences.edit().putBoolean("user-email", value));
	}
	
	public Integer getBackground() {
		// Returned boxed but never null, since getInt always yields either the stored value or the
		// drawable resource default.
		return preferences.getInt("background", R.drawable.bg_opt_grunge);
	}
	
	public void setBackground(int value) {
		save(preferences.edit().putInt("background", value));
	}

	public Integer getMaxImageSize() {
		// Defaults to 500 when nothing has been stored.
		return preferences.getInt("maxImageSize", 500);
	}
	
	public void setMaxImageSize(int value) {
		save(preferences.edit().putInt("maxImageSize", value));
	}
	
	public String getTempEmail() {
		return preferences.getString("tempEmail", null);
	}

	public void setTempEmail(String value) {
		save(preferences.edit().putString("tempEmail", value));
	}
	
	@SuppressLint("NewApi")
	private void save(SharedPreferences.Editor editor) {
		// apply only exists from API 9; it returns at once and writes in the background, while
		// commit writes synchronously, so older devices still persist every change.
		if (Build.VERSION.SDK_INT < 9) {
			editor.commit();
		} else {
			editor.apply();
		}
	}
}
