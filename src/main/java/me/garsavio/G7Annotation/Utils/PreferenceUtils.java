/*
 * Single-value helpers for private SharedPreferences files. The runtime class of the default or
 * the value picks the typed getter or setter. Float, Double and any other non-String class take
 * the String branch, where the cast throws ClassCastException.
 */
package me.garsavio.G7Annotation.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one value of a named SharedPreferences file. The type of the value (or of the
 * default) picks the getter or setter: boolean, int, long, else String.
 */
public class PreferenceUtils {

    private static SharedPreferences prefs(Context context, String name) {
        // MODE_PRIVATE limits the file to this app's user id.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getFrom(Context context, String name, String key, T defValue) {
        SharedPreferences sp = prefs(context, name);
        Object value;
        // A null default takes the String branch. If the stored value has another type than the
        // default, SharedPreferences throws ClassCastException, so getFrom(ctx, "s", "k", 0) needs
        // an int under "k".
        if (defValue instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Integer) {
            value = sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            value = sp.getLong(key, (Long) defValue);
        } else {
            value = sp.getString(key, (String) defValue);
        }
        // Unchecked: T is erased, so a type mismatch only shows up as a ClassCastException where
        // the caller uses the result.
        return (T) value;
    }

    public static void setTo(Context context, String name, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context, name).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // A null value takes this branch, and putString with null removes the key.
            editor.putString(key, (String) value);
        }
        // commit writes to disk synchronously on the calling thread.
        editor.commit();
    }
}
