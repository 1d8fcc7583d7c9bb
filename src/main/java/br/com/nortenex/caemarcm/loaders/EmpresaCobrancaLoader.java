/*
 * Fetches the EmpresaNegociacao entries for one unit and returns them as an ArrayList, or null
 * when the request fails. The unit is appended to the base path when the loader is built.
 * loadInBackground sends the API key header and parses the JSON array reply with Gson.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.EmpresaNegociacao;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class EmpresaCobrancaLoader extends AsyncTaskLoader<ArrayList<EmpresaNegociacao>> {

    private String path, unidade, errorMessage;
    private int status;

    public EmpresaCobrancaLoader(Context context, String unidade) {
        super(context);
        this.unidade = unidade;
        this.path = context.getString(R.string.SERVER_URL_GET_EMPRESA_COBRANCA);
        // Plain concatenation, so the base path must already end where the unit belongs; unit 12
        // gives the base path followed by 12.
        this.path += this.unidade;
    }

    @Override
    public ArrayList<EmpresaNegociacao> loadInBackground() {
        errorMessage = "";

        try {
            URL url = new URL(path);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("key", getContext().getString(R.string.API_KEY));
            urlConnection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                // If Gson reads the body as null, Arrays.asList throws, so that case ends in the
                // catch block like a network failure.
                EmpresaNegociacao[] empresas = new Gson().fromJson(inputStreamReader, EmpresaNegociacao[].class);
                ArrayList<EmpresaNegociacao> result = new ArrayList<>(Arrays.asList(empresas));

                inputStream.close();
                urlConnection.disconnect();

                return result;
            } else {
                // Every non-200 code is treated as not found, and the connection is closed before
                // returning null.
                status = ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                errorMessage = urlConnection.getResponseMessage();
                urlConnection.disconnect();
                return null;
            }

        } catch (Exception ex) {
            // Every exception, from a malformed URL to a JSON parse error, is recorded as server
            // offline.
            status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
            errorMessage = ex.getMessage();
            return null;
        }


    }
}
