/*
 * Thin layer over one private SharedPreferences file. It stores strings and booleans, and treats a
 * null value as removing the key.
 */
package com.elletix.funsoso.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的 SharedPreferences（单一文件）。put 的值为 null 时删除该键。
 */
public class SPUtil {

    /**
     * Every key shares this one file; renaming it leaves all earlier saved values unreachable.
     */
    private static final String FILE_NAME = "funsoso";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存 String 或 boolean；value 为 null 时删除 key
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getSp(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Any non-Boolean is stored as its toString text, so a number comes back only as a
            // string through getString.
            editor.putString(key, value.toString());
        }
        // apply writes to disk in the background, but the in-memory values change at once, so a
        // read right after sees the new value.
        editor.apply();
    }

    /**
     * 未保存时返回 null
     */
    public static String getString(Context context, String key) {
        return getSp(context).getString(key, null);
    }

    /**
     * 未保存时返回 false
     */
    public static boolean getBoolean(Context context, String key) {
        return getSp(context).getBoolean(key, false);
    }
}
