/*
 * A single shared controller sits between MainActivity and VinculosManager. It routes
 * runtime-permission and activity results to handlers that callers register in advance. It also
 * switches the activity's views and changes the active vinculo, and it loads the active vinculo's
 * data with a delayed retry when that fails. From that data it subscribes Firebase messaging
 * topics for the imovel, and it shows first-run help through shared preferences. init must run
 * before any instance method, because it sets mainActivity, appContext and the two waiting-handler
 * maps. Registered handlers are removed from those maps when their result is delivered, so each
 * registration fires at most once.
 */
package br.com.nortenex.caemarcm.controllers;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;

import br.com.nortenex.caemarcm.MainActivity;
import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.Imovel;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.entities.Vinculo;
import br.com.nortenex.caemarcm.loaders.events.AppEvent;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;
import br.com.nortenex.caemarcm.models.VinculosManager;
import br.com.nortenex.caemarcm.utils.NortenexUtils;
import br.com.nortenex.caemarcm.utils.GenericMessageHandler;

import com.google.android.gms.common.AccountPicker;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import uk.co.deanwild.materialshowcaseview.shape.CircleShape;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

public class MainController {

    public static final int USER_INTERACTION_IMPORT_VINCULO = 1;
    public static final int USER_INTERACTION_OPENED_APP = 2;
    public static final int NO_HELP_NEEDED = -1;

    /**
     * Request code for the batch request in requestPendingPermissions; it differs from the
     * per-permission codes 0 to 5, though delivery matches by permission name rather than by code.
     */
    public static final int ALL_PENDING_PERMISSIONS = 99;
    /**
     * These values double as startActivityForResult request codes and as keys of
     * awaitingIntentsReturns; requestIntent returns false for any other value.
     */
    public static final int INTENT_ACTIVATE_LOCATION = 1;
    public static final int INTENT_TAKE_PICTURE = 2;
    public static final int INTENT_GET_ACCOUNTS = 3;
    public static final int INTENT_GET_PHOTO_GALLERY = 4;

    /**
     * Created lazily by getInstance; it holds no context until init is called.
     */
    private static MainController uniqueInstance = null;
    /**
     * Base step of the retry delay: the n-th consecutive failure waits n times this value, so the
     * third waits 6000 ms.
     */
    private static int MILLIS_FOR_EACH_TRY_TO_GET_VINCULO_ATIVO = 2000;

    private MainActivity mainActivity;
    private Context appContext;
    /**
     * Handlers waiting on a permission result, keyed by permission; deliverPermissionResults
     * removes an entry when it fires it.
     */
    private HashMap<PermissionsEnum, ArrayList<MyHandler>> awaitingPermissions;
    /**
     * Handlers waiting on an activity result, keyed by request code; deliverIntentsResults removes
     * an entry when it fires it.
     */
    private HashMap<Integer, ArrayList<MyHandler>> awaitingIntentsReturns;
    /**
     * Consecutive failed attempts to load the active vinculo; a success resets it to zero and a
     * failure multiplies the retry delay by it.
     */
    private int triesToGetVinculoAtivo = 0;

    /**
     * Each constant supplies its manifest permission string and a request code for
     * requestPermission.
     */
    public enum PermissionsEnum {

        LOCATION_PERMISSION(0) {
            @Override
            public String permissionName() {return Manifest.permission.ACCESS_FINE_LOCATION;}
        },
        CAMERA_PERMISSION(1) {
            @Override
            public String permissionName() {return Manifest.permission.CAMERA;}
        },
        WRITE_SD_PERMISSION(2) {
            @Override
            public String permissionName() {return Manifest.permission.WRITE_EXTERNAL_STORAGE;}
        },
        GET_ACCOUNTS_PERMISSION(3){
            @Override
            public String permissionName() {return Manifest.permission.GET_ACCOUNTS;}
        },
        READ_PHONE_STATE(4) {
            @Override
            public String permissionName() {return Manifest.permission.READ_PHONE_STATE;}
        },
        READ_EXTERNAL_STORAGE(5) {
            @Override
            public String permissionName() {return Manifest.permission.READ_EXTERNAL_STORAGE;}
        };


        private int code;

        PermissionsEnum(int code) {
            this.code = code;
        }

        public abstract String permissionName();

    }

