/*
 * Mutable data holder for one property record: an integer registration number, name and tax ids,
 * integer location codes, address strings, water and sewer situation, two monetary values, contact
 * data and due-date settings. Objects are filled either through the all-field constructor or
 * through the empty constructor followed by setters, and no method validates or cross-checks the
 * values. getCategoria is the only accessor that changes what it returns, replacing null with an
 * empty string. toString renders the fields for logging.
 */
package br.com.nortenex.caemarcm.entities;

public class Imovel {
    /**
     * Status strings for the water situation; sitAgua is a free String, its setter accepts any
     * value, and nothing in this class compares it against these constants.
     */
    public static final String AGUA_LIGADA = "LIGADO";
    public static final String AGUA_CORTADA = "CORTADO";

    private int matricula;
    private String nome;
    /**
     * cpf and cnpj are independent fields, so an object may hold both, one, or neither.
     */
    private String cpf;
    private String cnpj;
    private String categoria;
    private int economias;
    private int gerencia;
    private int localidade;
    /**
     * The accessors keep the underscore as getSetor_comercial and setSetor_comercial, so renaming
     * them means updating every caller.
     */
    private int setor_comercial;
    private int quadra;
    private int sequencia;
    private int subLote;

    /**
     * Kept as a String, so leading zeros or letters survive unchanged, unlike the int code fields
     * above.
     */
    private String nrHd;

    private String tipoLogradouro;
    private String nomeLogradouro;
    private String complemento;
    private String bairro;
    /**
     * A String rather than an int, so house numbers that are not pure digits can be stored as
     * given.
     */
    private String numero;
    private String municipio;
    private String sitAgua;
    private String sitEsgoto;
    /**
     * Both monetary values are doubles, so sums can carry binary rounding, for example 0.1 + 0.2
     * gives 0.30000000000000004 rather than 0.3.
     */
    private double valorCobranca;
    private double valorCaema;
    private String telefone;
    private String email;

    private String perfil;

    /**
     * Both due-date fields are plain ints with no range check; their setters store any value, zero
     * and negatives included.
     */
    private int diaVencimentoImovel;
    private int vencimentoMesSeguinte;

    private String grupoFaturamento;

    /**
     * Leaves every int and double at zero and every reference null; getCategoria still returns an
     * empty string in this state.
     */
    public Imovel(){
    }

    /**
     * Copies each argument into the field of the same name, in declaration order. Many
     * neighbouring parameters share a type, so swapping, for example, gerencia and localidade
     * still compiles and silently stores the wrong values. Strings are stored exactly as passed,
     * null included.
     */
    public Imovel(int matricula, String nome, String cpf, String cnpj, String categoria, int economias, int gerencia, int localidade, int setor_comercial, int quadra, int sequencia, int subLote, String nrHd, String tipoLogradouro, String nomeLogradouro, String complemento, String bairro, String numero, String municipio, String sitAgua, String sitEsgoto, double valorCobranca, double valorCaema, String telefone, String email, String perfil, int diaVencimentoImovel, int vencimentoMesSeguinte, String grupoFaturamento) {
        this.matricula = matricula;
        this.nome = nome;
        this.cpf = cpf;
        this.cnpj = cnpj;
        this.categoria = categoria;
        this.economias = economias;
        this.gerencia = gerencia;
        this.localidade = localidade;
        this.setor_comercial = setor_comercial;
        this.quadra = quadra;
        this.sequencia = sequencia;
        this.subLote = subLote;
        this.nrHd = nrHd;
        this.tipoLogradouro = tipoLogradouro;
        this.nomeLogradouro = nomeLogradouro;
        this.complemento = complemento;
        this.bairro = bairro;
        this.numero = numero;
        this.municipio = municipio;
        this.sitAgua = sitAgua;
        this.sitEsgoto = sitEsgoto;
        this.valorCobranca = valorCobranca;
        this.valorCaema = valorCaema;
        this.telefone = telefone;
        this.email = email;
        this.perfil = perfil;
        this.diaVencimentoImovel = diaVencimentoImovel;
        this.vencimentoMesSeguinte = vencimentoMesSeguinte;
        this.grupoFaturamento = grupoFaturamento;
    }

    public int getMatricula() {
        return matricula;
    }

