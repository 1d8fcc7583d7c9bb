/*
 * Drives the invoices screen for the active link, which it gets from MainController. It splits
 * invoices into an open tab and a paid tab, and it also produces invoice and CND PDFs. control
 * must run first: it resolves the loader ids and views, wires the tabs and buttons, and starts the
 * list load. That load returns in onLoadFinished, which sorts the list through
 * parseFaturasToHashMap, fills two RecyclerViews via FaturaListAdapter and stores per-tab states
 * that setScreenState renders. A PDF result is opened or shared according to generatePDFMode,
 * which each button sets just before its request.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.Fatura;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.loaders.CNDPdfGetterLoader;
import br.com.nortenex.caemarcm.loaders.FaturaPdfGetterLoader;
import br.com.nortenex.caemarcm.loaders.FaturasGetterLoader;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;
import br.com.nortenex.caemarcm.utils.NortenexUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * One instance serves as the GUIController for this screen and as the raw LoaderCallbacks for all
 * three loaders, telling them apart only by loader id.
 */
public class FaturasController implements GUIController, LoaderManager.LoaderCallbacks {

    /**
     * The loader ids come from integer resources in control. Until control runs they hold the int
     * default 0, so the id comparisons in onCreateLoader and onLoadFinished depend on control
     * having run first.
     */
    private int FATURAS_LOADER_PDF_ID;
    private int FATURAS_LOADER_ID;
    private int CND_LOADER_ID;
    private Activity callerActivity;
    private ViewGroup rootLayout;
    private TabHost tabHost;
    private MainController mainController;
    /**
     * Key 0 holds open invoices and key 1 holds paid ones, matching the status codes. Each
     * successful list load replaces the whole map.
     */
    private HashMap<Integer, ArrayList<Fatura>> faturas;
    private RecyclerView faturasRcyFaturas, faturasRcyPagamentos;
    private TextView faturasTxvTabMessage, txvReloadFaturas, txvReloadPagamentos, txvGerarCND;
    private LinearLayout lilBuscandoFaturas, lilBuscandoPagamentos, lilNoDataFaturas, lilNoDataPagamentos, lilNoConnectionFaturas, lilNoConnectionPagamentos;
    /**
     * These Bundle keys are shared by the request methods, onCreateLoader and
     * WriteSDPermissionHandler. The requesting-loader key tells the handler which PDF request to
     * repeat.
     */
    private static final String LOADER_ARG_KEY_ID_MATRICULA = "LOADER_ARG_KEY_ID_MATRICULA", LOADER_ARG_KEY_ID_CONTA = "LOADER_ARG_KEY_ID_CONTA", LOADER_ARG_KEY_LOADER_REQUESTING_PERMISSION = "LOADER_ARG_KEY_LOADER_REQUESTING_PERMISSION";
    /**
     * Each string is both the tab tag and its visible label, and setScreenState compares the
     * current tab tag against them.
     */
    private static final String TAB_ID_1 = "Em Aberto", TAB_ID_2 = "Pagas";
    /**
     * Each tab is in exactly one of these states, and each state maps to one visible view:
     * loading, list, empty message or connection error.
     */
    private static final int SCREEN_STATE_SYNC = 0, SCREEN_STATE_SHOW = 1, SCREEN_STATE_NO_DATA = 2, SCREEN_STATE_NO_CONNECTION = 3;
    /**
     * These hold the last known state of each tab, so that a tab switch can re-render without
     * reloading.
     */
    private int faturasState = SCREEN_STATE_SYNC,
            pagamentosState = SCREEN_STATE_SYNC;

    /**
     * Set to true only when no open invoice is past its due day. parseFaturasToHashMap computes
     * it, onVinculoChanged clears it, and setScreenState uses it to show the CND button on the
     * first tab.
     */
    private boolean geraCND = false;
    /**
     * Both PDF loaders read this mode when their result arrives: 1 opens the file in a viewer and
     * 2 sends it through a share chooser.
     */
    private static final int GENERATE_TO_OPEN = 1, GENERATE_TO_SHARE = 2;
    private int generatePDFMode = GENERATE_TO_OPEN;

    /**
     * Stores only the activity. Views, loader ids and the MainController reference are resolved
     * later, in control.
     */
    public FaturasController(Activity callerActivity) {
        this.callerActivity = callerActivity;
    }

