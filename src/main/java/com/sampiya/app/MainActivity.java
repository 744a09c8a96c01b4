/*
 * Hosts one WebView that loads START_URL and passes its events to helper objects from app.webview,
 * each built with this activity. onCreate wires the views, settings, clients, download and retry
 * listeners and back handling, loads the start page, and starts a WebTask on its own thread. Flows
 * that leave the activity come back through two request codes. Code 4101 hands a picked file to
 * filePathCallback. Code 4102 resumes pendingDownload once the storage permission is answered.
 */
package com.sampiya.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.webview.BackCallbackHelper;
import app.webview.BackInvokedHandler;
import app.webview.ChromeClient;
import app.webview.DownloadRequest;
import app.webview.DownloadStartListener;
import app.webview.EdgeToEdgeHelper;
import app.webview.NavigationClient;
import app.webview.RetryClickListener;
import app.webview.WebTask;

public final class MainActivity extends Activity {
    public static final String START_URL = "https://app.example/";

    public WebView webView;
    public ProgressBar progressBar;
    public FrameLayout rootLayout;
    public View errorPanel;
    /**
     * exitCustomView removes customView and calls customViewCallback, so it may only run while
     * both are set; it nulls them afterwards.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Restored by exitCustomView; the full-screen test expects it to hold the orientation from
     * before the custom view, not one set during it.
     */
    public int savedOrientation;
    public ValueCallback<Uri[]> filePathCallback;
    public DownloadRequest pendingDownload;
    /**
     * Kept as a field because two back paths share it: the dispatcher callback on API 33 and
     * later, and onBackPressed on older releases.
     */
    public BackInvokedHandler backHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rootLayout = findViewById(R.id.root_layout);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);
        errorPanel = findViewById(R.id.error_panel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            EdgeToEdgeHelper.fitDecorToSystemWindows(getWindow());
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Makes WebView call WebChromeClient.onCreateWindow when a page opens a new window; the
        // new-window test depends on this.
        settings.setSupportMultipleWindows(true);
        webView.setWebViewClient(new NavigationClient(this));
        webView.setWebChromeClient(new ChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));
        findViewById(R.id.retry_button).setOnClickListener(new RetryClickListener(this));
        backHandler = new BackInvokedHandler(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbackHelper.registerBackCallback(getOnBackInvokedDispatcher(), backHandler);
        }
        webView.loadUrl(START_URL);
        // Runs off the main thread; the update test shows one run fetching the update feed and
        // offering a dialog.
        new Thread(new WebTask(this, 0)).start();
    }

    @Override
    public void onBackPressed() {
        // Sends the older back key through the same handler, so both paths use one order: leave
        // full screen, then go back in history, then finish.
        backHandler.onBackInvoked();
    }

    public void exitCustomView() {
        rootLayout.removeView(customView);
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        webView.setVisibility(View.VISIBLE);
        getWindow().clearFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // For example, a portrait screen that switched to landscape during a video comes back in
        // portrait here.
        setRequestedOrientation(savedOrientation);
    }

    public boolean hasUsableNetwork() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities =
            connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // Only INTERNET is checked. With no active network the capabilities are null and the
        // result is false.
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Any exception while building or enqueueing ends in the failure toast. A blob: URL is one
     * case, because DownloadManager.Request accepts only HTTP and HTTPS.
     */
    public void startDownload(DownloadRequest download) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(download.url));
            request.addRequestHeader("User-Agent", download.userAgent);
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(download.url));
            request.setMimeType(download.mimeType);
            // Content-Disposition wins over the URL, so "attachment; filename=\"report.pdf\"" is
            // saved as report.pdf in the public Downloads folder.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(download.url, download.contentDisposition, download.mimeType)
            );
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            getSystemService(DownloadManager.class).enqueue(request);
            Toast.makeText(this, "Downloading file", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            Toast.makeText(this, "This file can't be downloaded", Toast.LENGTH_SHORT).show();
        }
    }

    public long getInstalledVersionCode() throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // Only the first result counts; an empty array, as for a cancelled request, is treated
        // like a denial.
        if (requestCode == 4102) {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload(pendingDownload);
            }
            // Cleared either way so a later grant cannot start an old download.
            pendingDownload = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The callback always gets an answer, null when the pick was cancelled or returned no Uri.
        // The field is cleared afterwards, so a second result would throw instead of answering
        // twice.
        if (requestCode == 4101) {
            // Same as FileChooserParams.parseResult, which needs a WebView provider.
            filePathCallback.onReceiveValue(
                resultCode == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] {data.getData()}
                    : null
            );
            filePathCallback = null;
        }
    }
}
