/*
 * Registers a back handler on a window's back dispatcher at default priority, so back gestures and
 * presses reach it.
 */
package app.webview;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackHelper {
    public static void registerBackCallback(
        OnBackInvokedDispatcher dispatcher,
        BackInvokedHandler callback
    ) {
        dispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            callback
        );
    }
}
