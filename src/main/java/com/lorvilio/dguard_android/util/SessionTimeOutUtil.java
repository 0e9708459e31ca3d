package com.lorvilio.dguard_android.util;

import com.lorvilio.dguard_android.model.Servidor;

import java.util.Date;

/**
 * The server of the current session and the session's time left (seconds), as the server's last
 * answer told it.
 */
public class SessionTimeOutUtil {

    private static Servidor server;
    private static int timeLeft;
    private static Date lastDateUpdate;

    public static Servidor getServer() {
        return server;
    }

    /**
     * Null ends the session, and with it the time left; a server keeps the time its login's
     * answers told.
     */
    public static void setServer(Servidor servidor) {
        server = servidor;
        if (servidor == null) {
            lastDateUpdate = null;
        }
    }

    public static void updateTimeLeft(int seconds) {
        timeLeft = seconds;
        lastDateUpdate = new Date();
    }

    /**
     * A busy server (503) tells after how many seconds to come back: that is the time left then.
     */
    public static void setTimeout(int seconds) {
        updateTimeLeft(seconds);
    }

    public static int getTimeLeft() {
        return timeLeft;
    }

    public static Date getLastDateUpdate() {
        return lastDateUpdate;
    }
}
