/*
 * Keeps a single in-memory registry of Vinculo objects, grouped by their documento string, with at
 * most one marked as the active one, and stores it as a serialized map in the app's internal files
 * directory. The singleton reads that file when it is first created. The add and remove methods
 * change only the map in memory, and commitVinculosUpt writes the map back on a background thread
 * before reporting to a handler. The two populated methods fetch Imovel data through
 * ImoveisGetterManager for vinculos that lack it, compare the CPF or CNPJ with the stored
 * documento, mark mismatches invalid, choose a new active vinculo and commit, replying through
 * Bundles sent to MyHandler callbacks. Only the add, remove and save methods are synchronized, and
 * they share the vinculos map and vinculoAtivo with handler callbacks.
 */
package br.com.nortenex.caemarcm.models;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.MainController;
import br.com.nortenex.caemarcm.entities.ImoveisQueryType;
import br.com.nortenex.caemarcm.entities.Imovel;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.entities.Vinculo;
import br.com.nortenex.caemarcm.utils.FirebaseTokenUpdater;
import br.com.nortenex.caemarcm.utils.NortenexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton: the constructor is private and the only instance lives in uniqueInstance, created by
 * getInstance.
 */
public class VinculosManager {

    /**
     * Name of the file under getFilesDir() that holds the serialized map; saveVinculos also writes
     * a sibling file with ".tmp" appended to this name.
     */
    public static final String FILE_VINCULOS = "vinculos.obj";
    private static final String LOADER_ARG_KEY_FIREBASE_MATRICULA = "LOADER_ARG_KEY_FIREBASE_MATRICULA";
    /**
     * Created lazily by getInstance with no locking; it holds the map for the life of the process.
     */
    private static VinculosManager uniqueInstance;

    /**
     * Overwritten on every getInstance call, so the most recent caller's context is used for
     * resources, file paths and server queries.
     */
    private Context appContext;
    /**
     * Set only to an element taken from the map (by loadVinculos, setVinculoAtivo or the populated
     * methods), or null when nothing is active.
     */
    private Vinculo vinculoAtivo = null;
    /**
     * Keyed by documento; each list holds the vinculos registered with that document, and
     * duplicates are detected with compareTo. loadVinculos assigns a map on both its normal path
     * and its failure path.
     */
    private HashMap<String, ArrayList<Vinculo>> vinculos;


    /**
     * ***************** GETTERS E SETTERS ****************
     */

    public Vinculo getVinculoAtivo() {
        return vinculoAtivo;
    }

    /**
     * Returns the live map, so a caller that changes it changes the manager's state;
     * saveVinculos(true) later swaps in a new map object.
     */
    public HashMap<String, ArrayList<Vinculo>> getVinculos() {
        return vinculos;
    }
    /**
     * Flattens every list into one new list, in the map's unspecified HashMap order; the Vinculo
     * objects themselves are shared with the map, not copied.
     */
    public List<Vinculo> getVinculosAsList() {
        if (vinculos == null) {
            return null;
        }
        Collection<ArrayList<Vinculo>> vcv = vinculos.values();
        if (vcv == null) {
            return null;
        }
        List<Vinculo> vs = new ArrayList<>();
        for (ArrayList<Vinculo> vl : vcv) {
            vs.addAll(vl);
        }

        return vs;
    }

    /**
     * Counts vinculos, not documentos: two keys holding lists of 2 and 1 give 3, while
     * vinculos.size() would give 2.
     */
    public int countVinculos() {
        int n = 0;
        for(String s : vinculos.keySet()) {
            n += vinculos.get(s).size();
        }
        return n;
    }

    /**
     * ***************** GETTERS ****************
     */

    public static VinculosManager getInstance(Context appContext) {
        // A later call returns the existing instance but swaps in the new context; only the first
        // call builds the instance, which reads the file on the calling thread.
        if(uniqueInstance != null) {
            uniqueInstance.appContext = appContext;
            return uniqueInstance;
        }
        return uniqueInstance = new VinculosManager(appContext);
    }

