/*
 * Drives a screen where the user enters a CPF/CNPJ document and a matrícula, fetches the matching
 * properties (Imovel) from the server, lists them, and saves them as Vinculo links through
 * MainController. control binds the views and listeners. The search button, or Enter/Done in
 * either field, calls getImoveis, which validates the input and starts an asynchronous query.
 * VincularViewGetImoveisHandler takes the reply: it either sends the user to update their
 * registration or fills the list. The save button turns the listed properties into Vinculo objects
 * and commits them. The class holds two pieces of shared state: lastQuerryDocumentInformed and the
 * adapter's currentSelectedPosition.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.ImoveisQueryType;
import br.com.nortenex.caemarcm.entities.Imovel;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.entities.Vinculo;
import br.com.nortenex.caemarcm.loaders.events.AppEvent;
import br.com.nortenex.caemarcm.models.ImoveisGetterManager;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;
import br.com.nortenex.caemarcm.utils.NortenexUtils;
import br.com.nortenex.caemarcm.utils.GenericMessageHandler;

import java.util.ArrayList;

/**
 * Works as a GUIController that the host gives a content ViewGroup through control, and as the
 * single click listener for the search, expand and save buttons, which onClick tells apart by view
 * identity.
 */
public class VincularController implements View.OnClickListener, GUIController{

    private Activity callerActivity;
    private EditText edtCNPJMatricula;
    private EditText edtCPFCNPJ;
    private ImageButton imbSearch;
    private ImageView imbExpandPanel;
    private Button vincularBtnSaveVinculos;
    private ListView vincularListView;
    private LinearLayout lilVincularSuperior;
    private TextView txvInfoSelecioneMatricula;

    private ViewGroup rootLayout;

    /**
     * Holds the CPF/CNPJ text captured when a query is sent. Every Vinculo built on save uses this
     * value, not the current edit box text, and resetView sets it to an empty string.
     */
    private String lastQuerryDocumentInformed;

    public VincularController(Activity callerActivity) {
        super();
        this.callerActivity = callerActivity;
    }

    /**
     * Receives the query result message. The property list comes under the bundle key
     * BUNDLE_KEY_IMOVEIS_ARRAY_FROM_SERVER, and msg.what separates not-found from other failures
     * when the list is null or empty.
     */
    private class VincularViewGetImoveisHandler extends MyHandler {

