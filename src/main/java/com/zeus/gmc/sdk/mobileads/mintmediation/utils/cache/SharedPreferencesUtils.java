package com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider;

/**
 * The SDK's values kept across sessions, in the app's shared preferences file "mint_sp".
 * Before the SDK has a context, puts are dropped and gets return null.
 */
public final class SharedPreferencesUtils {
    private static final String FILE_NAME = "mint_sp";

    private SharedPreferencesUtils() {
    }

    public static SharedPreferencesUtils getInstance() {
        return InstanceHolder.instance;
    }

    public void put(String key, String value) {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }

    public void putInt(String key, int value) {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().putInt(key, value).apply();
        }
    }

    /**
     * The string under the key, or null when there is none.
     */
    public String getString(String key) {
        SharedPreferences preferences = preferences();
        return preferences == null ? null : preferences.getString(key, null);
    }

    private SharedPreferences preferences() {
        Context context = ContextProvider.INSTANCE.getContext();
        return context == null ? null : context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static final class InstanceHolder {
        private static final SharedPreferencesUtils instance = new SharedPreferencesUtils();
    }
}
