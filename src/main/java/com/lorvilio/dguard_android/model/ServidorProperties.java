/*
 * Links one server, by its id string, to the cameras chosen for it; Realm persists both.
 */
package com.lorvilio.dguard_android.model;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * What is kept per server: the cameras the user chose to watch.
 */
public class ServidorProperties extends RealmObject {

    private String idServidor;
    /**
     * Starts empty rather than null, so callers can add cameras to a fresh instance straight away.
     */
    private RealmList<Camera> selectedCameras = new RealmList<>();

    public String getIdServidor() {
        return idServidor;
    }

    public void setIdServidor(String idServidor) {
        this.idServidor = idServidor;
    }

    public RealmList<Camera> getSelectedCameras() {
        return selectedCameras;
    }

    public void setSelectedCameras(RealmList<Camera> selectedCameras) {
        this.selectedCameras = selectedCameras;
    }
}
