/*
 * Exercises account creation, password change, recovery and the settings that depend on an
 * account, through real activities and preference dialogs. After each action the test runs
 * Host.runServices or Host.idle before reading results. Outcomes are read from App.Settings,
 * toasts, the latest alert dialog and the next started activity. The password and recovery dialogs
 * start an intent, and their result is checked only after that intent has been run as an
 * UpdateAccountActivity through Host.start on Host.next.
 */
package com.evnoza.tattoos2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.widget.EditText;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.Host;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.widgets.PasswordPreference;
import com.evnoza.tattoos2.widgets.RecoverPreference;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Replaces the field's whole text; an id that is missing from the layout or is not an EditText
	 * makes this throw.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String alertMessage() {
		// Reads the newest dialog shown in the test so far; if no dialog has been shown there is
		// nothing to read and this throws.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Opens a new create screen for each call, so the form starts empty. It then fills the four
	 * fields, saves, and runs the background services so the alert or toast is ready for the
	 * caller.
	 */
	private static CreateAccountActivity form(String nickname, String email, String pw, String again) {
		CreateAccountActivity create = Host.start(CreateAccountActivity.class, new Intent().putExtra("lt", "tattoo"));
		type(create, R.id.userName, nickname);
		type(create, R.id.userEmail, email);
		type(create, R.id.userPasswordOnce, pw);
		type(create, R.id.userPasswordTwice, again);
		create.findViewById(R.id.user_action_save).performClick();
		Host.runServices();
		return create;
	}

	/** Fills a preference dialog's fields, in their order, and presses its positive button. */
	private static void answer(AlertDialog dialog, String... values) {
		// Values are matched to fields in view-tree order: fewer values than fields throws
		// ArrayIndexOutOfBoundsException, and extra values are ignored.
		int v = 0;
		for (EditText field : editTexts(dialog.getWindow().getDecorView())) field.setText(values[v++]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/**
	 * Collects EditTexts depth first, each parent before its children, which gives answer its
	 * field order.
	 */
	private static java.util.List<EditText> editTexts(android.view.View root) {
		java.util.List<EditText> found = new java.util.ArrayList<EditText>();
		if (root instanceof EditText) found.add((EditText) root);
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) found.addAll(editTexts(((android.view.ViewGroup) root).getChildAt(i)));
		}
		return found;
	}

	@Test
	public void createAccountChecksTheFormThenKeepsTheNewAccount() {
		form("newbie", "newbie@example.com", "abcd", "abce");
		assertTrue(alertMessage().contains("Passwords do not match."));
		// One form can fail several checks; the alert then holds all of their messages together.
		form("", "bad@", "ab cd", "ab cd");
		assertTrue(alertMessage().contains("Please enter a nickname."));
		assertTrue(alertMessage().contains("Please enter a valid email address."));
		// With a nickname the server already has, no account is kept and the stored user id stays
		// 0.
		form("inkfan", "other@example.com", "abcd1", "abcd1");
		assertTrue(alertMessage().contains("That nickname is taken."));
		assertEquals(0, App.Settings.getUserId());

		// An address with dots, a plus sign, mixed case and a hyphenated domain must pass the
		// email check.
		CreateAccountActivity create = form("newbie", "New.bie+ink@mail.Example-2.co.uk", "abcd1", "abcd1");
		assertEquals("Your account has been created!", ShadowToast.getTextOfLatestToast());
		int id = App.Settings.getUserId();
		// The exact id is not fixed; it is kept to compare with the id that recovery finds later.
		assertTrue(id > 1000);
		assertEquals("newbie", App.Settings.getUserNickname());
		assertEquals(SubmitTatActivity.class.getName(), Host.next(create).getComponent().getClassName());

		// The password was kept: the account can be recovered with it.
		App.Settings.setUserID(0);
		// With the id cleared, a matching id afterwards can only come from the recovery.
		SettingsActivity settings = Host.start(SettingsActivity.class, new Intent());
		RecoverPreference recover = (RecoverPreference) settings.findPreference("recover");
		// The null is the saved-state bundle, so the dialog opens fresh.
		recover.showDialog(null);
		answer((AlertDialog) recover.getDialog(), "New.bie+ink@mail.Example-2.co.uk", "abcd1");
		Host.start(UpdateAccountActivity.class, Host.next(settings));
		assertEquals(id, App.Settings.getUserId());
	}

	@Test
	public void changePasswordChecksThenUpdatesTheAccount() {
		// With no account (id 0), the password dialog offers Create Account as its positive
		// button.
		SettingsActivity settings = Host.start(SettingsActivity.class, new Intent());
		PasswordPreference password = (PasswordPreference) settings.findPreference("password");
		password.showDialog(null);
		AlertDialog noAccount = (AlertDialog) password.getDialog();
		assertEquals("Create Account", noAccount.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		// Id 7 is an account the answers below treat as having the password secret1.
		App.Settings.setUserID(7);
		password.showDialog(null);
		// When the two new passwords differ, the dialog stops the change itself and nothing is
		// started.
		answer((AlertDialog) password.getDialog(), "secret1", "newpass1", "newpass2");
		assertEquals(null, Host.next(settings));
		password.showDialog(null);
		// A wrong old password gets past the dialog; the refusal shows as an alert on the update
		// screen.
		answer((AlertDialog) password.getDialog(), "wrong", "newpass1", "newpass1");
		UpdateAccountActivity update = Host.start(UpdateAccountActivity.class, Host.next(settings));
		assertEquals("The old password is wrong.", alertMessage());

		password.showDialog(null);
		answer((AlertDialog) password.getDialog(), "secret1", "newpass1", "newpass1");
		update = Host.start(UpdateAccountActivity.class, Host.next(settings));
		assertEquals("Your account has been updated", ShadowToast.getTextOfLatestToast());
		// After a successful update the screen finishes itself.
		assertTrue(update.isFinishing());
	}

	@Test
	public void recoverKeepsTheFoundAccount() {
		SettingsActivity settings = Host.start(SettingsActivity.class, new Intent());
		RecoverPreference recover = (RecoverPreference) settings.findPreference("recover");
		recover.showDialog(null);
		// The right email with a wrong password leaves the id at 0.
		answer((AlertDialog) recover.getDialog(), "dragon@example.com", "wrong");
		Host.start(UpdateAccountActivity.class, Host.next(settings));
		assertEquals(0, App.Settings.getUserId());

		recover.showDialog(null);
		// With the right password, the account's id, nickname and email are all stored.
		answer((AlertDialog) recover.getDialog(), "dragon@example.com", "secret2");
		Host.start(UpdateAccountActivity.class, Host.next(settings));
		assertEquals(8, App.Settings.getUserId());
		assertEquals("dragonlady", App.Settings.getUserNickname());
		assertEquals("dragon@example.com", App.Settings.getUserEmail());
	}

	@Test
	public void settingsNeedAnAccountForPersonalNotificationsAndRevertOffline() {
		SettingsActivity settings = Host.start(SettingsActivity.class, new Intent());
		// Personal notifications need an account and are disabled without one; general
		// notifications are not.
		assertFalse(settings.findPreference("mytat-notifications-enabled").isEnabled());
		assertTrue(settings.findPreference("notifications-enabled").isEnabled());

		App.Settings.setUserID(7);
		settings = Host.start(SettingsActivity.class, new Intent());
		ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the change below cannot be sent, so the stored value goes back to
		// checked and the error screen opens.
		shadowOf(cm).setActiveNetworkInfo(null);
		CheckBoxPreference mytats = (CheckBoxPreference) settings.findPreference("mytat-notifications-enabled");
		mytats.setChecked(false);
		Host.idle();
		assertTrue(settings.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("mytat-notifications-enabled", false));
		assertEquals(ErrorActivity.class.getName(), Host.next(settings).getComponent().getClassName());
	}
}
