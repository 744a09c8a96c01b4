/*
 * Connects WebView page events to the activity's shared fields and views. Progress drives the bar,
 * fullscreen video swaps the WebView for a custom view, and new-window requests go to a throwaway
 * WebView. File picks and permission requests are routed on. The activity's customView,
 * customViewCallback and filePathCallback fields each hold at most one pending item, set here and
 * cleared by the activity or by the failure paths below.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sampiya.app.MainActivity;

public final class ChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * At 42 the bar shows 42 and stays visible; at 100 it is hidden until the next page start
     * shows it again.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        activity.progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is shown at a time; a second request is refused at once by telling
        // its callback it was hidden.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        // Read before anything changes, so the orientation from before fullscreen is what the
        // activity keeps.
        activity.savedOrientation = activity.getRequestedOrientation();
        activity.webView.setVisibility(View.GONE);
        activity.progressBar.setVisibility(View.GONE);
        activity.rootLayout.addView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        activity.getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        activity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    @Override
    public void onHideCustomView() {
        activity.exitCustomView();
    }

    @Override
    public boolean onCreateWindow(
        WebView view,
        boolean isDialog,
        boolean isUserGesture,
        Message resultMsg
    ) {
        // Links that ask for a new window go to a throwaway WebView,
        // which hands them to an external app and destroys itself.
        WebView childWebView = new WebView(activity);
        childWebView.setWebViewClient(new ExternalAppLinkClient(this));
        // The transport carries the new WebView back to the page that asked. Sending the message
        // completes the handoff, and returning true reports that a window was created.
        WebView.WebViewTransport transport =
            (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public boolean onShowFileChooser(
        WebView view,
        ValueCallback<Uri[]> newCallback,
        FileChooserParams fileChooserParams
    ) {
        // A chooser still waiting gets null, which the WebView treats as a cancel, so its page is
        // not left hanging before the new callback replaces it.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = newCallback;
        try {
            Intent intent = Intent.createChooser(
                fileChooserParams.createIntent(),
                "Choose a file"
            );
            activity.startActivityForResult(intent, 4101);
            return true;
        } catch (ActivityNotFoundException e) {
            // With no picker the callback is dropped and false returned, so nothing is left
            // waiting on a result that cannot come.
            activity.filePathCallback = null;
            Toast.makeText(
                activity,
                "No file picker is available",
                Toast.LENGTH_SHORT
            ).show();
            return false;
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Task id 1 selects WebTask's permission branch, posted to the UI thread.
        activity.runOnUiThread(new WebTask(request, 1));
    }
}