    /**
     * Replies through the handlers in one of three ways: an error when nothing is active, the
     * cached vinculo when it already has an Imovel, or a server lookup by matricula followed by
     * document validation.
     */
    public void getVinculoAtivoPopulated(final ArrayList<MyHandler> handlers) {
        Bundle data = new Bundle();

        if(vinculoAtivo == null) {
            // Se não ha vinculo ativo... Sad face.
            data.putString("BUNDLE_KEY_ERROR_MESSAGE",
                    "Sem Vinculo Ativo");

            // No server call is made; the message string goes under BUNDLE_KEY_ERROR_MESSAGE.
            NortenexUtils.fireHandlers(handlers, ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND, data);

        } else if(vinculoAtivo.getImovel() != null) {
            // se existe vinculo ativo... e ele possuir o imóvel, entao eu poso ir no local mesmo,
            // pois os dados já estão aqui.
            data.putSerializable("BUNDLE_VINCULO_ATIVO",vinculoAtivo);

            // Already populated, so it replies at once without contacting the server or checking
            // the document again.
            NortenexUtils.fireHandlers(handlers, ResourceManagerStatusTypes.WHAT_OPERATION_OK,data);

        } else {
            // verifica se o vinculo está populado. Se nao tiver, vai na base de dados do CAE e procura o usuário relacionado à matricula
            new ImoveisGetterManager(appContext).getImoveis(new ImoveisQueryType(3, String.valueOf(vinculoAtivo.getMatricula())), new MyHandler(false) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // WHAT_OPERATION_OK and WHAT_GETTING_DONE are both treated as success.
                    if (msg.what == ResourceManagerStatusTypes.WHAT_OPERATION_OK || msg.what == ResourceManagerStatusTypes.WHAT_GETTING_DONE) {
                        Bundle data = msg.getData();
                        // Only the first Imovel of the returned list is used for the active
                        // vinculo.
                        ArrayList<Imovel> imoveis = (ArrayList<Imovel>) data.getSerializable("BUNDLE_KEY_IMOVEIS_ARRAY_FROM_SERVER");
                        Imovel imovel = imoveis.get(0);
                        // The Imovel is attached before validation, so a rejected vinculo still
                        // carries it when it is copied into oldAtivo below.
                        vinculoAtivo.setImovel(imovel);
                        // se for cpf, verifica se os cpf's conferem. Se nao conferirem, o usuário vai ter que reinserir o documento e vincular novamente.
                        if (vinculoAtivo.getDocType() == Vinculo.CPF
                                && !String.valueOf(vinculoAtivo.getDocumento()).equals(imovel.getCpf())) {
                            // A CPF vinculo whose documento, as a string, differs from the
                            // Imovel's CPF becomes invalid and unselected; UNDEFINED document
                            // types are never checked here.
                            vinculoAtivo.setValidYet(false);
                            vinculoAtivo.setSelected(false);
                        } else if (vinculoAtivo.getDocType() == Vinculo.CNPJ &&
                                !String.valueOf(vinculoAtivo.getDocumento()).equals(imovel.getCnpj())) {
                            vinculoAtivo.setValidYet(false);
                            vinculoAtivo.setSelected(false);
                        }

                        // This reads the flag as it now stands, so a vinculo already marked
                        // invalid earlier is rejected even when its document matches.
                        if (!vinculoAtivo.isValidYet()) {
                            // The copy is taken before vinculoAtivo is cleared, so the reply can
                            // still describe the rejected vinculo.
                            final Vinculo oldAtivo = new Vinculo(vinculoAtivo);
                            // se o usuario nao for válido, vamos ter que tirar dos vinculos e selecionar outro
                            vinculoAtivo = null;

                            // se existirem mais vinculos cadastrados, selecionar o primeiro que for valido e retornar.
                            if (vinculos.size() > 0) {
                                // Picks the first valid vinculo in HashMap order; the old active
                                // one is skipped because it is the same map object and was just
                                // marked invalid.
                                for (String doc : vinculos.keySet()) {
                                    for (Vinculo vi : vinculos.get(doc)) {
                                        if (vi != null && vi.isValidYet()) {
                                            vinculoAtivo = vi;
                                            vinculoAtivo.setSelected(true);
                                            break;
                                        }
                                    }
                                    // The inner break only leaves one list, so this flag stops the
                                    // scan over the remaining documentos.
                                    if(vinculoAtivo != null) {
                                        break;
                                    }
                                }
                            }

                            // as alteraçoes feitas no vinculo ativo tem que ser aplicadas no manager.. tipo... fazer o commit.
                            commitVinculosUpt(new MyHandler(false) {
                                @Override
                                public void handleMessage(Message msg) {
                                    // The save ran with onlyValids true, so the rejected vinculo
                                    // is already gone from the map and file. The reply reuses the
                                    // server message's Bundle, adding the old vinculo and the new
                                    // one, which is null when no valid vinculo remains.
                                    if(msg.what == ResourceManagerStatusTypes.WHAT_OPERATION_OK || msg.what == ResourceManagerStatusTypes.WHAT_GETTING_DONE) {
                                        data.putSerializable("BUNDLE_INVALID_VINCULO_ATIVO", oldAtivo);
                                        data.putSerializable("BUNDLE_NOVO_VINCULO_ATIVO", vinculoAtivo);

                                        // A successful save is still reported as
                                        // WHAT_ERROR_RESOURCE_NOT_FOUND, so callers tell this case
                                        // apart by the BUNDLE_INVALID_VINCULO_ATIVO key.
                                        NortenexUtils.fireHandlers(handlers, ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND, data);
                                    } else {
                                        // A failed save passes on the save's own status and error
                                        // message instead.
                                        NortenexUtils.fireHandlers(handlers, msg.what,
                                                msg.getData());
                                    }
                                }
                            },true);
                        } else {
                            // se for valido, beleza... coloca no bundle e devolve.
                            data.putSerializable("BUNDLE_VINCULO_ATIVO",vinculoAtivo);
                            // msg.what is passed on unchanged, so callers may receive
                            // WHAT_GETTING_DONE rather than WHAT_OPERATION_OK.
                            NortenexUtils.fireHandlers(handlers, msg.what,data);
                        }
                    } else {
                        vinculoAtivo.setImovel(null);
                        // A server failure is passed on with its own status code and Bundle.
                        NortenexUtils.fireHandlers(handlers, msg.what,msg.getData());
                    }
                }
            }
          );
        }
    }

    /**
     * Replies to a single handler. The map is sent under BUNDLE_VINCULOS_POPULATED, and any
     * vinculos found invalid go under BUNDLE_VINCULOS_INVALID.
     */
    public void getAllVinculosPopulated(final MyHandler handler) {
        Bundle data = new Bundle();
        // se nao tiver nada na lista de vinculos, eh pq n tem vinculo... entende...
        if (vinculos == null || vinculos.size() == 0) {
            data.putString("BUNDLE_KEY_ERROR_MESSAGE",
                    "Sem Vinculos Ativos");

            NortenexUtils.fireHandler(handler, ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND, data);
            return;
        }
        // A map whose keys all hold null or empty lists counts as having no vinculos.
        boolean noVins = true;
        // se a lista de vinculos tiver alguma coisa, mas todas as keys forem vazias, dá na mesma: NenHUm VINcuLO 8)
        for (String doc : vinculos.keySet()) {
            if (vinculos.get(doc) != null && vinculos.get(doc).size() > 0) {
                noVins = false;
                break;
            }
        }
        if (noVins) {
            data.putString("BUNDLE_KEY_ERROR_MESSAGE",
                    "Sem Vinculos Ativos");
            NortenexUtils.fireHandler(handler, ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND, data);
        } else {
            // Builds one "ids=" parameter per vinculo without an Imovel: matriculas 10 and 20 give
            // "ids=10&ids=20&", and the trailing "&" is cut off when the query is built.
            String idsUrlAppended = "";
            for (String doc : vinculos.keySet()) {
                for (Vinculo vi : vinculos.get(doc)) {
                    if (vi.getImovel() == null) {
                        idsUrlAppended += "ids=" + vi.getMatricula() + "&";
                    }
                }
            }
            // Every vinculo is already populated, so it replies OK with no request and no new
            // document check.
            if (idsUrlAppended == null || idsUrlAppended.trim().equals("")) {
                data.putSerializable("BUNDLE_VINCULOS_POPULATED", vinculos);
                NortenexUtils.fireHandler(handler, ResourceManagerStatusTypes.WHAT_OPERATION_OK, data);
                return;
            }
            // vamo colocar parâmetros. Tipo... Vamo pedir os dados dos imoveis atreladas ats matriculas dos vinculos, pra poder fazer as validacoes de CPF/CNPJ
            new ImoveisGetterManager(appContext).getImoveis(new ImoveisQueryType(4, idsUrlAppended.substring(0, idsUrlAppended.length() - 1)), new MyHandler(false) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // Declared final so the commit callback can add its results to this
                            // same server Bundle.
                            final Bundle data = msg.getData();
                            if (msg.what == ResourceManagerStatusTypes.WHAT_OPERATION_OK || msg.what == ResourceManagerStatusTypes.WHAT_GETTING_DONE) {
                                ArrayList<Imovel> imoveis = (ArrayList<Imovel>) data.getSerializable("BUNDLE_KEY_IMOVEIS_ARRAY_FROM_SERVER");
                                ArrayList<Vinculo> vinsInvalid = new ArrayList<>();
                                // For each returned Imovel, only the first vinculo with the same
                                // matricula across the whole map receives it and is validated; the
                                // labeled continue then moves on to the next Imovel.
                                lp1:
                                for (Imovel imovel : imoveis) {
                                    boolean hasvin = false;
                                    for (String doc : vinculos.keySet()) {
                                        for (Vinculo vi : vinculos.get(doc)) {
                                            if (vi.getMatricula() == imovel.getMatricula()) {
                                                hasvin = true;
                                                vi.setImovel(imovel);
                                                // Vinculos of UNDEFINED type receive the Imovel but
                                                // are never marked invalid.
                                                if (vi.getDocType() == Vinculo.CPF) {
                                                    if (!vi.getDocumento().equals(imovel.getCpf())) {
                                                        vi.setValidYet(false);
                                                        vinsInvalid.add(vi);
                                                    }
                                                } else if (vi.getDocType() == Vinculo.CNPJ) {
                                                    if (!vi.getDocumento().equals(imovel.getCnpj())) {
                                                        vi.setValidYet(false);
                                                        vinsInvalid.add(vi);
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        // Once a match is found, the remaining documentos are not
                                        // searched for this Imovel.
                                        if (hasvin) {
                                            continue lp1;
                                        }
                                    }
                                }
                                // An active vinculo found invalid leaves its place to the first
                                // valid one, as in getVinculoAtivoPopulated.
                                if (vinculoAtivo != null && !vinculoAtivo.isValidYet()) {
                                    // The old one is unselected first, so the persisted data keeps
                                    // a single selected vinculo for loadVinculos to find.
                                    vinculoAtivo.setSelected(false);
                                    vinculoAtivo = null;
                                    // Labeled so the first valid vinculo ends both loops;
                                    // vinculoAtivo stays null if none is valid.
                                    lp2:
                                    for (String doc : vinculos.keySet()) {
                                        for (Vinculo vi : vinculos.get(doc)) {
                                            if (vi.isValidYet()) {
                                                vinculoAtivo = vi;
                                                vi.setSelected(true);
                                                break lp2;
                                            }
                                        }
                                    }
                                }
                                // A save happens only when vinculos were newly found invalid;
                                // otherwise a selection change made just above stays in memory
                                // only.
                                if (vinsInvalid.size() > 0) {
                                    commitVinculosUpt(new MyHandler(false) {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            if (msg.what == ResourceManagerStatusTypes.WHAT_OPERATION_OK || msg.what == ResourceManagerStatusTypes.WHAT_GETTING_DONE) {
                                                // This reads the field after the save, so it is the
                                                // pruned map without the invalid vinculos.
                                                data.putSerializable("BUNDLE_VINCULOS_POPULATED", vinculos);
                                                data.putSerializable("BUNDLE_VINCULOS_INVALID", vinsInvalid);
                                                NortenexUtils.fireHandler(handler, msg.what, data);
                                            } else {
                                                NortenexUtils.fireHandler(handler, msg.what,
                                                        msg.getData());
                                            }
                                        }
                                    }, true);
                                } else {
                                    data.putSerializable("BUNDLE_VINCULOS_POPULATED", vinculos);
                                    // Carries the server's status code, which may be
                                    // WHAT_GETTING_DONE.
                                    NortenexUtils.fireHandler(handler, msg.what, data);
                                }
                            } else {
                                NortenexUtils.fireHandler(handler, msg.what, data);
                            }
                        }
                    }
                   );
        }
    }

    /**
     * ***************** SETTERS ****************
     */

    public boolean setVinculoAtivo(Vinculo vinculoAtivo) {
        // Finds the stored vinculo with the same documento whose compareTo returns 0 and makes
        // that stored instance active, not the argument. It returns false when there is no match
        // and saves nothing, so callers must commit for the choice to persist.
        if (vinculos.containsKey(vinculoAtivo.getDocumento())) {
            ArrayList<Vinculo> vs = vinculos.get(vinculoAtivo.getDocumento());
            for (Vinculo vi : vs) {
                if (vi.compareTo(vinculoAtivo) == 0) {
                    if (this.vinculoAtivo != null) {
                        // Choosing the already active vinculo changes nothing but still returns
                        // true.
                        if (this.vinculoAtivo.equals(vi)) {
                            return true;
                        }
                        // The previous active vinculo is unselected so that at most one vinculo
                        // carries the selected flag.
                        this.vinculoAtivo.setSelected(false);
                        this.vinculoAtivo = vi;
                        vi.setSelected(true);
                    } else {
                        vi.setSelected(true);
                        this.vinculoAtivo = vi;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * ***************** CONSTRUTORES ****************
     */
    private VinculosManager(Context appContext) {
        this.appContext = appContext;
        // Reads the file synchronously during construction, so the first getInstance call does
        // file I/O on its caller's thread.
        loadVinculos();
    }

    /**
     * ****************** MÉTODOS *****************
     */

    public synchronized void addVinculoLazy(Vinculo vinculo) {
        // adiciona elemento ao hashmap, sem pensar muito

        // primeiro: definir o tipo de documento.
        if (vinculo.getDocumento().length() == appContext.getResources().getInteger(R.integer.cpf_lenght)) {
            // se tiver o tamanho padrão do cpf.. vamo considerar que o usuário está cadastrando com cpf
            vinculo.setDocType(Vinculo.CPF);
        } else if (vinculo.getDocumento().length() == appContext.getResources().getInteger(R.integer.cnpj_lenght)) {
            // considerar que ali era cnpj
            vinculo.setDocType(Vinculo.CNPJ);
        } else {
            // Any length other than the CPF or CNPJ lengths from resources gives UNDEFINED; the
            // type is set even on a duplicate that is then dropped.
            vinculo.setDocType(Vinculo.UNDEFINED);
        }

        //segundo; inserir se ainda não estiver inserido.
        if (vinculos.containsKey(vinculo.getDocumento())) {
            // The change stays in memory until commitVinculosUpt writes it.
            ArrayList<Vinculo> vins = vinculos.get(vinculo.getDocumento());
            // se ja tinha ali, nao insere de novo.
            for (Vinculo vi : vins) {
                // On a duplicate by compareTo, the existing vinculo is kept and the argument is
                // ignored.
                if (vi.compareTo(vinculo) == 0) {
                    return;
                }
            }
            vins.add(vinculo);
            // The list was changed in place, so this stores the same list reference under the same
            // key again.
            vinculos.put(vinculo.getDocumento(), vins);
        } else {
            ArrayList<Vinculo> vinculoArrayList = new ArrayList<>();
            vinculoArrayList.add(vinculo);
            vinculos.put(vinculo.getDocumento(), vinculoArrayList);
        }
    }

    /**
     * Removes the first vinculo that compareTo matches and unsubscribes its Imovel right away, but
     * the file is only updated on the next commit.
     */
    public synchronized void removeVinculoLazy(Vinculo vinculo) {
        if(vinculos.containsKey(vinculo.getDocumento())) {
            ArrayList<Vinculo> vins = vinculos.get(vinculo.getDocumento());
            for(int i = 0;i<vins.size();i++) {
                if(vins.get(i).compareTo(vinculo) == 0) {
                    Vinculo vi = vins.remove(i);
                    MainController.unSubscribeImovelToRelevantTopics(vi.getImovel());
                    break;
                }
            }
            // The key is dropped once its list empties, so no empty lists remain behind this path.
            if(vins.size() == 0) {
                vins = vinculos.remove(vinculo.getDocumento());
            } else {
                vinculos.put(vinculo.getDocumento(), vins);
            }
        }
        // The active vinculo is cleared by equals, not compareTo, and this check runs even when
        // nothing was removed from the map.
        if(vinculo.equals(vinculoAtivo)) {
            vinculoAtivo = null;
        }
    }

    /**
     * Runs saveVinculos off the main thread, and AsyncTask runs onPostExecute back on the main
     * thread. Only an IOException is caught and turned into WHAT_ERROR_GENERIC_ERROR; success
     * sends WHAT_OPERATION_OK with an empty Bundle, and h may be null.
     */
    public void commitVinculosUpt(final MyHandler h, final boolean onlyValids) {
        //asynctask pra fazer esse salvamento de forma segura, sem travar a interface.
        new AsyncTask<Object, Void, Exception>() {
            @Override
            protected Exception doInBackground(Object... objects) {
                try {
                    saveVinculos(onlyValids);
                } catch (IOException e) {
                    return e;
                }
                return null;
            }
            @Override
            protected void onPostExecute(Exception e) {
                // The token update runs after every save attempt, whether it succeeded or failed.
                FirebaseTokenUpdater.getInstance(appContext).updateTokens();

                if(h != null) {
                    Bundle data = new Bundle();

                    if(e != null) {
                        data.putString("BUNDLE_KEY_ERROR_MESSAGE", e.getLocalizedMessage());
                        NortenexUtils.fireHandler(h, ResourceManagerStatusTypes.WHAT_ERROR_GENERIC_ERROR, data);
                    } else {
                        NortenexUtils.fireHandler(h, ResourceManagerStatusTypes.WHAT_OPERATION_OK, data);
                    }
                }
            }
        }.execute();
    }

    /**
     * ****************** I/O OPERATIONS *****************
     */

    private void loadVinculos() {
        // puxa os vinculos do arquivo salvo em memória interna.

        File vinculosFile = new File(appContext.getApplicationContext().getFilesDir(), FILE_VINCULOS);
        FileInputStream fis = null;
        try {
            if (vinculosFile.exists()) {
                fis = new FileInputStream(vinculosFile);
                ObjectInputStream ois = new ObjectInputStream(fis);

                // Replaces the whole map with the stored one; vinculoAtivo then points into this
                // new map.
                vinculos = (HashMap<String, ArrayList<Vinculo>>) ois.readObject();
                // The first selected vinculo in HashMap order becomes active; any others that
                // still carry the flag stay selected but are not active.
                boolean set = false;
                for (String doc : vinculos.keySet()) {
                    for (Vinculo b : vinculos.get(doc)) {
                        //se tiver uma matricula que tenha sido definida como ativa, ok.
                        if (b.isSelected()) {
                            vinculoAtivo = b;
                            set = true;
                            break;
                        }
                    }
                    if (set) {
                        break;
                    }
                }
                // The ObjectInputStream is closed only on success; the finally block closes fis on
                // every path.
                ois.close();
            } else {
                vinculos = new HashMap<>();
            }

        } catch (IOException | ClassNotFoundException e) {
            // An unreadable file is deleted and the manager starts with an empty map, so every
            // stored vinculo is lost.
            if (vinculosFile.exists()) {
                vinculosFile.delete();
            }
            vinculos = new HashMap<>();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
        }
    }

    /**
     * Synchronized together with add and remove, so those cannot change the map while it is
     * filtered and written.
     */
    private synchronized void saveVinculos(boolean onlyValids) throws IOException {
        // With onlyValids set, the map is rebuilt from valid vinculos only, and documentos left
        // with none are dropped. This happens in memory before the file is written, so a failed
        // write still leaves the pruned map.
        if (onlyValids) {
            HashMap<String, ArrayList<Vinculo>> accepteds = new HashMap<>();
            for (String doc : vinculos.keySet()) {
                ArrayList<Vinculo> vs = vinculos.get(doc);
                ArrayList<Vinculo> valids = new ArrayList<>();
                for (Vinculo vi : vs) {
                    if (vi.isValidYet()) {
                        valids.add(vi);
                    } else {
                        // como não eh mais considerado vinculo, nao eh pra estar inscrito em relevantes.
                        MainController.unSubscribeImovelToRelevantTopics(vi.getImovel());
                    }
                }
                if (valids.size() > 0) {
                    accepteds.put(doc, valids);
                }
            }
            // A new map object replaces the old one, so a reference obtained earlier from
            // getVinculos no longer reflects the manager.
            vinculos = accepteds;
        }
        File vinculosFile = new File(appContext.getApplicationContext().getFilesDir(), FILE_VINCULOS);
        // The current map is written whole to a temporary file, which then replaces the old file,
        // so a failed write leaves the old file as it was.
        File tmpFile = new File(vinculosFile.getPath() + ".tmp");

        FileOutputStream fos = new FileOutputStream(tmpFile);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(vinculos);
            oos.close();
        } finally {
            fos.close();
        }
        // renameTo returns false on failure, which is turned into an IOException; the temporary
        // file is left in place.
        if (!tmpFile.renameTo(vinculosFile)) {
            throw new IOException("Não foi possível salvar " + FILE_VINCULOS);
        }

        // After each save, every remaining vinculo's Imovel is subscribed again, including
        // whatever getImovel returns for vinculos that are not yet populated.
        for (String doc : vinculos.keySet()) {
            for (Vinculo vi : vinculos.get(doc)) {
                MainController.subscribeImovelToRelevantTopics(vi.getImovel());
            }
        }
    }

}
