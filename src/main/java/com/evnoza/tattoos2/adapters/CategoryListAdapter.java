/*
 * Fills category rows with a name and a count on alternating backgrounds, and opens
 * TatsGalleryActivity for the tapped category. Each row's click listener is rebuilt on every bind
 * and passes the category's type and id as extras.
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

public class CategoryListAdapter extends ArrayAdapter<CategoryInfo> {
    final Context activityContext;

    public CategoryListAdapter(Context context, int resourceId, int textViewResourceId, List<CategoryInfo> items) {
        super(context, resourceId, textViewResourceId, items);
        activityContext = context;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = super.getView(position, convertView, parent);
    	// The row layout must contain CategoryListItemEven; its root view is the one the theme is
    	// applied to.
    	LinearLayout categoryListItemLayout = (LinearLayout) view.findViewById(R.id.CategoryListItemEven);
    	View rootLayout = categoryListItemLayout.getRootView();
    	AppTheme.apply(rootLayout);
    	
    	// Both the inner layout and the row get the parity background on each bind, so a recycled
    	// row never keeps the other color; e.g. position 3 is odd and gets list_item_odd.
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
				// "lt" carries the type as it is, while the id is sent as a String under "c".
				intent.putExtra("lt", info.type);
				intent.putExtra("c", String.valueOf(info.id));
				activityContext.startActivity(intent);
			}
		});
		name.setText(info.name);
		count.setText(info.count);
		return view;
	}
    
}
