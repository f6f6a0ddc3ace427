/*
 * Wraps the default SharedPreferences in typed getters and setters, where each setter opens its
 * own edit and applies it. Lists go through Gson as JSON array text and are read back either as
 * strings or as objects of a class the caller passes in.
 */
package com.lanrorex.antispy.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The app's default SharedPreferences; lists are kept as JSON arrays.
 */
public class TinyDB {
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getString right after sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public ArrayList<String> getListString(String key) {
        // An absent key parses "[]" into an empty list; a stored value that is not a JSON array of
        // strings makes Gson throw.
        String[] values = gson.fromJson(preferences.getString(key, "[]"), String[].class);
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Each element of the stored list is read as the given class; an absent key gives an empty list.
     */
    public ArrayList<Object> getListObject(String key, Class<?> objectClass) {
        ArrayList<Object> objects = new ArrayList<>();
        // Elements are converted one at a time with the runtime class, because a generic list type
        // can't carry that class to Gson.
        for (JsonElement element : JsonParser.parseString(preferences.getString(key, "[]")).getAsJsonArray())
            objects.add(gson.fromJson(element, objectClass));
        return objects;
    }

    public void putListObject(String key, Collection<?> objects) {
        // Stores the whole collection as one JSON array and replaces any earlier value, which
        // getListObject reads back.
        preferences.edit().putString(key, gson.toJson(objects)).apply();
    }

    public void removeKey(String key) {
        preferences.edit().remove(key).apply();
    }
}
