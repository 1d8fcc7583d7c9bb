/*
 * Loads Gerencia records from the server as a JSON array, either all of them or only those for one
 * unidade. loadInBackground reads the unidade field when it runs, so setUnidade has to be called
 * before the load starts for the filter to take effect. The result is the parsed list, or null
 * with status and errorMessage set.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.Gerencia;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class GerenciaGetterLoader extends AsyncTaskLoader<ArrayList<Gerencia>> {

    private String errorMessage;
    /**
     * null or an empty string selects the URL for the full list.
     */
    private String unidade = null;
    private int status;

    public GerenciaGetterLoader(Context context) {
        super(context);
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    @Override
    public ArrayList<Gerencia> loadInBackground() {
        errorMessage = "";


        String urlGlobal;
        // An empty or null unidade uses SERVER_URL_GERENCIAS_PATH. Any other value is appended to
        // SERVER_URL_GERENCIA_PATH; for example, unidade "10" goes right after that resource's
        // text.
        if (unidade == null || unidade.equals("")) {
            urlGlobal = getContext().getString(R.string.SERVER_URL_GERENCIAS_PATH);
        } else {
            urlGlobal = getContext().getString(R.string.SERVER_URL_GERENCIA_PATH) + unidade;
        }
        try {
            URL url = new URL(urlGlobal);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("key", getContext().getResources().getString(R.string.API_KEY));
            urlConnection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

            // Any non-200 code is reported as WHAT_ERROR_RESOURCE_NOT_FOUND with the server's
            // reason phrase. status is written only on the failure paths.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream iStream = urlConnection.getInputStream();
                InputStreamReader is = new InputStreamReader(iStream);

                Gson gson = new Gson();
                // An empty body makes fromJson return null. Arrays.asList then throws, and the
                // catch reports WHAT_ERROR_SERVER_OFFLINE.
                Gerencia[] itens = gson.fromJson(is, Gerencia[].class);

                ArrayList<Gerencia> listaGerencias = new ArrayList<>(Arrays.asList(itens));
                iStream.close();
                urlConnection.disconnect();
                return listaGerencias;
            } else {
                status = ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                errorMessage = urlConnection.getResponseMessage();
                urlConnection.disconnect();
                return null;
            }
        } catch (Exception e) {

            // A bad URL, a timeout and a parse error all end here with the exception's message,
            // which may be null.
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
