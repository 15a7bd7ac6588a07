/*
 * Shows a dialog where the user writes free-text feedback about one location and sends it through
 * TattoosApiIntentService. The constructor themes the layout and wires the buttons. The location
 * id is not a constructor argument: it must be set with setLocationId before save is pressed,
 * which Builder.create does, or the default 0 is sent. Save starts the service only when the text
 * is non-empty but closes the dialog in both cases. The service's answer arrives later on a
 * ResultReceiver and is shown as a toast through the static showResults.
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

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.services.TattoosApiIntentService;

public class LocationFeedbackDialog extends Dialog {
    
    EditText info;
    
    /**
     * Static, so every LocationFeedbackDialog shares it and it holds the context of the dialog
     * built last.
     */
    static Context mContext;
    long locationId;
    
	public LocationFeedbackDialog(Context context) {
        super(context, R.style.AppDialog);
        mContext = context;
     
        this.setContentView(R.layout.dialog_feedback);
        
        LinearLayout wrapper = (LinearLayout)findViewById(R.id.feedbackContent);
        View rootView = wrapper.getRootView();
        AppTheme.apply(rootView);
        
        info = (EditText)findViewById(R.id.feedbackInfo);
        
        TextView message = (TextView)findViewById(R.id.message);
        
        // The message view appears only when email notifications are turned off in App.Settings;
        // its text is never set here, so it comes from the layout.
        if (!App.Settings.allowEmailNotifications()) {
            message.setVisibility(View.VISIBLE);
        }
        
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty feedback sends nothing, yet the dialog still closes, because dismiss()
                // sits outside this if.
                if (LocationFeedbackDialog.this.info.getText().length() > 0) {
	                Intent serviceIntent = new Intent(mContext, TattoosApiIntentService.class);
	                serviceIntent.setAction(TattoosApiIntentService.ACTION_SEND_LOCATION_FEEDBACK);
	                // Ids are sent as strings built by concatenation; for example, locationId 42
	                // becomes "42".
	                serviceIntent.putExtra("idlocation", locationId+"");
	                serviceIntent.putExtra("uid", App.Settings.getUserId()+"");
                    serviceIntent.putExtra("body", LocationFeedbackDialog.this.info.getText().toString()+"");
                    // The email is attached only when a non-empty one is stored; otherwise the
                    // intent has no email extra at all.
                    if (App.Settings.getUserEmail() != null && App.Settings.getUserEmail().length() > 0) {
                        serviceIntent.putExtra("email", App.Settings.getUserEmail());
                    }
	                
	                // The reply body is never inspected. SUCCESS alone shows "Message sent.", and
	                // codes other than SUCCESS and FAILURE show nothing.
	                ResultReceiver receiver = new ResultReceiver(null) {
	                    @Override
	                    protected void onReceiveResult(int resultCode, Bundle resultData) {
	                        
	                        switch (resultCode) {
	                            case TattoosApiIntentService.SUCCESS: {
	                                showResults("Message sent.");
	                                break;
	                            }
	                                
	                            case TattoosApiIntentService.FAILURE: {
	                                showResults("Unable to save feedback, please try again later.");
	                                break;
	                            }
	                        }
	                    }
	                };
	                
	                serviceIntent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, receiver);
	                
	                mContext.startService(serviceIntent);
                }
                dismiss();
            }
        };
        
        findViewById(R.id.btnSave).setOnClickListener(listener);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dismiss();
            }
        });
		
	}
	
    public void setLocationId(long locationId) {
    	this.locationId = locationId;
    }
    
    /**
     * Posts the toast to the UI thread, because the receiver may call it from another thread.
     * mContext must be an Activity, or the cast throws ClassCastException.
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

    public static class Builder {
    
        Context context;
        
        /**
         * Held here until create() copies it into the new dialog.
         */
        long locationId;
      
        public Builder(Context context) {
            this.context = context;
        }
        
        public Builder setLocationId(long id) {
        	locationId = id;
        	
        	return this;
        }
    

        /**
         * The id is set after construction, which is enough because it is read only when save is
         * clicked.
         */
        public LocationFeedbackDialog create() {
        	LocationFeedbackDialog dialog = new LocationFeedbackDialog(context);
        	dialog.setLocationId(locationId);
            
            return dialog;
        }
        
        public void show() {
        	LocationFeedbackDialog dialog = create();
            dialog.show();
        }
        
        public static Builder from(Context context) {
            return new Builder(context);
        }
    };
}
