/*
 * Shows one comment per row and lets the user share or report it. ArrayAdapter's own getView
 * builds or reuses the row, and the adapter then themes it, fills the nickname, date and body, and
 * gives the share and flag buttons click listeners that start another activity for that row's
 * comment. The constructor also joins the tattoo ids of all comments into one string.
 */
package com.evnoza.tattoos2.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.activities.ReportTattooCommentActivity;
import com.evnoza.tattoos2.activities.ShareActivity;
import com.evnoza.tattoos2.values.TattooCommentInfo;

import java.util.List;

public class TattooCommentListAdapter extends ArrayAdapter<TattooCommentInfo> {
	SQLiteDatabase db = App.getDatabase();
	final Context activityContext;
	List<TattooCommentInfo> commentInfos;
    String allCommentedTattoos = "";
	
	public TattooCommentListAdapter(Context context, int resource, int textViewResourceId, List<TattooCommentInfo> comments) {
		super(context, resource, textViewResourceId, comments);
		activityContext = context;
		commentInfos = comments;
		StringBuilder tattooIds = new StringBuilder();
        // Puts "-" only between ids, not before the first one. For example, ids 4, 9, 4 give
        // "4-9-4", duplicates are kept, and an empty list leaves the field as "".
        for (int i = 0; i< comments.size(); i++){
            if (tattooIds.length() > 0 )
                tattooIds.append("-");
            tattooIds.append( comments.get(i).tattooId );
        }
        allCommentedTattoos = tattooIds.toString();
	}
	
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class inflates or recycles the row from the resource given to the constructor.
		// The lookups below depend on that layout holding these ids.
		View v = super.getView(position, convertView, parent);
		LinearLayout itemLayout = (LinearLayout)v.findViewById(R.id.commentListItem);
		View passView = itemLayout.getRootView();
    	// Theming runs on every bind, so recycled rows are themed again too.
    	AppTheme.apply(passView);
    	
    	// The listeners capture this final item, so each click acts on the comment bound at that
    	// moment. A recycled row gets fresh listeners when it is bound again.
    	final TattooCommentInfo info = getItem(position);
    	
    	TextView nicknameText = (TextView)v.findViewById(R.id.commentName);
    	TextView dateText = (TextView)v.findViewById(R.id.commentDate);
    	TextView bodyText = (TextView)v.findViewById(R.id.commentText);
    	View shareButton = (View)v.findViewById(R.id.commentShare);
    	View flagButton = (View)v.findViewById(R.id.commentFlag);
    	
    	nicknameText.setText((CharSequence)info.nickname);
    	dateText.setText((CharSequence)info.date );
    	bodyText.setText((CharSequence)info.body);
    	
    	
    	shareButton.setOnClickListener( new View.OnClickListener() {
    		
			@Override
			public void onClick(View view) {
				String shareIntroText = App.Config.shareAppText() + " " + App.url;
				// The message puts the header, nickname, date and body on separate lines, then
				// ends with the app name and App.url.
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
				// The whole comment object goes to the report screen as an extra, so
				// TattooCommentInfo must be a type putExtra accepts.
				flagActivity.putExtra("info", info );
				activityContext.startActivity(flagActivity);
			}
				
		});
    	
    	
    	
    	return v;
	}

}