    private MainController() {
        super();

    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized MainController getInstance() {

        if (uniqueInstance == null) {
            uniqueInstance = new MainController();
        }

        return uniqueInstance;

    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Replaces both waiting maps, which drops any handlers registered before this call. With no
     * active vinculo, the activity is told directly and the caller's handler is not invoked.
     * Otherwise the internal handler is placed ahead of the caller's in the list, and population
     * of every vinculo is also started without a handler.
     */
    public void init(MainActivity activity, MyHandler handler) {

        mainActivity = activity;
        appContext = activity.getApplicationContext();
        awaitingPermissions = new HashMap<>();
        awaitingIntentsReturns = new HashMap<>();

        if(VinculosManager.getInstance(appContext).getVinculoAtivo() == null){
            mainActivity.vinculoChanged(null, false);
        } else {
            ArrayList<MyHandler> handlers = new ArrayList<>();
            handlers.add(new HandlerForVinculoAtivoPopulated(false));
            handlers.add(handler);
            VinculosManager.getInstance(appContext).getVinculoAtivoPopulated(handlers);
            VinculosManager.getInstance(appContext).getAllVinculosPopulated(null);
        }
    }

    public void getVinculoAtivoPopulated(MyHandler handler) {
        ArrayList<MyHandler> handlers = new ArrayList<>();
        handlers.add(handler);
        VinculosManager.getInstance(appContext).getVinculoAtivoPopulated(handlers);
    }

    /**
     * All six enum constants return a non-null manifest string, so in practice the result comes
     * from checkSelfPermission against the activity.
     */
    public boolean hasPermission(PermissionsEnum t) {

        String permissionName = t.permissionName();
        if (permissionName == null) {
            return false;
        }

        return ActivityCompat.checkSelfPermission(mainActivity, permissionName)
                == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * This only records the handler and requests nothing. The request must come from
     * requestPermission or requestPendingPermissions. The same handler registered twice is fired
     * twice.
     */
    public void registerForPermissionCallBack(PermissionsEnum p, MyHandler handler) {

        ArrayList<MyHandler> handlers = awaitingPermissions.get(p);

        if (handlers == null) {
            handlers = new ArrayList<>();
            handlers.add(handler);
            awaitingPermissions.put(p, handlers);
        } else {
            handlers.add(handler);
        }

    }

    /**
     * Results come back through deliverPermissionResults, which matches them by permission name,
     * so the request code here does not pick the handlers.
     */
    public void requestPermission(PermissionsEnum p) {
        ActivityCompat.requestPermissions(mainActivity,
                new String[]{p.permissionName()},
                p.code);
    }

    /**
     * Asks for every permission that has a waiting handler in a single system dialog; it does
     * nothing when no handler waits. The handlers stay in the map until results are delivered.
     */
    public void requestPendingPermissions() {

        if (!awaitingPermissions.isEmpty()) {
            ArrayList<String> permissionNames = new ArrayList<>();
            String[] requestList;

            for (PermissionsEnum p : awaitingPermissions.keySet()) {
                permissionNames.add(p.permissionName());
            }

            requestList = new String[permissionNames.size()];
            requestList = permissionNames.toArray(requestList);

            ActivityCompat.requestPermissions(mainActivity, requestList, ALL_PENDING_PERMISSIONS);

        }

    }

    /**
     * requestCode is not used. Each returned permission name is matched to its enum constant, and
     * that constant's handlers are removed and fired once. For example, permissions [CAMERA,
     * ACCESS_FINE_LOCATION] with grants [GRANTED, DENIED] give camera handlers ACCEPTED and
     * location handlers DENIED. Names without waiting handlers are skipped.
     */
    public void deliverPermissionResults(int requestCode, String[] permissions, int[] grantResults) {

        for (int i = 0; i < permissions.length; i++) {
            for (PermissionsEnum p : PermissionsEnum.values()) {
                if (permissions[i].equals(p.permissionName())) {
                    ArrayList<MyHandler> handlers = awaitingPermissions.remove(p);
                    if (handlers != null && handlers.size() > 0) {

                        // status: 0 = no result, 1 = denied, 2 = granted
                        Bundle b = new Bundle();
                        // An empty grantResults array marks an interrupted request, so every
                        // matched handler receives the cancelled status.
                        if (grantResults.length == 0) {
                            b.putInt("BUNDLE_PERMISSION_REQUEST_RETURN_STATUS", ResourceManagerStatusTypes.PERMISSION_REQUEST_CANCELLED);
                        } else {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                b.putInt("BUNDLE_PERMISSION_REQUEST_RETURN_STATUS", ResourceManagerStatusTypes.PERMISSION_REQUEST_ACCEPTED);
                            } else {
                                b.putInt("BUNDLE_PERMISSION_REQUEST_RETURN_STATUS", ResourceManagerStatusTypes.PERMISSION_REQUEST_DENIED);
                            }
                        }

                        // Every outcome is sent with WHAT_OPERATION_OK, so handlers must read the
                        // status from the bundle rather than from msg.what.
                        NortenexUtils.fireHandlers(handlers, ResourceManagerStatusTypes.WHAT_OPERATION_OK, b);
                    }
                }
            }
        }
    }

    /**
     * Same pattern as registerForPermissionCallBack, keyed by the request code that requestIntent
     * later passes to startActivityForResult.
     */
    public void registerIntentReturns(int intentCode, MyHandler handler) {

        ArrayList<MyHandler> handlers = awaitingIntentsReturns.get(intentCode);

        if (handlers == null) {
            handlers = new ArrayList<>();
            handlers.add(handler);
            awaitingIntentsReturns.put(intentCode, handlers);
        } else {
            handlers.add(handler);
        }

    }

    /**
     * Starts a view of the given URI in a fresh task, with no result expected.
     */
    public void startActionIntent(String intentString){
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(intentString));
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainActivity.startActivity(it);
    }

    public boolean requestIntent(int type) {
        return requestIntent(type, null, null, null);
    }

    /**
     * Builds the intent for the type, copies the bundle extras and the optional parcelable extra,
     * then launches it only if an exported activity resolves. On false, any handler registered for
     * that code stays in awaitingIntentsReturns until a result with the same code arrives.
     */
    public boolean requestIntent(int type, Bundle b, String extraKey, Parcelable extraObj) {

        Intent intent;

        if (type == INTENT_ACTIVATE_LOCATION) {
            intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } else if (type == INTENT_TAKE_PICTURE) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else if (type == INTENT_GET_ACCOUNTS) {
            // Account chooser built with no filters or preselected account; its result carries the
            // chosen account name under AccountManager.KEY_ACCOUNT_NAME.
            intent = AccountPicker.newChooseAccountIntent(null, null, null, false,
                    null, null, null, null);
        } else if(type == INTENT_GET_PHOTO_GALLERY){
            intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            return false;
        }

        if (b != null) {
            intent.putExtras(b);
        }

        if (extraKey != null && extraObj != null) {
            intent.putExtra(extraKey, extraObj);
        }

        // resolveActivityInfo returns null when no activity handles the intent; the exported check
        // keeps non-exported activities of other apps from being launched.
        ActivityInfo info = intent.resolveActivityInfo(mainActivity.getPackageManager(), intent.getFlags());

        if(info != null && info.exported) {
            mainActivity.startActivityForResult(intent, type);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Removes and fires the handlers registered under requestCode. The bundle carries the raw
     * result code (Activity.RESULT_OK is -1, RESULT_CANCELED is 0) and the returned intent, which
     * may be null. Without registered handlers the result is dropped.
     */
    public void deliverIntentsResults(int requestCode, int resultCode, Intent data) {

        ArrayList<MyHandler> handlers = awaitingIntentsReturns.remove(requestCode);

        if (handlers != null && handlers.size() > 0) {

            Bundle b = new Bundle();
            b.putInt("BUNDLE_INTENT_REQUEST_RETURN_STATUS", resultCode);
            b.putParcelable("BUNDLE_INTENT_REQUEST_RETURN_DATA", data);
            NortenexUtils.fireHandlers(handlers, ResourceManagerStatusTypes.WHAT_OPERATION_OK, b);

        }

    }

    /**
     * Calls the manager's lazy add; removeVinculo follows its lazy remove with commitVinculosUpt,
     * and this class exposes the same commit through commitVinculosUpt.
     */
    public void addVinculo(Vinculo v){
        VinculosManager.getInstance(appContext).addVinculoLazy(v);
    }

    public void commitVinculosUpt(MyHandler handler){
        VinculosManager.getInstance(appContext).commitVinculosUpt(handler, true);
    }

    /**
     * After the commit, the activity is told of the cleared vinculo if none is active any more;
     * only then does the caller's handler receive the same message. The handler must be non-null
     * because dispatchMessage is called on it.
     */
    public void removeVinculo(final Vinculo v,final MyHandler handler){

        VinculosManager.getInstance(appContext).removeVinculoLazy(v);
        MyHandler internalHandler = new MyHandler(false) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(VinculosManager.getInstance(appContext).getVinculoAtivo() == null){
                    mainActivity.vinculoChanged(null, false);
                }
                handler.dispatchMessage(msg);
            }
        };

        VinculosManager.getInstance(appContext).commitVinculosUpt(internalHandler, true);

    }

    public void getBackToMainView(boolean open){
        mainActivity.changeToIdleView();
        if(open){
            this.openDrawer();
        }
    }

    /**
     * Navigates only when appEventHappened returns false; in the true case that method has already
     * switched to the main view itself.
     */
    public void getBackToMainViewAndRegisterEvent(boolean open, AppEvent event){

        if(!appEventHappened(event)){
            getBackToMainView(open);
        }

    }

    public void goToAcompanharServicoView(boolean open){
        mainActivity.changeToAcompanharServicosView();
        if(open){
            this.openDrawer();
        }
    }

    public void goToAtualizarCadastroView(boolean open, Imovel imv, boolean docFocusIsCnpj, boolean redirImovelHadDocBefore){
        mainActivity.changeToAtualizarCadstroView(imv, docFocusIsCnpj, redirImovelHadDocBefore);
        if(open){
            this.openDrawer();
        }
    }

    public void goToFaturas(boolean open){
        mainActivity.changeToFaturas();
        if(open){
            this.openDrawer();
        }

    }

    public void goToVincular(boolean open){
        mainActivity.changeToVincular();
        if(open){
            this.openDrawer();
        }
    }

    public void goToWhatsApp(){
        mainActivity.goToWhatsApp();
    }

    public void goToEmail(){
        mainActivity.goToEmail();
    }

    /**
     * Compares by identity, not equals.
     */
    public boolean isAcvtiveGUIController(GUIController ctrl){
        return (ctrl == mainActivity.getCurrentUsedGUIController());
    }

    /**
     * The active vinculo is set, then committed. Only when the commit's handler runs is population
     * of the new active vinculo requested, with the caller's handler and the internal handler in
     * the same list.
     */
    public void setVinculoAtivoAndCommit(Vinculo v, MyHandler handler){

        ArrayList<MyHandler> handlers = new ArrayList<>();
        handlers.add(handler);
        handlers.add(new HandlerForVinculoAtivoPopulated(false));
        VinculosManager.getInstance(appContext).setVinculoAtivo(v);
        VinculosManager.getInstance(appContext).commitVinculosUpt(
                new GenericMessageHandler(false, mainActivity, new Runnable() {
                    @Override
                    public void run() {
                        VinculosManager.getInstance(appContext).getVinculoAtivoPopulated(handlers);
                    }
                }), true);

    }

    /**
     * Searches a snapshot of the vinculo list for the given matricula; the first match wins. If
     * none matches, it returns false and changes nothing. On a match it follows the same
     * commit-then-populate sequence as the overload above.
     */
    public boolean setVinculoAtivoAndCommit(int newVinculoAtivo, MyHandler handler){

        ArrayList<Vinculo> vinculos = new ArrayList<>(this.getVinculosAsList());
        Vinculo chosenOne = null;
        for(Vinculo v : vinculos){
            if(v.getMatricula() == newVinculoAtivo){
                chosenOne = v;
                break;
            }
        }

        if(chosenOne == null){
            return false;
        }

        ArrayList<MyHandler> handlers = new ArrayList<>();
        handlers.add(handler);
        handlers.add(new HandlerForVinculoAtivoPopulated(false));
        VinculosManager.getInstance(appContext).setVinculoAtivo(chosenOne);
        VinculosManager.getInstance(appContext).commitVinculosUpt(
                new GenericMessageHandler(false, mainActivity, new Runnable() {
                    @Override
                    public void run() {
                        VinculosManager.getInstance(appContext).getVinculoAtivoPopulated(handlers);
                    }
                }), true);

        return true;
    }

    /**
     * Subscribes the device to topics built from the imovel's localidade, municipio, categoria and
     * perfil. Each debt amount puts the device in one of three bands per debt kind. For example,
     * valorCaema 320 subscribes deb_ca_ate_500 and unsubscribes the other two, 750 selects
     * deb_ca_pos_500, and -1 selects sem_deb_caema. Exactly 0 matches no branch, so earlier band
     * subscriptions stay as they were.
     */
    public static void subscribeImovelToRelevantTopics(Imovel imv){

        if(imv != null){
            // An exception is logged and stops the remaining topic calls, but it does not reach
            // the caller.
            try {
                Log.d("subscribe", imv.toString());

                // A localidade of zero or below adds no topic.
                if(imv.getLocalidade() > 0) {
                    FirebaseMessaging.getInstance().subscribeToTopic("localidade_" + imv.getLocalidade());
                }

                // Null or blank text fields add no topic; the others are converted by
                // toFirebaseString before they become part of a topic name.
                if(imv.getMunicipio() != null && !imv.getMunicipio().trim().equals("")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("municipio_" +
                            NortenexUtils.toFirebaseString(imv.getMunicipio()));
                }

                if(imv.getCategoria() != null && !imv.getCategoria().trim().equals("")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("categoria_" +
                            NortenexUtils.toFirebaseString(imv.getCategoria()));
                }

                if(imv.getPerfil() != null && !imv.getPerfil().trim().equals("")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("perfil_" +
                            NortenexUtils.toFirebaseString(imv.getPerfil()));
                }

                if(imv.getValorCaema() < 0){
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("deb_ca_ate_500");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("deb_ca_pos_500");
                    FirebaseMessaging.getInstance().subscribeToTopic("sem_deb_caema");
                }

                if(imv.getValorCaema() > 0 && imv.getValorCaema() <= 500){
                    FirebaseMessaging.getInstance().subscribeToTopic("deb_ca_ate_500");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("deb_ca_pos_500");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("sem_deb_caema");
                }

                if(imv.getValorCaema() > 500){
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("deb_ca_ate_500");
                    FirebaseMessaging.getInstance().subscribeToTopic("deb_ca_pos_500");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("sem_deb_caema");
                }

                if(imv.getValorCobranca() < 0){
                    FirebaseMessaging.getInstance().subscribeToTopic("sem_deb_ex");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("deb_ex_ate_500");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("deb_ex_pos_500");
                }

                if(imv.getValorCobranca() > 0 && imv.getValorCobranca() <= 500){
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("sem_deb_ex");
                    FirebaseMessaging.getInstance().subscribeToTopic("deb_ex_ate_500");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("deb_ex_pos_500");
                }

                if(imv.getValorCobranca() > 500){
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("sem_deb_ex");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("deb_ex_ate_500");
                    FirebaseMessaging.getInstance().subscribeToTopic("deb_ex_pos_500");
                }


                Log.d("subscribe pass", imv.toString());
            } catch (Exception e) {
                Log.d("subscribe error", e.getMessage());
            }

        }
    }

    /**
     * Drops the four attribute topics, then all six debt-band topics whatever the current amounts.
     * Municipio and categoria topic names are formed here by trimming and removing spaces, perfil
     * by toFirebaseString. Nothing here catches exceptions.
     */
    public static void unSubscribeImovelToRelevantTopics(Imovel imv){
        if(imv != null){
            Log.d("unsubscribe", imv.toString());
            if(imv.getLocalidade() > 0) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("localidade_" +
                        imv.getLocalidade());
            }

            if(imv.getMunicipio() != null && !imv.getMunicipio().trim().equals("")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("municipio_" +
                        imv.getMunicipio().trim().replaceAll(" ", ""));
            }

            if(imv.getCategoria() != null && !imv.getCategoria().trim().equals("")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("categoria_" +
                        imv.getCategoria().trim().replaceAll(" ", ""));
            }

            if(imv.getPerfil() != null && !imv.getPerfil().trim().equals("")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("perfil_" +
                        NortenexUtils.toFirebaseString(imv.getPerfil()));
            }

            FirebaseMessaging.getInstance().unsubscribeFromTopic("sem_deb_ex");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("deb_ex_ate_500");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("deb_ex_pos_500");

            FirebaseMessaging.getInstance().unsubscribeFromTopic("deb_ca_ate_500");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("deb_ca_pos_500");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("sem_deb_caema");

            Log.d("unsubscribe pass", imv.toString());

        }
    }

