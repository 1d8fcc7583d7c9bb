/*
 * Shows the user's vinculos in an expandable list, grouped by a header key, with the active
 * vinculo moved to the top, and lets the user make another one active or remove one. control()
 * builds the adapter from MainController's vinculos, expands the active group and then asks
 * MainController for the populated data through a HandlerForPopulatedVinculos. That handler swaps
 * in the populated map on success, or marks the list NO_CONNECTION and schedules another request
 * after a delay that grows with each failure. Each row button carries tags (action type, group,
 * child, vinculo) that one shared RowFabButtonClickedListener reads to confirm and run the action.
 * The adapter's state field (SYNC, NO_CONNECTION, NORMAL) picks the placeholder text for rows
 * whose vinculo has no imovel.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.Imovel;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.entities.Vinculo;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;
import br.com.nortenex.caemarcm.utils.NortenexUtils;
import br.com.nortenex.caemarcm.utils.GenericMessageHandler;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

public class VinculosController implements GUIController {

    private static final long ANIMATION_DURATION = 200;
    /**
     * Action codes stored on row buttons under TAG_TYPE_KEY; onClick compares against them to
     * choose between activating and removing.
     */
    private static final int TAG_TYPE_SET_VINCULO_ATIVO = 1;
    private static final int TAG_TYPE_REMOVE_VINCULO = 2;

    /**
     * Base retry delay; the n-th consecutive failure waits n times this, so the third failure in a
     * row waits 6000 ms.
     */
    private static final int MILLIS_FOR_EACH_TRY_TO_GET_VINCULOS_POPULATED = 2000;
    /**
     * Consecutive failed fetches, shared by every handler instance because it lives on the outer
     * controller; reset to 0 after a successful result.
     */
    private int triesToGetVinculosPopulated = 0;

    private ExpandableListView listVinculosEpl;
    private ViewGroup rootLayout;
    private VinculosListAdapter vinculosListAdapter;
    /**
     * One listener serves every row button; it tells buttons apart by the tags written in
     * getChildView, not by view identity.
     */
    private final RowFabButtonClickedListener rowFabButtonClickedListener = new RowFabButtonClickedListener();
    /**
     * Used as the adapter's context and as the owner of every dialog shown here.
     */
    private Activity callerActivity;

    /**
     * Receives the result of MainController.getVinculosPopulated; a fresh instance is created for
     * the first request and for each retry.
     */
    class HandlerForPopulatedVinculos extends MyHandler {

        public HandlerForPopulatedVinculos(boolean keepAlive) {
            super(keepAlive);
        }

        @Override
        public void handleMessage(Message msg) {

            Bundle b = msg.getData();

            // Either success code takes the data path; any other what value is treated as a failed
            // fetch.
            switch (msg.what) {
                case ResourceManagerStatusTypes.WHAT_GETTING_DONE:
                case ResourceManagerStatusTypes.WHAT_OPERATION_OK: {

                    // Map from group header to that group's vinculos; it becomes the adapter's
                    // data source.
                    HashMap<String, ArrayList<Vinculo>> vinculosPopulated =
                            (HashMap<String, ArrayList<Vinculo>>) b.getSerializable("BUNDLE_VINCULOS_POPULATED");
                    final ArrayList<Vinculo> vinculosInvalid =
                            (ArrayList<Vinculo>) b.getSerializable("BUNDLE_VINCULOS_INVALID");

                    // Builds one "- matricula" line per invalid vinculo and then drops the
                    // trailing newline, so matriculas 12 and 34 give "- 12\n- 34" in the dialog.
                    if (vinculosInvalid != null) {
                        String matriculasList = "";
                        for (Vinculo v : vinculosInvalid) {
                            matriculasList += "- " + v.getMatricula() + "\n";
                        }
                        matriculasList = matriculasList.substring(0, matriculasList.length() - 1);
                        NortenexUtils.showInfoModalDialog(
                                callerActivity,
                                "Exclusão",
                                "As seguintes matriculas foram removidas deste dispositivo, " +
                                        "pois os dados de documentação não correspondem:\n" + matriculasList
                                );
                    }

                    // Starts a transition so the row changes caused by the following data swap are
                    // animated.
                    TransitionManager.beginDelayedTransition(rootLayout);
                    // Set to NORMAL before rows are rebuilt, so a vinculo still lacking an imovel
                    // shows the no-data placeholder rather than the syncing one.
                    vinculosListAdapter.state = vinculosListAdapter.NORMAL;
                    // forceReorder true moves the selected vinculo's group and row to position 0
                    // after the new map is loaded.
                    vinculosListAdapter.setListDataChild(vinculosPopulated, true);
                    // Invalidated rather than changed, because group and child positions may have
                    // moved and all row views must be rebuilt.
                    vinculosListAdapter.notifyDataSetInvalidated();

                    rootLayout.invalidate();
                    triesToGetVinculosPopulated = 0;

                    break;
                }

                default:{

                    // Incremented before the delay is computed, so the first retry waits 2000 ms
                    // and the second 4000 ms.
                    triesToGetVinculosPopulated++;
                    vinculosListAdapter.setState(vinculosListAdapter.NO_CONNECTION);

                    // retry later, waiting longer after each failed attempt
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Retries stop once another screen has replaced this one; showing
                            // this screen again starts a new fetch from control().
                            if (!MainController.getInstance().isAcvtiveGUIController(VinculosController.this)) {
                                return;
                            }
                            // Back to SYNC with a notify so rows show the syncing text while the
                            // new request is pending.
                            vinculosListAdapter.state = vinculosListAdapter.SYNC;
                            vinculosListAdapter.notifyDataSetChanged();
                            MainController.getInstance().getVinculosPopulated(new HandlerForPopulatedVinculos(false));
                        }
                    }, MILLIS_FOR_EACH_TRY_TO_GET_VINCULOS_POPULATED * triesToGetVinculosPopulated);

                }
            }
        }
    }

    /**
     * Only stores the activity; views and adapter are created later in control().
     */
    public VinculosController(Activity callerActivity) {
        this.callerActivity = callerActivity;
    }

    @Override
    public void control(ViewGroup rootLayout) {
        this.rootLayout = rootLayout;
        this.listVinculosEpl = rootLayout.findViewById(R.id.list_vinculos_epl);

        // The adapter keeps this same map and swaps entries inside its lists when reordering.
        vinculosListAdapter = new VinculosListAdapter(callerActivity, MainController.getInstance().getVinculos());
        TransitionManager.beginDelayedTransition(this.rootLayout);

        this.listVinculosEpl.setAdapter(vinculosListAdapter);

        // Does nothing when no selected vinculo was found, since groupAtivo stays -1.
        vinculosListAdapter.expandVinculoAtivo();
        MainController.getInstance().getVinculosPopulated(new HandlerForPopulatedVinculos(false));
    }

    @Override
    public void onVinculoChanged() {

    }

    @Override
    public void uncontrol() {

    }

    /**
     * Both actions ask for OK/Cancel confirmation and act only inside the runnable passed to the
     * dialog helper.
     */
    class RowFabButtonClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // These four tags are rewritten in getChildView each time a button is bound, so they
            // describe the row the button currently shows.
            final Vinculo vinculo = (Vinculo) v.getTag(R.id.TAG_VINCULO_OBJECT_KEY);
            int typeTag = (int) v.getTag(R.id.TAG_TYPE_KEY);
            final int groupTag = (int) v.getTag(R.id.TAG_GROUP_ID_KEY);
            final int childTag = (int) v.getTag(R.id.TAG_CHILD_ID_KEY);

            if(typeTag == TAG_TYPE_SET_VINCULO_ATIVO){

                NortenexUtils.showOkCancelModalDialogAndExecute(
                        callerActivity,
                        "Confirmação",
                        "Tem certeza que deseja alterar o vínculo ativo para a matricula " +
                                vinculo.getMatricula() + "?",
                        new Runnable() {
                            @Override
                            public void run() {
                                // After committing the new active vinculo, the adapter marks the
                                // clicked positions as active without reordering, so the row gets
                                // the check mark and loses its buttons.
                                MainController.getInstance().setVinculoAtivoAndCommit(vinculo, null);
                                vinculosListAdapter.setGroupAtivo(groupTag);
                                vinculosListAdapter.setChildAtivo(childTag);
                                // A plain notify is enough because no positions move here.
                                vinculosListAdapter.notifyDataSetChanged();
                            }
                        }
                );

            }else if(typeTag == TAG_TYPE_REMOVE_VINCULO){

                NortenexUtils.showOkCancelModalDialogAndExecute(
                        callerActivity,
                        "Confirmação",
                        "Tem certeza que deseja remover o vínculo com a matricula " +
                                vinculo.getMatricula() + "?",
                        new Runnable() {
                            @Override
                            public void run() {

                                // The refresh runnable is handed to GenericMessageHandler together
                                // with callerActivity and runs from that handler.
                                MainController.getInstance().removeVinculo(
                                        vinculo,
                                        new GenericMessageHandler(false,callerActivity,new Runnable() {
                                            @Override
                                            public void run() {

                                                // While vinculos remain, the list is rebuilt from
                                                // MainController's map without reordering;
                                                // setListDataChild recomputes the active indices
                                                // from isSelected against the new header order.
                                                if (MainController.getInstance().getVinculos().size() > 0) {
                                                    vinculosListAdapter.setListDataChild(
                                                            MainController.getInstance().getVinculos(),
                                                            false
                                                    );
                                                    vinculosListAdapter.notifyDataSetInvalidated();

                                                }else{
                                                    // With nothing left, the adapter is detached, the
                                                    // list hidden and its reference dropped before
                                                    // returning to the main view.
                                                    listVinculosEpl.setAdapter((ExpandableListAdapter)null);
                                                    listVinculosEpl.setVisibility(View.GONE);
                                                    listVinculosEpl = null;

                                                    MainController.getInstance().getBackToMainView(true);
                                                }

                                            }
                                        })
                                );

                            }
                        }
                );

            }
        }
    }

    /**
     * Groups are the map's keys in listDataHeader, children are each key's vinculo list; header
     * order follows the map's key iteration order, except that the active group may be swapped to
     * index 0.
     */
    class VinculosListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private ArrayList<String> listDataHeader;
        private HashMap<String, ArrayList<Vinculo>> listDataChild;
        private LayoutInflater infalInflater;
        /**
         * State codes are per-instance fields compared with ==; only the three values here change
         * what getChildView shows.
         */
        public int SYNC = 1;
        public int NO_CONNECTION = 2;
        public int NORMAL = 3;
        /**
         * Starts as SYNC so rows lacking an imovel show the syncing text until the first fetch
         * result.
         */
        private int state = SYNC;
        /**
         * -1 means no selected vinculo has been found; both indices are set together and only
         * changed when one is found.
         */
        private int groupAtivo = -1;
        private int childAtivo = -1;

        public int getGroupAtivo() {
            return groupAtivo;
        }

        public void setGroupAtivo(int groupAtivo) {
            this.groupAtivo = groupAtivo;
        }

        public int getChildAtivo() {
            return childAtivo;
        }

        public void setChildAtivo(int childAtivo) {
            this.childAtivo = childAtivo;
        }

        /**
         * Swaps the active group header with index 0, then the active child with index 0 inside
         * that group. Example: headers [A,B,C] with groupAtivo 2 and childAtivo 1 become [C,B,A],
         * and C's list [x,y] becomes [y,x], leaving both indices 0. Values 0 and -1 skip the
         * swaps.
         */
        private void reorderToSelectedFirst(){

            if(groupAtivo > 0){
                String group0Name = listDataHeader.get(0);
                listDataHeader.set(0,listDataHeader.get(groupAtivo));
                listDataHeader.set(groupAtivo,group0Name);
                groupAtivo = 0;
            }

            if(childAtivo > 0){
                ArrayList<Vinculo> vinculos = listDataChild.get(listDataHeader.get(groupAtivo));
                Vinculo vinculo0 = vinculos.get(0);
                vinculos.set(0,vinculos.get(childAtivo));
                vinculos.set(childAtivo,vinculo0);
                childAtivo = 0;
                // The list was modified in place, so this stores the same list back under its key.
                listDataChild.put(listDataHeader.get(groupAtivo),vinculos);
            }

        }

        /**
         * Expands with animation; relies on listVinculosEpl already holding this adapter.
         */
        public void expandVinculoAtivo(){
            if(groupAtivo >= 0){
                listVinculosEpl.expandGroup(groupAtivo,true);
            }
        }

        public void setState(int state) {
            this.state = state;
        }

        /**
         * Scans groups in header order and rows in list order and returns [group, child] of the
         * first vinculo whose isSelected is true; later selected vinculos are ignored, and null
         * means none is selected.
         */
        private ArrayList<Integer> getVinculoAtivoGroupIDAndChildID(){

            for(int i = 0; i < listDataHeader.size(); i++){
                for(int j = 0; j < listDataChild.get(listDataHeader.get(i)).size(); j++) {
                    if(listDataChild.get(listDataHeader.get(i)).get(j).isSelected()){
                        ArrayList<Integer> result = new ArrayList<>();
                        result.add(i);
                        result.add(j);
                        return result;
                    }
                }
            }

            return null;
        }

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public ArrayList<String> getListDataHeader() {
            return listDataHeader;
        }

        public HashMap<String, ArrayList<Vinculo>> getListDataChild() {
            return listDataChild;
        }

        /**
         * Rebuilding the header list resets group order to the new map's key order, so the active
         * indices are recomputed against it before the optional reorder. When no vinculo is
         * selected the previous indices are kept.
         */
        public void setListDataChild(HashMap<String, ArrayList<Vinculo>> listDataChild, boolean forceReorder) {

            listDataHeader = new ArrayList<>(listDataChild.keySet());
            this.listDataChild = listDataChild;

            ArrayList<Integer> result = getVinculoAtivoGroupIDAndChildID();
            if (result != null) {
                groupAtivo = result.get(0);
                childAtivo = result.get(1);

            }

            if(forceReorder){
                reorderToSelectedFirst();
            }
        }

        /**
         * Unlike setListDataChild, the constructor always moves the selected vinculo to the top.
         */
        public VinculosListAdapter(Context context, HashMap<String, ArrayList<Vinculo>> listDataChild) {
            this.context = context;
            this.listDataHeader = new ArrayList<>(listDataChild.keySet());
            this.listDataChild = listDataChild;
            // The inflater is taken from the given context once and reused for every row and
            // header.
            infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ArrayList<Integer> result = getVinculoAtivoGroupIDAndChildID();
            if(result != null){
                groupAtivo = result.get(0);
                childAtivo = result.get(1);
            }

            reorderToSelectedFirst();

        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which matches hasStableIds returning false.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View contentView, ViewGroup parent) {

            ChildViewHolder viewHolder = null;

            if (contentView == null) {

                viewHolder = new ChildViewHolder();
                contentView = this.infalInflater.inflate(R.layout.layout_list_vinculos_row, null);

                viewHolder.listVinculosChildImvCategoria = contentView.findViewById(R.id.list_vinculos_row_imv_categoria);
                viewHolder.listVinculosChildImvChecked = contentView.findViewById(R.id.list_vinculos_row_imv_checked);
                viewHolder.listVinculosChildTxvMatricula = contentView.findViewById(R.id.list_vinculos_row_txv_matricula);
                viewHolder.listVinculosChildTxvNome = contentView.findViewById(R.id.list_vinculos_row_txv_nome);
                viewHolder.listVinculosChildTxvEndereco = contentView.findViewById(R.id.list_vinculos_row_txv_endereco);
                viewHolder.listVinculosChildTxvInscricao = contentView.findViewById(R.id.list_vinculos_row_txv_inscricao);
                viewHolder.listVinculosChildTxvAguaEsgoto = contentView.findViewById(R.id.list_vinculos_row_txv_agua_esgoto);
                viewHolder.listVinculosChildTxvHidrometro = contentView.findViewById(R.id.list_vinculos_row_txv_hidrometro);
                viewHolder.listVinculosChildTxvTpConsumo = contentView.findViewById(R.id.list_vinculos_row_txv_tp_consumo);

                viewHolder.listVinculosChildFabSetVinculoAtivo = contentView.findViewById(R.id.list_vinculos_row_fab_set_vinculo_ativo);
                viewHolder.listVinculosChildFabRemoveVinculo = contentView.findViewById(R.id.list_vinculos_row_fab_remove_vinculo);

                contentView.setTag(viewHolder);
            } else {
                viewHolder = (ChildViewHolder) contentView.getTag();
            }

            final Vinculo vinculo = (Vinculo) getChild(groupPosition, childPosition);
            viewHolder.listVinculosChildTxvMatricula.setText(vinculo.getMatricula() + "");

            // First pass on visibility: the active row shows the check mark and hides both
            // buttons, others do the reverse; the imovel branches below may override the buttons.
            if (childPosition == childAtivo && groupPosition == groupAtivo) {
                viewHolder.listVinculosChildImvChecked.setVisibility(View.VISIBLE);
                viewHolder.listVinculosChildFabSetVinculoAtivo.setVisibility(View.INVISIBLE);
                viewHolder.listVinculosChildFabRemoveVinculo.setVisibility(View.INVISIBLE);

            } else {
                viewHolder.listVinculosChildImvChecked.setVisibility(View.INVISIBLE);
                viewHolder.listVinculosChildFabSetVinculoAtivo.setVisibility(View.VISIBLE);
                viewHolder.listVinculosChildFabRemoveVinculo.setVisibility(View.VISIBLE);
            }

            Imovel imovel = vinculo.getImovel();
            if (imovel != null) {

                // For an active row with an imovel the remove button is hidden only when the map
                // holds more than one group; listDataChild.size() counts group keys, not vinculos,
                // so with a single group the active row can still be removed.
                if (childPosition == childAtivo && groupPosition == groupAtivo) {
                    viewHolder.listVinculosChildFabSetVinculoAtivo.setVisibility(View.INVISIBLE);
                    if(listDataChild.size() > 1) {
                        viewHolder.listVinculosChildFabRemoveVinculo.setVisibility(View.INVISIBLE);
                    }else{
                        viewHolder.listVinculosChildFabRemoveVinculo.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.listVinculosChildFabSetVinculoAtivo.setVisibility(View.VISIBLE);
                    viewHolder.listVinculosChildFabRemoveVinculo.setVisibility(View.VISIBLE);
                }

                // Tags are written on every bind because a recycled button may now belong to
                // another row.
                viewHolder.listVinculosChildFabSetVinculoAtivo.setTag(R.id.TAG_TYPE_KEY, TAG_TYPE_SET_VINCULO_ATIVO);
                viewHolder.listVinculosChildFabSetVinculoAtivo.setTag(R.id.TAG_GROUP_ID_KEY, groupPosition);
                viewHolder.listVinculosChildFabSetVinculoAtivo.setTag(R.id.TAG_CHILD_ID_KEY, childPosition);
                viewHolder.listVinculosChildFabSetVinculoAtivo.setTag(R.id.TAG_VINCULO_OBJECT_KEY,vinculo);

                viewHolder.listVinculosChildFabRemoveVinculo.setTag(R.id.TAG_TYPE_KEY, TAG_TYPE_REMOVE_VINCULO);
                viewHolder.listVinculosChildFabRemoveVinculo.setTag(R.id.TAG_GROUP_ID_KEY, groupPosition);
                viewHolder.listVinculosChildFabRemoveVinculo.setTag(R.id.TAG_CHILD_ID_KEY, childPosition);
                viewHolder.listVinculosChildFabRemoveVinculo.setTag(R.id.TAG_VINCULO_OBJECT_KEY,vinculo);

                viewHolder.listVinculosChildFabSetVinculoAtivo.setOnClickListener(rowFabButtonClickedListener);
                viewHolder.listVinculosChildFabRemoveVinculo.setOnClickListener(rowFabButtonClickedListener);

                // Residencial and comercial strings get their own icons, any other non-blank
                // category gets the industry icon, and a null or blank category gets the error
                // icon.
                if (imovel.getCategoria() != null && !imovel.getCategoria().trim().equals("")) {
                    if (imovel.getCategoria().equals(context.getString(R.string.imovel_categoria_residencial))) {
                        viewHolder.listVinculosChildImvCategoria.setImageResource(R.mipmap.ic_home);
                    } else if (imovel.getCategoria().equals(context.getString(R.string.imovel_categoria_comercial))) {
                        viewHolder.listVinculosChildImvCategoria.setImageResource(R.mipmap.ic_commerce);
                    } else {
                        viewHolder.listVinculosChildImvCategoria.setImageResource(R.mipmap.ic_industry);
                    }
                } else{
                    viewHolder.listVinculosChildImvCategoria.setImageResource(R.mipmap.ic_error_icon);
                }

                viewHolder.listVinculosChildTxvNome.setText(imovel.getNome());
                viewHolder.listVinculosChildTxvEndereco.setText(NortenexUtils.extractEnderecoFromImovel(imovel));
                viewHolder.listVinculosChildTxvInscricao.setText(NortenexUtils.extractIncricaoFromImovel(imovel));
                // Shown as water situation and sewage situation separated by a slash.
                viewHolder.listVinculosChildTxvAguaEsgoto.setText(imovel.getSitAgua() + "/" + imovel.getSitEsgoto());
                // A null or blank hydrometer number falls back to the no-data text.
                if (imovel.getNrHd() != null && !imovel.getNrHd().trim().equals("")) {
                    viewHolder.listVinculosChildTxvHidrometro.setText(imovel.getNrHd());
                } else {
                    viewHolder.listVinculosChildTxvHidrometro.setText(context.getString(R.string.sem_dados));
                }

                // Category followed by the economias count, e.g. a category with 2 economias reads
                // as "category/2 ECN".
                viewHolder.listVinculosChildTxvTpConsumo.setText(imovel.getCategoria() + "/" + imovel.getEconomias() + " ECN");

            } else {

                // Without an imovel both buttons are hidden, so no action can be started from this
                // row, and the texts come from the adapter state.
                viewHolder.listVinculosChildFabSetVinculoAtivo.setVisibility(View.INVISIBLE);
                viewHolder.listVinculosChildFabRemoveVinculo.setVisibility(View.INVISIBLE);

                if (state == NORMAL) {
                    viewHolder.listVinculosChildImvCategoria.setImageResource(R.mipmap.ic_error_icon);
                    viewHolder.listVinculosChildTxvNome.setText(context.getString(R.string.sem_dados));
                    viewHolder.listVinculosChildTxvEndereco.setText(context.getString(R.string.sem_dados));
                    viewHolder.listVinculosChildTxvInscricao.setText(context.getString(R.string.sem_dados));
                    viewHolder.listVinculosChildTxvAguaEsgoto.setText(context.getString(R.string.sem_dados));
                    viewHolder.listVinculosChildTxvHidrometro.setText(context.getString(R.string.sem_dados));
                    viewHolder.listVinculosChildTxvTpConsumo.setText(context.getString(R.string.sem_dados));
                } else if (state == SYNC) {
                    viewHolder.listVinculosChildImvCategoria.setImageResource(R.mipmap.ic_sync);
                    viewHolder.listVinculosChildTxvNome.setText(context.getString(R.string.sincronizando));
                    viewHolder.listVinculosChildTxvEndereco.setText(context.getString(R.string.sincronizando));
                    viewHolder.listVinculosChildTxvInscricao.setText(context.getString(R.string.sincronizando));
                    viewHolder.listVinculosChildTxvAguaEsgoto.setText(context.getString(R.string.sincronizando));
                    viewHolder.listVinculosChildTxvHidrometro.setText(context.getString(R.string.sincronizando));
                    viewHolder.listVinculosChildTxvTpConsumo.setText(context.getString(R.string.sincronizando));
                } else if (state == NO_CONNECTION) {
                    viewHolder.listVinculosChildImvCategoria.setImageResource(R.mipmap.ic_no_conection);
                    viewHolder.listVinculosChildTxvNome.setText(context.getString(R.string.no_conection));
                    viewHolder.listVinculosChildTxvEndereco.setText(context.getString(R.string.no_conection));
                    viewHolder.listVinculosChildTxvInscricao.setText(context.getString(R.string.no_conection));
                    viewHolder.listVinculosChildTxvAguaEsgoto.setText(context.getString(R.string.no_conection));
                    viewHolder.listVinculosChildTxvHidrometro.setText(context.getString(R.string.no_conection));
                    viewHolder.listVinculosChildTxvTpConsumo.setText(context.getString(R.string.no_conection));
                }

            }

            return contentView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Count of vinculos under the header at this position.
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View contentView,
                                 ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);

            GroupViewHolder viewHolder = null;

            if (contentView == null) {
                contentView = this.infalInflater.inflate(R.layout.layout_list_vinculos_group, null);
                viewHolder = new GroupViewHolder();
                viewHolder.listVinculosGroupTxvMatricula = contentView.findViewById(R.id.list_vinculos_group_txv_matricula);
                viewHolder.listVinculosGroupTxvQtd = contentView.findViewById(R.id.list_vinculos_group_txv_qtd);
                viewHolder.listVinculosGroupImvGroupState = contentView.findViewById(R.id.list_vinculos_group_imv_expand_group);

                contentView.setTag(viewHolder);
            } else {
                viewHolder = (GroupViewHolder) contentView.getTag();
            }

            if (groupPosition == groupAtivo) {
                if (headerTitle.length() == context.getResources().getInteger(R.integer.cpf_lenght))
                    viewHolder.listVinculosGroupTxvMatricula.setText(NortenexUtils.maskToCPF(headerTitle,context)+"/ATIVO");
                else
                    if (headerTitle.length() == context.getResources().getInteger(R.integer.cnpj_lenght))
                        viewHolder.listVinculosGroupTxvMatricula.setText(NortenexUtils.maskToCNPJ(headerTitle,context)+"/ATIVO");
                    else
                        viewHolder.listVinculosGroupTxvMatricula.setText(headerTitle+"/ATIVO");
            } else {
                if (headerTitle.length() == context.getResources().getInteger(R.integer.cpf_lenght))
                    viewHolder.listVinculosGroupTxvMatricula.setText(NortenexUtils.maskToCPF(headerTitle,context));
                else
                    if (headerTitle.length() == context.getResources().getInteger(R.integer.cnpj_lenght))
                        viewHolder.listVinculosGroupTxvMatricula.setText(NortenexUtils.maskToCNPJ(headerTitle,context));
                    else
                        viewHolder.listVinculosGroupTxvMatricula.setText(headerTitle);

            }

            // Plural only above one: 1 gives "1 Matricula", 0 gives "0 Matricula" and 3 gives "3
            // Matriculas".
            int qtdMatriculas = getChildrenCount(groupPosition);

            if (qtdMatriculas > 1) {
                viewHolder.listVinculosGroupTxvQtd.setText(qtdMatriculas+" Matriculas");
            } else {
                viewHolder.listVinculosGroupTxvQtd.setText(qtdMatriculas+" Matricula");
            }

            // The arrow icon follows the group's expanded state as reported by the list.
            if (isExpanded) {
                viewHolder.listVinculosGroupImvGroupState.setImageResource(R.drawable.ic_colapse);
            } else {
                viewHolder.listVinculosGroupImvGroupState.setImageResource(R.drawable.ic_expand_more);
            }

            return contentView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions that change when the list is reordered, so they are not stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows cannot be selected; all interaction goes through the row buttons.
            return false;
        }
    }

    /**
     * Cached header views, stored in the header view's tag.
     */
    private class GroupViewHolder {
        private TextView listVinculosGroupTxvMatricula;
        private TextView listVinculosGroupTxvQtd;
        private ImageView listVinculosGroupImvGroupState;

    }

    /**
     * Cached row views, stored in the row view's tag so recycled rows skip the findViewById calls.
     */
    private class ChildViewHolder {
        private ImageView listVinculosChildImvCategoria;
        private ImageView listVinculosChildImvChecked;
        private TextView listVinculosChildTxvMatricula;
        private TextView listVinculosChildTxvNome;
        private TextView listVinculosChildTxvEndereco;
        private TextView listVinculosChildTxvInscricao;
        private TextView listVinculosChildTxvAguaEsgoto;
        private TextView listVinculosChildTxvHidrometro;
        private TextView listVinculosChildTxvTpConsumo;

        private FloatingActionButton listVinculosChildFabSetVinculoAtivo;
        private FloatingActionButton listVinculosChildFabRemoveVinculo;
    }

}
