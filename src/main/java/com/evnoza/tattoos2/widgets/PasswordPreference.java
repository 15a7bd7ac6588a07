/*
 * Preference dialog for changing the account password, or for starting account creation when
 * App.Settings reports no user id above zero. onCreateDialogView builds either a plain message or
 * three masked password fields under a red error line. showDialog runs after the dialog exists and
 * swaps in its own button listeners. The positive button then either opens CreateAccountActivity
 * or runs onClick, which validates the fields and passes the old and new passwords to
 * UpdateAccountActivity as extras, closing the dialog only when validation passes.
 */
package com.evnoza.tattoos2.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.activities.CreateAccountActivity;
import com.evnoza.tattoos2.activities.UpdateAccountActivity;

public class PasswordPreference extends DialogPreference implements View.OnClickListener {

	/**
	 * Context from the constructor, used to build the dialog's views, resolve the red color and
	 * start activities.
	 */
	private Context mContext;
	private EditText mOldPass;
	private EditText mReNewPass;
	private EditText mNewPass;
	/**
	 * Red line above the fields; onClick clears it and then sets at most one validation message.
	 */
	private TextView mError;

	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext=context;
	}

	@Override
	protected View onCreateDialogView() {
		View view;
		LinearLayout mLayout = new LinearLayout(mContext);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setPadding(7, 7, 7, 7);
		// Same user id test as in showDialog, so onClick, which is attached only on the account
		// branch, finds the error line and fields created here.
		if (App.Settings.getUserId() <= 0) {
			this.setDialogMessage("You do not have an account.");
			// The default dialog view shows the message set just above.
			view = super.onCreateDialogView();
		} else {
			view = mLayout;
			this.mError = new TextView(this.mContext);
			this.mError.setTextColor(this.mContext.getResources().getColor(R.color.red));
			this.mOldPass = new EditText(this.mContext);
			this.mOldPass.setHint("Enter your current password");
			// TYPE_NULL first, then the raw password type; with the transformation method below,
			// typed text is drawn masked.
			this.mOldPass.setInputType(InputType.TYPE_NULL);
			this.mOldPass.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			this.mOldPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
			this.mReNewPass = new EditText(this.mContext);
			this.mReNewPass.setHint("Re-Enter your new password");
			this.mReNewPass.setInputType(InputType.TYPE_NULL);
			this.mReNewPass.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			this.mReNewPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
			this.mNewPass = new EditText(this.mContext);
			this.mNewPass.setHint("Enter your new password");
			this.mNewPass.setInputType(InputType.TYPE_NULL);
			this.mNewPass.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			this.mNewPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
			// On screen the order is error line, current, new, re-entered, though the re-entry
			// field is created before the new one.
			mLayout.addView(this.mError);
			mLayout.addView(this.mOldPass);
			mLayout.addView(this.mNewPass);
			mLayout.addView(this.mReNewPass);
		}
		return view;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
	}

	@Override
	public void showDialog(Bundle state) {
		// super.showDialog creates and shows the AlertDialog, so getDialog and getButton must come
		// after it.
		super.showDialog(state);
		((AlertDialog) this.getDialog()).setTitle("Update Password");
		Button positiveButton;
		Button negativeButton;
		if (App.Settings.getUserId() <= 0) {
			positiveButton = ((AlertDialog) this.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
			positiveButton.setText("Create Account");
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent action = new Intent(PasswordPreference.this.mContext, CreateAccountActivity.class);
					PasswordPreference.this.mContext.startActivity(action);
					((AlertDialog) PasswordPreference.this.getDialog()).dismiss();
				}
			});
		} else {
			positiveButton = ((AlertDialog) this.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
			// A listener set on the button itself replaces the dialog's default click handling, so
			// the dialog stays open when validation fails and closes only through the explicit
			// dismiss.
			positiveButton.setOnClickListener(this);
		}
		negativeButton = ((AlertDialog) this.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AlertDialog) PasswordPreference.this.getDialog()).dismiss();
			}
		});
	}

	/**
	 * Checks run in order and stop at the first failure: non-blank current password, exact
	 * equality of new and re-entered text, then a trimmed length of at least 4. For example "  ab
	 * " typed twice matches but trims to "ab", length 2, so the length message shows.
	 */
	public void onClick(View v) {
		this.mError.setText("");
		if (this.mOldPass.getText().toString().trim().length() > 0) {
			if (this.mNewPass.getText().toString().equals(this.mReNewPass.getText().toString())) {
				if (this.mNewPass.getText().toString().trim().length() < 4) {
					this.mError.setText("Please enter a valid (4 \u2013 140 characters) password.");
				} else {
					Intent action = new Intent(this.mContext, UpdateAccountActivity.class);
					// The passwords go out untrimmed; trimming above is used only for the checks.
					action.putExtra("action", "update");
					action.putExtra("opw", this.mOldPass.getText().toString());
					action.putExtra("npw", this.mNewPass.getText().toString());
					this.mContext.startActivity(action);
					((AlertDialog) this.getDialog()).dismiss();
				}
			} else {
				this.mError.setText("Passwords do not match.");
			}
		} else {
			this.mError.setText("Current password is required.");
		}
	}
}
