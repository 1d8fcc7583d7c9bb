/*
 * Fetches the invoices (Fatura) for one matricula as a JSON array and turns them into an ArrayList
 * through Gson. The URL is fixed at construction. loadInBackground sends it with the API key
 * header and returns either the parsed list or null. On null, status and errorMessage are set for
 * the caller to read.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.Fatura;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class FaturasGetterLoader extends AsyncTaskLoader<ArrayList<Fatura>> {

    private String matricula, path;
    private int status;
    private String errorMessage;


    public FaturasGetterLoader(Context context, String matricula) {
        super(context);
        this.matricula = matricula;

        this.path = context.getString(R.string.SERVER_URL_FATURAS_PATH);
        // The matricula is appended with no separator, so the resource text has to end exactly
        // where the matricula begins.
        this.path += this.matricula;
    }

    @Override
    public ArrayList<Fatura> loadInBackground() {
        errorMessage = "";


        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The API key travels in a request header named "key". It has to be set before
            // getResponseCode sends the request.
            urlConnection.setRequestProperty("key", getContext().getString(R.string.API_KEY));
            urlConnection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

            int serverCode = urlConnection.getResponseCode();
            if (serverCode == HttpURLConnection.HTTP_OK) {

                InputStream iStream = urlConnection.getInputStream();
                InputStreamReader is = new InputStreamReader(iStream);

                Gson gson = new Gson();
                // An empty body makes fromJson return null. Arrays.asList then throws, and the
                // catch turns that into WHAT_ERROR_SERVER_OFFLINE.
                Fatura[] faturasArray = gson.fromJson(is, Fatura[].class);
                ArrayList<Fatura> faturas = new ArrayList<>(Arrays.asList(faturasArray));
                iStream.close();
                urlConnection.disconnect();
                return faturas;
            } else {
                // Only 404 maps to WHAT_ERROR_RESOURCE_NOT_FOUND. Every other non-200 code, such
                // as 500 or 503, is reported as WHAT_ERROR_SERVER_OFFLINE.
                if (serverCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    status = ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                } else {
                    status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
                }
                errorMessage = urlConnection.getResponseMessage();
                urlConnection.disconnect();
                return null;
            }
        } catch (Exception e) {
            // Covers a bad URL, a timeout and a Gson parse error alike.
            status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
            errorMessage = e.getMessage();
            return null;
        } finally {
            // Disconnecting also closes the reply stream that a failed read left open; after a
            // success, it does nothing more.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    public int getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
