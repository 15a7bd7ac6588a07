/*
 * Opens, creates and upgrades the local SQLite database. onCreate builds four tables plus a view
 * that joins the user's tattoos to their rating and favorite data. onUpgrade only adds the
 * comments table for databases from older versions, guarded by a static flag that is set while the
 * upgrade runs and cleared afterwards. All table and column names come from TattoosContract.
 */
package com.evnoza.tattoos2.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TattoosDbHelper extends SQLiteOpenHelper {
	/**
	 * Static, so it is shared by every helper instance; it is true only while an upgrade body is
	 * running.
	 */
	public static boolean upgrading = false;
	
	// If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "Tattoos.db";

    public TattoosDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
    		db.execSQL("CREATE TABLE " + TattoosContract.TATTOO_UDATA_TABLE_NAME + " (" +
               TattoosContract.TATTOO_UDATA_COLUMN_NAME_ID + " INTEGER PRIMARY KEY, " +
               TattoosContract.TATTOO_UDATA_COLUMN_NAME_ORDER + " INTEGER, " +
               TattoosContract.TATTOO_UDATA_COLUMN_NAME_FAV + " INTEGER, " +
               TattoosContract.TATTOO_UDATA_COLUMN_NAME_RATING + " DECIMAL)");
    		// The local id column is declared TEXT even though it uses the "_id" name.
    		db.execSQL("CREATE TABLE " + TattoosContract.MY_TATTOOS_TABLE_NAME + " (" +
                TattoosContract.MY_TATTOOS_COLUMN_NAME_LOCAL_ID + " TEXT PRIMARY KEY, " + 
                TattoosContract.MY_TATTOOS_COLUMN_NAME_ID + " INTEGER, " +
                TattoosContract.MY_TATTOOS_COLUMN_NAME_STATUS + " INTEGER, " +
                TattoosContract.MY_TATTOOS_COLUMN_NAME_IMAGE_PATH + " TEXT, " +
                TattoosContract.MY_TATTOOS_COLUMN_NAME_HOT_INK + " TEXT, " +
                TattoosContract.MY_TATTOOS_COLUMN_NAME_IMAGE_LOCAL + " TEXT, " + 
                TattoosContract.MY_TATTOOS_COLUMN_NAME_MESSAGE + " TEXT, " +
                TattoosContract.MY_TATTOOS_COLUMN_NAME_TYPE + " INTEGER)");
    		db.execSQL("CREATE TABLE " + TattoosContract.LOCATION_UDATA_TABLE_NAME + " (" + 
    			TattoosContract.LOCATION_UDATA_COLUMN_NAME_ID + " INTEGER PRIMARY KEY, " + 
    			TattoosContract.LOCATION_UDATA_COLUMN_NAME_RATING + " DECIMAL )");
    		db.execSQL("CREATE TABLE " + TattoosContract.TATTOO_COMMENTS_TABLE_NAME + " (" + 
    			TattoosContract.TATTOO_COMMENTS_COLUMN_NAME_TATTOO_ID + " INTEGER PRIMARY KEY, " + 
    			TattoosContract.TATTOO_COMMENTS_COLUMN_NAME_LASTCOMMENTID + " INTEGER)");
    		
    		// The view joins on tattoos_udata._id = my_tattoos.tat_id. For example, a my_tattoos
    		// row with tat_id 7 and no user-data row 7 still appears, with rating and favorite
    		// null.
    		db.execSQL("CREATE VIEW " + TattoosContract.MY_TATTOOS_TATTOO_UDATA_VIEW + " AS "
    				+ "SELECT mt." + TattoosContract.MY_TATTOOS_COLUMN_NAME_ID + " as _id, " +
    				  "mt." + TattoosContract.MY_TATTOOS_COLUMN_NAME_STATUS + " as status, " +
    				  "mt." + TattoosContract.MY_TATTOOS_COLUMN_NAME_HOT_INK + " as last_entered, " +
    				  "mt." + TattoosContract.MY_TATTOOS_COLUMN_NAME_MESSAGE + " as status_message, " +
    				  "mt." + TattoosContract.MY_TATTOOS_COLUMN_NAME_TYPE + " as tattoo_type, " + 
    				  "mt." + TattoosContract.MY_TATTOOS_COLUMN_NAME_IMAGE_PATH + " as image, " + 
    				  "t." + TattoosContract.TATTOO_UDATA_COLUMN_NAME_RATING + " as rating, " +
    				  "t." + TattoosContract.TATTOO_UDATA_COLUMN_NAME_FAV + " as favorite " + 
    				  " FROM " + TattoosContract.MY_TATTOOS_TABLE_NAME + " AS mt LEFT JOIN "
    				  + TattoosContract.TATTOO_UDATA_TABLE_NAME + " AS t " + 
    				  " ON t." + TattoosContract.TATTOO_UDATA_COLUMN_NAME_ID + " = mt." + TattoosContract.MY_TATTOOS_COLUMN_NAME_ID);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// An old version of 0 is treated as an empty database and gets the full schema.
    	if(oldVersion == 0){
    		//creating from scratch
			onCreate(db);
    	} else {
	        if(upgrading == false){
	        	upgrading = true;
	        	// Only the exact 1 to 2 and 1-or-2 to 3 steps do any work; any other pair leaves
	        	// the schema unchanged.
	        	if(oldVersion == 1 && newVersion == 2){
    	        	db.beginTransaction();
    				try {
    					db.execSQL("CREATE TABLE " + TattoosContract.TATTOO_COMMENTS_TABLE_NAME + " (" + 
    		        			TattoosContract.TATTOO_COMMENTS_COLUMN_NAME_TATTOO_ID + " INTEGER PRIMARY KEY, " + 
    		        			TattoosContract.TATTOO_COMMENTS_COLUMN_NAME_LASTCOMMENTID + " INTEGER)");
    					// Without this call, endTransaction in the finally block rolls the CREATE
    					// back.
    					db.setTransactionSuccessful();
    		        } finally {
    		           db.endTransaction();
    		        }
	        	} else if (  (oldVersion == 1 || oldVersion == 2) && newVersion == 3){
	        		db.beginTransaction();
    				try {
    					// IF NOT EXISTS is needed because a version 2 database may already have
    					// this table, and a plain CREATE TABLE would then throw.
    					db.execSQL("CREATE TABLE IF NOT EXISTS " + TattoosContract.TATTOO_COMMENTS_TABLE_NAME + " (" + 
		        			TattoosContract.TATTOO_COMMENTS_COLUMN_NAME_TATTOO_ID + " INTEGER PRIMARY KEY, " + 
		        			TattoosContract.TATTOO_COMMENTS_COLUMN_NAME_LASTCOMMENTID + " INTEGER)");
    					db.setTransactionSuccessful();
    		        } finally {
    		           db.endTransaction();
    		        }
    	        }
	        }
	        // This runs on every upgrade that is not from version 0, whichever branch was taken.
	        upgrading = false;
    	}
    }
}
