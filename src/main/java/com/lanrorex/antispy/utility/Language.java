package com.lanrorex.antispy.utility;

import android.content.Context;

import java.util.Locale;

/**
 * The language chosen in Settings, kept as a language tag; none chosen means the device's.
 */
public class Language {
    private static final String KEY_LANGUAGE = "language";

    public static Locale getLocale(Context context) {
        String tag = new TinyDB(context).getString(KEY_LANGUAGE, "");
        return tag.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }

    /**
     * An empty or null tag goes back to the device's language.
     */
    public static void setLanguage(Context context, String tag) {
        TinyDB tinyDB = new TinyDB(context);
        if (tag == null || tag.isEmpty())
            tinyDB.removeKey(KEY_LANGUAGE);
        else
            tinyDB.putString(KEY_LANGUAGE, tag);
    }
}
