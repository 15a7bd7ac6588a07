/*
 * Preference dialog that collects an account email and password and passes them to
 * UpdateAccountActivity with action "recover". onCreateDialogView builds the form, prefilled with
 * the email saved in App.Settings when one exists, and adds a red warning when a user id above
 * zero is already set. showDialog then replaces the button handlers so onClick can validate and
 * keep the dialog open until both fields are non-blank.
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
import com.evnoza.tattoos2.activities.UpdateAccountActivity;

public class RecoverPreference extends DialogPreference implements View.OnClickListener {

	private Context mContext;
	private EditText mId;
	private EditText mKey;
	private TextView mError;

	public RecoverPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext=context;
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout mLayout = new LinearLayout(mContext);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setPadding(7, 7, 7, 7);

		// Warning only; the rest of the form is the same whether or not an account exists.
		if (App.Settings.getUserId() > 0) {
			TextView message = new TextView(this.mContext);
			message.setText("WARNING: The existing account will be deleted from this device.");
			message.setTextColor(this.mContext.getResources().getColor(R.color.red));
			mLayout.addView(message);
		}

		this.mError = new TextView(this.mContext);
		this.mError.setTextColor(this.mContext.getResources().getColor(R.color.red));

		this.mId = new EditText(this.mContext);
		// Prefills from the email saved by an earlier onClick, so a retry starts with the same
		// address.
		if (App.Settings.getTempEmail() != null) {
			this.mId.setText(App.Settings.getTempEmail());
		}
		this.mId.setHint("Enter the account email on file");

		this.mKey = new EditText(this.mContext);
		this.mKey.setHint("Enter the account password");
		// Same masking sequence as the password dialog: TYPE_NULL, then the raw password type,
		// then the masking transformation.
		this.mKey.setInputType(InputType.TYPE_NULL);
		this.mKey.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		this.mKey.setTransformationMethod(PasswordTransformationMethod.getInstance());

		mLayout.addView(this.mError);
		mLayout.addView(this.mId);
		mLayout.addView(this.mKey);

		return mLayout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
	}

	@Override
	public void showDialog(Bundle state) {
		// Must come before getDialog and getButton, which need the dialog that super.showDialog
		// creates.
		super.showDialog(state);
		((AlertDialog) this.getDialog()).setTitle("Retrieve Account");
		Button positiveButton = ((AlertDialog) this.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(this);
		Button negativeButton = ((AlertDialog) this.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AlertDialog) RecoverPreference.this.getDialog()).dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		this.mError.setText("");
		// The password is checked before the email, so with both blank only the password message
		// shows.
		boolean valid = true;
		if (this.mKey.getText().toString().trim().length() > 0) {
			valid = true;
		} else {
			this.mError.setText("Your password is required.");
			valid = false;
		}
		if (valid) {
			if (this.mId.getText().toString().trim().length() <= 0) {
				this.mError.setText("Your email is required.");
				valid = false;
			}
		}
		if (valid) {
			// Saved before the activity starts so onCreateDialogView can prefill it next time; the
			// stored value is untrimmed.
			App.Settings.setTempEmail(this.mId.getText().toString());
			Intent action = new Intent(mContext, UpdateAccountActivity.class);
			action.putExtra("action", "recover");
			action.putExtra("id", this.mId.getText().toString());
			action.putExtra("key", this.mKey.getText().toString());
			this.mContext.startActivity(action);
			((AlertDialog) this.getDialog()).dismiss();
		}
	}
}
