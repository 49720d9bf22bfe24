/*
 * Thin wrapper over one private SharedPreferences file that holds the SDK's token, its expiration,
 * reader addresses and device info. apply() updates the in-memory values at once and writes to
 * disk in the background, so a read right after a set already sees the new value.
 */
package sr.pago.sdk.object;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferencias del SDK. Una llave de texto que no existe se lee como "pxlNull"; leer un entero
 * de una llave que guarda texto lanza ClassCastException.
 */
public class Global {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("sr.pago.sdk", Context.MODE_PRIVATE);
    }

    public static void setIntKey(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static int getIntKey(Context context, String key) {
        // A missing key reads as 0, which cannot be told apart from a stored 0.
        return preferences(context).getInt(key, 0);
    }

    // A null value removes the key.
    public static void setStringKey(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getStringKey(Context context, String key) {
        return preferences(context).getString(key, "pxlNull");
    }

    public static void clearPreference(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    /**
     * Removes every key in the file at once.
     */
    public static void clearAll(Context context) {
        preferences(context).edit().clear().apply();
    }
}
