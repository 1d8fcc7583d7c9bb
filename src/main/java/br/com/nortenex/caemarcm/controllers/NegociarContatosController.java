/*
 * Drives a screen that shows who to contact to negotiate the debt of the active property link held
 * by MainController. control() binds the views, wires link taps, shows the searching state and
 * asks MainController to populate the active link; when that succeeds, getEmpresa starts either
 * the collection-company loader or the gerencia loader, depending on the property's charge value.
 * onLoadFinished fills the contact rows from the first result and picks a screenState, and
 * setScreenState turns that state into panel visibility. processTouchToLinkEvents reads the same
 * screenState to decide which WhatsApp number or site a tap opens.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.EmpresaNegociacao;
import br.com.nortenex.caemarcm.entities.Gerencia;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.loaders.EmpresaCobrancaLoader;
import br.com.nortenex.caemarcm.loaders.GerenciaGetterLoader;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;
import br.com.nortenex.caemarcm.utils.NortenexUtils;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements GUIController so MainController can report whether this is the active screen, and raw
 * LoaderCallbacks so one set of callbacks serves both loaders, which are told apart only by their
 * IDs.
 */
public class NegociarContatosController implements GUIController, LoaderManager.LoaderCallbacks {
    /**
     * Fetched in control(); it is null before then, so every loader and link path depends on
     * control() having run first.
     */
    private MainController mainController;

    private ViewGroup rootLayout;
    private Activity callerActivity;


    private MapView mapNegociacaoLocalizacao;
    private LinearLayout lilEmpresaCobranca;
    private LinearLayout lilBuscandoEmpresaCobranca;
    private LinearLayout lilNoConnectionEmpresaCobranca;
    private LinearLayout lilEmpresaLocalizacao;
    private TextView txvNegociarNome;
    private TextView txvNegociar0800;
    private LinearLayout lilNegociar0800;
    private TextView txvNegociarEmail;
    private LinearLayout lilNegociarEmail;
    private TextView txvNegociarWebPage;
    private LinearLayout lilNegociarWebPage;
    private LinearLayout lilNegociarWhatsapp;

    private LinearLayout lilNegociarEmpresaCob;
    private RelativeLayout rlyNegociarGerenciaPrincipal;
    private LinearLayout lilNegociarSemDebitos;
    private MapView mpvNegociarGerenciaLocalizacao;
    private TextView txvNegociarGerenciaNome;
    private TextView txvNegociarEnderecoGerencia;
    private TextView txvNegociarTelefoneGerencia;
    private LinearLayout lilParcelamentoCartao;
    private TextView txvParcelamentoWebPage;
    private TextView txvNegociarWhatsApp;
    private TextView txvParcelamentoCartaoWhatsapp;

    /**
     * Set only from a company-loader result and read by the WhatsApp and site taps outside the two
     * gerencia states; it is null until a company result arrives.
     */
    private EmpresaNegociacao empresaNegociacao;

    /**
     * Bundle key for the unit id. Only onCreateLoader reads it, and only for the company loader.
     */
    private static final String LOADER_ARG_KEY_ID_UNIDADE = "LOADER_ARG_KEY_ID_UNIDADE";

    /**
     * Both loader IDs come from integer resources in control(). They must differ, or
     * onCreateLoader and onLoadFinished would send every load down the company branch.
     */
    private int EMPRESA_COBRANCA_LOADER_ID;
    private int GERENCIA_LOADER_ID;

    /**
     * Last applied panel state. Besides setScreenState, processTouchToLinkEvents reads it to
     * choose the targets of the WhatsApp and site links.
     */
    private int screenState = SCREEN_STATE_SYNC;

    /**
     * Visibility states handled by setScreenState. 0 shows the spinner, 1 the company contacts, 2
     * the fixed contacts with a debt, 3 the reload panel and 4 the no-debt panel with gerencia
     * details.
     */
    private static final int SCREEN_STATE_SYNC = 0;
    private static final int SCREEN_STATE_SHOW_EMP_COB = 1;
    private static final int SCREEN_STATE_SHOW_GER_CAEMA = 2;
    private static final int SCREEN_STATE_NO_CONNECTION = 3;
    private static final int SCREEN_STATE_GER_CAEMA_NO_DEBITO = 4;

