/*
 * Shows the update offer built by WebTask's update check, unless the user skipped this exact
 * version and the update is optional. Later stores the skip through SkipUpdateListener; Update now
 * starts the APK download through UpdateNowListener.
 */
package app.webview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.sampiya.app.MainActivity;

public final class UpdateDialogTask implements Runnable {
    public final MainActivity activity;
    public final long versionCode;
    public final String versionName;
    public final String releaseNotes;
    public final String apkUrl;
    public final boolean required;

    public UpdateDialogTask(
        MainActivity activity,
        long versionCode,
        String versionName,
        String releaseNotes,
        String apkUrl,
        boolean required
    ) {
        this.activity = activity;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.releaseNotes = releaseNotes;
        this.apkUrl = apkUrl;
        this.required = required;
    }

    @Override
    public void run() {
        long skipped = activity.getPreferences(Context.MODE_PRIVATE)
            .getLong("skipped_update", 0);
        // With skipped 42, an optional 42 shows nothing, while an optional 43 or a required 42
        // shows the dialog; no stored value reads as 0.
        if (required || skipped != versionCode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Lumora " + versionName + " is ready")
                .setMessage(releaseNotes)
                .setPositiveButton(
                    "Update now",
                    new UpdateNowListener(activity, apkUrl)
                );
            // A required update gets no Later button and cannot be dismissed by back or an outside
            // tap, leaving Update now as the only way out.
            if (!required) {
                builder.setNegativeButton("Later", new SkipUpdateListener(activity, versionCode));
            }
            Dialog dialog = builder.create();
            dialog.setCancelable(!required);
            dialog.setCanceledOnTouchOutside(!required);
            dialog.show();
        }
    }
}
