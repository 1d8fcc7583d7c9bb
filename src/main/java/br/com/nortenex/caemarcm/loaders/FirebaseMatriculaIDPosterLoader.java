/*
 * Sends one MatriculaFirebaseToken to the configured token path as a JSON POST on the loader's
 * background thread and turns the outcome into a status code. The URL and payload are fixed when
 * the loader is built. Each loadInBackground call opens a new connection, writes the body, and
 * then reads the response code before disconnecting.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.MatriculaFirebaseToken;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the Firebase tokens with the matriculas as JSON, so the server sends the matriculas'
 * messages to the new token. Returns 6 when the server answers 200 and 2 for any other reply or
 * an IOException.
 */
public class FirebaseMatriculaIDPosterLoader extends AsyncTaskLoader<Integer> {
    private MatriculaFirebaseToken matriculaFirebaseToken;
    private String path;

    public FirebaseMatriculaIDPosterLoader(Context context, MatriculaFirebaseToken matriculaFirebaseToken) {
        super(context);
        this.matriculaFirebaseToken = matriculaFirebaseToken;
        // The path is read from resources once, here, so every load of this instance posts to the
        // same URL.
        this.path = context.getString(R.string.SERVER_URL_FIREBASE_TOKEN_PATH);
    }

    @Override
    public Integer loadInBackground() {
        try{
            URL url = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The API key travels in a request header literally named "key", not in the body.
            connection.setRequestProperty("key", getContext().getString(R.string.API_KEY));
            // This value bounds only the connect phase; reading the reply uses HttpURLConnection's
            // own read timeout.
            connection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Without doOutput, getOutputStream below refuses to give a stream for the request
            // body.
            connection.setDoOutput(true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
            outputStreamWriter.write(new Gson().toJson(matriculaFirebaseToken));
            outputStreamWriter.flush();
            // The body must be written and closed before getResponseCode. That call sends the
            // request and blocks until the status line arrives.
            outputStreamWriter.close();

            int code = connection.getResponseCode();
            connection.disconnect();
            // Only exactly 200 counts as success, so a 201 or 204 also yields
            // WHAT_ERROR_SERVER_OFFLINE.
            return code == HttpURLConnection.HTTP_OK ? ResourceManagerStatusTypes.WHAT_OPERATION_OK : ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
        }catch (IOException ex){
            // IOException covers a malformed path (MalformedURLException), a connect timeout
            // (SocketTimeoutException) and refused connections, and all of them map to the same
            // code as a non-200 reply.
            return ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
        }
    }
}
