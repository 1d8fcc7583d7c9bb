/*
 * Runs a service-request form. In reconnection mode it first checks the active link for debts and
 * water status and loads its bills; in other modes it shows the form at once. Once shown, it fills
 * phone and e-mail where permitted, waits for location permission and GPS, then starts a map and a
 * listener that keeps the most accurate fix, reverse-geocodes it through a loader and draws it.
 * Every field edit and fix re-runs updateToSendButton. Either send button builds a
 * SolicitacaoServico and posts it through a loader picked by mode, and onLoadFinished reports the
 * result.
 */
package br.com.nortenex.caemarcm.controllers;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.Fatura;
import br.com.nortenex.caemarcm.entities.InserirRAReturn;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.entities.SolicitacaoServico;
import br.com.nortenex.caemarcm.loaders.AddressGetterLoader;
import br.com.nortenex.caemarcm.loaders.FaturasGetterLoader;
import br.com.nortenex.caemarcm.loaders.SolServicoPosterLoaderComMatricula;
import br.com.nortenex.caemarcm.loaders.SolServicoPosterLoaderSemMatricula;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;
import br.com.nortenex.caemarcm.utils.NortenexUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The same instance is the LoaderCallbacks for four loader IDs (address, bills, send with and
 * without registration number), so onCreateLoader and onLoadFinished both branch on the loader ID.
 * The interface is used raw, so loader results arrive as Object and are cast per branch.
 */
public class SolicitarServicoController implements GUIController, LoaderManager.LoaderCallbacks
{
    //Activity control mode
    private final int controlMode;

    //Argument keys for loaders
    private static final String LOADER_ARG_KEY_ID_MATRICULA = "LOADER_ARG_KEY_ID_MATRICULA";
    /**
     * Bundle key for the LatLng handed to the address loader; onCreateLoader reads it back with
     * the same key.
     */
    private static final String LOADER_ARG_KEY_LATLNG = "LOADER_ARG_KEY_LATLNG";
    /**
     * Bundle key for the serialized SolicitacaoServico handed to either send loader.
     */
    private static final String LOADER_ARG_KEY_SOL_SERVICO = "LOADER_ARG_KEY_SOL_SERVICO";

    //Reference to Main controller
    private MainController mainController;

    //Reference to the view caller Activity context
    private Activity callerActivity;

    /**
     * The mode value indexes R.array.servicos_hints_arrays in control and is sent as the request
     * type through setType, so the numbering must stay aligned with that array. Modes 0, 1 and 4
     * send the active link's registration number; modes 2, 3 and 5 send without one; mode 2 also
     * makes phone and e-mail optional.
     */
    public static final int MODE_SOLICITAR_SERVICO = 0,
                            MODE_SOLICITAR_RELIGACAO = 1,
                            MODE_DENUNCIAR_FRAUDE = 2,
                            MODE_INFORMAR_VAZAMENTO = 3,
                            MODE_INFORMAR_FALTA_DE_AGUA = 4,
                            MODE_INFORMAR_ASFALTO_QUEBRADO = 5;

    /**
     * The observation field gates both send buttons through its minimum length and is copied into
     * the request on either send.
     */
    private EditText solicitarServicoEdtObservacao;
    /**
     * Declared as TextView but found and cast as EditText in control; its text is checked for a
     * minimum length and sent as the phone.
     */
    private TextView solicitarServicoEdtTelefone;
    /**
     * Its text must reach a minimum length and contain '@' outside fraud mode;
     * GetEmailsIntentHandler may fill it from the chosen account.
     */
    private TextView solicitarServicoEdtEmail;

    //Internal control loader IDs
    private int ADDRESS_LOADER_ID;
    /**
     * Loader IDs come from integer resources read in control, so any method that starts a loader
     * depends on control having run first.
     */
    private int FATURAS_LOADER_ID;
    /**
     * onCreateLoader tests IDs in a fixed chain, so these values must differ from each other and
     * from the address and bills IDs, or the first matching branch would build the wrong loader.
     */
    private int SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA;
    private int SEND_SOL_SERVICO_LOADER_ID_SEM_MATRICULA;

    //Chosen Location Listener
    private SolicitarServicoLocationListener locationListener;

    /**
     * Written by the send click handlers right before sendSolServico, which reads it to choose
     * which loader ID to start.
     */
    private int loaderToUse;

    /**
     * Formats a precision in metres with one decimal, e.g. 12.34 gives "12.3" and 0.46 gives "0.5"
     * because of the leading "#0".
     */
    private static final DecimalFormat formatterPrecision = new DecimalFormat("#0.0");

    //View Elements
    private ViewGroup rootLayout;
    private ViewGroup lilLoading;
    private ViewGroup lilSolicitarServicosDados;

    /**
     * Parallel to solicitarServicoImvFotosAddArray: slot i is the photo view and the add array's
     * entry i is its status icon. A photo view's tag is null for an empty slot and holds the image
     * File once a photo is set.
     */
    private ArrayList<ImageView> solicitarServicoImvFotosArray;
    /**
     * Only reached through indexOf on the photo list, so both lists must be filled in the same
     * order.
     */
    private ArrayList<ImageView> solicitarServicoImvFotosAddArray;


    private MapView mapView;
    private GoogleMap mMap;

    /**
     * The accuracy circle, its centre dot and the address marker are removed and redrawn on every
     * map update, so each field keeps only the shape currently on the map.
     */
    private Circle outterCircle;
    private Circle innerCircle;

    private Marker addressMarker;

    private TextView solicitarServicoTxvPrecision;

    private Button solicitarServicoBtnInformarLocal;
    private EditText solicitarServicoEdtInformarLocalMunicipio;
    private EditText solicitarServicoEdtInformarLocalComplemento;
    private EditText solicitarServicoEdtInformarLocalEndereco;

    private Button solicitarServicoBtnComLocal;

    private TabHost tabHost;

    //variables for geolocation
    private Address bestAddress;
    /**
     * Counts answers to the location permission request, acceptance included;
     * LocationPermissionRequestHandler compares it with the maximum.
     */
    private int triesToGetLocationPermission = 0;
    /**
     * With 2, the first denial shows a retry dialog and asks again (count 1 is below 2); the
     * second denial (count 2) gives up and returns to the main view.
     */
    private static final int MAX_TRIES_FOR_LOCATION_PERMISSION = 2;

    /**
     * Only stores the activity and mode; every view lookup and the loader IDs wait for control.
     */
    public SolicitarServicoController(Activity callerActivity, int controlMode)
    {
        this.callerActivity = callerActivity;
        this.controlMode = controlMode;
        mainController = MainController.getInstance();
    }

