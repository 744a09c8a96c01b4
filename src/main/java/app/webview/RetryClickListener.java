/*
 * Handles the error panel's retry button. With a usable network it restores the loading view and
 * reloads the current page; otherwise it shows a toast and leaves the panel up.
 */
package app.webview;

import android.view.View;
import android.widget.Toast;

import com.sampiya.app.MainActivity;
import com.sampiya.app.R;

public final class RetryClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.hasUsableNetwork()) {
            // These visibility changes mirror onPageStarted, so the panel is gone before the
            // reload begins.
            activity.errorPanel.setVisibility(View.GONE);
            activity.webView.setVisibility(View.VISIBLE);
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.webView.reload();
        } else {
            Toast.makeText(
                activity,
                R.string.connection_message,
                Toast.LENGTH_SHORT
            ).show();
        }
    }
}
