/*
 * Shows a dialog where the user types a comment on one tattoo and sends it through
 * TattoosApiIntentService. The Builder or the setters fill tattooId, tattooImage and the listener,
 * and the Save click reads those fields when it builds the request intent. The service answers
 * through a ResultReceiver, which parses the JSON reply, hands a TattooCommentInfo to the
 * listener, records the new comment id in the local tattoo_comments table, and shows a toast
 * through showResults. Cancel, or Save with an empty field, hides the keyboard and closes the
 * dialog without a request.
 */
package com.evnoza.tattoos2.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.activities.BaseActivity;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.TattooCommentInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class TattooCommentDialog extends Dialog {

    /**
     * The context this dialog was built with; showResults uses it.
     */
    Context mContext;
    /**
     * The comment text field; Save reads it, and its window token is used to hide the keyboard.
     */
    EditText info;
    /**
     * Sent as the "tid" extra in decimal form and copied into the new TattooCommentInfo; it stays
     * 0 unless a setter or the Builder sets it.
     */
    long tattooId;
    /**
     * Never sent to the service; it only becomes the thumb of the TattooCommentInfo built from a
     * successful reply.
     */
    String tattooImage;
    OnTattooCommentAddedListener listener;

    /**
     * Fetched once when the dialog is constructed; the reply handler writes through it after the
     * dialog has closed.
     */
    SQLiteDatabase db = App.getDatabase();

    /**
     * Receives the locally built comment once the server has accepted it, so the screen can show
     * it without reloading.
     */
    public interface OnTattooCommentAddedListener {
        public void onTattooCommentAdded(TattooCommentInfo comment);
    }

    /**
     * Inflates the layout, applies the app theme to the whole view tree, then wires Save and
     * Cancel; nothing is sent until Save is pressed.
     */
    public TattooCommentDialog (Context context) {
        super(context, R.style.AppDialog);

        mContext = context;
        setContentView(R.layout.dialog_comment);

        LinearLayout content = (LinearLayout)findViewById(R.id.commentContent);
        View rootView = content.getRootView();

        AppTheme.apply(rootView);

        info = (EditText)findViewById(R.id.commentInfo);

        View btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is refused; text made of spaces still has a length and is
                // sent.
                if (info.getText().length() > 0) {
                    final String body = info.getText().toString();

                    Intent i = new Intent(mContext, TattoosApiIntentService.class);
                    i.setAction(TattoosApiIntentService.ACTION_ADD_TATTOO_COMMENT);
                    // The id travels as a string, for example 42 becomes "42".
                    i.putExtra("tid", String.valueOf(tattooId));
                    i.putExtra("comment", body);
                    // The handler delivers the result on the UI thread, where the listener
                    // changes the screen's comment list.
                    i.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(new Handler()) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            JSONObject response;
                            // Starts true, so a reply with no "errors" key, or JSON that fails to
                            // parse, gives no local update and the failure toast.
                            boolean errors = true;

                            switch (resultCode) {
                                case TattoosApiIntentService.SUCCESS: {
                                    try  {
                                        // The service puts the raw reply body under the "response"
                                        // key.
                                        response = new JSONObject(resultData.getString("response"));

                                        String id;
                                        String date = "";

                                        if (response.has("errors")) {
                                            errors = response.getBoolean("errors");
                                        }

                                        if (!errors) {

                                            // Without an id the local list and table are not
                                            // updated, yet the toast still reports success when
                                            // "errors" was false.
                                            if (response.has("id")) {
                                                id = response.getString("id");
                                            } else {
                                                id = null;
                                            }

                                            if (response.has("date")) {
                                                date = response.getString("date");
                                            }

                                            // The server's copy of the text wins over what was
                                            // typed, if the reply includes one.
                                            String comment = body;
                                            if (response.has("comment")) {
                                                comment = response.getString("comment");
                                            }

                                            if (id != null) {
                                                // Guards Integer.parseInt below; a non-numeric id
                                                // skips the listener and the table write.
                                                if (BaseActivity.isInt(id)) {
                                                    TattooCommentInfo info = new TattooCommentInfo();

                                                    info.id = Integer.parseInt(id);
                                                    info.tattooId = tattooId;
                                                    info.commentUserId = App.Settings.getUserId();
                                                    info.nickname = App.Settings.getUserNickname();
                                                    info.date = date;
                                                    info.body = comment;
                                                    info.thumb = tattooImage;

                                                    // Runs before the database write.
                                                    if (listener != null) {
                                                        listener.onTattooCommentAdded(info);
                                                    }

                                                    // Update the tattoo's cached last comment id, or insert a row for it
                                                    ContentValues cv = new ContentValues();
                                                    cv.put("last_comment_id", info.id);

                                                    // Only raises the stored id: with 10 stored and new
                                                    // id 12 one row updates; with 15 stored, or no row
                                                    // for the tattoo, rows is 0 and an insert with _id
                                                    // is tried instead.
                                                    String where = "_id = '" + info.tattooId + "' AND last_comment_id < '" + info.id + "'";
                                                    int rows = db.update("tattoo_comments", cv, where, null);

                                                    if (rows != 1) {
                                                        cv.put("_id", info.tattooId);
                                                        db.insert("tattoo_comments", null, cv);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Also reached after a JSON parse error, in which case errors
                                    // is still true.
                                    if (!errors) {
                                        showResults("Comment sent");
                                    } else {
                                        showResults("Unable to save comment, please try again later.");
                                    }

                                    break;
                                }

                                // Any other result code falls out of the switch with no toast.
                                case TattoosApiIntentService.FAILURE:
                                    showResults("Unable to save comment, please try again later.");

                                    break;
                            }
                        }
                    });
                    // The request runs in the service; this click returns at once.
                    mContext.startService(i);
                } else {
                    // Nothing was entered, so the keyboard is closed before the dialog goes.
                    InputMethodManager im = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(info.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Dismissed right after the service starts; the reply comes later and works only
                // from captured fields and the dialog's context.
                dismiss();
            }
        });
        View btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager im = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(info.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dismiss();
            }
        });
    }

    public void setTattooId(long id) {
        tattooId = id;
    }

    public void setTattooImage(String url) {
        tattooImage = url;
    }

    /**
     * Posts the toast to the UI thread, so it may be called from any thread; the dialog's context
     * must be an Activity for the cast to succeed.
     */
    public void showResults(final String msg) {
        final Runnable mRunnable;

        mRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        };

        ((Activity) mContext).runOnUiThread(mRunnable);
    }

    public void setOnTattooCommentAddedListener(OnTattooCommentAddedListener listener) {
        this.listener = listener;
    }

    /**
     * Collects the tattoo id, image and listener, then applies them in create so the dialog is
     * fully set before it is shown.
     */
    public static class Builder {
        Context context;
        long tattooId;
        String tattooImage;
        OnTattooCommentAddedListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTattooId(long id) {
            this.tattooId = id;
            return this;
        }

        public Builder setTattooImage(String tattooImage) {
            this.tattooImage = tattooImage;
            return this;
        }

        public Builder setOnTattooCommentAddedListener(OnTattooCommentAddedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Every call builds a new dialog from the stored values.
         */
        public TattooCommentDialog create() {
            TattooCommentDialog dialog = new TattooCommentDialog(context);
            dialog.setTattooId(tattooId);
            dialog.setTattooImage(tattooImage);
            dialog.setOnTattooCommentAddedListener(listener);

            return dialog;
        }

        public void show() {
            TattooCommentDialog dialog = create();
            dialog.show();
        }

        public static Builder from(Context context) {
            return new Builder(context);
        }
    }
}
