/*
 * Fills rows of named entries with a name and a count on alternating backgrounds, and opens
 * TatsGalleryActivity for the tapped entry. The gallery opens by user id when the entry has a
 * positive id and by search term otherwise, and the name is always sent as the title.
 */
package com.evnoza.tattoos2.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.activities.TatsGalleryActivity;
import com.evnoza.tattoos2.values.CategoryInfo;

import java.util.List;

public class NicknameListAdapter extends ArrayAdapter<CategoryInfo> {
    final Context activityContext;
    public NicknameListAdapter(Context context, int resourceId, int textViewResourceId, List<CategoryInfo> items) {
        super(context, resourceId, textViewResourceId, items);
        activityContext = context;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = super.getView(position, convertView, parent);
    	LinearLayout categoryListItemLayout = (LinearLayout) view.findViewById(R.id.CategoryListItemEven);
    	
    	// Both the inner layout and the row get the parity background on each bind; e.g. position
    	// 0 is even and gets list_item_even.
    	if (position % 2 != 0) {
    		categoryListItemLayout.setBackgroundResource(R.drawable.list_item_odd);
    		view.setBackgroundResource(R.drawable.list_item_odd);
    	} else {
    		categoryListItemLayout.setBackgroundResource(R.drawable.list_item_even);
    		view.setBackgroundResource(R.drawable.list_item_even);
    	}
    	
    	final CategoryInfo info = getItem(position);
		TextView name = (TextView) view.findViewById(R.id.CategoryListItemName);
		TextView count = (TextView) view.findViewById(R.id.CategoryListItemAmount);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent (activityContext, TatsGalleryActivity.class);
				intent.putExtra("lt", info.type);
				intent.putExtra("title", info.name);
				// known users open by id, others by search term
				if (info.id > 0) {
					// An id of 0 or below sends the name as "term" instead, so exactly one of
					// "uid" and "term" is set.
					intent.putExtra("uid", String.valueOf(info.id));
				} else {
					intent.putExtra("term", info.name);
				}
				activityContext.startActivity(intent);
			}
		});
		name.setText(info.name);
		count.setText(info.count);
		
    	// The theme is applied last, after the backgrounds and text have been set.
    	View rootLayout = view.getRootView();
    	AppTheme.apply(rootLayout);
		return view;
	}
}
