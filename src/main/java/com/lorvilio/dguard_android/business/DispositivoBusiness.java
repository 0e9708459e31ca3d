/*
 * Reads a server's devices from its CGI interface and sends a state change for one device. Both
 * calls go through NetworkUtils.executeRequest with the held server and activity, and a
 * NetworkException from it reaches the caller.
 */
package com.lorvilio.dguard_android.business;

import android.app.Activity;

import com.google.common.base.Splitter;
import com.lorvilio.dguard_android.model.Dispositivo;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.lorvilio.dguard_android.util.network.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices of a server (sensors and switchable devices).
 */
public class DispositivoBusiness {

    /**
     * Trimming drops the spaces around each ';'.
     */
    private static final Splitter fieldSplitter = Splitter.on(";").trimResults();

    private Servidor server;
    private Activity context;

    public DispositivoBusiness(Servidor server, Activity context) {
        this.server = server;
        this.context = context;
    }

    /**
     * getdispositivos.cgi answers the devices joined by '&', each "name;type;state".
     */
    public ArrayList<Dispositivo> listAll() throws NetworkException {
        ArrayList<Dispositivo> dispositivos = new ArrayList<>();
        String result = NetworkUtils.executeRequest(this.server, this.context, "getdispositivos.cgi");
        for (String device : NetworkUtils.ampersandSplitter.split(result)) {
            List<String> fields = fieldSplitter.splitToList(device);
            // Entries without exactly three fields are skipped; e.g. "Gate ; sensor ; 1" gives
            // name Gate, type sensor, state 1, while "Gate;sensor" is dropped.
            if (fields.size() == 3) {
                dispositivos.add(new Dispositivo(fields.get(0), fields.get(1), fields.get(2)));
            }
        }
        return dispositivos;
    }

    public void changeState(Dispositivo dispositivo, String state) throws NetworkException {
        Map<String, String> params = new HashMap<>();
        // The server gets the device's name, not an id, plus the new state exactly as passed in.
        params.put("dispositivo", dispositivo.getName());
        params.put("estado", state);
        NetworkUtils.executeRequest(this.server, this.context, "setdispositivo.cgi", params);
    }
}
