/*
 * Downloads a version description from a configured server path and writes its Base64 payload to
 * an .apk file named after its md5 value inside the given directory. loadInBackground runs on the
 * loader's worker thread. It returns a map holding that one version and its file, an empty map
 * when the body parses to null, or null on failure. The caller reads status and errorMessage
 * afterwards to learn how the run ended.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Base64;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.BetaVersion;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class APKVersionGetterLoader extends AsyncTaskLoader<HashMap<BetaVersion, File>> {

    /**
     * The directory must exist: only the file inside it is created, and if the directory is
     * missing, createNewFile throws and the run ends as WHAT_ERROR_SERVER_OFFLINE.
     */
    private File toSaveDir;
    private String path, errorMessage;
    private int status;

    public APKVersionGetterLoader(Context context, File toSaveDir) {
        super(context);
        this.toSaveDir = toSaveDir;
        this.path = context.getString(R.string.SERVER_URL_LAST_VERSION_PATH);
    }

    @Override
    public HashMap<BetaVersion, File> loadInBackground() {
        // Cleared on each run, so a message from an earlier failure does not carry over.
        errorMessage = "";

        HttpURLConnection urlConnection = null;
        FileOutputStream fos = null;
        try {
            HashMap<BetaVersion, File> result = new HashMap<>();
            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The API key travels in a request header named key.
            urlConnection.setRequestProperty("key", getContext().getString(R.string.API_KEY));
            urlConnection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BetaVersion betaVersion = new Gson().fromJson(inputStreamReader, BetaVersion.class);

                inputStream.close();
                urlConnection.disconnect();

                // Gson yields null for an empty body; then nothing is written, and the empty map
                // is still reported as WHAT_OPERATION_OK.
                if (betaVersion != null) {
                    File file = new File(toSaveDir.getAbsolutePath() + File.separatorChar + betaVersion.getMd5() + ".apk");
                    // Resolves both paths and requires the file's parent to be the save directory
                    // itself. An md5 value holding a path separator or .. would place the file
                    // elsewhere, so it throws here and ends in the catch block.
                    if (!toSaveDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                        throw new IOException("Invalid file name: " + betaVersion.getMd5());
                    }
                    if (file.exists()) file.delete();
                    file.createNewFile();

                    fos = new FileOutputStream(file);
                    fos.write(Base64.decode(betaVersion.getData(), Base64.DEFAULT));
                    fos.close();
                    result.put(betaVersion, file);
                }

                status = ResourceManagerStatusTypes.WHAT_OPERATION_OK;
                return result;
            } else {
                status = ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                errorMessage = urlConnection.getResponseMessage();
                urlConnection.disconnect();
                return null;
            }

        } catch (Exception ex) {
            // Every exception, including the file-name check and a malformed Base64 payload, is
            // reported as server offline, with its message kept.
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
