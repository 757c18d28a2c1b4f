/*
 * Each logging call formats a timestamped line into a bounded in-memory list, then forwards the
 * same message to android.util.Log and returns its result. The buffer is static state shared by
 * all threads and guarded by its own lock. recentEntries hands out a snapshot copy while logging
 * continues. The formatter has a separate lock because SimpleDateFormat is not thread-safe.
 */
package com.miretor.navidrome;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Keeps a buffer of recent log lines in the app while also passing them to normal Android logging. */
final class AppLog {
    private static final boolean ENABLED = true;
    /**
     * Once this many lines are held, the oldest line is dropped for each new one.
     */
    private static final int MAX_ENTRIES = 500;
    private static final List<String> BUFFER = new ArrayList<>();
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private AppLog() {}

    static int d(String tag, String msg) {
        record("D", tag, msg, null);
        return Log.d(tag, msg);
    }
    static int d(String tag, String msg, Throwable tr) {
        record("D", tag, msg, tr);
        return Log.d(tag, msg, tr);
    }
    static int e(String tag, String msg) {
        record("E", tag, msg, null);
        return Log.e(tag, msg);
    }
    static int e(String tag, String msg, Throwable tr) {
        record("E", tag, msg, tr);
        return Log.e(tag, msg, tr);
    }
    static int w(String tag, String msg) {
        record("W", tag, msg, null);
        return Log.w(tag, msg);
    }
    static int w(String tag, String msg, Throwable tr) {
        record("W", tag, msg, tr);
        return Log.w(tag, msg, tr);
    }
    static int i(String tag, String msg) {
        record("I", tag, msg, null);
        return Log.i(tag, msg);
    }

    static List<String> recentEntries() {
        synchronized (BUFFER) {
            // Returns a copy, so callers can iterate it without holding the lock while other
            // threads keep logging.
            return new ArrayList<>(BUFFER);
        }
    }

    static void clear() {
        synchronized (BUFFER) {
            BUFFER.clear();
        }
    }

    private static void record(String level, String tag, String msg, Throwable tr) {
        StringBuilder line = new StringBuilder();
        String time;
        synchronized (TIME_FORMAT) {
            time = TIME_FORMAT.format(new Date());
        }
        // Example line: "14:03:07 E/Player: open failed". A null tag or message becomes empty
        // text.
        line.append(time).append(" ").append(level).append("/").append(tag == null ? "" : tag).append(": ").append(msg == null ? "" : msg);
        // Throwable details are added only when the throwable has a non-empty message, and only
        // the class name and message are kept; the full trace goes to Android logging alone.
        if (tr != null && tr.getMessage() != null && !tr.getMessage().isEmpty()) {
            line.append(" | ").append(tr.getClass().getSimpleName()).append(": ").append(tr.getMessage());
        }
        synchronized (BUFFER) {
            // Removing index 0 evicts the oldest line, so the buffer always holds the newest
            // MAX_ENTRIES lines in arrival order.
            if (BUFFER.size() >= MAX_ENTRIES) BUFFER.remove(0);
            BUFFER.add(line.toString());
        }
    }
}
