/*
 * Runnable with two jobs chosen by taskId. An id of 0 runs an update check with the activity as
 * payload; any other id answers a WebView permission request held in the payload. The payload's
 * runtime type must match the id or the cast fails. A newer build found by the check reaches the
 * user through UpdateDialogTask on the UI thread.
 */
package app.webview;

import android.webkit.PermissionRequest;

import com.sampiya.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public final class WebTask implements Runnable {
    public final int taskId;
    public final Object payload;

    public WebTask(Object payload, int taskId) {
        this.taskId = taskId;
        this.payload = payload;
    }

    @Override
    public void run() {
        if (taskId == 0) {
            // Checks the update feed and offers a newer build on the UI thread.
            MainActivity activity = (MainActivity) this.payload;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(
                    "https://updates.example/downloads/android-latest.json"
                ).openConnection();
                // Connect and read each give up after 5 seconds, ending in the catch below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "LumoraAndroid-Updater");
                // Any status but 200 ends the check silently.
                if (connection.getResponseCode() == 200) {
                    StringBuilder body = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream())
                    )) {
                        String line;
                        // Lines are joined without newlines, which JSON parsing does not need.
                        while ((line = reader.readLine()) != null) {
                            body.append(line);
                        }
                    }
                    JSONObject json = new JSONObject(body.toString());
                    // A missing version_code reads as 0. The offer proceeds only when the feed's
                    // code is higher, so 57 over an installed 56 continues, and 56 or lower stops
                    // here.
                    long versionCode = json.optLong("version_code", 0L);
                    if (versionCode > activity.getInstalledVersionCode()) {
                        String versionName = json.optString("version_name", "New version");
                        String releaseNotes = json.optString(
                            "release_notes",
                            "A new Lumora update is available."
                        );
                        String apkUrl = json.optString("apk_url", "");
                        boolean required = json.optBoolean("required", false);
                        // Without an APK URL there is nothing to download, so no dialog is posted.
                        if (!apkUrl.isEmpty()) {
                            activity.runOnUiThread(
                                new UpdateDialogTask(
                                    activity,
                                    versionCode,
                                    versionName,
                                    releaseNotes,
                                    apkUrl,
                                    required
                                )
                            );
                        }
                    }
                }
            } catch (Exception ignored) {
                // Update checks are best effort.
            } finally {
                // Disconnect runs on every path, including failures after the connection opened.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } else {
            PermissionRequest request = (PermissionRequest) this.payload;
            // Only protected media playback is granted; everything else is denied.
            String[] granted = Arrays.stream(request.getResources())
                .filter(
                    PermissionRequest
                        .RESOURCE_PROTECTED_MEDIA_ID::equals
                )
                .toArray(String[]::new);
            if (granted.length > 0) {
                request.grant(granted);
            } else {
                request.deny();
            }
        }
    }
}
