/*
 * Gates debug and warning output on a static flag that starts false, so nothing is written until
 * enableLog(true), and the setting applies process-wide.
 */
package sr.pago.sdk.utils;

import android.util.Log;

/**
 * Escribe en android.util.Log solo mientras el log está activo (SrPago.setLogEnable).
 */
public class Logger {

    private static boolean enabled;

    public static void enableLog(boolean mustLog) {
        enabled = mustLog;
    }

    public static void logDebug(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }
}
