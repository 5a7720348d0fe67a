package com.sylatia.commonlib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The SDK's key-value store, kept in the game's SharedPreferences so that values survive a
 * restart. Objects are stored as JSON through Gson.
 */
public class GenericPersistenceManager {
    static final String ENVIRONMENT = "ENVIRONMENT";
    private static final String PREFERENCES_NAME = "sylatia";
    private static final GenericPersistenceManager INSTANCE = new GenericPersistenceManager();
    private final Gson gson = new Gson();
    private SharedPreferences preferences;

    public static GenericPersistenceManager getInstance() {
        return INSTANCE;
    }

    public void initInstance(Application application) {
        preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when nothing is stored under the key. A Class is a Type, so both are accepted.
     */
    public Object get(String key, Type type) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.fromJson(json, type);
    }

    public void set(String key, Object value) {
        preferences.edit().putString(key, gson.toJson(value)).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Read back by CommonNetworkBroker.getEnvironment.
     */
    public void setEnvironment(Environment environment) {
        set(ENVIRONMENT, environment);
    }
}