    /**
     * May return null; init checks for that case before loading anything.
     */
    public Vinculo getVinculoAtivo(){return VinculosManager.getInstance(appContext)
            .getVinculoAtivo();}

    public void  getVinculosPopulated(MyHandler handler){
        VinculosManager.getInstance(appContext).getAllVinculosPopulated(handler);
    }

    /**
     * A vinculo counts as populated when its imovel is non-null; an empty list yields true.
     */
    public boolean isAllVinculosPopulated(){

        ArrayList<Vinculo> vinculos = new ArrayList<>(this.getVinculosAsList());

        for(Vinculo v : vinculos){
            if(v.getImovel() == null){
                return false;
            }
        }

        return true;

    }

    public HashMap<String, ArrayList<Vinculo>> getVinculos(){

        return VinculosManager.getInstance(appContext)
                .getVinculos();

    }

    public List<Vinculo> getVinculosAsList(){

        return VinculosManager.getInstance(appContext)
                .getVinculosAsList();

    }

    public void openDrawer(){
        this.mainActivity.openDrawer();
    }

    /**
     * With READ_PHONE_STATE granted, this fills the field from the device's line number, leaving
     * it unchanged when that number is null or empty. The early return happens only when READ_SMS,
     * READ_PHONE_NUMBERS and READ_PHONE_STATE are all denied. Without the permission it only
     * registers a handler that retries here after a grant; it makes no request of its own.
     */
    public void tryToPopulatePhoneNumber(Activity callActivity, TextView editable){

        if(this.hasPermission(PermissionsEnum.READ_PHONE_STATE)){

            TelephonyManager tMgr =(TelephonyManager) callActivity.getSystemService(Context.TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(callActivity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(callActivity, Manifest.permission.READ_PHONE_NUMBERS) !=
                    PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(callActivity, Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }

            String mPhoneNumber = tMgr.getLine1Number();

            if(mPhoneNumber != null && ! mPhoneNumber.isEmpty()){
                editable.setText(mPhoneNumber);
            }
        } else {
            this.registerForPermissionCallBack(PermissionsEnum.READ_PHONE_STATE,
                    new GetReadPhonePermissionRequestHandler(false, callActivity, editable));
        }
    }

    /**
     * The handler is registered before the chooser is launched, so it is already in the map when
     * the result arrives. Without permission, the handler chain registered instead launches the
     * chooser once the permission is accepted.
     */
    public void tryToPopulateEmail(Activity callActivity, TextView editable){

        if(this.hasPermission(PermissionsEnum.GET_ACCOUNTS_PERMISSION)){
            this.registerIntentReturns(MainController.INTENT_GET_ACCOUNTS,
                    new GetEmailsIntentHandler(false, editable));
            this.requestIntent(MainController.INTENT_GET_ACCOUNTS);
        } else {
            this.registerForPermissionCallBack(PermissionsEnum.GET_ACCOUNTS_PERMISSION,
                    new GetAccountsPermissionRequestHandler(false, editable));
        }
    }

    /**
     * Path is <app external pictures dir>/<directory from string resource>/<imageLabel>.jpg; label
     * "foto1", for example, ends in foto1.jpg. With createFile, missing directories are made and
     * an existing file is deleted so that an empty new file is created; it returns null if
     * creation fails. Without createFile it returns the path only, and the file may not exist.
     */
    public File getImageFilePathForPicture(String imageLabel, boolean createFile,
                                           Activity callActivity) {

        File storageDir = new File(callActivity.getApplicationContext()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                callActivity.getString(R.string.SOL_SERVICO_IMAGES_DIR));

        File imageFile = new File(storageDir.getAbsolutePath() + File.separatorChar + imageLabel + ".jpg");

        if (createFile) {

            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }

            if (imageFile.exists()) {
                imageFile.delete();
            }

            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                return null;
            }

        }

        return imageFile;
    }

