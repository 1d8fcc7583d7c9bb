/*
 * Keeps the user's Vinculo records in memory, in a map keyed by document string with a list of
 * Vinculo objects for each document, and tracks one of them as the active one. The map is read
 * from a serialized file in the app's files directory when the object is built, and written back
 * through commitVinculosUpt. The active choice survives a restart only through each Vinculo's
 * selected flag, which loadVinculos reads back. The populate methods fetch Imovel data through
 * ImoveisGetterManager and attach it to each Vinculo. A Vinculo is marked invalid when the
 * Imovel's CPF or CNPJ differs from its stored document, and invalid ones are dropped on the next
 * save that passes onlyValids. Results reach callers as MyHandler messages: a what code plus a
 * Bundle.
 */
package br.com.nortenex.caemarcm.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.MainController;
import br.com.nortenex.caemarcm.entities.ImoveisQueryType;
import br.com.nortenex.caemarcm.entities.Imovel;
import br.com.nortenex.caemarcm.entities.MatriculaFirebaseToken;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.entities.Vinculo;
import br.com.nortenex.caemarcm.loaders.FirebaseMatriculaIDPosterLoader;
import br.com.nortenex.caemarcm.loaders.ImoveisGetterLoader;
import br.com.nortenex.caemarcm.utils.NortenexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class VinculosManagerNew implements LoaderManager.LoaderCallbacks<ArrayList<Imovel>>{

    /**
     * Name of the serialized map inside getFilesDir(). Saves first write it with a ".tmp" suffix
     * and then rename it to this name.
     */
    public final static String FILE_VINCULOS = "vinculos.obj";
    /**
     * Static and not final: every constructor call overwrites it from resources, so all instances
     * share whatever value was set last.
     */
    private static int IMOVEIS_GETTER_LOADER_ID = 0;
    private final static String LOADER_ARG_KEY_GET_BY_MODE = "LOADER_ARG_KEY_GET_BY_MODE";
    private final static String LOADER_ARG_KEY_GET_KEY = "LOADER_ARG_KEY_GET_KEY";
    private final static String LOADER_ARG_KEY_FIREBASE_MATRICULA_TOKEN = "LOADER_ARG_KEY_FIREBASE_MATRICULA_TOKEN";
    /**
     * Always either null or one of the instances held in vinculos, so changing its flags also
     * changes the stored entry. Its selected flag is what marks it active again after a reload.
     */
    private Vinculo vinculoAtivo = null;
    /**
     * Keyed by the document string. Each list holds the Vinculo objects for that document, with no
     * two equal under compareTo, as long as they are added through addVinculoLazy.
     */
    private HashMap<String, ArrayList<Vinculo>> vinculos;
    private Context context;


    public VinculosManagerNew(Context context){
        this.context = context;
        IMOVEIS_GETTER_LOADER_ID = context.getResources().getInteger(R.integer.IMOVEIS_GETTER_LOADER_ID);
        // Runs synchronously on the calling thread and does file I/O, so the map and the active
        // Vinculo are ready as soon as the constructor returns.
        loadVinculos();

    }


    public Vinculo getVinculoAtivo(){
        return vinculoAtivo;
    }
    public HashMap<String, ArrayList<Vinculo>> getVinculos(){
        return vinculos;
    }


    /**
     * Delivers the active Vinculo with its Imovel attached. It fetches the Imovel only when none
     * is attached yet, so repeated calls after one success reply at once without a network query.
     */
    public void getVinculoAtivoPopulated(final ArrayList<MyHandler> handlers){

        final Bundle data = new Bundle();

        //Verificando nula
        if(vinculoAtivo == null){
            // No active Vinculo: every handler gets WHAT_ERROR_RESOURCE_NOT_FOUND with this
            // message, and nothing is fetched.
            data.putString("BUNDLE_KEY_ERROR_MESSAGE", "Sem Vinculo Ativo");
            NortenexUtils.fireHandlers(handlers, ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND, data);
        //Verificando se já foi populado
        }else if (vinculoAtivo.getImovel() != null){
            // Already populated: the cached Imovel is reused and is not checked against the
            // document again.
            data.putSerializable("BUNDLE_VINCULO_ATIVO", vinculoAtivo);
            NortenexUtils.fireHandlers(handlers, ResourceManagerStatusTypes.WHAT_OPERATION_OK, data);
        }else{
            // Query type 3 is keyed by the active Vinculo's matricula alone, and the reply is
            // handled below.
            new ImoveisGetterManager(context).getImoveis(new ImoveisQueryType(3, String.valueOf(vinculoAtivo.getMatricula())), new MyHandler(false) {
                @Override
                public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Both OK and GETTING_DONE count as success. Any other code falls to the branch
                // that clears the Imovel and forwards the message unchanged.
                if(msg.what == ResourceManagerStatusTypes.WHAT_OPERATION_OK || msg.what == ResourceManagerStatusTypes.WHAT_GETTING_DONE){

                    Bundle data = msg.getData();

                    ArrayList<Imovel> imoveis = (ArrayList<Imovel>) data.getSerializable("BUNDLE_KEY_IMOVEIS_ARRAY_FROM_SERVER");
                    // Only the first Imovel in the reply is used and attached.
                    Imovel imovel = imoveis.get(0);
                    vinculoAtivo.setImovel(imovel);

                    //Consistência dados
                    if(vinculoAtivo.getDocType() == Vinculo.CPF){
                        // For a CPF Vinculo the document must equal the Imovel's CPF; for a CNPJ
                        // Vinculo, its CNPJ. An UNDEFINED type skips the check, so its validity
                        // stays unchanged.
                        if(!String.valueOf(vinculoAtivo.getDocumento()).equals(imovel.getCpf())){
                            vinculoAtivo.setValidYet(false);
                            vinculoAtivo.setSelected(false);
                        }
                    }else if(vinculoAtivo.getDocType() == Vinculo.CNPJ){
                        if(!String.valueOf(vinculoAtivo.getDocumento()).equals(imovel.getCnpj())){
                            vinculoAtivo.setValidYet(false);
                            vinculoAtivo.setSelected(false);
                        }
                    }

                    // This tests the flag whatever set it, so an active Vinculo that was already
                    // invalid before this call also takes this branch.
                    if(!vinculoAtivo.isValidYet()){

                        // The copy keeps the invalid Vinculo for the reply, because the save below
                        // drops the stored instance from the map.
                        Vinculo oldAtivo = new Vinculo(vinculoAtivo);
                        vinculoAtivo = null;
                        // Picks the first valid Vinculo in HashMap iteration order, which is not
                        // defined, and marks it selected. If none is valid, vinculoAtivo stays
                        // null.
                        if(vinculos.size() > 0){
                            for (String s : vinculos.keySet()) {//Loop doc
                                boolean temVinculosValidos = false;
                                for (Vinculo vinculo : vinculos.get(s)) {//Loop matriculas
                                    if(vinculo != null && vinculo.isValidYet()){
                                        temVinculosValidos = true;
                                        vinculoAtivo = vinculo;
                                        vinculoAtivo.setSelected(true);
                                        break;
                                    }

                                }
                                if(temVinculosValidos){
                                    break;
                                }
                            }
                        }

                        // The save passes onlyValids=true, so the invalid Vinculo leaves the map
                        // and its Imovel is unsubscribed before the handlers hear of it.
                        commitVinculosUpt(new MyHandler(false) {
                            @Override
                            public void handleMessage(Message msg) {
                                if(msg.what == ResourceManagerStatusTypes.WHAT_OPERATION_OK || msg.what == ResourceManagerStatusTypes.WHAT_GETTING_DONE){

                                    // This data is the query reply's Bundle, not the one from the
                                    // outer method. Handlers get WHAT_ERROR_RESOURCE_NOT_FOUND
                                    // with both the old and the new active Vinculo, and the new
                                    // one may be null.
                                    data.putSerializable("BUNDLE_INVALID_VINCULO_ATIVO", oldAtivo);
                                    data.putSerializable("BUNDLE_NOVO_VINCULO_ATIVO", vinculoAtivo);
                                    NortenexUtils.fireHandlers(handlers, ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND, data);
                                }else{
                                    NortenexUtils.fireHandlers(handlers, msg.what, msg.getData());
                                }
                            }
                        }, true);
                    }else{
                        // Valid case: the reply's what code, OK or GETTING_DONE, is passed through
                        // to the handlers unchanged.
                        data.putSerializable("BUNDLE_VINCULO_ATIVO", vinculoAtivo);
                        NortenexUtils.fireHandlers(handlers, msg.what, data);
                    }
                }else{
                    vinculoAtivo.setImovel(null);//Garante que, se NULO, então tentar novamente se busca novamente
                    NortenexUtils.fireHandlers(handlers, msg.what, msg.getData());
                }
                }
            });
        }
    }

    /**
     * Attaches an Imovel to every Vinculo that lacks one, using a single query. It validates
     * documents as getVinculoAtivoPopulated does, and reports both the full map and any Vinculo
     * found invalid.
     */
    public void getAllVinculosPopulated(final MyHandler handler){
        final Bundle data = new Bundle();

        // A null or empty map, and a map whose lists are all empty, both give the same error
        // reply.
        if(vinculos == null || vinculos.size() == 0){
            data.putString("BUNDLE_KEY_ERROR_MESSAGE", "Sem Vinculos Ativos");
            NortenexUtils.fireHandler(handler, ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND, data);
        }else{
            boolean isEmptyList = true;

            for (String s : vinculos.keySet()) {
                ArrayList<Vinculo> loop = vinculos.get(s);
                if(loop != null && loop.size() > 0){
                    isEmptyList = false;
                    break;
                }
            }

            if(isEmptyList){
                data.putString("BUNDLE_KEY_ERROR_MESSAGE", "Sem Vinculos Ativos");
                NortenexUtils.fireHandler(handler, ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND, data);
            }else{
                // Builds repeated query parameters, one for each unpopulated matricula. With
                // matriculas 101 and 202 the string is "ids=101&ids=202&", and the trailing "&" is
                // cut off before the query is sent.
                String parametroMultiplasIds = "";
                for (String s : vinculos.keySet()) {
                    for (Vinculo vinculo : vinculos.get(s)) {
                        if(vinculo.getImovel() == null){
                            parametroMultiplasIds += "ids=" + vinculo.getMatricula() + "&";
                        }

                    }
                }

                //Necessário buscar algum imovel
                if(parametroMultiplasIds != null && !parametroMultiplasIds.trim().equals("")){
                    // Query type 4 takes the whole parameter string as its key.
                    new ImoveisGetterManager(context).getImoveis(new ImoveisQueryType(4, parametroMultiplasIds.substring(0, parametroMultiplasIds.length()-1)), new MyHandler(false) {
                        @Override
                        public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        Bundle data = msg.getData();

                        if(msg.what == ResourceManagerStatusTypes.WHAT_OPERATION_OK || msg.what == ResourceManagerStatusTypes.WHAT_GETTING_DONE){
                            ArrayList<Imovel> imoveis = (ArrayList<Imovel>) data.getSerializable("BUNDLE_KEY_IMOVEIS_ARRAY_FROM_SERVER");
                            ArrayList<Vinculo> invalidVinculos = new ArrayList<>();

                            // Each Imovel goes only to the first Vinculo found with the same
                            // matricula. If the same matricula sits under two documents, the
                            // Vinculo met later in iteration stays without an Imovel.
                            for (Imovel imovel : imoveis) {//Loop Imoveis

                                boolean pulaLoop = false;

                                for (String s : vinculos.keySet()) {//Loop doc

                                    //Pula para o prox imovel quando a matricula já casou
                                    if(pulaLoop){
                                        break;
                                    }

                                    for (Vinculo vinculo : vinculos.get(s)) {//Loop matriculas
                                        // Matching is by matricula alone. The document check that
                                        // follows decides whether the match is still valid.
                                        if(vinculo.getMatricula() == imovel.getMatricula()){
                                            vinculo.setImovel(imovel);//Associa o imovel ao vinculo

                                            //Consistência dados
                                            if(vinculo.getDocType() == Vinculo.CPF){
                                                if(!vinculo.getDocumento().equals(imovel.getCpf())){
                                                    vinculo.setValidYet(false);
                                                    invalidVinculos.add(vinculo);
                                                }
                                            }else if(vinculo.getDocType() == Vinculo.CNPJ){
                                                if(!vinculo.getDocumento().equals(imovel.getCnpj())){
                                                    vinculo.setValidYet(false);
                                                    invalidVinculos.add(vinculo);
                                                }
                                            }

                                            pulaLoop = true;//Seta para pular proximo loop
                                            break;//Sai do loop na iteracao Vinculos/Matriculas
                                        }
                                    }
                                }
                            }

                            // An active vinculo found invalid leaves its place to the first valid
                            // one, as in getVinculoAtivoPopulated.
                            if(vinculoAtivo != null && !vinculoAtivo.isValidYet()){
                                // The invalid active Vinculo loses its selected flag before a
                                // replacement is chosen, so at most one stored Vinculo stays
                                // flagged.
                                vinculoAtivo.setSelected(false);
                                vinculoAtivo = null;
                                loop: for (String s : vinculos.keySet()) {
                                    for (Vinculo vinculo : vinculos.get(s)) {
                                        if(vinculo.isValidYet()){
                                            vinculoAtivo = vinculo;
                                            vinculo.setSelected(true);
                                            break loop;
                                        }
                                    }
                                }
                            }

                            //Existem invalidos onde o usuário precisa ser notificado
                            if(invalidVinculos.size() > 0){

                                // Saving with onlyValids replaces the vinculos field with a
                                // filtered map. The callback reads the field after the save, so
                                // BUNDLE_VINCULOS_POPULATED holds only valid entries, and the
                                // invalid ones travel separately in BUNDLE_VINCULOS_INVALID.
                                commitVinculosUpt(new MyHandler(false) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        if(msg.what == ResourceManagerStatusTypes.WHAT_OPERATION_OK || msg.what == ResourceManagerStatusTypes.WHAT_GETTING_DONE){
                                            data.putSerializable("BUNDLE_VINCULOS_POPULATED", vinculos);
                                            data.putSerializable("BUNDLE_VINCULOS_INVALID", invalidVinculos);
                                            NortenexUtils.fireHandler(handler, msg.what, data);
                                        }else{
                                            NortenexUtils.fireHandler(handler, msg.what, msg.getData());
                                        }
                                    }
                                }, true);
                            }else{
                                // No Vinculo was invalid: nothing is saved here, so the Imovel
                                // objects just attached live only in memory.
                                data.putSerializable("BUNDLE_VINCULOS_POPULATED", vinculos);
                                NortenexUtils.fireHandler(handler, msg.what, data);
                            }


                        }else{
                            NortenexUtils.fireHandler(handler, msg.what, data);
                        }
                        }
                    });
                }else{//JÁ FORAM POPULADOS
                    // Every Vinculo already had an Imovel, so the reply is WHAT_OPERATION_OK with
                    // no network call and no revalidation.
                    data.putSerializable("BUNDLE_VINCULOS_POPULATED", vinculos);
                    NortenexUtils.fireHandler(handler, ResourceManagerStatusTypes.WHAT_OPERATION_OK, data);
                }
            }
        }
    }


    /**
     * Só vincula localmente na memória, sem inicialização de Threads
     */
    public synchronized void addVinculoLazy(Vinculo vinculo){

        //Definição do tipo do documento
        if(vinculo.getDocumento().length() == context.getResources().getInteger(R.integer.cpf_lenght)){
            // The type depends only on the document's length compared with the cpf_lenght and
            // cnpj_lenght resources. Any other length gives UNDEFINED, which skips the document
            // checks in both populate methods. The type is set even when the Vinculo then turns
            // out to be a duplicate and is not added.
            vinculo.setDocType(Vinculo.CPF);
        }else if(vinculo.getDocumento().length() == context.getResources().getInteger(R.integer.cnpj_lenght)){
            vinculo.setDocType(Vinculo.CNPJ);
        } else{
            vinculo.setDocType(Vinculo.UNDEFINED);
        }

        // A Vinculo counts as a duplicate when compareTo returns 0 against one already listed
        // under the same document. Duplicates are ignored, so the stored instance is kept.
        if(vinculos.containsKey(vinculo.getDocumento())){
            ArrayList<Vinculo> loop = vinculos.get(vinculo.getDocumento());

            boolean jaTem = false;
            for (Vinculo vinculo1 : loop) {
                if(vinculo1.compareTo(vinculo) == 0){
                    jaTem = true;
                    break;
                }
            }

            //Vinculo ainda não está lá
            if(!jaTem){
                loop.add(vinculo);
                vinculos.put(vinculo.getDocumento(), loop);
            }

        }else{//Add prop com vinculo ali dentro
            ArrayList<Vinculo> lista = new ArrayList<>();
            lista.add(vinculo);
            vinculos.put(vinculo.getDocumento(), lista);
        }

    }

    /**
     * Só desvincula localmente na memória, sem inicialização de Threads
     */
    public synchronized void removeVinculoLazy(Vinculo vinculo){

        // Removes only the first entry equal under compareTo and unsubscribes that stored entry's
        // Imovel, not the Imovel of the argument. Nothing is written to disk until
        // commitVinculosUpt runs.
        if(vinculos.containsKey(vinculo.getDocumento())){

            ArrayList<Vinculo> loop = vinculos.get(vinculo.getDocumento());

            for (int i = 0 ; i<loop.size(); i++) {
                if(loop.get(i).compareTo(vinculo) == 0){
                    MainController.unSubscribeImovelToRelevantTopics(loop.remove(i).getImovel());
                    break;
                }
            }

            //Validando se a lista do HashMap ficou vazia, e pode ser removida
            if(loop.size() == 0){
                // An emptied list is removed so its key disappears, which keeps the emptiness
                // checks in getAllVinculosPopulated short.
                loop = vinculos.remove(vinculo.getDocumento());
            }else{
                vinculos.put(vinculo.getDocumento(), loop);
            }
        }

        // The active Vinculo is cleared only when equals matches, even though the removal above
        // matched by compareTo.
        if (vinculo.equals(vinculoAtivo)){
            vinculoAtivo = null;
        }
    }

    /**
     * Saves on an AsyncTask background thread and reports on the main thread: WHAT_OPERATION_OK on
     * success, or WHAT_ERROR_GENERIC_ERROR with the exception message. The handler may be null
     * when no reply is needed.
     */
    public void commitVinculosUpt(final MyHandler handler, final boolean onlyValids){

        new AsyncTask<Object, Void, Exception>() {
            @Override
            protected Exception doInBackground(Object... params) {
                try {
                    // Only IOException is caught and returned. Any other exception escapes
                    // doInBackground.
                    saveVinculos(onlyValids);
                    return null;
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                if(handler != null){
                    Bundle data = new Bundle();
                    if(e != null){
                        data.putString("BUNDLE_KEY_ERROR_MESSAGE", e.getLocalizedMessage());
                        NortenexUtils.fireHandler(handler, ResourceManagerStatusTypes.WHAT_ERROR_GENERIC_ERROR, data);
                    }else{
                        NortenexUtils.fireHandler(handler, ResourceManagerStatusTypes.WHAT_OPERATION_OK, data);
                    }
                }
            }
        }.execute();


    }


    /**
     * Any read or class failure deletes the file and starts with an empty map, so bad saved data
     * is thrown away rather than fixed.
     */
    private void loadVinculos(){

        File file = new File(context.getApplicationContext().getFilesDir(), FILE_VINCULOS);
        FileInputStream fileIn = null;
        try {

            if(file.exists()){
                fileIn = new FileInputStream(file);
                ObjectInputStream  in = new ObjectInputStream(fileIn);
                // The unchecked cast trusts that the file holds what saveVinculos wrote, namely
                // the whole vinculos map.
                this.vinculos = (HashMap<String, ArrayList<Vinculo>>) in.readObject();

                // The first Vinculo found with selected=true becomes active. If several carry the
                // flag, which one wins depends on HashMap order.
                loop: for (String s : vinculos.keySet()) {
                    for (Vinculo vinculo : vinculos.get(s)) {
                        if(vinculo.isSelected()){
                            vinculoAtivo = vinculo;
                            break loop;
                        }
                    }
                }

                in.close();
            }else{
                this.vinculos = new HashMap<>();
            }

        }catch(IOException | ClassNotFoundException e){
            if(file.exists()){
                file.delete();
            }
            this.vinculos = new HashMap<>();
        }finally{
            if(fileIn != null){
                try {
                    fileIn.close();
                } catch (IOException e) {
                    // nada mais a ler
                }
            }
        }

    }

    /**
     * Can throw error from IO files
     * @param onlyValids TRUE grava apenas vinculos validos
     * @throws IOException If unable to create file
     */
    private synchronized void saveVinculos(boolean onlyValids) throws IOException {


        //Obtendo apenas Validos
        if (onlyValids) {
            // Filtering builds a new map and assigns it to the field before the file is written.
            // The in-memory map is therefore filtered even when the write later fails. Documents
            // left with no valid Vinculo lose their key.
            HashMap<String, ArrayList<Vinculo>> tmpHashmap = new HashMap<>();
            for (String s : vinculos.keySet()) {
                ArrayList<Vinculo> tempAL = vinculos.get(s);
                ArrayList<Vinculo> validList = new ArrayList<>();

                for (Vinculo vinculo : tempAL) {
                    if (vinculo.isValidYet()) {
                        validList.add(vinculo);
                    } else {
                        // Each dropped Vinculo's Imovel is unsubscribed from its topics before the
                        // Vinculo is discarded.
                        MainController.unSubscribeImovelToRelevantTopics(vinculo.getImovel());
                    }
                }
                if (validList.size() > 0) {
                    tmpHashmap.put(s, validList);
                }
            }
            vinculos = tmpHashmap;
        }

        File file = new File(context.getApplicationContext().getFilesDir(), FILE_VINCULOS);

        // The file is rewritten whole on every save: written to a temporary file that then
        // replaces it, so a failed write leaves the old file as it was.
        File tmpFile = new File(file.getPath() + ".tmp");

        // The stream is opened outside the try, so if it cannot be opened the IOException goes
        // straight to the caller and there is nothing to close.
        FileOutputStream fileOut = new FileOutputStream(tmpFile);
        try {
            ObjectOutputStream out = new ObjectOutputStream (fileOut);

            out.writeObject(vinculos);
            out.close();
        } finally {
            fileOut.close();
        }
        // When renameTo returns false, the temporary file stays on disk, and the thrown
        // IOException reaches commitVinculosUpt as an error reply.
        if(!tmpFile.renameTo(file)){
            throw new IOException("Não foi possível salvar " + FILE_VINCULOS);
        }

        //Usando RUN SYNC dentro forçado
        Runnable update = new Runnable() {
            @Override
            public void run() {
                // The Firebase token post goes out only after the file write has succeeded, and it
                // lists every matricula in the saved map.
                updateTokens();
                //Re-Subscribing to Imoveis
                for (String s : vinculos.keySet()) {
                    for (Vinculo vinculo : vinculos.get(s)) {
                        MainController.subscribeImovelToRelevantTopics(vinculo.getImovel());
                    }
                }
            }
        };
       // Calling run instead of start executes the Runnable on the current thread. When reached
       // from commitVinculosUpt, that is the AsyncTask worker, so resubscribing finishes before
       // onPostExecute.
       new Thread(update).run();
    }

    /**
     * Switches the active Vinculo to the stored instance equal under compareTo, not to the
     * argument itself, and moves the selected flag to it. Returns true even when that Vinculo was
     * already active. Nothing is persisted until commitVinculosUpt runs.
     */
    public boolean setVinculoAtivo(Vinculo vinculoAtivo) {
        if(vinculos.containsKey(vinculoAtivo.getDocumento())){

            for (Vinculo vinculo : vinculos.get(vinculoAtivo.getDocumento())) {
                if(vinculo.compareTo(vinculoAtivo) == 0){
                    if (this.vinculoAtivo != null) {
                        if (!this.vinculoAtivo.equals(vinculo)) {
                            this.vinculoAtivo.setSelected(false);
                            this.vinculoAtivo = vinculo;
                            vinculo.setSelected(true);
                        }
                        return true;
                    }else{
                        vinculo.setSelected(true);
                        this.vinculoAtivo = vinculo;
                        return true;
                    }
                }
            }
        }
        // Returns false when no list exists for the document, or when no Vinculo in it matches;
        // vinculoAtivo is then left as it was.
        return false;
    }

    /**
     * Reads the old and new Firebase ids from the misc preferences file. When a new id is present,
     * it posts both ids with every matricula through FirebaseMatriculaIDPosterLoader. The old id
     * may be null.
     */
    private void updateTokens() {

        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.misc_preferences_file_key), Context.MODE_PRIVATE);

        String oldToken = preferences.getString(context.getString(R.string.old_firebase_id), null);
        String newToken = preferences.getString(context.getString(R.string.new_firebase_id), null);

        if (newToken != null) {//Algum token para atualizar existe
            ArrayList<Integer> matriculas = new ArrayList<>();

            for (String s : vinculos.keySet()) {
                for (Vinculo vinculo : vinculos.get(s)) {
                    matriculas.add(vinculo.getMatricula());
                }
            }

            MatriculaFirebaseToken matriculaFirebaseToken = new MatriculaFirebaseToken(oldToken, newToken, matriculas, null, null);
            // forceLoad starts this loader directly, without any LoaderManager.
            new FirebaseMatriculaIDPosterLoader(context, matriculaFirebaseToken).forceLoad();
        }

    }


    /**
     * Passes the query mode and key through the Bundle that onCreateLoader reads. The same loader
     * id is used for every query, so a later call restarts the loader with new arguments.
     */
    private void getImoveis(int modeQuery, String key){

        Bundle queryParams = new Bundle();

        queryParams.putInt(LOADER_ARG_KEY_GET_BY_MODE, modeQuery);
        queryParams.putString(LOADER_ARG_KEY_GET_KEY, key);

        // The LoaderManager belongs to the main activity kept by MainController, so an activity
        // must be held there when this runs.
        LoaderManager loaderManager = LoaderManager.getInstance(MainController.getInstance().getMainActivity());
        Loader<ArrayList<Imovel>> loaderImoveis = loaderManager.getLoader(IMOVEIS_GETTER_LOADER_ID);

        //Loader Principal não iniciado
        if (loaderImoveis == null) {
            loaderManager.initLoader(IMOVEIS_GETTER_LOADER_ID, queryParams, this).forceLoad();
        } else {
            loaderManager.restartLoader(IMOVEIS_GETTER_LOADER_ID, queryParams, this).forceLoad();
        }

    }

    @Override
    public Loader<ArrayList<Imovel>> onCreateLoader(int id, Bundle queryParams) {
        // Only the shared loader id gets an ImoveisGetterLoader, built from the mode and key in
        // the Bundle; any other id gets null.
        if(id == IMOVEIS_GETTER_LOADER_ID){
            return new ImoveisGetterLoader(context, queryParams.getInt(LOADER_ARG_KEY_GET_BY_MODE), queryParams.getString(LOADER_ARG_KEY_GET_KEY));
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Imovel>> loader, ArrayList<Imovel> data) {

    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Imovel>> loader) {

    }
}
