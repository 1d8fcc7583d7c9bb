/*
 * Sets up the contacts screen: control() looks up seven text views in the given layout and makes
 * the LojaVirtual, EOuv and Whatsapp views respond to link taps. The other four views are only
 * looked up. onVinculoChanged and uncontrol do nothing.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;

public class ContatosController implements GUIController {

    private TextView contatosTxvLojaVirtual;
    private TextView contatosTxvEOuv;
    private TextView contatosTxv0800;
    private TextView contatosTxvEMail;
    private TextView contatosTxvDovPhone;
    private TextView contatosTxvWebPage;
    private TextView contatosTxvWhatsapp;

    private ViewGroup rootLayout;
    private Activity callerActivity;

    /**
     * Only keeps the activity; no view is looked up until control() runs.
     */
    public ContatosController(Activity activity) {
        super();
        callerActivity = activity;
    }

    @Override
    public void control(ViewGroup layout) {
        this.rootLayout = layout;

        contatosTxvLojaVirtual = this.rootLayout.findViewById(R.id.contatos_txv_loja_virtual);
        // LinkMovementMethod makes clickable spans in a TextView react to taps. Without it, links
        // in these three views would be drawn but would do nothing.
        contatosTxvLojaVirtual.setMovementMethod(LinkMovementMethod.getInstance());
        contatosTxvEOuv = this.rootLayout.findViewById(R.id.contatos_txv_e_ouv);
        contatosTxvEOuv.setMovementMethod(LinkMovementMethod.getInstance());
        contatosTxv0800 = this.rootLayout.findViewById(R.id.contatos_txv_0800);
        contatosTxvEMail = this.rootLayout.findViewById(R.id.contatos_txv_e_mail);
        contatosTxvDovPhone = this.rootLayout.findViewById(R.id.contatos_txv_dov_phone);
        contatosTxvWebPage = this.rootLayout.findViewById(R.id.contatos_txv_web_page);
        contatosTxvWhatsapp = this.rootLayout.findViewById(R.id.contatos_txv_whatsapp);
        contatosTxvWhatsapp.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public void onVinculoChanged() {

    }

    @Override
    public void uncontrol() {

    }
}
