/*
 * Drives a form that asks for an update of the account holder's data: name, mobile number, email,
 * CPF/CNPJ, two confirmation checkboxes and up to four photos. Each input listener shows or hides
 * its own hint and then calls enableSendButton, which applies the same rules to all fields at once
 * to enable or disable the send button. Photos come through MainController permission and intent
 * requests, and the inner MyHandler subclasses receive the replies and store each image File in
 * its ImageView's tag. On confirmed send, the form becomes a SolicitacaoServico, which a
 * LoaderManager loader posts, and onLoadFinished turns the result into a dialog or a navigation.
 * control must run first, because it sets mainController, every view field and the loader id that
 * the other methods read.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.Imovel;
import br.com.nortenex.caemarcm.entities.InserirRAReturn;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.entities.SolicitacaoServico;
import br.com.nortenex.caemarcm.loaders.SolServicoPosterLoaderComMatricula;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;
import br.com.nortenex.caemarcm.utils.NortenexUtils;
import br.com.nortenex.caemarcm.utils.MaskEditUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as both the screen controller and the raw LoaderCallbacks, so the same instance that builds
 * the request also creates its loader and receives its result.
 */
public class AtualizarCadastroController implements GUIController, LoaderManager.LoaderCallbacks
{
    /**
     * Non-null only through the four-argument constructor; when set, it fixes the header, chooses
     * which document prefills the CPF/CNPJ field and selects the success dialog in onLoadFinished.
     * When null, the active vínculo from MainController is used instead.
     */
    private Imovel redirImovel;
    /**
     * Only read when redirImovel is non-null: true prefills the document field from the imóvel's
     * CNPJ, false from its CPF.
     */
    private boolean docFocusIsCnpj;

    private static final DecimalFormat formatterPrecision = new DecimalFormat("#0.0");
    /**
     * When true the escritura photo section is shown and its two photos become required; when
     * false it is hidden and isPhotosEscrituraUploaded treats it as complete. Only applied when
     * redirImovel is non-null.
     */
    private boolean redirImovelHadDocBefore;

    private Activity callerActivity;

    private MainController mainController;

    private LinearLayout lilHeader;
    private TextView txvMatricula;
    private TextView txvEndereco;

    private Button btnEnviar;

    private EditText edtNomeAtual;
    private TextView txvNomeHint;
    private EditText edtCelular;
    private TextView txvCelularHint;
    private EditText edtEmail;
    private TextView txvEmailHint;
    private CheckBox chkLegitimidade;
    private CheckBox chkTitularidade;

    private ViewGroup rootLayout;
    private ViewGroup atualizacaoCadastroLilEscrituraImovel;
    private ViewGroup atualizacaoCadastroLilDocumentoImovel;

    /**
     * All four photo views in a fixed order: index 0 and 1 are the document photos, 2 and 3 the
     * escritura photos. The index also names the image file in getImageFilePath.
     */
    private ArrayList<ImageView> imvFotos;
    /**
     * Subset of imvFotos checked by isPhotosDocumentosUploaded.
     */
    private ArrayList<ImageView> imvDocumentoFotos;
    /**
     * Subset of imvFotos checked by isPhotosEscrituraUploaded.
     */
    private ArrayList<ImageView> imvEscrituraFotos;
    /**
     * Parallel to imvFotos by index: the add button at position i belongs to photo i, so indexOf
     * in one list is used to pick the partner in the other. Both lists must keep the same order.
     */
    private ArrayList<ImageView> imvDocumentoAddFoto;

    private EditText  edtCpfCnpj;
    private TextView txvImagensDocumentosHint;
    private TextView txvImagensEscrituraHint;
    private TextView txvCpfCnpjHint;
    /**
     * Receives the camera permission answer for one photo view. On acceptance it calls
     * getImageFromCamera again, which now finds the permission granted and launches the camera;
     * any other status only shows an error dialog.
     */
    class CameraPermissionRequestHandler extends MyHandler
    {
        private View view;

        public CameraPermissionRequestHandler(boolean keepAlive, View view)
        {
            super(keepAlive);
            this.view = view;
        }

        @Override
        public void handleMessage(Message message)
        {
            Bundle data = message.getData();
            // Status is read from the message's data Bundle under the key the permission request
            // fills in.
            int status = data.getInt("BUNDLE_PERMISSION_REQUEST_RETURN_STATUS");

            if (status == ResourceManagerStatusTypes.PERMISSION_REQUEST_ACCEPTED)
            {
                getImageFromCamera(view);
            }
            else
            {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Este recurso não poderá ser utilizado até que a permissão seja concedida.");
            }
        }
    }
    /**
     * Same flow as CameraPermissionRequestHandler, for the storage permission needed before
     * opening the gallery.
     */
    class GetFromGalleryPermissionRequestHandler extends MyHandler
    {
        private final View view;

