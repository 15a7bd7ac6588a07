/*
 * Shows a contact form dialog that checks its three fields, sends the message through
 * TattoosApiIntentService and reports the server's answer as a toast. The constructor inflates and
 * themes the layout, fills in the stored email and wires the save and cancel buttons. A valid save
 * builds a service intent that carries the text and a ResultReceiver, starts the service and
 * closes the dialog straight away. The receiver later parses the JSON reply and calls the static
 * showResults, which reads the static mContext, so the result is still reported after the dialog
 * is gone. Builder only wraps the constructor.
 */
package com.evnoza.tattoos2.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.util.Patterns;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.services.TattoosApiIntentService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsDialog extends Dialog {
    
    EditText email;
    EditText body;
    EditText subject;
    TextView message;
    
    /**
     * Static, so every ContactUsDialog shares it and it holds the context of the dialog built
     * last; showResults depends on it after the dialog has been dismissed.
     */
    static Context mContext;
    
	public ContactUsDialog(Context context) {
        super(context, R.style.AppDialog);
        mContext = context;
     
        this.setContentView(R.layout.dialog_contact_us);
        
        LinearLayout wrapper = (LinearLayout)findViewById(R.id.contactContent);
        View rootView = wrapper.getRootView();
        // AppTheme.apply receives the window's root view, reached through the content wrapper, not
        // the wrapper itself.
        AppTheme.apply(rootView);
        
        email = (EditText)findViewById(R.id.contactEmail);
        body = (EditText)findViewById(R.id.contactMessage);
        subject = (EditText)findViewById(R.id.contactSubject);
        message = (TextView)findViewById(R.id.message);
        
        // The field is filled only when a non-empty email is stored; otherwise it keeps whatever
        // the layout gives it.
        if (App.Settings.getUserEmail() != null && App.Settings.getUserEmail().length() > 0) {
            email.setText(App.Settings.getUserEmail());
        }

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields must be non-empty. If any is empty, the else branch only
                // reveals the message view with whatever text it already holds: the layout's text,
                // or the invalid-email text from an earlier attempt.
                if (email.getText().length() > 0 && body.getText().length() > 0 && subject.getText().length() > 0) {
                    Pattern patternEmail = Patterns.EMAIL_ADDRESS;
                    Matcher emailMatcher = patternEmail.matcher(email.getText().toString());
                    
                    if (!emailMatcher.matches()) {
                        message.setText("Please enter a valid email address.");
                        message.setVisibility(View.VISIBLE);
                    } else {
                    
    	                // The service is started from the application context, which belongs to no
    	                // activity; the dialog is dismissed right after startService.
    	                Context context = mContext.getApplicationContext();
    	                
    	                Intent serviceIntent = new Intent(context, TattoosApiIntentService.class);
    	                serviceIntent.setAction(TattoosApiIntentService.ACTION_SEND_CONTACT_US);
    	                serviceIntent.putExtra("email", email.getText().toString());
    	                serviceIntent.putExtra("subject", subject.getText().toString());
    	                serviceIntent.putExtra("body", body.getText().toString());
    	                
    	                // With a null Handler, onReceiveResult runs on whatever thread the result
    	                // is sent from rather than the main thread, which is why every outcome
    	                // goes through showResults.
    	                ResultReceiver receiver = new ResultReceiver(null) {
    	                    @Override
    	                    protected void onReceiveResult(int resultCode, Bundle resultData) {
    	                        
    	                        // Result codes other than SUCCESS and FAILURE match no case, so
    	                        // nothing is shown.
    	                        switch (resultCode) {
    	                            case TattoosApiIntentService.SUCCESS: {
    	                                try {
        	                                // Only a reply whose JSON has status equal to
        	                                // "SUCCESS" counts as sent. A missing status, any
        	                                // other value, or text that is not valid JSON all give
        	                                // the retry message; for example, {"status":"ERROR"}
        	                                // shows "Unable to send, please try again later."
        	                                JSONObject response = new JSONObject(resultData.getString("response"));
        	                                
        	                                if (response.has("status")) {
        	                                    if (response.getString("status").equals("SUCCESS")) {
        	                                        showResults("Message sent successfully.");
        	                                    } else {
        	                                        showResults("Unable to send, please try again later.");
        	                                    }
        	                                } else {
        	                                    showResults("Unable to send, please try again later.");
        	                                }
    	                                    
    	                                } catch (JSONException e) {
    	                                    showResults("Unable to send, please try again later.");
    	                                }
    	                                
    	                                break;
    	                            }
    	                                
    	                            case TattoosApiIntentService.FAILURE: {
    	                                showResults("Unable to send, please try again later.");
    	                                break;
    	                            }
    	                        }
    	                    }
    	                };
    	                
    	                // The receiver is a Parcelable, so it travels inside the intent and lets
    	                // the service call back into this process.
    	                serviceIntent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, receiver);
    	                
    	                context.startService(serviceIntent);
    	                // The dialog closes before any reply arrives, so the outcome can only be
    	                // reported by toast.
    	                dismiss();
                    }
                } else {
                    message.setVisibility(View.VISIBLE);
                }
            }
        });
        
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
	}
	
    /**
     * Callers run on the receiver's thread, so the toast is posted to the UI thread. mContext must
     * be an Activity, or the cast throws ClassCastException. Because mContext is static, the toast
     * goes through the context of the most recently created dialog.
     */
    public static void showResults(final String message) {
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        };

        ((Activity) mContext).runOnUiThread(mRunnable);
    }

    /**
     * Builder stores only a context; every call to show() constructs a new dialog.
     */
    public static class Builder {
    
        Context context;
        
        public Builder(Context context) {
            this.context = context;
        }
    

        public ContactUsDialog create() {
            ContactUsDialog dialog = new ContactUsDialog(context);

            return dialog;
        }
        
        public void show() {
            ContactUsDialog dialog = create();
            dialog.show();
        }
        
        public static Builder from(Context context) {
            return new Builder(context);
        }
    };
}
