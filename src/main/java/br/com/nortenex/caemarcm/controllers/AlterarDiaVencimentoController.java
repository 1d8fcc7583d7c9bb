/*
 * Drives a screen where the user picks a new bill due day for the property of the active vinculo
 * and files the change as a service request. control binds the views and fills two 30-button day
 * grids, one for the same month and one for the next month. It marks the current due day and
 * starts a background fetch of the days offered for the property's billing group. The fetched
 * comma-separated list is split between the grids, and unavailable days become disabled "X"
 * buttons. Day taps keep selectedDate as the single choice, and the send button validates it,
 * confirms and posts a request answered through onSolServicoComMatriculaResult. Both asynchronous
 * callbacks act only while controlling is true and the caller activity is not finishing.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.Imovel;
import br.com.nortenex.caemarcm.entities.InserirRAReturn;
import br.com.nortenex.caemarcm.entities.SolicitacaoServico;
import br.com.nortenex.caemarcm.loaders.SolServicoPosterLoaderComMatriculav2;
import br.com.nortenex.caemarcm.loaders.events.SolServicoComMatriculaEvent;
import br.com.nortenex.caemarcm.loaders.listeners.SolServicoComMatriculaListener;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;
import br.com.nortenex.caemarcm.utils.NortenexUtils;
import br.com.nortenex.caemarcm.utils.MaskEditUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Serves both as the GUIController for the screen and as the listener that receives the
 * service-request post result, so the poster loader is handed this instance.
 */
public class AlterarDiaVencimentoController implements GUIController, SolServicoComMatriculaListener{
    /**
     * Each day button is found by one of these prefixes plus its day number without padding, e.g.
     * "alterar_vencimento_tbt_mes_seguinte_7"; the layout must carry a tag for every day from 1 to
     * 30 in both grids.
     */
    private static final String TAG_MESMO_MES_PREFIX = "alterar_vencimento_tbt_mesmo_mes_";
    private static final String TAG_MES_SEGUINTE_PREFIX = "alterar_vencimento_tbt_mes_seguinte_";

    /**
     * Screen states chosen by setScreenState; each one makes exactly one of the four panels
     * (searching, dates, no connection, no data) visible.
     */
    private static final int SCREEN_STATE_SYNC = 0;
    private static final int SCREEN_STATE_SHOW_DATES = 1;
    private static final int SCREEN_STATE_NO_CONNECTION = 2;
    private static final int SCREEN_STATE_NO_DATA = 3;

    /**
     * Header views show the matricula, name, address and current due day;
     * txvAlterarVencimentoReload is the retry link shown after a connection failure.
     */
    private TextView
            txvMatricula,
            txvNome,
            txvEndereco,
            txvDiaVencimento,
            txvAlterarVencimentoReload;

    private Button
            btnAlterarVecimentoEnviar;

    private LinearLayout
            lilAlterarVencimentoBuscando,
            lilAlterarVencimentoDates,
            lilAlterarVencimentoNoConnection,
            lilAlterarVencimentoLilNoData,
            lilAlterarVencimentoMesAtual,
            lilAlterarVencimentoMesSeguinte;

    /**
     * Day-number string to button, e.g. "15" maps to the button tagged with prefix + "15"; rebuilt
     * on every control call, so entries always point at the current layout's buttons.
     */
    private HashMap<String, ToggleButton>
            diasMesmoMes,
            diasMesSeguinte;

    /**
     * The one chosen day button, or null before any choice; control pre-sets it to the button of
     * the current due day, so the send button works without a tap.
     */
    private ToggleButton selectedDate;

    private ViewGroup rootLayout;

    private Activity callerActivity;

    /**
     * Only the most recent fetch; doneLoadingVencimentos ignores results from any other loader.
     */
    private VencimentosLoader currentVencimentosLoader;

    /**
     * Last state passed to setScreenState; it starts as SYNC before any call.
     */
    private int screenState = SCREEN_STATE_SYNC;

    /**
     * Size of each grid; the row logic in goneWithFullDisabled splits 30 days into five rows of
     * seven (1-7, 8-14, 15-21, 22-28, 29-30).
     */
    private static final int DIAS_MESMO_MES = 30;
    private static final int DIAS_MES_SEGUINTE = 30;

    public Activity getCallerActivity() {
        return callerActivity;
    }

    public AlterarDiaVencimentoController(Activity callerActivity){
        this.callerActivity = callerActivity;
    }

    /**
     * Set by control and cleared by uncontrol; asynchronous callbacks check it so that results
     * arriving after the screen is left do not touch its views.
     */
    private boolean controlling = false;

    public boolean isControlling() {
        return controlling;
    }