        public GetFromGalleryPermissionRequestHandler(boolean keepAlive, View view)
        {
            super(keepAlive);
            this.view = view;
        }

        @Override
        public void handleMessage(Message message)
        {
            Bundle data = message.getData();
            int status = data.getInt("BUNDLE_PERMISSION_REQUEST_RETURN_STATUS");

            if (status == ResourceManagerStatusTypes.PERMISSION_REQUEST_ACCEPTED)
            {
                getImageFromGallery(view);
            }
            else
            {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Este recurso não poderá ser utilizado até que a permissão seja concedida.");
            }
        }
    }
    /**
     * Receives the activity result of one camera or gallery request. v is the photo view that
     * asked, and tipo (CAMERA or GALLERY) decides how the image is obtained before the view's tag
     * is set to its File.
     */
    class GetImageFromCameraOrGalleryHandler extends MyHandler
    {
        View v;
        static final int CAMERA = 1;
        static final int GALLERY = 2;
        int tipo;

        public GetImageFromCameraOrGalleryHandler(boolean keepAlive, View img, int tipo)
        {
            super(keepAlive);

            this.v = img;
            this.tipo = tipo;
        }

        @Override
        public void handleMessage(Message message)
        {
            Bundle data = message.getData();
            int status = data.getInt("BUNDLE_INTENT_REQUEST_RETURN_STATUS");
            // Any result other than RESULT_OK, such as a cancelled picker, leaves the tag
            // unchanged, but the hints and the button are still refreshed below.
            if (status == Activity.RESULT_OK)
            {
                if (tipo == GALLERY)
                {
                    // The gallery result Intent carries the picked content Uri; it is copied into
                    // this slot's own file, which getImageFilePath(v, true) recreates empty first,
                    // so later steps always work from a File.
                    Intent i = data.getParcelable("BUNDLE_INTENT_REQUEST_RETURN_DATA");
                    Uri imageUri = i.getData();
                    File targetFile = getImageFilePath(v, true);

                    File imgFile = NortenexUtils.copyContentUriToFile(callerActivity, imageUri, targetFile);
                    // The tag is the single marker of a filled slot: isPhotosDocumentosUploaded,
                    // isPhotosEscrituraUploaded, processImvFotoClicked and the send step all test
                    // it for null.
                    v.setTag(imgFile);
                    ((ImageView) v).setImageBitmap( NortenexUtils.treatBitMap((File) v.getTag(), v.getWidth(), v.getHeight()));
                    // The partner add button switches to the ic_error_icon image to show that the
                    // slot is filled; tapping it again clears the slot in processImvFotoClicked.
                    imvDocumentoAddFoto.get(imvFotos.indexOf(v)).setImageResource(R.mipmap.ic_error_icon);
                }
                else if (tipo == CAMERA)
                {
                    // The camera already wrote into the file passed as EXTRA_OUTPUT in
                    // getImageFromCamera; createFile is false here so the same path is returned
                    // without deleting the photo just taken.
                    v.setTag(getImageFilePath(v, false));
                    ((ImageView) v).setImageBitmap( NortenexUtils.treatBitMap((File) v.getTag(), v.getWidth(), v.getHeight()));
                    imvDocumentoAddFoto.get(imvFotos.indexOf(v)).setImageResource(R.mipmap.ic_error_icon);
                }
            }

            // Ending running transitions before starting a new delayed one keeps a half-finished
            // animation from competing with this one; every listener below uses the same pair.
            TransitionManager.endTransitions(rootLayout);
            TransitionManager.beginDelayedTransition(rootLayout);
            // Hints for both sections are refreshed together because one result can only fill one
            // slot, but the sections are checked separately.
            if (isPhotosDocumentosUploaded()) {
                txvImagensDocumentosHint.setVisibility(View.GONE);
            } else {
                txvImagensDocumentosHint.setVisibility(View.VISIBLE);
            }

            if (isPhotosEscrituraUploaded()) {
                txvImagensEscrituraHint.setVisibility(View.GONE);
            } else {
                txvImagensEscrituraHint.setVisibility(View.VISIBLE);
            }

            enableSendButton();
        }
    }
    /**
     * Bundle key under which sendSolServico stores the request for onCreateLoader.
     */
    private static final String LOADER_ARG_KEY_SOL_SERVICO = "LOADER_ARG_KEY_SOL_SERVICO";
    private static final int MAX_TRIES_FOR_LOCATION_PERMISSION = 2;

