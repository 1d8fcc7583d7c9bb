/*
 * Runs an invoice-simulation screen where the user types a meter reading into six EditText fields
 * laid over a dial image. The expand button and a tap on the dial both call resizeImvHidrometro,
 * which toggles the dial container between normal and double scale. A tap on the dial also focuses
 * the first field. One shared TextWatcher moves focus forward as fields fill, and control ends by
 * showing a hint overlay that points at the dial. uncontrol and onVinculoChanged do nothing.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.transition.ChangeTransform;
import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class SimularFaturaController implements
        GUIController {
    private ViewGroup rootLayout;
    /**
     * Fields in reading order, ids _1 to _6 at indexes 0 to 5; currentEdtHidrometro indexes into
     * this list.
     */
    private ArrayList<EditText> edtsHidrometro;
    private Button btnExpandir;
    private EditText edtHidrometro1;
    private ImageView imvHidrometro;
    private View simularFaturaViwMostrador;
    /**
     * Index of the field the watcher checks next; control sets it to 0 and nothing in this class
     * lowers it.
     */
    private int currentEdtHidrometro;
    private Guideline gdlHorizontal, gdlVertical;
    private ConstraintLayout simularFaturaClyHidrometro;
    private MainController mainController;
    private Activity callerActivity;
    private final static int SCREEN_STATE_SYNC = 0, SCREEN_STATE_SHOW = 1,
            SCREEN_STATE_NO_DATA = 2, SCREEN_STATE_NO_CONNECTION = 3;
    private int screenState = SCREEN_STATE_SYNC;

    public SimularFaturaController(Activity callerActivity) {
        this.callerActivity = callerActivity;
    }

    @Override
    public void control(ViewGroup rootLayout) {
        this.rootLayout = rootLayout;
        mainController = MainController.getInstance();

        edtsHidrometro = new ArrayList<>();
        edtHidrometro1 = this.rootLayout.findViewById(R.id.simular_fatura_edt_hidrometro_1);
        edtsHidrometro.add(edtHidrometro1);
        edtsHidrometro.add(this.rootLayout.findViewById(R.id.simular_fatura_edt_hidrometro_2));
        edtsHidrometro.add(this.rootLayout.findViewById(R.id.simular_fatura_edt_hidrometro_3));
        edtsHidrometro.add(this.rootLayout.findViewById(R.id.simular_fatura_edt_hidrometro_4));
        edtsHidrometro.add(this.rootLayout.findViewById(R.id.simular_fatura_edt_hidrometro_5));
        edtsHidrometro.add(this.rootLayout.findViewById(R.id.simular_fatura_edt_hidrometro_6));

        currentEdtHidrometro = 0;


        gdlHorizontal = this.rootLayout.findViewById(R.id.simular_fatura_gdl_horizontal_1);
        gdlVertical = this.rootLayout.findViewById(R.id.simular_fatura_gdl_vertical_1);

        simularFaturaClyHidrometro = this.rootLayout.findViewById(R.id.simular_fatura_cly_hidrometro);

        btnExpandir = this.rootLayout.findViewById(R.id.simular_fatura_btn_expandir);
        btnExpandir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resizeImvHidrometro();
            }
        });

        imvHidrometro = this.rootLayout.findViewById(R.id.simular_fatura_imv_hidrometro);

        simularFaturaViwMostrador = this.rootLayout.findViewById(R.id.simular_fatura_viw_mostrador);
        // Toggles the zoom and then puts focus on the first field, not on the field at
        // currentEdtHidrometro.
        simularFaturaViwMostrador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resizeImvHidrometro();
                edtHidrometro1.requestFocus();
            }
        });

        // This watcher is attached to each of the six fields. After each change it checks the field
        // at currentEdtHidrometro. If that field holds exactly one character, focus moves to the
        // next field. The index never goes past 5 and is never decreased.
        TextWatcher avancaHidrometro = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, with the index at 0, typing "7" into field 0 gives length 1, so the
                // index becomes 1 and field 1 gets focus. Once the index is 5, filling field 5
                // moves nothing.
                if (edtsHidrometro.get(currentEdtHidrometro).length() == 1) {
                    if (currentEdtHidrometro < (edtsHidrometro.size() - 1)) {
                        currentEdtHidrometro++;
                        edtsHidrometro.get(currentEdtHidrometro).requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        for (EditText edtHidrometro : edtsHidrometro)
            edtHidrometro.addTextChangedListener(avancaHidrometro);

        // The hint appears after a 500 ms delay, and with the target touchable a tap on the dial
        // still reaches its click listener while the overlay is shown.
        new MaterialShowcaseView.Builder(callerActivity)
                .setTarget(simularFaturaViwMostrador)
                .setDismissText("Entendi!")
                .setContentText("Toque no mostrador do hidrômetro para informar a leitura atual de seu aparelho.")
                .setDelay(500)
                .renderOverNavigationBar()
                .setMaskColour(callerActivity.getResources().getColor(R.color.transparent_black))
                .setContentTextColor(callerActivity.getResources().getColor(R.color.white))
                .setDismissTextColor(callerActivity.getResources().getColor(R.color.red))
                .setDismissStyle(Typeface.DEFAULT_BOLD)
                .setTargetTouchable(true)
                .show();
    }

    @Override
    public void uncontrol() {

    }

    @Override
    public void onVinculoChanged() {

    }

    /**
     * The transition runs on the container's parent, so the scale change animates over 100 ms.
     * Only a scale of exactly 2.0 goes back to 1.0; any other value goes to 2.0, so the first tap
     * zooms in and the second zooms out.
     */
    private void resizeImvHidrometro() {
        ChangeTransform changeTransform = new ChangeTransform();
        changeTransform.setDuration(100);
        TransitionManager.beginDelayedTransition(
                (ViewGroup) simularFaturaClyHidrometro.getParent(), changeTransform);
        if (simularFaturaClyHidrometro.getScaleX() == 2.0f) {
            simularFaturaClyHidrometro.setScaleX(1.0f);
            simularFaturaClyHidrometro.setScaleY(1.0f);
        } else {
            simularFaturaClyHidrometro.setScaleX(2.0f);
            simularFaturaClyHidrometro.setScaleY(2.0f);
        }
    }
}
