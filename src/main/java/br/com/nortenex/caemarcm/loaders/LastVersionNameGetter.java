/*
 * Asks the server for the latest version name and returns it as a String. Only the first line of
 * the text body is kept. Any failure returns null, and status and errorMessage tell a non-200
 * reply apart from an exception.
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

public class LastVersionNameGetter extends AsyncTaskLoader<String> {


    private int status;
    private String errorMessage;
    public LastVersionNameGetter(Context context) {
        super(context);
    }

    @Override
    public String loadInBackground(){

        errorMessage="";
        try {
            URL url = new URL(getContext().getString(R.string.SERVER_URL_LAST_VERSION_NAME_PATH));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader buffRead = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // readLine returns the first line without its line ending. An empty body gives
                // null, which is then returned with status WHAT_OPERATION_OK.
                String versionName = buffRead.readLine();
                urlConnection.disconnect();
                status = ResourceManagerStatusTypes.WHAT_OPERATION_OK;
                return versionName;
            }else{
                // Any non-200 code maps to WHAT_ERROR_RESOURCE_NOT_FOUND, with the server's reason
                // phrase as the message.
                status=ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                errorMessage=urlConnection.getResponseMessage();
                urlConnection.disconnect();
                return null;
            }
        } catch (Exception e) {
            // A bad URL, a timeout or a read error gives WHAT_ERROR_SERVER_OFFLINE.
            status=ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
            errorMessage=e.getMessage();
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
