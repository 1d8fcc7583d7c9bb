/*
 * Static helpers for an Android app: custom modal dialogs built from one inflated layout, keyboard
 * and view utilities, image scaling and Base64 encoding, content-URI copying, handler dispatch,
 * document-number and address formatting, temp files, a static map view, read-more text toggles,
 * connectivity checks, store links and QR codes. Most dialog methods pass their new dialog through
 * setNewModalDialog, which dismisses whatever dialog was held before, and every button or list
 * handler calls dismissAnyDialog before running its Runnable, so at most one tracked dialog is
 * open at a time. dismissAnyDialog, fireHandler and fireHandlers share the class lock. Temp files
 * marked for deletion wait in a static list until deleteTempFiles drains it.
 */
package br.com.nortenex.caemarcm.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.transition.TransitionManager;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.Imovel;
import br.com.nortenex.caemarcm.entities.MyHandler;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NortenexUtils {
    /**
     * Holds the one dialog that dismissAnyDialog closes. It is replaced through setNewModalDialog
     * and set back to null on dismissal. Being static, it outlives any single Activity and refers
     * to the last tracked dialog shown from any of them.
     */
    private static Dialog currentModalDialog;
    /**
     * One stateless listener instance, shared by every view passed to
     * registerKeyboardHiderOnFocusLost.
     */
    private static KeyBoardHiderOnFocusLost keyBoardHiderOnFocusLost=new KeyBoardHiderOnFocusLost();
    /**
     * Files queued by createTempFile and createTempFileInSubdir when deleteOnExit is true;
     * deleteTempFiles empties it.
     */
    private static ArrayList<File> filesToDelete=new ArrayList<File>();

    public static final void showInternetPermissionDeniedInfoDialog(Activity activity) {
        // The dialog methods return early when the Activity is finishing, because showing a window
        // for an Activity that is going away can throw.
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage(R.string.no_internet_permission_message).setPositiveButton("Ok",null);

        View customTitle = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1,null);
        TextView titulo = customTitle.findViewById(R.id.custom_dialog_title);
        titulo.setText(R.string.no_permission_title);

        b.setCustomTitle(customTitle);
        b.create().show();

        showInfoModalDialog(activity,R.string.no_permission_title,R.string.no_internet_permission_message);

    }

    /**
     * Builds the message by replacing every match of the placeholder string resource inside the
     * template with campo. replaceAll treats the placeholder as a regular expression and campo as
     * replacement text, so a '$' or '\' in campo is interpreted rather than copied literally.
     */
    public static final void showEmptyFieldNotPermitedInfoDialog(String campo, Activity activity) {
        showInfoModalDialog(activity,
                            activity.getString(R.string.empty_field_not_permited_title),
                            activity.getString(R.string.empty_field_not_permited).replaceAll(activity.getString(R.string.string_var_replaceble),campo));
    }

    /**
     * Same substitution as the single-field version, for a caller-built list of several field
     * names passed as one string.
     */
    public static final void showEmptyFieldsNotPermitedInfoDialog(String campos, Activity activity) {
        showInfoModalDialog(activity,
                activity.getString(R.string.empty_fields_not_permited_title),
                activity.getString(R.string.empty_fields_not_permited).replaceAll(activity.getString(R.string.string_var_replaceble),campos));
    }

    public static final void showServerOfflineInfoDialog(Activity activity) {
        showInfoModalDialog(activity, activity.getString(R.string.no_conection),
                            activity.getString(R.string.server_offline_message));
    }

    public static final void showNoDataReturnedInfoDialog(Activity activity) {
        showInfoModalDialog(activity, activity.getString(R.string.no_data_returned_title),
                            activity.getString(R.string.no_data_returned_message));
    }

    /**
     * Non-cancelable error dialog with the error icon made visible. The only way out is the OK
     * button, which closes it and clears currentModalDialog through dismissAnyDialog.
     */
    public static final void showErrorInfoDialog(Activity activity, String message) {
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        View view = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1, null);
        TextView titulo = view.findViewById(R.id.custom_dialog_title);
        titulo.setText(R.string.general_error_title);
        TextView mensagem = view.findViewById(R.id.custom_dialog_message);
        mensagem.setText(message);
        ImageView iconError = view.findViewById(R.id.custom_dialog_icon);
        iconError.setVisibility(View.VISIBLE);
        builder.setView(view);

        // Stored before the OK listener is attached and before show: any earlier tracked dialog is
        // dismissed first, and the listener's dismissAnyDialog then closes this one.
        setNewModalDialog(builder.create());

        Button okButton = view.findViewById(R.id.custom_dialog_ok_button);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
                NortenexUtils.dismissAnyDialog();
            }
        });

        currentModalDialog.show();
    }

    /**
     * Shows a loading indicator while a freshly created WebView loads url, then swaps the
     * indicator for the WebView area resized to height pixels. The dialog is cancelable and has a
     * single close button.
     */
    public static final void showWebViewInfoDialog(Activity activity, String title, String message, String url, int height){
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);

        View view = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1, null);
        TextView titulo = view.findViewById(R.id.custom_dialog_title);
        titulo.setText(title);

        TextView mensagem = view.findViewById(R.id.custom_dialog_message);

        // A null or empty message hides the text view rather than leaving an empty line in the
        // dialog.
        if(message!=null && !message.equals("")){
            mensagem.setText(message);
        }else{
            mensagem.setVisibility(View.GONE);
        }
        final ViewGroup layoutBuscando = view.findViewById(R.id.custom_dialog_loading);
        // Lets the loading area take its content height so the indicator is visible while the page
        // loads.
        layoutBuscando.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutBuscando.setVisibility(View.VISIBLE);

        WebView oldWV = view.findViewById(R.id.custom_dialog_webview);
        // Takes the place of the layout's own WebView, which is removed further down.
        // onCheckIsTextEditor returns true so the input method can attach to this view for text
        // fields inside the page.
        WebView webView = new WebView(activity){
            @Override
            public boolean onCheckIsTextEditor() {
                return true;
            }
        };

        webView.setWebViewClient(new WebViewClient() {
            // Counts loads still in progress; the WebView is revealed only when the count drops
            // back to zero.
            private int running = 0;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link followed inside the page adds one pending load. It is loaded in this
                // same WebView, and returning true tells the WebView the URL has already been
                // handled.
                running++;
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Makes the first load count as one even though it never passed through
                // shouldOverrideUrlLoading: 0 becomes 1, while a count already raised by a
                // followed link is left unchanged.
                running = Math.max(running, 1);
            }

            @Override
            public void onPageFinished(WebView loadedView, String url) {
                // Trace: the initial load starts, so running is 1; it finishes, running is 0, and
                // the page is revealed. With one followed link: override raises 1 to 2, the first
                // finish leaves 1, and the second finish reaches 0 and reveals. The lookups use
                // view, the inflated dialog layout captured from the enclosing method, not the
                // loadedView parameter.
                if(--running == 0) {
                    ViewGroup layoutRoot = view.findViewById(R.id.custom_dialog_root_layout);

                    // Animates the indicator disappearing and the WebView area growing from 1
                    // pixel to the requested height.
                    TransitionManager.beginDelayedTransition(layoutRoot);
                    layoutBuscando.setVisibility(View.GONE);
                    LinearLayout webViewLayout = view.findViewById(R.id.custom_dialog_webview_layout);
                    webViewLayout.getLayoutParams().height = height;
                    webView.setVisibility(View.VISIBLE);

                    layoutRoot.invalidate();
                }
            }

        });

        // Enables JavaScript, DOM storage and windows opened by script. Pages are fitted to the
        // width through the wide viewport and overview mode, and pinch zoom works with the
        // on-screen zoom buttons hidden.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        webView.loadUrl(url);
        LinearLayout layout = view.findViewById(R.id.custom_dialog_webview_layout);
        layout.removeView(oldWV);
        layout.addView(webView);

        // A height of 1 keeps the WebView laid out and loading while practically invisible, until
        // onPageFinished applies the final height.
        layout.getLayoutParams().height = 1;
        layout.setVisibility(View.VISIBLE);

        builder.setView(view);

        setNewModalDialog(builder.create());

        Button okButton = view.findViewById(R.id.custom_dialog_ok_button);
        // Only the OK button is shown, relabelled. The dialog is also cancelable, for example with
        // the back key; that path skips dismissAnyDialog, so currentModalDialog keeps the
        // reference until the next dismissAnyDialog or setNewModalDialog.
        okButton.setText("Fechar");
        okButton.setVisibility(View.VISIBLE);
        Button noButton = view.findViewById(R.id.custom_dialog_no_button);
        noButton.setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
                NortenexUtils.dismissAnyDialog();
            }
        });
        currentModalDialog.show();
    }

    /**
     * Loads url straight into the layout's own WebView, which is shown at once with no loading
     * indicator and no height change. Both buttons are hidden, so the dialog closes only by being
     * cancelled, and currentModalDialog keeps pointing at it until the next dismissAnyDialog or
     * setNewModalDialog.
     */
    public static final void showWebViewInfoDialog(Activity activity, String message, String url){
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);

        View view = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1, null);
        TextView titulo = view.findViewById(R.id.custom_dialog_title);
        titulo.setText(R.string.webview_dialog_title);

        TextView mensagem = view.findViewById(R.id.custom_dialog_message);

        if(message == null || message.equals("")){
            mensagem.setVisibility(View.GONE);
        }else{
            mensagem.setText(message);
        }

        WebView wv = view.findViewById(R.id.custom_dialog_webview);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setDomStorageEnabled(true);

        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.setScrollbarFadingEnabled(false);

        wv.loadUrl(url);
        LinearLayout layout = view.findViewById(R.id.custom_dialog_webview_layout);
        layout.setVisibility(View.VISIBLE);

        builder.setView(view);

        setNewModalDialog(builder.create());

        Button okButton = view.findViewById(R.id.custom_dialog_ok_button);
        okButton.setVisibility(View.GONE);
        Button noButton = view.findViewById(R.id.custom_dialog_no_button);
        noButton.setVisibility(View.GONE);
        noButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
                NortenexUtils.dismissAnyDialog();
            }
        });
        currentModalDialog.show();
    }

    /**
     * Same dialog as showErrorInfoDialog, but the OK button also runs toExecute.
     */
    public static final void showErrorInfoDialogAndExecute(Activity activity, String message, final Runnable toExecute) {
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        View view = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1, null);
        TextView titulo = view.findViewById(R.id.custom_dialog_title);
        titulo.setText(R.string.general_error_title);
        TextView mensagem = view.findViewById(R.id.custom_dialog_message);
        mensagem.setText(message);
        ImageView iconError = view.findViewById(R.id.custom_dialog_icon);
        iconError.setVisibility(View.VISIBLE);

        builder.setView(view);

        setNewModalDialog(builder.create());

        Button okButton = view.findViewById(R.id.custom_dialog_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAnyDialog must run before toExecute. If toExecute opens another tracked
                // dialog, that dialog becomes the current one and is not closed by this handler;
                // the reverse order would dismiss it right away.
                NortenexUtils.dismissAnyDialog();
                toExecute.run();
            }
        });

        currentModalDialog.show();
    }

    /**
     * Plain non-cancelable dialog with a title and message; OK only dismisses it.
     */
    public static final void showInfoModalDialog(Activity activity, String title, String message) {
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        View view = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1, null);
        TextView titulo = view.findViewById(R.id.custom_dialog_title);
        titulo.setText(title);
        TextView mensagem = view.findViewById(R.id.custom_dialog_message);
        mensagem.setText(message);

        builder.setView(view);

        setNewModalDialog(builder.create());

        Button okButton = view.findViewById(R.id.custom_dialog_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NortenexUtils.dismissAnyDialog();
            }
        });

        currentModalDialog.show();
    }

    /**
     * Like showInfoModalDialog, plus a Runnable that OK runs after dismissal, with the same
     * ordering as in showErrorInfoDialogAndExecute.
     */
    public static final void showInfoModalDialogAndExecute(Activity activity, String title, String message, final Runnable toExecute) {
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        View view = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1, null);
        TextView titulo = view.findViewById(R.id.custom_dialog_title);
        titulo.setText(title);
        TextView mensagem = view.findViewById(R.id.custom_dialog_message);
        mensagem.setText(message);

        builder.setView(view);

        setNewModalDialog(builder.create());

        Button okButton = view.findViewById(R.id.custom_dialog_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NortenexUtils.dismissAnyDialog();
                toExecute.run();
            }
        });

        currentModalDialog.show();
    }

    /**
     * Same as the overload above, with caller-supplied text on the OK button.
     */
    public static final void showInfoModalDialogAndExecute(Activity activity,
                                                           String title,
                                                           String message,
                                                           String buttonText, final Runnable toExecute) {
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        View view = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1, null);
        TextView titulo = view.findViewById(R.id.custom_dialog_title);
        titulo.setText(title);
        TextView mensagem = view.findViewById(R.id.custom_dialog_message);
        mensagem.setText(message);

        builder.setView(view);

        setNewModalDialog(builder.create());

        Button okButton = view.findViewById(R.id.custom_dialog_ok_button);
        okButton.setText(buttonText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NortenexUtils.dismissAnyDialog();
                toExecute.run();
            }
        });

        currentModalDialog.show();
    }

    /**
     * Takes Spanned title and message, so styled text keeps its spans when set on the TextViews.
     */
    public static final void showInfoModalDialogAndExecute(Activity activity,
                                                           Spanned title,
                                                           Spanned message,
                                                           final Runnable toExecute) {
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        View view = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1, null);
        TextView titulo = view.findViewById(R.id.custom_dialog_title);
        titulo.setText(title);
        TextView mensagem = view.findViewById(R.id.custom_dialog_message);
        mensagem.setText(message);

        builder.setView(view);

        setNewModalDialog(builder.create());

        Button okButton = view.findViewById(R.id.custom_dialog_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NortenexUtils.dismissAnyDialog();
                toExecute.run();
            }
        });

        currentModalDialog.show();
    }

    /**
     * Two-button variant: OK and No each dismiss the dialog and then run their own Runnable. Both
     * Runnables are invoked without a null check, so neither may be null.
     */
    public static final void showOkNoModalDialogAndExecute(Activity activity, String title, String message,
                                                  final Runnable toExecuteOnOk,
                                                  final Runnable toExecuteOnNo) {
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        View view = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1, null);
        TextView titulo = view.findViewById(R.id.custom_dialog_title);
        titulo.setText(title);
        TextView mensagem = view.findViewById(R.id.custom_dialog_message);
        mensagem.setText(message);

        builder.setView(view);

        setNewModalDialog(builder.create());

        Button okButton = view.findViewById(R.id.custom_dialog_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NortenexUtils.dismissAnyDialog();
                toExecuteOnOk.run();
            }
        });

        Button noButton = view.findViewById(R.id.custom_dialog_no_button);
        noButton.setVisibility(View.VISIBLE);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NortenexUtils.dismissAnyDialog();
                toExecuteOnNo.run();
            }
        });

        currentModalDialog.show();
    }

    /**
     * Lists the keys of itens; tapping one dismisses the dialog and runs the Runnable mapped to
     * that label. HashMap keys have no defined order, so the row order is unspecified. Labels are
     * unique by construction, because equal keys collapse into one map entry.
     */
    public static final void showListChooserModalDialogAndExecute(Activity activity,
                                                                  String title,
                                                                  String message,
                                                                  final HashMap<String,Runnable> itens,
                                                                  final Runnable toExecuteOnCancel) {
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        View view = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1, null);
        TextView titulo = view.findViewById(R.id.custom_dialog_title);
        titulo.setText(title);
        TextView mensagem = view.findViewById(R.id.custom_dialog_message);
        mensagem.setText(message);

        ViewGroup layoutList = view.findViewById(R.id.custom_dialog_list_layout);
        layoutList.setVisibility(View.VISIBLE);
        final ListView listView = view.findViewById(R.id.custom_dialog_list_view);
        // The labels are copied into an array once, so the rows reflect the map's keys at this
        // moment. The click handler, however, reads the live map.
        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<>(activity,
                                                             android.R.layout.simple_list_item_1,
                                                             android.R.id.text1,
                                                             itens.keySet().toArray(new String[itens.keySet().size()]));
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NortenexUtils.dismissAnyDialog();
                // Finds the Runnable by the tapped label, and runs it after dismissal for the same
                // reason as in the other dialogs.
                itens.get(((String)(listView.getItemAtPosition(position)))).run();
            }
        });

        Button okButton = view.findViewById(R.id.custom_dialog_ok_button);
        // OK is hidden, so the only exits are picking an item or the No button, which acts as
        // cancel and runs toExecuteOnCancel.
        okButton.setVisibility(View.GONE);

        Button noButton = view.findViewById(R.id.custom_dialog_no_button);
        noButton.setVisibility(View.VISIBLE);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NortenexUtils.dismissAnyDialog();
                toExecuteOnCancel.run();
            }
        });

        builder.setView(view);

        // Stored after the listeners are attached. That order is harmless because the listeners
        // read currentModalDialog only when clicked, and this happens before show.
        setNewModalDialog(builder.create());

        currentModalDialog.show();
    }

    /**
     * OK dismisses and then runs toExecuteOnOk; the second button only dismisses.
     */
    public static final void showOkCancelModalDialogAndExecute(Activity activity,
                                                              String title,
                                                              String message,
                                                              final Runnable toExecuteOnOk) {
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        View view = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1, null);
        TextView titulo = view.findViewById(R.id.custom_dialog_title);
        titulo.setText(title);
        TextView mensagem = view.findViewById(R.id.custom_dialog_message);
        mensagem.setText(message);

        builder.setView(view);

        setNewModalDialog(builder.create());

        Button okButton = view.findViewById(R.id.custom_dialog_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NortenexUtils.dismissAnyDialog();
                toExecuteOnOk.run();
            }
        });

        Button noButton = view.findViewById(R.id.custom_dialog_no_button);
        noButton.setVisibility(View.VISIBLE);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NortenexUtils.dismissAnyDialog();
            }
        });

        currentModalDialog.show();
    }

    /**
     * Same as the overload above, with caller-supplied text on the OK button.
     */
    public static final void showOkCancelModalDialogAndExecute(Activity activity,
                                                               String title,
                                                               String message,
                                                               String buttonText,
                                                               final Runnable toExecuteOnOk) {
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        View view = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1, null);
        TextView titulo = view.findViewById(R.id.custom_dialog_title);
        titulo.setText(title);
        TextView mensagem = view.findViewById(R.id.custom_dialog_message);
        mensagem.setText(message);

        builder.setView(view);

        setNewModalDialog(builder.create());

        Button okButton = view.findViewById(R.id.custom_dialog_ok_button);
        okButton.setText(buttonText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NortenexUtils.dismissAnyDialog();
                toExecuteOnOk.run();
            }
        });

        Button noButton = view.findViewById(R.id.custom_dialog_no_button);
        noButton.setVisibility(View.VISIBLE);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NortenexUtils.dismissAnyDialog();
            }
        });


        currentModalDialog.show();
    }

    /**
     * Takes string resource IDs and resolves them against the Activity. setCancelable after
     * setView has the same effect as in the other builders, since both are applied at create().
     */
    public static final void showInfoModalDialog(Activity activity, int title, int message) {
        if(activity.isFinishing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View view = activity.getLayoutInflater().inflate(R.layout.layout_custom_dialog_1, null);
        TextView titulo = view.findViewById(R.id.custom_dialog_title);
        titulo.setText(activity.getString(title));
        TextView mensagem = view.findViewById(R.id.custom_dialog_message);
        mensagem.setText(activity.getString(message));
        builder.setView(view);

        builder.setCancelable(false);

        setNewModalDialog(builder.create());

        Button okButton = view.findViewById(R.id.custom_dialog_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NortenexUtils.dismissAnyDialog();
            }
        });

        currentModalDialog.show();
    }

    /**
     * Passes an empty title, so only the querying-server text appears.
     */
    public static void showExecutingQueryOnServerIndeterminateProgessDialog(Activity activity) {
        showModalIndeterminateProgressDialog(activity,"",activity.getString(R.string.querying_server));
    }

    /**
     * ProgressDialog.show displays the dialog immediately. Storing it afterwards through
     * setNewModalDialog dismisses the previously tracked dialog and lets dismissAnyDialog close
     * this spinner later. It is not cancelable, so the caller has to call dismissAnyDialog or show
     * another tracked dialog to remove it.
     */
    public static void showModalIndeterminateProgressDialog(Activity activity, String title, String subtitle) {
        if(activity.isFinishing()){
            return;
        }

        Dialog indeterminateProgessDialog = ProgressDialog.show(activity,title, subtitle, true);
        indeterminateProgessDialog.setCancelable(false);

        setNewModalDialog(indeterminateProgessDialog);
    }

    public static void showCancelableIndeterminateProgressDialog(Activity activity,
                                                                 String title,
                                                                 String subtitle) {
        if(activity.isFinishing()){
            return;
        }

        // The back key cancels it but touches outside do not. On cancel, dismissAnyDialog clears
        // the static reference so it no longer points at a closed dialog.
        Dialog indeterminateProgessDialog = ProgressDialog.show(activity,title, subtitle, true);
        indeterminateProgessDialog.setCancelable(true);
        indeterminateProgessDialog.setCanceledOnTouchOutside(false);
        indeterminateProgessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                NortenexUtils.dismissAnyDialog();
            }
        });
        setNewModalDialog(indeterminateProgessDialog);
    }

    /**
     * Synchronized on NortenexUtils.class, the same lock used by fireHandler and fireHandlers.
     * Calling it with no current dialog does nothing.
     */
    public synchronized static void dismissAnyDialog() {
        // Setting the field to null after dismiss makes a repeated call a no-op, which lets
        // setNewModalDialog call this unconditionally.
        if(NortenexUtils.currentModalDialog!=null){
            NortenexUtils.currentModalDialog.dismiss();
            NortenexUtils.currentModalDialog = null;
        }
    }

    /**
     * Required order: the old dialog is dismissed first and only then is the new one stored. The
     * builders call show only after this returns.
     */
    private static void setNewModalDialog(Dialog newModalDialog) {
        dismissAnyDialog();
        NortenexUtils.currentModalDialog = newModalDialog;
    }

    /**
     * Focus is requested first so the input method has a focused view to attach to. SHOW_FORCED
     * keeps the keyboard open until it is hidden explicitly.
     */
    public static final void grabFocusAndShowKeyboard(EditText textField, Context context) {
        textField.requestFocus();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(textField, InputMethodManager.SHOW_FORCED);
    }

    /**
     * focusedView only supplies the window token; the keyboard attached to that window is hidden
     * whichever view in it holds focus.
     */
    public static final void hideKeyboard(View focusedView, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    /**
     * A view holds a single OnFocusChangeListener, so this replaces any focus listener the view
     * already had.
     */
    public static final void registerKeyboardHiderOnFocusLost(View editText) {
        editText.setOnFocusChangeListener(keyBoardHiderOnFocusLost);
    }

   /**
    * Returns the first direct child that is an ImageButton, in child order, or null when there is
    * none.
    */
   public static final ImageButton getNavButtonView(Toolbar toolbar) {
        for(int i=0; i<toolbar.getChildCount();i++){
            if(toolbar.getChildAt(i) instanceof ImageButton){
                return (ImageButton)(toolbar.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, reads only the dimensions into
     * options without allocating pixels; the second decodes using the sample size computed from
     * them. RGB_565 uses 2 bytes per pixel and has no alpha channel.
     */
    public static final Bitmap decodeBitmapFromBase64String(String string, int reqWidth, int reqHeight) {
        byte[] bytes = Base64.decode(string, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions at or above the request.
     * Example: a 4000x3000 image with a request of 800x600 has halves 2000x1500. 1 goes to 2 (2000
     * ≥ 800, 1500 ≥ 600), 2 goes to 4 (1000 ≥ 800, 750 ≥ 600), and at 4 the check 500 ≥ 800 fails.
     * The result is 4, decoding at 1000x750. A request of 10 or less in either dimension returns
     * 1, with no sampling.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if(reqWidth>10 && reqHeight>10) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // An image already within the requested size keeps a sample size of 1.
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        }
        return 1;
    }
    /**
     * Loads the full image, scales it to fit inside lfwidth x lfheight with its aspect ratio kept,
     * and applies EXIF rotation. Example: 4000x3000 into 800x800 gives scales 0.2 and about 0.267;
     * the minimum, 0.2, yields 800x600. A smaller image is enlarged the same way, so 400x300 into
     * 800x800 also becomes 800x600.
     */
    public static Bitmap treatBitMap(File arquivo, float lfwidth, float lfheight){
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(arquivo.getAbsolutePath());
            float lfScaleWidth = lfwidth / bitmap.getWidth();
            float lfScaleHeight = lfheight / bitmap.getHeight();
            float lfScale = Math.min(lfScaleWidth, lfScaleHeight);

            ExifInterface exif = new ExifInterface(arquivo.getAbsolutePath());
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix lobjMatrix = new Matrix();
            lobjMatrix.postScale(lfScale, lfScale);

            // Only ORIENTATION_ROTATE_90 turns the image; every other orientation value falls to
            // default and keeps the pixels as stored. The rotation is applied after scaling, so
            // the 800x600 example comes out as 600x800.
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    lobjMatrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }

            // The filter flag smooths the scaled pixels. An IOException while reading EXIF
            // produces null.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), lobjMatrix, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Same steps as the File version. Pixels come through MediaStore from the content resolver,
     * and EXIF is read from a separate stream opened on the same uri.
     */
    public static Bitmap treatBitMap(Context context, Uri arquivo, float lfwidth, float lfheight){
        Bitmap bitmap;

        try {
            // Gets the original image
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), arquivo);

            // Get width & height after scaling
            float lfScaleWidth = lfwidth / bitmap.getWidth();
            float lfScaleHeight = lfheight / bitmap.getHeight();
            float lfScale = Math.min(lfScaleWidth, lfScaleHeight);

            // Gets the EXIF information to retrieve original orientation
            InputStream exifStream = context.getContentResolver().openInputStream(arquivo);
            ExifInterface exif;
            try {
                exif = new ExifInterface(exifStream);
            } finally {
                // Closed in finally, so the stream is released even when ExifInterface fails to
                // parse it.
                exifStream.close();
            }
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Gets the original matrix
            Matrix lobjMatrix = new Matrix();

            // Sets the new matrix proportions
            lobjMatrix.postScale(lfScale, lfScale);

            // Sets the correct orientation to matrix
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    lobjMatrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), lobjMatrix, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Accepts only a File or a Uri. Any other type, including null, returns null, as does an image
     * that cannot be read.
     */
    public static String treatBitMapReturnBase64String(Context context, Object arquivo, float lfwidth, float lfheight){
        Bitmap bm;
        if(arquivo instanceof File){
            bm=treatBitMap((File)arquivo,lfwidth,lfheight);
        }else if(arquivo instanceof Uri){
            bm=treatBitMap(context,(Uri)arquivo,lfwidth,lfheight);
        }else{
            return null;
        }
        if(bm==null){
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100. NO_WRAP keeps the Base64 output on a single line with no newline
        // characters.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b,Base64.NO_WRAP);
    }

    // copies the content of a content uri into the given file
    // the function returns that file, which you have to delete when it is no longer needed
    public static File copyContentUriToFile (Context context, Uri uri, File targetFile) {
        InputStream inputStream;
        // Virtual documents are opened as a typed stream in a MIME type the provider offers;
        // ordinary URIs are opened directly. Either failure returns null before targetFile is
        // written.
        if(isVirtualFile(context,uri)){
            try{
                inputStream = getInputStreamForVirtualFile(context,uri,context.getContentResolver().getType(uri));
            }catch (IOException e){
                e.printStackTrace();
                return null;
            }
        }else {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(inputStream);
            bos = new BufferedOutputStream(new FileOutputStream(targetFile));
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            // The finally block still runs after this return value is chosen, closing both streams
            // and flushing the buffered output into targetFile before the caller receives it.
            return targetFile;
        } catch (IOException e) {
            // A failure mid-copy returns null but leaves any bytes already written in targetFile;
            // the caller owns that file and its deletion.
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false below KitKat and for URIs that are not document URIs. Otherwise it queries the
     * document's flags column; a cursor with no rows leaves flags at 0, so the result is false.
     */
    public static boolean isVirtualFile(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!DocumentsContract.isDocumentUri(context, uri)) {
                return false;
            }

            Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[] { DocumentsContract.Document.COLUMN_FLAGS },
                    null, null, null);

            int flags = 0;
            if (cursor.moveToFirst()) {
                flags = cursor.getInt(0);
            }
            cursor.close();

            return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
        } else {
            return false;
        }
    }

    /**
     * Asks the resolver which MIME types matching mimeTypeFilter the uri can be opened as, and
     * opens the first one. No match throws FileNotFoundException, which copyContentUriToFile
     * catches as an IOException and turns into null.
     */
    public static InputStream getInputStreamForVirtualFile(Context context, Uri uri, String mimeTypeFilter) throws IOException {
        ContentResolver resolver = context.getContentResolver();

        String[] openableMimeTypes = resolver.getStreamTypes(uri, mimeTypeFilter);

        if (openableMimeTypes == null ||
                openableMimeTypes.length < 1) {
            throw new FileNotFoundException();
        }

        return resolver
                .openTypedAssetFileDescriptor(uri, openableMimeTypes[0], null)
                .createInputStream();
    }

    /**
     * Holds the class lock, the same one dismissAnyDialog uses. The message is obtained from the
     * handler with what and the Bundle, then dispatched directly instead of being posted. A
     * handler that is not keep-alive then has everything still pending on it removed. A null
     * handler does nothing.
     */
    public synchronized static void fireHandler(MyHandler handler, int what, Bundle b){
        if(handler!=null) {
            final Message msg=handler.obtainMessage(what);
            msg.setData(b);
            handler.dispatchMessage(msg);
            if(!handler.isKeepAlive()){
                handler.removeCallbacksAndMessages(null);
            }
        }
    }
    public synchronized static void fireHandlers(ArrayList<MyHandler> handlers, int what, Bundle b){
        // Handlers to drop are collected and removed after the loop, because removing from an
        // ArrayList inside its own for-each loop throws ConcurrentModificationException.
        ArrayList<MyHandler> handlersRemovidos = new ArrayList<>();
        for(MyHandler handler:handlers){
            if(handler!=null) {
                final Message msg=handler.obtainMessage(what);

                // Each message gets the same Bundle object, so every handler receives one shared
                // Bundle.
                msg.setData(b);
                handler.dispatchMessage(msg);
                if(!handler.isKeepAlive()){
                    handlersRemovidos.add(handler);
                    handler.removeCallbacksAndMessages(null);
                }
            }
        }
        // If every entry was dropped, the list is cleared; otherwise only the dropped handlers are
        // removed. Null entries are skipped and never counted. Example: with 3 entries, one of
        // them null and two not keep-alive, 2 differs from 3, so removeAll runs and the null entry
        // stays.
        if(handlersRemovidos.size()==handlers.size()){
            handlers.clear();
        }else if(handlersRemovidos.size()>0){
            handlers.removeAll(handlersRemovidos);
        }
    }

    /**
     * Left-pads cpf with spaces to the width in the cpf length integer resource, then turns every
     * space, including any inside cpf, into '0'. It inserts '.' before positions 3 and 6 and '-'
     * before position 9. With a width of 11, "123" pads to "00000000123" and becomes
     * "000.000.001-23". Input longer than the width is not cut; the extra characters follow
     * without separators.
     */
    public static String maskToCPF(String cpf, Context context) {
        String padded = String.format("%1$" + context.getResources().getInteger(R.integer.cpf_lenght) + "s", cpf)
                .replace(" ", "0");
        String cpfMascarado = "";
        for (int i = 0; i < padded.length(); i++) {
            if (i == 3) {
                cpfMascarado += "." + padded.charAt(i);
            } else if (i == 6) {
                cpfMascarado += "." + padded.charAt(i);
            } else if (i == 9) {
                cpfMascarado += "-" + padded.charAt(i);
            } else {
                cpfMascarado += padded.charAt(i);
            }
        }
        return cpfMascarado;
    }


    /**
     * Same padding using the CNPJ length resource, then '.' before positions 2 and 5, '/' before 8
     * and '-' before 12. With a width of 14, "12345678000195" becomes "12.345.678/0001-95".
     */
    public static String maskToCNPJ(String cnpj, Context context) {
        String padded = String.format("%1$" + context.getResources().getInteger(R.integer.cnpj_lenght) + "s", cnpj)
                .replace(" ", "0");
        String cnpjMascarado = "";
        for (int i = 0; i < padded.length(); i++) {
            if (i == 2) {
                cnpjMascarado += "." + padded.charAt(i);
            } else if (i == 5) {
                cnpjMascarado += "." + padded.charAt(i);
            } else if (i == 8) {
                cnpjMascarado += "/" + padded.charAt(i);
            } else if (i == 12) {
                cnpjMascarado += "-" + padded.charAt(i);
            } else {
                cnpjMascarado += padded.charAt(i);
            }
        }
        return cnpjMascarado;
    }

    /**
     * Produces "tipo - nome, [complemento, ]numero, bairro - municipio". The complemento part
     * appears only when it is non-null and not blank after trimming.
     */
    public static String extractEnderecoFromImovel(Imovel imovel) {
        String endereco = imovel.getTipoLogradouro() + " - " + imovel.getNomeLogradouro() + ", ";
        if(imovel.getComplemento() != null && !imovel.getComplemento().trim().equals("")){
            endereco = endereco + imovel.getComplemento() + ", ";
        }
        return endereco + imovel.getNumero() + ", " + imovel.getBairro() + " - " + imovel.getMunicipio();
    }

    /**
     * Builds a second address form in another order: "nome, [complemento, ]bairro, numero -
     * municipio" followed by a fixed state suffix. Complemento is included only when it is
     * non-empty and contains "QD" in any letter case.
     */
    public static String extractEnderecoFromImovelToMap(Imovel imovel) {
        String endereco = imovel.getNomeLogradouro() + ", ";
        endereco += !imovel.getComplemento().equals("") && imovel.getComplemento().toUpperCase().contains("QD") ? imovel.getComplemento() + ", " : "";
        endereco += imovel.getBairro() + ", ";
        endereco += imovel.getNumero() + " - ";
        endereco += imovel.getMunicipio() + "/MARANH\u00C3O";
        return endereco;
    }

    /**
     * Zero-pads each number to fixed widths in the pattern 3-3-3-4-5.3. Example: gerencia 1,
     * localidade 2, setor 3, quadra 45, sequencia 678 and subLote 0 give
     * "001-002-003-0045-00678.000". Values wider than their pattern are printed in full, not
     * truncated.
     */
    public static String extractIncricaoFromImovel(Imovel imovel) {
        DecimalFormat df3 = new DecimalFormat("000");
        DecimalFormat df4 = new DecimalFormat("0000");
        DecimalFormat df5 = new DecimalFormat("00000");
        return df3.format(imovel.getGerencia()) + "-" +
                df3.format(imovel.getLocalidade()) + "-" +
                df3.format(imovel.getSetor_comercial()) + "-" +
                df4.format(imovel.getQuadra()) + "-" +
                df5.format(imovel.getSequencia()) + "." +
                df3.format(imovel.getSubLote());
    }

    /**
     * Replaces the current primary clip with a plain-text clip carrying label.
     */
    public static void copyToClipBoard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Creates an empty, uniquely named file in the app's external Downloads directory. If
     * getExternalFilesDir returns null, File.createTempFile falls back to the default temporary
     * directory. With deleteOnExit true, the file is also queued for deleteTempFiles.
     */
    public final static File createTempFile(Context context, String prefix, String sufix, boolean deleteOnExit) throws IOException {

        final File f = File.createTempFile(prefix, sufix, context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
        f.createNewFile();
        if(deleteOnExit){
            filesToDelete.add(f);
        }
        return f;
    }

    public final static void grantUriPermissionsForFileShare(Context context, Intent intent, Uri uri) {

        // To share the file, every app able to handle the intent gets read and write access to the uri
        final List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Same as createTempFile, but inside subdir under the internal files directory. The
     * subdirectory must already exist; otherwise File.createTempFile throws IOException.
     */
    public final static File createTempFileInSubdir(Context context, String prefix, String sufix, boolean deleteOnExit, String subdir) throws IOException {
       final File f = File.createTempFile(prefix, sufix, new File(context.getFilesDir(),subdir));
        f.createNewFile();
        if(deleteOnExit){
            filesToDelete.add(f);
        }
        return f;
    }

    /**
     * Drains the queue from the front. A file that cannot be deleted now is handed to
     * File.deleteOnExit and not kept in the list, so the list is always empty afterwards.
     */
    public final static void deleteTempFiles() {
        while(!filesToDelete.isEmpty()){
            File f=filesToDelete.remove(0);
            if(!f.delete()){
                f.deleteOnExit();
            }
        }
    }

    /**
     * Unchecks every item and recurses into each submenu, depth first, so checked items at any
     * nesting level are cleared.
     */
    public final static void unselectMenuChain(Menu menu){
        for(int i=0; i<menu.size();i++){
            MenuItem item = menu.getItem(i);
            item.setChecked(false);
            if(item.hasSubMenu()){
                NortenexUtils.unselectMenuChain(item.getSubMenu());
            }
        }
    }

    /**
     * Drives the MapView lifecycle by hand: onCreate with an empty Bundle (no saved state), then
     * onResume once the map is ready. All gestures are disabled. After the map finishes loading,
     * the camera animates to coords at zoom 15 over 1000 ms and each marker is added. Calling with
     * no markers passes an empty array, which adds nothing.
     */
    public static void initNonInteractiveMapViewWithCoordsWithMarker(final MapView mapView, final LatLng coords, final MarkerOptions... markers){
        mapView.onCreate(new Bundle());
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(final GoogleMap map) {
                mapView.onResume();
                map.getUiSettings().setAllGesturesEnabled(false);
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback(){
                    @Override
                    public void onMapLoaded() {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(coords,15),1000,null);
                        // The null check covers an explicit null array passed in place of the
                        // varargs.
                        if(markers!=null && markers.length>0){
                            for(int i=0;i<markers.length;i++){
                                map.addMarker(markers[i]);
                            }
                        }
                    }
                });
            }

        });
    }

    /**
     * Shows the first 270 characters followed by "... read more" (13 characters). The span covers
     * the last 10 of them, " read more", so the dots are not clickable. Tapping swaps in the full
     * text through addReadLess. text must have at least 270 characters, since substring throws
     * otherwise.
     */
    public static void addReadMore(final Context context, final String text, final TextView textView) {
        SpannableString ss = new SpannableString(text.substring(0, 270) + "... read more");

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                addReadLess(context, text, textView);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The link is drawn without an underline, in the primary color. The theme-aware
                // getColor is used from Android M on, and the single-argument form before that.
                ds.setUnderlineText(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ds.setColor(context.getResources().getColor(R.color.colorPrimary, context.getTheme()));
                } else {
                    //noinspection deprecation
                    ds.setColor(context.getResources().getColor(R.color.colorPrimary));
                }
            }
        };
        ss.setSpan(clickableSpan, ss.length() - 10, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it, the span
        // would not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Appends " read less", exactly 10 characters, to the full text and makes that suffix
     * clickable to switch back to the truncated form. This span keeps the default underline,
     * unlike the one in addReadMore.
     */
    private static void addReadLess(final Context context, final String text, final TextView textView) {
        SpannableString ss = new SpannableString(text + " read less");

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                addReadMore(context, text, textView);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ds.setColor(context.getResources().getColor(R.color.colorPrimary, context.getTheme()));
                } else {
                    //noinspection deprecation
                    ds.setColor(context.getResources().getColor(R.color.colorPrimary));
                }
            }
        };
        ss.setSpan(clickableSpan, ss.length() - 10, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Adds a real request on top of isNetworkAvailable: an HTTP GET that must answer status 204
     * with a zero-length body. It blocks on the network, so it must be called off the main thread.
     * Only a 5-second connect timeout is set. Any IOException, any other status or any body
     * produces false.
     */
    public static boolean hasActiveInternetConnection(Context context) {
        if (isNetworkAvailable(context)) {
            try {
                HttpURLConnection urlc = (HttpURLConnection) (new URL("http://clients3.google.com/generate_204").openConnection());
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(5*1000);
                urlc.connect();
                return (urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT && urlc.getContentLength() == 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Hides the soft keyboard from the view's window as soon as the view loses focus; gaining
     * focus does nothing.
     */
    private static class KeyBoardHiderOnFocusLost implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(!hasFocus) {
                NortenexUtils.hideKeyboard(v, v.getContext());
            }
        }

    }

    /**
     * Only checks that some network is active, not that it reaches the internet;
     * hasActiveInternetConnection adds that check.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo() != null;
    }

    public static void openAppRating(Context context) {
        String appId = context.getPackageName();
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
        // Becomes true only when the store app resolved the intent and was started; otherwise the
        // web-page fallback below runs.
        boolean marketFound = false;

        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp: otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // make sure it does NOT open in the stack of your activity
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // task reparenting if needed
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // if the Google Play was already open in a search result
                //  this make sure it still go to the app page you requested
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                marketFound = true;
                break;

            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
            context.startActivity(webIntent);
        }
    }

    /**
     * Sends a plain-text share with a fixed subject and a body linking to this app's store page,
     * offered through the system chooser.
     */
    public static void shareApp(Context context) {
        final String appLinkTemplate = "https://play.google.com/store/apps/details?id=";
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        String subject = "CAEMA Mobile";
        String body = "Estou te recomendando este aplicativo da CAEMA:\n" + appLinkTemplate + context.getPackageName();

        it.putExtra(Intent.EXTRA_SUBJECT, subject);
        it.putExtra(Intent.EXTRA_TEXT, body);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(it, "Enviar..."));
    }

    /**
     * Replaces each listed accented vowel with its base letter, lower and upper case handled
     * separately, plus the cedilla and tilde-n pairs. Any character not listed passes through
     * unchanged. Example: "Ação" becomes "Acao".
     */
    public static String convertToASCII2(String string){
        string = string.replaceAll("[\u00E3\u00E2\u00E0\u00E1\u00E4]", "a");
        string = string.replaceAll("[\u00EA\u00E8\u00E9\u00EB]", "e");
        string = string.replaceAll("[\u00EE\u00EC\u00ED\u00EF]", "i");
        string = string.replaceAll("[\u00F5\u00F4\u00F2\u00F3\u00F6]", "o");
        string = string.replaceAll("[\u00FB\u00FA\u00F9\u00FC]", "u");
        string = string.replaceAll("[\u00C3\u00C2\u00C0\u00C1\u00C4]", "A");
        string = string.replaceAll("[\u00CA\u00C8\u00C9\u00CB]", "E");
        string = string.replaceAll("[\u00CE\u00CC\u00CD\u00CF]", "I");
        string = string.replaceAll("[\u00D5\u00D4\u00D2\u00D3\u00D6]", "O");
        string = string.replaceAll("[\u00DB\u00D9\u00DA\u00DC]", "U");
        string = string.replace('\u00E7', 'c');
        string = string.replace('\u00C7', 'C');
        string = string.replace('\u00F1', 'n');
        string = string.replace('\u00D1', 'N');
        return string;
    }

    /**
     * The order matters: spaces become '_' before accents are folded, and only then is every
     * character outside letters, digits and the symbols in the class replaced by '~'. Example:
     * "São João!" becomes "São_João!", then "Sao_Joao!", then "Sao_Joao~". null input returns
     * null, and an empty result also returns null.
     */
    public static String toFirebaseString(String string) {
        if (string == null) {
            return null;
        }
        //replace spaces with "_"
        string = string.replaceAll(" ", "_");
        //purify non-letters
        string = NortenexUtils.convertToASCII2(string);
        //replace all non url allowed chars with ~
        string = string.replaceAll("[^a-zA-Z0-9-_.~%]", "~");

        return string.equals("") ? null : string;
    }

    /**
     * Searches top-level items only and returns the index of the first item with itemId, or -1.
     */
    public static int getMenuItemPositionById(Menu menu, int itemId) {
        for(int i=0; i< menu.size(); i++) {
            if (menu.getItem(i).getItemId() == itemId) {
                return (i);
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first direct child whose id equals viewId, or -1. Deeper
     * descendants are not searched.
     */
    public static int getChildPositionInView(ViewGroup parentView, int viewId) {
        for (int i = 0; i < parentView.getChildCount(); i++) {
            if(parentView.getChildAt(i).getId()==viewId) {
                return(i);
            }
        }
        return -1;
    }

    /**
     * Calls Spinner's own onDetachedFromWindow through reflection, bypassing access checks, so its
     * detach handling, which closes an open popup, runs on a spinner that stays attached. Any
     * reflective failure is caught and printed, and the call then has no effect. A null spinner
     * returns at once.
     */
    public static void hideSpinnerDropDown(Spinner spinner) {
        if (spinner == null) {
            return;
        }
        try {
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the view and all its ancestors are visible (isShown) and its on-screen
     * rectangle overlaps the display size reported by the system Resources.
     */
    public static boolean isVisible(final View view) {
        if (view == null) {
            return false;
        }
        if (!view.isShown()) {
            return false;
        }
        final Rect actualPosition = new Rect();
        view.getGlobalVisibleRect(actualPosition);
        final Rect screen = new Rect(0, 0,
                Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().heightPixels);
        // intersect also shrinks actualPosition to the overlap, but only its boolean result is
        // used.
        return actualPosition.intersect(screen);
    }

    // generates a QR Code bitmap, color1 for set modules and color2 for the background
    public static Bitmap generateQRCodeFromString(String barcodeText,
                                                  int width,
                                                  int height,
                                                  int color1,
                                                  int color2)
            throws WriterException {
        // encode throws WriterException when the text cannot be encoded; otherwise the matrix is
        // painted pixel by pixel.
        QRCodeWriter codeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = codeWriter.encode(barcodeText, BarcodeFormat.QR_CODE, width, height);
        return bitMatrixToBitmap(bitMatrix,width,height,color1,color2);
    }

    /**
     * Paints each (x, y) with color1 where the matrix bit is set and color2 elsewhere, over width
     * × height pixels read from the matrix's top-left corner. RGB_565 has no alpha channel, so any
     * transparency in the colors is lost. There is one setPixel call per pixel, so 512 × 512 means
     * 262,144 calls.
     */
    public static Bitmap bitMatrixToBitmap(BitMatrix bitMatrix,
                                             int width,
                                             int height,
                                             int color1,
                                             int color2) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int color = bitMatrix.get(x, y) ? color1 : color2;
                bmp.setPixel(x, y, color);
            }
        }
        return bmp;
    }
}