    /**
     * Only an accepted status launches the account chooser; denied or cancelled results leave the
     * field untouched.
     */
    private class GetAccountsPermissionRequestHandler extends MyHandler{

        TextView editable;

        public GetAccountsPermissionRequestHandler(boolean persist, TextView editable){
            super(persist);
            this.editable = editable;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            if(b.getInt("BUNDLE_PERMISSION_REQUEST_RETURN_STATUS") == ResourceManagerStatusTypes.PERMISSION_REQUEST_ACCEPTED){
                MainController.this.registerIntentReturns(INTENT_GET_ACCOUNTS,
                        new GetEmailsIntentHandler(false, editable));
                requestIntent(INTENT_GET_ACCOUNTS);
            }
        }

    }

    /**
     * Acts only on RESULT_OK, reading the chosen account name from the returned intent; an empty
     * name leaves the field as it is.
     */
    private class GetEmailsIntentHandler extends MyHandler {

        TextView editable;

        public GetEmailsIntentHandler(boolean persist, TextView editable){
            super(persist);
            this.editable = editable;
        }

        @Override
        public void handleMessage(Message msg) {

            Bundle b = msg.getData();
            if (b.getInt("BUNDLE_INTENT_REQUEST_RETURN_STATUS") == Activity.RESULT_OK) {

                Intent data = b.getParcelable("BUNDLE_INTENT_REQUEST_RETURN_DATA");
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                if (accountName != null && !accountName.isEmpty()) {
                    editable.setText(accountName);
                }

            }
        }
    }

