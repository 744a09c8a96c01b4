/*
 * Starts the APK download when Update now is pressed, packing the feed's APK URL into a
 * DownloadRequest for the activity's startDownload.
 */
package app.webview;

import android.content.DialogInterface;

import com.sampiya.app.MainActivity;

public final class UpdateNowListener
    implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String apkUrl;

    public UpdateNowListener(MainActivity activity, String apkUrl) {
        this.activity = activity;
        this.apkUrl = apkUrl;
    }

    @Override
    public void onClick(
        DialogInterface dialog,
        int which
    ) {
        // The WebView's user agent is reused for the request; no content disposition is known, so
        // it is null.
        activity.startDownload(
            new DownloadRequest(
                apkUrl,
                activity.webView.getSettings().getUserAgentString(),
                null,
                "application/vnd.android.package-archive"
            )
        );
    }
}
