package br.com.nortenex.caemarcm.entities;

/**
 * An employee badge. foto and qrCode are Base64 images; matricula is text, as it is shown.
 */
public class Cracha {
    private String nome;
    private String funcao;
    private String cpf;
    private String matricula;
    private String foto;
    private String qrCode;

    public String getNome() {
        return nome;
    }

    public String getFuncao() {
        return funcao;
    }

    public String getCpf() {
        return cpf;
    }

    public String getMatricula() {
        return matricula;
    }

    public String getFoto() {
        return foto;
    }

    public String getQrCode() {
        return qrCode;
    }
}
