/*
 * Drives a camera's pan, tilt, zoom and presets through the server's CGI interface. Movement, stop
 * and preset calls all go through control, which posts controleptz.cgi with the camera id and a
 * command word; the two lookups go through request, which sends only the camera id. Network
 * failures reach the caller as NetworkException.
 */
package com.lorvilio.dguard_android.business;

import android.app.Activity;

import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.model.Preset;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.lorvilio.dguard_android.util.network.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pan, tilt, zoom and presets of a camera (controleptz.cgi and the lookups of what it offers).
 */
public class PTZBusiness {

    public enum PTZAction {
        UP("UP"), DOWN("DOWN"), LEFT("LEFT"), RIGHT("RIGHT"), ZOOM_IN("ZOOMIN"), ZOOM_OUT("ZOOMOUT");

        /**
         * The word sent as comando; for the zoom actions it differs from the constant name, e.g.
         * ZOOM_IN sends ZOOMIN.
         */
        private final String comando;

        PTZAction(String comando) {
            this.comando = comando;
        }
    }

    private Servidor server;
    private Activity context;

    public PTZBusiness(Servidor server, Activity context) {
        this.server = server;
        this.context = context;
    }

    public void move(PTZAction action, Camera camera) throws NetworkException {
        control(camera, action.comando, null);
    }

    /**
     * Sends STOP with no preset parameter; of the methods here, it is the only one that ends a
     * movement started by move.
     */
    public void stop(Camera camera) throws NetworkException {
        control(camera, "STOP", null);
    }

    public void goToPreset(Camera camera, Preset preset) throws NetworkException {
        control(camera, "PRESET", preset.getId());
    }

    /**
     * The camera's functions among "pan", "tilt", "zoom" and "preset", joined by '&'.
     */
    public List<String> listPtz(Camera camera) throws NetworkException {
        return NetworkUtils.ampersandSplitter.splitToList(request("getptzfunctions.cgi", camera));
    }

    /**
     * The camera's presets as "id=name" pairs joined by '&', in the server's order.
     */
    public List<Preset> listPresets(Camera camera) throws NetworkException {
        List<Preset> presets = new ArrayList<>();
        for (String pair : NetworkUtils.ampersandSplitter.split(request("getpresetsnames.cgi", camera))) {
            List<String> idName = NetworkUtils.equalSignSplitter.splitToList(pair);
            // Pairs that don't split into exactly an id and a name are skipped; e.g. "3=Entrance"
            // becomes Preset("3", "Entrance"), while a bare "3" is dropped.
            if (idName.size() == 2) {
                presets.add(new Preset(idName.get(0), idName.get(1)));
            }
        }
        return presets;
    }

    private String request(String cgi, Camera camera) throws NetworkException {
        Map<String, String> params = new HashMap<>();
        params.put("camera", camera.getId());
        return NetworkUtils.executeRequest(this.server, this.context, cgi, params);
    }

    private void control(Camera camera, String comando, String preset) throws NetworkException {
        Map<String, String> params = new HashMap<>();
        params.put("camera", camera.getId());
        params.put("comando", comando);
        // The preset parameter is sent only by goToPreset; movement and STOP calls leave it out.
        if (preset != null) {
            params.put("preset", preset);
        }
        NetworkUtils.executeRequest(this.server, this.context, "controleptz.cgi", params);
    }
}
