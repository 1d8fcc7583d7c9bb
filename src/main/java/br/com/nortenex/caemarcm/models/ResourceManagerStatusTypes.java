package br.com.nortenex.caemarcm.models;

/**
 * Classe para conter todos os tipos de retorno do ResourceManager. <br>
 * Padroniza os status de retorno dos loaders, getters headless, etc.
 */
public final class ResourceManagerStatusTypes {


    /**
     * <i>What message</i>: 0 - Não iniciado. Thread não foi inicializada.
     */
    public static final int WHAT_NOT_STARTED = 0;

    /**
     * <i>What message</i>: 1 - Carregando. Thread ainda está rodando.
     */
    public static final int WHAT_LOADING = 1;

    /**
     * <i>What message</i>: 2 - Erro de comunicação com o servidor.
     */
    public static final int WHAT_ERROR_SERVER_OFFLINE = 2;

    /**
     * <i>What message</i>: 3 - Não foi encontrado no servidor. Provavelmente a URL da consulta enviada não existe ou diferente
     * da encontrada no servidor.
     */
    public static final int WHAT_ERROR_RESOURCE_NOT_FOUND = 3;

    /**
     * <i>What message</i>: 4 - Erro genêrico da classe. Algum problema não previsto e não tratado ocorreu, tipo null pointer, etc.
     */
    public static final int WHAT_ERROR_GENERIC_ERROR = 4;

    /**
     * <i>What message</i>: 5 - Conseguiu realizar o <i>download</i> dos dados.
     */
    public static final int WHAT_GETTING_DONE = 5;

    /**
     * <i>What message</i>: 6 - Conseguiu realizar o <i>envio</i> dos dados.
     */
    public static final int WHAT_OPERATION_OK = 6;

    //Permission requests.
    public static final int PERMISSION_REQUEST_CANCELLED = 0;
    /**
     * Permission results reuse 0 to 2, the values of the first WHAT_ codes. For example, 0 is both
     * WHAT_NOT_STARTED and PERMISSION_REQUEST_CANCELLED, so a receiver must know which kind of
     * code it holds.
     */
    public static final int PERMISSION_REQUEST_DENIED = 1;
    public static final int PERMISSION_REQUEST_ACCEPTED = 2;

    // BUNDLES DATA - Keys padronizadas para evitar strings genéricas nos bundles.

    /**
     * String de registro no bundle para passar a mensagem de erro de conexão para o thread principal.
     */
    public static final String BUNDLE_KEY_ERROR_MESSAGE = "BUNDLE_KEY_ERROR_MESSAGE";

    /**
     * Key para registrar no bundle a lista de imóveis obtidos do servidor.
     */
    public static final String BUNDLE_KEY_IMOVEIS_ARRAY_FROM_SERVER = "BUNDLE_KEY_IMOVEIS_ARRAY_FROM_SERVER";

    /**
     * Key para registrar manualmente uma variável extra do tipo <b>Serializable</b> no bundle. <br>
     *     Caso necessário, atualizar a lista de Keys desta classe.
     * <ul>
     *     <li>1: Primeira variável</li>
     *     <li>2: Segunda variável</li>
     * </ul>
     */
    public static final String BUNDLE_KEY_SERIALIZABLE_1 = "BUNDLE_KEY_SERIALIZABLE_1";
    /**
     * Every key shares one Bundle namespace, so each value must differ from all other keys in this
     * class.
     */
    public static final String BUNDLE_KEY_SERIALIZABLE_2 = "BUNDLE_KEY_SERIALIZABLE_2";

    /**
     * Key utilizada quando o usuário utilizar uma Intent para enviar uma solicitação de serviço.
     */
    public static final String BUNDLE_INTENT_REQUEST_RETURN_DATA = "BUNDLE_INTENT_REQUEST_RETURN_DATA";
    /**
     * Travels in the same Bundle as BUNDLE_INTENT_REQUEST_RETURN_DATA.
     */
    public static final String BUNDLE_INTENT_REQUEST_RETURN_STATUS = "BUNDLE_INTENT_REQUEST_RETURN_STATUS";

    public static final String BUNDLE_PERMISSION_REQUEST_RETURN_STATUS = "BUNDLE_PERMISSION_REQUEST_RETURN_STATUS";
    /**
     * Each key's string equals its constant name, which keeps the keys distinct as long as the
     * names are.
     */
    public static final String BUNDLE_VINCULOS_POPULATED = "BUNDLE_VINCULOS_POPULATED";
    public static final String BUNDLE_VINCULOS_INVALID = "BUNDLE_VINCULOS_INVALID";

    public static final String BUNDLE_NOVO_VINCULO_ATIVO = "BUNDLE_NOVO_VINCULO_ATIVO";
    public static final String BUNDLE_VINCULO_ATIVO = "BUNDLE_VINCULO_ATIVO";
    public static final String BUNDLE_INVALID_VINCULO_ATIVO = "BUNDLE_INVALID_VINCULO_ATIVO";
    public static final String BUNDLE_FEEDS_GOT = "BUNDLE_FEEDS_GOT";

}
