package com.lorvilio.dguard_android.model;

/**
 * A camera layout defined on the server, known by its name.
 */
public class LayoutCamera {

    private String name;

    public LayoutCamera(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
