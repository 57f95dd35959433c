/*
 * WebView client for the policy pages: mailto links go to the system email handler, and only pages
 * on the policy host marked app=1 load inside the WebView.
 */
package app.renlelin.callbacks;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvavel.mobile.PolicyActivity;

public final class PolicyWebViewClient extends WebViewClient {
    public final PolicyActivity activity;

    public PolicyWebViewClient(PolicyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if ("mailto".equals(uri.getScheme())) {
            Intent browserOpen = new Intent("android.intent.action.SENDTO", uri);
            activity.startActivity(browserOpen);
            return true;
        }
        // Returning false lets the WebView load, e.g. policy.example?app=1 loads, while the same
        // host without app=1, or any other host, returns true and is not loaded.
        return !"policy.example".equals(uri.getHost()) || !"1".equals(uri.getQueryParameter("app"));
    }
}
