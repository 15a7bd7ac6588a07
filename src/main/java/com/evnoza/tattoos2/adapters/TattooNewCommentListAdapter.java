/*
 * Shows new comments with a tattoo thumbnail and lets the user dismiss a row by tapping it or
 * flinging it sideways. A dismissal writes the comment's id into tattoo_comments.last_comment_id
 * for its tattoo, but only when that moves the stored value forward. It then removes the row from
 * the shared list and redraws. A tap also opens TattooActivity with the row's index and the
 * dash-joined ids of the remaining comments. Thumbnails load through an ImageDownloader built once
 * in the constructor, and the share and flag buttons work as they do in the plain comment adapter.
 */
package com.evnoza.tattoos2.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.activities.ReportTattooCommentActivity;
import com.evnoza.tattoos2.activities.ShareActivity;
import com.evnoza.tattoos2.activities.TattooActivity;
import com.evnoza.tattoos2.utilities.ImageDownloader;
import com.evnoza.tattoos2.values.TattooCommentInfo;

import java.util.List;

public class TattooNewCommentListAdapter extends ArrayAdapter<TattooCommentInfo> {
	
	SQLiteDatabase db = App.getDatabase();
	final Context activityContext;
    Bitmap temp;
    Bitmap errorImage;
	/**
	 * This is the same list handed to super, so removing from it and calling notifyDataSetChanged
	 * changes what the list shows.
	 */
	List<TattooCommentInfo> commentInfos;
	ImageDownloader imageDownloader;
    String allCommentedTattoos = "";
    
	
	public TattooNewCommentListAdapter(Context context, int resource, int textViewResourceId, List<TattooCommentInfo> comments) {
		super(context, resource, textViewResourceId, comments);
		
		activityContext = context;
		commentInfos = comments;
		// A tap joins them again from the rows left.
        allCommentedTattoos = joinTattooIds();
		
		// Both bitmaps are decoded once per adapter and handed to the ImageDownloader with
		// App.images, so every row's download shares them.
		temp = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.temp_article_image);
        errorImage = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.error_image);
        imageDownloader = new ImageDownloader(App.images, this.temp, this.errorImage);
	}
	

	/**
	 * Same "-" join of the rows' tattooIds as the plain comment adapter. For example, 12, 7 gives
	 * "12-7", and no rows give "".
	 */
	private String joinTattooIds() {
		StringBuilder tattooIds = new StringBuilder();
        for (int i = 0; i< commentInfos.size(); i++){
            if (tattooIds.length() > 0 )
                tattooIds.append("-");
            tattooIds.append( commentInfos.get(i).tattooId );
        }
        return tattooIds.toString();
	}

	private GestureDetector gestureDetector;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View v = super.getView(position, convertView, parent);
		LinearLayout itemLayout = (LinearLayout)v.findViewById(R.id.commentListItem);
		View passView = itemLayout.getRootView();
    	AppTheme.apply(passView);
    	
    	final TattooCommentInfo info = getItem(position);
    	
    	TextView nicknameText = (TextView)v.findViewById(R.id.commentName);
    	TextView dateText = (TextView)v.findViewById(R.id.commentDate);
    	TextView bodyText = (TextView)v.findViewById(R.id.commentText);
    	ImageView thumb = (ImageView)v.findViewById(R.id.tattooThumb);
    	View shareButton = (View)v.findViewById(R.id.commentShare);
    	View flagButton = (View)v.findViewById(R.id.commentFlag);
    	
    	nicknameText.setText((CharSequence)info.nickname);
    	dateText.setText((CharSequence)info.date );
    	bodyText.setText((CharSequence)info.body);
    	
    	// A row without a thumbnail URL never calls the downloader and shows the error drawable
    	// right away.
    	if (info.thumb != null) {
    		imageDownloader.download(info.thumb, thumb);
    	} else {
    		thumb.setImageResource( R.drawable.error_image );
    	}
    	
    	// A new detector is built on each bind from the current position, comment and joined id
    	// string. Rebinding after a removal therefore refreshes the positions.
    	gestureDetector = new GestureDetector(activityContext, new ListGestureDetector(position, info, allCommentedTattoos ));
    	// each row keeps the detector bound to its own position
    	final GestureDetector rowDetector = gestureDetector;
    	
    	// Only touches on the commentData area reach the detector, so the share and flag buttons
    	// keep their own clicks.
    	v.findViewById(R.id.commentData).setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View view, MotionEvent motionEvent) {
    			return rowDetector.onTouchEvent(motionEvent); }
    		});
    	
    	
    	shareButton.setOnClickListener( new View.OnClickListener() {
    		
			@Override
			public void onClick(View view) {
				String shareIntroText = App.Config.shareAppText() + " " + App.url;
				String shareMessage = "Check out this comment: \n\n" + info.nickname + "\n" + info.date + "\n" 
						+ info.body + "\nRead more on " +activityContext.getResources().getString(R.string.app_name) + ": " + App.url;
				
				Intent shareActivity = new Intent(activityContext, ShareActivity.class);
				shareActivity.putExtra("message", shareMessage);
				activityContext.startActivity(shareActivity);
			}
				
		});
    	
    	flagButton.setOnClickListener( new View.OnClickListener() {
    		
			@Override
			public void onClick(View view) {
				
				Intent flagActivity = new Intent(activityContext, ReportTattooCommentActivity.class);
				flagActivity.putExtra("info", info );
				activityContext.startActivity(flagActivity);
			}
				
		});
    	
    	
    	return v;
	}
	
	
	/**
	 * Turns a tap or a sideways fling on one row into a dismissal of that row's comment. It uses
	 * the position and comment captured when the row was bound.
	 */
	class ListGestureDetector extends GestureDetector.SimpleOnGestureListener {

		SQLiteDatabase db = App.getDatabase();
		TattooCommentInfo commentInfo;
		int position;
        String ids;
		
		ListGestureDetector(int pos, TattooCommentInfo info, String allIDs) {
			super();
			this.position = pos;
			this.commentInfo = info;
            this.ids = allIDs;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			updateCommentData();
			
			Intent tattooActivity = new Intent(activityContext, TattooActivity.class);
    		// TattooActivity receives the id as a string, not a number.
    		tattooActivity.putExtra("id", String.valueOf(commentInfo.tattooId));
    		
    		tattooActivity.putExtra("lt", "comments");
    		// The join runs before the row is removed, so "ids" still contains the tapped comment
    		// and "o" is its index in that string. For example, rows 12, 7, 30 tapped at index 1
    		// send o "1" and ids "12-7-30".
    		allCommentedTattoos = joinTattooIds();
    		tattooActivity.putExtra("o", String.valueOf(position));
            tattooActivity.putExtra("ids", allCommentedTattoos);
            tattooActivity.putExtra("gcmlanding", "comments");
    		
    		
    		activityContext.startActivity(tattooActivity);
    		// Removal happens after the activity is started. The later rows shift up one index and
    		// get new detectors when notifyDataSetChanged rebinds them.
    		commentInfos.remove(position);
    		notifyDataSetChanged();
			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		
		public void updateCommentData() {
			ContentValues cv = new ContentValues();
	    	cv.put("last_comment_id", Long.valueOf(commentInfo.id));
	    	
	    	// The second condition only lets last_comment_id grow. If the stored value is 40,
	    	// comment 35 leaves it at 40, while comment 52 sets it to 52.
	    	String where = "_id = ? AND last_comment_id < ?";
	    	String[] whereArgs = new String[] { String.valueOf(commentInfo.tattooId), String.valueOf(commentInfo.id) };
	                   
	    	// If no tattoo_comments row matches this tattooId, nothing is written, but callers
	    	// still remove the comment from the list.
	    	db.update("tattoo_comments", cv, where, whereArgs);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		 	// Any exception thrown in here is swallowed, and the fling is then reported as not
		 	// handled.
		 	try {
		     	// A fling that travels more than 250 px vertically is treated as scrolling and
		     	// leaves the row alone.
		     	if (Math.abs(e1.getY() - e2.getY()) > 250) return false ;
		     	
		     	// right to left swipe
		     	if(e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 100) {		     		
		     		updateCommentData();	
		     		
		     		commentInfos.remove(position);
		     		notifyDataSetChanged();
			     	return true;			     	
		 		}
		     	
		     	// left to right swipe
		     	else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 100) {
		     		updateCommentData();
		     		
		     		commentInfos.remove(position);
		     		notifyDataSetChanged();
		     		return true;
				}
		     	
				} catch (Exception e) {
				}
			return false;
		}
		
		
			
	}
}
