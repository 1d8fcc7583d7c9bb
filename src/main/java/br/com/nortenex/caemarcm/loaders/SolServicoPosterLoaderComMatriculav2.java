package br.com.nortenex.caemarcm.loaders;

import android.content.Context;
import android.os.AsyncTask;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.InserirRAReturn;
import br.com.nortenex.caemarcm.entities.SolicitacaoServico;
import br.com.nortenex.caemarcm.loaders.events.SolServicoComMatriculaEvent;
import br.com.nortenex.caemarcm.loaders.listeners.SolServicoComMatriculaListener;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the same POST as SolServicoPosterLoaderComMatricula. The outcome goes to the listener in
 * onPostExecute on the main thread instead of being read through getters.
 */
public class SolServicoPosterLoaderComMatriculav2 extends AsyncTask<Void, Void, Integer> {
    private Context context;
    private SolicitacaoServico solicitacaoServico;
    private SolServicoComMatriculaListener listener;
    private String path;
    private String errorMessage;
    private InserirRAReturn retorno;

    public SolServicoPosterLoaderComMatriculav2(Context context, SolicitacaoServico solicitacaoServico, SolServicoComMatriculaListener listener) {
        super();
        this.context = context;
        this.solicitacaoServico = solicitacaoServico;
        // The path is resolved in the constructor, on the thread that builds the task.
        this.path = this.context.getString(R.string.SERVER_URL_SOL_SERVICO_PATH_2);
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // Returns 6 for a 200 reply with a parsable body and 4 for a 200 reply whose body parses
        // to null. Unlike the Loader variant, any non-200 reply also returns 4, and only an
        // IOException or a body that is not JSON returns 2.
        int statusCode = 0;
        errorMessage = "";

        try{
            Gson gson = new Gson();
            URL url = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("key", context.getString(R.string.API_KEY));
            //Timeout para a obtenção dos dados, ou seja, caso o Serviço esteja off.
            connection.setConnectTimeout(context.getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));
            // Set up HttpURLConnection
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
            outputStreamWriter.write(gson.toJson(solicitacaoServico));
            outputStreamWriter.flush();
            outputStreamWriter.close();

            int code = connection.getResponseCode();

            if(code == HttpURLConnection.HTTP_OK){ //ok
                BufferedReader bf = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // An empty body parses to null and gives status 4 below.
                retorno = gson.fromJson(bf, InserirRAReturn.class);
                bf.close();
                connection.disconnect();

                if(retorno != null) // se o servidor retornou um código 200, só temos certeza que está tudo ok aqui.
                    statusCode = ResourceManagerStatusTypes.WHAT_OPERATION_OK;
                else
                    statusCode = ResourceManagerStatusTypes.WHAT_ERROR_GENERIC_ERROR;

            }else{
                // The reason phrase comes first; the server's error and msg fields follow only
                // when a body was parsed.
                errorMessage += connection.getResponseMessage();
                //se a resquest tiver uma resposta e não seja de servidor offline.
                if(code != HttpURLConnection.HTTP_INTERNAL_ERROR){
                    // From 400 up the body comes in the error stream, which is null when the
                    // reply has none.
                    InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    if(body != null){
                        BufferedReader bf = new BufferedReader(new InputStreamReader(body));
                        retorno = gson.fromJson(bf, InserirRAReturn.class);
                        bf.close();
                        if(retorno != null)
                            errorMessage += "\nErro = " + retorno.getError() + "\n" + retorno.getMsg();
                    }
                }
                connection.disconnect();
                statusCode = ResourceManagerStatusTypes.WHAT_ERROR_GENERIC_ERROR;
            }
        }catch (IOException | JsonParseException ex){
            // errorMessage may end up null here, and that null reaches the event.
            errorMessage = ex.getMessage();
            statusCode = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
        }
        return statusCode;
    }

    @Override
    protected void onPostExecute(Integer statusCode) {
        // A null listener is accepted and the result is then dropped. retorno in the event is null
        // whenever no body was parsed.
        if(this.listener != null)
            this.listener.onSolServicoComMatriculaResult(
                    new SolServicoComMatriculaEvent(this.errorMessage, this.solicitacaoServico, this.retorno, statusCode)
            );
    }
}
