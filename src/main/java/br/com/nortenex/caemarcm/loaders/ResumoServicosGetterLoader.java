/*
 * Fetches the service summaries (ResumoServico) for one matricula. The URL is a path resource with
 * the matricula appended, sent with the API key header. A 200 reply is parsed by Gson into an
 * ArrayList with status WHAT_OPERATION_OK. Otherwise the result is null, with a status that tells
 * a 404 apart from other failures.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.ResumoServico;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class ResumoServicosGetterLoader extends AsyncTaskLoader<ArrayList<ResumoServico>> {


    private int status;
    private String errorMessage;
    private String matricula;

    public ResumoServicosGetterLoader(Context context, String matricula) {
        super(context);
        // Only the matricula is kept. The URL is built from it on each load.
        this.matricula = matricula;
    }


    @Override
    public ArrayList<ResumoServico> loadInBackground() {

        errorMessage = "";
        try {
            // The matricula is appended with no separator, so the resource text has to end where
            // it begins.
            URL url = new URL(getContext().getString(R.string.SERVER_URL_RES_SERVICO_PATH) + matricula);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("key", getContext().getString(R.string.API_KEY));
            urlConnection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

            int serverCode = urlConnection.getResponseCode();
            if (serverCode == HttpURLConnection.HTTP_OK) {

                InputStream iStream = urlConnection.getInputStream();
                InputStreamReader is = new InputStreamReader(iStream);


                Gson gson = new Gson();
                // An empty body makes fromJson return null. Arrays.asList then throws, and the
                // catch reports WHAT_ERROR_SERVER_OFFLINE.
                ResumoServico[] dados = gson.fromJson(is, ResumoServico[].class);
                ArrayList<ResumoServico> resumoServicosArrayList = new ArrayList<>(Arrays.asList(dados));
                iStream.close();
                urlConnection.disconnect();
                status = ResourceManagerStatusTypes.WHAT_OPERATION_OK;
                return resumoServicosArrayList;
            } else {
                // A 404 maps to WHAT_ERROR_RESOURCE_NOT_FOUND. Any other non-200 code, such as
                // 503, maps to WHAT_ERROR_SERVER_OFFLINE.
                if(serverCode == HttpURLConnection.HTTP_NOT_FOUND){
                    status = ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                }else{
                    status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
                }
                errorMessage = urlConnection.getResponseMessage();
                urlConnection.disconnect();
                return null;
            }

        } catch (Exception e) {
            // Covers a bad URL, a timeout and parse errors. The exception's message, possibly
            // null, becomes errorMessage.
            status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
            errorMessage = e.getMessage();
            return null;
        }


    }

    public int getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
