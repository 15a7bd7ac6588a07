/*
 * Fills in the article list base class for news: it names the service action that fetches the
 * list, turns each JSON item into an ArticleInfo, and supplies the adapter that draws rows from
 * the base class's mArticles.
 */
package com.evnoza.tattoos2.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.adapters.NewsListAdapter;
import com.evnoza.tattoos2.services.TattoosApiIntentService;
import com.evnoza.tattoos2.values.ArticleInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tattoo News: the article list's screen and paging over the news items, which open in
 * NewsActivity.
 */
public class NewsListActivity extends ArticleListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.page = "TATTOO NEWS";
    }

    @Override
    protected String listAction() {
        return TattoosApiIntentService.ACTION_GET_NEWS;
    }

    @Override
    protected ArticleInfo parseArticle(JSONObject item) throws JSONException {
        ArticleInfo news = new ArticleInfo();
        // title, url, date and body are required: getString throws JSONException when one is
        // missing, and that exception leaves parseArticle.
        news.title = item.getString("title");
        news.url = item.getString("url");
        news.date = item.getString("date");
        news.body = item.getString("body");
        // image is optional, and optString's null fallback leaves imageOne null rather than empty;
        // snippet is never set here.
        news.imageOne = item.optString("image", null);
        return news;
    }

    @Override
    protected ArrayAdapter<ArticleInfo> newAdapter(Context appContext) {
        return new NewsListAdapter(appContext, R.layout.list_item_news, R.id.title, mArticles);
    }
}
