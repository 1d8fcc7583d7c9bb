/*
 * Sends one SolicitacaoServico to the service-request path as a JSON POST from a background loader
 * and reduces the reply to a status code. It extends the framework's
 * android.content.AsyncTaskLoader, not the androidx one, so it goes with the platform
 * LoaderManager. The request object and URL are captured in the constructor and used unchanged on
 * each load.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.SolicitacaoServico;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a SolicitacaoServico without matricula as JSON. The server only queues it for a protocol,
 * so no reply body is read: 6 for a 200 reply, 2 for any other reply or an IOException.
 */
public class SolServicoPosterLoaderSemMatricula extends AsyncTaskLoader<Integer> {
    private SolicitacaoServico solicitacaoServico;
    private String path;

    public SolServicoPosterLoaderSemMatricula(Context context, SolicitacaoServico solicitacaoServico) {
        super(context);
        this.solicitacaoServico = solicitacaoServico;
        // The path comes from resources at construction time; a later change to the string does
        // not affect an existing loader.
        this.path = context.getString(R.string.SERVER_URL_SOL_SERVICO_PATH);
    }

    @Override
    public Integer loadInBackground() {
        try{
            URL url = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The API key is sent as a header named "key", as the server checks it there.
            connection.setRequestProperty("key", getContext().getString(R.string.API_KEY));
            // Only the connect phase is bounded by this resource value; the reply read is not set
            // here.
            connection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // doOutput must be set before getOutputStream, or no request body can be written.
            connection.setDoOutput(true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
            outputStreamWriter.write(new Gson().toJson(solicitacaoServico));
            outputStreamWriter.flush();
            // Closing ends the body; getResponseCode then sends the request and waits for the
            // status line.
            outputStreamWriter.close();

            int code = connection.getResponseCode();
            connection.disconnect();
            // Any status other than 200, including other 2xx codes, is reported like an
            // unreachable server.
            return code == HttpURLConnection.HTTP_OK ? ResourceManagerStatusTypes.WHAT_OPERATION_OK : ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
        }catch (IOException ex){
            // Bad URLs, refused connections and timeouts all land here, because each is an
            // IOException subclass.
            return ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
        }
    }
}
