/*
 * Fills gallery cells with tattoo thumbnails and opens the tattoo screen when one is tapped. Each
 * cell's frame and image are sized from the item's own width and height. The image is loaded
 * through a shared ImageDownloader, or hidden when there is no thumbnail URL. The tap passes the
 * item's id, offset and list type, plus whichever optional filter fields are set.
 */
package com.evnoza.tattoos2.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.activities.TattooActivity;
import com.evnoza.tattoos2.utilities.ImageDownloader;
import com.evnoza.tattoos2.values.TattooGalleryInfo;

import java.util.List;

public class TattoosAdapter extends ArrayAdapter<TattooGalleryInfo> {

    final Context activityContext;
    Bitmap temp;
    Bitmap errorImage;
    ImageDownloader imageDownloader;

    public TattoosAdapter(Context context, int resource, int textViewResourceId,
            List<TattooGalleryInfo> tattoos) {
    	
        super(context, resource, textViewResourceId, tattoos);

        activityContext = context;
        
        // Both bitmaps are decoded once per adapter and shared by every download through the
        // ImageDownloader.
        temp = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.temp_article_image);
        errorImage = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.error_image);
        imageDownloader = new ImageDownloader(App.images, this.temp, this.errorImage);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        
        View passView = v.getRootView();
    	AppTheme.apply(passView);
    	
    	final TattooGalleryInfo info = getItem(position);

        LinearLayout imageFrame = (LinearLayout) v.findViewById(R.id.galleryimage);
        ImageView image = (ImageView) v.findViewById(R.id.image);
        
        // Layout params are set in pixels, and both the frame and the image get the same size.
        // CENTER_CROP then fills that box and crops whatever does not fit.
        imageFrame.getLayoutParams().width = info.width;
        imageFrame.getLayoutParams().height = info.height;
        image.getLayoutParams().width = info.width;
        image.getLayoutParams().height = info.height;
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent tattooActivity = new Intent(activityContext, TattooActivity.class);
                // The id and offset are sent as strings.
                tattooActivity.putExtra("id", String.valueOf(info.id));
                tattooActivity.putExtra("o", String.valueOf(info.offset));
                tattooActivity.putExtra("lt", info.listType);
                
                // Each optional extra is added only when it is non-null and non-empty, so the
                // receiver sees a missing key rather than an empty string. Note that term travels
                // under the key "t".
                if (info.cid != null && info.cid.length() > 0)
                    tattooActivity.putExtra("cid", info.cid);
                if (info.uid != null && info.uid.length() > 0)
                    tattooActivity.putExtra("uid", info.uid);
                if (info.term != null && info.term.length() > 0)
                    tattooActivity.putExtra("t", info.term);
                if (info.ids != null && info.ids.length() > 0)
                    tattooActivity.putExtra("ids", info.ids);
                if (info.month != null && info.month.length() > 0)
                    tattooActivity.putExtra("month", info.month);
                if (info.year != null && info.year.length() > 0)
                    tattooActivity.putExtra("year", info.year);
                
                activityContext.startActivity(tattooActivity);
            }

        });
        // VISIBLE has to be set again because a recycled cell may have been hidden. INVISIBLE,
        // unlike GONE, keeps the cell's space, so the grid stays aligned.
        if (info.thumb != null) {
        	image.setVisibility(View.VISIBLE);
        	imageDownloader.download(info.thumb, image);
        } else {
            image.setVisibility(View.INVISIBLE);
        }

        return v;
    }

}
