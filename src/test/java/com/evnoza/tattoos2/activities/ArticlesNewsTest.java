/*
 * Checks the article and news lists against the server's data. Rows show title, snippet and date;
 * a click starts the detail screen with the row's values, and more pages are added at the end of
 * the list. An empty list shows a status text, and a failing server opens the error screen. Each
 * screen is started through Host.start, and each screen change is read back with Host.next.
 */
package com.evnoza.tattoos2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evnoza.tattoos2.Host;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.TestApp;

@RunWith(RobolectricTestRunner.class)
public class ArticlesNewsTest {


	@Test
	public void anArticleRowOpensTheArticle() {
		ArticleListActivity list = Host.start(ArticleListActivity.class, new Intent());
		View first = Host.row((ListView) list.findViewById(R.id.listItems), 0);
		assertEquals("Aftercare basics", Host.text(first, R.id.title));
		assertEquals("Keep it clean for the first weeks.", Host.text(first, R.id.snippet));
		first.performClick();
		ArticleActivity article = Host.start(ArticleActivity.class, Host.next(list));
		assertEquals("Aftercare basics", Host.text(article.getWindow().getDecorView(), R.id.articleTitle));
		assertEquals("Wash gently twice a day and keep the tattoo out of the sun.", Host.text(article.getWindow().getDecorView(), R.id.articleBody).trim());
		// The first article carries two images, each added as a child of the images layout.
		assertEquals(2, ((LinearLayout) article.findViewById(R.id.articleImages)).getChildCount());
	}

	@Test
	public void theLastPageLoadsAtTheEndAndTheListStillDraws() {
		// Fourteen copies of the third article, with ids 100 to 113, make the list run past its
		// first page.
		for (int i = 0; i < 14; i++) {
			Map<String, String> article = new HashMap<String, String>(TestApp.server.articles.get(2));
			article.put("id", String.valueOf(100 + i));
			TestApp.server.articles.add(article);
		}
		ArticleListActivity list = Host.start(ArticleListActivity.class, new Intent());
		ListView rows = (ListView) list.findViewById(R.id.listItems);
		// Sixteen article rows plus one footer row that stands for the page still to come.
		assertEquals(16 + 1, rows.getCount());
		Host.failALaterPage(list, rows);
		// The scroll position is taken before the page arrives, to check that the list does not
		// jump when it does.
		int top = rows.getFirstVisiblePosition();
		// The page is answered on the service's thread. Until the main thread's turn the list and
		// its adapter still agree, as a ListView requires of any layout in between.
		assertTrue(Host.answer());
		assertEquals(rows.getCount(), rows.getAdapter().getCount());
		Host.runServices();
		Host.draw(list);
		assertEquals(top, rows.getFirstVisiblePosition());
		// At the end again, the last page's footer goes.
		rows.setSelection(17);
		Host.runServices();
		Host.draw(list);
		assertEquals(17, rows.getCount());
	}

	@Test
	public void aNewsRowOpensTheStoryWithItsLink() {
		NewsListActivity list = Host.start(NewsListActivity.class, new Intent());
		View first = Host.row((ListView) list.findViewById(R.id.listItems), 0);
		assertEquals("Ink convention opens", Host.text(first, R.id.title));
		// The list formats the date as weekday, month, day, year and 12-hour time.
		assertEquals("Tuesday, December 1, 2026 6:30 PM", Host.text(first, R.id.date));
		assertEquals("Artists from thirty countries meet this weekend.", Host.text(first, R.id.snippet));
		first.performClick();
		Intent open = Host.next(list);
		// The row passes the story's link on as the url extra.
		assertEquals("http://news.example/convention", open.getStringExtra("url"));
		NewsActivity story = Host.start(NewsActivity.class, open);
		// The story shows the date string the list passed, unchanged.
		assertEquals(open.getStringExtra("date"), Host.text(story.getWindow().getDecorView(), R.id.date));
		// Read More opens the link with an ACTION_VIEW intent.
		story.findViewById(R.id.btnReadMore).performClick();
		Intent web = Host.next(story);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://news.example/convention", web.getDataString());
	}

	@Test
	public void emptyListsSaySoAndFailedOnesOpenTheErrorScreen() {
		// An empty answer is not a failure: the list stays on screen and shows its status text.
		TestApp.server.news.clear();
		NewsListActivity news = Host.start(NewsListActivity.class, new Intent());
		assertEquals("No results to display at this time.", Host.text(news.getWindow().getDecorView(), R.id.status));

		// failing is set only after the news list has loaded, so that list got an empty answer and
		// not an error.
		TestApp.server.failing = true;
		ArticleListActivity articles = Host.start(ArticleListActivity.class, new Intent());
		assertEquals(ErrorActivity.class.getName(), Host.next(articles).getComponent().getClassName());
	}
}
