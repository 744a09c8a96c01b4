/*
 * Turns a WebView download into a DownloadRequest and either starts it at once or parks it on the
 * activity while storage permission is asked for.
 */
package app.webview;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.DownloadListener;

import com.sampiya.app.MainActivity;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(
        String url,
        String userAgent,
        String contentDisposition,
        String mimetype,
        long contentLength
    ) {
        // The reported content length is not carried along.
        DownloadRequest request = new DownloadRequest(
            url,
            userAgent,
            contentDisposition,
            mimetype
        );
        // Up to Android 9 writing to shared storage needs a runtime grant;
        // the request is kept until the permission result arrives.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
            && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Only one download can wait; a second one arriving before the permission result
            // replaces the first.
            activity.pendingDownload = request;
            activity.requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                4102
            );
            return;
        }
        // Android 10 and later, or an existing grant, skip the permission step.
        activity.startDownload(request);
    }
}
