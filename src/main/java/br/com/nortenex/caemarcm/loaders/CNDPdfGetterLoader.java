/*
 * Downloads a PDF for one property from a server path template and saves the reply into a
 * temporary file, returning that file or null. The property id goes into the path when the loader
 * is built, so each instance serves one property. loadInBackground then copies the reply into the
 * file byte by byte.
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

public class CNDPdfGetterLoader extends AsyncTaskLoader<File> {

    private static final String VAR_IMOVEL = "VAR_IMOVEL";
    private String path, idImovel, errorMessage;
    private int status;

    private static final String PDF_DIR = "/cnd/emitidas/";

    public CNDPdfGetterLoader(Context context, String idImovel) {
        super(context);
        this.path = context.getString(R.string.SERVER_URL_GERAR_CND_PATH);
        this.idImovel = idImovel;
        // Replaces every occurrence of the VAR_IMOVEL marker with the id; for example, a template
        // ending in /VAR_IMOVEL with id 1234 becomes one ending in /1234.
        this.path = path.replaceAll(VAR_IMOVEL, idImovel);
    }

    @Override
    public File loadInBackground() {
        errorMessage = "";

        HttpURLConnection urlConnection = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Unlike the other requests in this package, this one sends no key header.
            urlConnection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                // The file is created before copying starts; on a failure during the copy, the
                // method returns null rather than the file.
                File file = NortenexUtils.createTempFile(getContext(), "cnd", ".pdf", true);
                fos = new FileOutputStream(file);

                int data;
                // read() returns one byte as 0 to 255 and returns -1 only at end of stream, so the
                // loop stops exactly when the body is exhausted.
                while((data = inputStream.read()) != -1){
                    fos.write(data);
                }

                inputStream.close();
                fos.close();
                urlConnection.disconnect();

                return file;
            } else {
                // A non-200 reply writes no file; the server's reason phrase goes to errorMessage.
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