    /**
     * After a grant it calls tryToPopulatePhoneNumber again, which now takes the granted branch
     * and reads the number.
     */
    private class GetReadPhonePermissionRequestHandler extends MyHandler {

        Activity callActivity;
        TextView editable;

        public GetReadPhonePermissionRequestHandler(boolean persist, Activity callActivity,
                                                    TextView editable){
            super(persist);
            this.callActivity = callActivity;
            this.editable = editable;
        }

        @Override
        public void handleMessage(Message msg) {

            Bundle b = msg.getData();
            if (b.getInt("BUNDLE_PERMISSION_REQUEST_RETURN_STATUS") == ResourceManagerStatusTypes.PERMISSION_REQUEST_ACCEPTED) {
                MainController.this.tryToPopulatePhoneNumber(callActivity, editable);
            }
        }

    }

    /**
     * Reacts to the result of loading the active vinculo. On success it subscribes topics and
     * shows the vinculo. When the failure reports no invalid vinculo, it retries after a delay.
     * When it reports an invalid vinculo and a replacement, it tells the user and loads the
     * replacement. When there is an invalid vinculo and no replacement, it clears the view and
     * opens the drawer.
     */
    class HandlerForVinculoAtivoPopulated extends MyHandler{

        public HandlerForVinculoAtivoPopulated(boolean persist){
            super(persist);
        }

