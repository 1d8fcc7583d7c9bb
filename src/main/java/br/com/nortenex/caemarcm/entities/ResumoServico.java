/*
 * Mutable summary of one service request: its numeric identifier, request type, situation, notes,
 * opinion text, the linked registration as text, business unit and location, creation and closing
 * sectors and users, dates, address and protocol number. It is built either with the all-field
 * constructor or with the empty one plus setters, and performs no validation or derivation. The
 * two Date fields are stored and returned as the same instances passed in.
 */
package br.com.nortenex.caemarcm.entities;

import java.util.Date;

public class ResumoServico {
    /**
     * Labels for situacaoRA; the setter and constructor accept any string, and nothing in this
     * class compares against these constants.
     */
    public static final String PENDENTE = "PENDENTE";
    public static final String ENCERRADA = "ENCERRADA";

    private int ra;
    private String tipoSolicitacao;
    private String situacaoRA;
    private String obs;
    private String parecer;
    /**
     * Held as a String here, while Imovel keeps its matricula as an int, so code linking the two
     * must convert, for example between the text "123" and the int 123.
     */
    private String matricula;
    /**
     * Stores the caller's Date instance; mutating that instance later changes what
     * getDataAtendimento returns.
     */
    private Date dataAtendimento;
    private String unidNegocio;
    private int localidade;
    private String setorAtual;
    private String setorGeracao;
    private String usurGeracao;
    /**
     * The closing date, sector and user are independent of situacaoRA; nothing requires them to be
     * set when it equals ENCERRADA or empty when it equals PENDENTE.
     */
    private Date dataEncerramento;
    private String setorEncerramento;
    private String usuarioEncerramento;
    private String endereco;
    private String nrProtocolo;

    /**
     * Leaves ra and localidade at 0 and every other field null.
     */
    public ResumoServico(){

    }

    /**
     * Assigns each argument to the field of the same name in declaration order. Several
     * neighbouring parameters are Strings, so a swap such as setorAtual with setorGeracao compiles
     * and goes unnoticed.
     */
    public ResumoServico(int ra, String tipoSolicitacao, String situacaoRA, String obs, String parecer, String matricula, Date dataAtendimento, String unidNegocio, int localidade, String setorAtual, String setorGeracao, String usurGeracao, Date dataEncerramento, String setorEncerramento, String usuarioEncerramento, String endereco, String nrProtocolo) {
        this.ra = ra;
        this.tipoSolicitacao = tipoSolicitacao;
        this.situacaoRA = situacaoRA;
        this.obs = obs;
        this.parecer = parecer;
        this.matricula = matricula;
        this.dataAtendimento = dataAtendimento;
        this.unidNegocio = unidNegocio;
        this.localidade = localidade;
        this.setorAtual = setorAtual;
        this.setorGeracao = setorGeracao;
        this.usurGeracao = usurGeracao;
        this.dataEncerramento = dataEncerramento;
        this.setorEncerramento = setorEncerramento;
        this.usuarioEncerramento = usuarioEncerramento;
        this.endereco = endereco;
        this.nrProtocolo = nrProtocolo;
    }

    public int getRa() {
        return ra;
    }

    public void setRa(int ra) {
        this.ra = ra;
    }

    public String getTipoSolicitacao() {
        return tipoSolicitacao;
    }

    public void setTipoSolicitacao(String tipoSolicitacao) {
        this.tipoSolicitacao = tipoSolicitacao;
    }

    public String getSituacaoRA() {
        return situacaoRA;
    }

    public void setSituacaoRA(String situacaoRA) {
        this.situacaoRA = situacaoRA;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public String getParecer() {
        return parecer;
    }

    public void setParecer(String parecer) {
        this.parecer = parecer;
    }

    public String getMatricula() {
        return matricula;
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    public Date getDataAtendimento() {
        return dataAtendimento;
    }

    public void setDataAtendimento(Date dataAtendimento) {
        this.dataAtendimento = dataAtendimento;
    }

    public String getUnidNegocio() {
        return unidNegocio;
    }

    public void setUnidNegocio(String unidNegocio) {
        this.unidNegocio = unidNegocio;
    }

    public int getLocalidade() {
        return localidade;
    }

    public void setLocalidade(int localidade) {
        this.localidade = localidade;
    }

    public String getSetorAtual() {
        return setorAtual;
    }

    public void setSetorAtual(String setorAtual) {
        this.setorAtual = setorAtual;
    }

    public String getSetorGeracao() {
        return setorGeracao;
    }

    public void setSetorGeracao(String setorGeracao) {
        this.setorGeracao = setorGeracao;
    }

    public String getUsurGeracao() {
        return usurGeracao;
    }

    public void setUsurGeracao(String usurGeracao) {
        this.usurGeracao = usurGeracao;
    }

    /**
     * Returns null when no closing date was set, for example on an object built with the empty
     * constructor.
     */
    public Date getDataEncerramento() {
        return dataEncerramento;
    }

    public void setDataEncerramento(Date dataEncerramento) {
        this.dataEncerramento = dataEncerramento;
    }

    public String getSetorEncerramento() {
        return setorEncerramento;
    }

    public void setSetorEncerramento(String setorEncerramento) {
        this.setorEncerramento = setorEncerramento;
    }

    public String getUsuarioEncerramento() {
        return usuarioEncerramento;
    }

    public void setUsuarioEncerramento(String usuarioEncerramento) {
        this.usuarioEncerramento = usuarioEncerramento;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getNrProtocolo() {
        return nrProtocolo;
    }

    public void setNrProtocolo(String nrProtocolo) {
        this.nrProtocolo = nrProtocolo;
    }
}
