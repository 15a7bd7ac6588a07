/*
 * Shows each review of a location as "nickname - date" above its body. When a row is tapped, it
 * builds a plain-text share message and hands it to ShareActivity. Review fields hold HTML, so
 * Html.fromHtml is used both for display and, through string concatenation, to flatten the text
 * for sharing.
 */
package com.evnoza.tattoos2.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.activities.ShareActivity;
import com.evnoza.tattoos2.values.LocationReviewInfo;

import java.util.List;

public class LocationReviewListAdapter extends ArrayAdapter<LocationReviewInfo> {
    
	final Context activityContext;
	
    public LocationReviewListAdapter(Context context, int resourceId, int textViewResourceId, List<LocationReviewInfo> items) {
        super(context, resourceId, textViewResourceId, items);
        activityContext = context;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = super.getView(position, convertView, parent);
    	View rootLayout = view.getRootView();
    	AppTheme.apply(rootLayout);
    	
    	final LocationReviewInfo info = getItem(position);
		TextView title = (TextView) view.findViewById(R.id.reviewDate);
		TextView body = (TextView) view.findViewById(R.id.reviewText);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	msg[0] = App.Config.shareAppText() + " app: " + App.url;
				// The message is a header naming the location with App.url, a blank line,
				// "nickname - date", a blank line, and then the body.
				StringBuilder stringBuilder = new StringBuilder();
		    	// Concatenating the Spanned returned by Html.fromHtml keeps only its text, so tags
		    	// and entities are rendered out of the shared message.
		    	stringBuilder.append("Check out this review of " + Html.fromHtml(info.locationName) + " on Tattoo Designs Free: " + App.url);
		    	stringBuilder.append('\n');
		    	stringBuilder.append('\n');
		    	stringBuilder.append(Html.fromHtml(info.nickname) + " - " + info.date);
		    	stringBuilder.append('\n');
		    	stringBuilder.append('\n');
		    	stringBuilder.append(Html.fromHtml(info.body));
		    	msg[0] = stringBuilder.toString();

				Intent intent = new Intent(activityContext, ShareActivity.class);
				// The finished text reaches ShareActivity under the "message" extra.
				intent.putExtra("message", msg[0]);
				activityContext.startActivity(intent);
			}
		});
		
		title.setText(Html.fromHtml(info.nickname) + " - " + info.date);
		body.setText(Html.fromHtml(info.body));
		
		return view;
	}
    
	/**
	 * A single slot shared by every row's listener; it holds the message built most recently.
	 */
	String[] msg = new String[1];
    
}
