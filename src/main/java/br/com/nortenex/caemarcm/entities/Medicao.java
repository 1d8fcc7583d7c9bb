/*
 * Mutable record of one meter reading period: the meter number, previous and current reading dates
 * and values, measured and billed consumption, an average, the number of days and a consumption
 * type, tied to a reference date. Values are only stored and returned; nothing is derived from the
 * readings.
 */
package br.com.nortenex.caemarcm.entities;

import java.util.Date;

public class Medicao {

    /**
     * Label strings that no field or method in this class refers to; tipoDeConsumo accepts any
     * string.
     */
    public static final String TIPE_LIGACAO_AGUA = "LIGACAO DE AGUA";
    public static final String TIPE_LIGACAO_ESGOTO = "LIGACAO DE ESGOTO";

    private String nrHidrometro;
    private Date dataLeituraAnterior;
    private Date dataLeituraAtual;
    private int leituraAtual;
    private int leituraAnterior;
    /**
     * Stored as given, not computed from the readings: with leituraAtual 150 and leituraAnterior
     * 120, a consumoMedido passed as 0 stays 0.
     */
    private int consumoMedido;
    private int consumoFaturado;
    private int media;
    private int diasDeConsumo;
    private String tipoDeConsumo;
    private Date referencia;

    public Medicao(){
    }

    /**
     * Parameter order differs from the field order: referencia comes first, and the current
     * reading comes before the previous one, so callers must pass leituraAtual ahead of
     * leituraAnterior to avoid swapping them silently.
     */
    public Medicao(Date referencia, String nrHidrometro, Date dataLeituraAnterior, Date dataLeituraAtual, int leituraAtual, int leituraAnterior, int consumoMedido, int consumoFaturado, int media, int diasDeConsumo, String tipoDeConsumo) {
        this.nrHidrometro = nrHidrometro;
        this.dataLeituraAnterior = dataLeituraAnterior;
        this.dataLeituraAtual = dataLeituraAtual;
        this.leituraAtual = leituraAtual;
        this.leituraAnterior = leituraAnterior;
        this.consumoMedido = consumoMedido;
        this.consumoFaturado = consumoFaturado;
        this.media = media;
        this.diasDeConsumo = diasDeConsumo;
        this.tipoDeConsumo = tipoDeConsumo;
        this.referencia = referencia;
    }

    public String getNrHidrometro() {
        return nrHidrometro;
    }

    public void setNrHidrometro(String nrHidrometro) {
        this.nrHidrometro = nrHidrometro;
    }

    /**
     * Returns the stored Date instance itself, so changes made through the returned object show up
     * in this Medicao; the same holds for the other Date getters.
     */
    public Date getDataLeituraAnterior() {
        return dataLeituraAnterior;
    }

    public void setDataLeituraAnterior(Date dataLeituraAnterior) {
        this.dataLeituraAnterior = dataLeituraAnterior;
    }

    public Date getDataLeituraAtual() {
        return dataLeituraAtual;
    }

    public void setDataLeituraAtual(Date dataLeituraAtual) {
        this.dataLeituraAtual = dataLeituraAtual;
    }

    public int getLeituraAtual() {
        return leituraAtual;
    }

    public void setLeituraAtual(int leituraAtual) {
        this.leituraAtual = leituraAtual;
    }

    public int getLeituraAnterior() {
        return leituraAnterior;
    }

    public void setLeituraAnterior(int leituraAnterior) {
        this.leituraAnterior = leituraAnterior;
    }

    public int getConsumoMedido() {
        return consumoMedido;
    }

    public void setConsumoMedido(int consumoMedido) {
        this.consumoMedido = consumoMedido;
    }

    public int getConsumoFaturado() {
        return consumoFaturado;
    }

    public void setConsumoFaturado(int consumoFaturado) {
        this.consumoFaturado = consumoFaturado;
    }

    public int getMedia() {
        return media;
    }

    public void setMedia(int media) {
        this.media = media;
    }

    public int getDiasDeConsumo() {
        return diasDeConsumo;
    }

    public void setDiasDeConsumo(int diasDeConsumo) {
        this.diasDeConsumo = diasDeConsumo;
    }

    public String getTipoDeConsumo() {
        return tipoDeConsumo;
    }

    public void setTipoDeConsumo(String tipoDeConsumo) {
        this.tipoDeConsumo = tipoDeConsumo;
    }

    public Date getReferencia() {
        return referencia;
    }

    public void setReferencia(Date referencia) {
        this.referencia = referencia;
    }
}
