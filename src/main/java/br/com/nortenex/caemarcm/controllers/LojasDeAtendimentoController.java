/*
 * Drives a screen that loads a list of Gerencia objects through the Android LoaderManager, picks
 * out the one matching the active vínculo's imóvel for a detail block with a map, and lists the
 * rest in a RecyclerView. control() binds the views, installs an empty adapter, queues the
 * searching panel and starts the load; onLoadFinished fills the views and queues the next panel.
 * Panel switches are never applied inline: each is wrapped in a Runnable handed to
 * MainController.runAfterChangeViewTransitionEnds, which later calls setScreenState. The reload
 * link and onVinculoChanged repeat the same queue-sync-then-load pair, and all of this needs
 * control() to have run first, since it sets the loader id and view fields.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.Gerencia;
import br.com.nortenex.caemarcm.loaders.GerenciaGetterLoader;
import br.com.nortenex.caemarcm.utils.NortenexUtils;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 *
 * Controlador responsável pela Tela de Lojas de Atendimento.
 *
 */

public class LojasDeAtendimentoController implements GUIController, LoaderManager.LoaderCallbacks<ArrayList<Gerencia>> {

    /**
     * Values for screenState; the ones handled in setScreenState decide which of the buscando,
     * gerência, no-connection and outras-gerências panels is visible.
     */
    private static final int SCREEN_STATE_SYNC = 0;
    private static final int SCREEN_STATE_SHOW = 1;
    private static final int SCREEN_STATE_NO_DATA = 2;
    private static final int SCREEN_STATE_NO_CONNECTION = 3;

    /**
     * Read from resources in control(), so it holds zero until then; getGerencias uses it both to
     * look up an existing loader and to start or restart one.
     */
    private int GERENCIA_LOADER_ID;

    private final Activity callerActivity;
    private MainController mainController;
    private ViewGroup rootLayout;

    /**
     * The loaded Gerencia whose id equals the active imóvel's gerência; it is removed from the
     * list shown below and set back to null at each successful load.
     */
    private Gerencia thisGerencia;

    private RelativeLayout lojaAtendimentoPrincipalRlyGerencia;

    private LinearLayout lojaAtendimentoPrincipalLilBuscando;
    private LinearLayout lojaAtendimentoPrincipalLilGerencia;
    private LinearLayout lojaAtendimentoPrincipalLilNoConnection;
    private LinearLayout lojaAtendimentoPrincipalLilOutrasGerencias;

    private TextView lojaAtendimentoPrincipalTxvNomeGerencia;
    private TextView lojaAtendimentoPrincipalTxvEnderecoGerencia;
    private TextView lojaAtendimentoPrincipalTxvTelefoneGerencia;
    private TextView lojaAtendimentoPrincipalTxvInfoOutrasGerencias;

    private RecyclerView lojaAtendimentoPrincipalRcyLojas;

    private MapView lojaAtendimentoPrincipalMpvLocalizacao;

    /**
     * Starts as SCREEN_STATE_SYNC, the searching panel.
     */
    private int screenState = SCREEN_STATE_SYNC;

    /**
     * Only keeps the activity; views, MainController and the loader id are fetched later in
     * control().
     */
    public LojasDeAtendimentoController(Activity callerActivity) {
        this.callerActivity = callerActivity;
    }