    /**
     * Binds every view from rootLayout, so it must run before any other method that touches views.
     * Calling it again, as onVinculoChanged does, rebuilds both maps, re-marks the current due day
     * and starts a new fetch, which cancels the previous one.
     */
    @Override
    public void control(ViewGroup rootLayout) {
        this.controlling = true;
        this.rootLayout = rootLayout;

        // Every header value is read from the active vinculo at the time of this call, so a
        // vinculo change needs a new control call to refresh it.
        txvMatricula = this.rootLayout.findViewById(R.id.alterar_vencimento_txv_matricula);
        txvMatricula.setText(String.valueOf(MainController.getInstance().getVinculoAtivo().getMatricula()));

        txvNome = this.rootLayout.findViewById(R.id.alterar_vencimento_txv_nome);
        txvNome.setText(MainController.getInstance().getVinculoAtivo().getImovel().getNome());
        txvNome.setSelected(true);

        txvEndereco = this.rootLayout.findViewById(R.id.alterar_vencimento_txv_endereco);
        txvEndereco.setText(NortenexUtils.extractEnderecoFromImovel(MainController.getInstance().getVinculoAtivo().getImovel()));
        txvEndereco.setSelected(true);

        txvDiaVencimento = this.rootLayout.findViewById(R.id.alterar_vencimento_txv_vencimento);
        txvDiaVencimento.setText(String.valueOf(MainController.getInstance().getVinculoAtivo().getImovel().getDiaVencimentoImovel()));

        lilAlterarVencimentoBuscando = this.rootLayout.findViewById(R.id.alterar_vencimento_lil_buscando);
        lilAlterarVencimentoNoConnection = this.rootLayout.findViewById(R.id.alterar_vencimento_lil_no_connection);
        lilAlterarVencimentoDates = this.rootLayout.findViewById(R.id.alterar_vencimento_lil_dates);
        lilAlterarVencimentoLilNoData = this.rootLayout.findViewById(R.id.alterar_vencimento_lil_no_data);

        lilAlterarVencimentoMesAtual = this.rootLayout.findViewById(R.id.alterar_vencimento_lil_mes_atual);
        lilAlterarVencimentoMesSeguinte = this.rootLayout.findViewById(R.id.alterar_vencimento_lil_mes_seguinte);
        txvAlterarVencimentoReload = this.rootLayout.findViewById(R.id.txv_alterar_vencimento_reload);

        btnAlterarVecimentoEnviar =  this.rootLayout.findViewById(R.id.btn_alterar_vencimento_enviar);
        // The send button only calls submitNewVencimento; all validation happens there.
        btnAlterarVecimentoEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitNewVencimento();
            }
        });


        // Retry shows the searching panel first, then starts a fresh fetch whose result will
        // switch the state again.
        txvAlterarVencimentoReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScreenState(SCREEN_STATE_SYNC);
                getVencimentosAlternativos();
            }
        });

        // Reset before the grids are built, so a stale button from an earlier layout cannot stay
        // selected unless the loops below pick the current due day again.
        selectedDate = null;
        diasMesmoMes = new HashMap<>();
        //setupping datasMesmoMes
        for (int i = 1 ; i <= DIAS_MESMO_MES ; i++){
            // findViewWithTag searches the whole rootLayout, so tags have to be unique across both
            // grids; that is why the two grids use different prefixes.
            ToggleButton toggleButton = this.rootLayout.findViewWithTag(TAG_MESMO_MES_PREFIX + String.valueOf(i));
            diasMesmoMes.put(String.valueOf(i), toggleButton);

            toggleButton.setEnabled(true);
            toggleButton.setTextOn(String.valueOf(i));
            toggleButton.setTextOff(String.valueOf(i));
            toggleButton.setText(String.valueOf(i));

            // A value of 2 places the current due day on the same-month grid; that button gets the
            // dark background, is checked and becomes selectedDate. Example: due day 10 with value
            // 2 selects same-month button "10".
            if (MainController.getInstance().getVinculoAtivo().getImovel().getVencimentoMesSeguinte() == 2){
                if (i == MainController.getInstance().getVinculoAtivo().getImovel().getDiaVencimentoImovel()) {
                    selectedDate = toggleButton;
                    toggleButton.setBackgroundDrawable(ContextCompat.getDrawable(callerActivity, R.drawable.custom_toggle_button_selector_primary_dark));
                    selectedDate.setChecked(true);
                    toggleDiaButton(selectedDate);
                }else{
                    toggleButton.setBackgroundDrawable(ContextCompat.getDrawable(callerActivity, R.drawable.custom_toggle_button_selector));
                    toggleButton.setChecked(false);
                }
            } else {
                toggleButton.setBackgroundDrawable(ContextCompat.getDrawable(callerActivity, R.drawable.custom_toggle_button_selector));
                toggleButton.setChecked(false);
            }
        }
        //setupping datasMesSeguinte
        diasMesSeguinte = new HashMap<>();
        // Same setup as the same-month loop; here a value of 1 places the current due day on the
        // next-month grid, and only one of the two loops can match a given value.
        for (int i = 1 ; i <= DIAS_MES_SEGUINTE ; i++){
            ToggleButton toggleButton = this.rootLayout.findViewWithTag(TAG_MES_SEGUINTE_PREFIX + String.valueOf(i));
            diasMesSeguinte.put(String.valueOf(i), toggleButton);

            toggleButton.setEnabled(true);
            toggleButton.setTextOn(String.valueOf(i));
            toggleButton.setTextOff(String.valueOf(i));
            toggleButton.setText(String.valueOf(i));

            // With a value other than 1 or 2, no button is pre-selected and selectedDate stays
            // null until the user taps a day.
            if (MainController.getInstance().getVinculoAtivo().getImovel().getVencimentoMesSeguinte() == 1){
                if (i == MainController.getInstance().getVinculoAtivo().getImovel().getDiaVencimentoImovel()) {
                    selectedDate = toggleButton;
                    toggleButton.setBackgroundDrawable(ContextCompat.getDrawable(callerActivity, R.drawable.custom_toggle_button_selector_primary_dark));
                    selectedDate.setChecked(true);
                    toggleDiaButton(selectedDate);
                }else{
                    toggleButton.setBackgroundDrawable(ContextCompat.getDrawable(callerActivity, R.drawable.custom_toggle_button_selector));
                    toggleButton.setChecked(false);
                }
            } else {
                toggleButton.setBackgroundDrawable(ContextCompat.getDrawable(callerActivity, R.drawable.custom_toggle_button_selector));
                toggleButton.setChecked(false);
            }
        }
        // Runs last, after both maps are filled, because the fetch result is applied through
        // updateDatesShown, which reads every entry of both maps.
        getVencimentosAlternativos();
    }

    /**
     * Shows the searching panel, then re-runs control on the same rootLayout so that header, grids
     * and the offered days all reflect the newly active vinculo.
     */
    @Override
    public void onVinculoChanged() {
        setScreenState(SCREEN_STATE_SYNC);
        control(rootLayout);
    }

    /**
     * Only clears the flag; a pending fetch or post still finishes, but its callback then does
     * nothing.
     */
    @Override
    public void uncontrol() {
        this.controlling = false;
    }

    /**
     * Starts the fetch of offered days for the property's billing group. Any earlier loader is
     * cancelled and dropped first, so that at most one result is acted on.
     */
    private void getVencimentosAlternativos(){
        if (currentVencimentosLoader != null){
            currentVencimentosLoader.cancel(true);
            currentVencimentosLoader = null;
        }
        // The application context is passed instead of the activity, and the loader holds both
        // references weakly.
        currentVencimentosLoader = new VencimentosLoader(this, callerActivity.getApplicationContext(), MainController.getInstance().getVinculoAtivo().getImovel().getGrupoFaturamento());
        currentVencimentosLoader.execute();
    }

    /**
     * Checks the chosen day, then asks for confirmation and posts the request. Returns early with
     * an error dialog when nothing is selected or the choice equals the current due day in the
     * same grid.
     */
    private void submitNewVencimento() {
        if (selectedDate == null) {
            NortenexUtils.showErrorInfoDialog(callerActivity, "Selecione o novo dia de vencimento.");
            return;
        }
        // The on-text is the plain day number set in control and updateDatesShown; disabled days
        // carry "X" but cannot be clicked, so the parse below gets a number.
        String strNewDia = (String) selectedDate.getTextOn();
        String mesNewDia = "MESMO MES";

        // The grid is found by identity of the button among the map values. A same-day choice is
        // refused only on the grid holding the current due day. Example: due day 10 with value 2
        // refuses same-month "10", but next-month "10" is sent as "10 - MES SEGUINTE".
        if (diasMesmoMes.containsValue(selectedDate)){
            if (MainController.getInstance().getVinculoAtivo().getImovel().getVencimentoMesSeguinte() == 2){
                if (Integer.parseInt(strNewDia) == MainController.getInstance().getVinculoAtivo().getImovel().getDiaVencimentoImovel()) {
                    NortenexUtils.showErrorInfoDialog(callerActivity, "A data selecionada, dia " + strNewDia + ", já é a data de vencimento atual das suas faturas.");
                    return;
                }
            }
        }else{
            mesNewDia = "MES SEGUINTE";
            if (MainController.getInstance().getVinculoAtivo().getImovel().getVencimentoMesSeguinte() == 1){
                if (Integer.parseInt(strNewDia) == MainController.getInstance().getVinculoAtivo().getImovel().getDiaVencimentoImovel()) {
                    NortenexUtils.showErrorInfoDialog(callerActivity, "A data selecionada, dia " + strNewDia + ", já é a data de vencimento atual das suas faturas.");
                    return;
                }
            }
        }
        // Copies are needed because the anonymous Runnable below can only capture effectively
        // final locals, and mesNewDia is reassigned above.
        final String finalMesNewDia = mesNewDia;
        final String finalStrNewDia = strNewDia;
        // The Runnable runs only when the user confirms; cancelling leaves selectedDate and the
        // screen unchanged.
        NortenexUtils
                .showOkCancelModalDialogAndExecute(callerActivity,
                        "Confirmação",
                        "Tem certeza que deseja solicitar alteração de vencimento do dia " + MainController.getInstance().getVinculoAtivo().getImovel().getDiaVencimentoImovel() +" para o dia " + finalStrNewDia + "?",
                        "Sim",
                        new Runnable() {
                            @Override
                            public void run() {
                                // This progress dialog stays up until
                                // onSolServicoComMatriculaResult dismisses it.
                                NortenexUtils.showModalIndeterminateProgressDialog(callerActivity, "Aguarde", "Por favor aguarde enquanto enviamos sua solicitação.");

                                // Null email, phone and complement become empty strings, while
                                // municipio and nome are copied as they are. The phone is unmasked
                                // before sending.
                                SolicitacaoServico solicitacaoServico = new SolicitacaoServico();

                                Imovel imovel = MainController.getInstance().getVinculoAtivo().getImovel();

                                if (imovel.getEmail() != null) {
                                    solicitacaoServico.setEmail(imovel.getEmail());
                                } else {
                                    solicitacaoServico.setEmail("");
                                }

                                if (imovel.getTelefone() != null) {
                                    solicitacaoServico.setTelefone(MaskEditUtil.unmask(imovel.getTelefone()));
                                } else {
                                    solicitacaoServico.setTelefone("");
                                }

                                solicitacaoServico.setEnderecoManual(NortenexUtils.extractEnderecoFromImovel(imovel));

                                if (imovel.getComplemento() != null) {
                                    solicitacaoServico.setComplementoManual(imovel.getComplemento());
                                } else {
                                    solicitacaoServico.setComplementoManual("");
                                }

                                solicitacaoServico.setMunicipioManual(imovel.getMunicipio());
                                solicitacaoServico.setType(SolicitacaoServico.TYPE_ANY);
                                solicitacaoServico.setMatricula(String.valueOf(imovel.getMatricula()));
                                solicitacaoServico.setNome(imovel.getNome());
                                solicitacaoServico.setTipoSolicitacao(SolicitacaoServico.TIPO_SOLICITACAO_CAEMA_MOBILE_ALTERACAO_VENCIMENTO);
                                solicitacaoServico.setTipoEspecificacao(SolicitacaoServico.TIPO_ESPECIFICACAO_CAEMA_MOBILE_ALTERACAO_VENCIMENTO);
                                // The chosen day and the grid label are sent only inside this
                                // free-text observation, e.g. "NOVO VENCIMENTO: 25 - MESMO MES".
                                solicitacaoServico.setObs("ALTERAÇÃO DO DIA DO VENCIMENTO VIA MOBILE\n" +
                                                          "NOVO VENCIMENTO: "+finalStrNewDia+" - " + finalMesNewDia);

                                // Posts with this controller as listener, so the outcome arrives
                                // in onSolServicoComMatriculaResult.
                                new SolServicoPosterLoaderComMatriculav2(callerActivity.getApplicationContext(), solicitacaoServico, AlterarDiaVencimentoController.this).execute();
                            }
                        }
                );
    }

    /**
     * Handles the post result. It first dismisses the progress dialog, then shows one of three
     * outcomes: success with protocol, an error message, or a generic failure text.
     */
    @Override
    public void onSolServicoComMatriculaResult(SolServicoComMatriculaEvent solServicoComMatriculaEvent) {
        // Skips everything if the screen was left or the activity is finishing, so no dialog is
        // shown over a dead window.
        if (isControlling() && getCallerActivity() != null && !getCallerActivity().isFinishing()){
            NortenexUtils.dismissAnyDialog();

            // An OK status still needs a non-null return with error 0 to count as success; a
            // non-zero error shows the server's own message.
            if (solServicoComMatriculaEvent.getStatusCode().intValue() == ResourceManagerStatusTypes.WHAT_OPERATION_OK) {

                InserirRAReturn inserirRAReturn = solServicoComMatriculaEvent.getRetorno();
                if (inserirRAReturn == null) {
                    NortenexUtils.showErrorInfoDialog(callerActivity, "Houve um erro no processamento da sua requisição, favor tente novamente mais tarde.");
                } else {
                    if (inserirRAReturn.getError() == 0) {
                        NortenexUtils.showInfoModalDialogAndExecute(callerActivity, "Informação", "Sua solicitação foi recebida pela CAEMA.\n" +
                                "Protocolo: " + inserirRAReturn.getNumeroProtocolo() + "\n" +
                                "R.A.: " + inserirRAReturn.getRegistroAtendimento(), new Runnable() {
                            @Override
                            public void run() {
                                // After the user closes the success dialog, navigation moves to
                                // the service-tracking view.
                                MainController.getInstance().goToAcompanharServicoView(false);
                            }
                        });
                    } else {
                        NortenexUtils.showErrorInfoDialog(callerActivity, inserirRAReturn.getMsg());
                    }
                }

            } else if (solServicoComMatriculaEvent.getStatusCode().intValue() == ResourceManagerStatusTypes.WHAT_ERROR_GENERIC_ERROR) {
                // For a generic error, the return's message is preferred when a return exists;
                // otherwise the event's own error message is shown.
                if (solServicoComMatriculaEvent.getRetorno() == null) {
                    NortenexUtils.showErrorInfoDialog(callerActivity, solServicoComMatriculaEvent.getErrorMessage());
                } else {
                    NortenexUtils.showErrorInfoDialog(callerActivity, solServicoComMatriculaEvent.getRetorno().getMsg());
                }
            } else {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Houve um erro no processamento da sua requisição, favor tente novamente mais tarde.");
            }
        }
    }

    /**
     * Splits the fetched days into the two grids and restyles every button. Days listed in the
     * fetch result, plus the current due day on its own grid, stay clickable; all other days
     * become disabled "X" buttons.
     */
    private void updateDatesShown(ArrayList<String> availableDias){
        int currentCheckingList = 1;
        // The list is split at the first day smaller than the first entry, and that switch never
        // reverts. Example: "20,25,28,3,5" gives same month 20, 25, 28 and next month 3, 5; in
        // "20,3,22", 22 also goes to the next month.
        int lastCheckedDia = Integer.parseInt(availableDias.get(0)); //imaginando que a primeira posição sempre será a primeira posição no mês

        ArrayList<String> mesmoMes = new ArrayList<>();
        ArrayList<String> mesSeguinte = new ArrayList<>();

        for (int i = 0 ; i < availableDias.size() ; i++){
            // lastCheckedDia is never updated, so every entry is compared with the first one, not
            // with its predecessor.
            if (Integer.parseInt(availableDias.get(i)) < lastCheckedDia){
                currentCheckingList = 2; //mudou de mês
            }

            if (currentCheckingList == 1){
                mesmoMes.add(availableDias.get(i));
            }else{
                mesSeguinte.add(availableDias.get(i));
            }
        }

        // Matching uses the token string, so only plain numbers such as "5" enable a button; "05"
        // would parse but leave day 5 disabled.
        ToggleButton dia;

        //start checking for mesmoMes
        for (int i = 1 ; i <= DIAS_MESMO_MES ; i++){
            // Every button is made visible first, which undoes any hiding left by
            // goneWithFullDisabled after an earlier load.
            dia = diasMesmoMes.get(String.valueOf(i));
            // The current due day stays enabled even when the server does not list it, so the user
            // can still see and keep it.
            if ((MainController.getInstance().getVinculoAtivo().getImovel().getVencimentoMesSeguinte() == 2 && (i == MainController.getInstance().getVinculoAtivo().getImovel().getDiaVencimentoImovel())) ||
                    mesmoMes.contains(String.valueOf(i))){

                dia.setVisibility(View.VISIBLE);
                dia.setEnabled(true);
                dia.setTextOn(String.valueOf(i));
                dia.setTextOff(String.valueOf(i));
                dia.setText(String.valueOf(i));

                if (dia.isEnabled()){
                    dia.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            processChangeInDia((ToggleButton) view);
                        }
                    });
                }

            }else{
                // Disabled days lose their listener and show "X"; a checked state set earlier is
                // left as it was.
                dia.setVisibility(View.VISIBLE);
                dia.setEnabled(false);
                dia.setTextOn("X");
                dia.setTextOff("X");
                dia.setText("X");

            dia.setOnClickListener(null);
            }

            // Reapplies the text color for the checked state and the dark background of the
            // current due day after the text changes.
            toggleDiaButton(dia);
        }

        //start checking for mesSeguinte
        for (int i = 1 ; i <= DIAS_MES_SEGUINTE ; i++){
            // Same rules as the same-month loop, with the current due day kept only when the value
            // is 1.
            dia = diasMesSeguinte.get(String.valueOf(i));
            dia.setVisibility(View.VISIBLE);
            if ((MainController.getInstance().getVinculoAtivo().getImovel().getVencimentoMesSeguinte() == 1 && (i == MainController.getInstance().getVinculoAtivo().getImovel().getDiaVencimentoImovel())) ||
                    mesSeguinte.contains(String.valueOf(i))){

                dia.setEnabled(true);
                dia.setTextOn(String.valueOf(i));
                dia.setTextOff(String.valueOf(i));
                dia.setText(String.valueOf(i));

                if (dia.isEnabled()){
                    dia.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            processChangeInDia((ToggleButton) view);
                        }
                    });
                }

            }else{
                dia.setEnabled(false);
                dia.setTextOn("X");
                dia.setTextOff("X");
                dia.setText("X");
                dia.setOnClickListener(null);
            }

            toggleDiaButton(dia);
        }
        // Hiding runs only after both grids have their final enabled states, because it decides
        // visibility from isEnabled.
        goneWithFullDisabled();
    }

    /**
     * Colors the text white when checked and black otherwise. The current due day's button always
     * gets the dark background, whichever grid holds it, and other buttons keep their background.
     */
    private synchronized void toggleDiaButton(ToggleButton dia){
        if (dia.isChecked()){
            dia.setTextColor(rootLayout.getResources().getColor(R.color.white));
        }else{
            dia.setTextColor(rootLayout.getResources().getColor(R.color.black));
        }

        // The null checks matter during the first control call, where this runs inside the
        // same-month loop before diasMesSeguinte is created.
        if (diasMesmoMes != null && MainController.getInstance().getVinculoAtivo().getImovel().getVencimentoMesSeguinte() == 2 && diasMesmoMes.get(String.valueOf(MainController.getInstance().getVinculoAtivo().getImovel().getDiaVencimentoImovel())) == dia) {
            dia.setBackgroundDrawable(ContextCompat.getDrawable(callerActivity, R.drawable.custom_toggle_button_selector_primary_dark));
        }else if (diasMesSeguinte != null && MainController.getInstance().getVinculoAtivo().getImovel().getVencimentoMesSeguinte() == 1 && diasMesSeguinte.get(String.valueOf(MainController.getInstance().getVinculoAtivo().getImovel().getDiaVencimentoImovel())) == dia) {
            dia.setBackgroundDrawable(ContextCompat.getDrawable(callerActivity, R.drawable.custom_toggle_button_selector_primary_dark));
        }
    }

    /**
     * Keeps exactly one day selected. ToggleButton flips its own checked state before the listener
     * runs. Clicking another day unchecks the previous one and restyles both. Clicking the
     * already-selected day would uncheck it, so it is checked again. With no day selected yet,
     * the clicked day becomes the selection.
     */
    private synchronized void processChangeInDia(ToggleButton thisClickDia){
        if (selectedDate != null && selectedDate != thisClickDia) {
            selectedDate.setChecked(false);
            toggleDiaButton(selectedDate);
            toggleDiaButton(thisClickDia);
            selectedDate = thisClickDia;
        }else if (selectedDate == thisClickDia){
            selectedDate.setChecked(true);
        }else{
            toggleDiaButton(thisClickDia);
            selectedDate = thisClickDia;
        }
    }

    /**
     * Hides disabled days at the start and at the end of each grid, then removes rows and whole
     * month sections that end up empty. Disabled days between enabled ones stay visible as "X" so
     * the calendar layout keeps its shape.
     */
    private void goneWithFullDisabled(){
        // Walks forward from day 1 while days are disabled. Example: offered days 12 to 20 make
        // days 1 to 11 invisible here and days 21 to 30 invisible in the backward walk below.
        if (!diasMesmoMes.get("1").isEnabled()){
            diasMesmoMes.get("1").setVisibility(View.INVISIBLE);
            for (int i = 2 ; i <= DIAS_MESMO_MES && !diasMesmoMes.get(String.valueOf(i)).isEnabled() ; i++){
                diasMesmoMes.get(String.valueOf(i)).setVisibility(View.INVISIBLE);
            }
        }

        // The backward walk from day 30 stops at the first enabled day; if no day is enabled, both
        // walks together hide the whole grid.
        if (!diasMesmoMes.get(String.valueOf(DIAS_MESMO_MES)).isEnabled()){
            diasMesmoMes.get(String.valueOf(DIAS_MESMO_MES)).setVisibility(View.INVISIBLE);
            for (int i = DIAS_MESMO_MES - 1 ; i >= 1 && !diasMesmoMes.get(String.valueOf(i)).isEnabled() ; i--){
                diasMesmoMes.get(String.valueOf(i)).setVisibility(View.INVISIBLE);
            }
        }

        if (!diasMesSeguinte.get("1").isEnabled()){
            diasMesSeguinte.get("1").setVisibility(View.INVISIBLE);
            for (int i = 2 ; i <= DIAS_MES_SEGUINTE && !diasMesSeguinte.get(String.valueOf(i)).isEnabled() ; i++){
                diasMesSeguinte.get(String.valueOf(i)).setVisibility(View.INVISIBLE);
            }
        }

        if (!diasMesSeguinte.get(String.valueOf(DIAS_MES_SEGUINTE)).isEnabled()){
            diasMesSeguinte.get(String.valueOf(DIAS_MES_SEGUINTE)).setVisibility(View.INVISIBLE);
            for (int i = DIAS_MES_SEGUINTE - 1 ; i >= 1 && !diasMesSeguinte.get(String.valueOf(i)).isEnabled() ; i--){
                diasMesSeguinte.get(String.valueOf(i)).setVisibility(View.INVISIBLE);
            }
        }

        // Counts rows of seven that are fully invisible. The parent of each row's first button is
        // taken as that row's LinearLayout, and the row is set to GONE so it takes no space.
        int gone = 0;

        // Row starts are 1, 8, 15, 22 and 29; the inner check caps at 30, so the last row only
        // checks days 29 and 30.
        for (int i = 1 ; i <= DIAS_MESMO_MES ; i+=7){
            boolean fullLineGone = false;

            // A row can only be hidden if its first day is invisible; a row whose first day is
            // visible is counted as shown.
            if (diasMesmoMes.get(String.valueOf(i)).getVisibility() == View.INVISIBLE) { //primeiro dia da linha está invisivel
                fullLineGone = true;
                lineloop:
                for (int j = i + 1; j <= i + 6 && j <= DIAS_MESMO_MES; j++) {
                    if (diasMesmoMes.get(String.valueOf(j)).getVisibility() != View.INVISIBLE) {
                        fullLineGone = false;
                        break lineloop;
                    }
                }
            }
            // Rows are also set back to VISIBLE here, which undoes GONE from an earlier load.
            if (fullLineGone){
                ((LinearLayout) diasMesmoMes.get(String.valueOf(i)).getParent()).setVisibility(View.GONE);
                gone++;
            }else{
                ((LinearLayout) diasMesmoMes.get(String.valueOf(i)).getParent()).setVisibility(View.VISIBLE);
            }
        }

        // Five rows is the whole 30-day grid, so reaching five means no day is offered and the
        // whole month section is hidden.
        if (gone >= 5){ //mês sem nenhum dia disponível
            lilAlterarVencimentoMesAtual.setVisibility(View.GONE);
        }else{
            lilAlterarVencimentoMesAtual.setVisibility(View.VISIBLE);
        }

        gone = 0;

        for (int i = 1 ; i <= DIAS_MES_SEGUINTE ; i+=7){
            boolean fullLineGone = false;

            if (diasMesSeguinte.get(String.valueOf(i)).getVisibility() == View.INVISIBLE) { //primeiro dia da linha está invisivel
                fullLineGone = true;
                lineloop:
                for (int j = i + 1; j <= i + 6 && j <= DIAS_MES_SEGUINTE; j++) {
                    if (diasMesSeguinte.get(String.valueOf(j)).getVisibility() != View.INVISIBLE) {
                        fullLineGone = false;
                        break lineloop;
                    }
                }
            }
            if (fullLineGone){
                ((LinearLayout) diasMesSeguinte.get(String.valueOf(i)).getParent()).setVisibility(View.GONE);
                gone++;
            }else{
                ((LinearLayout) diasMesSeguinte.get(String.valueOf(i)).getParent()).setVisibility(View.VISIBLE);
            }
        }

        if (gone >= 5){ //mês sem nenhum dia disponível
            lilAlterarVencimentoMesSeguinte.setVisibility(View.GONE);
        }else{
            lilAlterarVencimentoMesSeguinte.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets the visibility of the four panels for the given state. A value outside the four
     * constants is still stored but changes no visibility.
     */
    private void setScreenState(int state){
        this.screenState = state;

        // Must come before the visibility changes below; it animates the layout changes made after
        // it on this root.
        TransitionManager.beginDelayedTransition(rootLayout);

        if (screenState == SCREEN_STATE_SYNC){
            lilAlterarVencimentoBuscando.setVisibility(View.VISIBLE);
            lilAlterarVencimentoNoConnection.setVisibility(View.GONE);
            lilAlterarVencimentoDates.setVisibility(View.GONE);
            lilAlterarVencimentoLilNoData.setVisibility(View.GONE);
        }else if (screenState == SCREEN_STATE_NO_CONNECTION){
            lilAlterarVencimentoBuscando.setVisibility(View.GONE);
            lilAlterarVencimentoNoConnection.setVisibility(View.VISIBLE);
            lilAlterarVencimentoDates.setVisibility(View.GONE);
            lilAlterarVencimentoLilNoData.setVisibility(View.GONE);
        }else if (screenState == SCREEN_STATE_SHOW_DATES){
            lilAlterarVencimentoBuscando.setVisibility(View.GONE);
            lilAlterarVencimentoNoConnection.setVisibility(View.GONE);
            lilAlterarVencimentoDates.setVisibility(View.VISIBLE);
            lilAlterarVencimentoLilNoData.setVisibility(View.GONE);
        }else if (screenState == SCREEN_STATE_NO_DATA){
            lilAlterarVencimentoBuscando.setVisibility(View.GONE);
            lilAlterarVencimentoNoConnection.setVisibility(View.GONE);
            lilAlterarVencimentoDates.setVisibility(View.GONE);
            lilAlterarVencimentoLilNoData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static nested class holding only weak references, so a pending request does not keep the
     * controller or the context reachable. Status codes: 6 for success, 3 for a non-200 response
     * or an empty body, 2 for any exception.
     */
    private static class VencimentosLoader extends AsyncTask<Void, Void, String>{

        /**
         * Weak references let the controller and context be collected while the request is
         * pending; onPostExecute then finds null and does nothing.
         */
        private final WeakReference<AlterarDiaVencimentoController> controllerWeakReference;
        private final WeakReference<Context> appContextWeakReference;
        private String grupoFaturamento;

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
         */
        private int status;

        /**
         * grupoFaturamento is held strongly, unlike the controller and context.
         */
        VencimentosLoader (AlterarDiaVencimentoController controller, Context appContext, String grupoFaturamento){
            this.controllerWeakReference = new WeakReference<>(controller);
            this.appContextWeakReference = new WeakReference<>(appContext);
            this.grupoFaturamento = grupoFaturamento;
        }

        /**
         * Performs one GET on a background thread. Returns the first body line on HTTP 200, the
         * response message otherwise, or the exception message on any failure, and sets status to
         * match each case.
         */
        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection httpURLConnection = null;
            try {
                // The resource URL template has "VAR_GRUPO" replaced by the billing group;
                // replaceAll treats that name as a regular expression.
                URL url = new URL(appContextWeakReference.get().getString(R.string.SERVER_URL_VENCIMENTOS_DISPONIVEIS_PATH).replaceAll("VAR_GRUPO", grupoFaturamento));

                httpURLConnection = (HttpURLConnection) url.openConnection();

                // Sends the API key from resources as a "key" header. If the context has been
                // collected, get() returns null and the exception is handled in the catch block.
                httpURLConnection.setRequestProperty("key", appContextWeakReference.get().getString(R.string.API_KEY));
                httpURLConnection.setConnectTimeout(appContextWeakReference.get().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

                // getResponseCode performs the request, so connection errors surface here and go
                // to the catch block.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream())); //get stream
                    // Only the first line is read; the offered days are expected as one
                    // comma-separated line such as "20,25,3".
                    String strRead = streamReader.readLine(); //convert to string

                    httpURLConnection.disconnect();

                    // An empty body offers no day, as a non-200 answer does.
                    status = strRead == null || strRead.trim().isEmpty() ? ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND : ResourceManagerStatusTypes.WHAT_OPERATION_OK;
                    return strRead;
                } else {
                    // A non-200 answer is treated like "no days available", not as a connection
                    // failure, and the returned message is not shown.
                    this.status = ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND;
                    String respMsg = httpURLConnection.getResponseMessage();
                    httpURLConnection.disconnect();
                    return respMsg;

                }

            }catch(Exception e){
                // Every exception, including a timeout, a bad URL or a collected context, ends as
                // the server-offline status, which leads to the retry panel.
                if (httpURLConnection != null) httpURLConnection.disconnect();
                this.status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
                return e.getMessage();
            }
        }

        /**
         * Runs on the main thread, so it may touch views, but only after confirming that the
         * controller still exists, is controlling and its activity is not finishing.
         */
        @Override
        protected void onPostExecute(String result) {

            AlterarDiaVencimentoController controller = controllerWeakReference.get();

            // When any check fails, the result is dropped silently and the screen stays as it was.
            if (controller != null && controller.isControlling() && controller.getCallerActivity() != null && !controller.getCallerActivity().isFinishing()){
                controller.doneLoadingVencimentos(this, result, status);
            }

        }
    }

    /**
     * Applies a fetch result to the screen. Results from any loader other than
     * currentVencimentosLoader are ignored, so an older request finishing late cannot overwrite a
     * newer one.
     */
    protected void doneLoadingVencimentos(VencimentosLoader vencimentosLoader, String result, int status) {
        if (vencimentosLoader.equals(currentVencimentosLoader)) {
            if (status == ResourceManagerStatusTypes.WHAT_OPERATION_OK) {
                setScreenState(SCREEN_STATE_SHOW_DATES);
                // The result is non-empty here because an empty body maps to the not-found status.
                // Example: "5,10,15" gives the list "5", "10", "15".
                ArrayList<String> availableDias = new ArrayList<>(Arrays.asList(result.split(",")));
                updateDatesShown(availableDias);
            } else if (status == ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND) {
                // With no days to offer, the no-data panel is shown and closing the dialog returns
                // to the main view.
                setScreenState(SCREEN_STATE_NO_DATA);
                NortenexUtils.showErrorInfoDialogAndExecute(callerActivity,
                        "Ainda não existem datas disponíveis de alteração de vencimento para sua matrícula.",
                        new Runnable() {
                            @Override
                            public void run() {
                                MainController.getInstance().getBackToMainView(true);
                            }
                        });
            } else {
                // Any other status shows the no-connection panel, whose reload link calls
                // getVencimentosAlternativos again.
                setScreenState(SCREEN_STATE_NO_CONNECTION);
                NortenexUtils.showErrorInfoDialog(callerActivity, "Houve um erro na trasmissão dos dados e não foi possivel completar a operação, por favor tente novamente mais tarde.");
            }
        }
    }


}
