/*
 * Builds a String array of the given length, as String[]::new does.
 */
package app.webview;

import java.util.function.IntFunction;

public final class StringArrayFactory implements IntFunction {
    @Override
    public Object apply(int size) {
        return new String[size];
    }
}
