package br.com.nortenex.caemarcm.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Loads the topic names this installation is subscribed to. It returns null on failure, and status
 * records why: 3 for a non-200 reply, 2 for any exception, including a parse failure.
 */
public class SubscribedFirebaseTopicsGetterLoader extends AsyncTaskLoader<ArrayList<String>> {
    private String firebaseId;
    private String path;
    private int status;

    public SubscribedFirebaseTopicsGetterLoader(Context context, String firebaseId) {
        super(context);
        String template = context.getString(R.string.SERVER_GET_TOPICS_PATH);
        // Every VAR_TOKEN in the template is replaced with the token.
        this.path = template.replaceAll("VAR_TOKEN", firebaseId); //finaliza a substituição da string correta.
        this.firebaseId = firebaseId;
    }

    @Override
    public ArrayList<String> loadInBackground() {
        HttpURLConnection connection = null;
        try{
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            // The Authorization header carries the configured key in the "key=<value>" form.
            connection.setRequestProperty("Authorization", "key=" + getContext().getString(R.string.FIREBASE_API_KEY));
            connection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Only the first line of the body is parsed, so the reply has to arrive on a
                // single line.
                ArrayList<String> topicsArray = getTopicsFromJson(reader.readLine());
                reader.close();
                connection.disconnect();
                return topicsArray;
            }else{
                status = ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                connection.disconnect();
                return null;
            }
        }catch (Exception ex){
            status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
            return null;
        }finally{
            // Disconnecting also closes the reply stream that a failed read left open; after a
            // success, it does nothing more.
            if (connection != null) connection.disconnect();
        }
    }

    // Método para quebrar a string json e pegar/retornar apenas o array
    // com os topicos dessa instalação específica.
    // O Método faz o split em 4 etapas:
    // 1- Remove aspas e chaves.
    // 2- Separa a string a partir do texto 'topics:' e pega a estrutura à partir dele.
    // 3- Em continuação, separa a primeira parte após um split usando o 'appSigner'.
    // 4- Uma nova parte é obtida dessa vez separando por vírgulas e então retornando o array final.
    private ArrayList<String> getTopicsFromJson(String json){

        // A null or empty line yields null without touching the text.
        if(json == null || json.isEmpty())
            return null;

        json = json.replace("{", "");
        json = json.replace("}", "");
        json = json.replace("\"", "");

        // Without "topics:" in the text, the split has one element and [1] throws. The catch in
        // loadInBackground turns that into null.
        json = json.split("topics:")[1]; // passo 2
        json = json.split("appSigner")[0]; //passo 3

        // Worked example: "a:addDate:d,b:addDate:d,appSigner:s" becomes "a:addDate:d,b:addDate:d,"
        // after step 3. Splitting on commas gives two items, because split drops the trailing
        // empty one.
        String[] items = json.split(",");

        ArrayList<String> topics = new ArrayList<>();

        for (int i = 0; i < items.length; i++) {
            // The topic name is the text before its first colon: "a:addDate:d" gives "a".
            topics.add(items[i].split(":")[0]);
        }

        if(topics.isEmpty())
            return null;

        return topics;
    }
}
