package br.com.nortenex.caemarcm.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.InserirRAReturn;
import br.com.nortenex.caemarcm.entities.SolicitacaoServico;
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
 * Posts a SolicitacaoServico as JSON and returns an Integer status. The parsed reply and the error
 * text are read afterwards through getRetorno and getErrorMessage.
 */
public class SolServicoPosterLoaderComMatricula extends AsyncTaskLoader<Integer> {
    private SolicitacaoServico solicitacaoServico;
    private String path;
    private String errorMessage;
    private InserirRAReturn retorno;

    public SolServicoPosterLoaderComMatricula(Context context, SolicitacaoServico solicitacaoServico) {
        super(context);
        this.solicitacaoServico = solicitacaoServico;
        // The endpoint is read once, when the loader is built, so a loader keeps its URL across
        // reloads.
        this.path = context.getString(R.string.SERVER_URL_SOL_SERVICO_PATH_2);
    }

    public InserirRAReturn getRetorno() {
        return retorno;
    }

    @Override
    public Integer loadInBackground() {
        // Returns 6 for a 200 reply with a parsable body, 4 for a 200 reply whose body parses to
        // null, and 2 for any other reply, an IOException or a body that is not JSON.
        int statusCode = 0;
        // Cleared on each run so a message from an earlier load is not carried into this one.
        errorMessage = "";

        try{
            Gson gson = new Gson();
            URL url = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("key", getContext().getString(R.string.API_KEY));
            //Timeout para a obtenção dos dados, ou seja, caso o Serviço esteja off.
            connection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));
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
                // Gson returns null for an empty body, which the check below turns into status 4.
                retorno = gson.fromJson(bf, InserirRAReturn.class);
                bf.close();
                connection.disconnect();

                if(retorno != null) // se o servidor retornou um código 200, só temos certeza que está tudo ok aqui.
                    statusCode = ResourceManagerStatusTypes.WHAT_OPERATION_OK;
                else
                    statusCode = ResourceManagerStatusTypes.WHAT_ERROR_GENERIC_ERROR;

            }else{
                // The message starts with the HTTP reason phrase. The server's error and msg
                // fields are appended only when a reply body was parsed.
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
                statusCode = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
            }
        }catch (IOException | JsonParseException ex){
            // Replaces rather than appends, and may be null when the exception has no message.
            errorMessage = ex.getMessage();
            statusCode = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
        }
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
