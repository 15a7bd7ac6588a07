/*
 * Fills location rows with a name, an address, a distance and two star ratings, and opens
 * LocationActivity for the tapped location. The address is assembled from whichever street, city,
 * state and zip parts are present, with separators added only between parts that are present.
 */
package com.evnoza.tattoos2.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.activities.LocationActivity;
import com.evnoza.tattoos2.values.LocationInfo;

import java.util.List;

public class LocationsListAdapter extends ArrayAdapter<LocationInfo> {
    
	final Context activityContext;
    
    public LocationsListAdapter(Context context, int resourceId, int textViewResourceId, List<LocationInfo> items) {
        super(context, resourceId, textViewResourceId, items);
        activityContext = context;
    }
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = super.getView(position, convertView, parent);
    	View rootLayout = view.getRootView();
    	AppTheme.apply(rootLayout);
    	
    	final LocationInfo info = getItem(position);
    	TextView name = (TextView) view.findViewById(R.id.locationName);
    	TextView distance = (TextView) view.findViewById(R.id.locationDistance);
    	TextView address = (TextView) view.findViewById(R.id.address);
    	RatingBar allRating = (RatingBar) view.findViewById(R.id.locations_overall_rating_stars);
    	RatingBar myRating = (RatingBar) view.findViewById(R.id.locations_my_rating_stars);

    	view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set on the list's own LocationInfo object, so it stays set after the
				// new screen opens.
				info.selected = 1;
				Intent intent = new Intent(activityContext, LocationActivity.class);
				intent.putExtra("id", String.valueOf(info.id));
				
				// The "dist" extra is added only when a distance exists, so the receiving screen
				// may not get it.
				if (info.distance != null && info.distance.length() > 0) {
					intent.putExtra("dist", info.distance);
				}
				
				activityContext.startActivity(intent);
			}
		});
    	
		// A missing name is cleared explicitly, so a reused row does not keep the previous
		// location's name.
		if (info.name != null && info.name.length() > 0) {
			name.setText(Html.fromHtml(info.name));
		} else {
			name.setText("");
		}
		
		// Each part is appended only when it is non-empty, and its separator only when text comes
		// before it; e.g. street "12 Main St", city "Springfield", state "IL" and zip "62701" give
		// "12 Main St Springfield, IL 62701", and with no street the result is "Springfield, IL
		// 62701".
		StringBuilder stringBuilder = new StringBuilder();
		if (info.street != null && info.street.length() > 0) {
    		stringBuilder.append(info.street);
		}

		if (info.city != null && info.city.length() > 0) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(" ");
			}
			stringBuilder.append(info.city);
		}

		if (info.state != null && info.state.length() > 0) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(", ");
			}
			stringBuilder.append(info.state);
		}
		
		if (info.zipcode != null && info.zipcode.length() > 0) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(" ");
			}
			stringBuilder.append(info.zipcode);
		}

		// With no parts at all, the address text is cleared rather than left over from a recycled
		// row.
		if (stringBuilder.length() > 0) {
			address.setText(Html.fromHtml(stringBuilder.toString()));
		} else {
			address.setText("");
		}
		
		// The overall rating and the user's own rating feed separate star bars.
		allRating.setRating(info.rating);
		myRating.setRating(info.userRating);

		// A distance is shown with an " mi" suffix, e.g. "2.4" becomes "2.4 mi"; when there is
		// none, the view is GONE and takes no space.
		if (info.distance != null && info.distance.length() > 0) {    		
			distance.setText(info.distance + " mi");
			distance.setVisibility(View.VISIBLE);
		} else {
			distance.setVisibility(View.GONE);
		}
		return view;
	}
	
}