    @Override
    public void control(ViewGroup rootLayout)
    {
        // Sets up the tabs, watchers, buttons and photo slots, then either runs the reconnection
        // checks or reveals the form. The loader IDs are read first because the later branches may
        // start loaders.
        this.rootLayout = rootLayout;
        mainController = MainController.getInstance();

        ADDRESS_LOADER_ID = callerActivity.getResources().getInteger(R.integer.ADDRESS_LOADER_ID);

        FATURAS_LOADER_ID = callerActivity.getResources().getInteger(R.integer.FATURAS_LOADER_ID);

        SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA = callerActivity.getResources().getInteger(R.integer.SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA);
        SEND_SOL_SERVICO_LOADER_ID_SEM_MATRICULA = callerActivity.getResources().getInteger(R.integer.SEND_SOL_SERVICO_LOADER_ID_SEM_MATRICULA);
        // Default until a send click picks the actual loader for the chosen mode.
        loaderToUse = SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA;

        lilLoading = this.rootLayout.findViewById(R.id.solicitar_servico_loading);
        lilSolicitarServicosDados = this.rootLayout.findViewById(R.id.solicitar_servico_dados);

        tabHost = this.rootLayout.findViewById(R.id.solicitar_servico_tah_local);

        // A TabHost found in a layout must be set up before tabs are added to it.
        tabHost.setup();

        //Giving elements to tabHost
        TabHost.TabSpec spec=tabHost.newTabSpec(callerActivity.getString(R.string.estou_no_local));
        // The tab tag and its indicator are the same string, which lets later code compare
        // getCurrentTabTag with R.string.estou_no_local.
        spec.setContent(R.id.lil_solicitar_servivo_no_local);
        spec.setIndicator(callerActivity.getString(R.string.estou_no_local));
        tabHost.addTab(spec);

        //Giving Style
        TabWidget tw = tabHost.findViewById(android.R.id.tabs);
        // Index 0 is the "at location" tab just added; its title view is restyled here.
        View tabs = tw.getChildTabViewAt(0);
        TextView tv = tabs.findViewById(android.R.id.title);
        tv.setTextSize(14.0f);
        tv.setTextColor(ContextCompat.getColor(callerActivity, R.color.white));
        tv.setGravity(Gravity.CENTER);

        //Giving elements to tabHost
        spec=tabHost.newTabSpec(callerActivity.getString(R.string.nao_estou_no_local));
        spec.setContent(R.id.lil_solicitar_servivo_informar_local);
        spec.setIndicator(callerActivity.getString(R.string.nao_estou_no_local));
        tabHost.addTab(spec);

        //Giving Style
        tw = tabHost.findViewById(android.R.id.tabs);
        // Index 1 is the "not at location" tab added right above.
        tabs = tw.getChildTabViewAt(1);
        tv = tabs.findViewById(android.R.id.title);
        tv.setTextSize(14.0f);
        tv.setTextColor(ContextCompat.getColor(callerActivity, R.color.white));
        tv.setGravity(Gravity.CENTER);

        // Going back to the "at location" tab after the listener has finished makes reset clear
        // the flags and start a new fix search. Before the map has loaded the listener is still
        // null and nothing happens.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                if(tabHost.getCurrentTabTag().equals(callerActivity.getString(R.string.estou_no_local)))
                {
                    if(locationListener != null)
                    {
                        if (locationListener.isFinished())
                        {
                            locationListener.reset();
                        }
                    }
                }
            }
        });

        // One watcher serves the observation, phone, e-mail and the three manual-address fields,
        // so every keystroke re-evaluates both send buttons.
        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                updateToSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        };

        solicitarServicoEdtObservacao = this.rootLayout.findViewById(R.id.solicitar_servico_edt_observacao);
        // The hint is picked by using controlMode as the array index.
        solicitarServicoEdtObservacao.setHint(rootLayout.getResources().getStringArray(R.array.servicos_hints_arrays)[controlMode]);
        solicitarServicoEdtObservacao.addTextChangedListener(textWatcher);

        solicitarServicoEdtTelefone = (EditText)this.rootLayout.findViewById(R.id.solicitar_servico_edt_telefone);
        solicitarServicoEdtTelefone.addTextChangedListener(textWatcher);

        solicitarServicoEdtEmail = (EditText)this.rootLayout.findViewById(R.id.solicitar_servico_edt_email);
        solicitarServicoEdtEmail.addTextChangedListener(textWatcher);

        // Fraud reports only relabel the contact fields as optional; updateToSendButton skips
        // their checks in this mode.
        if(controlMode == MODE_DENUNCIAR_FRAUDE)
        {
            solicitarServicoEdtTelefone.setHint("Telefone(Opcional)");
            solicitarServicoEdtEmail.setHint("Email(Opcional)");
        }

        solicitarServicoEdtInformarLocalEndereco = this.rootLayout.findViewById(R.id.solicitar_servico_edt_informar_local_endereco);
        solicitarServicoEdtInformarLocalEndereco.addTextChangedListener(textWatcher);
        solicitarServicoEdtInformarLocalComplemento = this.rootLayout.findViewById(R.id.solicitar_servico_edt_informar_local_complemento);
        solicitarServicoEdtInformarLocalComplemento.addTextChangedListener(textWatcher);
        solicitarServicoEdtInformarLocalMunicipio = this.rootLayout.findViewById(R.id.solicitar_servico_edt_informar_local_municipio);
        solicitarServicoEdtInformarLocalMunicipio.addTextChangedListener(textWatcher);


        solicitarServicoBtnComLocal = this.rootLayout.findViewById(R.id.solicitar_servico_btn_com_local);
        solicitarServicoBtnComLocal.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The request is built only after the user confirms, inside the runnable passed to
                // the dialog.
                NortenexUtils.showOkCancelModalDialogAndExecute(callerActivity, "Confirmação", "Você confirma o envio da solicitação?", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        NortenexUtils.showModalIndeterminateProgressDialog(callerActivity, "Aguarde", "Por favor aguarde enquanto enviamos sua solicitação.");
                        SolicitacaoServico sol = new SolicitacaoServico();
                        ArrayList<String> imgsToServer = new ArrayList<>();
                        // Only slots whose tag holds a File are encoded, with the width and height
                        // taken from resources, so the list carries between zero and four images.
                        for(ImageView img : solicitarServicoImvFotosArray)
                        {
                            if(img.getTag() != null)
                            {
                                imgsToServer.add(NortenexUtils.treatBitMapReturnBase64String(callerActivity, img.getTag(), callerActivity.getResources().getInteger(R.integer.SOL_SERVICO_IMG_TO_SERVER_WIDTH), callerActivity.getResources().getInteger(R.integer.SOL_SERVICO_IMG_TO_SERVER_HEIGHT)));
                            }
                        }
                        // The observation gets a "MAPA:" line with the URL query text from
                        // resources, and the coordinates are added after it below.
                        String newObservacao = solicitarServicoEdtObservacao.getEditableText().toString() + "\nMAPA:" + callerActivity.getString(R.string.MAP_URL_QUERY);

                        // The user's coordinates are the listener's best fix at the moment of
                        // sending.
                        sol.setLatUser(locationListener.getBestLat());
                        sol.setLngUser(locationListener.getBestLng());

                        //Validating a good reverse and filling lat and lng with user if there was any trouble
                        if(bestAddress != null)
                        {
                            // bestAddress is the last address returned by the geocoding loader;
                            // its first line and its own coordinates are sent, and those
                            // coordinates are added to the map query.
                            sol.setAutoAddress(bestAddress.getAddressLine(0));
                            sol.setLatAddress(bestAddress.getLatitude());
                            sol.setLngAddress(bestAddress.getLongitude());
                            newObservacao += sol.getLatAddress() + "," + sol.getLngAddress();
                        }
                        else
                        {
                            // With no geocoded address the literal "NÃO LOCALIZADO" and 0.0
                            // coordinates are sent, and the user's fix completes the map query
                            // instead, e.g. "...MAPA:" + query + "-2.5,-44.3".
                            sol.setAutoAddress("NÃO LOCALIZADO");
                            sol.setLatAddress(0.0);
                            sol.setLngAddress(0.0);
                            newObservacao += sol.getLatUser() + "," + sol.getLngUser();
                        }

                        sol.setEmail(solicitarServicoEdtEmail.getEditableText().toString());
                        sol.setObs(newObservacao);
                        sol.setTelefone(solicitarServicoEdtTelefone.getEditableText().toString());
                        sol.setImgs(imgsToServer);
                        sol.setType(controlMode);

                        // Modes 0, 1 and 4 use the active link's registration number and property
                        // name and the loader ID with registration; every other mode sends "SEM
                        // MATRICULA", an empty name and the other loader ID.
                        if(controlMode == MODE_SOLICITAR_RELIGACAO || controlMode == MODE_SOLICITAR_SERVICO
                                || controlMode == MODE_INFORMAR_FALTA_DE_AGUA)
                        {
                            // Prefixing with an empty string turns the registration number into a
                            // String.
                            sol.setMatricula(""+ mainController.getVinculoAtivo().getMatricula());
                            sol.setNome(""+ mainController.getVinculoAtivo().getImovel().getNome());
                            loaderToUse = SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA;
                        }

                        else
                        {
                            sol.setMatricula("SEM MATRICULA");
                            sol.setNome("");
                            loaderToUse = SEND_SOL_SERVICO_LOADER_ID_SEM_MATRICULA;
                        }

                        // The loader chosen by loaderToUse posts the request, and onLoadFinished
                        // dismisses the progress dialog shown above.
                        sendSolServico(sol);
                    }
                });
            }
        });

        solicitarServicoBtnInformarLocal = this.rootLayout.findViewById(R.id.solicitar_servico_btn_informar_local);
        solicitarServicoBtnInformarLocal.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NortenexUtils.showOkCancelModalDialogAndExecute(callerActivity, "Confirmação", "Você confirma o envio da solicitação?", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        NortenexUtils.showModalIndeterminateProgressDialog(callerActivity, "Aguarde", "Por favor aguarde enquanto enviamos sua solicitação.");
                        SolicitacaoServico sol = new SolicitacaoServico();
                        ArrayList<String> imgsToServer = new ArrayList<>();
                        // Same photo encoding as the located send.
                        for(ImageView img : solicitarServicoImvFotosArray)
                        {
                            if(img.getTag() != null)
                            {
                                imgsToServer.add(NortenexUtils.treatBitMapReturnBase64String(callerActivity, img.getTag(), callerActivity.getResources().getInteger(R.integer.SOL_SERVICO_IMG_TO_SERVER_WIDTH), callerActivity.getResources().getInteger(R.integer.SOL_SERVICO_IMG_TO_SERVER_HEIGHT)));
                            }
                        }

                        sol.setEmail(solicitarServicoEdtEmail.getEditableText().toString());
                        // The observation is sent as typed: no map query, and no fix or geocoded
                        // coordinates are set on this path.
                        sol.setObs(solicitarServicoEdtObservacao.getEditableText().toString());
                        sol.setTelefone(solicitarServicoEdtTelefone.getEditableText().toString());
                        sol.setImgs(imgsToServer);

                        // The three manual-address fields replace the location data; their minimum
                        // lengths already enabled this button.
                        sol.setEnderecoManual(solicitarServicoEdtInformarLocalEndereco.getText().toString());
                        sol.setComplementoManual(solicitarServicoEdtInformarLocalComplemento.getText().toString());
                        sol.setMunicipioManual(solicitarServicoEdtInformarLocalMunicipio.getText().toString());
                        sol.setType(controlMode);

                        // Same registration rule as the located send: modes 0, 1 and 4 send with
                        // registration, the rest without.
                        if(controlMode == MODE_SOLICITAR_RELIGACAO || controlMode == MODE_SOLICITAR_SERVICO
                                || controlMode == MODE_INFORMAR_FALTA_DE_AGUA)
                        {
                            sol.setMatricula(""+ mainController.getVinculoAtivo().getMatricula());
                            sol.setNome(""+ mainController.getVinculoAtivo().getImovel().getNome());
                            loaderToUse = SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA;
                        }

                        else
                        {
                            sol.setMatricula("SEM MATRICULA");
                            sol.setNome("");
                            loaderToUse = SEND_SOL_SERVICO_LOADER_ID_SEM_MATRICULA;
                        }

                        sendSolServico(sol);
                    }
                });
            }
        });

        solicitarServicoTxvPrecision = this.rootLayout.findViewById(R.id.solicitar_servico_txv_precision);
        solicitarServicoTxvPrecision.setTypeface(Typeface.createFromAsset(callerActivity.getAssets(), "fonts/Inconsolata-Regular.ttf"));

        //Filling up the ArrayLists with our views
        solicitarServicoImvFotosArray = new ArrayList<>();
        solicitarServicoImvFotosAddArray = new ArrayList<>();

        // Four photo slots; the order sets each slot's index, which also names its file, e.g. slot
        // 0 becomes "0.jpg".
        solicitarServicoImvFotosArray.add((ImageView) this.rootLayout.findViewById(R.id.solicitar_servico_imv_no_local_foto_1));
        solicitarServicoImvFotosAddArray.add((ImageView) this.rootLayout.findViewById(R.id.solicitar_servico_imv_foto_no_local_add_1));

        solicitarServicoImvFotosArray.add((ImageView) this.rootLayout.findViewById(R.id.solicitar_servico_imv_no_local_foto_2));
        solicitarServicoImvFotosAddArray.add((ImageView) this.rootLayout.findViewById(R.id.solicitar_servico_imv_foto_no_local_add_2));

        solicitarServicoImvFotosArray.add((ImageView) this.rootLayout.findViewById(R.id.solicitar_servico_imv_no_local_foto_3));
        solicitarServicoImvFotosAddArray.add((ImageView) this.rootLayout.findViewById(R.id.solicitar_servico_imv_no_local_foto_add_3));

        solicitarServicoImvFotosArray.add((ImageView) this.rootLayout.findViewById(R.id.solicitar_servico_imv_no_local_foto_4));
        solicitarServicoImvFotosAddArray.add((ImageView) this.rootLayout.findViewById(R.id.solicitar_servico_imv_no_local_foto_add_4));

        //Setting click listeners for each image
        for (ImageView imageView:solicitarServicoImvFotosArray)
        {
            // A click either opens the camera or gallery choice for an empty slot or clears a
            // filled one; processImvFotoClicked tells them apart by the tag.
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    processImvFotoClicked(v);
                }
            });
        }

        // In reconnection mode the form is not revealed here. Debts block the request and offer
        // the bills screen; a water connection already "LIGADO" sends the user back to the main
        // view. Otherwise the bills are checked, and onLoadFinished reveals the form.
        if(controlMode == MODE_SOLICITAR_RELIGACAO)
        {
            // Any positive amount in either debt field blocks reconnection; the form stays behind
            // the loading view and the dialog button opens the bills screen.
            if(MainController.getInstance().getVinculoAtivo().getImovel().getValorCaema() > 0 || MainController.getInstance().getVinculoAtivo().getImovel().getValorCobranca() > 0)
            {
                NortenexUtils.showInfoModalDialogAndExecute(callerActivity, "Informação", "Este imóvel possui débitos e não poderá ser religado até a sua regularização.", "Consultar", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MainController.getInstance().goToFaturas(false);
                    }
                });
            }
            else if(MainController.getInstance().getVinculoAtivo().getImovel().getSitAgua().equals("LIGADO"))
            {
                // A water connection already "LIGADO" needs no reconnection, so the user is sent
                // back to the main view. When neither check applies, the bills are loaded and
                // onLoadFinished decides whether to show the form.
                NortenexUtils.showInfoModalDialogAndExecute(callerActivity, "Informação", "Este imóvel já está com seu ramal de água ligado.", "Ok", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MainController.getInstance().getBackToMainView(true);
                    }
                });
            }
            else
                getFaturas(String.valueOf(MainController.getInstance().getVinculoAtivo().getMatricula()));
        }

        else
        {
            // Animates the switch from the loading view to the form.
            TransitionManager.beginDelayedTransition(this.rootLayout);

            lilLoading.setVisibility(View.GONE);
            lilSolicitarServicosDados.setVisibility(View.VISIBLE);
            // The phone and e-mail fills and the location start may only register permission
            // callbacks when a permission is missing; requestPendingPermissions is called after
            // all three of them.
            populatePhoneNumber();
            populateEmail();
            initLocationService();
            mainController.requestPendingPermissions();

            this.rootLayout.invalidate();

        }
    }

    @Override
    public void onVinculoChanged()
    {
        // Runs the same two reconnection checks for the newly active link. Unlike control, it
        // neither loads bills nor changes which view is visible when both checks pass.
        if(controlMode == MODE_SOLICITAR_RELIGACAO)
        {
            if(MainController.getInstance().getVinculoAtivo().getImovel().getValorCaema() > 0 || MainController.getInstance().getVinculoAtivo().getImovel().getValorCobranca() > 0)
            {
                NortenexUtils.showInfoModalDialogAndExecute(callerActivity, "Informação", "Este imóvel possui débitos e não poderá ser religado até a sua regularização.", "Consultar", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MainController.getInstance().goToFaturas(false);
                    }
                });
            }

            else if(MainController.getInstance().getVinculoAtivo().getImovel().getSitAgua().equals("LIGADO"))
            {
                NortenexUtils.showInfoModalDialogAndExecute(callerActivity, "Informação", "Este imóvel já está com seu ramal de água ligado.", "Ok", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MainController.getInstance().getBackToMainView(true);
                    }
                });
            }
        }
    }

    /**
     * Loads the bills for one registration number; the result is handled in the bills branch of
     * onLoadFinished.
     */
    private void getFaturas(String matricula)
    {
        Bundle faturasGetterArgs = new Bundle();
        faturasGetterArgs.putString(LOADER_ARG_KEY_ID_MATRICULA, matricula);

        LoaderManager loaderManager = callerActivity.getLoaderManager();

        Loader loader = loaderManager.getLoader(FATURAS_LOADER_ID);

        // initLoader on an ID that already exists would keep the old loader and its old arguments,
        // so a restart is used to pass the new registration number; forceLoad then starts the
        // work.
        if(loader == null)
        {
            loaderManager.initLoader(FATURAS_LOADER_ID, faturasGetterArgs, this).forceLoad();
        }
        else
        {
            loaderManager.restartLoader(FATURAS_LOADER_ID, faturasGetterArgs, this).forceLoad();
        }
    }

    private void processImvFotoClicked(View v)
    {
        // A null tag means the slot is empty, so the user picks between camera and gallery; both
        // choices receive the clicked view so the result lands in that slot.
        if(v.getTag() == null)
        {
            HashMap<String, Runnable> opcoesCommands = new HashMap<>();
            opcoesCommands.put("Tirar Foto...", new Runnable()
            {
                @Override
                public void run()
                {
                    getImageFromCamera(v);
                }
            });

            opcoesCommands.put("Galeria...", new Runnable()
            {
                @Override
                public void run()
                {
                    getImageFromGallery(v);
                }
            });

            // The final runnable does nothing, so closing the chooser leaves the slot empty.
            NortenexUtils.showListChooserModalDialogAndExecute(callerActivity, "Escolha", "Opções", opcoesCommands, new Runnable()
            {
                @Override
                public void run()
                {

                }
            });
        }

        else
        {
            // indexOf maps the photo view to its slot index, which selects the matching status
            // icon to restore to "add".
            solicitarServicoImvFotosAddArray.get(solicitarServicoImvFotosArray.indexOf(v)).setImageResource(R.mipmap.ic_add_resource);
            // Clearing the tag empties the slot, so the send handlers skip it; the file on disk
            // stays until the slot is filled again.
            v.setTag(null);
            ((ImageView) v).setImageResource(R.drawable.ic_menu_camera_white);
        }
    }

    /**
     * A handler for one photo result, bound to the target slot view and to its source (camera or
     * gallery). Only RESULT_OK is handled; any other result leaves the slot as it was.
     */
    class GetImageFromCameraOrGalleryHandler extends MyHandler
    {
        static final int CAMERA = 1,
                         GALLERY = 2;

        /**
         * Either CAMERA or GALLERY, chosen by the caller when the handler is registered.
         */
        int tipo;
        View v;

        public GetImageFromCameraOrGalleryHandler(boolean repeatingIntent, View v, int tipo)
        {
            super(repeatingIntent);
            this.v = v;
            this.tipo = tipo;
        }

        @Override
        public void handleMessage(Message msg)
        {
            Bundle bdl = msg.getData();

            // The result code and the returned Intent arrive under these bundle keys.
            int result = bdl.getInt("BUNDLE_INTENT_REQUEST_RETURN_STATUS");

            if(result == Activity.RESULT_OK)
            {
                if(tipo == GALLERY)
                {
                    Intent intent = bdl.getParcelable("BUNDLE_INTENT_REQUEST_RETURN_DATA");
                    // The gallery returns a content URI; it is copied into the slot's freshly
                    // created file so that both sources end with a File in the tag.
                    File bitmapImageFile = NortenexUtils.copyContentUriToFile(callerActivity, intent.getData(), getImageFilePath(v, true));

                    // The tag must be set before the thumbnail is drawn, because the next step
                    // reads the File back from the tag.
                    v.setTag(bitmapImageFile);

                    ((ImageView)v).setImageBitmap(NortenexUtils.treatBitMap(((File)v.getTag()), v.getWidth(), v.getHeight()));
                    (solicitarServicoImvFotosAddArray.get(solicitarServicoImvFotosArray.indexOf(v))).setImageResource(R.mipmap.ic_error_icon);
                }

                else if(tipo == CAMERA)
                {

                    // The camera already wrote to the URI given in getImageFromCamera, which
                    // points at this same path. The file is only rebuilt as a path here, since
                    // creating it again would delete the photo.
                    v.setTag(getImageFilePath(v, false));

                    ((ImageView)v).setImageBitmap(NortenexUtils.treatBitMap(((File)v.getTag()), v.getWidth(), v.getHeight()));
                    (solicitarServicoImvFotosAddArray.get(solicitarServicoImvFotosArray.indexOf(v))).setImageResource(R.mipmap.ic_error_icon);
                }
            }
        }
    }

    public void getImageFromCamera(View v)
    {
        // With permission, the result handler is registered before the intent is launched so the
        // photo comes back to this slot. Without it, a handler that calls this method again on
        // acceptance is registered, then permission is requested.
        if(mainController.hasPermission(MainController.PermissionsEnum.CAMERA_PERMISSION))
        {
            mainController.registerIntentReturns(MainController.INTENT_TAKE_PICTURE, new GetImageFromCameraOrGalleryHandler(false, v, GetImageFromCameraOrGalleryHandler.CAMERA));

            // getImageFilePath with true deletes any earlier file for this slot and creates an
            // empty one. The FileProvider authority must match the provider declared for the app,
            // or getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(callerActivity, "br.com.nortenex.caemarcm.provider", getImageFilePath(v, true));

            // A false return from requestIntent leads to the no-camera-app error dialog.
            if(!mainController.requestIntent(MainController.INTENT_TAKE_PICTURE, null, MediaStore.EXTRA_OUTPUT, photoURI))
            {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Não existe aplicativo de câmera no seu aparelho.");
            }
        }

        else
        {
            mainController.registerForPermissionCallBack(MainController.PermissionsEnum.CAMERA_PERMISSION, new CameraPermissionRequestHandler(false, v));
            mainController.requestPermission(MainController.PermissionsEnum.CAMERA_PERMISSION);
        }
    }

    class CameraPermissionRequestHandler extends MyHandler
    {
        private View v;
        public CameraPermissionRequestHandler(boolean repeatingIntent, View v)
        {
            super(repeatingIntent);
            this.v = v;
        }

        @Override
        public void handleMessage(Message msg)
        {
            Bundle returningBundle = msg.getData();
            // On acceptance the capture is retried for the same slot; on denial the user only sees
            // the error dialog.
            if(returningBundle.getInt("BUNDLE_PERMISSION_REQUEST_RETURN_STATUS") == ResourceManagerStatusTypes.PERMISSION_REQUEST_ACCEPTED)
            {
                getImageFromCamera(v);
            }
            else
            {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Este recurso não poderá ser utilizado até que a permissão seja concedida.");
            }
        }
    }

    class GetFromGalleryPermissionRequestHandler extends MyHandler
    {
        private View view;
        public GetFromGalleryPermissionRequestHandler(boolean repeatingIntent, View v)
        {
            super(repeatingIntent);
            this.view = v;
        }


        @Override
        public void handleMessage(Message msg)
        {
            Bundle returningBundle = msg.getData();
            // Same flow as the camera retry, but it reopens the gallery.
            if(returningBundle.getInt("BUNDLE_PERMISSION_REQUEST_RETURN_STATUS") == ResourceManagerStatusTypes.PERMISSION_REQUEST_ACCEPTED)
            {
                getImageFromGallery(view);
            }
            else
            {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Este recurso não poderá ser utilizado até que a permissão seja concedida.");
            }
        }
    }

    public void getImageFromGallery(View v)
    {

        // Same pattern as the camera: register the result handler and launch, or register a retry
        // handler and request the storage permission.
        if(mainController.hasPermission(MainController.PermissionsEnum.READ_EXTERNAL_STORAGE))
        {
            mainController.registerIntentReturns(MainController.INTENT_GET_PHOTO_GALLERY, new GetImageFromCameraOrGalleryHandler(false, v, GetImageFromCameraOrGalleryHandler.GALLERY));
            if(!mainController.requestIntent(MainController.INTENT_GET_PHOTO_GALLERY, null, null, null))
            {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Não existe aplicativo de galeria no seu aparelho.");
            }
        }

        else
        {
            mainController.registerForPermissionCallBack(MainController.PermissionsEnum.READ_EXTERNAL_STORAGE, new GetFromGalleryPermissionRequestHandler(false, v));
            mainController.requestPermission(MainController.PermissionsEnum.READ_EXTERNAL_STORAGE);
        }
    }

    class GetEmailsIntentHandler extends MyHandler
    {
        public GetEmailsIntentHandler(boolean repeatingIntent)
        {
            super(repeatingIntent);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Bundle bdl = msg.getData();
            int result = bdl.getInt("BUNDLE_INTENT_REQUEST_RETURN_STATUS");
            if(result == Activity.RESULT_OK)
            {
                Intent returnedIntent = bdl.getParcelable("BUNDLE_INTENT_REQUEST_RETURN_DATA");
                // The account picker returns the account name, which is used as the e-mail; a null
                // or empty value leaves the field untouched.
                String emailReturned = returnedIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if(emailReturned != null && !emailReturned.isEmpty())
                {
                    solicitarServicoEdtEmail.setText(emailReturned);
                }
            }
        }
    }

    class GetReadPhonePermissionRequestHandler extends MyHandler
    {
        public GetReadPhonePermissionRequestHandler(boolean repeatingIntent)
        {
            super(repeatingIntent);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Bundle returningData = msg.getData();
            // On acceptance the phone fill runs again; a denial is ignored and the field stays as
            // it is.
            if(returningData.getInt("BUNDLE_PERMISSION_REQUEST_RETURN_STATUS") == ResourceManagerStatusTypes.PERMISSION_REQUEST_ACCEPTED)
            {
                populatePhoneNumber();
            }
        }
    }

    class GetAccountsPermissionRequestHandler extends MyHandler
    {
        public GetAccountsPermissionRequestHandler(boolean repeatingIntent)
        {
            super(repeatingIntent);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Bundle returningData = msg.getData();
            // Once accounts permission is granted, the account picker is launched with a handler
            // that writes the result into the e-mail field.
            if(returningData.getInt("BUNDLE_PERMISSION_REQUEST_RETURN_STATUS") == ResourceManagerStatusTypes.PERMISSION_REQUEST_ACCEPTED)
            {
                mainController.registerIntentReturns(MainController.INTENT_GET_ACCOUNTS, new GetEmailsIntentHandler(false));
                mainController.requestIntent(MainController.INTENT_GET_ACCOUNTS);
            }
        }
    }

    public void populateEmail()
    {
        // With permission the account picker opens at once. Without it, a callback is only
        // registered here and the request itself is left to another call.
        if(mainController.hasPermission(MainController.PermissionsEnum.GET_ACCOUNTS_PERMISSION))
        {
            mainController.registerIntentReturns(MainController.INTENT_GET_ACCOUNTS, new GetEmailsIntentHandler(false));
            mainController.requestIntent(MainController.INTENT_GET_ACCOUNTS);
        }

        else
        {
            mainController.registerForPermissionCallBack(MainController.PermissionsEnum.GET_ACCOUNTS_PERMISSION, new GetAccountsPermissionRequestHandler(false));
        }
    }

    public void populatePhoneNumber()
    {
        // Without READ_PHONE_STATE only a callback is registered, and it repeats this fill once
        // the permission is granted.
        if(mainController.hasPermission(MainController.PermissionsEnum.READ_PHONE_STATE))
        {
            TelephonyManager tMgr =(TelephonyManager)callerActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // Returns early unless at least one of the three phone permissions is granted at
            // runtime, since getLine1Number needs one of them.
            if (ActivityCompat.checkSelfPermission(callerActivity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(callerActivity, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(callerActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
            String phoneNumber = tMgr.getLine1Number();
            if(phoneNumber != null && !phoneNumber.isEmpty())
            {
                // Keeps at most the last 11 characters, e.g. a 14-character "+55..." number loses
                // its first three characters and a 10-digit number is kept whole.
                if(phoneNumber.length() <= 11)
                {
                    solicitarServicoEdtTelefone.setText(phoneNumber);
                }
                else
                {
                    solicitarServicoEdtTelefone.setText(phoneNumber.substring(phoneNumber.length()-11));
                }
            }
        }

        else
        {
            mainController.registerForPermissionCallBack(MainController.PermissionsEnum.READ_PHONE_STATE, new GetReadPhonePermissionRequestHandler(false));
        }
    }

    private File getImageFilePath(View v, boolean createFile)
    {
        // The slot index names the file; a view that is not in the photo list gives -1 and the
        // name "-1.jpg".
        int imgIndex = solicitarServicoImvFotosArray.indexOf(v);

        // Files live in a subfolder of the app's external pictures directory, named by a string
        // resource.
        File rootDir = new File(callerActivity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), callerActivity.getString(R.string.SOL_SERVICO_IMAGES_DIR));
        File outputFile = new File(rootDir.getAbsolutePath() + File.separatorChar + (imgIndex) + ".jpg");
        // In create mode the folder is made if needed and any earlier file for the slot is
        // deleted, so each new capture starts from an empty file. Without create mode only the
        // path is built.
        if(createFile)
        {
            if (!rootDir.exists())
            {
                rootDir.mkdirs();
            }

            if (outputFile.exists())
            {
                outputFile.delete();
            }

            try
            {
                outputFile.createNewFile();
            }
            catch (IOException e)
            {
                // On IOException the caller gets null instead of a File.
                return null;
            }
        }
        return outputFile;
    }

    public int getControlMode()
    {
        return controlMode;
    }

    class LocationPermissionRequestHandler extends MyHandler
    {
        public LocationPermissionRequestHandler(boolean repeatingIntent)
        {
            super(repeatingIntent);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The counter goes up on every answer, so an acceptance after one denial still brings
            // it to 2.
            triesToGetLocationPermission++;
            Bundle returningBundle = msg.getData();
            if(returningBundle.getInt("BUNDLE_PERMISSION_REQUEST_RETURN_STATUS") == ResourceManagerStatusTypes.PERMISSION_REQUEST_ACCEPTED)
            {
                initLocationService();
            }

            else
            {
                // Below the limit the user is asked again through a new handler; at the limit the
                // feature is abandoned and the screen returns to the main view.
                if(triesToGetLocationPermission < MAX_TRIES_FOR_LOCATION_PERMISSION)
                {
                    NortenexUtils.showErrorInfoDialogAndExecute(callerActivity, "Este recurso precisa de permissão para ser utilizado, por favor, autorize a solicitação.", new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mainController.registerForPermissionCallBack(MainController.PermissionsEnum.LOCATION_PERMISSION, new LocationPermissionRequestHandler(false));
                            mainController.requestPermission(MainController.PermissionsEnum.LOCATION_PERMISSION);
                        }
                    });
                }

                else
                {
                    NortenexUtils.showErrorInfoDialog(callerActivity, "Este recurso foi desabilitado.");
                    mainController.getBackToMainView(false);
                }
            }
        }
    }

    private void initLocationService()
    {
        // Three outcomes: without permission only a callback is registered; with GPS off the user
        // is offered the location settings; otherwise the map starts.
        LocationManager locationMgr = (LocationManager)callerActivity.getSystemService(Context.LOCATION_SERVICE);
        // LocationPermissionRequestHandler calls this method again when the permission arrives,
        // and the checks run from the top.
        if (!mainController.hasPermission(MainController.PermissionsEnum.LOCATION_PERMISSION))
        {
            mainController.registerForPermissionCallBack(MainController.PermissionsEnum.LOCATION_PERMISSION, new LocationPermissionRequestHandler(false));
        }
        else if(!locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            // "Yes" opens the location settings and checks GPS again when that screen returns;
            // "No" goes back to the main view.
            NortenexUtils.showOkNoModalDialogAndExecute(callerActivity,
                                                    "Localização Desabilitada",
                                                    "É preciso habilitar a localização para usar este recurso, deseja fazer isso agora?",
                                                    new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            mainController.registerIntentReturns(MainController.INTENT_ACTIVATE_LOCATION, new MyHandler(false)
                                                            {
                                                                @Override
                                                                public void handleMessage(Message msg)
                                                                {
                                                                    LocationManager locMan = (LocationManager)callerActivity.getSystemService(Context.LOCATION_SERVICE);
                                                                    // The provider is checked again on return from
                                                                    // settings: still off leads back to the main view,
                                                                    // on starts the map.
                                                                    if (!locMan.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                                                    {
                                                                        NortenexUtils.showErrorInfoDialogAndExecute(callerActivity, "Localização não ativada, voltando a tela inicial.", new Runnable()
                                                                        {
                                                                            @Override
                                                                            public void run()
                                                                            {
                                                                                mainController.getBackToMainView(false);
                                                                            }
                                                                        });
                                                                    }
                                                                    else
                                                                    {
                                                                        initMap();
                                                                    }
                                                                }
                                                            });
                                                            mainController.requestIntent(MainController.INTENT_ACTIVATE_LOCATION);
                                                        }
                                                    },
                                                    new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            mainController.getBackToMainView(false);
                                                        }
                                                    });
        }
        else
        {
            initMap();
        }
    }

    private void initMap()
    {

        // The MapView is driven by hand: onCreate with an empty bundle here and onResume once the
        // map is ready.
        mapView = rootLayout.findViewById(R.id.solicitar_servico_sub_mapview);
        mapView.onCreate(new Bundle());

        mapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                mMap = googleMap;
                mapView.onResume();
                // All gestures are turned off, so the camera only moves through animateCamera in
                // setLocationOnMapLatLang.
                mMap.getUiSettings().setAllGesturesEnabled(false);

                // The listener is created only after the map has loaded, so mMap is set before the
                // first fix reaches setLocationOnMapLatLang.
                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
                {
                    @Override
                    public void onMapLoaded()
                    {
                        // The first trigger stops the listener once accuracy reaches it; the
                        // second gates the located send button and picks the precision text
                        // colour.
                        locationListener = new SolicitarServicoLocationListener(callerActivity.getResources().getInteger(R.integer.SOL_SERVICO_GOOD_PRECISION_TRIGGER), callerActivity.getResources().getInteger(R.integer.SOL_SERVICO_ENOUGH_PRECISION_TRIGGER));
                        LocationManager locMgr = (LocationManager)callerActivity.getSystemService(Context.LOCATION_SERVICE);

                        // The callbacks, in order: each better fix starts a geocode; crossing
                        // below or above the enough threshold re-runs updateToSendButton;
                        // finishing geocodes the final fix and may advise manual entry.
                        locationListener.initListening(callerActivity, locMgr, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    updateMapLoadingAddress(new LatLng(locationListener.getBestLat(), locationListener.getBestLng()));
                                }
                            }, new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    updateToSendButton();
                                }
                            },
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    updateToSendButton();
                                }
                            },
                            new Runnable()
                            {
                            @Override
                            public void run()
                            {
                                updateMapLoadingAddress(new LatLng(locationListener.getBestLat(), locationListener.getBestLng()));

                                // For example, with an enough trigger of 20 and a final accuracy
                                // of 35 m, while the "at location" tab is open and this controller
                                // is active, the user is told to type the address and taken to the
                                // manual tab.
                                if(locationListener.getBestAccuracy() > locationListener.getEnoughPrecisionTrigger() && callerActivity.getString(R.string.estou_no_local).equals(tabHost.getCurrentTabTag()))
                                {
                                    if(mainController.isAcvtiveGUIController(SolicitarServicoController.this))
                                    {
                                        NortenexUtils.showInfoModalDialogAndExecute(
                                                callerActivity,
                                                "Informação",
                                                "Não foi possivel obter uma precisão adequada da sua localização, por favor informe o endereço.",
                                                new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        tabHost.setCurrentTabByTag(callerActivity.getString(R.string.nao_estou_no_local));
                                                    }
                                                }
                                        );
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });
    }

     /**
      * Recomputes both send buttons from scratch on every call. The observation length gates
      * everything; outside fraud mode phone and e-mail lengths and an '@' must also pass. The
      * located button then needs a started listener with accuracy above 0 and at most the enough
      * trigger; the manual button needs the three manual-address minimum lengths.
      */
     private void updateToSendButton()
     {
         if(solicitarServicoEdtObservacao.getText().length() >= callerActivity.getResources().getInteger(R.integer.MIN_SOL_SERVICO_OBS_LENGTH))
         {
            if(controlMode != MODE_DENUNCIAR_FRAUDE)
            {
                if(solicitarServicoEdtTelefone.getText().length() >= callerActivity.getResources().getInteger(R.integer.MIN_SOL_SERVICO_TELEFONE_LENGTH) && solicitarServicoEdtEmail.getText().length() >= callerActivity.getResources().getInteger(R.integer.MIN_SOL_SERVICO_EMAIL_LENGTH) && solicitarServicoEdtEmail.getText().toString().contains("@"))
                {
                    if(locationListener != null)
                    {
                        if(locationListener.isStarted())
                        {
                            // The "> 0" excludes the -1 that means no fix, and a 0.0 accuracy,
                            // which Location reports when it has none. For example, with a trigger
                            // of 20, 15 m enables the button and 25 m disables it.
                            if(locationListener.getBestAccuracy() <= locationListener.getEnoughPrecisionTrigger() && locationListener.getBestAccuracy() > 0)
                            {
                                solicitarServicoBtnComLocal.setEnabled(true);
                            }
                            else
                            {
                                solicitarServicoBtnComLocal.setEnabled(false);
                            }
                        }

                        else
                        {
                            solicitarServicoBtnComLocal.setEnabled(false);
                        }
                    }

                    else
                    {
                        solicitarServicoBtnComLocal.setEnabled(false);
                    }

                    // The manual button ignores location entirely and depends only on these three
                    // lengths.
                    if (solicitarServicoEdtInformarLocalComplemento.getText().length() >= callerActivity.getResources().getInteger(R.integer.MIN_SOL_SERVICO_COMPLEMENTO_LENGTH) && solicitarServicoEdtInformarLocalEndereco.getText().length() >= callerActivity.getResources().getInteger(R.integer.MIN_SOL_SERVICO_ENDERECO_LENGTH) && solicitarServicoEdtInformarLocalMunicipio.getText().length() >= callerActivity.getResources().getInteger(R.integer.MIN_SOL_SERVICO_MUNICIPIO_LENGTH))
                    {
                        solicitarServicoBtnInformarLocal.setEnabled(true);
                    }

                    else
                    {
                        solicitarServicoBtnInformarLocal.setEnabled(false);
                    }
                }

                else
                {
                    solicitarServicoBtnComLocal.setEnabled(false);
                    solicitarServicoBtnInformarLocal.setEnabled(false);
                }
            }

            else
            {
                // Fraud mode applies the same location and manual-address rules but skips the
                // phone and e-mail checks.
                if(locationListener != null)
                {
                    if(locationListener.isStarted())
                    {
                        if(locationListener.getBestAccuracy() <= locationListener.getEnoughPrecisionTrigger() && locationListener.getBestAccuracy() > 0)
                        {
                            solicitarServicoBtnComLocal.setEnabled(true);
                        }
                        else
                        {
                            solicitarServicoBtnComLocal.setEnabled(false);
                        }
                    }

                    else
                    {
                        solicitarServicoBtnComLocal.setEnabled(false);
                    }
                }

                else
                {
                    solicitarServicoBtnComLocal.setEnabled(false);
                }

                if (solicitarServicoEdtInformarLocalComplemento.getText().length() >= callerActivity.getResources().getInteger(R.integer.MIN_SOL_SERVICO_COMPLEMENTO_LENGTH) && solicitarServicoEdtInformarLocalEndereco.getText().length() >= callerActivity.getResources().getInteger(R.integer.MIN_SOL_SERVICO_ENDERECO_LENGTH) && solicitarServicoEdtInformarLocalMunicipio.getText().length() >= callerActivity.getResources().getInteger(R.integer.MIN_SOL_SERVICO_MUNICIPIO_LENGTH))
                {
                    solicitarServicoBtnInformarLocal.setEnabled(true);
                }

                else
                {
                    solicitarServicoBtnInformarLocal.setEnabled(false);
                }
            }
         }

         else
         {
             solicitarServicoBtnComLocal.setEnabled(false);
             solicitarServicoBtnInformarLocal.setEnabled(false);
         }
     }

    /**
     * Tracks the smallest accuracy radius from the GPS and network providers and reports it
     * through four runnables. It stops on its own once accuracy reaches the good trigger, or when
     * a rejected fix arrives after the time limit.
     */
    private class SolicitarServicoLocationListener implements LocationListener
    {
        Context context;
        LocationManager locationManager;
        /**
         * 360000 ms is six minutes, counted from initListening or the last reset.
         */
        final long MAX_WAIT_TIME_MILLIS = 360000;

        double bestLat;
        double bestLng;
        /**
         * -1 until a fix is known; smaller values mean a tighter fix, in metres.
         */
        float bestAccuracy;


        Runnable callOnBestResult;
        Runnable callOnBellowEnoughPrecisionTrigger;
        Runnable callOnAboveEnoughPrecisionTrigger;
        Runnable callOnFinishing;

        /**
         * started becomes true on the first live update, not on the cached last-known fix, so
         * updateToSendButton keeps the located button off until a real update arrives.
         */
        boolean started = false;
        boolean finished = false;

        /**
         * Wall-clock millis when listening began; the timeout compares it with each fix's own
         * time.
         */
        long start_time;

        int goodPrecisionTrigger;
        int enoughPrecisionTrigger;

        public SolicitarServicoLocationListener(int goodPrecisionTrigger, int enoughPrecisionTrigger)
        {
            this.goodPrecisionTrigger = goodPrecisionTrigger;
            this.enoughPrecisionTrigger = enoughPrecisionTrigger;
        }

        public boolean initListening(Context context, LocationManager locationManager, Runnable callOnBestResult, Runnable callOnBellowEnoughPrecisionTrigger, Runnable callOnAboveEnoughPrecisionTrigger, Runnable callOnFinishing)
        {
            // Every run clears the best values, so a reset starts the comparison over.
            start_time = new Date().getTime();
            bestLat = 0.0d;
            bestLng = 0.0d;
            bestAccuracy = -1;
            this.locationManager = locationManager;
            this.callOnBestResult = callOnBestResult;
            this.callOnBellowEnoughPrecisionTrigger = callOnBellowEnoughPrecisionTrigger;
            this.callOnAboveEnoughPrecisionTrigger = callOnAboveEnoughPrecisionTrigger;
            this.callOnFinishing = callOnFinishing;
            this.context = context;
            Location tempLoc;

            // Without either location permission nothing is registered and false is returned.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                // The cached GPS fix is tried first, then the network one; when one exists it is
                // drawn at once, even before live updates arrive.
                if((tempLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)) == null)
                {
                    tempLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if(tempLoc != null)
                {
                    bestLat = tempLoc.getLatitude();
                    bestLng = tempLoc.getLongitude();
                    bestAccuracy = tempLoc.getAccuracy();

                    callerActivity.runOnUiThread(callOnBestResult);
                }

                // Both providers report to this listener about every 40 ms or on 0.01 m of
                // movement, so the best fix comes from whichever provider is more accurate.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 40, 0.01f, this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 40, 0.01f, this);
                return true;
            }
            else
            {
                return false;
            }
        }

        public double getBestLat()
        {
            return bestLat;
        }

        public double getBestLng()
        {
            return bestLng;
        }

        public float getBestAccuracy()
        {
            return bestAccuracy;
        }

        @Override
        public void onLocationChanged(Location loc)
        {
            // The first live update is always taken, even if worse than the cached fix. After that
            // a fix is taken only if its accuracy is equal or better, so a tie still refreshes the
            // position.
            boolean posted = false;
            if(!started)
            {
                posted = true;
                started = true;
                bestAccuracy = loc.getAccuracy();
                bestLat = loc.getLatitude();
                bestLng = loc.getLongitude();

            }

            else if (loc.getAccuracy() <= bestAccuracy)
            {
                posted = true;
                bestAccuracy = loc.getAccuracy();
                bestLat = loc.getLatitude();
                bestLng = loc.getLongitude();
            }

            if(posted)
            {
                callerActivity.runOnUiThread(callOnBestResult);

                // The two branches are complements, so exactly one threshold callback is posted
                // for each taken fix, on the main thread.
                if(bestAccuracy <= enoughPrecisionTrigger)
                {
                    new Handler(Looper.getMainLooper()).post(callOnBellowEnoughPrecisionTrigger);
                }

                else if(bestAccuracy > enoughPrecisionTrigger)
                {
                    new Handler(Looper.getMainLooper()).post(callOnAboveEnoughPrecisionTrigger);
                }

                // Example with good 10 and enough 30: fixes of 50, 25, 40 and 8 m give above,
                // below, nothing (40 is rejected), then below and finish, at which point updates
                // stop.
                if(bestAccuracy <= goodPrecisionTrigger)
                {
                    locationManager.removeUpdates(this);
                    finished = true;
                    new Handler(Looper.getMainLooper()).post(callOnFinishing);
                }
            }

            else
            {
                // Rejected fixes check the time limit; since taken fixes skip this check, it can
                // only end after six minutes of failing to improve.
                if (loc.getTime() - start_time > MAX_WAIT_TIME_MILLIS)
                {
                    locationManager.removeUpdates(this);
                    finished = true;
                    new Handler(Looper.getMainLooper()).post(callOnFinishing);
                }
            }
        }

        /**
         * Requires initListening to have run, since it reuses the stored manager, context and
         * callbacks; the onTabChanged caller only resets an existing listener.
         */
        public void reset()
        {
            started = false;
            finished = false;

            // Updates are removed before listening starts again, so this listener is never
            // registered twice.
            locationManager.removeUpdates(this);
            initListening(context, locationManager, callOnBestResult, callOnBellowEnoughPrecisionTrigger, callOnAboveEnoughPrecisionTrigger, callOnFinishing);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle)
        {
        }

        @Override
        public void onProviderEnabled(String s)
        {
        }

        @Override
        public void onProviderDisabled(String s)
        {
        }

        public int getGoodPrecisionTrigger()
        {
            return goodPrecisionTrigger;
        }

        public void setGoodPrecisionTrigger(int goodPrecisionTrigger)
        {
            this.goodPrecisionTrigger = goodPrecisionTrigger;
        }

        public int getEnoughPrecisionTrigger()
        {
            return enoughPrecisionTrigger;
        }

        public void setEnoughPrecisionTrigger(int enoughPrecisionTrigger)
        {
            this.enoughPrecisionTrigger = enoughPrecisionTrigger;
        }

        public boolean isStarted()
        {
            return started;
        }

        public boolean isFinished()
        {
            return finished;
        }

    }

    private void setLocationOnMapLatLang(LatLng latLng, float precision, Address address)
    {
        // Does nothing until the map is ready. Old shapes are removed first, and nothing new is
        // drawn when precision is 0 or below.
        if(mMap != null)
        {
            if (innerCircle != null)
            {
                innerCircle.remove();
            }

            if (outterCircle != null)
            {
                outterCircle.remove();
            }

            if (addressMarker != null)
            {
                addressMarker.remove();
            }

            // The outer circle's radius is the accuracy in metres; the inner one is a fixed 4 m
            // dot at the fix.
            if(precision > 0)
            {
                outterCircle = mMap.addCircle(new CircleOptions()
                                   .center(latLng)
                                   .radius(precision)
                                   .fillColor(ContextCompat.getColor(callerActivity, R.color.colorMapOutterCircle))
                                   .visible(true)
                                   .strokeWidth(1.0f)
                );

                innerCircle = mMap.addCircle(new CircleOptions()
                                   .center(latLng)
                                   .radius(4)
                                   .fillColor(ContextCompat.getColor(callerActivity, R.color.colorMapInnerCircle))
                                   .visible(true)
                                   .strokeWidth(0.0f)
                );

                // With an enough trigger of 20: 50 m is over 40 and shows the bad colour, 30 m
                // shows warning, and 15 m shows good.
                if(precision > locationListener.getEnoughPrecisionTrigger() * 2)
                {
                    solicitarServicoTxvPrecision.setTextColor(ContextCompat.getColor(callerActivity, R.color.bad));
                }
                else if(precision > locationListener.getEnoughPrecisionTrigger() && precision <= locationListener.getEnoughPrecisionTrigger() * 2)
                {
                    solicitarServicoTxvPrecision.setTextColor(ContextCompat.getColor(callerActivity, R.color.warning));
                }
                else
                {
                    solicitarServicoTxvPrecision.setTextColor(ContextCompat.getColor(callerActivity, R.color.good));
                }

                // The label changes from "searching" to "best" once the listener has finished.
                if(!locationListener.isFinished())
                {
                    String prec = "Buscando melhor precisão. Atual: " + formatterPrecision.format(precision) + " metros";
                    solicitarServicoTxvPrecision.setText(prec);
                }

                else
                {
                    String prec = "Melhor precisão: " + formatterPrecision.format(precision) + " metros";
                    solicitarServicoTxvPrecision.setText(prec);
                }

                // Only a non-null address replaces bestAddress, so a failed geocode keeps the last
                // good one for sending.
                if(address != null)
                {
                    bestAddress = address;

                    if(addressMarker != null)
                    {
                        addressMarker.remove();
                    }

                    LatLng addressLatLng = new LatLng(address.getLatitude(), address.getLongitude());

                    // The camera follows the geocoded address point at zoom 17 over one second;
                    // with no address it goes to the fix itself.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(addressLatLng, 17), 1000, null);

                    MarkerOptions opt = new MarkerOptions().position(addressLatLng).title(address.getAddressLine(0));
                    addressMarker = mMap.addMarker(opt);
                    addressMarker.showInfoWindow();
                }

                else
                {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17), 1000, null);
                }
            }
        }
    }

    private void updateMapLoadingAddress(LatLng latLng)
    {
        // Each better fix restarts the address loader with the new coordinates, replacing any
        // earlier arguments.
        Bundle addressGetterArgs = new Bundle();
        addressGetterArgs.putParcelable(LOADER_ARG_KEY_LATLNG, latLng);

        LoaderManager loaderManager = callerActivity.getLoaderManager();

        // The same init-or-restart pattern as getFaturas. The result is drawn with the listener's
        // best values at finish time, not with the LatLng passed here.
        android.content.Loader loader = loaderManager.getLoader(ADDRESS_LOADER_ID);

        if(loader == null)
        {
            loaderManager.initLoader(ADDRESS_LOADER_ID, addressGetterArgs, this).forceLoad();
        }
        else
        {
            loaderManager.restartLoader(ADDRESS_LOADER_ID, addressGetterArgs, this).forceLoad();
        }
    }

    private void sendSolServico(SolicitacaoServico sol)
    {
        Bundle solServicoArgs = new Bundle();

        // The request travels through the Bundle as a Serializable, so SolicitacaoServico must
        // implement Serializable.
        solServicoArgs.putSerializable(LOADER_ARG_KEY_SOL_SERVICO, sol);

        LoaderManager loaderManager = callerActivity.getLoaderManager();

        // loaderToUse must already be set by the send click, which picks the loader with or
        // without registration.
        android.content.Loader loader = loaderManager.getLoader(loaderToUse);

        if(loader == null)
        {
            loaderManager.initLoader(loaderToUse, solServicoArgs, this).forceLoad();
        }
        else
        {
            loaderManager.restartLoader(loaderToUse, solServicoArgs, this).forceLoad();
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        // Builds the loader that matches the ID, taking its input from the bundle keys used by the
        // method that started it.
        if(id == ADDRESS_LOADER_ID)
        {
            return new AddressGetterLoader(callerActivity, (LatLng) args.getParcelable(LOADER_ARG_KEY_LATLNG));
        }
        else if(id == SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA)
        {
            return new SolServicoPosterLoaderComMatricula(callerActivity, (SolicitacaoServico) args.getSerializable(LOADER_ARG_KEY_SOL_SERVICO));
        }
        else if(id == SEND_SOL_SERVICO_LOADER_ID_SEM_MATRICULA)
        {
            return new SolServicoPosterLoaderSemMatricula(callerActivity, (SolicitacaoServico) args.getSerializable(LOADER_ARG_KEY_SOL_SERVICO));
        }
        else if(id == FATURAS_LOADER_ID)
        {
            return new FaturasGetterLoader(callerActivity, args.getString(LOADER_ARG_KEY_ID_MATRICULA));
        }
        // An ID outside the four known ones yields no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        if(loader.getId() == ADDRESS_LOADER_ID)
        {
                Address retorno = (Address)data;
                // The fix drawn is the listener's current best one, which may be newer than the
                // coordinates the geocode was started with.
                setLocationOnMapLatLang(new LatLng(locationListener.getBestLat(), locationListener.getBestLng()), locationListener.getBestAccuracy(), retorno);
        }
        else if(loader.getId() == SEND_SOL_SERVICO_LOADER_ID_SEM_MATRICULA)
        {
            // The send without registration returns only a status code; success shows the queued
            // message and then returns to the main view.
            Integer retorno = (Integer)data;
            // The progress dialog from the send click is closed before any result dialog.
            NortenexUtils.dismissAnyDialog();
            if(retorno == ResourceManagerStatusTypes.WHAT_OPERATION_OK)
            {
                NortenexUtils.showInfoModalDialogAndExecute(callerActivity, "Informação", "Sua solicitação foi recebida pela caema e está na fila para geração de protocolo, aguarde o contato de confirmação da CAEMA.", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mainController.getBackToMainView(false);
                    }
                });

            }
            else if(retorno == ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE)
            {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Houve um erro na trasmissão dos dados e não foi possivel completar a operação, por favor tente novamente mais tarde.");
            }

            else
            {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Houve um erro no processamento da sua requisição, favor tente novamente mais tarde.");
            }
        }

        else if(loader.getId() == SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA)
        {
            Integer retorno = (Integer)data;
            NortenexUtils.dismissAnyDialog();
            if(retorno == ResourceManagerStatusTypes.WHAT_OPERATION_OK)
            {
                // On success the loader with registration also carries the server reply; a zero
                // error shows the protocol and R.A. numbers and then opens the tracking view,
                // while any other error shows the server's own message.
                final InserirRAReturn insrRas = ((SolServicoPosterLoaderComMatricula) loader).getRetorno();

                if(insrRas != null)
                {
                    if(insrRas.getError() == 0)
                    {
                        NortenexUtils.showInfoModalDialogAndExecute(callerActivity, "Informação", "Sua solicitação foi recebida pela caema.\nProtocolo: " + insrRas.getNumeroProtocolo() + "\nR.A.: " + insrRas.getRegistroAtendimento(), new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mainController.goToAcompanharServicoView(false);
                            }
                        });
                    }
                    else
                    {
                        NortenexUtils.showErrorInfoDialog(callerActivity, insrRas.getMsg());
                    }
                }
                else
                {
                    NortenexUtils.showErrorInfoDialog(callerActivity, "Houve um erro no processamento da sua requisição, favor tente novamente mais tarde.");
                }
            }
            else if(retorno == ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE)
            {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Houve um erro na trasmissão dos dados e não foi possivel completar a operação, por favor tente novamente mais tarde.");
            }

            else
            {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Houve um erro no processamento da sua requisição, favor tente novamente mais tarde.");
            }
        }

        else if(loader.getId() == FATURAS_LOADER_ID)
        {
            // A null or empty list, or no overdue unpaid bill, reveals the form below; the first
            // overdue bill found shows the debt dialog and returns with the form still hidden.
            ArrayList<Fatura> result = (ArrayList<Fatura>)data;

            if(result != null && !result.isEmpty())
            {
                Calendar calVencimento = Calendar.getInstance();

                for(Fatura fatura:result)
                {
                    //Status 0: unpaid bill
                    if(fatura.getStatusPagamento() == 0 && fatura.getValor() > 0)
                    {
                        // An unpaid bill counts as overdue from midnight after its due date: due
                        // on the 10th gives the 11th at 00:00, so it is still fine late on the
                        // 10th and blocks from the 11th.
                        calVencimento.setTime(fatura.getVencimento());
                        calVencimento.add(Calendar.DAY_OF_MONTH, 1);
                        calVencimento.set(Calendar.HOUR_OF_DAY, 0);
                        calVencimento.set(Calendar.MINUTE, 0);
                        calVencimento.set(Calendar.SECOND, 0);
                        calVencimento.set(Calendar.MILLISECOND, 0);

                        if(calVencimento.getTime().getTime() <= new Date().getTime())
                        {
                            NortenexUtils.showInfoModalDialogAndExecute(callerActivity, "Informação", "Este imóvel possui débitos e não poderá ser religado até a sua regularização.", "Consultar", new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    MainController.getInstance().goToFaturas(false);
                                }
                            });
                            return;
                        }
                    }
                }
            }

            // The same reveal sequence as control's non-reconnection branch, run here only after
            // the bills check passes.
            lilLoading.setVisibility(View.GONE);
            lilSolicitarServicosDados.setVisibility(View.VISIBLE);
            populatePhoneNumber();
            populateEmail();
            initLocationService();
            mainController.requestPendingPermissions();
        }
    }

    /**
     * Nothing is held from loader results, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(Loader loader)
    {

    }

    @Override
    public void uncontrol()
    {
        // Stops location updates when a listener was created; the map and loaders are left as they
        // are.
        if(locationListener != null)
        {
            ((LocationManager)callerActivity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    }
}
