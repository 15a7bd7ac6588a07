/*
 * Shows a rating bar for one location. The first star change the user makes sends the new rating,
 * together with the one the dialog opened with, to TattoosApiIntentService and closes the dialog.
 * On success, the receiver reads the server's updated average and vote count from the JSON reply,
 * stores the user's own rating in the local locations_udata table, and then notifies the optional
 * OnLocationRatingChangedListener. On failure it only shows a toast. The location id, the starting
 * rating and the listener are plain fields set after construction, as Builder.create does, and
 * they are read when the user rates.
 */
package com.evnoza.tattoos2.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.LocationInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationRatingDialog extends Dialog {

    /**
     * oldRating is the rating the dialog opened with and newRating is the user's choice.
     * updatedRating and updatedVotes are the server's totals, which keep whatever a new
     * LocationInfo holds if the reply lacks them or they fail to parse.
     */
    public interface OnLocationRatingChangedListener {
        public void onLocationRatingChanged(float oldRating, float newRating, float updatedRating, int updatedVotes);
    }
    
    RatingBar ratingBar;
    
    /**
     * The rating the dialog opened with; it is sent under "or" and passed to the listener as
     * oldRating.
     */
    float locationRating;
    long locationId;
    
    OnLocationRatingChangedListener listener;
    
    /**
     * Static, so every LocationRatingDialog shares it and showResults uses the context of the
     * dialog built last.
     */
    static Context mContext;
    
	public LocationRatingDialog(Context context) {
	    // Delegates with a starting rating of 0; the other constructor has already set mContext
	    // before this assignment.
	    this(context, 0);
	    mContext = context;
	}
	
	public LocationRatingDialog(Context context, float initialLocationRating) {
        super(context, R.style.AppDialog);
        mContext = context;

        this.setContentView(R.layout.dialog_rate);
        
        LinearLayout wrapper = (LinearLayout)findViewById(R.id.rateContent);
        View rootView = wrapper.getRootView();
        AppTheme.apply(rootView);

        // The field and the bar start from the same value, and setLocationRating later changes
        // both together.
        locationRating = initialLocationRating;
        
        ratingBar = (RatingBar)findViewById(R.id.ratingBar);
        
        TextView title = (TextView)findViewById(R.id.rateTitle);
        title.setText("rate this location");
        
        ratingBar.setRating(initialLocationRating);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, final float newLocationRating, boolean fromUser) {
                // setRating calls made in code report fromUser as false, so only a touch by the
                // user sends a rating.
                if (fromUser) {
                	// Filled only if the reply carries updated_ratings; the receiver captures it
                	// and reads it when it calls the listener.
                	final LocationInfo updatedRating = new LocationInfo();
                	
	                Intent serviceIntent = new Intent(mContext, TattoosApiIntentService.class);
	                serviceIntent.setAction(TattoosApiIntentService.ACTION_LOCATION_RATE);
	                serviceIntent.putExtra("id", locationId+"");
	                // Both ratings are sent as strings built by float concatenation; for example,
	                // 4.0f becomes "4.0" and 3.5f becomes "3.5".
	                serviceIntent.putExtra("r", newLocationRating+"");
	                serviceIntent.putExtra("or", locationRating+"");
	                
	                ResultReceiver receiver = new ResultReceiver(null) {
	                    @Override
	                    protected void onReceiveResult(int resultCode, Bundle resultData) {
	                        
	                        switch (resultCode) {
	                            case TattoosApiIntentService.SUCCESS: {
	                                try {
	                                	JSONObject rating;
                                        
	                                	// Parse failures are printed and swallowed, so the local
	                                	// save and the listener still run. For example,
	                                	// {"updated_ratings":{"rating":"4.2","votes":"17"}} sets
	                                	// rating 4.2 and votes 17; getString also returns a JSON
	                                	// number as its text, so numeric values parse too.
	                                	JSONObject response = new JSONObject(resultData.getString("response"));
	                                	if (response.has("updated_ratings")) {
                                            rating = response.getJSONObject("updated_ratings");
                                            updatedRating.rating = Float.parseFloat(rating.getString("rating"));
                                            updatedRating.votes = Integer.parseInt(rating.getString("votes"));
	                                	}
	                                	
	                                } catch (JSONException | NumberFormatException e) {
	                                    e.printStackTrace();
	                                }
	                                
	                                // The user's own rating is stored locally whenever the code is
	                                // SUCCESS, even if the reply could not be parsed.
	                                SQLiteDatabase db = App.getDatabase();
	                                
	                                ContentValues values = new ContentValues();
	                                values.put("rating", newLocationRating);
	                                
	                                // update the stored rating, or insert a row if none exists yet
	                                String where = "_id = '"+locationId+"'";
	                                // update returns the number of rows it changed; any count
	                                // other than exactly one, such as 0 for a location rated for
	                                // the first time, leads to an insert with _id added to the
	                                // values.
	                                if (db.update("locations_udata", values, where, null) != 1) {
	                                	values.put("_id", locationId);
                                        db.insert("locations_udata", null, values);
                                    }
	                                
	                                break;
	                            }
	                                
	                            case TattoosApiIntentService.FAILURE: {
	                                showResults("Unable to save rating, please try again later.");
	                                // The rating was not saved, so the listener hears nothing.
	                                return;
	                            }
	                        }
	                        
	                        // Called after the switch for every result code but failure code 2.
	                        if (listener != null) {
                                listener.onLocationRatingChanged(locationRating, newLocationRating, updatedRating.rating, updatedRating.votes);
                            }
	                    }
	                };
	                
	                serviceIntent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, receiver);
	                
	                mContext.startService(serviceIntent);
                    // The dialog closes right after the first user rating, so it sends at most one
                    // rating, and the reply is handled after the dialog is gone.
                    dismiss();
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
	
    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }
    
    /**
     * Sets both the value sent as the old rating and the bar. The bar update is not made by the
     * user, so it sends nothing.
     */
    public void setLocationRating(float locationRating) {
    	this.locationRating = locationRating;
    	ratingBar.setRating(locationRating);
    }
    
    public void setOnLocationRatingChangedListener(OnLocationRatingChangedListener listener) {
        this.listener = listener;
    }

    public static class Builder {
    
        Context context;
        
        long locationId;
        float initialLocationRating;
        
        OnLocationRatingChangedListener listener;
      
        public Builder(Context context) {
            this.context = context;
        }
        
        public Builder setLocationId(long id) {
        	locationId = id;
        	
        	return this;
        }
        
        public Builder setInitialLocationRating(float rating) {
        	initialLocationRating = rating;
        	
        	return this;
        }
        
        public Builder setOnLocationRatingChangedListener(OnLocationRatingChangedListener listener) {
        	this.listener = listener;
        	
        	return this;
        }

        /**
         * Always uses the one-argument constructor, so the bar starts at 0 and is then moved to
         * initialLocationRating, which is 0 unless it was set.
         */
        public LocationRatingDialog create() {
        	LocationRatingDialog dialog = new LocationRatingDialog(context);
        	dialog.setLocationId(locationId);
            dialog.setLocationRating(initialLocationRating);
            dialog.setOnLocationRatingChangedListener(listener);
            
            return dialog;
        }
        
        public void show() {
        	LocationRatingDialog dialog = create();
            dialog.show();
        }
        
        public static Builder from(Context context) {
            return new Builder(context);
        }
    };
}
