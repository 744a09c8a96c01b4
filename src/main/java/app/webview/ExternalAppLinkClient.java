/*
 * Client for the single-use WebView created for new-window requests. Whatever URL it is asked to
 * load is offered to other apps through an ACTION_VIEW intent, whatever its scheme, and the
 * WebView is then destroyed.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public final class ExternalAppLinkClient extends WebViewClient {
    public final ChromeClient host;

    public ExternalAppLinkClient(ChromeClient host) {
        this.host = host;
    }

    @Override
    public void onPageStarted(
        WebView view,
        String url,
        Bitmap favicon
    ) {
        // Catches loads that reach the page-start stage: the URL is handed off, loading is
        // stopped, and the WebView is destroyed.
        Uri target = Uri.parse(url);
        Context activity = host.activity;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (Exception ignored) {
            Toast.makeText(activity, "No app can open this link", Toast.LENGTH_SHORT).show();
        }
        view.stopLoading();
        view.destroy();
    }

    @Override
    public boolean shouldOverrideUrlLoading(
        WebView view,
        WebResourceRequest request
    ) {
        Uri target = request.getUrl();
        Context activity = host.activity;
        // A failed launch, such as no matching activity, only shows a toast; returning true keeps
        // the child from loading anything.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (Exception ignored) {
            Toast.makeText(activity, "No app can open this link", Toast.LENGTH_SHORT).show();
        }
        view.destroy();
        return true;
    }
}