        @Override
        public void handleMessage(Message msg) {

            Bundle b = msg.getData();

            // Both success codes reset the retry counter before the activity is updated.
            if(msg.what == ResourceManagerStatusTypes.WHAT_OPERATION_OK || msg.what == ResourceManagerStatusTypes.WHAT_GETTING_DONE){

                triesToGetVinculoAtivo = 0;

                // only subscribe when the imovel of the active vinculo was obtained
                if(MainController.this.getVinculoAtivo().getImovel() != null) {
                    MainController.subscribeImovelToRelevantTopics(
                            MainController.this.getVinculoAtivo().getImovel());
                }
                // The vinculo shown comes from the bundle, not from the manager.
                mainActivity.vinculoChanged((Vinculo)b.getSerializable(
                        "BUNDLE_VINCULO_ATIVO"), false);
            } else {

                Vinculo invalidVinculoAtivo = (Vinculo)
                        b.getSerializable("BUNDLE_INVALID_VINCULO_ATIVO");
                final Vinculo newVinculoAtivo = (Vinculo)
                        b.getSerializable("BUNDLE_NOVO_VINCULO_ATIVO");

                // The counter grows before the delay is computed, so consecutive failures wait
                // 2000, 4000, 6000 ms and so on. Each retry uses a new handler of this class, so
                // retries go on until a success resets the counter.
                if(invalidVinculoAtivo == null){
                    triesToGetVinculoAtivo++;
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.vinculoChanged(null, true);

                            ArrayList<MyHandler> internalHandlers = new ArrayList<>();
                            internalHandlers.add(new HandlerForVinculoAtivoPopulated(false));
                            VinculosManager.getInstance(appContext).getVinculoAtivoPopulated(internalHandlers);
                        }
                    }, triesToGetVinculoAtivo * MILLIS_FOR_EACH_TRY_TO_GET_VINCULO_ATIVO);
                    // Runs at once, before the delayed retry: the activity shows the manager's
                    // current active vinculo until the retry clears it with vinculoChanged(null,
                    // true).
                    mainActivity.vinculoChanged(VinculosManager.getInstance(appContext).getVinculoAtivo(),
                            false);

                } else if(newVinculoAtivo != null){
                    NortenexUtils.showInfoModalDialogAndExecute(mainActivity, "Exclusão", "O imóvel vinculado," +
                            " matricula:" + invalidVinculoAtivo.getMatricula() + ", tem informações "
                            + "cadastrais divergentes da informada, por esse motivo foi excluido do seu " +
                            "disposito. O vinculo ativo foi" +
                            "modificado para o imóvel de matrícula " + newVinculoAtivo.getMatricula()
                            + ", que será sincronizado agora.",new Runnable() {
                        @Override
                        public void run() {

                            mainActivity.vinculoChanged(null, false);
                            ArrayList<MyHandler> internalHandlers = new ArrayList<>();
                            internalHandlers.add(new HandlerForVinculoAtivoPopulated(false));
                            VinculosManager.getInstance(appContext).getVinculoAtivoPopulated(internalHandlers);
                        }
                    });
                } else {
                    NortenexUtils.showInfoModalDialogAndExecute(mainActivity, "Exclusão", "O imóvel vinculado," +
                            " matricula:" + invalidVinculoAtivo.getMatricula() + ", tem informações "
                            + "cadastrais divergentes da informada, por esse motivo foi excluido do seu " +
                            "disposito. Por favor vincule outro imóvel.", new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.vinculoChanged(null, false);
                            mainActivity.openDrawer();
                        }
                    });
                }
            }
        }
    }

    public boolean isChangeViewTransitionRunning(){
        return mainActivity.isChangeViewTransitionRunning();
    }

    public Transition getChangeViewTransition(){
        return mainActivity.getChangeViewTransition();
    }

    /**
     * With no transition running, the runnable is posted to the calling thread's looper, so it
     * runs after the current call returns. Otherwise a listener posts it when the transition ends
     * and removes itself, so it fires once. Callers need a thread with a looper.
     */
    public void runAfterChangeViewTransitionEnds(final Runnable runnable){
        if(!mainActivity.isChangeViewTransitionRunning()){
            new Handler().post(runnable);
        } else {
            mainActivity.getChangeViewTransition().addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    new Handler().post(runnable);
                    transition.removeListener(this);
                }
            });
        }
    }

    /**
     * Shows first-time help for the event, using a date string in shared preferences as the
     * shown-before marker. It returns true only for a vinculo import whose help is shown now, and
     * in that case it has already gone back to the main view. All other cases, including unknown
     * event types, return false.
     */
    public boolean appEventHappened(AppEvent appEvent){

        final SharedPreferences sharedPref = this.appContext.getSharedPreferences(
                appContext.getString(R.string.misc_preferences_file_key), Context.MODE_PRIVATE);

        if(appEvent.getEventType() == AppEvent.APP_VINCULO_IMPORT) {
            if (sharedPref.getString(appContext.getString(R.string.last_vinculo_import), null) == null) {
                mainActivity.showHelpAboutControl(R.id.main_spn_vinculo_atual,
                        new RectangleShape(new Rect(), false),
                        "Aqui você consegue adicionar, remover ou alternar entre as matrículas " +
                                "vinculadas a este dispositivo de forma simplificada, a qualquer momento.",
                        "Entendi!", false, new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.openDrawer();
                                // The marker is written only when the user dismisses the help, so
                                // the help reappears on each import until it is dismissed.
                                sharedPref.edit()
                                        .putString(appContext.getString(R.string.last_vinculo_import),
                                                new SimpleDateFormat("dd/MM/yyyy", Locale.US)
                                                        .format(new Date())).apply();
                            }
                        });

                this.getBackToMainView(false);
                return true;
            }
        } else if(appEvent.getEventType() == AppEvent.APP_INITIALIZED) {
            if (sharedPref.getString(appContext.getString(R.string.last_app_open), null) == null) {
                // Three help steps are chained: each one's dismissal runnable shows the next,
                // ending at the link button in the drawer header.
                mainActivity.showHelpAboutMenu(R.id.nav_menu_denunciar,
                        new RectangleShape(new Rect(), false),
                        "Caso deseje realizar uma denúncia, sem vincular nenhuma " +
                                "matrícula ao seu dispositivo, basta acessar este menu.",
                        "Entendi!", false, new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.showHelpAboutMenu(R.id.nav_menu_informar_vazamento,
                                        new RectangleShape(new Rect(), false),
                                        "Caso deseje informar vazamento na rua, sem vincular " +
                                                "nenhuma matrícula ao seu dispositivo, basta acessar este menu.",
                                        "Entendi!", false, new Runnable() {
                                            @Override
                                            public void run() {
                                                mainActivity.showHelpAboutMenu(R.id.nav_header_imb_vincular,
                                                        new CircleShape(),
                                                        "Caso você possua matrícula da CAEMA, clique neste " +
                                                                "botão para vincular a este dispositivo.",
                                                        "Entendi!", false);
                                            }
                                        });
                            }
                        });
            }

            // The date is rewritten on every app-initialized event, but the help runs only while
            // the key is still absent, so only on the first open.
            sharedPref.edit()
                    .putString(appContext.getString(R.string.last_app_open),
                            new SimpleDateFormat("dd/MM/yyyy", Locale.US)
                                    .format(new Date())).apply();
        }

        return false;

    }

}
