package com.evtaria.util;

import android.util.Log;

/**
 * The back end's log, written through android.util.Log.
 */
public enum Logger {
    INSTANCE;

    public final void debug(final String tag, final String message) {
        Log.d(tag, message);
    }

    public final void d(final String tag, final String message) {
        debug(tag, message);
    }

    public final void info(final String tag, final String message) {
        Log.i(tag, message);
    }

    public final void error(final String tag, final String message) {
        Log.e(tag, message);
    }

    /**
     * Called when the service stops. android.util.Log keeps nothing open, so there is nothing to
     * release.
     */
    public final void close() {
    }
}
