/*
 * Supplies the action-bar navigation spinner: the closed spinner shows one title label, and the
 * open list shows the given strings with alternating brown backgrounds. The entry at position 0 is
 * collapsed in the open list, and the closed label comes from App.page rather than from the
 * selected string.
 */
package com.evnoza.tattoos2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.R;

import java.util.Locale;

public class ActionBarArrayAdapter extends ArrayAdapter<String> {

	private Context mContext;
	/**
	 * Set to the simple class name of the context passed to the constructor.
	 */
	String page;

	public ActionBarArrayAdapter(Context context, String[] strings) {
	   super(context, 0, strings);
	   mContext = context;
	   page = mContext.getClass().getSimpleName();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v;
		if (position == 0) {
			// the first entry is hidden from the drop-down
			TextView tv = new TextView(getContext());
			// GONE together with zero height and width keeps this row from taking any space in the
			// open list.
			tv.setVisibility(View.GONE);
			tv.setHeight(0);
			tv.setWidth(0);
			v = tv;
		} else {
			// Rows are colored by parity, and null is passed as convertView, so each row is built
			// fresh and never keeps another position's color; e.g. position 1 gets brown and
			// position 2 light brown, both with white text.
			if (position % 2 == 0) { //even
				v = super.getDropDownView(position, null, parent);
				v.setBackgroundColor(mContext.getResources().getColor(R.color.lightbrown));
				final TextView title = (TextView) v.findViewById(android.R.id.text1);
				title.setTextColor(mContext.getResources().getColor(R.color.white));
			} else { //odd
				v = super.getDropDownView(position, null, parent);
				v.setBackgroundColor(mContext.getResources().getColor(R.color.brown));
				final TextView title = (TextView) v.findViewById(android.R.id.text1);
				title.setTextColor(mContext.getResources().getColor(R.color.white));
			}
		}

		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    if (convertView == null) {
	        LayoutInflater inflater = LayoutInflater.from(mContext);
	        convertView = inflater.inflate(R.layout.simple_dropdown_item_actionbar, null);
	    }
	    
	    ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(mContext.getResources().getColor(R.color.dark_grey));
	    // App.page is shown unless it is null, empty or "HOME"; otherwise the app name is shown,
	    // upper-cased with Locale.ENGLISH so the casing does not depend on the device locale.
	    if (App.page != null && App.page.length() > 0 && !App.page.equals("HOME")) {
			((TextView) convertView.findViewById(android.R.id.text1)).setText(App.page);
	    } else {
		    ((TextView) convertView.findViewById(android.R.id.text1)).setText(mContext.getResources().getString(R.string.app_name).toUpperCase(Locale.ENGLISH));
	    }
	    
	    return convertView;
	}

}
