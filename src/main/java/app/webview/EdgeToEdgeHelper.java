/*
 * Keeps window content inside the system bars rather than drawing beneath them.
 */
package app.webview;

import android.view.Window;

public abstract class EdgeToEdgeHelper {
    public static void fitDecorToSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(true);
    }
}
