/*
 * Predicate that is true only for the protected-media resource id, the same test WebTask applies
 * inline.
 */
package app.webview;

import android.webkit.PermissionRequest;

import java.util.function.Predicate;

public final class ProtectedMediaFilter implements Predicate {
    @Override
    public boolean test(Object value) {
        return PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID
            .equals(value);
    }
}
