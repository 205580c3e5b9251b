/*
 * Process-wide holder for a tagged logger that writes through Log.println. Callers install one
 * with setLogger and read it with getLogger.
 */
package com.welveren.nativeData;

import android.util.Log;

public class Logger {
    private static Logger logger;
    protected String TAG;
    private static Object mutex = new Object();

    public Logger(String tag) {
        TAG = tag;
    }

    public void log(int LOG_LEVEL, String message) {
        Log.println(LOG_LEVEL, TAG, message);
    }

    public static Logger getLogger() {
        return logger;
    }

    public static void setLogger(Logger logger) {
        synchronized (mutex) {
            Logger.logger = logger;
        }
    }
}