    /**
     * Read from an integer resource in control; until then it is 0, so the loader methods depend
     * on control having run.
     */
    private int SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA;
    /**
     * Opens the form for a specific imóvel. The flags decide which document prefills the form and
     * whether escritura photos are asked for.
     */
    public AtualizarCadastroController(Activity callerActivity, Imovel redirImovel, boolean docFocusIsCnpj, boolean redirImovelHadDocBefore)
    {
        this.callerActivity = callerActivity;
        this.redirImovel = redirImovel;
        this.docFocusIsCnpj = docFocusIsCnpj;
        this.redirImovelHadDocBefore = redirImovelHadDocBefore;
    }
    /**
     * Opens the form for the active vínculo; redirImovel stays null and both flags stay false.
     */
    public AtualizarCadastroController(Activity callerActivity)
    {
        this.callerActivity = callerActivity;
    }

    @Override
    public void uncontrol()
    {

    }
    /**
     * Binds every view and listener, then fills the header and, when possible, the document field.
     * The prefill near the end must stay after all hint and checkbox fields are bound, because
     * setText fires the watchers, which read them through enableSendButton.
     */
    @Override
    public void control(ViewGroup rootLayout)
    {
        mainController = MainController.getInstance();

        this.rootLayout = rootLayout;
        SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA = callerActivity.getResources().getInteger(R.integer.SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA);

        lilHeader = this.rootLayout.findViewById(R.id.atualizacao_cadastro_lil_header);
        txvMatricula = this.rootLayout.findViewById(R.id.atualizacao_cadastro_txv_matricula);
        txvEndereco = this.rootLayout.findViewById(R.id.atualizacao_cadastro_txv_endereco);
        btnEnviar = this.rootLayout.findViewById(R.id.atualizacao_cadastro_btn_enviar);
        edtNomeAtual = this.rootLayout.findViewById(R.id.atualizacao_cadastro_edt_nome_atual);

        atualizacaoCadastroLilDocumentoImovel = this.rootLayout.findViewById(R.id.atualizacao_cadastro_lil_documento_imovel);
        atualizacaoCadastroLilEscrituraImovel = this.rootLayout.findViewById(R.id.atualizacao_cadastro_lil_escritura_imovel);

        // AllCaps is appended to the filters already on the field rather than replacing them, so
        // any existing filter stays in force; one existing filter gives a new array of two.
        InputFilter[] filters = edtNomeAtual.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = new InputFilter.AllCaps();
        edtNomeAtual.setFilters(newFilters);

        edtNomeAtual.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, 
                                          int start, 
                                          int count, 
                                          int after){}

