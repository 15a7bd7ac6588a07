/*
 * Table, view and column names shared by the database helper's CREATE statements; the class only
 * holds string constants and cannot be instantiated. Several columns reuse the platform's "_id"
 * name, and the same name means different things in different tables.
 */
package com.evnoza.tattoos2.providers;

import android.provider.BaseColumns;

public final class TattoosContract implements BaseColumns {
	// To prevent someone from accidentally instantiating the contract class,
	// give it an empty constructor.
	private TattoosContract() {}
	
	/* User Data Columns */
	
		public static final String TATTOO_UDATA_TABLE_NAME = "tattoos_udata";
		/**
		 * BaseColumns._ID is "_id", so this column and LOCATION_UDATA_COLUMN_NAME_ID below have
		 * the same name even though one uses the constant and the other a literal.
		 */
		public static final String TATTOO_UDATA_COLUMN_NAME_ID = BaseColumns._ID;
		public static final String TATTOO_UDATA_COLUMN_NAME_ORDER = "order_id";
		public static final String TATTOO_UDATA_COLUMN_NAME_FAV = "favorite";
		public static final String TATTOO_UDATA_COLUMN_NAME_RATING = "rating";
		public static final String LOCATION_UDATA_TABLE_NAME = "locations_udata";
		public static final String LOCATION_UDATA_COLUMN_NAME_ID = "_id";
		public static final String LOCATION_UDATA_COLUMN_NAME_RATING = "rating";
		
	/* Tattoo Comments Columns */
		
		public static final String TATTOO_COMMENTS_TABLE_NAME = "tattoo_comments";
		/**
		 * The comments table is keyed by the tattoo id stored under "_id", so it holds at most one
		 * last-comment id per tattoo.
		 */
		public static final String TATTOO_COMMENTS_COLUMN_NAME_TATTOO_ID = "_id";
		public static final String TATTOO_COMMENTS_COLUMN_NAME_LASTCOMMENTID = "last_comment_id";
		
	/* My Tattoos Columns */
	
		public static final String MY_TATTOOS_TABLE_NAME = "my_tattoos";
		/**
		 * In my_tattoos the tattoo id is "tat_id", while "_id" (MY_TATTOOS_COLUMN_NAME_LOCAL_ID)
		 * is the local key, created as TEXT PRIMARY KEY by the helper.
		 */
		public static final String MY_TATTOOS_COLUMN_NAME_ID = "tat_id";
		public static final String MY_TATTOOS_COLUMN_NAME_LOCAL_ID = BaseColumns._ID;
		public static final String MY_TATTOOS_COLUMN_NAME_STATUS = "tattoo_status";
		public static final String MY_TATTOOS_COLUMN_NAME_IMAGE_PATH = "image";
		public static final String MY_TATTOOS_COLUMN_NAME_IMAGE_LOCAL = "local_image";
		/**
		 * The constant's name does not match the stored column name "last_entered"; queries must
		 * use the constant.
		 */
		public static final String MY_TATTOOS_COLUMN_NAME_HOT_INK = "last_entered";
		public static final String MY_TATTOOS_COLUMN_NAME_MESSAGE = "status_message";
		public static final String MY_TATTOOS_COLUMN_NAME_TYPE = "tattoo_type";
		
		/**
		 * The view's column names match the aliases written in the helper's CREATE VIEW, and the
		 * view's "_id" is my_tattoos.tat_id, not the local "_id".
		 */
		public static final String MY_TATTOOS_TATTOO_UDATA_VIEW = "my_tattoos_udata";
		public static final String MY_TATTOOS_TATTOO_UDATA_VIEW_COLUMN_NAME_ID = "_id";
		public static final String MY_TATTOOS_TATTOO_UDATA_VIEW_COLUMN_NAME_TATTOO_STATUS = "status";
		public static final String MY_TATTOOS_TATTOO_UDATA_VIEW_COLUMN_NAME_TATTOO_HOT_INK = "last_entered";
		public static final String MY_TATTOOS_TATTOO_UDATA_VIEW_COLUMN_NAME_STATUS_MESSAGE = "status_message";
		public static final String MY_TATTOOS_TATTOO_UDATA_VIEW_COLUMN_NAME_TATTOO_TYPE = "tattoo_type";
		public static final String MY_TATTOOS_TATTOO_UDATA_VIEW_COLUMN_NAME_IMAGE_PATH = "image";
		
		/**
		 * Rating and favorite come from tattoos_udata through a LEFT JOIN, so they read as null
		 * for a tattoo that has no user-data row.
		 */
		public static final String MY_TATTOOS_TATTOO_UDATA_VIEW_COLUMN_NAME_RATING = "rating";
		public static final String MY_TATTOOS_TATTOO_UDATA_VIEW_COLUMN_NAME_FAV = "favorite";
}
