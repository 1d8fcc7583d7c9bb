/*
 * Drives a screen with two tabs that lists service summaries for the matricula of the active
 * vinculo held by MainController. control() must run first, because it sets the controller
 * reference, the loader id, the views and the tabs, and then starts the first load. onLoadFinished
 * splits the loaded list by situation into pending and closed lists, fills one RecyclerView for
 * each, and gives each tab one of four states: syncing, showing, no data or no connection.
 * setScreenState waits for MainController's view transition to end and then shows, in the current
 * tab only, the one panel that matches that tab's state. Each row can open an observation editor
 * and a parecer editor, and the adapter remembers by position which editors are open.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.ResumoServico;
import br.com.nortenex.caemarcm.loaders.ResumoServicosGetterLoader;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;
import br.com.nortenex.caemarcm.utils.NortenexUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the GUI controller for this screen and also as the loader callback, so the same instance
 * both starts the load and receives its result.
 */
public class AcompanharServicoController implements GUIController, LoaderManager.LoaderCallbacks {
    /**
     * Bundle key under which getResumosServicos stores the matricula as a string, and under which
     * onCreateLoader reads it back.
     */
    private static final String LOADER_ARG_KEY_ID_MATRICULA = "LOADER_ARG_KEY_ID_MATRICULA";
    /**
     * Each tab holds one of these four codes, and setScreenStateRunnable maps each code to the
     * single panel it makes visible.
     */
    private static final int SCREEN_STATE_SYNC = 0;
    private static final int SCREEN_STATE_SHOW = 1;
    private static final int SCREEN_STATE_NO_DATA = 2;
    private static final int SCREEN_STATE_NO_CONNECTION = 3;
    /**
     * Each tag is both the TabSpec tag and the visible tab text, and setScreenStateRunnable
     * compares it with tabHost.getCurrentTabTag() to decide which tab to draw.
     */
    private static final String TAB_ID_1 = "Pendentes";
    private static final String TAB_ID_2 = "Executados";
    private final Activity callerActivity;
    private ViewGroup rootLayout;
    private MainController mainController;
    /**
     * Read from an integer resource in control(), so it stays 0 until control() has run.
     */
    private int RESUMO_SERVICOS_LOADER_ID;
    /**
     * Both tabs start in SYNC, so the searching panel is the first state either tab records.
     */
    private int servicosPendentesState = SCREEN_STATE_SYNC;
    private int servicosExecutadosState = SCREEN_STATE_SYNC;
    /**
     * After a successful load it always holds the keys "PENDENTE" and "ENCERRADA", because
     * parseResumosServicosToHashMap puts both even when a list is empty.
     */
    private HashMap<String, ArrayList<ResumoServico>> servicos;

    private LinearLayout acompanharServicoLilBuscandoPendentes;
    private LinearLayout acompanharServicoLilNoDataPendentes;
    private LinearLayout acompanharServicoLilNoConnectionPendentes;
    private TextView acompanharServicoTxvReloadPendentes;
    private RecyclerView acompanharServicoRcyPendentes;
    private LinearLayout acompanharServicoLilBuscandoExecutados;
    private LinearLayout acompanharServicoLilNoDataExecutados;
    private LinearLayout acompanharServicoLilNoConnectionExecutados;
    private TextView acompanharServicoTxvReloadExecutados;
    private RecyclerView acompanharServicoRcyExecutados;
    private TabHost tabHost;

    public AcompanharServicoController(Activity caller) {
        this.callerActivity = caller;
    }

