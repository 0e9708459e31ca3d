package com.lorvilio.dguard_android.model;

import io.realm.RealmObject;

/**
 * A saved video server (or the cloud service, whose address is R.string.monuv_host). sistemaOem
 * holds the system name and version that servidor.cgi answers, e.g. "DGuardCenter 7.2.0.0".
 */
public class Servidor extends RealmObject {

    private String id;
    private String nome;
    private String enderecoIp;
    private String host;
    private int porta;
    private int porta_rtsp;
    private boolean redirecionador;
    private String login;
    private String senha;
    private String sistemaOem;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getEnderecoIp() {
        return enderecoIp;
    }

    public void setEnderecoIp(String enderecoIp) {
        this.enderecoIp = enderecoIp;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPorta() {
        return porta;
    }

    public void setPorta(int porta) {
        this.porta = porta;
    }

    public int getPorta_rtsp() {
        return porta_rtsp;
    }

    public void setPorta_rtsp(int porta_rtsp) {
        this.porta_rtsp = porta_rtsp;
    }

    public boolean isRedirecionador() {
        return redirecionador;
    }

    public void setRedirecionador(boolean redirecionador) {
        this.redirecionador = redirecionador;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public String getSistemaOem() {
        return sistemaOem;
    }

    public void setSistemaOem(String sistemaOem) {
        this.sistemaOem = sistemaOem;
    }

    /**
     * Per-server preferences are keyed with this text, so it must not change between runs: the
     * name, which ServerActivity.isValidServer keeps unique.
     */
    @Override
    public String toString() {
        return nome;
    }
}
