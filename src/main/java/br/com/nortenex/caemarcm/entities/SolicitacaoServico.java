/*
 * Holds one service request that the app builds and submits: the user's coordinates and the
 * reported address's coordinates, a typed or geocoded address, contact details, observation text,
 * image strings, and the codes that classify the request. The static constants supply those codes,
 * grouped by service where the request type and the specification are both declared. An instance
 * is made with one of three filling constructors, or with the empty one followed by setters.
 * protocolo and ra are set by no constructor, only through their setters. Being Serializable, the
 * whole object can be passed between components.
 */
package br.com.nortenex.caemarcm.entities;

import java.io.Serializable;
import java.util.List;

public class SolicitacaoServico implements Serializable {

    /**
     * Default for unidadeSolicitante on every instance unless the constructor taking a unit, the
     * longest constructor or the setter replaces it.
     */
    public static final int UNIDADE_CAEMA_MOBILE = 529;
    /**
     * Default for meioSolicitacao; only the longest constructor or setMeioSolicitacao changes it.
     */
    public static final int MEIO_SOLICITACAO_CAEMA_MOBILE = 11;

    // Configuração do sistema para a solicitação de serviço de forma genérica
    public static final int TIPO_SOLICITACAO_CAEMA_MOBILE = 38;
    /**
     * Request-type and specification codes are separate numbers set in separate fields. The
     * specifications for missing water, leak, irregularity and asphalt repair further down have no
     * request-type constant of their own in this class.
     */
    public static final int TIPO_ESPECIFICACAO_CAEMA_MOBILE_GENERICO = 948;

    // Configuração do sistema para a solicitação de serviço de mudança de titularidade
    public static final int TIPO_SOLICITACAO_CAEMA_MOBILE_MUDANCA_TITULARIDADE = 76;
    public static final int TIPO_ESPECIFICACAO_CAEMA_MOBILE_MUDANCA_TITULARIDADE= 966;

    // Configuração do sistema para a solicitação de serviço de alteração da data de vencimento
    public static final int TIPO_SOLICITACAO_CAEMA_MOBILE_ALTERACAO_VENCIMENTO = 77;
    public static final int TIPO_ESPECIFICACAO_CAEMA_MOBILE_ALTERACAO_VENCIMENTO= 967;

    // Configuração do sistema para a solicitação de serviço de religação
    public static final int TIPO_SOLICITACAO_CAEMA_MOBILE_RELIGACAO = 21;
    public static final int TIPO_ESPECIFICACAO_CAEMA_MOBILE_RELIGACAO = 59;

    // Configuração do sistema para a solicitação de serviço de quando não tem água
    public static final int TIPO_ESPECIFICACAO_CAEMA_MOBILE_FALTA_DAGUA = 905;

    // Configuração do sistema para a solicitação de serviço quando há um vazamento
    public static final int TIPO_ESPECIFICACAO_CAEMA_MOBILE_VAZAMENTO = 904;

    // Configuração do sistema para a solicitação de serviço quando há irregularidade (fraude)
    public static final int TIPO_ESPECIFICACAO_CAEMA_MOBILE_FRAUDE = 903;

    // Configuração do sistema para a solicitação de serviço de conserto de asfalto
    public static final int TIPO_ESPECIFICACAO_CAEMA_MOBILE_CONSERTO_ASFALTO = 949;


    /**
     * Fixed version tag for Java serialization; a stream written with a different value fails to
     * deserialize into this class with an InvalidClassException.
     */
    private static final long serialVersionUID = 42L;
    /**
     * Local category codes for the type field, numbered 0 to 6. They are a separate numbering from
     * the TIPO_ codes above, and this class makes no mapping between the two.
     */
    public static final int TYPE_GENERIC = 0, TYPE_RELIGACAO = 1, TYPE_FRAUDE = 2, TYPE_VAZAMENTO = 3,
            TYPE_FALTA_DAGUA = 4, TYPE_CONSERTO_ASFALTO = 5, TYPE_ANY = 6;

    /**
     * Holds one of the TYPE_ values; the no-argument constructor leaves it 0, which equals
     * TYPE_GENERIC.
     */
    private int type;
    private String obs, matricula;
    /**
     * Stored by reference from the constructor or setter, so later changes the caller makes to the
     * same list show up here.
     */
    private List<String> imgs;
    /**
     * Where the user stands and where the reported address lies are kept apart; each coordinate is
     * 0.0 when not given.
     */
    private double latUser, lngUser, latAddress, lngAddress;
    /**
     * protocolo, ra and nome start as empty strings and the other text fields as null; every
     * filling constructor overwrites nome, so a null argument replaces the empty default.
     */
    private String protocolo = "", ra = "", autoAddress, enderecoManual, complementoManual, municipioManual, telefone, email, nome = "";
    /**
     * Boxed, so null can be stored. The request-type and specification codes start at -1 until the
     * longest constructor or a setter supplies them.
     */
    private Integer unidadeSolicitante = UNIDADE_CAEMA_MOBILE, tipoSolicitacao = -1, tipoEspecificacao = -1, meioSolicitacao = MEIO_SOLICITACAO_CAEMA_MOBILE;

    /**
     * Leaves every field at its declared default, to be filled through setters.
     */
    public SolicitacaoServico() {

    }