    /**
     * Only stores the activity. Views, loader IDs and mainController are bound later in control(),
     * so no other method may run before it.
     */
    public NegociarContatosController(Activity callerActivity){
        this.callerActivity = callerActivity;
    }

    @Override
    public void control(ViewGroup rootLayout) {

        this.rootLayout = rootLayout;

        mainController = MainController.getInstance();

        //Constantes das ID's dos loaders...
        EMPRESA_COBRANCA_LOADER_ID = callerActivity.getResources().getInteger(R.integer.EMPRESA_COBRANCA_LOADER_ID);
        GERENCIA_LOADER_ID = callerActivity.getResources().getInteger(R.integer.GERENCIA_LOADER_ID);

        //Recuperando informações...

        lilBuscandoEmpresaCobranca = this.rootLayout.findViewById(R.id.lil_buscando_empresa_cobranca);
        lilNoConnectionEmpresaCobranca = this.rootLayout.findViewById(R.id.lil_no_connection_empresa_cobranca);
        lilEmpresaCobranca = this.rootLayout.findViewById(R.id.lil_empresa_cobranca);
        lilEmpresaLocalizacao = this.rootLayout.findViewById(R.id.lil_empresa_localizacao);

        txvNegociar0800 = this.rootLayout.findViewById(R.id.txv_negociar_0800);
        lilNegociar0800 = this.rootLayout.findViewById(R.id.lil_negociar_0800);
        txvNegociarEmail = this.rootLayout.findViewById(R.id.txv_negociar_email);
        lilNegociarEmail = this.rootLayout.findViewById(R.id.lil_negociar_email);
        txvNegociarWebPage = this.rootLayout.findViewById(R.id.txv_negociar_web_page);
        // Copying the link colour list makes the plain text look like a hyperlink, while the tap
        // itself is handled by the listener below.
        txvNegociarWebPage.setTextColor(txvNegociarWebPage.getLinkTextColors());
        txvNegociarWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processTouchToLinkEvents(v);
            }
        });

        lilNegociarWebPage = this.rootLayout.findViewById(R.id.lil_negociar_web_page);
        txvNegociarWhatsApp = this.rootLayout.findViewById(R.id.txv_negociar_whatsapp);
        txvParcelamentoCartaoWhatsapp = this.rootLayout.findViewById(R.id.txv_parcelamento_cartao_whatsapp);
        lilNegociarWhatsapp = this.rootLayout.findViewById(R.id.lil_negociar_whatsapp);
        txvNegociarNome = this.rootLayout.findViewById(R.id.txv_negociar_nome);
        TextView txvReload = this.rootLayout.findViewById(R.id.txv_reload_empresa_cobranca);

        mapNegociacaoLocalizacao = this.rootLayout.findViewById(R.id.map_negociacao_localizacao);

        rlyNegociarGerenciaPrincipal = this.rootLayout.findViewById(R.id.rly_negociar_gerencia_principal);

        lilNegociarEmpresaCob = this.rootLayout.findViewById(R.id.lil_negociar_empresa_cob);
        lilNegociarSemDebitos = this.rootLayout.findViewById(R.id.lil_negociar_sem_debitos);

        txvNegociarGerenciaNome = this.rootLayout.findViewById(R.id.txv_negociar_gerencia_nome);
        txvNegociarEnderecoGerencia = this.rootLayout.findViewById(R.id.txv_negociar_endereco_gerencia);
        txvNegociarTelefoneGerencia = this.rootLayout.findViewById(R.id.txv_negociar_telefone_gerencia);
        mpvNegociarGerenciaLocalizacao = this.rootLayout.findViewById(R.id.mpv_negociar_gerencia_localizacao);

        lilParcelamentoCartao = this.rootLayout.findViewById(R.id.lil_parcelamento_cartao);
        txvParcelamentoWebPage = this.rootLayout.findViewById(R.id.txv_parcelamento_cartao_web_page);
        txvParcelamentoWebPage.setTextColor(txvParcelamentoWebPage.getLinkTextColors());
        txvParcelamentoWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processTouchToLinkEvents(v);
            }
        });

        // OR-ing in UNDERLINE_TEXT_FLAG keeps any paint flags already set and adds the underline.
        txvNegociarWhatsApp.setPaintFlags(txvNegociarWhatsApp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txvNegociarWhatsApp.setTextColor(txvNegociarWhatsApp.getLinkTextColors());
        txvNegociarWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processTouchToLinkEvents(v);
            }
        });

        txvParcelamentoCartaoWhatsapp.setPaintFlags(txvParcelamentoCartaoWhatsapp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txvParcelamentoCartaoWhatsapp.setTextColor(txvParcelamentoCartaoWhatsapp.getLinkTextColors());
        txvParcelamentoCartaoWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processTouchToLinkEvents(v);
            }
        });

        // Retry from the no-connection panel: it goes back to the spinner and reruns the whole
        // chain, from populating the link to loading.
        txvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenState = SCREEN_STATE_SYNC;
                setScreenState(screenState);
                getEmpresaPopulateImovel();
            }
        });

        // Shows the spinner before the asynchronous fetch starts, so stale panels from the layout
        // are not visible while it runs.
        setScreenState(SCREEN_STATE_SYNC);
        getEmpresaPopulateImovel();
    }

    /**
     * A different active link can have different charges and a different gerencia, so the screen
     * restarts from the spinner and repeats the fetch.
     */
    @Override
    public void onVinculoChanged() {
        screenState = SCREEN_STATE_SYNC;
        setScreenState(screenState);
        getEmpresaPopulateImovel();
    }

    /**
     * Leaves running loaders untouched; their results are dropped in onLoadFinished once this
     * controller is no longer active.
     */
    @Override
    public void uncontrol() {

    }

    /**
     * Builds an ACTION_VIEW intent for the tapped view. In the two gerencia states the WhatsApp
     * and site targets come from string resources; otherwise they come from empresaNegociacao. The
     * card-payment views ignore the state. A view that matches none of them leaves the intent
     * null, and then nothing happens.
     */
    public void processTouchToLinkEvents(View me){
        Intent goToWhatsApp = null;

        // In these states no company result is relied on, because empresaNegociacao may be null or
        // left over from an earlier link, so fixed resource values are used.
        if(screenState == SCREEN_STATE_GER_CAEMA_NO_DEBITO || screenState == SCREEN_STATE_SHOW_GER_CAEMA){
            if(me == txvNegociarWhatsApp){
                goToWhatsApp = new Intent(Intent.ACTION_VIEW);
                // The property owner's name is percent-encoded, so characters such as "&" stay in
                // the text parameter.
                goToWhatsApp.setData(Uri.parse("https://api.whatsapp.com/send?phone="+ callerActivity.getString(R.string.CAEMA_WHATSAPP_LINK_ALIASED) +"&text=Olá,%20fui%20redirecionado%20aqui%20pelo%20CAEMA%20Mobile,%20desejo%20negociar%20o%20débito%20da%20minha%20matricula,%20*"+mainController.getVinculoAtivo().getMatricula()+"*,%20em%20nome%20de%20*"+Uri.encode(mainController.getVinculoAtivo().getImovel().getNome())+"*.%20Favor%20informar%20meu%20débito%20e%20opções%20de%20negociação."));
            }
            // Uses the non-aliased resource as the URL. The aliased one only supplies the text
            // shown in txvNegociarWebPage.
            if(me == txvNegociarWebPage){
                goToWhatsApp = new Intent(Intent.ACTION_VIEW);
                goToWhatsApp.setData(Uri.parse(callerActivity.getString(R.string.LINK_LOJA_VIRTUAL)));
            }
        } else {
            if(me == txvNegociarWhatsApp){
                goToWhatsApp = new Intent(Intent.ACTION_VIEW);
                // The company number is normalised by removing spaces and parentheses and
                // prefixing country code 55. For example, "(98) 3333 4444" becomes
                // phone=559833334444. The matricula is inserted as it is, while the rest of the
                // text is already percent-encoded.
                goToWhatsApp.setData(Uri.parse("https://api.whatsapp.com/send?phone=55"+
                        empresaNegociacao.getWhatsapp().replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "")+
                        "&text=Olá,%20fui%20redirecionado%20aqui%20pelo%20CAEMA%20Mobile,%20desejo%20negociar%20o%20débito%20da%20minha%20matricula,%20*"+mainController.getVinculoAtivo().getMatricula()+"*,%20em%20nome%20de%20*"+Uri.encode(mainController.getVinculoAtivo().getImovel().getNome())+"*.%20Favor%20informar%20meu%20débito%20e%20opções%20de%20negociação."));
            }
            if(me == txvNegociarWebPage){
                goToWhatsApp = new Intent(Intent.ACTION_VIEW);
                // Opens the site string exactly as the company record holds it, with no scheme or
                // format check here.
                goToWhatsApp.setData(Uri.parse(empresaNegociacao.getSite()));
            }
        }
        // The card-payment number is taken from the text currently shown in that view, not from
        // empresaNegociacao, and is normalised the same way.
        if(me == txvParcelamentoCartaoWhatsapp){
            goToWhatsApp = new Intent(Intent.ACTION_VIEW);
            goToWhatsApp.setData(Uri.parse("https://api.whatsapp.com/send?phone=55"+
                    txvParcelamentoCartaoWhatsapp.getText().toString().replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "")+
                    "&text=Olá,%20fui%20redirecionado%20aqui%20pelo%20CAEMA%20Mobile,%20desejo%20negociar%20o%20débito%20da%20minha%20matricula,%20*"+
                    mainController.getVinculoAtivo().getMatricula()+
                    "*,%20em%20nome%20de%20*"+
                    Uri.encode(mainController.getVinculoAtivo().getImovel().getNome())+
                    "*.%20Favor%20informar%20meu%20débito%20e%20opções%20de%20negociação."));
        }
        if(me == txvParcelamentoWebPage){
            goToWhatsApp = new Intent(Intent.ACTION_VIEW);
            goToWhatsApp.setData(Uri.parse(callerActivity.getString(R.string.PAGAMENTO_CARTAO_LINK)));
        }
        // A null intent means the tapped view matched no branch, so no activity is started.
        if(goToWhatsApp != null){
            PackageManager manager = callerActivity.getPackageManager();
            goToWhatsApp.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            goToWhatsApp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Counts the activities able to handle the URL. With more than one, a chooser is
            // shown; with exactly one, it starts directly; with none, an error dialog is shown
            // instead of letting startActivity throw.
            List infos = manager.queryIntentActivities(goToWhatsApp, 0);
            int size = infos.size();
            if (size > 1) {
                callerActivity.startActivity(Intent.createChooser(goToWhatsApp, "Escolha como executar a ação."));
            } else if (size == 1) {
                callerActivity.startActivity(goToWhatsApp);
            } else {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Você não tem nenhum aplicativo que possa executar a ação.");
            }

        }
    }

    /**
     * Stores the state and then sets every panel's visibility explicitly, so each state is
     * complete whatever the state before it was. An unknown value matches no case and changes only
     * the field.
     */
    private void setScreenState(int screenState){
        this.screenState = screenState;

        // Must run before the visibility changes: it records the current layout and animates to
        // the new one on the next frame.
        TransitionManager.beginDelayedTransition(rootLayout);

        switch (this.screenState){
            case SCREEN_STATE_SHOW_EMP_COB:
                rlyNegociarGerenciaPrincipal.setVisibility(View.GONE);
                lilNegociarSemDebitos.setVisibility(View.GONE);
                lilBuscandoEmpresaCobranca.setVisibility(View.GONE);
                lilNoConnectionEmpresaCobranca.setVisibility(View.GONE);
                lilNegociarEmpresaCob.setVisibility(View.VISIBLE);
                lilEmpresaCobranca.setVisibility(View.VISIBLE);
                lilParcelamentoCartao.setVisibility(View.VISIBLE);
                break;
            case SCREEN_STATE_SYNC:
                rlyNegociarGerenciaPrincipal.setVisibility(View.GONE);
                lilNoConnectionEmpresaCobranca.setVisibility(View.GONE);
                lilEmpresaCobranca.setVisibility(View.GONE);
                lilNegociarSemDebitos.setVisibility(View.GONE);
                lilParcelamentoCartao.setVisibility(View.GONE);
                lilNegociarEmpresaCob.setVisibility(View.GONE);

                lilBuscandoEmpresaCobranca.setVisibility(View.VISIBLE);
                break;
            case SCREEN_STATE_NO_CONNECTION:
                rlyNegociarGerenciaPrincipal.setVisibility(View.GONE);
                lilNegociarSemDebitos.setVisibility(View.GONE);
                lilEmpresaCobranca.setVisibility(View.GONE);
                lilBuscandoEmpresaCobranca.setVisibility(View.GONE);
                lilParcelamentoCartao.setVisibility(View.GONE);
                lilNegociarEmpresaCob.setVisibility(View.GONE);

                lilNoConnectionEmpresaCobranca.setVisibility(View.VISIBLE);
                break;
            // Shows the same contact block as state 1, filled with the fixed contacts instead, but
            // hides lilNegociarEmpresaCob.
            case SCREEN_STATE_SHOW_GER_CAEMA:
                lilNegociarSemDebitos.setVisibility(View.GONE);

                lilBuscandoEmpresaCobranca.setVisibility(View.GONE);
                lilNoConnectionEmpresaCobranca.setVisibility(View.GONE);
                lilNegociarEmpresaCob.setVisibility(View.GONE);

                lilEmpresaCobranca.setVisibility(View.VISIBLE);
                lilParcelamentoCartao.setVisibility(View.VISIBLE);
                rlyNegociarGerenciaPrincipal.setVisibility(View.GONE);
                break;
            // The only state that shows rlyNegociarGerenciaPrincipal, whose text and map
            // onLoadFinished fills just before.
            case SCREEN_STATE_GER_CAEMA_NO_DEBITO:

                lilBuscandoEmpresaCobranca.setVisibility(View.GONE);
                lilNoConnectionEmpresaCobranca.setVisibility(View.GONE);
                lilNegociarEmpresaCob.setVisibility(View.GONE);

                lilEmpresaCobranca.setVisibility(View.GONE);
                lilParcelamentoCartao.setVisibility(View.GONE);
                lilNegociarSemDebitos.setVisibility(View.VISIBLE);
                rlyNegociarGerenciaPrincipal.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;

        if(id == EMPRESA_COBRANCA_LOADER_ID){
            String unidadeId = args.getString(LOADER_ARG_KEY_ID_UNIDADE);
            loader = new EmpresaCobrancaLoader(callerActivity, unidadeId);
        } else if(id == GERENCIA_LOADER_ID){
            loader = new GerenciaGetterLoader(callerActivity);
            // String concatenation turns the gerencia value into the text the loader expects,
            // whatever its type is.
            String unidade = ""+mainController.getVinculoAtivo().getImovel().getGerencia();
            ((GerenciaGetterLoader)loader).setUnidade(unidade);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Results that arrive after another controller became active are dropped whole, and no
        // view or state is touched.
        if(mainController.isAcvtiveGUIController(this)){
            if(loader.getId() == EMPRESA_COBRANCA_LOADER_ID){
                if(data != null){
                    // Unchecked cast: it relies on the loader returning an ArrayList of
                    // EmpresaNegociacao.
                    ArrayList<EmpresaNegociacao> arrayList = (ArrayList<EmpresaNegociacao>) data;
                    if(!arrayList.isEmpty()){
                        screenState = SCREEN_STATE_SHOW_EMP_COB;
                        // Only the first company in the list is used; any further entries are
                        // ignored.
                        empresaNegociacao =  arrayList.get(0);

                        // On null or empty values the row is hidden but the text is still set.
                        // This replaces text left over from a previous link or from the fixed
                        // contacts.
                        if(empresaNegociacao.getNome() != null && !empresaNegociacao.getNome().equals("")){
                            txvNegociarNome.setText(empresaNegociacao.getNome());
                            txvNegociarNome.setVisibility(View.VISIBLE);
                        } else {
                            txvNegociarNome.setText(empresaNegociacao.getNome());
                            txvNegociarNome.setVisibility(View.GONE);
                        }

                        if(empresaNegociacao.getCentralTelefone() != null && !empresaNegociacao.getCentralTelefone().equals("")){
                            txvNegociar0800.setText(empresaNegociacao.getCentralTelefone());
                            lilNegociar0800.setVisibility(View.VISIBLE);
                        } else {
                            txvNegociar0800.setText(empresaNegociacao.getCentralTelefone());
                            lilNegociar0800.setVisibility(View.GONE);
                        }

                        if(empresaNegociacao.getEmail() != null && !empresaNegociacao.getEmail().equals("")){
                            txvNegociarEmail.setText(empresaNegociacao.getEmail());
                            lilNegociarEmail.setVisibility(View.VISIBLE);
                        } else {
                            txvNegociarEmail.setText(empresaNegociacao.getEmail());
                            lilNegociarEmail.setVisibility(View.GONE);
                        }

                        if(empresaNegociacao.getSite() != null && !empresaNegociacao.getSite().equals("")){
                            txvNegociarWebPage.setText(empresaNegociacao.getSite());
                            lilNegociarWebPage.setVisibility(View.VISIBLE);
                        } else {
                            txvNegociarWebPage.setText(empresaNegociacao.getSite());
                            lilNegociarWebPage.setVisibility(View.GONE);
                        }

                        if(empresaNegociacao.getWhatsapp() != null && !empresaNegociacao.getWhatsapp().equals("")){
                            txvNegociarWhatsApp.setText(empresaNegociacao.getWhatsapp());
                            lilNegociarWhatsapp.setVisibility(View.VISIBLE);
                        } else {
                            txvNegociarWhatsApp.setText(empresaNegociacao.getWhatsapp());
                            lilNegociarWhatsapp.setVisibility(View.GONE);
                        }

                        // A position of exactly (0,0) is treated as "no location", so the map row
                        // is hidden instead of pointing at that position.
                        if(empresaNegociacao.getLon() == 0 && empresaNegociacao.getLat() == 0){
                            lilEmpresaLocalizacao.setVisibility(View.GONE);
                        } else {
                            lilEmpresaLocalizacao.setVisibility(View.VISIBLE);
                            LatLng coords = new LatLng(empresaNegociacao.getLat(), empresaNegociacao.getLon());
                            // The marker title falls back to the company name when the address is
                            // null or empty.
                            MarkerOptions options = new MarkerOptions().position(coords).title(empresaNegociacao.getEndereco() != null && !empresaNegociacao.getEndereco().equals("") ? empresaNegociacao.getEndereco() : empresaNegociacao.getNome());
                            NortenexUtils.initNonInteractiveMapViewWithCoordsWithMarker(mapNegociacaoLocalizacao, coords, options);
                        }

                    } else {
                        // An empty list is handled like a failed load, so the user sees the reload
                        // panel.
                        screenState = SCREEN_STATE_NO_CONNECTION;
                    }
                } else {
                    screenState = SCREEN_STATE_NO_CONNECTION;
                }
            } else if(loader.getId() == GERENCIA_LOADER_ID){
                if(data != null){
                    ArrayList<Gerencia> arrayList = (ArrayList<Gerencia>) data;
                    if(!arrayList.isEmpty()){
                        Gerencia gerencia = arrayList.get(0);
                        LatLng coords = new LatLng(gerencia.getLat(), gerencia.getLon());
                        // The charge value chooses the state. For example, 35.0 gives state 2 with
                        // contacts only, while 0 gives state 4, and only then are the gerencia
                        // panel, its map and its texts filled.
                        if(mainController.getVinculoAtivo().getImovel().getValorCaema() > 0){
                            screenState = SCREEN_STATE_SHOW_GER_CAEMA;
                        } else {
                            screenState = SCREEN_STATE_GER_CAEMA_NO_DEBITO;
                            MarkerOptions options = new MarkerOptions().position(coords).title(gerencia.getEndereco());
                            NortenexUtils.initNonInteractiveMapViewWithCoordsWithMarker(mpvNegociarGerenciaLocalizacao, coords, options);
                            txvNegociarGerenciaNome.setText(gerencia.getNomeGerencia());
                            txvNegociarEnderecoGerencia.setText(gerencia.getEndereco());
                            txvNegociarTelefoneGerencia.setText(gerencia.getTelefones());

                        }


                        // In both gerencia states the contact block is overwritten with fixed
                        // resource values.
                        txvNegociarNome.setText("CAEMA");
                        txvNegociar0800.setText(callerActivity.getString(R.string.CAEMA_0800_NUMERO));
                        txvNegociarEmail.setText(callerActivity.getString(R.string.CALL_CENTER_EMAIL));
                        txvNegociarWebPage.setText(callerActivity.getString(R.string.LINK_LOJA_VIRTUAL_ALIASED));
                        txvNegociarWhatsApp.setText(callerActivity.getString(R.string.CAEMA_WHATSAPP_LINK_ALIASED));
                        // A company load may have hidden some of these rows.
                        txvNegociarNome.setVisibility(View.VISIBLE);
                        lilNegociar0800.setVisibility(View.VISIBLE);
                        lilNegociarEmail.setVisibility(View.VISIBLE);
                        lilNegociarWebPage.setVisibility(View.VISIBLE);
                        lilNegociarWhatsapp.setVisibility(View.VISIBLE);

                        // Same (0,0) rule as the company branch, but the marker title falls back
                        // to the gerencia name.
                        if(gerencia.getLon() == 0 && gerencia.getLat() == 0){
                            lilEmpresaLocalizacao.setVisibility(View.GONE);
                        } else {
                            lilEmpresaLocalizacao.setVisibility(View.VISIBLE);
                            MarkerOptions options = new MarkerOptions().position(coords).title(gerencia.getEndereco() != null && !gerencia.getEndereco().equals("") ? gerencia.getEndereco() : gerencia.getNomeGerencia());
                            NortenexUtils.initNonInteractiveMapViewWithCoordsWithMarker(mapNegociacaoLocalizacao, coords, options);
                        }

                    } else {
                        screenState = SCREEN_STATE_NO_CONNECTION;
                    }
                } else {
                    screenState = SCREEN_STATE_NO_CONNECTION;
                }
            }

            // Applies whichever state was chosen above, including the no-connection state for null
            // or empty results.
            setScreenState(screenState);
        }

    }

    /**
     * Nothing is cleared, so the views keep the last loaded data after a reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Asks MainController to populate the active link asynchronously. Only WHAT_OPERATION_OK and
     * WHAT_GETTING_DONE continue to the loaders. Any other message code shows the no-connection
     * panel, from which the reload link retries.
     */
    private void getEmpresaPopulateImovel(){
        mainController.getVinculoAtivoPopulated(new MyHandler(false){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == ResourceManagerStatusTypes.WHAT_OPERATION_OK || msg.what == ResourceManagerStatusTypes.WHAT_GETTING_DONE){
                    // The unit id passed on is the active property's gerencia value, turned into a
                    // string by concatenation.
                    getEmpresa(mainController.getVinculoAtivo().getImovel().getGerencia()+"");
                }else {
                    setScreenState(SCREEN_STATE_NO_CONNECTION);
                }
            }
        });
    }

    /**
     * Chooses one loader from the property's valorCobranca. For example, 120.5 starts the company
     * loader and 0 or less starts the gerencia loader, so a single fetch runs only one of them.
     */
    private void getEmpresa(String unidadeId){
        Bundle args = new Bundle();
        args.putString(LOADER_ARG_KEY_ID_UNIDADE, unidadeId);
        LoaderManager loaderManager = callerActivity.getLoaderManager();

        // The company loader is started only when valorCobranca is above zero; otherwise the
        // gerencia contacts are loaded.
        if(mainController.getVinculoAtivo().getImovel().getValorCobranca() > 0){
            Loader loader = loaderManager.getLoader(EMPRESA_COBRANCA_LOADER_ID);
            // initLoader is used the first time. Later calls use restartLoader, which builds a new
            // loader through onCreateLoader, so a changed unit id in args reaches
            // EmpresaCobrancaLoader.
            if(loader == null){
                loader = loaderManager.initLoader(EMPRESA_COBRANCA_LOADER_ID, args, this);
                // forceLoad starts the load at once in both cases, so new data is fetched even
                // when a loader with this ID already existed.
                loader.forceLoad();
            } else {
                loader = loaderManager.restartLoader(EMPRESA_COBRANCA_LOADER_ID, args, this);
                loader.forceLoad();
            }
        } else {
            // Gets the same args bundle for the same first-or-later handling, although
            // onCreateLoader ignores args for this loader.
            Loader loader = loaderManager.getLoader(GERENCIA_LOADER_ID);
            if(loader == null){
                loader = loaderManager.initLoader(GERENCIA_LOADER_ID, args, this);
                loader.forceLoad();
            } else {
                loader = loaderManager.restartLoader(GERENCIA_LOADER_ID, args, this);
                // As in the company branch, forceLoad makes every call fetch again; the result
                // returns through onLoadFinished.
                loader.forceLoad();
            }
        }

    }
}
