/*
 * Reads two preferences and applies them to the given context in place. A saved language code
 * changes the default locale and the resources' configuration, and the theme flag picks one of two
 * styles.
 */
package com.lorvilio.dguard_android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import com.lorvilio.dguard_android.R;

import java.util.Locale;

import me.alexrs.prefs.lib.Prefs;

/**
 * Applies the user's settings to a context: the saved language ("language") and the dark theme.
 * Screens call it before they inflate their views.
 */
public class ReloaderSettings {

    public static void reload(Context context) {
        if (context == null) {
            return;
        }
        Prefs prefs = Prefs.with(context);
        // With no saved code, the current locale is left unchanged and only the theme is applied.
        String language = prefs.getString("language", null);
        if (language != null) {
            Locale locale = new Locale(language);
            // setDefault changes the default locale for the whole process, not just this context.
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.setLocale(locale);
            configuration.setLocales(new LocaleList(locale));
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        // If the key was never saved, the light AppTheme is used.
        boolean dark = prefs.getBoolean(context.getString(R.string.prefs_key_theme_dark), false);
        context.setTheme(dark ? R.style.AppTheme_Dark : R.style.AppTheme);
    }
}
