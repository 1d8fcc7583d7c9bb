/*
 * Drives a screen where the user looks up properties by CPF, by CNPJ, or by a CPF or CNPJ plus a
 * matricula, lists what the server returns and saves the rows as Vinculo links. control binds
 * every view field and listener, so it must run before any other method. A search, started by the
 * search button or by Enter/Done in either box, pads the document, shows a progress dialog and
 * asks ImoveisGetterManager with query type 1, 2 or 3. VincularViewGetImoveisHandler receives the
 * reply, checks the document for the matricula query and fills the adapter. The save button then
 * commits the rows through MainController. lastQuerryDocumentInformed carries the searched
 * document from the search to the save.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.ImoveisQueryType;
import br.com.nortenex.caemarcm.entities.Imovel;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.entities.Vinculo;
import br.com.nortenex.caemarcm.models.ImoveisGetterManager;
import br.com.nortenex.caemarcm.utils.NortenexUtils;
import br.com.nortenex.caemarcm.utils.GenericMessageHandler;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * Serves as the listener for the radio group and for the search, expand and save buttons, telling
 * the clicks apart by view identity in onClick.
 */
public class VincularControllerOld implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, GUIController {

    private Activity callerActivity;
    private ViewGroup rootLayout;
    private EditText edtCPFCNPJ;
    private EditText edtCNPJMatricula;
    private ImageButton imbSearch;
    private ImageView imbExpandPanel;
    private FloatingActionButton fabSaveVinculos;
    private ListView vincularListView;
    private RadioGroup rdgVinculo;
    private LinearLayout lilVincularSuperior;
    private TextView txvInfoSelecioneMatricula;
    /**
     * Document recorded when a query is sent and passed as the first argument of each Vinculo
     * built on save; resetView sets it to an empty string. In the CPF and CNPJ modes it holds the
     * zero-padded text, and in the matricula mode it holds the text exactly as typed.
     */
    private String lastQuerryDocumentInformed;

    private int awaitingPermission = 0;
    private static int AWAITING_PERMISSION_FOR_BTN_SEARCH = 1;

    /**
     * Keeps the activity, which supplies resources and owns the dialogs; no view is touched until
     * control binds them.
     */
    public VincularControllerOld(Activity callerActivity) {
        super();
        this.callerActivity = callerActivity;

    }

