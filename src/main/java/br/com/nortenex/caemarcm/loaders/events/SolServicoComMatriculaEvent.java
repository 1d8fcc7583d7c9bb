/*
 * Carries the outcome of one service-request post. SolServicoPosterLoaderComMatriculav2 builds it
 * in onPostExecute from its error message, the request it sent, the parsed reply and its status
 * code, and hands it to the SolServicoComMatriculaListener.
 */
package br.com.nortenex.caemarcm.loaders.events;

import br.com.nortenex.caemarcm.entities.InserirRAReturn;
import br.com.nortenex.caemarcm.entities.SolicitacaoServico;

public class SolServicoComMatriculaEvent {
    private String errorMessage;
    private SolicitacaoServico solicitacaoServico;
    /**
     * Stays null when the post failed before a reply was read, when a 500 reply arrived, or when
     * the reply had no parsable body.
     */
    private InserirRAReturn retorno;
    /**
     * Set by the task to 6 for a 200 reply with a parsed body, 4 for a 200 reply parsing to null
     * or any non-200 reply, and 2 for an I/O or JSON failure.
     */
    private Integer statusCode;

    public SolServicoComMatriculaEvent() {
    }

    public SolServicoComMatriculaEvent(String errorMessage, SolicitacaoServico solicitacaoServico, InserirRAReturn retorno, Integer statusCode) {
        this.errorMessage = errorMessage;
        this.solicitacaoServico = solicitacaoServico;
        this.retorno = retorno;
        this.statusCode = statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public SolicitacaoServico getSolicitacaoServico() {
        return solicitacaoServico;
    }

    public void setSolicitacaoServico(SolicitacaoServico solicitacaoServico) {
        this.solicitacaoServico = solicitacaoServico;
    }

    public InserirRAReturn getRetorno() {
        return retorno;
    }

    public void setRetorno(InserirRAReturn retorno) {
        this.retorno = retorno;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }
}
