/*
 * Fills news rows with a title, a formatted date, a trimmed HTML snippet and an image, and opens
 * NewsActivity with the item's url, title, body and date. Binding rewrites the item's date and
 * body in place, so later binds and the click extras see the normalized values. Both rewrites give
 * the same result when they run again.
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
import com.evnoza.tattoos2.activities.NewsActivity;
import com.evnoza.tattoos2.utilities.ImageDownloader;
import com.evnoza.tattoos2.values.ArticleInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class NewsListAdapter extends ArrayAdapter<ArticleInfo> {

	final Context activityContext;
	Bitmap temp;
	Bitmap errorImage;
	ImageDownloader imageDownloader;

    public NewsListAdapter(Context context, int resourceId, int textViewResourceId, List<ArticleInfo> items) {
    	super(context,resourceId,textViewResourceId,items);
    	activityContext = context;

        temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.temp_article_image);
        errorImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.error_image);
        imageDownloader = new ImageDownloader(App.images, temp, errorImage);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = super.getView(position, convertView, parent);
    	View rootLayout = view.getRootView();
    	AppTheme.apply(rootLayout);

    	final ArticleInfo info = getItem(position);
    	TextView title = (TextView) view.findViewById(R.id.title);
    	ImageView image = (ImageView) view.findViewById(R.id.newsImage);
    	TextView date = (TextView) view.findViewById(R.id.date);
    	TextView content = (TextView) view.findViewById(R.id.snippet);

    	view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activityContext, NewsActivity.class);
				// These are read when the row is clicked, after the date and body have been
				// rewritten below; the body travels under "snippet".
				intent.putExtra("url", info.url);
				intent.putExtra("title", info.title);
				intent.putExtra("snippet", info.body);
				intent.putExtra("date", info.date);
				activityContext.startActivity(intent);
			}
    	});

    	title.setText(info.title);
    	
    	// date and time formatting
    	info.date = info.date.replaceAll("T", " "); // yyyy-MM-ddTHH:mm:ssZ <-- before manipulation
    	// replaceAll treats "T" and "Z" as regular expressions, and here they match just those
    	// letters anywhere in the string.
    	info.date = info.date.replaceAll("Z", ""); // yyyy-MM-dd HH:mm:ss

    	// Both formats use the device's default locale and time zone, so the server time is read
    	// as local time.
    	SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Calendar cal = Calendar.getInstance();
    	// If parsing fails, the calendar keeps the current time, so the row shows the moment of
    	// binding.
    	try {
			cal.setTime(serverFormat.parse(info.date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	
		// Gives the full weekday name, full month name, day, year and 12-hour time with an AM/PM
		// marker.
		SimpleDateFormat displayFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm aaa");
		date.setText(displayFormat.format(cal.getTime()));

    	// remove 'read more: "link"' from snippet
    	if (info.body.indexOf("Read more:") > 1) {
    		// The cut ends one character before the marker, which also drops the separator before
    		// it; e.g. "Nice piece. Read more: x" has the marker at index 12 and keeps "Nice
    		// piece.". A marker at index 0 or 1 is not trimmed.
    		info.body = info.body.substring(0, info.body.indexOf("Read more:")-1);
    	}

    	content.setText(Html.fromHtml(info.body));
    	// Without an image URL the placeholder drawable is set, which replaces any image left on a
    	// reused view.
    	if (info.imageOne != null) {
    		imageDownloader.download(info.imageOne, image);
    	} else {
    		image.setImageResource(R.drawable.temp_article_image);
    	}
    	
		return view;
	}
}
