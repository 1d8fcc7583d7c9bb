/*
 * Read-only holder for a management unit's debt-collection company. No code here assigns the
 * fields, so each getter returns whatever the object was filled with. Strings never set stay null.
 */
package br.com.nortenex.caemarcm.entities;

/**
 * The debt-collection company of a management unit. lat and lon both at 0 mean no location.
 */
public class EmpresaNegociacao {
    private String nome;
    private String centralTelefone;
    private String email;
    private String site;
    private String whatsapp;
    private String endereco;
    /**
     * A double never assigned stays 0.0, so an object filled without coordinates counts as having
     * no location.
     */
    private double lat;
    private double lon;

    public String getNome() {
        return nome;
    }

    public String getCentralTelefone() {
        return centralTelefone;
    }

    public String getEmail() {
        return email;
    }

    public String getSite() {
        return site;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public String getEndereco() {
        return endereco;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
