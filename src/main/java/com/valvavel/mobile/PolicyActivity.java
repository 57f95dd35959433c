/*
 * Shows one of the app's policy pages. The "page" extra names the page on policy.example and the
 * "title" extra heads the screen; PolicyWebViewClient keeps the app's pages in the WebView and hands
 * mailto links to a mail app. The close button finishes the screen.
 */
package com.valvavel.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.WebView;

import app.renlelin.callbacks.ClickActionListener;
import app.renlelin.callbacks.PolicyWebViewClient;

public final class PolicyActivity extends Activity {

    public TextView titleText;
    public WebView webView;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String page = getIntent().getStringExtra("page");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        titleText = new TextView(this);
        titleText.setText(getIntent().getStringExtra("title"));
        titleText.setTextSize(20);
        Button closeButton = new Button(this);
        closeButton.setText(android.R.string.ok);
        closeButton.setOnClickListener(new ClickActionListener(this, 5));
        webView = new WebView(this);
        webView.setWebViewClient(new PolicyWebViewClient(this));
        layout.addView(titleText);
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(closeButton);
        setContentView(layout);
        webView.loadUrl("https://policy.example/" + (page == null ? "privacy" : page) + "?app=1");
    }
}