    /**
     * Sets the request content but keeps the default unit, the default request channel and -1 for
     * both type codes.
     */
    public SolicitacaoServico(int type, String obs, String matricula, List<String> imgs, double latUser, double lngUser, double latAddress, double lngAddress, String autoAddress, String enderecoManual, String complementoManual, String municipioManual, String telefone, String email, String nome) {
        this.type = type;
        this.obs = obs;
        this.matricula = matricula;
        this.imgs = imgs;
        this.latUser = latUser;
        this.lngUser = lngUser;
        this.latAddress = latAddress;
        this.lngAddress = lngAddress;
        this.autoAddress = autoAddress;
        this.enderecoManual = enderecoManual;
        this.complementoManual = complementoManual;
        this.municipioManual = municipioManual;
        this.telefone = telefone;
        this.email = email;
        this.nome = nome;
    }

    /**
     * Same as the first constructor, but also replaces the default unit; a null argument leaves
     * unidadeSolicitante null.
     */
    public SolicitacaoServico(int type, String obs, String matricula, List<String> imgs, double latUser, double lngUser, double latAddress, double lngAddress, String autoAddress, String enderecoManual, String complementoManual, String municipioManual, String telefone, String email, String nome, Integer unidadeSolicitante) {
        this.type = type;
        this.obs = obs;
        this.matricula = matricula;
        this.imgs = imgs;
        this.latUser = latUser;
        this.lngUser = lngUser;
        this.latAddress = latAddress;
        this.lngAddress = lngAddress;
        this.autoAddress = autoAddress;
        this.enderecoManual = enderecoManual;
        this.complementoManual = complementoManual;
        this.municipioManual = municipioManual;
        this.telefone = telefone;
        this.email = email;
        this.nome = nome;
        this.unidadeSolicitante = unidadeSolicitante;
    }

    /**
     * The only constructor that sets the request-type, specification and channel codes; all four
     * Integer arguments replace their defaults as given, null included.
     */
    public SolicitacaoServico(int type, String obs, String matricula, List<String> imgs, double latUser, double lngUser, double latAddress, double lngAddress, String autoAddress, String enderecoManual, String complementoManual, String municipioManual, String telefone, String email, String nome, Integer unidadeSolicitante, Integer tipoSolicitacao, Integer tipoEspecificacao, Integer meioSolicitacao) {
        this.type = type;
        this.obs = obs;
        this.matricula = matricula;
        this.imgs = imgs;
        this.latUser = latUser;
        this.lngUser = lngUser;
        this.latAddress = latAddress;
        this.lngAddress = lngAddress;
        this.autoAddress = autoAddress;
        this.enderecoManual = enderecoManual;
        this.complementoManual = complementoManual;
        this.municipioManual = municipioManual;
        this.telefone = telefone;
        this.email = email;
        this.nome = nome;
        this.unidadeSolicitante = unidadeSolicitante;
        this.tipoSolicitacao = tipoSolicitacao;
        this.tipoEspecificacao = tipoEspecificacao;
        this.meioSolicitacao = meioSolicitacao;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public String getMatricula() {
        return matricula;
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getImgs() {
        return imgs;
    }

    public void setImgs(List<String> imgs) {
        this.imgs = imgs;
    }

    public double getLatUser() {
        return latUser;
    }

    public void setLatUser(double latUser) {
        this.latUser = latUser;
    }

    public double getLngUser() {
        return lngUser;
    }

    public void setLngUser(double lngUser) {
        this.lngUser = lngUser;
    }

    public double getLatAddress() {
        return latAddress;
    }

    public void setLatAddress(double latAddress) {
        this.latAddress = latAddress;
    }

    public double getLngAddress() {
        return lngAddress;
    }

    public void setLngAddress(double lngAddress) {
        this.lngAddress = lngAddress;
    }

    public String getAutoAddress() {
        return autoAddress;
    }

    public void setAutoAddress(String autoAddress) {
        this.autoAddress = autoAddress;
    }

    public String getEnderecoManual() {
        return enderecoManual;
    }

    public void setEnderecoManual(String enderecoManual) {
        this.enderecoManual = enderecoManual;
    }

    public String getComplementoManual() {
        return complementoManual;
    }

    public void setComplementoManual(String complementoManual) {
        this.complementoManual = complementoManual;
    }

    public String getMunicipioManual() {
        return municipioManual;
    }

    public void setMunicipioManual(String municipioManual) {
        this.municipioManual = municipioManual;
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

    /**
     * Stays empty unless set here; no constructor fills it.
     */
    public String getProtocolo() {
        return protocolo;
    }

    public void setProtocolo(String protocolo) {
        this.protocolo = protocolo;
    }

    public String getRa() {
        return ra;
    }

    public void setRa(String ra) {
        this.ra = ra;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public Integer getUnidadeSolicitante() {
        return unidadeSolicitante;
    }

    public void setUnidadeSolicitante(Integer unidadeSolicitante) {
        this.unidadeSolicitante = unidadeSolicitante;
    }

    /**
     * Returns -1 when neither the longest constructor nor the setter has supplied a code.
     */
    public Integer getTipoSolicitacao() {
        return tipoSolicitacao;
    }

    public void setTipoSolicitacao(Integer tipoSolicitacao) {
        this.tipoSolicitacao = tipoSolicitacao;
    }

    public Integer getTipoEspecificacao() {
        return tipoEspecificacao;
    }

    public void setTipoEspecificacao(Integer tipoEspecificacao) {
        this.tipoEspecificacao = tipoEspecificacao;
    }

    public Integer getMeioSolicitacao() {
        return meioSolicitacao;
    }

    public void setMeioSolicitacao(Integer meioSolicitacao) {
        this.meioSolicitacao = meioSolicitacao;
    }
}
