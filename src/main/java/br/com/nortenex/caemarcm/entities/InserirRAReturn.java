/*
 * Result object for an insertion call, carrying a message, the request and service order
 * identifiers, an expected service date, a protocol number and an integer error code. It is filled
 * either by the full constructor or by setters after the empty constructor, and holds every value
 * as given.
 */
package br.com.nortenex.caemarcm.entities;

public class InserirRAReturn {

    private String msg;
    private String registroAtendimento;
    private String ordemServico;
    /**
     * The date is raw text; nothing here parses it or checks its format.
     */
    private String dataPrevistaAtendimento;
    private String numeroProtocolo;
    /**
     * Starts at 0 in every object; no method here reads meaning into the value, and the full
     * constructor overwrites it with whatever is passed.
     */
    private int error = 0;

    /**
     * Leaves every String field null and error at 0.
     */
    public InserirRAReturn(){

    }

    public InserirRAReturn(String msg, String registroAtendimento, String ordemServico, String dataPrevistaAtendimento, String numeroProtocolo, int error) {
        this.msg = msg;
        this.registroAtendimento = registroAtendimento;
        this.ordemServico = ordemServico;
        this.dataPrevistaAtendimento = dataPrevistaAtendimento;
        this.numeroProtocolo = numeroProtocolo;
        this.error = error;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRegistroAtendimento() {
        return registroAtendimento;
    }

    public void setRegistroAtendimento(String registroAtendimento) {
        this.registroAtendimento = registroAtendimento;
    }

    public String getOrdemServico() {
        return ordemServico;
    }

    public void setOrdemServico(String ordemServico) {
        this.ordemServico = ordemServico;
    }

    public String getDataPrevistaAtendimento() {
        return dataPrevistaAtendimento;
    }

    public void setDataPrevistaAtendimento(String dataPrevistaAtendimento) {
        this.dataPrevistaAtendimento = dataPrevistaAtendimento;
    }

    public String getNumeroProtocolo() {
        return numeroProtocolo;
    }

    public void setNumeroProtocolo(String numeroProtocolo) {
        this.numeroProtocolo = numeroProtocolo;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    @Override
    public String toString() {
        // Values are not quoted, unlike Imovel.toString, so a null field prints as null and an
        // empty string leaves nothing after the equals sign.
        return "InserirRAReturn{" +
                "msg=" + msg +
                ", registroAtendimento=" + registroAtendimento +
                ", ordemServico=" + ordemServico +
                ", dataPrevistaAtendimento=" + dataPrevistaAtendimento +
                ", numeroProtocolo=" + numeroProtocolo +
                ", error=" + error +
                '}';
    }
}
