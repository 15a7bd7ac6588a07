/*
 * Shows the user's submitted tattoos as image tiles sized per item, with a status label, and opens
 * MyTatActivity for the tapped image. The picture depends on the item: a pending item with stored
 * data shows that data, decoded either from Base64 text or from a file in app-private storage.
 * Other items with a usable thumbnail download it through an ImageDownloader on the shared
 * App.images store. Everything else shows the placeholder bitmap.
 */
package com.evnoza.tattoos2.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.activities.MyTatActivity;
import com.evnoza.tattoos2.utilities.ImageDownloader;
import com.evnoza.tattoos2.values.TattooGalleryInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class MyTattoosAdapter extends ArrayAdapter<TattooGalleryInfo> {
    
    final Context activityContext;
    /**
     * This placeholder is given to the downloader and is also shown directly when an item has no
     * usable image.
     */
    Bitmap temp;
    Bitmap errorImage;
    ImageDownloader imageDownloader;
    
    public MyTattoosAdapter(Context context, int resourceId, int textViewResourceId, List<TattooGalleryInfo> items) {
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
        
        final TattooGalleryInfo info = getItem(position);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        RelativeLayout imageLayout = (RelativeLayout) view.findViewById(R.id.galleryImage);
        TextView status = (TextView) view.findViewById(R.id.status);

        // The tile and the image both take the item's own width and height on every bind, so
        // reused rows are resized for the new item.
        imageLayout.getLayoutParams().width = info.width;
        imageLayout.getLayoutParams().height = info.height;
        image.getLayoutParams().width = info.width;
        image.getLayoutParams().height = info.height;
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Only the image, not the whole row, opens the full view; id, offset, type and status are
        // converted to Strings, while localId goes as it is under "oid".
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// open full sized image
				Intent intent = new Intent(activityContext, MyTatActivity.class);
				intent.putExtra("id", String.valueOf(info.id));
				intent.putExtra("oid", info.localId);
				intent.putExtra("o", String.valueOf(info.offset));
				intent.putExtra("type", String.valueOf(info.type));
				intent.putExtra("status", String.valueOf(info.status));
				activityContext.startActivity(intent);
            }
        });

        // status label: 0 = pending, 1 = approved, 2 = declined
        if (info.status == 0) {
        	// A status outside 0 to 2 matches no branch and changes neither the label text nor its
        	// color.
        	status.setText("PENDING");
        	status.setBackgroundColor(activityContext.getResources().getColor(R.color.yellow));
    	} else if (info.status == 1) {
        	status.setText("APPROVED");
        	status.setBackgroundColor(activityContext.getResources().getColor(R.color.green));
    	} else if (info.status == 2) {
        	status.setText("DECLINED");
        	status.setBackgroundColor(activityContext.getResources().getColor(R.color.red));
    	}

        // Visibility is reset before a source is chosen, because the file-read failure below hides
        // the image and a recycled view would otherwise stay hidden.
        image.setVisibility(View.VISIBLE);
        // A pending item without baseEncoded falls through to the thumbnail check.
        if (info.status == 0 && info.baseEncoded != null) { // pending
        	// Only the first five characters are searched for the marker.
        	if (!info.baseEncoded.substring(0,5).contains("/9j/")) { // not base64 JPEG data: treat as a local file name
        		try { 
        			// The value is used as a file name in the app's private files directory; the
        			// stream is decoded into a bitmap and closed before the bitmap is displayed.
        			FileInputStream fis = activityContext.openFileInput(info.baseEncoded);
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
        			image.setImageBitmap(bitmap);
        		} catch (IOException e) {
        			// On a read failure the image becomes INVISIBLE, so it keeps its space in the
        			// tile.
        			image.setVisibility(View.INVISIBLE);
					e.printStackTrace();
        		}
        	} else {
        		// The whole string is decoded with Base64.DEFAULT, and the bytes are decoded into
        		// one bitmap.
        		byte[] imageAsBytes = Base64.decode(info.baseEncoded.getBytes(), Base64.DEFAULT);
        		image.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
        	}
        } else if (info.thumb != null && info.thumb.trim().length() > 0 && !info.thumb.equals("null") && !info.thumb.equals("NULL")) { // remote thumbnail
    		// A thumbnail counts only when it is non-blank after trimming and is not the literal
    		// text "null" or "NULL"; e.g. "  " and "null" both fall through to the placeholder.
    		imageDownloader.download(info.thumb, image);
        } else {
        	// The placeholder covers every other case, including non-pending items with no
        	// thumbnail.
        	image.setImageBitmap(temp);
        }
        
        return view;
    }
    
}
