/*
 * Reads a QR code from the camera, fetches the badge record it names and shows that record or an
 * error panel. control binds the views and wires the buttons. It limits the scanner to QR codes,
 * then starts the camera or asks for camera permission first. Each decoded code goes through
 * ScanResultHandler to getCrachaData, which shows the syncing state and starts a
 * CrachaGetterLoader. onCrachaGetterResult fills the badge fields and picks the next screen state
 * from the loader's status. The retry links go back to the scanning state, which re-arms the
 * camera preview.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.Cracha;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.loaders.CrachaGetterLoader;
import br.com.nortenex.caemarcm.loaders.listeners.CrachaGetterListener;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;
import br.com.nortenex.caemarcm.utils.NortenexUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.core.CameraUtils;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanCrachaController implements
        GUIController,
        CrachaGetterListener {
    /**
     * Values passed to setScreenState; they only need to be distinct, and a value outside this set
     * only resets the title text.
     */
    private final static int SCREEN_STATE_SYNC = 0, SCREEN_STATE_SHOW = 1,
            SCREEN_STATE_NO_DATA = 2, SCREEN_STATE_NO_CONNECTION = 3, SCREEN_STATE_SHOW_SCAN = 4;
    private ImageView imvFoto, imvQRCode;
    private TextView txvMatricula, txvFuncao, txvCPF, txvNome, txvReload, txvTryAnother, txvTitle, txvScanAgain;
    private LinearLayout lilNoConnection, lilNoData, lilBuscando, lilDados;
    private FloatingActionButton fabFlipCamera;
    private FrameLayout frmScanner, frmLogoCaema;
    private ViewGroup rootLayout;
    private final Activity callerActivity;
    private ZXingScannerView scannerView;
    /**
     * Loader for the latest scan; each new scan cancels and replaces it, and onCrachaGetterResult
     * ignores results from any loader but this one.
     */
    private CrachaGetterLoader currentLoader;
    /**
     * Camera id that resumeScanView opens; the flip button toggles it between 0 and 1, while
     * control starts the camera with CameraUtils.getDefaultCameraId() instead.
     */
    private int currentCameraSelected = 0;
    /**
     * One instance serves both setResultHandler and resumeCameraPreview, so every decode, first or
     * later, reaches getCrachaData.
     */
    private final ScanResultHandler scanResultHandler = new ScanResultHandler();

    public ScanCrachaController(Activity callerActivity) {
        this.callerActivity = callerActivity;
    }

    @Override
    public void control(ViewGroup rootLayout) {
        this.rootLayout = rootLayout;
        scannerView = this.rootLayout.findViewById(R.id.scn_scan_cracha_scan);
        imvFoto = this.rootLayout.findViewById(R.id.imv_scan_cracha_foto);
        txvMatricula = this.rootLayout.findViewById(R.id.txv_scan_cracha_matricula);
        txvNome = this.rootLayout.findViewById(R.id.txv_scan_cracha_nome);
        txvCPF = this.rootLayout.findViewById(R.id.txv_scan_cracha_cpf);
        txvFuncao = this.rootLayout.findViewById(R.id.txv_scan_cracha_funcao);
        lilDados = this.rootLayout.findViewById(R.id.lil_scan_cracha_dados);
        frmScanner = this.rootLayout.findViewById(R.id.frm_scan_cracha_scanner);
        txvTitle = this.rootLayout.findViewById(R.id.txv_scan_cracha_title);
        frmLogoCaema = this.rootLayout.findViewById(R.id.frm_scan_cracha_logo_caema);
        fabFlipCamera = this.rootLayout.findViewById(R.id.fab_scan_cracha_flip_camera);
        // With zero or one camera the flip button is hidden and gets no listener, so it can never
        // ask for a second camera id.
        if (Camera.getNumberOfCameras() <= 1)
            fabFlipCamera.setVisibility(View.GONE);
        else
            fabFlipCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current camera is stopped and released before the other id is opened;
                    // stopScanView and resumeScanView both do nothing unless the scanner view
                    // itself is visible.
                    stopScanView();
                    if (currentCameraSelected == 0) {
                        currentCameraSelected = 1;
                        resumeScanView();
                    } else {
                        currentCameraSelected = 0;
                        resumeScanView();
                    }
                }
            });
        lilBuscando = this.rootLayout.findViewById(R.id.lil_scan_cracha_buscando);
        lilNoConnection = this.rootLayout.findViewById(R.id.lil_scan_cracha_no_connection);
        txvReload = this.rootLayout.findViewById(R.id.txv_scan_cracha_reload);
        imvQRCode = this.rootLayout.findViewById(R.id.imv_scan_cracha_qr_code);
        txvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreenState(SCREEN_STATE_SHOW_SCAN);
            }
        });

        lilNoData = this.rootLayout.findViewById(R.id.lil_scan_cracha_no_data);

        txvTryAnother = this.rootLayout.findViewById(R.id.txv_scan_cracha_try_another);
        txvTryAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreenState(SCREEN_STATE_SHOW_SCAN);
            }
        });

        txvScanAgain = this.rootLayout.findViewById(R.id.txv_scan_cracha_scan_again);
        txvScanAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreenState(SCREEN_STATE_SHOW_SCAN);
            }
        });

        // The scanner view is set up whether or not permission is held, so the camera that
        // resumeScanView starts once permission is granted at the prompt reads codes too.
        List<BarcodeFormat> barcodeFormats;
        barcodeFormats = Arrays.asList(
                BarcodeFormat.QR_CODE
        );
        scannerView.setFormats(barcodeFormats);
        // Build.MANUFACTURER must equal "HUAWEI" exactly, case included; only then is the
        // scanner's aspect tolerance changed, to 0.5.
        if (Build.MANUFACTURER.equals("HUAWEI")) {
            scannerView.setAspectTolerance(0.5f);
        }
        scannerView.setResultHandler(scanResultHandler);
        // If permission is already held, the default camera starts now; otherwise a callback is
        // registered first and the request is made after it, so the handler is in place when the
        // answer comes.
        if (MainController.getInstance().hasPermission(MainController.PermissionsEnum.CAMERA_PERMISSION)) {
            scannerView.startCamera(CameraUtils.getDefaultCameraId());
        } else {
            MainController.getInstance().registerForPermissionCallBack(MainController.PermissionsEnum.CAMERA_PERMISSION, new MyHandler(false) {
                @Override
                public void handleMessage(Message msg) {
                    // The callback acts only on a denial: it shows an error dialog, and the
                    // Runnable that returns to the main view runs from that dialog.
                    if (!MainController.getInstance().hasPermission(MainController.PermissionsEnum.CAMERA_PERMISSION)) {
                        NortenexUtils.showErrorInfoDialogAndExecute(callerActivity, "Este recurso não poderá ser utilizado até que a permissão para uso da câmera seja concedido, retornando ao menu inicial.", new Runnable() {
                            @Override
                            public void run() {
                                MainController.getInstance().getBackToMainView(true);
                            }
                        });
                    }
                }
            });
            MainController.getInstance().requestPermission(MainController.PermissionsEnum.CAMERA_PERMISSION);
        }
    }

    /**
     * Unlike stopScanView, this stops the camera and releases any instance CameraUtils returns
     * whatever the scanner's visibility, so leaving the screen frees the camera.
     */
    @Override
    public void uncontrol() {
        scannerView.stopCamera();
        Camera mCamera = CameraUtils.getCameraInstance();
        if (mCamera != null) {
            mCamera.release();
        }
    }

    private class ScanResultHandler implements ZXingScannerView.ResultHandler {

        @Override
        public void handleResult(Result result) {
            getCrachaData(result.getText());
        }
    }

    /**
     * beginDelayedTransition must come before the visibility changes so they animate. The title is
     * set to the syncing text first and each branch overwrites it. Each branch makes exactly one
     * of lilDados, lilNoData, lilNoConnection, lilBuscando and frmScanner visible and hides the
     * other four. The logo shows only in SHOW, which also hides the title.
     */
    private void setScreenState(int screenState) {
        TransitionManager.beginDelayedTransition(this.rootLayout);
        txvTitle.setText(callerActivity.getString(R.string.sincronizando));
        if (screenState == SCREEN_STATE_SYNC) {
            lilDados.setVisibility(View.GONE);
            lilNoData.setVisibility(View.GONE);
            lilNoConnection.setVisibility(View.GONE);
            lilBuscando.setVisibility(View.VISIBLE);
            frmScanner.setVisibility(View.GONE);
            txvTitle.setText(callerActivity.getString(R.string.sincronizando));
            frmLogoCaema.setVisibility(View.GONE);
            txvTitle.setVisibility(View.VISIBLE);
        } else if (screenState == SCREEN_STATE_NO_CONNECTION) {
            lilDados.setVisibility(View.GONE);
            lilNoData.setVisibility(View.GONE);
            lilNoConnection.setVisibility(View.VISIBLE);
            lilBuscando.setVisibility(View.GONE);
            frmScanner.setVisibility(View.GONE);
            txvTitle.setText("Não foi possível completar a sua requisição, tente novamente mais tarde.");
            frmLogoCaema.setVisibility(View.GONE);
            txvTitle.setVisibility(View.VISIBLE);
        } else if (screenState == SCREEN_STATE_NO_DATA) {
            lilDados.setVisibility(View.GONE);
            lilNoData.setVisibility(View.VISIBLE);
            lilNoConnection.setVisibility(View.GONE);
            lilBuscando.setVisibility(View.GONE);
            frmScanner.setVisibility(View.GONE);
            txvTitle.setText(callerActivity.getString(R.string.no_data_returned_message));
            frmLogoCaema.setVisibility(View.GONE);
            txvTitle.setVisibility(View.VISIBLE);
        } else if (screenState == SCREEN_STATE_SHOW) {
            lilDados.setVisibility(View.VISIBLE);
            lilNoData.setVisibility(View.GONE);
            lilNoConnection.setVisibility(View.GONE);
            lilBuscando.setVisibility(View.GONE);
            frmScanner.setVisibility(View.GONE);
            txvTitle.setText("");
            frmLogoCaema.setVisibility(View.VISIBLE);
            txvTitle.setVisibility(View.GONE);
        } else if (screenState == SCREEN_STATE_SHOW_SCAN) {
            lilDados.setVisibility(View.GONE);
            lilNoData.setVisibility(View.GONE);
            lilNoConnection.setVisibility(View.GONE);
            lilBuscando.setVisibility(View.GONE);
            frmScanner.setVisibility(View.VISIBLE);
            txvTitle.setText(callerActivity.getString(R.string.scan_qr_code_cracha_message));
            frmLogoCaema.setVisibility(View.GONE);
            txvTitle.setVisibility(View.VISIBLE);
            // Re-arms the scanner with the same handler so the next code shown is decoded and sent
            // to getCrachaData again.
            scannerView.resumeCameraPreview(scanResultHandler);
        }
    }

    /**
     * The syncing panel is shown first, so the scanner frame is hidden while the lookup runs.
     * Sizes come from getDimension in pixels as floats, and the int cast truncates them, so 120.75
     * becomes 120.
     */
    private void getCrachaData(String searchArgs) {
        setScreenState(SCREEN_STATE_SYNC);
        if (currentLoader != null) {
            currentLoader.cancel(true);
        }
        currentLoader = new CrachaGetterLoader(callerActivity, searchArgs, (int) callerActivity.getResources().getDimension(R.dimen.cracha_width), (int) callerActivity.getResources().getDimension(R.dimen.cracha_heigth), (int) callerActivity.getResources().getDimension(R.dimen.cracha_width), (int) callerActivity.getResources().getDimension(R.dimen.cracha_width), this);
        currentLoader.execute();
    }

    @Override
    public void onVinculoChanged() {

    }

    @Override
    public void onCrachaGetterResult(CrachaGetterLoader crachaGetterLoader, ArrayList<Cracha> crachas) {
        // The identity check drops late results from a loader that a newer scan has already
        // cancelled and replaced.
        if (crachaGetterLoader == currentLoader) {
            // Success needs an OK status and a non-empty list, and only the first record is shown.
            // A RESOURCE_NOT_FOUND status shows the no-data panel. Any other status, or OK with a
            // null or empty list, falls through to the no-connection panel.
            if (crachaGetterLoader.getLastStatus() == ResourceManagerStatusTypes.WHAT_OPERATION_OK && crachas != null && crachas.size() > 0) {
                Cracha cracha = crachas.get(0);
                txvNome.setText(cracha.getNome());
                txvFuncao.setText(cracha.getFuncao());
                txvCPF.setText(cracha.getCpf());
                txvMatricula.setText(cracha.getMatricula());
                // The photo is decoded from Base64 at cracha_width by cracha_heigth; a null or
                // empty string shows the ic_person placeholder instead.
                if (cracha.getFoto() != null && !cracha.getFoto().isEmpty()) {
                    imvFoto.setImageBitmap(NortenexUtils.decodeBitmapFromBase64String(cracha.getFoto(), (int) callerActivity.getResources().getDimension(R.dimen.cracha_width), (int) callerActivity.getResources().getDimension(R.dimen.cracha_heigth)));
                } else {
                    imvFoto.setImageResource(R.drawable.ic_person);
                }
                // The QR image is decoded square, cracha_width on both sides; a null or empty
                // string shows the scanner icon instead.
                if (cracha.getQrCode() != null && !cracha.getQrCode().isEmpty()) {
                    imvQRCode.setImageBitmap(NortenexUtils.decodeBitmapFromBase64String(cracha.getQrCode(), (int) callerActivity.getResources().getDimension(R.dimen.cracha_width), (int) callerActivity.getResources().getDimension(R.dimen.cracha_width)));
                } else {
                    imvQRCode.setImageResource(R.drawable.ic_baseline_qr_code_scanner_24);
                }
                setScreenState(SCREEN_STATE_SHOW);
            } else if (crachaGetterLoader.getLastStatus() == ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND) {
                setScreenState(SCREEN_STATE_NO_DATA);
            } else {
                setScreenState(SCREEN_STATE_NO_CONNECTION);
            }
        }
    }

    /**
     * Checks the scanner view's own visibility, not frmScanner's, which is what setScreenState
     * toggles; when the view is not visible nothing starts.
     */
    public void resumeScanView() {
        if (scannerView.getVisibility() == View.VISIBLE) {
            scannerView.startCamera(currentCameraSelected);
        }
    }

    /**
     * Uses the same visibility guard as resumeScanView, then stops the camera and releases any
     * Camera instance CameraUtils returns.
     */
    public void stopScanView() {
        if (scannerView.getVisibility() == View.VISIBLE) {
            scannerView.stopCamera();
            Camera mCamera = CameraUtils.getCameraInstance();
            if (mCamera != null) {
                mCamera.release();
            }
        }
    }
}
