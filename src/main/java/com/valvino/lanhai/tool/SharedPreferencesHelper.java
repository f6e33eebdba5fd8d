/*
 * Reads values of any stored type from one private SharedPreferences file chosen by name at
 * construction.
 */
package com.valvino.lanhai.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences数据存储的读取工具
 */
public class SharedPreferencesHelper {
    private SharedPreferences sharedPreferences;

    public SharedPreferencesHelper(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * 读取key对应的值，没有则返回默认值
     */
    public Object getSharedPreference(String key, Object defaultObject) {
        // getAll() lets one call serve every type, so the caller must cast the result; an absent
        // key falls back to defaultObject.
        Object value = sharedPreferences.getAll().get(key);
        return value == null ? defaultObject : value;
    }
}
