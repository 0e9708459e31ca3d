package com.lorvilio.dguard_android.model;

/**
 * A language the app can be shown in; code is the locale's language code ("" for none).
 */
public class Language {

    private String code;
    private String name;

    public Language(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
