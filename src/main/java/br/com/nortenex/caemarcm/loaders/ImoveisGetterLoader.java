/*
 * Looks up properties (Imovel) by one of three kinds of key, a matricula, a CPF or a CNPJ, each
 * with its own URL resource. The constructor stores the mode and the key. loadInBackground reads
 * both when it runs, so setters called before the load change the request. The JSON array reply is
 * parsed with Gson into an ArrayList; on failure the result is null and status and errorMessage
 * are set. The class extends the androidx AsyncTaskLoader, so it is driven by an androidx
 * LoaderManager.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.Imovel;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class ImoveisGetterLoader extends AsyncTaskLoader<ArrayList<Imovel>> {


    /**
     * Mode values taken by the constructor and setGetByMode; each one selects a different URL
     * resource in loadInBackground.
     */
    public static final int GET_BY_MATRICULA = 0;
    public static final int GET_BY_CPF = 1;
    public static final int GET_BY_CNPJ = 2;


    private String key;
    private int status;
    private String errorMessage;
    private int getByMode;


    public ImoveisGetterLoader(Context context, int getByMode, String key) {
        super(context);
        this.getByMode = getByMode;
        this.key = key;
    }


    @Override
    public ArrayList<Imovel> loadInBackground() {


        String urlGlobal;

        // Any other mode returns null at once without a request, and status and errorMessage keep
        // their earlier values.
        switch (getByMode) {
            case GET_BY_MATRICULA:
                // The key is appended as given, right after the resource text.
                urlGlobal = getContext().getString(R.string.SERVER_URL_MATRICULA_PATH) + key;
                break;
            case GET_BY_CPF:
                urlGlobal = getContext().getString(R.string.SERVER_URL_CPF_PATH) + key;
                break;
            case GET_BY_CNPJ:
                urlGlobal = getContext().getString(R.string.SERVER_URL_CNPJ_PATH) + key;
                break;
            default:
                return null;

        }

        try {
            URL url = new URL(urlGlobal);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("key", getContext().getResources().getString(R.string.API_KEY));
            urlConnection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

            // Any non-200 code, a 404 or a 500 alike, is reported as WHAT_ERROR_RESOURCE_NOT_FOUND
            // with the server's reason phrase.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream iStream = urlConnection.getInputStream();
                InputStreamReader is = new InputStreamReader(iStream);

                Gson gson = new Gson();
                // An empty body gives a null array. Arrays.asList then throws, and the catch
                // reports WHAT_ERROR_SERVER_OFFLINE.
                Imovel[] imoveisArray = gson.fromJson(is, Imovel[].class);
                ArrayList<Imovel> imoveis = new ArrayList<>(Arrays.asList(imoveisArray));
                iStream.close();
                urlConnection.disconnect();
                return imoveis;
            } else {
                status = ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                errorMessage = urlConnection.getResponseMessage();
                urlConnection.disconnect();
                return null;
            }
        } catch (Exception e) {
            // Catches a bad URL, a timeout and parse errors alike. The message may be null.
            status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
            errorMessage = e.getMessage();
            return null;
        }
    }


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getGetByMode() {
        return getByMode;
    }

    public void setGetByMode(int getByMode) {
        this.getByMode = getByMode;
    }

    public int getStatus() {
        return status;
    }

    /**
     * loadInBackground never clears status or errorMessage, so these setters are the way to reset
     * them between loads.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
