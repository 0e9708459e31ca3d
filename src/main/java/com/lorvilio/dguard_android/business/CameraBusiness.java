/*
 * Fetches camera lists, stream addresses and recording state for one server through NetworkUtils.
 * Both public list methods pass into the private listAll. For a cloud server it asks NetworkUtils
 * for the cloud cameras; otherwise it calls a cgi and turns the split reply into Camera objects.
 * The other methods build image or RTSP addresses, or query a single camera. The Servidor and
 * Activity given to the constructor are shared by every call.
 */
package com.lorvilio.dguard_android.business;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.base.Splitter;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.lorvilio.dguard_android.util.network.NetworkUtils;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import me.alexrs.prefs.lib.Prefs;

public class CameraBusiness {

    private Servidor server;
    private Activity context;

    public CameraBusiness(Servidor server, Activity context) {
        this.server = server;
        this.context = context;
    }

    public ArrayList<Camera> listAll() throws NetworkException {
        return listAll("camerasnomes.cgi", null);
    }

    /**
     * The cgi and params are used only for a non-cloud server; for a cloud server both are
     * ignored. An empty or null reply gives an empty list. Each entry is split into id and name,
     * and any entry that does not give exactly two parts is skipped.
     */
    private ArrayList<Camera> listAll(String cgi, Map<String, String> params) throws NetworkException {
        ArrayList<Camera> cameras = new ArrayList<>();
        if (NetworkUtils.isCloud(this.server, this.context)) {
            cameras = NetworkUtils.getCamerasCloud(this.server, this.context);
        } else {
            String result = NetworkUtils.executeRequest(this.server, this.context, cgi, params);
            if (TextUtils.isEmpty(result)) {
                return cameras;
            }
            List<String> lista = NetworkUtils.ampersandSplitter.splitToList(result);
            if (lista != null && !lista.isEmpty()) {
                for (String i : lista) {
                    List<String> res = NetworkUtils.equalSignSplitter.splitToList(i);
                    //Verificar se por algum motivo é retornado
                    //nome de cameras sem o id associado.
                    if (res.size() == 2) {
                        // This is the same key the configuration screen's keep-server-name switch
                        // writes, and both default to true, which keeps the full name. When it is
                        // false, the name is split on dots and the second piece is used. For
                        // example, "Server1.Front" gives "Front" and "A.B.C" gives "B". A name
                        // with no dot, such as "Front", is kept whole.
                        String keyPrefs = "KP_SERVER_" + this.server.toString();
                        if (!Prefs.with(this.context).getBoolean(keyPrefs, true)) {
                            List<String> resPointSplit = Splitter.on(".").omitEmptyStrings().trimResults().splitToList(res.get(1));

                            if (resPointSplit.size() <= 1) {
                                cameras.add(new Camera(res.get(0), res.get(1), "", ""));
                            } else {
                                cameras.add(new Camera(res.get(0), resPointSplit.get(1), "", ""));
                            }
                        } else {
                            cameras.add(new Camera(res.get(0), res.get(1), "", ""));
                        }
                    }
                }
            }
        }
        return cameras;
    }

    /**
     * Reuses listAll's parsing with the layout cgi. For a cloud server the layout name is ignored
     * and all cloud cameras come back.
     */
    public ArrayList<Camera> listByLayoutName(String layoutName) throws NetworkException {
        Map<String, String> params = new HashMap<>();
        params.put("layoutname", layoutName);
        return listAll("getcameraslayout.cgi", params);
    }

    /**
     * Builds new Camera instances, copying id, name, url and digest, so the returned list does not
     * hold the RealmList's own elements.
     */
    public ArrayList<Camera> realmToList(RealmList<Camera> cameras) {
        ArrayList<Camera> cams = new ArrayList<>();
        for (Camera c : cameras) {
            Camera n = new Camera();
            n.setId(c.getId());
            n.setName(c.getName());
            n.setUrl(c.getUrl());
            n.setDigest(c.getDigest());
            cams.add(n);
        }
        return cams;
    }

    public String getURL(Camera camera) {
        Map<String, String> params = new HashMap<>();
        params.put("camera", camera.getId());
        params.put("canrepeatimages", "false");
        // nanoTime makes this parameter change on every call, so repeated calls for the same
        // camera give different URLs.
        params.put("nocache", System.nanoTime() + "");
        String httpCgi = NetworkUtils.getCgiNameWithServidor(this.server, "camera.cgi");
        return NetworkUtils.getUrl(this.server, httpCgi, params);
    }

    public Boolean hasRecording(Camera camera) throws NetworkException {
        Map<String, String> params = new HashMap<>();
        params.put("camera", camera.getId());

        // The result is true only when the reply, upper-cased, equals "ON", so "on" and "On" also
        // count.
        return NetworkUtils.executeRequest(this.server, this.context, "cameragetgravacao.cgi", params).toUpperCase().equals("ON");
    }

    public String getPathStreamRtsp(String idCamera) throws NetworkException {
        Map<String, String> params = new HashMap<>();
        params.put("camera", idCamera);
        String result = NetworkUtils.executeRequest(this.server, this.context, "camerartsp.cgi", params);
        // The pattern needs a slash followed by a word character or '+'. If it is found anywhere,
        // the whole reply is returned unchanged: "/stream1" is returned, while "error" gives null.
        Pattern regexPathRtsp = Pattern.compile("/[\\w+]", Pattern.CASE_INSENSITIVE);

        return regexPathRtsp.matcher(result).find() ? result : null;
    }

    /**
     * No request is made here; NetworkUtils assembles the address from the server and camera id,
     * with null as its third argument.
     */
    public String getFullRtspStream(String idCamera) {
        return NetworkUtils.getUrlStreamRtsp(this.server, idCamera, null);
    }
}
