/*
 * Handles a back event in priority order: leave the fullscreen custom view first, else step back
 * in WebView history, else finish the activity with its exit transition.
 */
package app.webview;

import android.window.OnBackInvokedCallback;

import com.sampiya.app.MainActivity;

public final class BackInvokedHandler implements OnBackInvokedCallback {
  public final MainActivity activity;

  public BackInvokedHandler(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onBackInvoked() {
    if (activity.customView != null) {
      activity.exitCustomView();
    } else if (activity.webView.canGoBack()) {
      activity.webView.goBack();
    } else {
      activity.finishAfterTransition();
    }
  }
}
