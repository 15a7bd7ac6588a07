/*
 * Shows a dialog with a rating bar; a user change to the bar sends the new and old ratings for one
 * tattoo to TattoosApiIntentService and closes the dialog at once. The reply arrives on a
 * ResultReceiver with no handler, so it runs on whichever thread sends it. On success the handler
 * reads the server's new average and vote count, stores the user's rating in the local
 * tattoos_udata table, and informs the listener. mContext is static, so all instances and the
 * static showResults share the context of the most recently constructed dialog.
 */
package com.evnoza.tattoos2.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.TattooInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class TattooRatingDialog extends Dialog {

    /**
     * Overwritten by each constructor; the reply handler and the toast use whatever it holds when
     * they run.
     */
    static Context mContext;
    RatingBar ratingBar;
    long tattooId;
    /**
     * The rating before the user's change; sent as "or" and passed to the listener as oldRating.
     */
    float tattooRating;
    OnTattooRatingChangedListener listener;

    public interface OnTattooRatingChangedListener {
        public void onTattooRatingChanged(float oldRating, float newRating, float newAverageRating, int newVotes);
    }

    /**
     * Delegates with a starting rating of 0; the Builder later sets the real one through
     * setTattooRating.
     */
    public TattooRatingDialog(Context context) {
        this(context, 0.f);
        mContext = context;
    }

    public TattooRatingDialog (Context context, float rating) {
        super(context, R.style.AppDialog);

        mContext = context;
        setContentView(R.layout.dialog_rate);

        LinearLayout content = (LinearLayout)findViewById(R.id.rateContent);
        View rootView = content.getRootView();

        AppTheme.apply(rootView);

        tattooRating = rating;
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        ratingBar.setRating(rating);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, final float newTattooRating, boolean fromUser) {
                // Programmatic moves of the bar, such as from setTattooRating, arrive with
                // fromUser false and send nothing.
                if (fromUser) {
                    // Filled only when the reply holds "updated_ratings"; otherwise the listener
                    // receives whatever rating and votes a new TattooInfo holds.
                    final TattooInfo updatedRating = new TattooInfo();

                    Intent i = new Intent(mContext, TattoosApiIntentService.class);
                    i.setAction(TattoosApiIntentService.ACTION_TATTOO_RATE);
                    i.putExtra("id", String.valueOf(tattooId));
                    // Float text, for example a choice of 3.5 over an old 0 sends "3.5" and "0.0".
                    i.putExtra("r", String.valueOf(newTattooRating));
                    i.putExtra("or", String.valueOf(tattooRating));
                    // A null handler makes onReceiveResult run on the sender's thread, which is
                    // why toasts go through runOnUiThread.
                    i.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            JSONObject response;
                            switch (resultCode) {
                                case TattoosApiIntentService.SUCCESS:
                                    try {
                                        response = new JSONObject(resultData.getString("response"));

                                        if (response.has("updated_ratings")) {
                                            if (App.Config.isFlurryEnabled()) {
                                                FlurryAgent.logEvent("V4: Rated Tattoo");
                                            }

                                            JSONObject updatedRatings = response.getJSONObject("updated_ratings");
                                            // Both values arrive as strings and are parsed here.
                                            updatedRating.rating = Float.parseFloat(updatedRatings.getString("rating"));
                                            updatedRating.votes = Integer.parseInt(updatedRatings.getString("votes"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Runs for any success code, even if the JSON could not be
                                    // parsed; the stored value is the user's own rating, not the
                                    // server average.
                                    SQLiteDatabase db = App.getDatabase();
                                    ContentValues cv = new ContentValues();
                                    cv.put("rating", newTattooRating);
                                    String where = "_id = '" + tattooId + "'";
                                    int rows = db.update("tattoos_udata", cv, where, null);
                                    if (rows != 1) {
                                        // A new row goes to the end of the ordering: with a
                                        // largest order_id of 7 it gets 8, and an empty table
                                        // gives 1.
                                        cv.put("order_id", DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(order_id), 0) + 1 FROM tattoos_udata", null));
                                        cv.put("_id", tattooId);
                                        cv.put("favorite", 0);
                                        db.insert("tattoos_udata", null, cv);
                                    }

                                    break;

                                case TattoosApiIntentService.FAILURE:
                                    showResults("Unable to save rating, please try again later.");
                                    // The rating was not saved, so the listener hears nothing.
                                    return;
                            }

                            // Called after the switch for every result code but failure code 2.
                            if (listener != null) {
                                listener.onTattooRatingChanged(tattooRating, newTattooRating, updatedRating.rating, updatedRating.votes);
                            }
                        }
                    });
                    TattooRatingDialog.mContext.startService(i);

                    // The dialog closes before the reply; the handler relies only on captured
                    // values, fields and the static context.
                    dismiss();
                }
            }
        });

        View btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public void setTattooId(long id) {
        tattooId = id;
    }

    /**
     * Needs ratingBar, so it only works after the constructor; it also resets the bar so the
     * dialog opens showing this rating.
     */
    public void setTattooRating(float rating) {
        tattooRating = rating;
        ratingBar.setRating(rating);
    }

    /**
     * Static, so it toasts through the shared mContext, which must be an Activity.
     */
    public static void showResults(final String msg) {
        final Runnable mRunnable;

        mRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TattooRatingDialog.mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        };

        ((Activity) mContext).runOnUiThread(mRunnable);
    }

    public void setOnTattooRatingChangedListener(OnTattooRatingChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the id, starting rating and listener until create builds the dialog.
     */
    public static class Builder {
        Context context;
        long tattooId;
        float initialTattooRating;
        OnTattooRatingChangedListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTattooId(long id) {
            this.tattooId = id;
            return this;
        }

        public Builder setInitialTattooRating(float rating) {
            this.initialTattooRating = rating;
            return this;
        }

        public Builder setOnTattooRatingChangedListener(OnTattooRatingChangedListener listener) {
            this.listener = listener;
            return this;
        }

        public TattooRatingDialog create() {
            // The one-argument constructor starts at 0, and setTattooRating then applies the
            // starting rating chosen here.
            TattooRatingDialog dialog = new TattooRatingDialog(context);
            dialog.setTattooId(tattooId);
            dialog.setTattooRating(initialTattooRating);
            dialog.setOnTattooRatingChangedListener(listener);

            return dialog;
        }

        public void show() {
            TattooRatingDialog dialog = create();
            dialog.show();
        }

        public static Builder from(Context context) {
            return new Builder(context);
        }
    }
}
