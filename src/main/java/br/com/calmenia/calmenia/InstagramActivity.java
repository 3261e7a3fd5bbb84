/*
 * Shows the company's Instagram address in an embedded WebView with JavaScript on, and keeps every
 * followed link inside that view. A counter of followed links lets the back button step back
 * through the WebView's history before it leaves the screen.
 */
package br.com.calmenia.calmenia;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Empresa;

public class InstagramActivity extends BaseActivity {

    private WebView webView;
    /**
     * Number of link loads the back button can still undo with goBack().
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        Empresa empresa = Empresa.getInstance();

        webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl(empresa.getInstagram());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(client);
    }

    private WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each intercepted link raises count and loads in this same WebView; returning true
            // stops the default handling of the URL.
            count++;
            webView.loadUrl(url);
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        // At zero there is nothing left to undo, so back leaves the activity; otherwise one step
        // of WebView history is undone.
        if (count == 0) {
            super.onBackPressed();
        } else {
            count--;
            webView.goBack();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

}
