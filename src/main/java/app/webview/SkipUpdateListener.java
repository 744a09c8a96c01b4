/*
 * Records an optional update's version code as skipped when its dialog's Later button is pressed.
 */
package app.webview;

import android.content.Context;
import android.content.DialogInterface;

import com.sampiya.app.MainActivity;

public final class SkipUpdateListener
    implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final long versionCode;

    public SkipUpdateListener(MainActivity activity, long versionCode) {
        this.activity = activity;
        this.versionCode = versionCode;
    }

    @Override
    public void onClick(
        DialogInterface dialog,
        int which
    ) {
        // Only one skipped code is kept; UpdateDialogTask stays silent only while the offered code
        // equals it, so a newer release shows again.
        activity.getPreferences(Context.MODE_PRIVATE)
            .edit()
            .putLong("skipped_update", versionCode)
            .apply();
    }
}
