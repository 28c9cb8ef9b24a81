/*
 * The app's log tag: info and warning lines go to android.util.Log under one tag.
 */
package ee.talteza.capacitor_updater;

import android.util.Log;

/** Writes the updater's lines to {@code android.util.Log} under one tag. */
final class Logger {

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    void info(String message) {
        Log.i(tag, message);
    }

    void warn(String message) {
        Log.w(tag, message);
    }
}
