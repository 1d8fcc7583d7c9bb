package br.com.nortenex.caemarcm.entities;

/**
 * A management unit with its service desk. id has the numbering of Imovel.getGerencia().
 */
public class Gerencia {
    private int id;
    private String nomeGerencia;
    private String endereco;
    private String telefones;
    private double lat;
    private double lon;

    public int getId() {
        return id;
    }

    public String getNomeGerencia() {
        return nomeGerencia;
    }

    public String getEndereco() {
        return endereco;
    }

    public String getTelefones() {
        return telefones;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
