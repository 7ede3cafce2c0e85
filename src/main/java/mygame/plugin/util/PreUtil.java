/*
 * Wraps one private preferences file named mygame_plugin with string and int getters and setters;
 * it holds flags such as mem_remove_ads and the saved country code.
 */
package mygame.plugin.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every value the plug-in stores, in one SharedPreferences file.
 */
public class PreUtil {
    private static SharedPreferences pre(Context cx) {
        return cx.getSharedPreferences("mygame_plugin", Context.MODE_PRIVATE);
    }

    public static void setString(Context cx, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after a set sees the new value.
        pre(cx).edit().putString(key, value).apply();
    }

    public static String getString(Context cx, String key, String def) {
        return pre(cx).getString(key, def);
    }

    public static void setInt(Context cx, String key, int value) {
        pre(cx).edit().putInt(key, value).apply();
    }

    public static int getInt(Context cx, String key, int def) {
        return pre(cx).getInt(key, def);
    }
}