    @Override
    public void control(ViewGroup viewGroup) {

        if (rootLayout != null) { //Ou seja, control já foi chamado alguma vez
            uncontrol();
        }

        this.rootLayout = viewGroup;

        this.edtCPFCNPJ = this.rootLayout.findViewById(R.id.vincular_edt_cpf_cnpj);
        this.edtCNPJMatricula = this.rootLayout.findViewById(R.id.vincular_edt_cnpj_matricula);
        NortenexUtils.registerKeyboardHiderOnFocusLost(this.edtCPFCNPJ);
        NortenexUtils.registerKeyboardHiderOnFocusLost(this.edtCNPJMatricula);
        // One listener serves both boxes, so Enter or Done in either box starts a search for
        // whichever mode is checked.
        EditboxDoneListener editboxDoneListener = new EditboxDoneListener();
        this.edtCPFCNPJ.setOnEditorActionListener(editboxDoneListener);
        this.edtCNPJMatricula.setOnEditorActionListener(editboxDoneListener);
        this.imbSearch = this.rootLayout.findViewById(R.id.vincular_imb_search);
        this.imbExpandPanel = this.rootLayout.findViewById(R.id.vincular_imb_expand_panel);
        this.fabSaveVinculos = this.rootLayout.findViewById(R.id.vincular_fab_save_vinculos);
        this.rdgVinculo = this.rootLayout.findViewById(R.id.vincular_rdg_vinculo);
        this.vincularListView = this.rootLayout.findViewById(R.id.vincular_list_view);
        this.lilVincularSuperior = this.rootLayout.findViewById(R.id.vincular_lil_superior);
        this.txvInfoSelecioneMatricula = this.rootLayout.findViewById(R.id.vincular_txv_info_selecione_matricula);

        // The adapter starts on an empty list; results arrive later through addAll in the handler.
        VincularListViewAdapter vincularListViewAdapter
                = new VincularListViewAdapter(rootLayout.getContext(), new ArrayList<Imovel>());
        // With no active link, row 0 starts marked, so a save will also set an active link;
        // otherwise the mark stays at -1 and a save only adds links.
        if (MainController.getInstance().getVinculoAtivo() == null) {
            vincularListViewAdapter.setCurrentSelectedPosition(0);
        }
        this.vincularListView.setAdapter(vincularListViewAdapter);
        this.vincularListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no active link, a tap only moves the mark, so a row always stays marked.
                // With an active link, tapping the marked row clears it: marked at 2, tapping 2
                // gives -1 and tapping 4 gives 4.
                if (MainController.getInstance().getVinculoAtivo() == null) {
                    ((VincularListViewAdapter) parent.getAdapter()).setCurrentSelectedPosition(position);
                    ((VincularListViewAdapter) parent.getAdapter()).notifyDataSetChanged();
                } else {
                    if (position == ((VincularListViewAdapter) parent.getAdapter()).getCurrentSelectedPosition()) {
                        ((VincularListViewAdapter) parent.getAdapter()).setCurrentSelectedPosition(-1);
                    } else {
                        ((VincularListViewAdapter) parent.getAdapter()).setCurrentSelectedPosition(position);
                    }
                    ((VincularListViewAdapter) parent.getAdapter()).notifyDataSetChanged();
                }


            }
        });

        // Listeners are attached only after every field is bound, because onClick and
        // onCheckedChanged read those fields.
        this.rdgVinculo.setOnCheckedChangeListener(this);
        this.imbSearch.setOnClickListener(this);
        this.imbExpandPanel.setOnClickListener(this);
        this.fabSaveVinculos.setOnClickListener(this);

    }

    @Override
    public void uncontrol() {

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Starting the delayed transition before the visibility changes animates the boxes
        // appearing and disappearing.
        TransitionManager.beginDelayedTransition(rootLayout);
        // CPF mode uses only the first box, capped at cpf_lenght characters. Each branch clears
        // the text it reconfigures so a value typed under the old limits is not searched under the
        // new one; setFilters replaces any earlier filter.
        if (i == R.id.vincular_rdb_cpf) {
            edtCNPJMatricula.setVisibility(View.GONE);
            edtCPFCNPJ.setText("");
            edtCPFCNPJ.setHint("CPF");
            edtCPFCNPJ.setFilters(new InputFilter[]{new InputFilter.LengthFilter(callerActivity.getResources().getInteger(R.integer.cpf_lenght))});
            edtCPFCNPJ.setVisibility(View.VISIBLE);
            edtCPFCNPJ.requestFocus();

        } else if (i == R.id.vincular_rdb_cnpj) {
            // CNPJ mode hides the first box and types the CNPJ into the second box, which is the
            // box the CNPJ search reads.
            edtCPFCNPJ.setVisibility(View.GONE);
            edtCNPJMatricula.setText("");
            edtCNPJMatricula.setHint("CNPJ");
            edtCNPJMatricula.setFilters(new InputFilter[]{new InputFilter.LengthFilter(callerActivity.getResources().getInteger(R.integer.cnpj_lenght))});
            edtCNPJMatricula.setVisibility(View.VISIBLE);
            edtCNPJMatricula.requestFocus();
        } else if (i == R.id.vincular_rdb_matricula) {
            // Matricula mode shows both boxes. The first box is capped at the CNPJ length so
            // either a CPF or a CNPJ fits; the second box takes the matricula. Focus goes to the
            // first box.
            edtCPFCNPJ.setText("");
            edtCPFCNPJ.setHint("CPF ou CNPJ");
            edtCPFCNPJ.setFilters(new InputFilter[]{new InputFilter.LengthFilter(callerActivity.getResources().getInteger(R.integer.cnpj_lenght))});
            edtCPFCNPJ.setVisibility(View.VISIBLE);
            edtCPFCNPJ.requestFocus();

            edtCNPJMatricula.setText("");
            edtCNPJMatricula.setHint("Matricula");
            edtCNPJMatricula.setFilters(new InputFilter[]{new InputFilter.LengthFilter(callerActivity.getResources().getInteger(R.integer.matricula_lenght))});
            edtCNPJMatricula.setVisibility(View.VISIBLE);

        }

        rootLayout.invalidate();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(this.imbSearch)) {
            performSearch();
        } else if (v.equals(this.imbExpandPanel)) {
            // Toggles the search panel and swaps the arrow icon. A visibility other than GONE or
            // VISIBLE falls through both tests and changes nothing.
            if (this.lilVincularSuperior.getVisibility() == View.GONE) {
                TransitionManager.beginDelayedTransition(this.rootLayout);
                this.lilVincularSuperior.setVisibility(View.VISIBLE);
                this.imbExpandPanel.setImageResource(R.drawable.ic_colapse);
                rootLayout.invalidate();
            } else if (this.lilVincularSuperior.getVisibility() == View.VISIBLE) {
                TransitionManager.beginDelayedTransition(this.rootLayout);
                this.lilVincularSuperior.setVisibility(View.GONE);
                this.imbExpandPanel.setImageResource(R.drawable.ic_expand_more);
                rootLayout.invalidate();
            }
        } else if (v.equals(this.fabSaveVinculos)) {
            // A negative mark means no row is chosen, so every listed property is saved without
            // touching the active link.
            if (((VincularListViewAdapter) this.vincularListView.getAdapter()).getCurrentSelectedPosition() < 0) {


                NortenexUtils.showOkCancelModalDialogAndExecute(callerActivity, "Confimação", "Serão importadas apenas as matriculas que já não estejam vinculadas ao dispositivo.\nConfirma a operação?", new Runnable() {
                    @Override
                    public void run() {
                        // Each listed property becomes a Vinculo with the active flag false. The
                        // success dialog waits for the GenericMessageHandler runnable that
                        // commitVinculosUpt is given.
                        for(Imovel imovel:((VincularListViewAdapter) vincularListView.getAdapter()).getImoveis()){
                            Vinculo vinculo = new Vinculo(lastQuerryDocumentInformed, imovel.getMatricula(), imovel, false);
                            MainController.getInstance().addVinculo(vinculo);
                        }
                        MainController.getInstance().commitVinculosUpt(new GenericMessageHandler(false, callerActivity, new Runnable() {
                            @Override
                            public void run() {
                                NortenexUtils.showInfoModalDialogAndExecute(callerActivity, "Informação", "Importação Realizada com sucesso", new Runnable() {
                                    @Override
                                    public void run() {
                                        // Returns to the main view only after the user dismisses
                                        // the success dialog.
                                        MainController.getInstance().getBackToMainView(true);
                                    }
                                });
                            }
                        }));
                    }
                });

            } else {

                NortenexUtils.showOkCancelModalDialogAndExecute(callerActivity, "Confimação", "Serão importadas apenas as matriculas que já não estejam vinculadas ao dispositivo.\nA matricula marcada será o vínculo ativo atual.\nConfirma a operação?", new Runnable() {
                    @Override
                    public void run() {
                        // The list and the marked position are captured before the commit because
                        // the callback runs later and reads them through these finals.
                        final ArrayList<Imovel> imoveis = ((VincularListViewAdapter) (vincularListView.getAdapter())).getImoveis();
                        final int selectecImovel = ((VincularListViewAdapter) (vincularListView.getAdapter())).getCurrentSelectedPosition();
                        for(Imovel imovel:imoveis){
                            Vinculo vinculo = new Vinculo(lastQuerryDocumentInformed, imovel.getMatricula(), imovel, false);
                            MainController.getInstance().addVinculo(vinculo);
                        }
                        MainController.getInstance().commitVinculosUpt(new GenericMessageHandler(false, callerActivity, new Runnable() {
                            @Override
                            public void run() {
                                // After the batch commit reports back, the marked row is rebuilt
                                // as a second Vinculo with the active flag true. That is the only
                                // Vinculo this path creates as active.
                                final Vinculo vinculoAtivo = new Vinculo(lastQuerryDocumentInformed, imoveis.get(selectecImovel).getMatricula(), imoveis.get(selectecImovel), true);;
                                // Success is shown only once the active link's commit reports back.
                                MainController.getInstance().setVinculoAtivoAndCommit(vinculoAtivo, new GenericMessageHandler(false, callerActivity, new Runnable() {
                                    @Override
                                    public void run() {
                                        NortenexUtils.showInfoModalDialogAndExecute(callerActivity, "Informação", "Importação Realizada com sucesso", new Runnable() {
                                            @Override
                                            public void run() {
                                                MainController.getInstance().getBackToMainView(true);
                                            }
                                        });
                                    }
                                }));
                            }
                        }));
                    }
                });

            }
        }
    }

    /**
     * Single entry point for the button and the keyboard listener; it delegates to getImoveis.
     */
    private void performSearch() {
        getImoveis();

    }

    private void getImoveis() {
        // Branches on the checked radio id. If no button is checked the id is -1, and no branch
        // matches, so nothing happens.
        int selectedRdb = this.rdgVinculo.getCheckedRadioButtonId();

        if (selectedRdb == R.id.vincular_rdb_cpf) {
            String cpf = this.edtCPFCNPJ.getText().toString();
            // Whitespace-only input counts as empty: a dialog names the field by its hint, and the
            // box is cleared.
            if (cpf.trim().equals("")) {
                NortenexUtils.showEmptyFieldNotPermitedInfoDialog(edtCPFCNPJ.getHint().toString(), callerActivity);
                this.edtCPFCNPJ.setText("");
            } else {
                // Completa o documento com zeros a esquerda
                if (cpf.length() < this.callerActivity.getResources().getInteger(R.integer.cpf_lenght)) {
                    // Left-pads with zeros by right-aligning in a field of the configured width
                    // and then turning the spaces into zeros. With width 11, "12345" becomes "
                    // 12345" and then "00000012345". The replace also affects any space typed
                    // inside the text.
                    this.edtCPFCNPJ.setText(
                            String.format("%1$" + this.callerActivity.getResources().getInteger(R.integer.cpf_lenght) + "s", cpf).replace(" ", "0")
                    );
                }
                // Read back from the box so the padded value, not the raw input, is the one
                // recorded and sent.
                this.lastQuerryDocumentInformed = this.edtCPFCNPJ.getText().toString();
                NortenexUtils.showExecutingQueryOnServerIndeterminateProgessDialog(callerActivity);
                ImoveisGetterManager imoveisGetterManager = new ImoveisGetterManager(this.callerActivity);
                // Query type 1 sends the document; the reply reaches VincularViewGetImoveisHandler
                // on the handler's thread.
                imoveisGetterManager.getImoveis(new ImoveisQueryType(1, this.lastQuerryDocumentInformed), new VincularViewGetImoveisHandler(false));
            }
        } else if (selectedRdb == R.id.vincular_rdb_cnpj) {
            // Same flow as the CPF branch, reading the second box, padding to the CNPJ width and
            // sending query type 2.
            String cnpj = this.edtCNPJMatricula.getText().toString();
            if (cnpj.trim().equals("")) {
                NortenexUtils.showEmptyFieldNotPermitedInfoDialog(edtCNPJMatricula.getHint().toString(), callerActivity);
                this.edtCNPJMatricula.setText("");
            } else {
                // Completa o documento com zeros a esquerda
                if (cnpj.length() < this.callerActivity.getResources().getInteger(R.integer.cnpj_lenght)) {
                    this.edtCNPJMatricula.setText(
                            String.format("%1$" + this.callerActivity.getResources().getInteger(R.integer.cnpj_lenght) + "s", cnpj).replace(" ", "0")
                    );
                }
                this.lastQuerryDocumentInformed = this.edtCNPJMatricula.getText().toString();
                NortenexUtils.showExecutingQueryOnServerIndeterminateProgessDialog(callerActivity);
                ImoveisGetterManager imoveisGetterManager = new ImoveisGetterManager(this.callerActivity);
                imoveisGetterManager.getImoveis(new ImoveisQueryType(2, this.lastQuerryDocumentInformed), new VincularViewGetImoveisHandler(false));

            }
        } else if (selectedRdb == R.id.vincular_rdb_matricula) {
            String cpfCnpj = this.edtCPFCNPJ.getText().toString();
            String matricula = this.edtCNPJMatricula.getText().toString();
            // Both fields are required. One dialog names both fields, and only the blank ones are
            // cleared, so a filled field keeps its text.
            if (cpfCnpj.trim().equals("") || matricula.trim().equals("")) {
                NortenexUtils.showEmptyFieldsNotPermitedInfoDialog(this.edtCPFCNPJ.getHint().toString() + " e " + this.edtCNPJMatricula.getHint().toString(), this.callerActivity);
                if (matricula.trim().equals("")) {
                    this.edtCNPJMatricula.setText("");
                }
                if (cpfCnpj.trim().equals("")) {
                    this.edtCPFCNPJ.setText("");
                }
            } else {
                // This mode does not pad, so the document must match one of the two lengths
                // exactly. With lengths 11 and 14, a 12-character entry is rejected with a dialog
                // quoting both lengths.
                if (cpfCnpj.length() != this.callerActivity.getResources().getInteger(R.integer.cnpj_lenght) &&
                        cpfCnpj.length() != this.callerActivity.getResources().getInteger(R.integer.cpf_lenght)) {
                    NortenexUtils.showInfoModalDialog(this.callerActivity,
                            "Preenchimento Inválido",
                            "É necessário que o campo " + this.edtCPFCNPJ.getHint().toString() + " tenha " + this.callerActivity.getResources().getInteger(R.integer.cnpj_lenght) + " digitos se for CNPJ, " + "ou " + this.callerActivity.getResources().getInteger(R.integer.cpf_lenght) + " digitos se for CPF");
                } else {

                    // Query type 3 sends only the matricula. The document is recorded here and
                    // checked against the result in the handler.
                    this.lastQuerryDocumentInformed = cpfCnpj;
                    NortenexUtils.showExecutingQueryOnServerIndeterminateProgessDialog(callerActivity);
                    ImoveisGetterManager imoveisGetterManager = new ImoveisGetterManager(this.callerActivity);
                    imoveisGetterManager.getImoveis(new ImoveisQueryType(3, matricula), new VincularViewGetImoveisHandler(false));

                }
            }
        }
    }

    /**
     * Returns the screen to search mode after a failed or empty lookup: the panel is shown, and
     * the expand button, save button and hint are hidden. The list and the recorded document are
     * cleared, so the save button cannot commit stale rows.
     */
    private void resetView() {
        final VincularListViewAdapter vincularListViewAdapter = (VincularListViewAdapter) this.vincularListView.getAdapter();
        TransitionManager.beginDelayedTransition(rootLayout);
        this.lilVincularSuperior.setVisibility(View.VISIBLE);
        this.imbExpandPanel.setVisibility(View.INVISIBLE);
        this.fabSaveVinculos.setVisibility(View.INVISIBLE);
        this.txvInfoSelecioneMatricula.setVisibility(View.INVISIBLE);
        vincularListViewAdapter.clear();
        this.lastQuerryDocumentInformed = "";
    }

    @Override
    public void onVinculoChanged() {

    }

    /**
     * Starts a search on a hardware Enter key or the IME Done action. Returning false leaves the
     * event unconsumed, so the default editor handling still runs.
     */
    private class EditboxDoneListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || ((i == EditorInfo.IME_ACTION_DONE))) {
                performSearch();
            }
            return false;
        }

    }

    /**
     * Receives the server reply for every query mode; the keepAlive flag is passed straight to
     * MyHandler.
     */
    private class VincularViewGetImoveisHandler extends MyHandler {

        public VincularViewGetImoveisHandler(boolean keepAlive) {
            super(keepAlive);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Bundle bundle = message.getData();
            // The list arrives serialized under a fixed key. A null list is reported as the server
            // being offline, and an empty one as no data returned.
            ArrayList<Imovel> imoveis = (ArrayList<Imovel>) bundle.getSerializable("BUNDLE_KEY_IMOVEIS_ARRAY_FROM_SERVER");

            // The progress dialog is closed before any outcome dialog is shown.
            NortenexUtils.dismissAnyDialog();
            if (imoveis != null && imoveis.size() > 0) {
                //Validando  o documento
                if (VincularControllerOld.this.rdgVinculo.getCheckedRadioButtonId() == R.id.vincular_rdb_matricula) {
                    String documento = VincularControllerOld.this.edtCPFCNPJ.getText().toString();
                    if (documento.length() == VincularControllerOld.this.callerActivity.getResources().getInteger(R.integer.cpf_lenght)) {
                        // Comparing through Long.parseLong ignores leading zeros: "01234567890"
                        // and "1234567890" both become 1234567890 and match. A stored value
                        // containing a non-digit makes parseLong throw NumberFormatException. A
                        // blank stored CPF is treated as a mismatch.
                        if (imoveis.get(0).getCpf() == null ||
                                imoveis.get(0).getCpf().trim().equals("") ||
                                (!(String.valueOf(Long.parseLong(documento)).equals(String.valueOf(Long.parseLong(imoveis.get(0).getCpf())))))) {

                            NortenexUtils.showInfoModalDialog(VincularControllerOld.this.callerActivity, "Informação", "A matricula consultada foi encontrada, porém, o CPF em nosso sistema difere do informado." +
                                    "Atualize seu cadastro em uma de nossas agências para que possa ter acesso aos dados matricula");
                            // On a mismatch the screen is reset and the handler returns before the
                            // list is shown.
                            VincularControllerOld.this.resetView();
                            return;
                        }
                    } else {
                        // The CNPJ case works the same way. A document whose length matches
                        // neither width skips the check entirely.
                        if (documento.length() == VincularControllerOld.this.callerActivity.getResources().getInteger(R.integer.cnpj_lenght)) {
                            if (imoveis.get(0).getCnpj() == null ||
                                    imoveis.get(0).getCnpj().trim().equals("") ||
                                    (!(String.valueOf(Long.parseLong(documento)).equals(String.valueOf(Long.parseLong(imoveis.get(0).getCnpj())))))) {
                                NortenexUtils.showInfoModalDialog(VincularControllerOld.this.callerActivity, "Informação", "A matricula consultada foi encontrada, porém, o CNPJ em nosso sistema difere do informado." +
                                        "Atualize seu cadastro em uma de nossas agências para que possa ter acesso aos dados matricula");
                                VincularControllerOld.this.resetView();
                                return;
                            }
                        }

                    }
                }
                //Atualizando a view para exibir a listview de imoveis
                final VincularListViewAdapter vincularListViewAdapter = (VincularListViewAdapter) VincularControllerOld.this.vincularListView.getAdapter();
                // Switches to list mode: the search panel collapses, and the expand button, save
                // button and selection hint appear.
                TransitionManager.beginDelayedTransition(VincularControllerOld.this.rootLayout);
                VincularControllerOld.this.lilVincularSuperior.setVisibility(View.GONE);
                VincularControllerOld.this.imbExpandPanel.setImageResource(R.drawable.ic_expand_more);
                VincularControllerOld.this.imbExpandPanel.setVisibility(View.VISIBLE);
                VincularControllerOld.this.fabSaveVinculos.setVisibility(View.VISIBLE);
                VincularControllerOld.this.txvInfoSelecioneMatricula.setVisibility(View.VISIBLE);
                // Replaces the old rows; clear and addAll change the same list that getImoveis
                // returns, so the save reads exactly these rows.
                vincularListViewAdapter.clear();
                vincularListViewAdapter.addAll(imoveis);
                // The mark of the previous list could point past this one, so the selection starts
                // again as control() sets it.
                vincularListViewAdapter.setCurrentSelectedPosition(MainController.getInstance().getVinculoAtivo() == null ? 0 : -1);
                // Moves focus to the list so the rows can be picked at once.
                VincularControllerOld.this.vincularListView.requestFocus();

            } else {
                final VincularListViewAdapter vincularListViewAdapter = (VincularListViewAdapter) VincularControllerOld.this.vincularListView.getAdapter();

                // Empty or null results return the screen to search mode before the matching
                // dialog explains why.
                VincularControllerOld.this.resetView();

                if (imoveis == null) {
                    NortenexUtils.showServerOfflineInfoDialog(VincularControllerOld.this.callerActivity);
                } else {
                    NortenexUtils.showNoDataReturnedInfoDialog(VincularControllerOld.this.callerActivity);
                }

            }

        }

    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        private ImageView listVinculoImvCategoria;
        private TextView listVinculoTxvCategoria;
        private TextView listVinculoTxvNome;
        private TextView listVinculoTxvEndereco;
        private TextView listVinculoTxvMatricula;
        private ImageView listVinculoImvChecked;
    }

    /**
     * Rows keep at most one marked position, shown as a check icon; the controller uses that mark
     * as the choice of the active link when saving.
     */
    private class VincularListViewAdapter extends ArrayAdapter<Imovel> {

        /**
         * The same list given to the ArrayAdapter constructor. ArrayAdapter keeps it as its
         * backing list, so clear and addAll change this field's contents too.
         */
        private ArrayList<Imovel> imoveis;
        /**
         * -1 means no row is marked; any other value is a row index in the current list.
         */
        private int currentSelectedPosition = -1;

        VincularListViewAdapter(Context context, ArrayList<Imovel> imoveis) {

            super(context, R.layout.layout_list_vincular_row, imoveis);
            this.imoveis = imoveis;

        }

        public int getCurrentSelectedPosition() {
            return currentSelectedPosition;
        }

        /**
         * Setting the mark does not redraw the list; callers call notifyDataSetChanged, or change
         * the data, for the check icon to move.
         */
        public void setCurrentSelectedPosition(int currentSelectedPosition) {
            this.currentSelectedPosition = currentSelectedPosition;
        }

        public ArrayList<Imovel> getImoveis() {
            return imoveis;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View listItemView;

            // Inflates and caches views only for new rows; a recycled row brings its ViewHolder
            // back through the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listItemView = inflater.inflate(R.layout.layout_list_vincular_row, parent, false);
                viewHolder.listVinculoImvCategoria = listItemView.findViewById(R.id.list_vincular_row_imv_categoria);
                viewHolder.listVinculoTxvCategoria = listItemView.findViewById(R.id.list_vincular_row_txv_categoria);
                viewHolder.listVinculoImvChecked = listItemView.findViewById(R.id.list_vincular_row_imv_checked);
                viewHolder.listVinculoTxvMatricula = listItemView.findViewById(R.id.list_vincular_row__txv_matricula);
                viewHolder.listVinculoTxvNome = listItemView.findViewById(R.id.list_vincular_row_txv_nome);
                viewHolder.listVinculoTxvEndereco = listItemView.findViewById(R.id.list_vincular_row_txv_endereco);
                listItemView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                listItemView = convertView;
            }

            Imovel imovel = getItem(position);
            String categoria = imovel.getCategoria();
            // A blank category shows the error icon. The residential and commercial string
            // resources pick their own icons, and any other category falls to the industry icon.
            if (categoria == null || categoria.trim().equals("")) {
                viewHolder.listVinculoImvCategoria.setImageResource(R.mipmap.ic_error_icon);
            } else {
                if (categoria.equals(callerActivity.getString(R.string.imovel_categoria_residencial))) {
                    viewHolder.listVinculoImvCategoria.setImageResource(R.mipmap.ic_home);
                } else if (categoria.equals(callerActivity.getString(R.string.imovel_categoria_comercial))) {
                    viewHolder.listVinculoImvCategoria.setImageResource(R.mipmap.ic_commerce);
                } else {
                    viewHolder.listVinculoImvCategoria.setImageResource(R.mipmap.ic_industry);
                }
            }
            viewHolder.listVinculoTxvCategoria.setText(imovel.getCategoria());
            // Both visibilities are set because a recycled row may still show the check icon from
            // the position it displayed before.
            if (position != currentSelectedPosition) {
                viewHolder.listVinculoImvChecked.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.listVinculoImvChecked.setVisibility(View.VISIBLE);
            }
            viewHolder.listVinculoTxvMatricula.setText(String.valueOf(imovel.getMatricula()));
            viewHolder.listVinculoTxvNome.setText(imovel.getNome());
            viewHolder.listVinculoTxvCategoria.setText(imovel.getCategoria());
            // The address line is assembled from the Imovel by
            // NortenexUtils.extractEnderecoFromImovel rather than read from a single field.
            viewHolder.listVinculoTxvEndereco.setText(NortenexUtils.extractEnderecoFromImovel(imovel));


            return listItemView;

        }
    }

}