    @Override
    public void control(ViewGroup rootLayout) {
        this.rootLayout = rootLayout;

        // The same ids must be used in the request methods and in the callbacks; otherwise a
        // result would match no branch.
        FATURAS_LOADER_PDF_ID = callerActivity.getResources().getInteger(R.integer.FATURA_PDF_LOADER_ID);
        FATURAS_LOADER_ID = callerActivity.getResources().getInteger(R.integer.FATURAS_LOADER_ID);
        CND_LOADER_ID = callerActivity.getResources().getInteger(R.integer.CND_LOADER_ID);

        // The singleton supplies the active link's registration number and the active-controller
        // check used in onLoadFinished.
        mainController = MainController.getInstance();


        faturas = new HashMap<>();

        //inicializa o tab host
        tabHost = this.rootLayout.findViewById(R.id.faturas_tbh_faturas);
        // A TabHost found by id has to be set up before any tab is added; addTab fails otherwise.
        tabHost.setup();
        TabHost.TabSpec spec = tabHost.newTabSpec(TAB_ID_1);
        spec.setContent(R.id.faturas_lil_tab1);
        spec.setIndicator(TAB_ID_1);
        tabHost.addTab(spec);
        // Tab child indexes follow the order in which tabs were added, so index 0 is the
        // open-invoices tab.
        TabWidget tabWidget = tabHost.findViewById(android.R.id.tabs);
        TextView textView = tabWidget.getChildTabViewAt(0).findViewById(android.R.id.title);
        textView.setTextSize(14);
        textView.setTextColor(ContextCompat.getColor(callerActivity, R.color.white));


        spec = tabHost.newTabSpec(TAB_ID_2);
        spec.setContent(R.id.faturas_lil_tab2);
        spec.setIndicator(TAB_ID_2);
        tabHost.addTab(spec);
        // Index 1 is the paid tab, which was added second.
        textView = tabWidget.getChildTabViewAt(1).findViewById(android.R.id.title);
        textView.setTextSize(14);
        textView.setTextColor(ContextCompat.getColor(callerActivity, R.color.white));


        // Switching tabs only re-renders from the stored states; it never starts a new load.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
            setScreenState(faturasState, pagamentosState);
            }
        });


        lilBuscandoFaturas = this.rootLayout.findViewById(R.id.lil_buscando_faturas);
        lilBuscandoPagamentos = this.rootLayout.findViewById(R.id.lil_buscando_pagamentos);
        lilNoDataFaturas = this.rootLayout.findViewById(R.id.lil_no_data_faturas);
        lilNoDataPagamentos = this.rootLayout.findViewById(R.id.lil_no_data_pagamentos);
        lilNoConnectionFaturas = this.rootLayout.findViewById(R.id.lil_no_connection_faturas);
        lilNoConnectionPagamentos = this.rootLayout.findViewById(R.id.lil_no_connection_pagamentos);

        txvReloadFaturas = this.rootLayout.findViewById(R.id.txv_reload_faturas);
        // One loader fills both tabs, so reloading from either tab resets both states to loading
        // and fetches the whole list again.
        txvReloadFaturas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScreenState(SCREEN_STATE_SYNC,SCREEN_STATE_SYNC);
                getFaturas(String.valueOf(mainController.getVinculoAtivo().getMatricula()));
            }
        });

        // This does the same as the open tab's reload: both tabs go back to loading while the
        // single list request runs.
        txvReloadPagamentos = this.rootLayout.findViewById(R.id.txv_reload_pagamentos);
        txvReloadPagamentos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScreenState(SCREEN_STATE_SYNC,SCREEN_STATE_SYNC);
                getFaturas(String.valueOf(mainController.getVinculoAtivo().getMatricula()));
            }
        });

        txvGerarCND = this.rootLayout.findViewById(R.id.txv_gerar_cnd);
        // The CND button always asks for the PDF to be opened. The mode is set before the request
        // so that the result branch picks the viewer path.
        txvGerarCND.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generatePDFMode = GENERATE_TO_OPEN;
                getPDFCND(String.valueOf(mainController.getVinculoAtivo().getMatricula()));
            }
        });

        faturasRcyFaturas = this.rootLayout.findViewById(R.id.rcy_faturas_faturas);
        faturasRcyPagamentos = this.rootLayout.findViewById(R.id.rcy_faturas_pagamentos);
        faturasTxvTabMessage = this.rootLayout.findViewById(R.id.faturas_txv_tab_message);

        //atualiza as informações da tela
        getFaturas(String.valueOf(mainController.getVinculoAtivo().getMatricula()));
    }

    @Override
    public void uncontrol() {
        // Only fetches the LoaderManager. No loader is stopped here, so results that arrive later
        // are filtered out by the active-controller check in onLoadFinished.
        callerActivity.getLoaderManager();
    }

    @Override
    public void onVinculoChanged() {
        geraCND = false;
            setScreenState(SCREEN_STATE_SYNC,SCREEN_STATE_SYNC);
            getFaturas(String.valueOf(mainController.getVinculoAtivo().getMatricula()));
    }

    /**
     * Splits invoices by payment status, sorts each group newest reference first, and sets geraCND
     * as a side effect. The Fatura objects passed in are changed in place for zero-value bills.
     */
    private HashMap<Integer, ArrayList<Fatura>> parseFaturasToHashMap(ArrayList<Fatura> faturasArray) throws ParseException {
        SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyyMMdd");
        HashMap<Integer, ArrayList<Fatura>> faturasHasMap = new HashMap<>();
        ArrayList<Fatura> faturasEmAberto = new ArrayList<>();
        ArrayList<Fatura> faturasPagas = new ArrayList<>();
        Fatura fatura;
        for (int i = 0; i < faturasArray.size(); i++) {
            fatura = faturasArray.get(i);
            // A bill with value 0 is treated as paid on its due date, so it lands in the paid list
            // and its row shows a paid label with that date.
            if (fatura.getValor() == 0) {
                fatura.setStatusPagamento(1);
                fatura.setDataPagamento(fatura.getVencimento());
            }
            // 0 = em aberto, 1 = pago
            if (fatura.getStatusPagamento() == 0) {
                faturasEmAberto.add(fatura);
            } else if (fatura.getStatusPagamento() == 1) {
                faturasPagas.add(fatura);
            }
        }
        //organiza as faturas
        Collections.sort(faturasEmAberto, new Comparator<Fatura>() {
            @Override
            public int compare(Fatura fatura, Fatura t1) {
                if (fatura.getReferencia().after(t1.getReferencia())) {
                    return -1;
                } else {
                    if (fatura.getReferencia().before(t1.getReferencia())) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });

        // The paid list uses the same descending reference order as the open list.
        Collections.sort(faturasPagas, new Comparator<Fatura>() {
            @Override
            public int compare(Fatura fatura, Fatura t1) {
                if (fatura.getReferencia().after(t1.getReferencia())) {
                    return -1;
                } else {
                    if (fatura.getReferencia().before(t1.getReferencia())) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });

        // The flag starts true and turns false at the first overdue open bill. An empty open list
        // therefore leaves CND generation allowed.
        geraCND = true;
        // Dates are compared as yyyyMMdd numbers, so time of day is ignored. A bill due yesterday
        // gives a smaller number than today's and counts as overdue; a bill due today gives an
        // equal number and does not.
        long dateNow = Long.parseLong(ymdFormat.format(new Date()));
        for (Fatura f : faturasEmAberto) {
            if (Long.parseLong(ymdFormat.format(f.getVencimento())) < dateNow) {
                geraCND = false;
                break;
            }
        }
        //adiciona ao hashmap
        faturasHasMap.put(0, faturasEmAberto);
        faturasHasMap.put(1, faturasPagas);
        return faturasHasMap;
    }

    @Override
    public Loader onCreateLoader(int loaderId, Bundle args) {
        if (loaderId == FATURAS_LOADER_PDF_ID) {
            return new FaturaPdfGetterLoader(callerActivity, args.getString(LOADER_ARG_KEY_ID_CONTA));
        } else if (loaderId == FATURAS_LOADER_ID) {
            return new FaturasGetterLoader(callerActivity, args.getString(LOADER_ARG_KEY_ID_MATRICULA));
        } else if (loaderId == CND_LOADER_ID) {
            return new CNDPdfGetterLoader(callerActivity, args.getString(LOADER_ARG_KEY_ID_MATRICULA));
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        if (mainController.isAcvtiveGUIController(FaturasController.this)) {
            if (loader.getId() == FATURAS_LOADER_PDF_ID) {
                // This closes the progress dialog opened by getPDFFatura, whether the PDF
                // succeeded or failed.
                NortenexUtils.dismissAnyDialog();
                // A non-null result is cast to File. Any other type would fail the cast below.
                if (result != null) {
                    Toast.makeText(callerActivity, "Documento Gerado", Toast.LENGTH_LONG).show();
                    if(generatePDFMode == GENERATE_TO_OPEN){
                        Intent openPDFIntent = new Intent(Intent.ACTION_VIEW);
                        Uri pdfFile;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            pdfFile = FileProvider.getUriForFile(callerActivity.getApplicationContext(), "br.com.nortenex.caemarcm.provider", (File) result);
                        } else {
                            pdfFile = Uri.fromFile((File) result);
                        }
                        openPDFIntent.setDataAndType(pdfFile, "application/pdf");
                        // NO_HISTORY keeps the viewer activity out of the back stack once the user
                        // leaves it.
                        openPDFIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        // The URI grant is applied both to the inner intent and to the chooser
                        // that wraps it, since the chooser is the intent that is actually started.
                        NortenexUtils.grantUriPermissionsForFileShare(callerActivity, openPDFIntent, pdfFile);
                        Intent chooser = Intent.createChooser(openPDFIntent, "Abrir PDF");
                        NortenexUtils.grantUriPermissionsForFileShare(callerActivity, chooser, pdfFile);
                        // If no app can handle a PDF, the chooser cannot start, and the user sees
                        // an explanatory dialog instead of a crash.
                        try {
                            callerActivity.startActivity(chooser);
                        } catch (ActivityNotFoundException e) {
                            NortenexUtils.showErrorInfoDialog(callerActivity, "Você precisa de um visualizador de PDF para abrir o arquivo.");
                        }
                    } else if(generatePDFMode == GENERATE_TO_SHARE){
                        Uri pdfFile;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            pdfFile = FileProvider.getUriForFile(callerActivity.getApplicationContext(), "br.com.nortenex.caemarcm.provider", (File) result);
                        } else {
                            pdfFile = Uri.fromFile((File) result);
                        }
                        Intent sendFatura = new Intent();
                        sendFatura.setAction(Intent.ACTION_SEND);
                        sendFatura.putExtra(Intent.EXTRA_TEXT, "Aqui vai a fatura da CAEMA!");
                        sendFatura.putExtra(Intent.EXTRA_STREAM, pdfFile);
                        sendFatura.setType("application/pdf");
                        sendFatura.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        NortenexUtils.grantUriPermissionsForFileShare(callerActivity, sendFatura, pdfFile);
                        Intent chooser = Intent.createChooser(sendFatura, "Enviar fatura");
                        NortenexUtils.grantUriPermissionsForFileShare(callerActivity, chooser, pdfFile);
                        callerActivity.startActivity(chooser);
                    }
                }else {
                    // A null result means the PDF could not be generated. A generic retry message
                    // is shown.
                    NortenexUtils.showErrorInfoDialog(callerActivity, "Houve um erro com a geração do documento, tente novamente mais tarde");
                }
            } else if (loader.getId() == FATURAS_LOADER_ID) {
                if (result != null) {
                    try {
                        // The loader result is expected to be an ArrayList of Fatura. The
                        // unchecked cast is where a different type would fail.
                        faturas = parseFaturasToHashMap((ArrayList<Fatura>) result);
                        if (!faturas.get(0).isEmpty()) {
                            // A new adapter is built on every load; it copies the list, so later
                            // changes to the map do not affect the rows shown.
                            FaturaListAdapter adapterFaturas = new FaturaListAdapter(faturas.get(0), callerActivity, LayoutInflater.from(callerActivity), R.layout.layout_faturas_e_2_via_list_row);
                            faturasRcyFaturas.setAdapter(adapterFaturas);
                            // A fresh layout manager is set on each load alongside the new
                            // adapter.
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(callerActivity,
                                    LinearLayoutManager.VERTICAL, false);
                            faturasRcyFaturas.setLayoutManager(linearLayoutManager);
                            // The divider is added only once. Without this check every reload
                            // would stack another divider on the same RecyclerView.
                            if (faturasRcyFaturas.getItemDecorationCount() == 0) {
                                RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(
                                        faturasRcyFaturas.getContext(),
                                        linearLayoutManager.getOrientation());
                                faturasRcyFaturas.addItemDecoration(dividerItemDecoration);
                            }
                            faturasState = SCREEN_STATE_SHOW;
                        } else {
                            // An empty open list marks the tab as no-data; the old adapter, if
                            // any, stays attached but its RecyclerView is hidden by
                            // setScreenState.
                            faturasState = SCREEN_STATE_NO_DATA;
                        }
                        // The paid tab goes through the same steps as the open tab, with its own
                        // RecyclerView and state.
                        if (!faturas.get(1).isEmpty()) {
                            FaturaListAdapter adapterPagamentos = new FaturaListAdapter(faturas.get(1), callerActivity, LayoutInflater.from(callerActivity), R.layout.layout_faturas_e_2_via_list_row);
                            faturasRcyPagamentos.setAdapter(adapterPagamentos);
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(callerActivity,
                                    LinearLayoutManager.VERTICAL, false);
                            faturasRcyPagamentos.setLayoutManager(linearLayoutManager);
                            if (faturasRcyPagamentos.getItemDecorationCount() == 0) {
                                RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(
                                        faturasRcyPagamentos.getContext(),
                                        linearLayoutManager.getOrientation());
                                faturasRcyPagamentos.addItemDecoration(dividerItemDecoration);
                            }
                            pagamentosState = SCREEN_STATE_SHOW;
                        } else {
                            pagamentosState = SCREEN_STATE_NO_DATA;
                        }
                    } catch (ParseException e) {
                        NortenexUtils.showErrorInfoDialogAndExecute(callerActivity,
                                "Ocorreu um erro para processar requisição, retornando a tela inicial.",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mainController.getBackToMainView(false);
                                    }
                                });
                    }
                    // Renders both stored states; only the views of the current tab become
                    // visible.
                    setScreenState(faturasState, pagamentosState);
                } else {
                    // A null list is split by the loader's status: resource-not-found means the
                    // link has no invoices, and any other status is shown as a connection error on
                    // both tabs.
                    if (((FaturasGetterLoader) loader).getStatus() == ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND) {
                        faturasState = SCREEN_STATE_NO_DATA;
                        pagamentosState = SCREEN_STATE_NO_DATA;
                        setScreenState(SCREEN_STATE_NO_DATA, SCREEN_STATE_NO_DATA);
                    } else {
                        faturasState = SCREEN_STATE_NO_CONNECTION;
                        pagamentosState = SCREEN_STATE_NO_CONNECTION;
                        setScreenState(SCREEN_STATE_NO_CONNECTION, SCREEN_STATE_NO_CONNECTION);
                    }
                }
            } else if (loader.getId() == CND_LOADER_ID) {
                // The CND result goes through the same steps as the invoice PDF: the progress
                // dialog from getPDFCND closes, then the file is opened or shared according to
                // generatePDFMode.
                NortenexUtils.dismissAnyDialog();
                if (result != null) {
                    Toast.makeText(callerActivity, "Documento Gerado", Toast.LENGTH_LONG).show();
                    if(generatePDFMode == GENERATE_TO_OPEN){
                        Intent openPDFIntent = new Intent(Intent.ACTION_VIEW);
                        Uri pdfFile;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            pdfFile = FileProvider.getUriForFile(callerActivity.getApplicationContext(), "br.com.nortenex.caemarcm.provider", (File) result);
                        } else {
                            pdfFile = Uri.fromFile((File) result);
                        }
                        openPDFIntent.setDataAndType(pdfFile, "application/pdf");
                        openPDFIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        NortenexUtils.grantUriPermissionsForFileShare(callerActivity, openPDFIntent, pdfFile);
                        Intent chooser = Intent.createChooser(openPDFIntent, "Abrir PDF");
                        NortenexUtils.grantUriPermissionsForFileShare(callerActivity, chooser, pdfFile);
                        try {
                            callerActivity.startActivity(chooser);
                        } catch (ActivityNotFoundException e) {
                            NortenexUtils.showErrorInfoDialog(callerActivity, "Você precisa de um visualizador de PDF para abrir o arquivo.");
                        }
                    } else if(generatePDFMode == GENERATE_TO_SHARE){
                        Uri pdfFile;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            pdfFile = FileProvider.getUriForFile(callerActivity.getApplicationContext(), "br.com.nortenex.caemarcm.provider", (File) result);
                        } else {
                            pdfFile = Uri.fromFile((File) result);
                        }
                        // The CND share intent differs from the invoice one only in its text and
                        // chooser title.
                        Intent sendCND = new Intent();
                        sendCND.setAction(Intent.ACTION_SEND);
                        sendCND.putExtra(Intent.EXTRA_TEXT, "Aqui vai a CND da CAEMA.");
                        sendCND.putExtra(Intent.EXTRA_STREAM, pdfFile);
                        sendCND.setType("application/pdf");
                        sendCND.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        NortenexUtils.grantUriPermissionsForFileShare(callerActivity, sendCND, pdfFile);
                        Intent chooser = Intent.createChooser(sendCND, "Enviar CND");
                        NortenexUtils.grantUriPermissionsForFileShare(callerActivity, chooser, pdfFile);
                        callerActivity.startActivity(chooser);
                    }
                } else {
                    NortenexUtils.showErrorInfoDialog(callerActivity, "Houve um erro com a geração do documento, tente novamente mais tarde");
                }
            }
        }
    }

    /**
     * Nothing needs to be released here, because each adapter holds its own copy of its list.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }


    /**
     * Stores both states, then updates only the current tab: every view of the other tab is set
     * GONE, and exactly one of the four views for the current state is made visible. If the
     * current tag matches neither tab id, nothing changes.
     */
    private void setScreenState(int stateFaturas, int statePagamentos) {
        faturasState = stateFaturas;
        pagamentosState = statePagamentos;
        // The visibility changes below are animated as one transition on the root layout.
        TransitionManager.beginDelayedTransition(rootLayout);
        if (tabHost.getCurrentTabTag().equals(TAB_ID_1)) {
            // The open tab shows the payment-clearing notice, while the paid tab shows its own
            // message, so the text tracks the selected tab.
            faturasTxvTabMessage.setText(R.string.mensagem_prazo_compensacao_pagamento);
            lilBuscandoPagamentos.setVisibility(View.GONE);
            faturasRcyPagamentos.setVisibility(View.GONE);
            lilNoDataPagamentos.setVisibility(View.GONE);
            lilNoConnectionPagamentos.setVisibility(View.GONE);
            if (faturasState == SCREEN_STATE_SYNC) {
                lilNoDataFaturas.setVisibility(View.GONE);
                lilNoConnectionFaturas.setVisibility(View.GONE);
                faturasRcyFaturas.setVisibility(View.GONE);
                lilBuscandoFaturas.setVisibility(View.VISIBLE);
            } else if (faturasState == SCREEN_STATE_SHOW) {
                lilNoDataFaturas.setVisibility(View.GONE);
                lilNoConnectionFaturas.setVisibility(View.GONE);
                lilBuscandoFaturas.setVisibility(View.GONE);
                faturasRcyFaturas.setVisibility(View.VISIBLE);
            } else if (faturasState == SCREEN_STATE_NO_DATA) {
                lilNoConnectionFaturas.setVisibility(View.GONE);
                lilBuscandoFaturas.setVisibility(View.GONE);
                faturasRcyFaturas.setVisibility(View.GONE);
                lilNoDataFaturas.setVisibility(View.VISIBLE);
            } else if (faturasState == SCREEN_STATE_NO_CONNECTION) {
                lilBuscandoFaturas.setVisibility(View.GONE);
                faturasRcyFaturas.setVisibility(View.GONE);
                lilNoDataFaturas.setVisibility(View.GONE);
                lilNoConnectionFaturas.setVisibility(View.VISIBLE);
            }
            // The CND button appears only on the open tab and only when no open bill is overdue.
            if (geraCND) {
                txvGerarCND.setVisibility(View.VISIBLE);
            } else {
                txvGerarCND.setVisibility(View.GONE);
            }
        } else if (tabHost.getCurrentTabTag().equals(TAB_ID_2)) {
            // The CND button is hidden on the paid tab whatever geraCND holds.
            txvGerarCND.setVisibility(View.GONE);
            faturasTxvTabMessage.setText(R.string.mensagem_pagamentos_exibidos);
            lilBuscandoFaturas.setVisibility(View.GONE);
            faturasRcyFaturas.setVisibility(View.GONE);
            lilNoDataFaturas.setVisibility(View.GONE);
            lilNoConnectionFaturas.setVisibility(View.GONE);
            if (pagamentosState == SCREEN_STATE_SYNC) {
                faturasRcyPagamentos.setVisibility(View.GONE);
                lilNoDataPagamentos.setVisibility(View.GONE);
                lilNoConnectionPagamentos.setVisibility(View.GONE);
                lilBuscandoPagamentos.setVisibility(View.VISIBLE);
            } else if (pagamentosState == SCREEN_STATE_SHOW) {
                lilNoDataPagamentos.setVisibility(View.GONE);
                lilNoConnectionPagamentos.setVisibility(View.GONE);
                lilBuscandoPagamentos.setVisibility(View.GONE);
                faturasRcyPagamentos.setVisibility(View.VISIBLE);
            } else if (pagamentosState == SCREEN_STATE_NO_DATA) {
                lilNoConnectionPagamentos.setVisibility(View.GONE);
                lilBuscandoPagamentos.setVisibility(View.GONE);
                faturasRcyPagamentos.setVisibility(View.GONE);
                lilNoDataPagamentos.setVisibility(View.VISIBLE);
            } else if (pagamentosState == SCREEN_STATE_NO_CONNECTION) {
                lilBuscandoPagamentos.setVisibility(View.GONE);
                faturasRcyPagamentos.setVisibility(View.GONE);
                lilNoDataPagamentos.setVisibility(View.GONE);
                lilNoConnectionPagamentos.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requests one invoice PDF by account id. The requesting loader id is stored in the Bundle so
     * that WriteSDPermissionHandler can repeat this exact call. The progress dialog is closed in
     * onLoadFinished.
     */
    private void getPDFFatura(String idConta) {
        Bundle loaderArgs = new Bundle();
        loaderArgs.putString(LOADER_ARG_KEY_ID_CONTA, idConta);
        loaderArgs.putInt(LOADER_ARG_KEY_LOADER_REQUESTING_PERMISSION, FATURAS_LOADER_PDF_ID);
        LoaderManager loaderManager = callerActivity.getLoaderManager();
        NortenexUtils.showCancelableIndeterminateProgressDialog(callerActivity, "Aguarde...", "Gerando fatura.");
        // initLoader would reuse an existing loader with its old arguments, so a second request
        // restarts the loader to pick up the new account id. forceLoad then starts loading
        // immediately.
        Loader ldrFaturas = loaderManager.getLoader(FATURAS_LOADER_PDF_ID);
        if (ldrFaturas == null) {
            loaderManager.initLoader(FATURAS_LOADER_PDF_ID, loaderArgs, FaturasController.this).forceLoad();
        } else {
            loaderManager.restartLoader(FATURAS_LOADER_PDF_ID, loaderArgs, FaturasController.this).forceLoad();
        }
    }

    /**
     * Requests the CND PDF for a registration number, using the same init-or-restart and
     * progress-dialog pattern as getPDFFatura but with the CND loader id.
     */
    private void getPDFCND(String matricula) {
        Bundle loaderArgs = new Bundle();
        loaderArgs.putString(LOADER_ARG_KEY_ID_MATRICULA, matricula);
        loaderArgs.putInt(LOADER_ARG_KEY_LOADER_REQUESTING_PERMISSION, CND_LOADER_ID);
        LoaderManager loaderManager = callerActivity.getLoaderManager();
        NortenexUtils.showCancelableIndeterminateProgressDialog(callerActivity, "Aguarde...", "Gerando CND.");
        Loader ldrFaturas = loaderManager.getLoader(CND_LOADER_ID);
        if (ldrFaturas == null) {
            loaderManager.initLoader(CND_LOADER_ID, loaderArgs, FaturasController.this).forceLoad();
        } else {
            loaderManager.restartLoader(CND_LOADER_ID, loaderArgs, FaturasController.this).forceLoad();
        }
    }

    /**
     * Fetches the invoice list. There is no progress dialog here: the tabs' loading views show the
     * wait, and no permission key is stored because this request never goes through
     * WriteSDPermissionHandler.
     */
    private void getFaturas(String matricula) {
        Bundle loaderArgs = new Bundle();
        loaderArgs.putString(LOADER_ARG_KEY_ID_MATRICULA, matricula);
        LoaderManager loaderManager = callerActivity.getLoaderManager();
        Loader ldrFaturas = loaderManager.getLoader(FATURAS_LOADER_ID);
        if (ldrFaturas == null) {
            loaderManager.initLoader(FATURAS_LOADER_ID, loaderArgs, FaturasController.this).forceLoad();
        } else {
            loaderManager.restartLoader(FATURAS_LOADER_ID, loaderArgs, FaturasController.this).forceLoad();
        }
    }

    /**
     * Binds invoices to rows, copying the list it is given. Stable ids come from each Fatura id,
     * so ids should be unique within one list. The formatters use the default locale: the value
     * pattern adds grouping and two decimals, so 1234.5 becomes 1,234.50 or 1.234,50 depending on
     * locale.
     */
    class FaturaListAdapter extends RecyclerView.Adapter<FaturaViewHolder> {

        ArrayList<Fatura> faturasArray;
        SimpleDateFormat referenciaFormatter = new SimpleDateFormat("MMMM/yyyy");
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
        DecimalFormat valorFormatter = new DecimalFormat("#,##0.00");
        Context context;
        LayoutInflater layoutInflater;
        int rowResId;

        public FaturaListAdapter(ArrayList<Fatura> faturasArray, Context context, LayoutInflater layoutInflater, int rowResId) {
            this.faturasArray = new ArrayList<>();
            this.faturasArray.addAll(faturasArray);
            this.context = context;
            this.layoutInflater = layoutInflater;
            this.rowResId = rowResId;

            this.setHasStableIds(true);
        }

        public ArrayList<Fatura> getFaturasArray() {
            return faturasArray;
        }

        /**
         * Replaces the contents in place and redraws every row, since no finer change notice is
         * sent.
         */
        public void setFaturasArray(ArrayList<Fatura> faturasArray) {
            this.faturasArray.clear();
            this.faturasArray.addAll(faturasArray);
            notifyDataSetChanged();
        }

        @Override
        public FaturaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated without attaching it to the parent, because RecyclerView
            // attaches it itself.
            View v = layoutInflater.inflate(rowResId, parent, false);
            return new FaturaViewHolder(v);
        }

        @Override
        public void onBindViewHolder(FaturaViewHolder holder, int position) {
            final Fatura fatura = faturasArray.get(position);
            if (fatura.getStatusPagamento() == 0) {
                // Overdue is decided here by comparing full millisecond timestamps, so time of day
                // counts. Red means overdue and yellow means not yet due.
                if (new Date().getTime() > fatura.getVencimento().getTime()) {
                    holder.faturasListRowViwStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.semaforo_red));
                    holder.faturasListRowTxvSitPagamento.setTextColor(ContextCompat.getColor(context, R.color.semaforo_red));
                    holder.faturasListRowTxvSitPagamento.setText(R.string.fatura_vencida);
                } else {
                    holder.faturasListRowViwStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.semaforo_yellow));
                    holder.faturasListRowTxvSitPagamento.setTextColor(ContextCompat.getColor(context, R.color.semaforo_yellow));
                    holder.faturasListRowTxvSitPagamento.setText(R.string.fatura_a_vencer);
                }
                holder.faturasListRowBtnCopiarCodigo.setVisibility(View.VISIBLE);
                holder.faturasListRowBtnEmitir.setVisibility(View.VISIBLE);
                holder.faturasListRowBtnEnviarFatura.setVisibility(View.VISIBLE);
                holder.faturasListRowBtnCopiarCodigo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Spaces and hyphens are removed before copying, so the clipboard holds
                        // only the digits; for example, 1234 5678-9 becomes 123456789.
                        NortenexUtils.copyToClipBoard(context, context.getString(R.string.codigo_de_barras_caema), fatura.getCodBarras().replaceAll(" ", "").replaceAll("-", ""));
                        Toast.makeText(context, R.string.copiado_para_area_de_transferencia, Toast.LENGTH_SHORT).show();
                    }
                });

                holder.faturasListRowBtnEmitir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The mode must be set before the request, because onLoadFinished reads
                        // the field when the PDF arrives.
                        generatePDFMode = GENERATE_TO_OPEN;
                        getPDFFatura(Long.toString(fatura.getId()));
                    }
                });

                holder.faturasListRowBtnEnviarFatura.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same request as the issue button, but the result goes to the share
                        // chooser.
                        generatePDFMode = GENERATE_TO_SHARE;
                        getPDFFatura(Long.toString(fatura.getId()));
                    }
                });

                holder.faturasListRowBtnPagarCartao.setVisibility(View.VISIBLE);
                holder.faturasListRowBtnPagarCartao.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The user confirms before MainController opens the external card-payment
                        // link stored in a string resource.
                        NortenexUtils.showOkCancelModalDialogAndExecute(callerActivity, "Redirecionamento", "Para finalizar a operação você será redirecionado para página da CAEMA.", new Runnable() {
                            @Override
                            public void run() {
                                MainController.getInstance().startActionIntent(callerActivity.getString(R.string.PAGAMENTO_CARTAO_LINK));
                            }
                        });
                    }
                });
            } else if (fatura.getStatusPagamento() == 1) {
                // The paid label's template has a DATA placeholder, which is replaced with the
                // payment date formatted as dd/MM/yyyy.
                holder.faturasListRowViwStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.semaforo_green));
                holder.faturasListRowTxvSitPagamento.setTextColor(ContextCompat.getColor(context, R.color.semaforo_green));
                holder.faturasListRowTxvSitPagamento.setText(
                        context.getString(R.string.fatura_paga).replace("DATA", dateFormatter.format(fatura.getDataPagamento())));

                holder.faturasListRowBtnCopiarCodigo.setVisibility(View.GONE);
                // Only invoices whose historico is 0 can still be issued or shared as PDFs; for
                // any other value the two buttons are hidden.
                if (fatura.getHistorico() == 0) {
                    holder.faturasListRowBtnEmitir.setVisibility(View.VISIBLE);
                    holder.faturasListRowBtnEnviarFatura.setVisibility(View.VISIBLE);
                    holder.faturasListRowBtnEmitir.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            generatePDFMode = GENERATE_TO_OPEN;
                            getPDFFatura(Long.toString(fatura.getId()));
                        }
                    });

                    holder.faturasListRowBtnEnviarFatura.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            generatePDFMode = GENERATE_TO_SHARE;
                            getPDFFatura(Long.toString(fatura.getId()));
                        }
                    });
                } else {
                    holder.faturasListRowBtnEmitir.setVisibility(View.GONE);
                    holder.faturasListRowBtnEnviarFatura.setVisibility(View.GONE);
                }
                holder.faturasListRowBtnPagarCartao.setVisibility(View.GONE);
            } else {
                // Any status other than 0 or 1 is shown in yellow with the under-analysis label,
                // again filling the DATA placeholder with the payment date.
                holder.faturasListRowViwStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.semaforo_yellow));
                holder.faturasListRowTxvSitPagamento.setTextColor(ContextCompat.getColor(context, R.color.semaforo_yellow));
                holder.faturasListRowTxvSitPagamento.setText(
                        context.getString(R.string.pagamento_em_analise).replace("DATA", dateFormatter.format(fatura.getDataPagamento())));

                holder.faturasListRowBtnCopiarCodigo.setVisibility(View.GONE);
                if (fatura.getHistorico() == 0) {
                    holder.faturasListRowBtnEmitir.setVisibility(View.VISIBLE);
                    holder.faturasListRowBtnEnviarFatura.setVisibility(View.VISIBLE);
                    holder.faturasListRowBtnEmitir.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            generatePDFMode = GENERATE_TO_OPEN;
                            getPDFFatura(Long.toString(fatura.getId()));
                        }
                    });

                    holder.faturasListRowBtnEnviarFatura.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            generatePDFMode = GENERATE_TO_SHARE;
                            getPDFFatura(Long.toString(fatura.getId()));
                        }
                    });
                } else {
                    holder.faturasListRowBtnEmitir.setVisibility(View.GONE);
                    holder.faturasListRowBtnEnviarFatura.setVisibility(View.GONE);
                }
                holder.faturasListRowBtnPagarCartao.setVisibility(View.GONE);
            }
            // Month names from the default locale may be lowercase, so the first character of the
            // month/year text is upper-cased.
            String referenciaFormatada = referenciaFormatter.format(fatura.getReferencia());
            referenciaFormatada = referenciaFormatada.substring(0, 1).toUpperCase() + referenciaFormatada.substring(1);
            holder.faturasListRowTxvReferencia.setText(referenciaFormatada);
            holder.faturasListRowTxvVencimento.setText(dateFormatter.format(fatura.getVencimento()));
            // The currency symbol comes from a string resource and is prefixed to the
            // locale-formatted value.
            holder.faturasListRowTxvValor.setText(context.getString(R.string.monetary_symbol) + valorFormatter.format(fatura.getValor()));
            // The barcode is shown as typed, with spaces and hyphens kept, by filling the
            // COD_BARRAS placeholder in the label template.
            holder.faturasListRowTxvCodBarras.setText(context.getString(R.string.cod_barras).replace("COD_BARRAS", fatura.getCodBarras()));
        }

        @Override
        public int getItemCount() {
            return faturasArray.size();
        }

        @Override
        public long getItemId(int position) {
            return faturasArray.get(position).getId();
        }
    }

    /**
     * Looks up every row view once per holder. Each button gets its start icon here, and the card
     * button also gets a trailing forward arrow in the end slot.
     */
    class FaturaViewHolder extends RecyclerView.ViewHolder {
        View faturasListRowViwStatus;
        TextView faturasListRowTxvReferencia, faturasListRowTxvVencimento, faturasListRowTxvSitPagamento, faturasListRowTxvValor, faturasListRowTxvCodBarras;
        Button faturasListRowBtnEmitir, faturasListRowBtnCopiarCodigo, faturasListRowBtnEnviarFatura, faturasListRowBtnPagarCartao;

        public FaturaViewHolder(View itemView) {
            super(itemView);
            faturasListRowViwStatus = itemView.findViewById(R.id.faturas_list_row_viw_status);
            faturasListRowTxvReferencia = itemView.findViewById(R.id.faturas_list_row_txv_referencia);
            faturasListRowTxvVencimento = itemView.findViewById(R.id.faturas_list_row_txv_vencimento);
            faturasListRowTxvSitPagamento = itemView.findViewById(R.id.faturas_list_row_txv_sit_pagamento);
            faturasListRowTxvValor = itemView.findViewById(R.id.faturas_list_row_txv_valor);
            faturasListRowTxvCodBarras = itemView.findViewById(R.id.faturas_list_row_txv_cod_barras);
            faturasListRowBtnEmitir = itemView.findViewById(R.id.faturas_list_row_btn_emitir);
            // setCompoundDrawablesWithIntrinsicBounds takes start, top, end and bottom drawables;
            // only the start slot is filled for this button.
            faturasListRowBtnEmitir.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(callerActivity,
                    R.drawable.ic_menu_2_via_white), null, null, null);
            faturasListRowBtnCopiarCodigo = itemView.findViewById(R.id.faturas_list_row_btn_copiar_cod);
            faturasListRowBtnCopiarCodigo.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(callerActivity,
                    R.drawable.ic_copy_white), null, null, null);
            faturasListRowBtnEnviarFatura = itemView.findViewById(R.id.faturas_list_row_btn_enviar);
            faturasListRowBtnEnviarFatura.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(callerActivity,
                    R.drawable.ic_menu_share_white), null, null, null);
            faturasListRowBtnPagarCartao = itemView.findViewById(R.id.faturas_list_row_btn_cartao);
            faturasListRowBtnPagarCartao.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(callerActivity,
                    R.drawable.ic_credit_card_white_24dp), null,
                    AppCompatResources.getDrawable(callerActivity, R.drawable.ic_forward_white_24dp), null);
        }
    }

    /**
     * Runs after a permission request reports back. If permission was granted it repeats the PDF
     * request recorded in args; otherwise it tells the user the feature is blocked.
     */
    class WriteSDPermissionHandler extends MyHandler {

        Bundle args;

        /**
         * keepAlive is passed to MyHandler unchanged. args should be a Bundle built by
         * getPDFFatura or getPDFCND, so that it carries the requesting loader id.
         */
        public WriteSDPermissionHandler(boolean keepAlive, Bundle args) {
            super(keepAlive);
            this.args = args;
        }

        @Override
        public void handleMessage(Message msg) {
            // 2 = permissão concedida
            if (msg.getData().getInt("BUNDLE_PERMISSION_REQUEST_RETURN_STATUS") == ResourceManagerStatusTypes.PERMISSION_REQUEST_ACCEPTED) {
                // The stored loader id chooses which request to repeat, using the account id or
                // registration number from the same Bundle. Any other id does nothing.
                if (args.getInt(LOADER_ARG_KEY_LOADER_REQUESTING_PERMISSION) == FATURAS_LOADER_PDF_ID) {
                    getPDFFatura(args.getString(LOADER_ARG_KEY_ID_CONTA));
                } else if (args.getInt(LOADER_ARG_KEY_LOADER_REQUESTING_PERMISSION) == CND_LOADER_ID) {
                    getPDFCND(args.getString(LOADER_ARG_KEY_ID_MATRICULA));
                }
            } else {
                // Any status other than accepted counts as a refusal, and nothing is retried.
                NortenexUtils.showErrorInfoDialog(callerActivity, "Este recurso não poderá ser utilizado até que a permissão seja concedida.");
            }
        }
    }
}
