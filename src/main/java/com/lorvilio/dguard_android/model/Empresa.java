package com.lorvilio.dguard_android.model;

/**
 * The company information a server answers at login (getcompanyinfo.cgi).
 */
public class Empresa {

    private String nome;

    public Empresa(String nome) {
        this.nome = nome;
    }

    public String getNome() {
        return nome;
    }
}
