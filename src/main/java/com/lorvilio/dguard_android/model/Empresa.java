package com.lorvilio.dguard_android.model;

/**
 * The company information a server answers at login (getcompanyinfo.cgi).
 */
public class Empresa {

    private String nome;
    private String telefone;

    public Empresa(String nome, String telefone) {
        this.nome = nome;
        this.telefone = telefone;
    }

    public String getNome() {
        return nome;
    }

    public String getTelefone() {
        return telefone;
    }
}
