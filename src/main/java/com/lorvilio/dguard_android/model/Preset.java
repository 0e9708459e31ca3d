package com.lorvilio.dguard_android.model;

/**
 * A PTZ preset position of a camera.
 */
public class Preset {

    private String id;
    private String name;

    public Preset(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
