// Stand-in for the me.alexrs:prefs library, which no registry serves: a thin
// wrapper over the default SharedPreferences (the app reads "language" there directly).
package me.alexrs.prefs.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {

    private final SharedPreferences prefs;

    private Prefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void save(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void save(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public void save(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
