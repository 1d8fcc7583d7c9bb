package br.com.nortenex.caemarcm.models;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.ImoveisQueryType;
import br.com.nortenex.caemarcm.entities.Imovel;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.utils.NortenexUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs Imovel queries on a Getter AsyncTask and reports to the query's MyHandlers through
 * NortenexUtils.fireHandlers. status and errorMessage belong to the manager, so each run overwrites
 * the values left by the previous one; each Getter reports the values its own run left.
 */
public class ImoveisGetterManager {

    private String errorMessage;
    private Context appContext;
    private ArrayList<MyHandler> handlers;
    /**
     * Getter also resets status to this value at the start of every run.
     */
    private int status = ResourceManagerStatusTypes.WHAT_NOT_STARTED;

    /**
     * Construtor com o contexto da aplicação para os getters. <br>
     *     Caso necessário ler algum <i>resource</i>.
     * @param appContext <b>PA:</b> Contexto da aplicação.
     */
    public ImoveisGetterManager(Context appContext) {
        this.appContext = appContext;
    }

    public Context getAppContext() {
        return appContext;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public int getStatusField(){
        return this.status;
    }

    public ArrayList<MyHandler> getHandlers() {
        return handlers;
    }

    public void setHandlers(ArrayList<MyHandler> handlers) {
        this.handlers = handlers;
    }

    /**
     * Método de entrada para obtenção dos imóveis referentes à consulta selecionada.
     * O tipo da consulta utiliza a seguinte lógica:
     * <ul>
     *     <li>1: Consulta com CPF selecionada</li>
     *     <li>2: Consulta com CNPJ selecionada</li>
     *     <li>3: Consulta com Matrícula selecionada</li>
     *     <li>4: Consulta com Matrículas selecionada</li>
     * </ul>
     * @param type <b>PA:</b> Tipo de consulta.
     * @param handler <b>PA:</b> Handlers que o cliente da aplicação deseja utilizar para monitorar o progresso da consulta.
     */
    public void getImoveis(ImoveisQueryType type, ArrayList<MyHandler> handler){
        // Each query gets its own list, so only its handlers are fired with its result.
        handlers = new ArrayList<>();
        // A null list throws NullPointerException here, before any task starts.
        handlers.addAll(handler);
        (new Getter(handlers)).execute(type);
    }

    public void getImoveis(ImoveisQueryType type, MyHandler handler){
        handlers = new ArrayList<>();
        // A null handler is stored as it is.
        handlers.add(handler);
        (new Getter(handlers)).execute(type);
    }

    /**
     * Faz uma consulta no servidor a partir do CPF recebido. Os dados obtidos do servidor
     * são convertidos em Array de Imóveis que será utilizado no App.
     * @param cpf <b>PA:</b> Apenas os números do CPF. Não necessita fazer nenhuma alteração no CPF, apenas passar como
     *            parâmetro esta String
     * @return <b>PR:</b> Array de Imóveis com todos os imóveis associado ao <b>CPF recebido como parâmetro</b>.
     * @throws IOException Caso a URL montada seja inválida. Não é necessário tratar
     * essa exceção na classe que requisitou os dados, pois este método se comunica com uma <i>thread</i>
     * de <b>AsyncTask</b> Getter.
     */
    private ArrayList<Imovel> getImoveisFromCPF(String cpf) throws IOException {
        String path = appContext.getResources().getString(R.string.SERVER_URL_CPF_PATH);
        // The value is concatenated without URL encoding, so it must already be valid in a URL;
        // digits only, as documented above.
        path += cpf;
        URL url = new URL(path);
        return getImoveisFromURL(url);
    }

    /**
     * Faz uma consulta no servidor a partir do CNPJ recebido. Os dados obtidos do servidor
     * são convertidos em Array de Imóveis que será utilizado no App.
     * @param cnpj <b>PA:</b> Apenas os números do CNPJ. Não necessita fazer nenhuma alteração no CNPJ, apenas passar como
     *            parâmetro esta String
     * @return <b>PR:</b> Array de Imóveis com todos os imóveis associado ao <b>CNPJ recebido como parâmetro</b>.
     * @exception IOException Caso a URL montada seja inválida. Não é necessário tratar
     * essa exceção na classe que requisitou os dados, pois este método se comunica com uma <i>thread</i>
     * de <b>AsyncTask</b> Getter.
     */
    private ArrayList<Imovel> getImoveisFromCNPJ(String cnpj) throws IOException {
        String path = appContext.getResources().getString(R.string.SERVER_URL_CNPJ_PATH);
        path += cnpj;
        URL url = new URL(path);
        return getImoveisFromURL(url);
    }

    /**
     * Faz uma consulta no servidor a partir da Matrícula recebida. Os dados obtidos do servidor
     * são convertidos em Array de Imóvel que será utilizado no App.
     * @param matricula <b>PA:</b> Apenas os números da Matrícula. Não necessita fazer nenhuma alteração então, não tente
     *               pré-formatá-la para fazer esta consulta.
     * @return <b>PR:</b> Array de Imóveis. Normalmente, a consulta a uma Matrícula não retorna mais do que um imóvel, apesar do
     * sistema completo aceitar que possa existir mais de um imóvel para cada Matrícula (como por exemplo, nos prédios, onde cada
     * apartamento tem a mesma matrícula).
     * @exception IOException Caso a URL montada seja inválida. Não é necessário tratar
     * essa exceção na classe que requisitou os dados, pois este método se comunica com uma <i>thread</i>
     * de <b>AsyncTask</b> Getter.
     */
    private ArrayList<Imovel> getImoveisFromMatricula(String matricula) throws IOException {
        String path = appContext.getResources().getString(R.string.SERVER_URL_MATRICULA_PATH);
        path += matricula;
        URL url = new URL(path);
        return getImoveisFromURL(url);
    }

    /**
     * Faz uma consulta no servidor a partir da lista de Matrículas recebida.
     * Os dados obtidos do servidor são convertidos em Array de Imóveis que será utilizado no App.
     * @param matriculas <b>PA:</b> Lista de números das Matrículas (sem pontos, traços, etc) a serem consultadas <b>separadas por vírgula</b>.
     *                Não necessita fazer nenhuma alteração então, não tente pré-formatá-la para fazer esta consulta.
     * @return <b>PR:</b> Array de Imóveis referente à TODAS Matrículas
     * passadas como parâmetro. Também não existe garantia de não haver matrícula duplicada.
     * @exception IOException Caso a URL montada seja inválida. Não é necessário tratar
     * essa exceção na classe que requisitou os dados, pois este método se comunica com uma <i>thread</i>
     * de <b>AsyncTask</b> Getter.
     */
    private ArrayList<Imovel> getImoveisFromMatriculas(String matriculas) throws IOException {
        String path = appContext.getResources().getString(R.string.SERVER_URL_MATRICULAS_PATH);
        // The commas between matriculas go into the path unencoded.
        path += matriculas;
        URL url = new URL(path);
        return getImoveisFromURL(url);
    }


    /**
     * Faz uma consulta no servidor a partir da uma URL e retorna um Array de Imóveis quando possível.
     * @param url <b>PA:</b> URL com o endereço a ser obtido os dados da API.
     * @return <b>PR:</b> Array de Imoveis ou <i>null</i> em caso de falha.
     */
    private ArrayList<Imovel> getImoveisFromURL(URL url) {
        // Every exception is caught here, so the throws IOException of the callers comes only from
        // new URL. Getter catches that case.
        HttpURLConnection connection = null;
        try{
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("key", appContext.getResources().getString(R.string.API_KEY));
            // Only the connect phase is bounded by this timeout.
            connection.setConnectTimeout(appContext.getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME)); //Timeout para a obtenção dos dados, ou seja, caso o Serviço esteja off.

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = connection.getInputStream();
                // The body is decoded with the charset named in JSON_ENCODING.
                InputStreamReader reader = new InputStreamReader(responseStream, appContext.getResources().getString(R.string.JSON_ENCODING));
                Gson gson = new Gson();
                // An empty body makes fromJson return null. Arrays.asList then throws, and the
                // catch reports WHAT_ERROR_SERVER_OFFLINE.
                Imovel[] Imoveis = gson.fromJson(reader, Imovel[].class);
                ArrayList<Imovel> ImoveisArray = new ArrayList<>(Arrays.asList(Imoveis));
                connection.disconnect();
                status = ResourceManagerStatusTypes.WHAT_GETTING_DONE;
                return ImoveisArray;
            }
            else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                status = ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                errorMessage = connection.getResponseMessage();
                connection.disconnect();
                return null;
            }
            else { //Server offline // Provavelmente ocorreu outro erro no servidor, forçando apenas um servidor offline para fins de notificação ao usuário.
                // Every other code, redirects and other 4xx included, is reported as
                // WHAT_ERROR_SERVER_OFFLINE.
                status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
                errorMessage = connection.getResponseMessage();
                connection.disconnect();
                return null;
            }
        } //end try
        catch (Exception ex){
            if (connection != null)
                connection.disconnect();
            status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
            errorMessage = ex.getMessage();
            return null;
        }
    }

    /**
     * Task com AsyncTask para a consulta dos dados ao servidor. O método doInBackground tem a inteligência para fazer
     * a consulta por CPF, CNPJ ou  consultas variadas.
     */
    class Getter extends AsyncTask<ImoveisQueryType, Void, ArrayList<Imovel>>{
        private final ArrayList<MyHandler> handlers;
        private int taskStatus;
        private String taskErrorMessage;

        Getter(ArrayList<MyHandler> handlers) {
            this.handlers = handlers;
        }

        @Override
        protected ArrayList<Imovel> doInBackground(ImoveisQueryType... types) {
            status = ResourceManagerStatusTypes.WHAT_NOT_STARTED;
            errorMessage = null;
            try{
                // Only types[0] is read. Calling execute with no argument throws inside the try
                // and ends as WHAT_ERROR_SERVER_OFFLINE.
                if(types[0].getType() == 1) //CPF
                    return getImoveisFromCPF(types[0].getValue());
                if(types[0].getType() == 2) //CNPJ
                    return getImoveisFromCNPJ(types[0].getValue());
                if(types[0].getType() == 3) //MATRICULA
                    return getImoveisFromMatricula(types[0].getValue());
                if(types[0].getType() == 4) //MATRICULAS
                    return getImoveisFromMatriculas(types[0].getValue());
            }
            catch (Exception ex){
                status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
                errorMessage = ex.getMessage();
                return null;
            }
            finally {
                // Kept with the task, so a later run on this manager does not change what it reports.
                taskStatus = status;
                taskErrorMessage = errorMessage;
            }
            // A type outside 1–4 returns null and leaves status at WHAT_NOT_STARTED.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Imovel> array) {
            super.onPostExecute(array);
            // Runs on the main thread after doInBackground. The Bundle always holds both keys,
            // even when their values are null.
            Bundle loadedData = new Bundle();
            loadedData.putString(ResourceManagerStatusTypes.BUNDLE_KEY_ERROR_MESSAGE, taskErrorMessage);
            // The array is null on every failure path, so handlers should branch on status before
            // reading it.
            loadedData.putSerializable(ResourceManagerStatusTypes.BUNDLE_KEY_IMOVEIS_ARRAY_FROM_SERVER, array);

            // The run's status is passed as the message code, one of the WHAT_ values.
            NortenexUtils.fireHandlers(handlers, taskStatus, loadedData);
        }
    }
}
