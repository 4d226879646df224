/*
 * Gives the app a context whose resources use a language the user picked, and keeps that choice in
 * the default shared preferences under "language". create both stores the choice and applies it,
 * so a later read with getUserPreferLanguage returns it. systemLocal reads the device's main
 * locale from a Configuration on old and new platform versions.
 */
package lv.inbox.mailapp.activity.main;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * A context whose resources use the language the user chose in the settings ("language"), or the
 * system's when none is chosen.
 */
public class LanguageContextWrapper extends ContextWrapper {
    public static final String KEY_LANGUAGE = "language";

    public LanguageContextWrapper(Context base) {
        super(base);
    }

    /**
     * Stores a non-empty language as the user's choice and returns the context in it; an empty or
     * null one leaves the choice and the context as they are.
     */
    public static ContextWrapper create(Context context, String language) {
        // Nothing is stored here, so a choice made earlier stays in effect in the preferences.
        if (language == null || language.isEmpty()) {
            return new LanguageContextWrapper(context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes only when the stored value differs, so a repeated create with the same language
        // leaves the preferences untouched.
        if (!language.equals(preferences.getString(KEY_LANGUAGE, ""))) {
            preferences.edit().putString(KEY_LANGUAGE, language).apply();
        }
        // Copies the configuration so the base context's own configuration is not changed by
        // setLocale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // The language string becomes a bare locale, e.g. "lv" gives new Locale("lv") with no
        // country.
        configuration.setLocale(new Locale(language));
        return new LanguageContextWrapper(context.createConfigurationContext(configuration));
    }

    /**
     * Never null: "" when the user chose no language.
     */
    public static String getUserPreferLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LANGUAGE, "");
    }

    public static Locale systemLocal(Configuration configuration) {
        // From Android N on, a configuration holds a locale list; its first entry is the main one.
        // Older versions only have the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }
}
