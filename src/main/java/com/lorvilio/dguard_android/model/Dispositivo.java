package com.lorvilio.dguard_android.model;

/**
 * A server device: a "Sensor", which is only read, or a switchable device. state is "ON" or
 * "OFF".
 */
public class Dispositivo {

    private String name;
    private String type;
    private String state;

    public Dispositivo(String name, String type, String state) {
        this.name = name;
        this.type = type;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