        public VincularViewGetImoveisHandler(boolean keepAlive){
            super(keepAlive);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ArrayList<Imovel> imoveis = (ArrayList<Imovel>) msg.getData().getSerializable("BUNDLE_KEY_IMOVEIS_ARRAY_FROM_SERVER");
            // The progress dialog opened in getImoveis is dismissed before any branch runs, so it
            // closes on success and on failure alike.
            NortenexUtils.dismissAnyDialog();
            if (imoveis!=null && imoveis.size() > 0)
            {
                //Consultando a lista de imóveis para verificar se o CPF ou CNPJ confere, ou se deve ser ajustado
                //A verificação é feita somente no primeiro imóvel (imoveis.get(0))
                String informedDocument = edtCPFCNPJ.getText().toString();
                // Records whether the first property already had a CPF or CNPJ before
                // setCpf/setCnpj below overwrite it. The final copy of this flag is what the
                // update-registration screen receives.
                boolean imovelHadDocBefore = false;
                if ((imoveis.get(0).getCpf() != null && !imoveis.get(0).getCpf().equals("")) || (imoveis.get(0).getCnpj() != null && !imoveis.get(0).getCnpj().equals("")))
                {
                    imovelHadDocBefore = true;
                }

                // The branch is chosen by length alone. A document whose length matches the CPF
                // resource is checked against getCpf, and one matching the CNPJ resource is
                // checked against getCnpj. Any other length skips both checks and goes on to the
                // list display.
                if (informedDocument.length() == callerActivity.getResources().getInteger(R.integer.cpf_lenght))
                {
                    // The comparison runs through Long.parseLong and back to a string so leading
                    // zeros are ignored: informed 01234567890 and stored 1234567890 both become
                    // 1234567890 and match. A null or empty stored CPF counts as a mismatch.
                    if (imoveis.get(0).getCpf() == null || imoveis.get(0).getCpf().equals("") || !String.valueOf(Long.parseLong(informedDocument)).equals(String.valueOf(Long.parseLong(imoveis.get(0).getCpf()))))
                    {
                        // The informed CPF is written into the Imovel before the dialog is shown,
                        // so the update screen receives the property already carrying it.
                        imoveis.get(0).setCpf(informedDocument);
                        final boolean finalRedirImovelHadDocBefore = imovelHadDocBefore;
                        NortenexUtils.showOkCancelModalDialogAndExecute
                                (
                                        callerActivity, "Informação",
                                        "A matrícula consultada foi encontrada, porém, o CPF em nosso sistema difere do informado. Atualize seu cadastro.", "Atualizar",
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // false as the third argument marks the CPF case;
                                                // the CNPJ branch below passes true in the same
                                                // position.
                                                MainController.getInstance().goToAtualizarCadastroView(false, imoveis.get(0), false, finalRedirImovelHadDocBefore);
                                            }
                                        }
                                );
                        // On a mismatch the form is reset and the handler returns at once, so the
                        // list is never filled. The move to the update screen happens only when
                        // the dialog's Runnable runs.
                        resetView();
                        return;
                    }
                }
                else if (informedDocument.length() == callerActivity.getResources().getInteger(R.integer.cnpj_lenght))
                {
                    if (imoveis.get(0).getCnpj() == null || imoveis.get(0).getCnpj().equals("") || !String.valueOf(Long.parseLong(informedDocument)).equals(String.valueOf(Long.parseLong(imoveis.get(0).getCnpj()))))
                    {
                        imoveis.get(0).setCnpj(informedDocument);
                        final boolean finalRedirImovelHadDocBefore1 = imovelHadDocBefore;
                        NortenexUtils.showOkCancelModalDialogAndExecute
                                (
                                        callerActivity, "Informação",
                                        "A matrícula consultada foi encontrada, porém, o CNPJ em nosso sistema difere do informado. Atualize seu cadastro.", "Atualizar",
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                MainController.getInstance().goToAtualizarCadastroView(false, imoveis.get(0), true, finalRedirImovelHadDocBefore1);
                                            }
                                        }
                                );
                        resetView();
                        return;
                    }
                }

                // Reached on a match, or when the document length is neither CPF nor CNPJ. It
                // hides the input panel and shows the expand toggle with its collapsed icon, the
                // save button and the hint. Then it replaces the adapter contents and preselects
                // row 0.
                VincularListViewAdapter adapt = (VincularListViewAdapter) vincularListView.getAdapter();
                TransitionManager.beginDelayedTransition(rootLayout);
                lilVincularSuperior.setVisibility(View.GONE);
                imbExpandPanel.setImageResource(R.drawable.ic_expand_more);
                imbExpandPanel.setVisibility(View.VISIBLE);
                vincularBtnSaveVinculos.setVisibility(View.VISIBLE);
                txvInfoSelecioneMatricula.setVisibility(View.VISIBLE);
                adapt.clear();
                adapt.addAll(imoveis);
                // Row 0 is selected here even when an active vínculo exists, replacing the -1 that
                // control leaves in that case.
                adapt.setCurrentSelectedPosition(0);
                adapt.notifyDataSetChanged();
                vincularListView.requestFocus();
            }
            else
            {
                VincularListViewAdapter adapt = (VincularListViewAdapter) vincularListView.getAdapter();
                resetView();
                // Reached for a null or empty list. WHAT_ERROR_RESOURCE_NOT_FOUND gets the no-data
                // dialog; every other what value gets the server-offline dialog.
                if (msg.what == ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND)
                {
                    NortenexUtils.showNoDataReturnedInfoDialog(callerActivity);
                }
                else
                {
                    NortenexUtils.showServerOfflineInfoDialog(callerActivity);
                }
            }
        }
    }

    /**
     * Binds this controller to a content layout. It must run before any click or editor event,
     * because every handler uses the fields set here. A second call first invokes uncontrol, and
     * then the fields are rebound to the new layout.
     */
    @Override
    public void control(ViewGroup content)
    {
        if (rootLayout != null)
            uncontrol();
        rootLayout = content;
        edtCPFCNPJ = content.findViewById(R.id.vincular_edt_cpf_cnpj);
        edtCNPJMatricula = content.findViewById(R.id.vincular_edt_cnpj_matricula);
        NortenexUtils.registerKeyboardHiderOnFocusLost(edtCPFCNPJ);
        NortenexUtils.registerKeyboardHiderOnFocusLost(edtCNPJMatricula);
        // One listener instance is shared by both edit boxes, so Enter or Done in either field
        // starts the same search.
        EditboxDoneListener editboxDoneListener = new EditboxDoneListener();
        edtCPFCNPJ.setOnEditorActionListener(editboxDoneListener);
        edtCNPJMatricula.setOnEditorActionListener(editboxDoneListener);
        imbSearch = content.findViewById(R.id.vincular_imb_search);
        imbExpandPanel = content.findViewById(R.id.vincular_imb_expand_panel);
        vincularBtnSaveVinculos = content.findViewById(R.id.vincular_btn_save_vinculos);
        vincularBtnSaveVinculos.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(callerActivity, R.drawable.ic_save), null, null, null);
        vincularListView = content.findViewById(R.id.vincular_list_view);
        lilVincularSuperior = content.findViewById(R.id.vincular_lil_superior);
        txvInfoSelecioneMatricula = content.findViewById(R.id.vincular_txv_info_selecione_matricula);
        // The adapter starts empty. Its selection begins at -1 unless there is no active vínculo,
        // in which case row 0 is selected in advance.
        VincularListViewAdapter vincularListViewAdapter = new VincularListViewAdapter(content.getContext(), new ArrayList<Imovel>());
        if (MainController.getInstance().getVinculoAtivo() == null)
            vincularListViewAdapter.setCurrentSelectedPosition(0);
        vincularListView.setAdapter(vincularListViewAdapter);
        vincularListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no active vínculo, a tap always selects the tapped row, so some row stays
                // checked. With an active vínculo, tapping the checked row again sets the
                // selection to -1, which the save button handles by saving all properties without
                // changing the active vínculo.
                if (MainController.getInstance().getVinculoAtivo() == null)
                {
                    ((VincularListViewAdapter) parent.getAdapter()).currentSelectedPosition = position;
                    ((VincularListViewAdapter) parent.getAdapter()).notifyDataSetChanged();
                }
                else
                {
                    if (position == ((VincularListViewAdapter) parent.getAdapter()).currentSelectedPosition)
                        ((VincularListViewAdapter) parent.getAdapter()).currentSelectedPosition = -1;
                    else
                        ((VincularListViewAdapter) parent.getAdapter()).currentSelectedPosition = position;
                    ((VincularListViewAdapter) parent.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        imbSearch.setOnClickListener(this);
        imbExpandPanel.setOnClickListener(this);
        vincularBtnSaveVinculos.setOnClickListener(this);
    }

    @Override
    public void uncontrol() {

    }

    @Override
    public void onVinculoChanged()
    {

    }

    /**
     * The expand toggle switches the input panel between GONE and VISIBLE, swapping the icon to
     * match and animating the change through TransitionManager on rootLayout.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(imbSearch))
        {
            performSearch();
        }
        else if (v.equals(imbExpandPanel))
        {
            if (lilVincularSuperior.getVisibility() == View.GONE)
            {
                TransitionManager.beginDelayedTransition(rootLayout);
                lilVincularSuperior.setVisibility(View.VISIBLE);
                imbExpandPanel.setImageResource(R.drawable.ic_colapse);
                rootLayout.invalidate();
            }
            else if (lilVincularSuperior.getVisibility() == View.VISIBLE)
            {
                TransitionManager.beginDelayedTransition(rootLayout);
                lilVincularSuperior.setVisibility(View.GONE);
                imbExpandPanel.setImageResource(R.drawable.ic_expand_more);
                rootLayout.invalidate();
            }
        }
        else if (v.equals(vincularBtnSaveVinculos))
        {
            // A selection below zero means no row is chosen. In that case every listed property is
            // added as a Vinculo flagged false and committed with commitVinculosUpt, and the
            // active vínculo is left as it was.
            if (((VincularListViewAdapter) vincularListView.getAdapter()).getCurrentSelectedPosition() < 0)
            {
                NortenexUtils.showOkCancelModalDialogAndExecute
                (
                        callerActivity, "Confimação",
                        "A matrícula selecionada será o vínculo atual.\nConfirma a operação?",
                        new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<Imovel> imoveis = ((VincularListViewAdapter) vincularListView.getAdapter()).getImoveis();

                                for (Imovel i : imoveis)
                                {
                                    // Each link pairs lastQuerryDocumentInformed with the
                                    // property's matrícula and the Imovel itself. The trailing
                                    // false marks it as not the active link.
                                    Vinculo vinc = new Vinculo(lastQuerryDocumentInformed, i.getMatricula(), i, false);
                                    MainController.getInstance().addVinculo(vinc);
                                }
                                //Ao concluir, mostra a mensagem de sucesso e volta para a tela principal
                                MainController.getInstance().commitVinculosUpt(new GenericMessageHandler(false, callerActivity, new Runnable() {
                                    @Override
                                    public void run() {
                                        NortenexUtils.showInfoModalDialogAndExecute(callerActivity, "Informação", "Importação realizada com sucesso",
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Goes back to the main view and registers an
                                                        // APP_VINCULO_IMPORT event whose source is this
                                                        // controller.
                                                        MainController.getInstance().getBackToMainViewAndRegisterEvent(true, new AppEvent(VincularController.this, AppEvent.APP_VINCULO_IMPORT, null));
                                                    }
                                                });
                                    }
                                }));
                            }
                        }
                );
            }
            else
            {
                // With a row selected, all properties are still added as links flagged false. The
                // selected property is then also passed, as a Vinculo flagged true, to
                // setVinculoAtivoAndCommit.
                NortenexUtils.showOkCancelModalDialogAndExecute
                        (
                                callerActivity, "Confimação",
                                "A matrícula selecionada será o vínculo atual.\nConfirma a operação?",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<Imovel> imoveis = ((VincularListViewAdapter) vincularListView.getAdapter()).getImoveis();
                                        // Read inside the Runnable, so it reflects the selection
                                        // at the moment the user confirms, not at the moment save
                                        // was pressed.
                                        int selectedPos = ((VincularListViewAdapter) vincularListView.getAdapter()).getCurrentSelectedPosition();

                                        for(Imovel i: imoveis)
                                        {
                                            Vinculo vinculo = new Vinculo(lastQuerryDocumentInformed, i.getMatricula(), i,false);
                                            MainController.getInstance().addVinculo(vinculo);
                                        }

                                        // Example: with three properties and row 1 selected, three
                                        // links flagged false are added, then a fourth Vinculo for
                                        // row 1, flagged true, is handed over as the active one.
                                        Vinculo defaultMatricula = new Vinculo(lastQuerryDocumentInformed, imoveis.get(selectedPos).getMatricula(), imoveis.get(selectedPos), true);
                                        // As in the branch above, the success dialog opens only
                                        // from the commit callback.
                                        MainController.getInstance().setVinculoAtivoAndCommit(defaultMatricula, new GenericMessageHandler(false, callerActivity, new Runnable() {
                                            @Override
                                            public void run() {
                                                NortenexUtils.showInfoModalDialogAndExecute(callerActivity, "Informação", "Importação realizada com sucesso",
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                MainController.getInstance().getBackToMainViewAndRegisterEvent(true, new AppEvent(VincularController.this, AppEvent.APP_VINCULO_IMPORT, null));
                                                            }
                                                        });
                                            }
                                        }));
                                    }
                                }
                        );
            }
        }
    }

    /**
     * Single entry point shared by the search button and the editor action listener.
     */
    private void performSearch() {
        getImoveis();
    }

    private class EditboxDoneListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The KeyEvent is null for IME actions, which is why it is null-checked. Either a
            // hardware Enter key or the Done action triggers a search.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                performSearch();
            }

            // Returning false leaves the action unconsumed, so the editor's default handling of it
            // still runs after the search starts.
            return false;
        }
    }

    /**
     * Validates both fields and, when they pass, starts the asynchronous query whose result
     * arrives in VincularViewGetImoveisHandler.
     */
    private void getImoveis() {
        String cpf_cnpj = edtCPFCNPJ.getText().toString();
        String matricula = edtCNPJMatricula.getText().toString();

        // Whitespace-only input counts as empty. The dialog names both fields by their hints. Only
        // the blank fields are cleared, which removes stray spaces while keeping a field that was
        // filled.
        if (cpf_cnpj.trim().equals("") || matricula.trim().equals(""))
        {
            NortenexUtils.showEmptyFieldsNotPermitedInfoDialog(edtCPFCNPJ.getHint().toString() + " e " + edtCNPJMatricula.getHint().toString(), callerActivity);
            if (matricula.trim().equals(""))
            {
                edtCNPJMatricula.setText("");
            }
            if (cpf_cnpj.trim().equals(""))
            {
                edtCPFCNPJ.setText("");
            }
        }
        else
        {
            // Length is checked against the raw, untrimmed text, and only the exact CPF or CNPJ
            // length passes. The dialog reads both required lengths from the integer resources.
            if (cpf_cnpj.length() !=  callerActivity.getResources().getInteger(R.integer.cnpj_lenght)  && cpf_cnpj.length() !=  callerActivity.getResources().getInteger(R.integer.cpf_lenght))
            {
                NortenexUtils.showInfoModalDialog(callerActivity, "Preenchimento Inválido", "É necessário que o campo " + edtCPFCNPJ.getHint().toString() + " tenha " + callerActivity.getResources().getInteger(R.integer.cnpj_lenght) + " digitos se for CNPJ, ou "  + callerActivity.getResources().getInteger(R.integer.cpf_lenght) + " digitos se for CPF");
            }
            else
            {
                // Stored before the request so the save step uses the document that produced the
                // listed properties, even if the edit box is changed afterwards.
                lastQuerryDocumentInformed = cpf_cnpj;
                NortenexUtils.showExecutingQueryOnServerIndeterminateProgessDialog(callerActivity);
                // Only the matrícula goes into the query. The document is not sent and is checked
                // against the reply in the handler.
                ImoveisQueryType queryType = new ImoveisQueryType(3, matricula);
                // false is passed as keepAlive.
                new ImoveisGetterManager(callerActivity).getImoveis(queryType, new VincularViewGetImoveisHandler(false));
            }
        }
    }

    /**
     * Returns the screen to its search state: input panel shown; expand toggle, save button and
     * hint hidden with INVISIBLE so they keep their layout space; list emptied; stored document
     * cleared. The adapter's selection index is not changed here.
     */
    private void resetView()
    {
        VincularListViewAdapter adapt = (VincularListViewAdapter) vincularListView.getAdapter();
        TransitionManager.beginDelayedTransition(rootLayout);
        lilVincularSuperior.setVisibility(View.VISIBLE);
        imbExpandPanel.setVisibility(View.INVISIBLE);
        vincularBtnSaveVinculos.setVisibility(View.INVISIBLE);
        txvInfoSelecioneMatricula.setVisibility(View.INVISIBLE);
        adapt.clear();
        lastQuerryDocumentInformed="";
    }

    /**
     * Caches a row's child views on the row itself through setTag, so a recycled row skips the
     * findViewById lookups.
     */
    private static class ViewHolder {
        private ImageView listVinculoImvCategoria;
        private TextView listVinculoTxvCategoria;
        private ImageView listVinculoImvChecked;
        private TextView listVinculoTxvMatricula;
        private TextView listVinculoTxvNome;
        private TextView listVinculoTxvEndereco;
    }

    /**
     * Backs the list with the same ArrayList it passes to ArrayAdapter, so getImoveis reflects the
     * clear and addAll calls made through the adapter. currentSelectedPosition, which is -1 when
     * nothing is selected, decides which row shows the check mark.
     */
    private class VincularListViewAdapter extends ArrayAdapter<Imovel>
    {
        private int currentSelectedPosition = -1;
        private ArrayList<Imovel> imoveis;

        public int getCurrentSelectedPosition() {
            return currentSelectedPosition;
        }

        public void setCurrentSelectedPosition(int currentSelectedPosition) {
            this.currentSelectedPosition = currentSelectedPosition;
        }

        VincularListViewAdapter(Context context, ArrayList<Imovel> imoveis)
        {
            super(context, R.layout.layout_list_vincular_row, imoveis);
            this.imoveis = imoveis;
        }

        public ArrayList<Imovel> getImoveis() {
            return imoveis;
        }

        /**
         * Inflates a row and its ViewHolder only when no recycled view is offered; otherwise it
         * reuses the holder stored in the view's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.layout_list_vincular_row, parent, false);
                viewHolder.listVinculoImvCategoria = convertView.findViewById(R.id.list_vincular_row_imv_categoria);
                viewHolder.listVinculoTxvCategoria = convertView.findViewById(R.id.list_vincular_row_txv_categoria);
                viewHolder.listVinculoImvChecked = convertView.findViewById(R.id.list_vincular_row_imv_checked);
                viewHolder.listVinculoTxvMatricula = convertView.findViewById(R.id.list_vincular_row__txv_matricula);
                viewHolder.listVinculoTxvNome = convertView.findViewById(R.id.list_vincular_row_txv_nome);
                viewHolder.listVinculoTxvEndereco = convertView.findViewById(R.id.list_vincular_row_txv_endereco);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Imovel imovel = getItem(position);

            String idImovelCategoria = imovel.getCategoria();

            // Residential and commercial categories are matched against string resources to pick
            // their icons. Any other non-blank category falls back to the industry icon, and a
            // null or blank category shows the error icon.
            if (idImovelCategoria != null && !idImovelCategoria.trim().equals(""))
            {
                if (idImovelCategoria.equals(callerActivity.getString(R.string.imovel_categoria_residencial)))
                    viewHolder.listVinculoImvCategoria.setImageResource(R.mipmap.ic_home);
                else if (idImovelCategoria.equals(callerActivity.getString(R.string.imovel_categoria_comercial)))
                    viewHolder.listVinculoImvCategoria.setImageResource(R.mipmap.ic_commerce);
                else
                    viewHolder.listVinculoImvCategoria.setImageResource(R.mipmap.ic_industry);
            }
            else
            {
                viewHolder.listVinculoImvCategoria.setImageResource(R.mipmap.ic_error_icon);
            }
            viewHolder.listVinculoTxvCategoria.setText(imovel.getCategoria());
            // The check mark's visibility is set in both directions on every call, because a
            // recycled view keeps whatever state the previous row left on it.
            if (position != currentSelectedPosition)
                viewHolder.listVinculoImvChecked.setVisibility(View.INVISIBLE);
            else
                viewHolder.listVinculoImvChecked.setVisibility(View.VISIBLE);
            viewHolder.listVinculoTxvMatricula.setText(String.valueOf(imovel.getMatricula()));
            viewHolder.listVinculoTxvNome.setText(imovel.getNome());
            viewHolder.listVinculoTxvCategoria.setText(imovel.getCategoria());
            // The address line is built by NortenexUtils.extractEnderecoFromImovel from the whole
            // Imovel, not read from a single field.
            viewHolder.listVinculoTxvEndereco.setText(NortenexUtils.extractEnderecoFromImovel(imovel));

            return convertView;
        }
    }
}
