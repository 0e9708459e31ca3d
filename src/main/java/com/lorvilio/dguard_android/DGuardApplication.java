/*
 * Sets up process-wide state when the app starts, and applies a stored language choice to the base
 * context before any component sees it. attachBaseContext runs before onCreate, so the locale wrap
 * happens first. onCreate then reloads settings, opens a database manager and keeps the Firebase
 * Analytics instance in a static field.
 */
package com.lorvilio.dguard_android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorvilio.dguard_android.util.ContextWrapper;
import com.lorvilio.dguard_android.util.ReloaderSettings;
import com.lorvilio.dguard_android.util.database.DatabaseManager;

import java.util.Locale;

public class DGuardApplication extends Application {

    private DatabaseManager dbManager;
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static boolean alarmeMode = false;

    @Override
    public void onCreate() {
        super.onCreate();
        ReloaderSettings.reload(this);
        dbManager = new DatabaseManager(getApplicationContext());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex must be installed before any class in a secondary dex file is loaded, so it is
        // the first step here.
        MultiDex.install(base);
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(base);
        String language = shared.getString("language", null);
        // Only a stored "language" value causes wrapping; otherwise the system context passes
        // through unchanged. On this path getLanguage always gets a non-null argument, so its
        // device-locale fallbacks are not reached.
        if (language != null) {
            Context ctx = ContextWrapper.wrap(base, getCurrentLocale(language));
            super.attachBaseContext(ctx);
        } else {
            super.attachBaseContext(base);
        }
    }

    private Locale getCurrentLocale(String savedLanguage) {
        String language = getLanguage(savedLanguage);
        // The Locale carries only a language code; for example, "pt" gives a locale with no
        // country part.
        Locale locale = new Locale(language);
        return locale;
    }

    public String getLanguage(String savedLanguage) {
        // A saved language wins. Without one, LocaleList exists only from API 24; older devices
        // use Locale.getDefault().
        if (savedLanguage != null) {
            return savedLanguage;
        } else if (Build.VERSION.SDK_INT >= 24) {
            return LocaleList.getDefault().get(0).getLanguage();
        } else {
            return Locale.getDefault().getLanguage();
        }
    }

    public static void setAlarmeMode(boolean alarmeMode) {
        DGuardApplication.alarmeMode = alarmeMode;
    }
}
