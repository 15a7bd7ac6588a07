/*
 * Shows contest winners in an expandable list, with one group per contest and that contest's
 * winners as its children. The data for each group header is the first entry of its inner list,
 * copied into mParentData in the constructor. Child rows show the nickname, either votes and stars
 * or "Editors' Choice", and a thumbnail from the shared ImageDownloader. Tapping a header opens
 * the gallery for that contest's month and year.
 */
package com.evnoza.tattoos2.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.activities.TatsGalleryActivity;
import com.evnoza.tattoos2.utilities.ImageDownloader;
import com.evnoza.tattoos2.values.TattooInfo;

import java.util.ArrayList;
import java.util.Locale;

public class WinnersListAdapter extends BaseExpandableListAdapter {
	
	public Context mContext;
    /**
     * The constructor replaces this list with its argument, and mParentData is built from it. The
     * two lists keep the same group order.
     */
    public ArrayList<ArrayList<TattooInfo>> mChildTattoos = new ArrayList<ArrayList<TattooInfo>>();
    public ArrayList<TattooInfo> mParentData = new ArrayList<TattooInfo>();
    
    public Bitmap temp;
    Bitmap errorImage;
    public ImageDownloader imageDownloader;

    public WinnersListAdapter(Context context, ArrayList<ArrayList<TattooInfo>> tattoos) {
        mContext = context;
        this.mChildTattoos = tattoos;
        
        temp = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.temp_article_image);
        errorImage = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.error_image);
        imageDownloader = new ImageDownloader(App.images, this.temp, this.errorImage);
        
        // Every inner list must hold at least one entry, because get(0) on an empty one throws.
        // With no contests, there are no groups.
        if (tattoos.size() > 0) {
        	int numContests = tattoos.size();
        	for (int i=0; i<numContests; i++) {
        		mParentData.add(tattoos.get(i).get(0));
        	}

        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
    	ArrayList<TattooInfo> tattoos = mChildTattoos.get(groupPosition);
    	TattooInfo info = tattoos.get(childPosition);
    	
        // Child ids are the tattoo's own id, which is what hasStableIds relies on.
        return info.id;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    	
    	// Inflating and theming happen only for a new view. A recycled view keeps the theme it
    	// already has.
    	if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_winner, null);
            
            View passView = convertView.getRootView();
        	AppTheme.apply(passView);
            
        }
    	
    	TattooInfo info = mChildTattoos.get(groupPosition).get(childPosition);

        TextView nicknameText = (TextView) convertView.findViewById(R.id.submittedByName);
        TextView winDetails = (TextView) convertView.findViewById(R.id.winDetails);
        ImageView image = (ImageView) convertView.findViewById(R.id.winnerThumb);
        
        image.getLayoutParams().width = info.imageSize;
        image.getLayoutParams().height = info.imageSize;
        nicknameText.setText (info.nickname);
        // Type 1 shows results. For example, 120 votes with rating 4.5 reads "120 votes/4.5
        // Stars". Any other type reads "Editors' Choice".
        if (info.type == 1) {
            winDetails.setText(info.votes + " votes/" + info.rating + " Stars");
        } else {
        	winDetails.setText("Editors' Choice");
        }
        image.getLayoutParams().width = info.imageSize;
        // With no image URL, the placeholder drawable is shown and no download starts.
        if (info.image != null) {
            imageDownloader.download(info.image, image);
        } else {
            image.setImageResource(R.drawable.temp_article_image);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
    	
    	// Without this null check, the call would throw. groupPosition must still be a valid index
    	// into the list.
    	if (mChildTattoos != null) {
    		ArrayList<TattooInfo> tattoos = mChildTattoos.get(groupPosition);
    		return tattoos.size();
    	}
    	
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are one-based positions: group 0 has id 1, group 1 has id 2.
        return groupPosition + 1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_title_bar, null);
            
            View passView = convertView.getRootView();
        	AppTheme.apply(passView);
            
        }
        final TattooInfo tattoo = mParentData.get(groupPosition);

        TextView titleText = (TextView) convertView.findViewById(R.id.listItemName);
        TextView countText = (TextView) convertView.findViewById(R.id.listItemAmount);
        
        // The month is uppercased with the US locale so the title does not depend on the device
        // language. For example, "march" and year 2014 give "MARCH 2014".
        titleText.setText (tattoo.month.toUpperCase(Locale.US) + " " + tattoo.year);
        countText.setText ("See all " + tattoo.entries + " entries");
        
        convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent tatsGalleryActivity = new Intent(mContext, TatsGalleryActivity.class);
				// The gallery gets the numeric month, numberedMonth, not the month name shown in
				// the title.
				tatsGalleryActivity.putExtra("lt", "pastcontest");
				tatsGalleryActivity.putExtra("month", String.valueOf (tattoo.numberedMonth));
				tatsGalleryActivity.putExtra("year", String.valueOf(tattoo.year));
            	mContext.startActivity(tatsGalleryActivity);
            	
			}
        	
        });
        
        // Visibility is reset on every bind, so a reused header is always shown.
        convertView.setVisibility(View.VISIBLE);
        
        return convertView;
        
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildTattoos.get(groupPosition).get(childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mParentData.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // There is one group per inner list given to the constructor.
        return mParentData.size();
    }
    
    
    
    
}