            @Override
            public void onTextChanged(CharSequence charSequence, 
                                      int start, 
                                      int before, 
                                      int count)
            {
                TransitionManager.endTransitions(rootLayout);
                TransitionManager.beginDelayedTransition(rootLayout);
                // A name is accepted when it has at least 3 characters and contains a space: "ANA"
                // is rejected, "ANA S" is accepted. enableSendButton repeats this rule, so both
                // must change together.
                if(edtNomeAtual.getText().toString().length() < 3 || !edtNomeAtual.getText().toString().contains(" "))
                {
                    txvNomeHint.setVisibility(View.VISIBLE);
                }
                else
                {
                    txvNomeHint.setVisibility(View.GONE);
                }
                enableSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        txvNomeHint = this.rootLayout.findViewById(R.id.atualizacao_cadastro_txv_nome_hint);

        edtCelular = this.rootLayout.findViewById(R.id.atualizacao_cadastro_edt_celular);

        // The mask watcher is added before the validation watcher, and the check below unmasks the
        // text before counting it.
        edtCelular.addTextChangedListener(MaskEditUtil.mask(edtCelular,"(##)#####-####"));

        edtCelular.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, 
                                          int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, 
                                      int i, 
                                      int i1, int i2)
            {
                TransitionManager.endTransitions(rootLayout);
                TransitionManager.beginDelayedTransition(rootLayout);
                // The mask has 11 digit positions, so only a fully typed number passes the
                // exactly-11 check; a partial number keeps the hint visible.
                if(MaskEditUtil.unmask(edtCelular.getText().toString()).length() != 11)
                {
                    txvCelularHint.setVisibility(View.VISIBLE);
                }
                else
                {
                    txvCelularHint.setVisibility(View.GONE);
                }
                enableSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        edtCelular.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean b)
            {
                // Only on gaining focus with an empty field does MainController try to fill in the
                // number, so text the user already typed is never replaced.
                if(b && edtCelular.getText().toString().isEmpty())
                {
                    mainController.tryToPopulatePhoneNumber(callerActivity, edtCelular);
                }
            }
        });

        txvCelularHint = this.rootLayout.findViewById(R.id.atualizacao_cadastro_txv_celular_hint);

        edtEmail = this.rootLayout.findViewById(R.id.atualizacao_cadastro_edt_email);

        edtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean b)
            {
                if(b && edtEmail.getText().toString().isEmpty())
                {
                    // Same focus rule as the phone field: email is only looked up when the field
                    // is empty.
                    mainController.tryToPopulateEmail(callerActivity, edtEmail);
                }
            }
        });

        edtEmail.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, 
                                          int start, 
                                          int count, 
                                          int after){}

            @Override
            public void onTextChanged(CharSequence charSequence, 
                                      int start, 
                                      int before, 
                                      int count)
            {
                TransitionManager.endTransitions(rootLayout);
                TransitionManager.beginDelayedTransition(rootLayout);
                // An email is accepted when it has at least 3 characters and contains '@': "a@b"
                // passes, "ab" fails. This rule is duplicated in enableSendButton.
                if(edtEmail.getText().toString().length() < 3 || !edtEmail.getText().toString().contains("@"))
                {
                    txvEmailHint.setVisibility(View.VISIBLE);
                }
                else
                {
                    txvEmailHint.setVisibility(View.GONE);
                }
                enableSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        txvEmailHint = this.rootLayout.findViewById(R.id.atualizacao_cadastro_txv_email_hint);
        
        chkLegitimidade = this.rootLayout.findViewById(R.id.atualizacao_cadastro_chk_legitimidade);
        
        // The checkboxes have no hint of their own; both must be checked for enableSendButton to
        // enable sending.
        chkLegitimidade.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, 
                                         boolean b)
            {
                enableSendButton();
            }
        });
        
        chkTitularidade = this.rootLayout.findViewById(R.id.atualizacao_cadastro_chk_titularidade);
        
        chkTitularidade.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, 
                                         boolean b)
            {
                enableSendButton();
            }
        });

        imvFotos = new ArrayList<>();
        imvDocumentoFotos = new ArrayList<>();
        imvEscrituraFotos = new ArrayList<>();
        imvDocumentoAddFoto = new ArrayList<>();

        // Each slot registers its photo view in imvFotos and in its section list, and its add
        // button in imvDocumentoAddFoto, in the same order, so index 0 here is also 0.jpg on disk.
        imvFotos.add(this.rootLayout.findViewById(R.id.atualizacao_cadastro_imv_cpf_cnpj_foto_1));
        imvDocumentoFotos.add(this.rootLayout.findViewById(R.id.atualizacao_cadastro_imv_cpf_cnpj_foto_1));
        imvDocumentoAddFoto.add(this.rootLayout.findViewById(R.id.atualizacao_cadastro_imv_cpf_cnpj_add_foto_1));

        imvFotos.add(this.rootLayout.findViewById(R.id.atualizacao_cadastro_imv_cpf_cnpj_foto_2));
        imvDocumentoFotos.add(this.rootLayout.findViewById(R.id.atualizacao_cadastro_imv_cpf_cnpj_foto_2));
        imvDocumentoAddFoto.add(this.rootLayout.findViewById(R.id.atualizacao_cadastro_imv_cpf_cnpj_add_foto_2));

        imvFotos.add(this.rootLayout.findViewById(R.id.atualizacao_cadastro_imv_escritura_1));
        imvEscrituraFotos.add(this.rootLayout.findViewById(R.id.atualizacao_cadastro_imv_escritura_1));
        imvDocumentoAddFoto.add(this.rootLayout.findViewById(R.id.atualizacao_cadastro_imv_escritura_add_foto1));

        imvFotos.add(this.rootLayout.findViewById(R.id.atualizacao_cadastro_imv_escritura_2));
        imvEscrituraFotos.add(this.rootLayout.findViewById(R.id.atualizacao_cadastro_imv_escritura_2));
        imvDocumentoAddFoto.add(this.rootLayout.findViewById(R.id.atualizacao_cadastro_imv_escritura_add_foto2));

        // Clicks are taken on the add buttons, not on the photos. The button's index in
        // imvDocumentoAddFoto picks the photo view passed to processImvFotoClicked.
        for(ImageView imv : imvDocumentoAddFoto)
        {
            imv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    processImvFotoClicked(imvFotos.get(imvDocumentoAddFoto.indexOf(view)));
                }
            });
        }

        txvImagensDocumentosHint = this.rootLayout.findViewById(R.id.atualizacao_cadastro_txv_imagens_hint);
        txvImagensEscrituraHint = this.rootLayout.findViewById(R.id.atualizacao_cadastro_txv_escritura_hint);
        
        edtCpfCnpj = this.rootLayout.findViewById(R.id.atualizacao_cadastro_edt_cpf_cnpj);

        edtCpfCnpj.addTextChangedListener(MaskEditUtil.mask(edtCpfCnpj,"###.###.###-##?##.###.###/####-##"));
        edtCpfCnpj.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, 
                                          int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, 
                                      int i, 
                                      int i1, int i2)
            {
                TransitionManager.endTransitions(rootLayout);
                TransitionManager.beginDelayedTransition(rootLayout);
                // The document is valid when the unmasked length equals either the cpf_lenght or
                // the cnpj_lenght resource value; any other length shows the hint.
                if(MaskEditUtil.unmask(edtCpfCnpj.getText().toString()).length() != callerActivity.getResources().getInteger(R.integer.cpf_lenght)
                    && MaskEditUtil.unmask(edtCpfCnpj.getText().toString()).length() != callerActivity.getResources().getInteger(R.integer.cnpj_lenght))
                {
                    txvCpfCnpjHint.setVisibility(View.VISIBLE);
                }
                else
                {
                    txvCpfCnpjHint.setVisibility(View.GONE);
                }
                enableSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });
        txvCpfCnpjHint = this.rootLayout.findViewById(R.id.atualizacao_cadastro_txv_cpf_cnpj_hint);

        // A specific imóvel takes the header from redirImovel; otherwise both header fields come
        // from the active vínculo, which onVinculoChanged refreshes later.
        if(redirImovel != null)
        {
            txvMatricula.setText(String.valueOf(redirImovel.getMatricula()));
            txvEndereco.setText(NortenexUtils.extractEnderecoFromImovel(redirImovel));
            // The documento section's visibility is not changed here, so whatever the layout sets
            // decides whether its photos are required.
            if(redirImovelHadDocBefore)
            {
                atualizacaoCadastroLilEscrituraImovel.setVisibility(View.VISIBLE);
            }
            else
            {
                atualizacaoCadastroLilEscrituraImovel.setVisibility(View.GONE);
            }

            // Prefill only happens when the chosen document is non-null; otherwise the field stays
            // empty and the hint appears on the first edit. setText triggers the watchers, so the
            // hint and the button reflect the prefilled value at once.
            if (!docFocusIsCnpj && redirImovel.getCpf() != null) {
                edtCpfCnpj.setText(redirImovel.getCpf());
            } else if (docFocusIsCnpj && redirImovel.getCnpj() != null) {
                edtCpfCnpj.setText(redirImovel.getCnpj());
            }
        }
        else
        {
            txvMatricula.setText(String.valueOf(mainController.getVinculoAtivo().getMatricula()));
            txvEndereco.setText(NortenexUtils.extractEnderecoFromImovel(mainController.getVinculoAtivo().getImovel()));
        }
        
        btnEnviar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Nothing is sent until the user presses Ok in the confirmation dialog; the
                // Runnable below holds the whole build-and-send step.
                NortenexUtils.showOkCancelModalDialogAndExecute(callerActivity, "Confirmação", "Tenha certeza de ter preenchido os dados corretamente. Agentes da CAEMA irão analisar as informações e entrar em contato caso necessário.", "Ok", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The progress dialog stays open until onLoadFinished calls
                        // dismissAnyDialog.
                        NortenexUtils.showModalIndeterminateProgressDialog(callerActivity, "Aguarde", "Por favor aguarde enquanto enviamos sua solicitação.");
                        SolicitacaoServico sol = new SolicitacaoServico();
                        ArrayList<String> imgs = new ArrayList<>();
                        // Only slots with a tag are encoded, in imvFotos order, so the list holds
                        // 0 to 4 Base64 strings and positions shift when a slot is empty. Each
                        // image is scaled to the server size resources before encoding.
                        for(ImageView imv : imvFotos)
                        {
                            if(imv.getTag() != null)
                            {
                                imgs.add(NortenexUtils.treatBitMapReturnBase64String(
                                        callerActivity, imv.getTag(),
                                        callerActivity.getResources().getInteger(R.integer.SOL_SERVICO_IMG_TO_SERVER_WIDTH),
                                        callerActivity.getResources().getInteger(R.integer.SOL_SERVICO_IMG_TO_SERVER_HEIGHT)));
                            }
                        }
                        sol.setEmail(edtEmail.getText().toString());
                        // The phone is sent unmasked, with digits only, as the length check
                        // expects.
                        sol.setTelefone(MaskEditUtil.unmask(edtCelular.getText().toString()));
                        sol.setImgs(imgs);
                        sol.setEnderecoManual(txvEndereco.getText().toString());
                        sol.setComplementoManual(" ");
                        sol.setMunicipioManual(" ");
                        sol.setType(SolicitacaoServico.TYPE_ANY);
                        // The matrícula is taken from the header text, so it follows whichever
                        // source filled the header: redirImovel or the active vínculo.
                        sol.setMatricula(txvMatricula.getText().toString());
                        sol.setNome(edtNomeAtual.getText().toString());

                        sol.setTipoSolicitacao(SolicitacaoServico.TIPO_SOLICITACAO_CAEMA_MOBILE_MUDANCA_TITULARIDADE);
                        sol.setTipoEspecificacao(SolicitacaoServico.TIPO_ESPECIFICACAO_CAEMA_MOBILE_MUDANCA_TITULARIDADE);
                        // The obs text repeats the form in fixed lines. For example: "ATUALIZACAO
                        // DADOS MOBILE\nNOME: ANA S\nDOCUMENTO(CPF): <digits>\nTELEFONE: <11
                        // digits>\nEMAIL: a@b".
                        String obs = "ATUALIZACAO DADOS MOBILE\n";
                        obs += "NOME: "+sol.getNome()+"\n";
                        String tipo = "";
                        // The label is chosen by unmasked length, the same rule used for
                        // validation; if the length matched neither, tipo would stay empty, but
                        // the disabled send button keeps that case from reaching here.
                        if(MaskEditUtil.unmask(edtCpfCnpj.getText().toString()).length() == callerActivity.getResources().getInteger(R.integer.cpf_lenght))
                        {
                            tipo = "(CPF): ";
                        }
                        else if(MaskEditUtil.unmask(edtCpfCnpj.getText().toString()).length() == callerActivity.getResources().getInteger(R.integer.cnpj_lenght))
                        {
                            tipo = "(CNPJ): ";
                        }
                        obs += "DOCUMENTO"+tipo+MaskEditUtil.unmask(edtCpfCnpj.getText().toString())+"\n";
                        obs += "TELEFONE: "+sol.getTelefone()+"\n";
                        obs += "EMAIL: "+sol.getEmail();

                        sol.setObs(obs);

                        sendSolServico(sol);
                    }
                });
            }
        });
    }

    /**
     * Refreshes only the header from the active vínculo. A screen opened for a specific imóvel
     * keeps that imóvel's data.
     */
    @Override
    public void onVinculoChanged()
    {
        if(redirImovel != null)
        {
            return;
        }
        // Only the header is animated, because only its two texts change here.
        TransitionManager.beginDelayedTransition(this.lilHeader);
        txvMatricula.setText(String.valueOf(mainController.getVinculoAtivo().getMatricula()));
        txvEndereco.setText(NortenexUtils.extractEnderecoFromImovel(mainController.getVinculoAtivo().getImovel()));
    }

    /**
     * Wraps the request in a Bundle for the loader. The first send uses initLoader; later sends
     * use restartLoader, because initLoader on an existing id reuses the old loader and ignores
     * the new arguments. forceLoad starts the work right away in both cases.
     */
    private void sendSolServico(SolicitacaoServico sol) 
    {

        Bundle bundle = new Bundle();

        bundle.putSerializable(LOADER_ARG_KEY_SOL_SERVICO, sol);

        LoaderManager manager = callerActivity.getLoaderManager();

        Loader loader = manager.getLoader(SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA);
        if (loader == null) 
        {
            manager.initLoader(SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA, bundle, this).forceLoad();
        } 
        else 
        {
            manager.restartLoader(SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA, bundle, this).forceLoad();
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        // args is always the Bundle built by sendSolServico, since that is the only place this
        // loader id is started.
        return new SolServicoPosterLoaderComMatricula(callerActivity, (SolicitacaoServico) args.getSerializable(LOADER_ARG_KEY_SOL_SERVICO));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // Only results for the send loader id are handled; any other loader is ignored.
        if(loader.getId() == SEND_SOL_SERVICO_LOADER_ID_COM_MATRICULA)
        {
            // The loader's result is a status code from ResourceManagerStatusTypes; the server's
            // answer itself is read from the loader afterwards.
            Integer resultadoSolServico = (Integer) data;

            // Closes the progress dialog opened before sending, before any result dialog is shown.
            NortenexUtils.dismissAnyDialog();

            if(resultadoSolServico == ResourceManagerStatusTypes.WHAT_OPERATION_OK)
            {
                // An OK status with a null reply is still reported as a processing error.
                InserirRAReturn retorno = ((SolServicoPosterLoaderComMatricula)loader).getRetorno();

                if(retorno == null)
                {
                    NortenexUtils.showErrorInfoDialog(callerActivity, "Houve um erro no processamento da sua requisição, favor tente novamente mais tarde.");
                }
                else if(retorno.getError() == 0)
                {
                    // With no specific imóvel, the user goes on to follow the request. With one,
                    // the dialog offers WhatsApp or E-mail contact, and its final Runnable returns
                    // to the main view.
                    if(redirImovel == null)
                    {
                        NortenexUtils.showInfoModalDialogAndExecute(callerActivity
                                , "Informação"
                                , "Sua solicitação foi recebida pela CAEMA.\nProtocolo: "+retorno.getNumeroProtocolo()+"\nR.A.: "+retorno.getRegistroAtendimento()
                                , new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mainController.goToAcompanharServicoView(false);
                                    }
                                });
                    }
                    else
                    {
                        HashMap<String, Runnable> runnables = new HashMap<>();
                        runnables.put("WhatsApp", new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mainController.goToWhatsApp();
                            }
                        });

                        runnables.put("E-mail", new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mainController.goToEmail();
                            }
                        });
                        NortenexUtils.showListChooserModalDialogAndExecute(callerActivity
                                , "Informação"
                                , "Sua solicitação foi recebida pela CAEMA. Você poderá ter acesso as funcionalidades para esta matrícula após os dados serem atualizados.\nProtocolo: "+retorno.getNumeroProtocolo()+"\nR.A.: "+retorno.getRegistroAtendimento()+"\nEnquanto a requisição não é processada, fale conosco nos seguintes canais:"
                                , runnables
                                , new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mainController.getBackToMainView(true);
                                    }
                                });
                    }
                }
                else
                {
                    NortenexUtils.showErrorInfoDialog(callerActivity, retorno.getMsg());
                }
            }
            else if(resultadoSolServico == ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE)
            {
                // Transmission failures get their own message; every other status falls through to
                // the generic error below.
                NortenexUtils.showErrorInfoDialog(callerActivity, "Houve um erro na transmissão dos dados e não foi possivel completar a operação, por favor tente novamente mais tarde.");
            }
            else
            {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Houve um erro no processamento da sua requisição, favor tente novamente mais tarde.");
            }
        }

    }

    @Override
    public void onLoaderReset(Loader loader)
    {

    }
    /**
     * Enables sending only when the document length matches CPF or CNPJ, the email and name pass
     * the same rules as their hints, the phone unmasks to 11 characters, both checkboxes are
     * checked and every visible photo section is full. Every watcher, checkbox listener and photo
     * change calls it, so the button never lags behind the form.
     */
    public void enableSendButton()
    {
        if((MaskEditUtil.unmask(edtCpfCnpj.getText().toString()).length() != callerActivity.getResources().getInteger(R.integer.cpf_lenght)
                && MaskEditUtil.unmask(edtCpfCnpj.getText().toString()).length() != callerActivity.getResources().getInteger(R.integer.cnpj_lenght))
                || edtEmail.getText().toString().length() < 3 || !edtEmail.getText().toString().contains("@")
                || edtNomeAtual.getText().toString().length() < 3 || !edtNomeAtual.getText().toString().contains(" ")
                || MaskEditUtil.unmask(edtCelular.getText().toString()).length() != 11
                || !chkTitularidade.isChecked()
                || !chkLegitimidade.isChecked()
                || !isPhotosUploaded())
        {
            btnEnviar.setEnabled(false);
        }
        else
        {
            btnEnviar.setEnabled(true);
        }
    }
    /**
     * Both sections must pass; a hidden section counts as passing.
     */
    private boolean isPhotosUploaded()
    {
        return isPhotosDocumentosUploaded() && isPhotosEscrituraUploaded();
    }
    /**
     * Requires every document photo to have a tag only while the section is visible; for example,
     * with the section hidden this returns true even with no photos.
     */
    private boolean isPhotosDocumentosUploaded()
    {
        if(atualizacaoCadastroLilDocumentoImovel.getVisibility() == View.VISIBLE)
        {
            for(ImageView imv : imvDocumentoFotos)
            {
                if(imv.getTag() == null)
                {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Same rule as isPhotosDocumentosUploaded, applied to the escritura photos, whose section
     * control shows or hides by redirImovelHadDocBefore.
     */
    private boolean isPhotosEscrituraUploaded()
    {
        if(atualizacaoCadastroLilEscrituraImovel.getVisibility() == View.VISIBLE)
        {
            for(ImageView imv : imvEscrituraFotos)
            {
                if(imv.getTag() == null)
                {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * An empty slot opens a chooser for camera or gallery. A filled slot is cleared instead: its
     * add button goes back to the add icon, the tag is removed and the camera placeholder returns.
     * The file on disk stays until the next getImageFilePath call for this slot recreates it.
     */
    private void processImvFotoClicked(final View view)
    {
        if(view.getTag() == null)
        {
            HashMap<String, Runnable> hash = new HashMap<>();

            hash.put("Tirar Foto...", new Runnable()
            {
                @Override
                public void run()
                {
                    getImageFromCamera(view);
                }
            });
            hash.put("Galeria...", new Runnable()
            {
                @Override
                public void run()
                {
                    getImageFromGallery(view);
                }
            });

            // The last Runnable runs when the chooser is dismissed without a choice and does
            // nothing, leaving the slot empty.
            NortenexUtils.showListChooserModalDialogAndExecute(callerActivity, "Escolha", "Opções", hash, new Runnable()
            {
                @Override
                public void run()
                {

                }
            });
        }
        else
        {
            TransitionManager.endTransitions(rootLayout);
            TransitionManager.beginDelayedTransition(rootLayout);

            imvDocumentoAddFoto.get(imvFotos.indexOf(view)).setImageResource(R.mipmap.ic_add_resource);
            view.setTag(null);
            ((ImageView)view).setImageResource(R.drawable.ic_menu_camera_white);

            enableSendButton();
        }
    }
    /**
     * With camera permission granted, the result handler is registered before the intent is
     * requested so the reply can be routed back to this view. The camera gets a FileProvider Uri
     * for this slot's freshly emptied file as EXTRA_OUTPUT; the authority string must match the
     * FileProvider the app declares.
     */
    public void getImageFromCamera(final View v)
    {
        if(mainController.hasPermission(MainController.PermissionsEnum.CAMERA_PERMISSION))
        {
            mainController.registerIntentReturns(MainController.INTENT_TAKE_PICTURE, new GetImageFromCameraOrGalleryHandler(false, v, GetImageFromCameraOrGalleryHandler.CAMERA));

            // requestIntent returning false means no activity could take the intent, which is
            // reported as having no camera app.
            if(!mainController.requestIntent(MainController.INTENT_TAKE_PICTURE, null, MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(callerActivity, "br.com.nortenex.caemarcm.provider", getImageFilePath(v,true))))
            {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Não existe aplicativo de câmera no seu aparelho.");
            }
        }
        else
        {
            // Without permission, the handler is registered before the request so the answer can
            // reach it; on acceptance it calls this method again.
            mainController.registerForPermissionCallBack(MainController.PermissionsEnum.CAMERA_PERMISSION, new CameraPermissionRequestHandler(false, v));
            mainController.requestPermission(MainController.PermissionsEnum.CAMERA_PERMISSION);
        }
    }
    /**
     * Same flow as getImageFromCamera, for the gallery. No output file is passed here; the handler
     * copies the picked image into the slot's file once the result arrives.
     */
    public void getImageFromGallery(final View v)
    {
        if(mainController.hasPermission(MainController.PermissionsEnum.READ_EXTERNAL_STORAGE))
        {
            mainController.registerIntentReturns(MainController.INTENT_GET_PHOTO_GALLERY, new GetImageFromCameraOrGalleryHandler(false, v, GetImageFromCameraOrGalleryHandler.GALLERY ));

            // The gallery request passes no extras; the result Intent's data Uri is read in
            // GetImageFromCameraOrGalleryHandler.
            if(!mainController.requestIntent(MainController.INTENT_GET_PHOTO_GALLERY, null,null, null))
            {
                NortenexUtils.showErrorInfoDialog(callerActivity, "Não existe aplicativo de galeria no seu aparelho.");
            }
        }
        else
        {
            mainController.registerForPermissionCallBack(MainController.PermissionsEnum.READ_EXTERNAL_STORAGE, new GetFromGalleryPermissionRequestHandler(false, v));
            mainController.requestPermission(MainController.PermissionsEnum.READ_EXTERNAL_STORAGE);
        }
    }
    /**
     * Builds <app external Pictures dir>/<SOL_SERVICO_IMAGES_DIR>/<index>.jpg, where index is the
     * view's position in imvFotos: the third slot gives 2.jpg. With createFile the folder is
     * created if needed, any old file is deleted and an empty one is made; without it the path is
     * only computed.
     */
    private File getImageFilePath(View v, boolean createFile)
    {
        // A view not in imvFotos gives -1 and so the name -1.jpg.
        int inc = imvFotos.indexOf(v);

        File dir = new File(callerActivity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), callerActivity.getString(R.string.SOL_SERVICO_IMAGES_DIR));

        File imagePath = new File(dir.getAbsolutePath() + File.separatorChar + inc + ".jpg");

        if(createFile)
        {
            if(!dir.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            // Deleting first makes each new photo start from an empty file instead of leaving old
            // bytes behind.
            if(imagePath.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                imagePath.delete();
            }
            try
            {
                //noinspection ResultOfMethodCallIgnored
                imagePath.createNewFile();
            }
            catch(IOException e)
            {
                // When the file cannot be created, null is returned and callers receive no File.
                return null;
            }
        }
        return imagePath;
    }
}
