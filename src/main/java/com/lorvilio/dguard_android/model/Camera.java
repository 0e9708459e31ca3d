/*
 * Realm stores this object, and it is also passed around as a Serializable value. The
 * four-argument constructor plus setStream_rtsp cover every field, and getNormalInstance relies on
 * them to copy a camera field by field.
 */
package com.lorvilio.dguard_android.model;

import java.io.Serializable;

import io.realm.RealmObject;

/**
 * A camera of a server. Serializable, since the camera list travels in an Intent.
 */
public class Camera extends RealmObject implements Serializable {

    private String id;
    private String name;
    private String url;
    private String digest;
    /**
     * TaskLoadStreamRtsp sets this once the address has been fetched; on a camera made by either
     * constructor it starts as null.
     */
    private String stream_rtsp;

    public Camera() {
    }

    public Camera(String id, String name, String url, String digest) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.digest = digest;
    }

    /**
     * A plain copy, detached from the store.
     */
    public static Camera getNormalInstance(Camera camera) {
        // Values are read through the getters, so a store-managed camera yields its current data.
        // The copy is not managed, so it can be changed or serialized outside a Realm transaction.
        Camera copy = new Camera(camera.getId(), camera.getName(), camera.getUrl(), camera.getDigest());
        copy.setStream_rtsp(camera.getStream_rtsp());
        return copy;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getStream_rtsp() {
        return stream_rtsp;
    }

    public void setStream_rtsp(String stream_rtsp) {
        this.stream_rtsp = stream_rtsp;
    }
}
