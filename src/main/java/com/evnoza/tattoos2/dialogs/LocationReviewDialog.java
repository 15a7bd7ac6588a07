/*
 * Shows a dialog for writing a review of one location, with an optional title and a required body,
 * and sends it through TattoosApiIntentService together with the stored user nickname and id.
 * setLocationId must be called before save, as Builder.create does, or the default 0 is sent. Save
 * starts the service only if the body is non-empty and closes the dialog either way. The reply
 * arrives on a ResultReceiver and is shown as a toast by the static showResults.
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
import android.widget.Toast;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.services.TattoosApiIntentService;

public class LocationReviewDialog extends Dialog {
    
    EditText info;
    EditText title;
    
    /**
     * Static, so every LocationReviewDialog shares it and it holds the context of the dialog built
     * last.
     */
    static Context mContext;
    long locationId;
    
	public LocationReviewDialog(Context context) {
        super(context, R.style.AppDialog);
        mContext = context;
     
        this.setContentView(R.layout.dialog_review);
        
        LinearLayout wrapper = (LinearLayout)findViewById(R.id.reviewContent);
        View rootView = wrapper.getRootView();
        AppTheme.apply(rootView);
        
        info = (EditText)findViewById(R.id.reviewInfo);
        title = (EditText)findViewById(R.id.reviewTitle);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the body is required. An empty body sends nothing, but dismiss() below
                // still closes the dialog.
                if (LocationReviewDialog.this.info.getText().length() > 0) {
	                Intent serviceIntent = new Intent(mContext, TattoosApiIntentService.class);
	                serviceIntent.setAction(TattoosApiIntentService.ACTION_SAVE_LOCATION_REVIEW);
	                serviceIntent.putExtra("idlocation", locationId+"");
	                // The nickname is put exactly as App.Settings returns it, with no empty check,
	                // unlike the title.
	                serviceIntent.putExtra("nickname", App.Settings.getUserNickname());
                    serviceIntent.putExtra("uid", App.Settings.getUserId()+"");
                    // When the title is empty, the title extra is left out entirely rather than
                    // sent as an empty string.
                    if (title.getText().length() > 0) {
                    	serviceIntent.putExtra("title", title.getText().toString()+"");
                    }
                    serviceIntent.putExtra("body", LocationReviewDialog.this.info.getText().toString()+"");
	                
	                // The reply content is never read; only the result code picks the toast, and
	                // codes other than SUCCESS and FAILURE produce none.
	                ResultReceiver receiver = new ResultReceiver(null) {
	                    @Override
	                    protected void onReceiveResult(int resultCode, Bundle resultData) {
	                        
	                        switch (resultCode) {
	                            case TattoosApiIntentService.SUCCESS: {
	                                showResults("Review sent");
                                    break;
	                            }
	                                
	                            case TattoosApiIntentService.FAILURE: {
	                                showResults("Unable to save review, please try again later.");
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
     * Posts the toast to the UI thread, because the receiver runs off it. mContext must be an
     * Activity, or the cast throws ClassCastException.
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
     * Stores the context and the location id; each create() builds a new dialog and applies the id
     * to it.
     */
    public static class Builder {
    
        Context context;
        
        long locationId;
      
        public Builder(Context context) {
            this.context = context;
        }
        
        public Builder setLocationId(long id) {
            locationId = id;
            
            return this;
        }
    

        public LocationReviewDialog create() {
            LocationReviewDialog dialog = new LocationReviewDialog(context);
            dialog.setLocationId(locationId);
            
            return dialog;
        }
        
        public void show() {
            LocationReviewDialog dialog = create();
            dialog.show();
        }
        
        public static Builder from(Context context) {
            return new Builder(context);
        }
    };
}