    @Override
    public void control(ViewGroup rootLayout) {
        // início do controlador
        this.rootLayout = rootLayout;
        this.mainController = MainController.getInstance();

        // Must be set before getGerencias runs at the end of this method, or the loader would be
        // looked up under id zero.
        GERENCIA_LOADER_ID = callerActivity.getResources().getInteger(R.integer.GERENCIA_LOADER_ID);

        lojaAtendimentoPrincipalRlyGerencia = this.rootLayout.findViewById(R.id.loja_atendimento_principal_rly_gerencia);

        lojaAtendimentoPrincipalLilBuscando = this.rootLayout.findViewById(R.id.loja_atendimento_principal_lil_buscando);
        lojaAtendimentoPrincipalLilGerencia = this.rootLayout.findViewById(R.id.loja_atendimento_principal_lil_gerencia);
        lojaAtendimentoPrincipalLilNoConnection = this.rootLayout.findViewById(R.id.loja_atendimento_principal_lil_no_connection);
        lojaAtendimentoPrincipalLilOutrasGerencias = this.rootLayout.findViewById(R.id.loja_atendimento_principal_lil_outras_gerencias);

        TextView txvReload = this.rootLayout.findViewById(R.id.loja_atendimento_principal_txv_reload);

        txvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Queues the searching panel and restarts the load right away, so the load runs
                // while the panel switch waits for the view-change transition.
                mainController.runAfterChangeViewTransitionEnds(returnScreenStateTransitionRunnable(SCREEN_STATE_SYNC));
                getGerencias();
            }
        });

        lojaAtendimentoPrincipalTxvNomeGerencia = this.rootLayout.findViewById(R.id.loja_atendimento_principal_txv_nome_gerencia);
        lojaAtendimentoPrincipalTxvEnderecoGerencia = this.rootLayout.findViewById(R.id.loja_atendimento_principal_txv_endereco_gerencia);
        lojaAtendimentoPrincipalTxvTelefoneGerencia = this.rootLayout.findViewById(R.id.loja_atendimento_principal_txv_telefone_gerencia);
        lojaAtendimentoPrincipalTxvInfoOutrasGerencias = this.rootLayout.findViewById(R.id.loja_atendimento_principal_txv_info_outras_gerencias);

        lojaAtendimentoPrincipalRcyLojas = this.rootLayout.findViewById(R.id.loja_atendimento_principal_rcy_lojas);

        // The adapter starts with an empty list so the RecyclerView has one before the first load;
        // onLoadFinished casts getAdapter() back to this type and swaps its list, so replacing it
        // with another adapter class would break that cast.
        lojaAtendimentoPrincipalRcyLojas.setAdapter(new GerenciaRecyclerViewAdapter(callerActivity, new ArrayList<Gerencia>(), R.layout.layout_lojas_atendimento_list_row));
        LinearLayoutManager layoutManager = new LinearLayoutManager(callerActivity,
                LinearLayoutManager.VERTICAL,
                false);
        lojaAtendimentoPrincipalRcyLojas.setLayoutManager(layoutManager);

        // The divider uses the layout manager's vertical orientation, so lines are drawn between
        // rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(lojaAtendimentoPrincipalRcyLojas.getContext(),
                layoutManager.getOrientation());
        lojaAtendimentoPrincipalRcyLojas.addItemDecoration(dividerItemDecoration);

        lojaAtendimentoPrincipalMpvLocalizacao = this.rootLayout.findViewById(R.id.loja_atendimento_principal_mpv_localizacao);

        // Opens the screen on the searching panel, then the load result decides the next panel.
        mainController.runAfterChangeViewTransitionEnds(returnScreenStateTransitionRunnable(SCREEN_STATE_SYNC));
        getGerencias();

    }

    @Override
    public void uncontrol() {
        // final do controlador
    }

    @Override
    public void onVinculoChanged() {
        // A different vínculo can point to a different gerência, so the whole list is loaded again
        // and matched anew.
        mainController.runAfterChangeViewTransitionEnds(returnScreenStateTransitionRunnable(SCREEN_STATE_SYNC));
        getGerencias();
    }

    @Override
    public Loader<ArrayList<Gerencia>> onCreateLoader(int id, Bundle args) {
        // Ignores id and args and builds a new GerenciaGetterLoader for the activity on each call
        // from initLoader or restartLoader.
        return new GerenciaGetterLoader(callerActivity);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Gerencia>> loader, ArrayList<Gerencia> data) {

        // A null list counts as a failed load: only the no-connection panel is queued, and the
        // detail views and list keep whatever an earlier load put there.
        if (data == null) {

            // erro!

            screenState = SCREEN_STATE_NO_CONNECTION;

        }
        else {

            screenState = SCREEN_STATE_SHOW;

            // sucesso!

            thisGerencia = null;

            // With no active vínculo or no imóvel nothing can match, so thisGerencia stays null
            // and the detail block is hidden.
            if (mainController.getVinculoAtivo() != null && mainController.getVinculoAtivo().getImovel() != null) {

                int idGerenciaDoUsuario = mainController.getVinculoAtivo().getImovel().getGerencia();

                // Example: loaded ids 3, 7, 9 and user gerência 7 give thisGerencia id 7 and a
                // list of 3 and 9; the break stops at the first match, so removing inside the
                // index loop skips nothing, and a second entry with the same id would stay in the
                // list.
                for (int i = 0; i < data.size(); i++) {
                    if (idGerenciaDoUsuario == data.get(i).getId()) {
                        thisGerencia = data.remove(i);
                        break;
                    }
                }

            }

            // The detail block and map are filled and shown only when this load matched a
            // gerência.
            if (thisGerencia != null) {

                lojaAtendimentoPrincipalRlyGerencia.setVisibility(View.VISIBLE);

                lojaAtendimentoPrincipalTxvInfoOutrasGerencias.setText("Outras gerências de negócio");

                LatLng latLngMapa = new LatLng(thisGerencia.getLat(), thisGerencia.getLon());

                // The marker sits on the same coordinates the map is centred on, titled with the
                // gerência's name.
                NortenexUtils.initNonInteractiveMapViewWithCoordsWithMarker(lojaAtendimentoPrincipalMpvLocalizacao, latLngMapa, new MarkerOptions().position(latLngMapa).title(thisGerencia.getNomeGerencia()));

                lojaAtendimentoPrincipalTxvNomeGerencia.setText(thisGerencia.getNomeGerencia());
                lojaAtendimentoPrincipalTxvEnderecoGerencia.setText(thisGerencia.getEndereco());
                lojaAtendimentoPrincipalTxvTelefoneGerencia.setText(thisGerencia.getTelefones());

            }
            else {

                // Without a match the detail block is hidden and the list heading names all
                // gerências instead of the other ones.
                lojaAtendimentoPrincipalRlyGerencia.setVisibility(View.GONE);

                lojaAtendimentoPrincipalTxvInfoOutrasGerencias.setText("Gerências de Negócio");

            }

            // The adapter's list is replaced by what is left after the removal above, even when
            // nothing is left.
            GerenciaRecyclerViewAdapter gerenciaRecyclerViewAdapter
                    = (GerenciaRecyclerViewAdapter) lojaAtendimentoPrincipalRcyLojas.getAdapter();
            // The adapter now holds the same list object the loader returned, minus the matched
            // entry.
            gerenciaRecyclerViewAdapter.setGerenciasToDisplay(data);

        }

        // Runs for both branches, so the panel queued here is either show or no-connection.
        mainController.runAfterChangeViewTransitionEnds(returnScreenStateTransitionRunnable(screenState));

    }

    /**
     * Nothing is released here; the adapter keeps referring to the last delivered list.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Gerencia>> loader) {
    }

    /**
     * Binds each Gerencia in gerenciasToDisplay to one row with its name, address, phones and a
     * non-interactive map.
     */
    class GerenciaRecyclerViewAdapter extends RecyclerView.Adapter<GerenciaViewHolder> {

        Context context;
        LayoutInflater inflater;
        ArrayList<Gerencia> gerenciasToDisplay;
        int rowRedId;

        public GerenciaRecyclerViewAdapter(Context context, ArrayList<Gerencia> gerenciasToDisplay, int rowRedId) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.gerenciasToDisplay = gerenciasToDisplay;
            this.rowRedId = rowRedId;
            // With stable ids the RecyclerView takes getItemId, the Gerencia id, as each row's
            // identity, so ids are expected to be unique within one list.
            setHasStableIds(true);
        }

        @Override
        public GerenciaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the row root's layout_ attributes are not resolved
            // against the RecyclerView.
            View layout = inflater.inflate(rowRedId, null, false);
            return new GerenciaViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(GerenciaViewHolder holder, int position) {

            Gerencia gerenciaToDisplay = gerenciasToDisplay.get(position);

            holder.lojaAtendimentoRowTxvNomeGerencia.setText(gerenciaToDisplay.getNomeGerencia());
            holder.lojaAtendimentoRowTxvEnderecoGerencia.setText(gerenciaToDisplay.getEndereco());
            holder.lojaAtendimentoRowTxvTelefoneGerencia.setText(gerenciaToDisplay.getTelefones());

            LatLng latLngMapa = new LatLng(gerenciaToDisplay.getLat(), gerenciaToDisplay.getLon());

            // Holders are recycled across items, so every bind sets up the row's map again for
            // this item's coordinates and marker.
            NortenexUtils.initNonInteractiveMapViewWithCoordsWithMarker(holder.lojaAtendimentoRowMpvLocalizacao, latLngMapa, new MarkerOptions().position(latLngMapa).title(gerenciaToDisplay.getNomeGerencia()));

        }

        @Override
        public int getItemCount() {
            return gerenciasToDisplay.size();
        }

        @Override
        public long getItemId(int position) {
            return gerenciasToDisplay.get(position).getId();
        }

        public ArrayList<Gerencia> getGerenciasToDisplay() {
            return gerenciasToDisplay;
        }

        /**
         * Replaces the list reference rather than copying it, and notifyDataSetChanged makes every
         * visible row bind again.
         */
        public void setGerenciasToDisplay(ArrayList<Gerencia> gerenciasToDisplay) {
            this.gerenciasToDisplay = gerenciasToDisplay;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks the row's views up once when the holder is created, so onBindViewHolder only sets
     * their contents.
     */
    class GerenciaViewHolder extends RecyclerView.ViewHolder {
        TextView lojaAtendimentoRowTxvNomeGerencia;
        TextView lojaAtendimentoRowTxvEnderecoGerencia;
        TextView lojaAtendimentoRowTxvTelefoneGerencia;
        MapView lojaAtendimentoRowMpvLocalizacao;

        public GerenciaViewHolder(View itemView) {
            super(itemView);
            this.lojaAtendimentoRowTxvNomeGerencia = itemView.findViewById(R.id.loja_atendimento_row_txv_nome_gerencia);
            this.lojaAtendimentoRowTxvEnderecoGerencia = itemView.findViewById(R.id.loja_atendimento_row_txv_endereco_gerencia);
            this.lojaAtendimentoRowTxvTelefoneGerencia = itemView.findViewById(R.id.loja_atendimento_row_txv_telefone_gerencia);
            this.lojaAtendimentoRowMpvLocalizacao = itemView.findViewById(R.id.loja_atendimento_row_mpv_localizacao);
        }
    }

    /**
     * The first call creates the loader with initLoader; later calls use restartLoader, which
     * discards the running or finished load. forceLoad starts a fresh load in both branches
     * instead of depending on the loader's own start behaviour.
     */
    private void getGerencias() {

        LoaderManager loaderManager = callerActivity.getLoaderManager();

        Loader<ArrayList<Gerencia>> loader = loaderManager.getLoader(GERENCIA_LOADER_ID);

        if (loader == null)
            loaderManager.initLoader(GERENCIA_LOADER_ID, null, this)
                    .forceLoad();
        else
            loaderManager.restartLoader(GERENCIA_LOADER_ID, null, this)
                    .forceLoad();
    }

    private void setScreenState(int screenState) {

        this.screenState = screenState;

        // Started before the visibility changes so they are animated as one transition within
        // rootLayout.
        TransitionManager.beginDelayedTransition(rootLayout);

        switch (this.screenState) {

            case SCREEN_STATE_SYNC:

                lojaAtendimentoPrincipalLilGerencia.setVisibility(View.GONE);
                lojaAtendimentoPrincipalLilNoConnection.setVisibility(View.GONE);
                lojaAtendimentoPrincipalLilOutrasGerencias.setVisibility(View.GONE);

                lojaAtendimentoPrincipalLilBuscando.setVisibility(View.VISIBLE);

                break;

            case SCREEN_STATE_SHOW:

                lojaAtendimentoPrincipalLilNoConnection.setVisibility(View.GONE);
                lojaAtendimentoPrincipalLilBuscando.setVisibility(View.GONE);

                lojaAtendimentoPrincipalLilGerencia.setVisibility(View.VISIBLE);
                lojaAtendimentoPrincipalLilOutrasGerencias.setVisibility(View.VISIBLE);

                break;

            case SCREEN_STATE_NO_CONNECTION:

                lojaAtendimentoPrincipalLilBuscando.setVisibility(View.GONE);
                lojaAtendimentoPrincipalLilGerencia.setVisibility(View.GONE);
                lojaAtendimentoPrincipalLilOutrasGerencias.setVisibility(View.GONE);

                lojaAtendimentoPrincipalLilNoConnection.setVisibility(View.VISIBLE);

                break;

            // Any other value only updates screenState and leaves every panel as it was.
            default:
                break;

        }

        rootLayout.invalidate();

    }

    /**
     * Captures newState in a Runnable so the panel switch can be deferred until MainController's
     * view-change transition ends.
     */
    private Runnable returnScreenStateTransitionRunnable(final int newState) {
        return new Runnable() {
            @Override
            public void run() {
                setScreenState(newState);
            }
        };
    }
}