    @Override
    public void control(ViewGroup rootView) {
        // Stored for later use by every callback (reloads, loader results, row binding), so those
        // must not run before control().
        mainController = MainController.getInstance();

        /// Salva uma referencia para o root view do layout
        this.rootLayout = rootView;

        ///Definindo os IDs que serão usados
        RESUMO_SERVICOS_LOADER_ID = callerActivity.getResources().getInteger(R.integer.RESUMO_SERVICOS_LOADER_ID);

        /// Instanciando algumas variaveis
        servicos = new HashMap<>();

        /// Configurando inicializando a GUI
        acompanharServicoLilBuscandoPendentes = this.rootLayout.findViewById(R.id.acompanhar_servico_lil_buscando_pendentes);
        acompanharServicoLilNoDataPendentes = this.rootLayout.findViewById(R.id.acompanhar_servico_lil_no_data_pendentes);
        acompanharServicoLilNoConnectionPendentes = this.rootLayout.findViewById(R.id.acompanhar_servico_lil_no_connection_pendentes);
        acompanharServicoTxvReloadPendentes = this.rootLayout.findViewById(R.id.acompanhar_servico_txv_reload_pendentes);
        acompanharServicoRcyPendentes = this.rootLayout.findViewById(R.id.acompanhar_servico_rcy_pendentes);

        acompanharServicoLilBuscandoExecutados = this.rootLayout.findViewById(R.id.acompanhar_servico_lil_buscando_executados);
        acompanharServicoLilNoDataExecutados = this.rootLayout.findViewById(R.id.acompanhar_servico_lil_no_data_executados);
        acompanharServicoLilNoConnectionExecutados = this.rootLayout.findViewById(R.id.acompanhar_servico_lil_no_connection_executados);
        acompanharServicoTxvReloadExecutados = this.rootLayout.findViewById(R.id.acompanhar_servico_txv_reload_executados);
        acompanharServicoRcyExecutados = this.rootLayout.findViewById(R.id.acompanhar_servico_rcy_executados);

        //// Configurando o TabHost
        tabHost = this.rootLayout.findViewById(R.id.acompanhar_servico_tbh_acompanhar_servico);
        // setup() is required before addTab on a TabHost obtained through findViewById; without
        // it, adding tabs fails.
        tabHost.setup();

        //Tab 1
        TabHost.TabSpec spec = tabHost.newTabSpec(TAB_ID_1);
        spec.setContent(R.id.acompanhar_servico_lil_pendentes);
        spec.setIndicator(TAB_ID_1);
        tabHost.addTab(spec);
        // The tab views exist only after addTab, so the title of tab 0 is styled right after the
        // first tab is added.
        TabWidget tbwWidget = tabHost.findViewById(android.R.id.tabs);
        TextView tabTitle = tbwWidget.getChildTabViewAt(0).findViewById(android.R.id.title);
        tabTitle.setTextSize(14);
        tabTitle.setTextColor(ContextCompat.getColor(callerActivity, R.color.white));


        //Tab 2
        spec = tabHost.newTabSpec(TAB_ID_2);
        spec.setContent(R.id.acompanhar_servico_lil_executados);
        spec.setIndicator(TAB_ID_2);
        tabHost.addTab(spec);
        // Index 1 is the second tab added, so its title gets the same size and color as the first.
        tabTitle = tbwWidget.getChildTabViewAt(1).findViewById(android.R.id.title);
        tabTitle.setTextSize(14);
        tabTitle.setTextColor(ContextCompat.getColor(callerActivity, R.color.white));

        /// Setando o listener do TabHost
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                // Applies the stored states again so the newly selected tab shows its own panel
                // and the views of the other tab are hidden.
                setScreenState(servicosPendentesState, servicosExecutadosState);
            }
        });

        //// Setando os listeners
        acompanharServicoTxvReloadPendentes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single load fills both lists, so a reload from either tab puts both tabs back
                // to SYNC before it starts.
                setScreenState(SCREEN_STATE_SYNC, SCREEN_STATE_SYNC);
                getResumosServicos(mainController.getVinculoAtivo().getMatricula());
            }
        });
        // Same as the pending reload, because one request serves both tabs.
        acompanharServicoTxvReloadExecutados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScreenState(SCREEN_STATE_SYNC, SCREEN_STATE_SYNC);
                getResumosServicos(mainController.getVinculoAtivo().getMatricula());
            }
        });


        /// Carregando os dados
        getResumosServicos(mainController.getVinculoAtivo().getMatricula());
    }

    @Override
    public void onVinculoChanged() {
        // Switching vinculo clears both tabs to the searching panel and loads the summaries for
        // the new matricula.
        setScreenState(SCREEN_STATE_SYNC, SCREEN_STATE_SYNC);
        getResumosServicos(mainController.getVinculoAtivo().getMatricula());
    }

    /**
     * Does not apply the change at once: it queues it on MainController so the visibility changes
     * wait until the current view transition has ended, and the states are stored only when the
     * runnable runs.
     */
    private void setScreenState(final int newServicosPendentesState, final int newServicosExecutadosState) {
        mainController.runAfterChangeViewTransitionEnds(new Runnable() {
            @Override
            public void run() {
                setScreenStateRunnable(newServicosPendentesState, newServicosExecutadosState);
            }
        });
    }

    /**
     * Stores both states and then changes visibility only for the tab that is selected. The other
     * tab's panels are all set to GONE, and onTabChanged redraws when the user switches tabs.
     */
    private void setScreenStateRunnable(int servicosPendentesState, int servicosExecutadosState){
        this.servicosPendentesState = servicosPendentesState;
        this.servicosExecutadosState = servicosExecutadosState;
        // Animates every visibility change made below within rootLayout.
        TransitionManager.beginDelayedTransition(rootLayout);

        // For a state outside the four codes, the inner chain matches nothing, so the panels of
        // this tab keep their previous visibility.
        if (tabHost.getCurrentTabTag().equals(TAB_ID_1)) {
            //Esconde as Views da área de servicos executados
            acompanharServicoLilBuscandoExecutados.setVisibility(View.GONE);
            acompanharServicoRcyExecutados.setVisibility(View.GONE);
            acompanharServicoLilNoDataExecutados.setVisibility(View.GONE);
            acompanharServicoLilNoConnectionExecutados.setVisibility(View.GONE);

            //Muda a Activity para o estado adequado
            if (this.servicosPendentesState == SCREEN_STATE_SYNC) {
                acompanharServicoRcyPendentes.setVisibility(View.GONE);
                acompanharServicoLilNoDataPendentes.setVisibility(View.GONE);
                acompanharServicoLilNoConnectionPendentes.setVisibility(View.GONE);
                acompanharServicoLilBuscandoPendentes.setVisibility(View.VISIBLE);
            } else if (this.servicosPendentesState == SCREEN_STATE_SHOW) {
                acompanharServicoLilNoDataPendentes.setVisibility(View.GONE);
                acompanharServicoLilNoConnectionPendentes.setVisibility(View.GONE);
                acompanharServicoLilBuscandoPendentes.setVisibility(View.GONE);
                acompanharServicoRcyPendentes.setVisibility(View.VISIBLE);
            } else if (this.servicosPendentesState == SCREEN_STATE_NO_DATA) {
                acompanharServicoLilNoConnectionPendentes.setVisibility(View.GONE);
                acompanharServicoLilBuscandoPendentes.setVisibility(View.GONE);
                acompanharServicoRcyPendentes.setVisibility(View.GONE);
                acompanharServicoLilNoDataPendentes.setVisibility(View.VISIBLE);
            } else if (this.servicosPendentesState == SCREEN_STATE_NO_CONNECTION) {
                acompanharServicoLilBuscandoPendentes.setVisibility(View.GONE);
                acompanharServicoRcyPendentes.setVisibility(View.GONE);
                acompanharServicoLilNoDataPendentes.setVisibility(View.GONE);
                acompanharServicoLilNoConnectionPendentes.setVisibility(View.VISIBLE);
            }
        } else if (tabHost.getCurrentTabTag().equals(TAB_ID_2)) {
            //Esconde as Views da área de servicos pendentes
            acompanharServicoLilBuscandoPendentes.setVisibility(View.GONE);
            acompanharServicoRcyPendentes.setVisibility(View.GONE);
            acompanharServicoLilNoDataPendentes.setVisibility(View.GONE);
            acompanharServicoLilNoConnectionPendentes.setVisibility(View.GONE);

            //Muda a Activity para o estado adequado
            if (this.servicosExecutadosState == SCREEN_STATE_SYNC) {
                acompanharServicoRcyExecutados.setVisibility(View.GONE);
                acompanharServicoLilNoDataExecutados.setVisibility(View.GONE);
                acompanharServicoLilNoConnectionExecutados.setVisibility(View.GONE);
                acompanharServicoLilBuscandoExecutados.setVisibility(View.VISIBLE);
            } else if (this.servicosExecutadosState == SCREEN_STATE_SHOW) {
                acompanharServicoLilNoDataExecutados.setVisibility(View.GONE);
                acompanharServicoLilNoConnectionExecutados.setVisibility(View.GONE);
                acompanharServicoLilBuscandoExecutados.setVisibility(View.GONE);
                acompanharServicoRcyExecutados.setVisibility(View.VISIBLE);
            } else if (this.servicosExecutadosState == SCREEN_STATE_NO_DATA) {
                acompanharServicoLilNoConnectionExecutados.setVisibility(View.GONE);
                acompanharServicoLilBuscandoExecutados.setVisibility(View.GONE);
                acompanharServicoRcyExecutados.setVisibility(View.GONE);
                acompanharServicoLilNoDataExecutados.setVisibility(View.VISIBLE);
            } else if (this.servicosExecutadosState == SCREEN_STATE_NO_CONNECTION) {
                acompanharServicoLilBuscandoExecutados.setVisibility(View.GONE);
                acompanharServicoRcyExecutados.setVisibility(View.GONE);
                acompanharServicoLilNoDataExecutados.setVisibility(View.GONE);
                acompanharServicoLilNoConnectionExecutados.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // The bundle always comes from getResumosServicos and carries the matricula string. Any
        // other loader id gets null.
        if (id == RESUMO_SERVICOS_LOADER_ID) {
            return new ResumoServicosGetterLoader(callerActivity, bundle.getString(LOADER_ARG_KEY_ID_MATRICULA));
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Results that arrive while another controller is active are dropped entirely, so neither
        // the lists nor the state fields change.
        if (mainController.isAcvtiveGUIController(this)) {
            if (loader.getId() == RESUMO_SERVICOS_LOADER_ID) {
                // Non-null data means the request succeeded. Null data is classified by the
                // loader's status further below.
                if (data != null) {
                    /// Cria o resumo de seriços como uma HashMap
                    servicos = parseResumosServicosToHashMap((ArrayList<ResumoServico>) data);

                    // The key is always present after the parse, so get never returns null here.
                    // An empty list leads to the no-data panel.
                    if (!servicos.get("PENDENTE").isEmpty()){
                        //// Seta os dados na Lista de Serviços Pendentes
                        ResumoServicoListAdapter resumoServicoListAdapter = new ResumoServicoListAdapter(servicos.get("PENDENTE"), callerActivity,LayoutInflater.from(callerActivity), R.layout.layout_acompanhar_servico_row);
                        acompanharServicoRcyPendentes.setAdapter(resumoServicoListAdapter);

                        // A fresh vertical, non-reversed layout manager replaces the previous one
                        // on each successful load.
                        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(callerActivity, LinearLayoutManager.VERTICAL, false);
                        acompanharServicoRcyPendentes.setLayoutManager(linearLayoutManager);

                        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(acompanharServicoRcyPendentes.getContext(), linearLayoutManager.getOrientation());
                        // A reload reuses the list, which keeps the divider of the first load.
                        if (acompanharServicoRcyPendentes.getItemDecorationCount() == 0) {
                            acompanharServicoRcyPendentes.addItemDecoration(dividerItemDecoration);
                        }

                        // Only the field is set here. The screen is updated once, after both tabs
                        // have been decided.
                        servicosPendentesState = SCREEN_STATE_SHOW;
                    } else {
                        servicosPendentesState = SCREEN_STATE_NO_DATA;
                    }

                    //// Seta os dados na Lista de Serviços Executados
                    if (!servicos.get("ENCERRADA").isEmpty()){
                        ResumoServicoListAdapter resumoServicoListAdapter = new ResumoServicoListAdapter(servicos.get("ENCERRADA"), callerActivity,LayoutInflater.from(callerActivity), R.layout.layout_acompanhar_servico_row);
                        acompanharServicoRcyExecutados.setAdapter(resumoServicoListAdapter);

                        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(callerActivity, LinearLayoutManager.VERTICAL, false);
                        acompanharServicoRcyExecutados.setLayoutManager(linearLayoutManager);

                        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(acompanharServicoRcyExecutados.getContext(), linearLayoutManager.getOrientation());
                        // A reload reuses the list, which keeps the divider of the first load.
                        if (acompanharServicoRcyExecutados.getItemDecorationCount() == 0) {
                            acompanharServicoRcyExecutados.addItemDecoration(dividerItemDecoration);
                        }

                        servicosExecutadosState = SCREEN_STATE_SHOW;
                    } else {
                        servicosExecutadosState = SCREEN_STATE_NO_DATA;
                    }

                    //// Atualiza a tela com os estados das abas
                    setScreenState(servicosPendentesState, servicosExecutadosState);
                } else {
                    //Verificando o status da resposta
                    if (((ResumoServicosGetterLoader) loader).getStatus() == ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND) {
                        servicosExecutadosState = SCREEN_STATE_NO_DATA;
                        servicosPendentesState = SCREEN_STATE_NO_DATA;
                        // The fields are assigned before the deferred call, so a tab change in the
                        // meantime already sees the new states.
                        setScreenState(SCREEN_STATE_NO_DATA, SCREEN_STATE_NO_DATA);
                    } else {
                        servicosPendentesState = SCREEN_STATE_NO_CONNECTION;
                        servicosExecutadosState = SCREEN_STATE_NO_CONNECTION;
                        setScreenState(SCREEN_STATE_NO_CONNECTION, SCREEN_STATE_NO_CONNECTION);
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Starts or restarts the single summaries loader with the given matricula. Results always come
     * back through onLoadFinished on this instance.
     */
    private void getResumosServicos(int matricula) {
        // Bundle com a matricula passada ao loader
        Bundle b = new Bundle();

        // The int matricula travels as a String, for example 12345 becomes "12345", and
        // onCreateLoader reads it back with getString.
        b.putString(LOADER_ARG_KEY_ID_MATRICULA, String.valueOf(matricula));

        //// loader padrao
        final LoaderManager loaderManager = callerActivity.getLoaderManager();
        // The first call uses initLoader. Later calls use restartLoader so that the new bundle,
        // and with it the new matricula, is used; initLoader on an existing id would keep the old
        // arguments.
        Loader resumoServicosGetterLoader = loaderManager.getLoader(RESUMO_SERVICOS_LOADER_ID);
        if (resumoServicosGetterLoader == null) {
            resumoServicosGetterLoader = loaderManager.initLoader(RESUMO_SERVICOS_LOADER_ID, b, this);
        } else {
            resumoServicosGetterLoader = loaderManager.restartLoader(RESUMO_SERVICOS_LOADER_ID, b, this);
        }
        // forceLoad asks the loader to fetch again at once, even when it holds an earlier result.
        resumoServicosGetterLoader.forceLoad();
    }

    /**
     * Splits the list by exact, case-sensitive match on getSituacaoRA while keeping the input
     * order. For example, situations PENDENTE, ENCERRADA, PENDENTE give a pending list of items 0
     * and 2 and a closed list of item 1, and an item with any other situation goes into neither
     * list.
     */
    private HashMap<String, ArrayList<ResumoServico>> parseResumosServicosToHashMap(ArrayList<ResumoServico> resumosServicos) {
        HashMap<String, ArrayList<ResumoServico>> servicos = new HashMap<>();
        ArrayList<ResumoServico> resumoServicosPendentes = new ArrayList<>();
        ArrayList<ResumoServico> resumoServicosExecutados = new ArrayList<>();

        ResumoServico resumoServico;
        for (int i = 0; i < resumosServicos.size(); i++) {
            resumoServico = resumosServicos.get(i);
            if (resumoServico.getSituacaoRA().equals("PENDENTE")) {
                resumoServicosPendentes.add(resumoServico);
            } else if (resumoServico.getSituacaoRA().equals("ENCERRADA")) {
                resumoServicosExecutados.add(resumoServico);
            }
        }

        // Both keys are put even when a list is empty, which the isEmpty checks in onLoadFinished
        // depend on.
        servicos.put("PENDENTE", resumoServicosPendentes);
        servicos.put("ENCERRADA", resumoServicosExecutados);

        return servicos;
    }

    @Override
    public void uncontrol() {

    }

    /**
     * An inner class, not static, so it can read callerActivity and, through its adapter,
     * mainController.
     */
    class ResumoServicoViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout acompanharServicoRowRlyRootLayout;

        View acompanharServicoRowViwStatus;

        //Views das informações
        TextView acompanharServicoRowTxvNome;
        TextView acompanharServicoRowTxvNrRa;
        TextView acompanharServicoRowTxvProtocolo;
        TextView acompanharServicoRowTxvAbertura;
        TextView acompanharServicoRowTxvEncerramento;
        TextView acompanharServicoRowTxvSituacao;
        TextView acompanharServicoRowTxvEndereco;

        //Views para apresentar Observacao
        TextView acompanharServicoRowTxvObservacao;
        EditText acompanharServicoRowEdtObservacao;
        FrameLayout acompanharServicoRowFrmObservacao;

        //Views para apresentar Parecer
        TextView acompanharServicoRowTxvParecer;
        EditText acompanharServicoRowEdtParecer;
        FrameLayout acompanharServicoRowFrmParecer;

        /**
         * Stays -1 until the first bind. onBindViewHolder updates it each time the holder is
         * reused, so the toggle clicks act on the row that is shown now.
         */
        private int currentPosition = -1;

        public ResumoServicoViewHolder(View itemView, final ResumoServicoListAdapter adaptador) {
            super(itemView);

            acompanharServicoRowRlyRootLayout = itemView.findViewById(R.id.acompanhar_servico_row_rly_root_layout);

            acompanharServicoRowViwStatus = itemView.findViewById(R.id.acompanhar_servico_row_viw_status);

            //Views das informações
            acompanharServicoRowTxvNome = itemView.findViewById(R.id.acompanhar_servico_row_txv_nome);
            acompanharServicoRowTxvNrRa = itemView.findViewById(R.id.acompanhar_servico_row_txv_nr_ra);
            acompanharServicoRowTxvProtocolo = itemView.findViewById(R.id.acompanhar_servico_row_txv_protocolo);
            acompanharServicoRowTxvAbertura = itemView.findViewById(R.id.acompanhar_servico_row_txv_abertura);
            acompanharServicoRowTxvEncerramento = itemView.findViewById(R.id.acompanhar_servico_row_txv_encerramento);
            acompanharServicoRowTxvSituacao = itemView.findViewById(R.id.acompanhar_servico_row_txv_situacao);
            acompanharServicoRowTxvEndereco = itemView.findViewById(R.id.acompanhar_servico_row_txv_endereco);

            //Views para apresentar Observacao
            acompanharServicoRowTxvObservacao = itemView.findViewById(R.id.acompanhar_servico_row_txv_observacao);
            // Places the drop-down icon on the left side of the observation header.
            acompanharServicoRowTxvObservacao.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(callerActivity, R.drawable.ic_spinner_drop_down_gray), null, null, null);

            //Views para apresentar Parecer
            acompanharServicoRowTxvParecer = itemView.findViewById(R.id.acompanhar_servico_row_txv_parecer);
            acompanharServicoRowTxvParecer.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(callerActivity, R.drawable.ic_spinner_drop_down_gray), null, null, null);

            acompanharServicoRowEdtObservacao = itemView.findViewById(R.id.acompanhar_servico_row_edt_observacao);
            acompanharServicoRowEdtParecer = itemView.findViewById(R.id.acompanhar_servico_row_edt_parecer);

            acompanharServicoRowFrmObservacao = itemView.findViewById(R.id.acompanhar_servico_row_frm_observacao);
            acompanharServicoRowFrmParecer = itemView.findViewById(R.id.acompanhar_servico_row_frm_parecer);

            acompanharServicoRowTxvObservacao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing takes two steps. The editor first goes INVISIBLE under a 200 ms
                    // slide, so it keeps its space while it slides out. After the transition ends,
                    // a posted runnable sets it to GONE, which collapses the space outside the
                    // transition callback.
                    if (acompanharServicoRowEdtObservacao.getVisibility() == View.VISIBLE) {
                        Slide slide = new Slide(Gravity.TOP);
                        slide.setDuration(200);
                        slide.addListener(new TransitionListenerAdapter() {
                            @Override
                            public void onTransitionEnd(Transition transition) {
                                // Handler() binds to the looper of the thread running the
                                // callback, here the UI thread, so the GONE change runs on the
                                // next pass of that loop.
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Esconde o EditText
                                        acompanharServicoRowEdtObservacao.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });
                        TransitionManager.beginDelayedTransition((ViewGroup) acompanharServicoRowEdtObservacao.getParent(), slide);
                        acompanharServicoRowEdtObservacao.setVisibility(View.INVISIBLE);
                    } else {
                        // Opening slides the editor in from the top and moves focus to it.
                        TransitionManager.beginDelayedTransition((ViewGroup) acompanharServicoRowEdtObservacao.getParent(), new Slide(Gravity.TOP));
                        acompanharServicoRowEdtObservacao.setVisibility(View.VISIBLE);
                        acompanharServicoRowEdtObservacao.requestFocus();
                    }

                    /// Manda inderir ou remover a posição onde o estado do Obs mudou da lista de views que estão 'auto-open'
                    adaptador.toggleObs(currentPosition);
                }
            });

            acompanharServicoRowTxvParecer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same close-then-collapse steps as the observation editor, applied to the
                    // parecer editor.
                    if (acompanharServicoRowEdtParecer.getVisibility() == View.VISIBLE) {
                        Slide slide = new Slide(Gravity.TOP);
                        slide.setDuration(200);
                        slide.addListener(new TransitionListenerAdapter() {
                            @Override
                            public void onTransitionEnd(Transition transition) {
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Esconde o EditText
                                        acompanharServicoRowEdtParecer.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });
                        TransitionManager.beginDelayedTransition((ViewGroup) acompanharServicoRowEdtParecer.getParent(), slide);
                        acompanharServicoRowEdtParecer.setVisibility(View.INVISIBLE);
                    } else {
                        TransitionManager.beginDelayedTransition((ViewGroup) acompanharServicoRowEdtParecer.getParent(), new Slide(Gravity.TOP));
                        acompanharServicoRowEdtParecer.setVisibility(View.VISIBLE);
                        acompanharServicoRowEdtParecer.requestFocus();
                    }

                    /// Manda inderir ou remover a posição onde o estado do Parecer mudou da lista de views que estão 'auto-open'
                    adaptador.toggleParecer(currentPosition);
                }
            });
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }
    }

    /**
     * Binds one tab's list of summaries to rows and keeps, for each position, whether the
     * observation and parecer editors are open.
     */
    class ResumoServicoListAdapter extends RecyclerView.Adapter<ResumoServicoViewHolder> {
        Context context;
        ArrayList<ResumoServico> resumosServicos;
        LayoutInflater layoutInflater;
        int rowResId;
        /// Para armazenar o estado dos botôes de 'auto-open'
        boolean[] statusObs;
        boolean[] statusParecer;

        /// Formatacao de data
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");

        public ResumoServicoListAdapter(ArrayList<ResumoServico> resumosServicos, Context context, LayoutInflater layoutInflater, int rowResId) {
            // Copies the given list into a new ArrayList, so adding or removing items in the
            // caller's list does not change the rows. The summary objects themselves are shared.
            this.resumosServicos = new ArrayList<>();
            this.resumosServicos.addAll(resumosServicos);
            this.context = context;
            this.layoutInflater = layoutInflater;
            this.rowResId = rowResId;
            // Stable ids come from getItemId, which returns each summary's RA, so the RecyclerView
            // can match rows to items by that value.
            setHasStableIds(true);

            statusObs = new boolean[resumosServicos.size()];
            statusParecer = new boolean[resumosServicos.size()];
        }

        @Override
        public ResumoServicoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ResumoServicoViewHolder(layoutInflater.inflate(rowResId, viewGroup, false), this);
        }

        @Override
        public void onBindViewHolder(ResumoServicoViewHolder holder, int pos) {
            // Every field is set on each bind, because a holder may hold values from another
            // position.
            ResumoServico resumoServico = resumosServicos.get(pos);

            holder.setCurrentPosition(pos);

            holder.acompanharServicoRowTxvNome.setText(resumoServico.getTipoSolicitacao());

            holder.acompanharServicoRowTxvNrRa.setText("R.A.: " + resumoServico.getRa());
            holder.acompanharServicoRowTxvProtocolo.setText("Protocolo: " + resumoServico.getNrProtocolo());
            // The opening date is shown for every row. The closing date is formatted only in the
            // closed branch below.
            holder.acompanharServicoRowTxvAbertura.setText("Aberto em: " + dateFormatter.format(resumoServico.getDataAtendimento()));

            holder.acompanharServicoRowTxvSituacao.setText(resumoServico.getSituacaoRA());

            /// Tratando o campo endereco
            if (resumoServico.getEndereco() != null && !resumoServico.getEndereco().equals("")){
                holder.acompanharServicoRowTxvEndereco.setText(resumoServico.getEndereco());
                holder.acompanharServicoRowTxvEndereco.setVisibility(View.VISIBLE);
            } else if (mainController.getVinculoAtivo().getImovel() != null){
                holder.acompanharServicoRowTxvEndereco.setText(NortenexUtils.extractEnderecoFromImovel(mainController.getVinculoAtivo().getImovel()));
                holder.acompanharServicoRowTxvEndereco.setVisibility(View.VISIBLE);
            } else {
                holder.acompanharServicoRowTxvEndereco.setText("");
                holder.acompanharServicoRowTxvEndereco.setVisibility(View.GONE);
            }
            holder.acompanharServicoRowEdtObservacao.setText(resumoServico.getObs());

            // Only an exact "PENDENTE" gets yellow and hides the closing date and the parecer
            // section. Every other situation, which from this screen's lists means "ENCERRADA",
            // gets green and shows both.
            if (resumoServico.getSituacaoRA().equals("PENDENTE")){
                holder.acompanharServicoRowViwStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.semaforo_yellow));

                holder.acompanharServicoRowTxvSituacao.setTextColor(ContextCompat.getColor(context, R.color.semaforo_yellow));

                holder.acompanharServicoRowTxvEncerramento.setVisibility(View.GONE);
                holder.acompanharServicoRowTxvParecer.setVisibility(View.GONE);
            } else {
                holder.acompanharServicoRowViwStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.semaforo_green));

                holder.acompanharServicoRowTxvSituacao.setTextColor(ContextCompat.getColor(context, R.color.semaforo_green));

                holder.acompanharServicoRowTxvEncerramento.setVisibility(View.VISIBLE);
                holder.acompanharServicoRowTxvParecer.setVisibility(View.VISIBLE);
                // The parecer text and the closing date are filled only for closed rows. Pending
                // rows keep those views hidden rather than cleared.
                holder.acompanharServicoRowEdtParecer.setText(resumoServico.getParecer());

                holder.acompanharServicoRowTxvEncerramento.setText("Encerrado em: " + dateFormatter.format(resumoServico.getDataEncerramento()));
            }

            /// Estados dos botões obs e parecer
            if (statusObs[pos]){
                holder.acompanharServicoRowEdtObservacao.setVisibility(View.VISIBLE);
            } else {
                holder.acompanharServicoRowEdtObservacao.setVisibility(View.GONE);
            }

            if (statusParecer[pos]){
                holder.acompanharServicoRowEdtParecer.setVisibility(View.VISIBLE);
            } else {
                holder.acompanharServicoRowEdtParecer.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return resumosServicos.size();
        }

        @Override
        public long getItemId(int i) {
            // Returns the summary's RA widened to long as the stable id used together with
            // setHasStableIds(true).
            return resumosServicos.get(i).getRa();
        }

        /**
         * The position comes from the holder's currentPosition, set during bind, so it indexes the
         * same item the user tapped.
         */
        public void toggleObs(int pos) {
            statusObs[pos] = !statusObs[pos];
        }

        /**
         * Works like toggleObs, on the parecer flags.
         */
        public void toggleParecer(int pos) {
            statusParecer[pos] = !statusParecer[pos];
        }
    }
}