    public void setMatricula(int matricula) {
        this.matricula = matricula;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    /**
     * Replaces a null categoria with an empty string, so callers can call String methods on the
     * result without a null check; the other getters return null as-is.
     */
    public String getCategoria() {
        return categoria!=null ? categoria : "";
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public int getEconomias() {
        return economias;
    }

    public void setEconomias(int economias) {
        this.economias = economias;
    }

    public int getGerencia() {
        return gerencia;
    }

    public void setGerencia(int gerencia) {
        this.gerencia = gerencia;
    }

    public int getLocalidade() {
        return localidade;
    }

    public void setLocalidade(int localidade) {
        this.localidade = localidade;
    }

    public int getSetor_comercial() {
        return setor_comercial;
    }

    public void setSetor_comercial(int setor_comercial) {
        this.setor_comercial = setor_comercial;
    }

    public int getQuadra() {
        return quadra;
    }

    public void setQuadra(int quadra) {
        this.quadra = quadra;
    }

    public int getSequencia() {
        return sequencia;
    }

    public void setSequencia(int sequencia) {
        this.sequencia = sequencia;
    }

    public int getSubLote() {
        return subLote;
    }

    public void setSubLote(int subLote) {
        this.subLote = subLote;
    }

    public String getNrHd() {
        return nrHd;
    }

    public void setNrHd(String nrHd) {
        this.nrHd = nrHd;
    }

    public String getTipoLogradouro() {
        return tipoLogradouro;
    }

    public void setTipoLogradouro(String tipoLogradouro) {
        this.tipoLogradouro = tipoLogradouro;
    }

    public String getNomeLogradouro() {
        return nomeLogradouro;
    }

    public void setNomeLogradouro(String nomeLogradouro) {
        this.nomeLogradouro = nomeLogradouro;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public String getSitAgua() {
        return sitAgua;
    }

    public void setSitAgua(String sitAgua) {
        this.sitAgua = sitAgua;
    }

    public String getSitEsgoto() {
        return sitEsgoto;
    }

    public void setSitEsgoto(String sitEsgoto) {
        this.sitEsgoto = sitEsgoto;
    }

    public double getValorCobranca() {
        return valorCobranca;
    }

    public void setValorCobranca(double valorCobranca) {
        this.valorCobranca = valorCobranca;
    }

    public double getValorCaema() {
        return valorCaema;
    }

    public void setValorCaema(double valorCaema) {
        this.valorCaema = valorCaema;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPerfil() {
        return perfil;
    }

    public void setPerfil(String perfil) {
        this.perfil = perfil;
    }

    public int getDiaVencimentoImovel() {
        return diaVencimentoImovel;
    }

    public void setDiaVencimentoImovel(int diaVencimentoImovel) {
        this.diaVencimentoImovel = diaVencimentoImovel;
    }

    public int getVencimentoMesSeguinte() {
        return vencimentoMesSeguinte;
    }

    public void setVencimentoMesSeguinte(int vencimentoMesSeguinte) {
        this.vencimentoMesSeguinte = vencimentoMesSeguinte;
    }

    public String getGrupoFaturamento() {
        return grupoFaturamento;
    }

    public void setGrupoFaturamento(String grupoFaturamento) {
        this.grupoFaturamento = grupoFaturamento;
    }

    @Override
    public String toString() {
        // Wraps string fields in single quotes, so a null prints as 'null' and an empty string as
        // ''. Because it reads the raw field, an unset categoria shows as 'null' even though
        // getCategoria returns an empty string. grupoFaturamento is not part of the output.
        return "Imovel{" +
                "matricula=" + matricula +
                ", nome='" + nome + '\'' +
                ", cpf='" + cpf + '\'' +
                ", cnpj='" + cnpj + '\'' +
                ", categoria='" + categoria + '\'' +
                ", economias=" + economias +
                ", gerencia=" + gerencia +
                ", localidade=" + localidade +
                ", setor_comercial=" + setor_comercial +
                ", quadra=" + quadra +
                ", sequencia=" + sequencia +
                ", subLote=" + subLote +
                ", nrHd='" + nrHd + '\'' +
                ", tipoLogradouro='" + tipoLogradouro + '\'' +
                ", nomeLogradouro='" + nomeLogradouro + '\'' +
                ", complemento='" + complemento + '\'' +
                ", bairro='" + bairro + '\'' +
                ", numero='" + numero + '\'' +
                ", municipio='" + municipio + '\'' +
                ", sitAgua='" + sitAgua + '\'' +
                ", sitEsgoto='" + sitEsgoto + '\'' +
                ", valorCobranca=" + valorCobranca +
                ", valorCaema=" + valorCaema +
                ", telefone='" + telefone + '\'' +
                ", email='" + email + '\'' +
                ", perfil='" + perfil + '\'' +
                ", diaVencimentoImovel=" + diaVencimentoImovel +
                ", vencimentoMesSeguinte=" + vencimentoMesSeguinte +
                '}';
    }
}
