package com.evnoza.tattoos2.utilities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.Host;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
	private final Bitmap placeholder = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
	private final Bitmap error = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);

	private static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void aFailedDownloadShowsTheErrorBitmapAndARecycledRowOnlyItsLatestImage() {
		ImageDownloader downloader = new ImageDownloader(App.images, placeholder, error);
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		String base = System.getProperty("tattoos2.api.url").replace("/tattoos2_v4.php", "");

		downloader.download(base + "/upload/none.jpg", view);
		assertSame(placeholder, shown(view));
		Host.settle();
		assertSame(error, shown(view));

		downloader.download(base + "/img/t101.png", view);
		downloader.download(base + "/img/t102.png", view);
		Host.settle();
		Bitmap latest = App.images.getBitmapFromCache(base + "/img/t102.png");
		assertNotNull(latest);
		assertSame(latest, shown(view));
		assertNotSame(App.images.getBitmapFromCache(base + "/img/t101.png"), shown(view));
	}
}
