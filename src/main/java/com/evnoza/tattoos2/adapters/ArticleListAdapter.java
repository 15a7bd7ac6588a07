/*
 * Fills article list rows with a title, an HTML snippet and a thumbnail, and opens ArticleActivity
 * for the tapped article. Thumbnails go through one ImageDownloader per adapter, built on the
 * shared App.images store with a placeholder and an error bitmap.
 */
package com.evnoza.tattoos2.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.activities.ArticleActivity;
import com.evnoza.tattoos2.utilities.ImageDownloader;
import com.evnoza.tattoos2.values.ArticleInfo;

import java.util.List;

public class ArticleListAdapter extends ArrayAdapter<ArticleInfo> {
	 
	final Context activityContext;
	Bitmap temp;
    Bitmap errorImage;
    ImageDownloader imageDownloader;
    
    public ArticleListAdapter(Context context, int resourceId, int textViewResourceId, List<ArticleInfo> items) {
    	super(context,resourceId,textViewResourceId,items);
    	activityContext = context;
    	
        // Both bitmaps are decoded once here and handed to the downloader, rather than decoded for
        // each row.
        temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.temp_article_image);
        errorImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.error_image);
        imageDownloader = new ImageDownloader(App.images, temp, errorImage);
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// The base class inflates or reuses the row and puts the item's toString() into the text
    	// view given as textViewResourceId; the fields below are then set directly.
    	View view = super.getView(position, convertView, parent);
    	View rootLayout = view.getRootView();
    	// The theme is applied on every bind, so reused rows are styled again.
    	AppTheme.apply(rootLayout);
    	
    	final ArticleInfo info = getItem(position);
    	TextView title = (TextView) view.findViewById(R.id.title);
    	ImageView image = (ImageView) view.findViewById(R.id.articleImage);
    	TextView content = (TextView) view.findViewById(R.id.snippet);

    	// A new listener on each bind captures this row's item, so a recycled view never opens the
    	// article it showed before.
    	view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent (activityContext, ArticleActivity.class);
				// The id travels as a String under "id".
				intent.putExtra("id", String.valueOf(info.id));
				activityContext.startActivity(intent);
			}
    	});
    	
    	title.setText(info.title);
    	content.setText(Html.fromHtml(info.snippet));
    	// Without an image URL the placeholder drawable is set, which also replaces any image left
    	// on a reused view.
    	if (info.imageOne != null) {
    		imageDownloader.download(info.imageOne, image);
    	} else {
    		image.setImageResource(R.drawable.temp_article_image);
    	}
    	
		return view;
	}
}
