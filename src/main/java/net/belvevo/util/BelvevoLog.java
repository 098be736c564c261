/*
 * Wraps Android debug logging, tagging every message with the given class's simple name.
 */
package net.belvevo.util;

import android.util.Log;

public class BelvevoLog {
    private final String mTag;

    public BelvevoLog(Class<?> clazz) {
        mTag = clazz.getSimpleName();
    }

    public void d(String message) {
        Log.d(mTag, message);
    }
}
