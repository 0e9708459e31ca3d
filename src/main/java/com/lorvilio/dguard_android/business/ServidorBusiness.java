/*
 * Wraps one server record with helpers for the current session: HTTP headers for image requests,
 * the server's settings stored in Realm, and a check of its software version. Settings are looked
 * up by server id and created on first access, so saveSelectedCameras always has a record to
 * update.
 */
package com.lorvilio.dguard_android.business;

import android.content.Context;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.model.ServidorProperties;
import com.lorvilio.dguard_android.util.SessionTimeOutUtil;
import com.lorvilio.dguard_android.util.database.DatabaseManager;
import com.lorvilio.dguard_android.util.network.SessionManager;
import com.squareup.okhttp.Credentials;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server of the current session, with what is stored for it.
 */
public class ServidorBusiness {

    private Servidor servidor;
    private Context context;

    public ServidorBusiness(Servidor servidor, Context context) {
        this.servidor = servidor;
        this.context = context;
    }

    /**
     * The server the user logged in to (SessionTimeOutUtil.getServer).
     */
    public static ServidorBusiness getCurrentInstance(Context context) {
        return new ServidorBusiness(SessionTimeOutUtil.getServer(), context);
    }

    public Servidor getServidor() {
        return servidor;
    }

    /**
     * What image requests send: the server's Basic authentication and the session cookie.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Basic credentials are rebuilt from the stored login and password on each call.
        headers.put("Authorization", Credentials.basic(servidor.getLogin(), servidor.getSenha()));
        // When SessionManager holds no session, only Authorization is sent.
        if (!SessionManager.isEmpty()) {
            headers.put("Cookie", SessionManager.getInstance().getSession());
        }
        return headers;
    }

    public ServidorProperties getProperties() {
        Realm realm = getRealm();
        ServidorProperties properties = realm.where(ServidorProperties.class).equalTo("idServidor", servidor.getId()).findFirst();
        if (properties == null) {
            // Realm objects can only be created inside a write transaction; it is committed right
            // away, so the new record, tied to this server's id, is saved before it is returned.
            realm.beginTransaction();
            properties = realm.createObject(ServidorProperties.class);
            properties.setIdServidor(servidor.getId());
            realm.commitTransaction();
        }
        return properties;
    }

    public void saveSelectedCameras(RealmList<Camera> cameras) {
        // Called first so the record exists before the transaction below updates it.
        ServidorProperties properties = getProperties();
        Realm realm = getRealm();
        realm.beginTransaction();
        // The cameras are copied into a new RealmList, so the stored list is not the caller's
        // instance.
        RealmList<Camera> selected = new RealmList<>();
        selected.addAll(cameras);
        properties.setSelectedCameras(selected);
        realm.commitTransaction();
    }

    /**
     * Compares the server's version (what follows the system name in sistemaOem, e.g. "7.2.0.0")
     * with version, part by part: -1 when the server's is older, 0 when equal, 1 when newer.
     */
    public int compareVersions(String version) {
        // Splits on runs of whitespace and takes the second word as the version, so a sistemaOem
        // with fewer than two words throws IndexOutOfBoundsException.
        List<String> words = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().splitToList(servidor.getSistemaOem());
        String[] server = words.get(1).split("\\.");
        String[] other = version.split("\\.");
        for (int i = 0; i < Math.max(server.length, other.length); i++) {
            int a = i < server.length ? Integer.parseInt(server[i]) : 0;
            int b = i < other.length ? Integer.parseInt(other[i]) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    private Realm getRealm() {
        return new DatabaseManager(context).getRealm();
    }
}
