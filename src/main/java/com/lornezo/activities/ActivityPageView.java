/*
 * Loads the link from the starting intent's KEY_LINK extra into the page's WebView and closes when
 * the action bar's home button is pressed. It answers false to both of the base class's
 * ignoreBrightness and isFullScreen hooks.
 */
package com.lornezo.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lornezo.R;
import com.lornezo.utils.Constants;

/**
 * Shows the web page of the KEY_LINK extra (a push message's link).
 */
public class ActivityPageView extends BaseActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_view);

        WebView webView = (WebView) findViewById(R.id.webView);
        // A plain WebViewClient makes the WebView load followed links itself instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        String link = getIntent().getStringExtra(Constants.KEY_LINK);
        // With no link extra nothing is loaded and the page stays blank.
        if (link != null) {
            webView.loadUrl(link);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean ignoreBrightness() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }
}
