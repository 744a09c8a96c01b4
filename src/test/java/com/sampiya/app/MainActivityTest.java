/*
 * Robolectric tests drive MainActivity through the WebViewClient and WebChromeClient it installed,
 * then check its public views, started intents, toasts, window flags and the shadow
 * DownloadManager. start builds a fresh, fully set-up activity for each test and takes the
 * installed clients from the WebView's shadow, so tests exercise the real helpers rather than
 * mocks. Permission and file-chooser flows are finished by handing a result back through the
 * shadow activity. The update test serves a feed file over HTTPS with FeedServer and waits for the
 * WebTask started in onCreate.
 */
package com.sampiya.app;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.*;

import app.webview.ChromeClient;
import app.webview.DownloadStartListener;
import app.webview.NavigationClient;
import app.webview.WebTask;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.webView;
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    /**
     * Only getUrl and isForMainFrame are stubbed; any other call on the mock returns Mockito's
     * default.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        when(request.isForMainFrame()).thenReturn(mainFrame);
        return request;
    }

    /**
     * Removes and returns the next intent the activity started, or null, so each call sees only
     * intents started since the previous call.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The request enqueued last; callers must have enqueued at least one, or the index would be
     * -1.
     */
    private ShadowDownloadManager.ShadowRequest lastDownload() {
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
    }

    /**
     * Runs tasks queued on the main looper, such as the dialog posted by the background update
     * check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsStartPageWithClients() {
        assertEquals(MainActivity.START_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(client instanceof NavigationClient);
        assertTrue(chrome instanceof ChromeClient);
        assertTrue(shadowOf(webView).getDownloadListener() instanceof DownloadStartListener);
        assertTrue(webView.getSettings().supportMultipleWindows());
    }

    @Test
    public void linksLeaveTheWebViewUnlessHttp() {
        // false lets the WebView load HTTPS links itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/page", true)));
        assertNull(nextStarted());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@app.example", true)));
        assertEquals(Uri.parse("mailto:help@app.example"), nextStarted().getData());
        // An intent: link that names a component must come out browsable with its component
        // removed, so a page cannot aim at one particular activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(
            "intent://scan/#Intent;scheme=app;component=com.other/.Secret;end", true)));
        Intent intent = nextStarted();
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
        // From here on, starting an intent that no activity resolves throws, and that is how
        // tel:123 reaches the "No app can open this link" toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123", true)));
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressBarFollowsPage() {
        // The bar is expected to show from a page start at partial progress and to hide at 100.
        client.onPageStarted(webView, MainActivity.START_URL, null);
        chrome.onProgressChanged(webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void loadErrorShowsPanelAndRetryNeedsNetwork() {
        WebResourceError error = mock(WebResourceError.class);
        // A failing subresource that is not the main frame must leave the page and panel alone.
        client.onReceivedError(webView, request("https://app.example/ad.js", false), error);
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
        client.onReceivedError(webView, request(MainActivity.START_URL, true), error);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, activity.errorPanel.getVisibility());

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Gives the active network the INTERNET capability so that hasUsableNetwork is true and
        // retry reloads.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.GONE, activity.errorPanel.getVisibility());

        SslErrorHandler handler = mock(SslErrorHandler.class);
        // A null SslError is passed, so the client must cancel without reading the error.
        client.onReceivedSslError(webView, handler, null);
        verify(handler).cancel();
        assertEquals(View.VISIBLE, activity.errorPanel.getVisibility());
        // With the capabilities removed, retry must not reload: the count stays at 1, the
        // connection message is toasted and the panel stays up.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(activity.getString(R.string.connection_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.errorPanel.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void newWindowLinksOpenInAnotherApp() {
        // The transport travels in the Message; onCreateWindow must fill it with a child WebView
        // and return true.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(webView, false, true,
            Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView child = transport.getWebView();
        // The child's first page start is sent to another app, and the child WebView is then
        // destroyed.
        shadowOf(child).getWebViewClient().onPageStarted(child, "https://other.example/", null);
        assertEquals(Uri.parse("https://other.example/"), nextStarted().getData());
        assertTrue(shadowOf(child).wasDestroyCalled());
    }

    @Test
    public void fullScreenVideoLeavesWithEverythingRestored() {
        // Portrait is in force before full screen. Switching to landscape during it shows that the
        // saved value comes back, not the current one.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View video = new View(activity);
        WebChromeClient.CustomViewCallback callback = mock(WebChromeClient.CustomViewCallback.class);
        chrome.onShowCustomView(video, callback);
        assertSame(activity.rootLayout, video.getParent());
        assertEquals(View.GONE, webView.getVisibility());
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        chrome.onHideCustomView();
        verify(callback).onCustomViewHidden();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags
            & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void onlyProtectedMediaIsGranted() {
        PermissionRequest media = mock(PermissionRequest.class);
        when(media.getResources()).thenReturn(new String[] {
            PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
        chrome.onPermissionRequest(media);
        // Mockito compares array arguments by content, so this checks that exactly the protected
        // media ID was granted and video capture was dropped.
        verify(media).grant(new String[] {PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
        PermissionRequest camera = mock(PermissionRequest.class);
        when(camera.getResources()).thenReturn(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        chrome.onPermissionRequest(camera);
        // A request with nothing grantable is denied, not granted with an empty list.
        verify(camera).deny();
    }

    @Test
    public void backLeavesFullScreenThenGoesBackThenFinishes() {
        View video = new View(activity);
        chrome.onShowCustomView(video, mock(WebChromeClient.CustomViewCallback.class));
        shadowOf(webView).setCanGoBack(true);
        // The first press only leaves full screen; goBack is not called even though history
        // exists.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadGoesToDownloadManagerOnceStorageIsGranted() {
        String url = "https://app.example/files/42";
        // The cookie set for this URL must reach the download as its Cookie header.
        CookieManager.getInstance().setCookie(url, "session=abc");
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        listener.onDownloadStart(url, "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        ShadowDownloadManager.ShadowRequest download = lastDownload();
        assertEquals(Uri.parse(url), download.getUri());
        assertTrue(download.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        assertTrue(download.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertEquals("application/pdf", download.getMimeType());
        assertEquals("report.pdf", download.getDestination().getLastPathSegment());
        // A blob: URL cannot become a DownloadManager request, so the failure toast is expected.
        listener.onDownloadStart("blob:https://app.example/7", "TestAgent", null, "application/pdf", 10);
        assertEquals("This file can't be downloaded", ShadowToast.getTextOfLatestToast());

        // On P the listener is expected to ask for storage permission first. Each URL gets the
        // result appended, -1 for denied and 0 for granted. The last download stays the first URL
        // until an answer arrives.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            listener.onDownloadStart(url + result, "TestAgent", null, "application/pdf", 10);
            assertEquals(Uri.parse(url), lastDownload().getUri());
            // Robolectric delivers a permission request as an activity started for result, so
            // sending the answer here reaches onRequestPermissionsResult.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        }
        // Only the granted pass, whose URL ends in 0, was enqueued; the denied one was dropped.
        assertEquals(Uri.parse(url + PackageManager.PERMISSION_GRANTED), lastDownload().getUri());
        // SDK_INT was changed by reflection on a static field, so it is set to VANILLA_ICE_CREAM
        // before the test ends.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    @Test
    public void fileUploadHandsPickedFileOrNullToPage() {
        WebChromeClient.FileChooserParams params = mock(WebChromeClient.FileChooserParams.class);
        when(params.createIntent()).thenReturn(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
        Uri picked = Uri.parse("content://files/photo.jpg");
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            @SuppressWarnings("unchecked")
            ValueCallback<Uri[]> callback = mock(ValueCallback.class);
            assertTrue(chrome.onShowFileChooser(webView, callback, params));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The canceled pass still carries the picked Uri, so its null answer shows that the
            // result code is checked.
            shadowOf(activity).receiveResult(chooser, result, new Intent().setData(picked));
            verify(callback).onReceiveValue(result == Activity.RESULT_OK ? new Uri[] {picked} : null);
        }
    }

    @Test
    public void updateCheckOffersNewerBuildFromFeed() throws Exception {
        // FeedServer is given the folder above downloads, so the feed is served at
        // /downloads/android-latest.json.
        Path feed = Files.createDirectories(Files.createTempDirectory("feed").resolve("downloads"))
            .resolve("android-latest.json");
        String apk = "\"apk_url\": \"https://updates.example/app.apk\"";
        Files.writeString(feed, "{\"version_code\": 2, \"version_name\": \"2.0\", \"release_notes\": \"Notes\", "
            + apk + "}");
        // The server reads the file on every request, so later writes to feed change what the next
        // check sees.
        FeedServer.main(new String[] {feed.getParent().getParent().toString()});
        // A new activity is built after the server starts so that the WebTask from its onCreate
        // finds the feed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each time so
        // the posted dialog can appear.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getTitle().toString().contains("2.0"));
        assertEquals("Notes", shadowOf(offer).getMessage().toString());
        // The negative button skips version 2, which the first body below relies on.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // Skipped, not newer, and without an APK: nothing is shown.
        for (String body : new String[] {"{\"version_code\": 2, " + apk + "}",
                "{\"version_code\": 1, " + apk + "}", "{\"version_code\": 3}"}) {
            Files.writeString(feed, body);
            // run is called on the test thread rather than a new one, so each check finishes
            // before the assertion.
            new WebTask(activity, 0).run();
            assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        }

        Files.writeString(feed, "{\"version_code\": 2, \"required\": true, " + apk + "}");
        // required overrides the earlier skip, so a new dialog appears even for the skipped
        // version 2.
        new WebTask(activity, 0).run();
        AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(offer, required);
        // A required offer hides the negative button and cannot be cancelled, leaving accept as
        // the only way out.
        assertEquals(View.GONE, required.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(required).isCancelable());
        required.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting enqueues the feed's apk_url with DownloadManager.
        assertEquals(Uri.parse("https://updates.example/app.apk"), lastDownload().getUri());
    }
}
