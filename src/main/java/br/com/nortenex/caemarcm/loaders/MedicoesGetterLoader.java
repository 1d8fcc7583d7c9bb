/*
 * Loads the measurement records (Medicao) for one property between two references. The constructor
 * fills a URL template resource by replacing three placeholders with the matricula and the two
 * references. loadInBackground sends the request with the API key header and parses the JSON array
 * with Gson. The list comes back with status WHAT_OPERATION_OK; on failure the result is null and
 * a failure status and message are set.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.Medicao;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class MedicoesGetterLoader extends AsyncTaskLoader<ArrayList<Medicao>> {

    private String matricula, minRef, maxRef, path;
    private int status;
    private String errorMessage;
    /**
     * Used as regex patterns by replaceAll. They contain no regex metacharacters, so each one
     * matches itself literally.
     */
    private static final String VAR_MAX_REF = "VAR_MAX_REF", VAR_MIN_REF = "VAR_MIN_REF", VAR_IMOVEL = "VAR_IMOVEL";

    public MedicoesGetterLoader(Context context, String matricula, String minRef, String maxRef) {
        super(context);
        this.matricula=matricula;
        this.minRef=minRef;
        this.maxRef=maxRef;
        this.path = context.getString(R.string.SERVER_URL_MEDICOES_DADOS_PATH);
        // Each replaceAll swaps every occurrence of its placeholder. For example, minRef "1" and
        // maxRef "12" put 1 and 12 where VAR_MIN_REF and VAR_MAX_REF stood. A null argument makes
        // replaceAll throw here, in the constructor, not during the load.
        this.path = this.path.replaceAll(VAR_IMOVEL, matricula);
        this.path = this.path.replaceAll(VAR_MIN_REF, minRef);
        this.path = this.path.replaceAll(VAR_MAX_REF, maxRef);
    }

    @Override
    public ArrayList<Medicao> loadInBackground(){

        errorMessage="";
        try {
            URL url = new URL(path);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("key", getContext().getString(R.string.API_KEY));
            urlConnection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

            // Any non-200 code is reported as WHAT_ERROR_RESOURCE_NOT_FOUND with the server's
            // reason phrase.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream iStream = urlConnection.getInputStream();
                InputStreamReader is = new InputStreamReader(iStream);

                Gson gson = new Gson();
                Medicao[] dados = gson.fromJson(is, Medicao[].class);
                ArrayList<Medicao> medicoes = new ArrayList<>(Arrays.asList(dados));
                iStream.close();
                urlConnection.disconnect();

                // Set only after parsing succeeds, so a parse failure never leaves OK behind from
                // this run.
                status = ResourceManagerStatusTypes.WHAT_OPERATION_OK;
                return medicoes;
            } else {
                status = ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                errorMessage = urlConnection.getResponseMessage();
                urlConnection.disconnect();
                return null;
            }

        }catch (IOException | RuntimeException e){
            // An IOException, or an empty or malformed body (null array or a parse exception),
            // ends in status 2.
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
