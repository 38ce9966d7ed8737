package taldaza.wuff2018;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the app language, kept in "pr_language", to a context. The default Locale is set too,
 * because the code checks Locale.getDefault() for "ru".
 */
public class LocaleManager {

    private static final String LANGUAGE_KEY = "pr_language";

    /**
     * Wraps the context in the stored language; with none stored, the device language stays.
     */
    public static Context setLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(LANGUAGE_KEY, Locale.getDefault().getLanguage());
        return updateResources(context, language);
    }

    /**
     * Stores the language and wraps the context in it.
     */
    public static Context setNewLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE_KEY, language).apply();
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
