package com.evnoza.tattoos2.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppBackup;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.services.TattoosApiIntentService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen with its action bar hidden that runs one account request chosen by the "action" extra.
 * Success returns to SettingsActivity. Failure shows a dialog that closes this screen.
 */
public class UpdateAccountActivity extends BaseActivity {
	
    final SQLiteDatabase db = App.getDatabase();
	Context mContext;
	String mAction;
	String opw;
	String nickname;
	String email;
	String npw;
	String id;
	String key;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_update);
	    mContext = this;
		
		// Setup ActionBar Options
		ActionBar ab = getSupportActionBar();
		ab.hide();
		
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.updateView);
        View rootView = wrapper.getRootView();
        
        int background = App.Settings.getBackground();   
    		rootView.setBackgroundResource(background);

        // Theme it.
        AppTheme.apply(rootView);
        
		// Get extras
		Bundle extras = getIntent().getExtras();
		// Extras are read as strings. Any that are absent stay null and are left out of the
		// request.
		this.mAction = extras.getString("action");
		this.opw = extras.getString("opw");
		this.nickname = extras.getString("nickname");
		this.email = extras.getString("email");
		this.npw = extras.getString("npw");
		this.id = extras.getString("id");
		this.key = extras.getString("key");
		
		// Process
		if(mAction.equals("update")) {
			update();
		}else if(mAction.equals("recover")) {
			recover();
		} else {
			// Unknown action
			finish();
		}   	
    		
    }
    
    
    public void update() {
    	// Call to server via rest and handle response
    	
		Intent intent = new Intent(mContext, TattoosApiIntentService.class);
	    intent.setAction(TattoosApiIntentService.ACTION_SAVE_USER_ACCOUNT);
	    // The user id is always sent. Other fields go only when supplied, so the server sees just
	    // the changed ones. The new password travels under "pw".
	    intent.putExtra("uid", String.valueOf(App.Settings.getUserId()));
	    if(opw != null)
	    	intent.putExtra("opw", opw);
	    if(nickname != null)
	    	intent.putExtra("nickname", nickname);
	    if(email != null)
	    	intent.putExtra("email", email);
	    if(npw != null)
	    	intent.putExtra("pw", npw);
	    intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
	        @Override
	        protected void onReceiveResult(int resultCode, Bundle resultData) {
	        	
            	// 1 means a response arrived and 2 means the request failed. Any other code does
            	// nothing and leaves the screen open.
            	switch (resultCode) {
            		case TattoosApiIntentService.SUCCESS:
		            	try {

		                    JSONObject json = new JSONObject(resultData.getString("response"));
		                    
		                	if(json.has("success") ) {
		                		
		                		// "success" is read as text, so both the JSON boolean true and the
		                		// string "true" (any case) count as success.
		                		Boolean status = Boolean.parseBoolean(json.getString("success"));
		                		
		                		if(status) {
		                			
		                			// Save changes
		                			if(nickname != null)
		                				App.Settings.setUserNickname(nickname);
		                			if(email != null)
		                				App.Settings.setUserEmail(email);
		                						                			
		                			showResults("Your account has been updated");
		                			
		                		} else {
		                			// Report failure to update
		                			
		                			if(json.has("message")) {
		                				String statusMessage = json.getString("message");                			
		                				// A blank server message falls back to the generic text.
		                				if(statusMessage.trim().length() > 0)
		                					createDialog(statusMessage);
		                				else
		                					createDialog("Unable to save, please try again later.");
		                			}else {
		                    			createDialog("Unable to save, please try again later.");
		                			}
		                		}
		                	}else {
		                		// Report failure to update
		            			createDialog("Unable to save, please try again later.");
		                	}
		                    
		                } catch (JSONException e) {
		                	
		                	// Report failure to update
	            			createDialog("Unable to save, please try again later.");
		                    
		                    e.printStackTrace();
		                }
		            	
            			
            			break;
            		case TattoosApiIntentService.FAILURE:
            			// Report failure to update
            			createDialog("Unable to save, please try again later.");
            			
            			break;
            	}
	            	    	     
	        }

	    });
	    mContext.startService(intent);
    	
    }
    
    public void recover() {
    	
		Intent intent = new Intent(mContext, TattoosApiIntentService.class);
	    intent.setAction(TattoosApiIntentService.ACTION_GET_USER_ACCOUNT);
	    // The id and key extras go to the service as "a" and "k".
	    intent.putExtra("a", id);
	    intent.putExtra("k", key);
	    intent.putExtra(TattoosApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
	        @Override
	        protected void onReceiveResult(int resultCode, Bundle resultData) {
	        	
            	switch (resultCode) {
            		case TattoosApiIntentService.SUCCESS:
		            	try {
		
		                    JSONObject json = new JSONObject(resultData.getString("response"));
		                    
		                	if(json.has("id") && json.has("nickname") ) {
		                		
		                		// The server returns the id as text, and it must be numeric.
		                		int userId = Integer.parseInt(json.getString("id"));
		                		String userNickname = json.getString("nickname");
		                		
		                		// An id of 0 or a nickname of "0" means no account matched.
		                		if(userId != 0 && !userNickname.equals("0")) {
		                			
		                			// Save changes
		                			App.Settings.setUserNickname(userNickname);
		                			App.Settings.setUserID(userId);
		                			// The id extra used for recovery is stored as the user's
		                			// email.
		                			if(id != null)
		                			App.Settings.setUserEmail(id);
		                			
		                			// Remove possible saved comments from other accounts
									String sql = "DELETE FROM tattoos_udata";
									db.execSQL(sql);
									
			                		// Cleared only after a successful recovery, so a failed
			                		// attempt keeps the temporary email.
			                		App.Settings.setTempEmail(null);
		                			
		                			showResults("Your account has been retrieved");
		                			
		                		} else {
		                			// Report failure to retrieve account
		                			
		                			if(json.has("message")) {
		                				String statusMessage = json.getString("message");                			
		                				if(statusMessage.trim().length() > 0)
		                					createDialog(statusMessage);
		                				else
		                					createDialog("Unable to retrieve account, please try again later.");
		                			}else {
		                    			createDialog("Unable to retrieve account, please try again later.");
		                			}
		                		}
		                	}else {
		                		// Report failure to retrieve account
		                		if(json.has("message")) {
		                			String statusMessage = json.getString("message");                			
		                			if(statusMessage.trim().length() > 0)
		                				createDialog(statusMessage);
		                			else
		                				createDialog("Unable to retrieve account, please try again later.");
		                			}else {
		                    			createDialog("Unable to retrieve account, please try again later.");
		                			}
		                	}
		                    
		                } catch (JSONException e) {
		                	
		                	// Report failure to retrieve account
	            			createDialog("Unable to retrieve account, please try again later.");
		                    
		                    e.printStackTrace();
		                }
		            	
            			
            			break;
            		case TattoosApiIntentService.FAILURE:
            			// Report failure to retrieve account
        				createDialog("Unable to retrieve account, please try again later.");
            			
            			break;
            	}
	            	    	     
	        }

	    });
	    mContext.startService(intent);
    }
    
    /**
     * Can be called from any thread. It posts a toast, returns to SettingsActivity with CLEAR_TOP
     * so screens above an existing settings instance are closed, then finishes this one.
     */
    public void showResults(final String msg){
        Runnable mRunnable;
        mRunnable = new Runnable() {
                 public void run() {
                	 Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                	 
                	 Intent intentSettings = new Intent(mContext, SettingsActivity.class);
                	 intentSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 				 	 startActivity(intentSettings); 
 				 	 finish();
                 }
            };

        runOnUiThread(mRunnable);
    }
    
    /**
     * Posted to the UI thread because it is called from service callbacks. OK also finishes the
     * activity, so every failure ends this screen.
     */
    public void createDialog(final String message) {
    	Runnable mRunnable;
    	mRunnable = new Runnable() {
            public void run() {
		   		new AlertDialog.Builder(UpdateAccountActivity.this)
				.setTitle("Error")
				.setMessage(message)
				.setNeutralButton("OK", 
	            		new DialogInterface.OnClickListener(){
	            			@Override
	            			public void onClick(DialogInterface dialog, int which) {
	            				dialog.dismiss();
	            				 
	            				finish();
	            			}
	            	})
				.create().show();
            }
       };
       runOnUiThread(mRunnable);
    
       
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Requests a backup on every pause so nickname, email or user id changes saved above are
        // included.
        AppBackup.requestBackup(this);
    }

}
