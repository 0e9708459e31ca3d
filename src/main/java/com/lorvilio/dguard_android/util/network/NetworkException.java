package com.lorvilio.dguard_android.util.network;

/**
 * A failed request to a server; the message is the text shown to the user.
 */
public class NetworkException extends Exception {

    public NetworkException(String message) {
        super(message);
    }
}
