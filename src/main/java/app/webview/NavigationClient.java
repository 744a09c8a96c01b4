/*
 * Decides where main WebView navigations go and keeps the activity's progress bar, WebView and
 * error panel in step with page loads. A page start shows the WebView and bar and hides the panel.
 * A main-frame error or any certificate error does the opposite, and a finished page hides the bar
 * and saves cookies.
 */
package app.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sampiya.app.MainActivity;

public final class NavigationClient extends WebViewClient {
    public final MainActivity activity;

    public NavigationClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(
        WebView view,
        WebResourceRequest request
    ) {
        Uri url = request.getUrl();
        String scheme = url.getScheme();
        // Non-web schemes are handed to other apps; http(s) stays in the WebView.
        if (scheme != null
            && !"http".equalsIgnoreCase(scheme)
            && !"https".equalsIgnoreCase(scheme)) {
            try {
                Intent intent;
                // intent: URIs are parsed into a full Intent; malformed input throws and lands in
                // the catch below.
                if ("intent".equalsIgnoreCase(scheme)) {
                    intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                    // Web content may only reach browsable targets.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the explicit component and selector makes the system resolve the
                    // intent by action, data and categories, so the page cannot address a specific
                    // component directly.
                    intent.setComponent(null);
                    intent.setSelector(null);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, url);
                }
                activity.startActivity(intent);
            } catch (Exception ignored) {
                Toast.makeText(activity, "No app can open this link", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(
        WebView view,
        String url,
        Bitmap favicon
    ) {
        activity.errorPanel.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
        // Flushing writes cookies from memory to storage after each page, so they outlast the
        // process.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onReceivedError(
        WebView view,
        WebResourceRequest request,
        WebResourceError error
    ) {
        // Failures of images, scripts or frames are ignored; only the page itself swaps in the
        // error panel.
        if (request.isForMainFrame()) {
            activity.progressBar.setVisibility(View.GONE);
            activity.webView.setVisibility(View.INVISIBLE);
            activity.errorPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedSslError(
        WebView view,
        SslErrorHandler handler,
        SslError error
    ) {
        // Cancelling refuses the bad certificate and stops the load; the page is replaced by the
        // same error panel as a network failure.
        handler.cancel();
        activity.progressBar.setVisibility(View.GONE);
        activity.webView.setVisibility(View.INVISIBLE);
        activity.errorPanel.setVisibility(View.VISIBLE);
    }
}
