package br.com.nortenex.caemarcm.entities;

import java.util.Date;

/**
 * A bill as the server sends it. statusPagamento is 0 for an open bill and 1 for a paid one; the
 * id is the one the PDF request takes.
 */
public class Fatura {
    private long id;
    private double valor;
    private int statusPagamento;
    private Date vencimento;
    private Date dataPagamento;
    private Date referencia;
    private String codBarras;
    private int historico;

    public long getId() {
        return id;
    }

    public double getValor() {
        return valor;
    }

    public int getStatusPagamento() {
        return statusPagamento;
    }

    public void setStatusPagamento(int statusPagamento) {
        this.statusPagamento = statusPagamento;
    }

    public Date getVencimento() {
        return vencimento;
    }

    public Date getDataPagamento() {
        return dataPagamento;
    }

    public void setDataPagamento(Date dataPagamento) {
        this.dataPagamento = dataPagamento;
    }

    public Date getReferencia() {
        return referencia;
    }

    public String getCodBarras() {
        return codBarras;
    }

    public int getHistorico() {
        return historico;
    }
}
