package com.lorvilio.dguard_android.util.database;

import android.content.Context;

import io.realm.Realm;

/**
 * Opens the app's object store (in its files folder).
 */
public class DatabaseManager {

    private Realm realm;

    public DatabaseManager(Context context) {
        Realm.init(context);
        realm = Realm.getDefaultInstance();
    }

    public Realm getRealm() {
        return realm;
    }
}
