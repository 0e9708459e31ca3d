package com.lorvilio.dguard_android.util.network;

/**
 * Holds the session cookie the server set on its first answer; requests send it back.
 */
public class SessionManager {

    private static SessionManager instance;
    private String session;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * True while no session is held, so the next answer's Set-Cookie is taken.
     */
    public static synchronized boolean isEmpty() {
        return instance == null || instance.session == null || instance.session.isEmpty();
    }

    public synchronized String getSession() {
        return session;
    }

    public synchronized void setSession(String session) {
        this.session = session;
    }
}
