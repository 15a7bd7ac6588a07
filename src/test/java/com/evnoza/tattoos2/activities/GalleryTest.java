package com.evnoza.tattoos2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoza.tattoos2.Host;
import com.evnoza.tattoos2.R;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	@Test
	public void menuOpensTheGalleryAndTheViewer() {
		TatsCategoryActivity menu = Host.start(TatsCategoryActivity.class, new Intent());
		((LinearLayout) menu.findViewById(R.id.listOptions)).getChildAt(0).performClick();
		Intent popular = Host.next(menu);
		assertEquals("popular", popular.getStringExtra("lt"));

		TatsGalleryActivity gallery = Host.start(TatsGalleryActivity.class, popular);
		assertEquals("Most Popular (8 IMAGES)", ((TextView) gallery.findViewById(R.id.title)).getText().toString());
		GridView grid = (GridView) gallery.findViewById(R.id.listOptions);
		assertEquals(8, grid.getAdapter().getCount());
		shadowOf(grid).populateItems();
		grid.getChildAt(0).findViewById(R.id.image).performClick();

		TattooActivity viewer = Host.start(TattooActivity.class, Host.next(gallery));
		assertEquals("dragonlady", ((TextView) viewer.findViewById(R.id.nickname)).getText().toString());
		assertEquals("1 OF 8 IMAGES", ((TextView) viewer.findViewById(R.id.pageCount)).getText().toString());
	}
}
