/*
 * Fetches Cracha records for a sha_1 value, with the requested width, height and QR dimensions in
 * the URL path, and delivers the parsed list to a listener. This is a plain AsyncTask:
 * doInBackground runs the request off the main thread. onPostExecute, on the main thread, passes
 * the task itself and the result to the listener, which can then read the status, message and
 * sha_1 from it.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.Context;
import android.os.AsyncTask;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.Cracha;
import br.com.nortenex.caemarcm.loaders.listeners.CrachaGetterListener;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class CrachaGetterLoader extends AsyncTask<Void, Void, ArrayList<Cracha>> {

    private Context context;
    private String errorMessage, sha_1;
    private CrachaGetterListener listener;
    private int status, width, heigth, qrw, qrh;

    public CrachaGetterLoader(Context context, String sha_1, int width, int heigth, int qrw, int qrh, CrachaGetterListener listener) {
        this.context = context;
        this.sha_1 = sha_1;
        this.width = width;
        this.heigth = heigth;
        this.qrw = qrw;
        this.qrh = qrh;
        this.listener = listener;
    }

    @Override
    protected ArrayList<Cracha> doInBackground(Void... nothing) {

        errorMessage = "";

        try {
            // Path segments follow the base path in a fixed order: sha_1, width, heigth, qrw, qrh.
            // For example, sha_1 abc with 300, 400, 100 and 100 gives the base path followed by
            // abc/300/400/100/100.
            URL url = new URL(context.getString(R.string.SERVER_URL_CRACHA_PATH) + sha_1 + "/" + String.valueOf(width) + "/" + String.valueOf(heigth) + "/" + String.valueOf(qrw) + "/" + String.valueOf(qrh));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("key", context.getString(R.string.API_KEY));
            urlConnection.setConnectTimeout(context.getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

            int statusCode = urlConnection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Cracha[] crachas = new Gson().fromJson(inputStreamReader, Cracha[].class);
                // Copied into an ArrayList so the listener gets a resizable list. If Gson reads
                // the body as null, this line throws, and the run ends in the generic-error
                // branch.
                ArrayList<Cracha> cracha = new ArrayList<>(Arrays.asList(crachas));

                inputStream.close();
                urlConnection.disconnect();

                status = ResourceManagerStatusTypes.WHAT_OPERATION_OK;
                return cracha;
            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                status = ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                errorMessage = urlConnection.getResponseMessage();
                urlConnection.disconnect();
                return null;
            } else {
                status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
                errorMessage = urlConnection.getResponseMessage();
                urlConnection.disconnect();
                return null;
            }

        } catch (Exception ex) {
            status = ResourceManagerStatusTypes.WHAT_ERROR_GENERIC_ERROR;
            errorMessage = ex.getMessage();
            return null;
        }
    }

    public int getLastStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The listener gets null on every failure and must call getLastStatus to tell the cases apart.
     */
    @Override
    protected void onPostExecute(ArrayList<Cracha> result) {
        super.onPostExecute(result);
        listener.onCrachaGetterResult(this, result);
    }

    public String getSha_1() {
        return sha_1;
    }

}
