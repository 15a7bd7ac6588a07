/*
 * Builds one screen from the extras its opener put in the intent: title, date and HTML snippet
 * fill text views, Read More hands the url to whatever handles ACTION_VIEW, and the root view
 * takes the app's background and theme.
 */
package com.evnoza.tattoos2.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.AppTheme;
import com.evnoza.tattoos2.R;

/** One news item as the list sent it: title, date and text, and the full story at its url. */
public class NewsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        // getExtras is null when no extras were sent, so this screen must be started with at least
        // the url.
        Bundle extras = getIntent().getExtras();
        final String url = extras.getString("url");
        ((TextView) findViewById(R.id.title)).setText(extras.getString("title"));
        ((TextView) findViewById(R.id.date)).setText(extras.getString("date"));
        // A missing snippet becomes empty text before Html.fromHtml turns the markup into styled
        // text.
        String snippet = extras.getString("snippet");
        ((TextView) findViewById(R.id.snippet)).setText(Html.fromHtml(snippet == null ? "" : snippet));
        findViewById(R.id.btnReadMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        View view = findViewById(R.id.newsView).getRootView();
        view.setBackgroundResource(App.Settings.getBackground());
        AppTheme.apply(view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(App.Config.isUpEnabled());
    }
}
