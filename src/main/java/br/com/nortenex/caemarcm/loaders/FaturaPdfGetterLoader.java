/*
 * Downloads the PDF for one account and returns it as a temporary file. The constructor builds the
 * request URL once from a string resource. loadInBackground opens the connection, copies the reply
 * body into a file made by NortenexUtils.createTempFile and returns that file. On failure it
 * returns null and sets status and errorMessage, which the caller reads through the getters to
 * tell a non-200 reply from an exception.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;
import br.com.nortenex.caemarcm.utils.NortenexUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FaturaPdfGetterLoader extends AsyncTaskLoader<File> {

    private int status;
    private String errorMessage;
    private static final String PDF_DIR = "/faturas/emitidas/";
    private String idConta, path;
    private static final String VAR_CONTA_ID = "VAR_CONTA_ID";

    public FaturaPdfGetterLoader(Context context, String idConta) {
        super(context);
        // replaceAll swaps every occurrence of the VAR_CONTA_ID placeholder in the template. For
        // example, a template ending in VAR_CONTA_ID with idConta "123" gives a URL ending in
        // "123".
        this.path = context.getString(R.string.SERVER_URL_GET_FATURA_PDF_PATH).replaceAll(VAR_CONTA_ID, idConta);
        this.idConta = idConta;
    }


    @Override
    public File loadInBackground() {
        // Cleared on every run so that a message left by an earlier failure is not reported again.
        errorMessage = "";

        HttpURLConnection urlConnection = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The connect timeout is in milliseconds, read from an integer resource that the other
            // loaders use as well.
            urlConnection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

            // getResponseCode sends the request. Any code other than 200, a 500 as much as a 404,
            // is reported as WHAT_ERROR_RESOURCE_NOT_FOUND along with the server's reason phrase.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream iStream = urlConnection.getInputStream();
                InputStreamReader is = new InputStreamReader(iStream);

                File file = NortenexUtils.createTempFile(getContext(), "fatura", ".pdf",true);

                fos = new FileOutputStream(file);

                int readI;
                // read() returns one byte as a value from 0 to 255, or -1 at end of stream. The
                // PDF bytes are therefore copied unchanged, with no charset decoding.
                while ((readI = iStream.read()) != -1) {
                    fos.write(readI);
                }

                iStream.close();
                fos.close();
                urlConnection.disconnect();

                return file;
            } else {
                status = ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                errorMessage = urlConnection.getResponseMessage();
                urlConnection.disconnect();
                return null;
            }
        } catch (Exception e) {
            // A malformed URL, a timeout or a failed file write each end here as
            // WHAT_ERROR_SERVER_OFFLINE. The exception's message may be null.
            status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
            errorMessage = e.getMessage();
            return null;
        } finally {
            // A failed read or write leaves the stream and the connection open; after a success,
            // closing them again does nothing.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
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
