/*
 * Fetches one line of text from a configured server path, sending the API key header, and returns
 * it unparsed. status records how the last run ended: OK, resource not found for a non-200 reply,
 * or server offline for any exception. errorMessage holds the reason phrase or the exception
 * message.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AlterarVencimentoGetDatesLoader extends AsyncTaskLoader<String> {

    private int status;
    private String errorMessage;

    public AlterarVencimentoGetDatesLoader(Context context) {
        super(context);
    }

    @Override
    public String loadInBackground() {
        errorMessage = "";

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(getContext().getString(R.string.SERVER_URL_VENCIMENTOS_DISPONIVEIS_PATH));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("key", getContext().getString(R.string.API_KEY));
            urlConnection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Only the first line of the body is returned. An empty body makes readLine return
                // null, so the result is null while status is still WHAT_OPERATION_OK.
                String response = bufferedReader.readLine();
                bufferedReader.close();
                urlConnection.disconnect();
                status = ResourceManagerStatusTypes.WHAT_OPERATION_OK;
                return response;
            } else {
                // Any non-200 code, such as 500, lands here, with the server's reason phrase as
                // errorMessage.
                status = ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                errorMessage = urlConnection.getResponseMessage();
                urlConnection.disconnect();
                return null;
            }
        } catch (Exception ex) {
            status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
            errorMessage = ex.getMessage();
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
