/*
 * Shows a splash screen and, when the beta flag resource is set, checks a server for a newer
 * version before the app opens. A non-beta build just waits three seconds and opens MainActivity.
 * In a beta build, onCreate starts the version-name loader. onLoadFinished compares that name with
 * the build's version_name and either opens MainActivity after two seconds or starts the APK
 * loader, whose file is handed to the system installer. Failed or empty loads retry on a countdown
 * Timer, with currentConnectionTry counting failures across both phases, and the activity finishes
 * after too many failures.
 */
package br.com.nortenex.caemarcm.controllers;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;

import br.com.nortenex.caemarcm.MainActivity;
import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.BetaVersion;
import br.com.nortenex.caemarcm.loaders.APKVersionGetterLoader;
import br.com.nortenex.caemarcm.loaders.LastVersionNameGetter;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses the raw LoaderCallbacks of the framework LoaderManager, so loader results arrive as Object
 * and onLoadFinished casts them according to the loader id.
 */
public class SplashScreenController extends AppCompatActivity implements LoaderManager.LoaderCallbacks{


    private ImageView splashImvCaema;
    private TextView splashScreenTxvLoadStatus;
    private RelativeLayout splashScreenRlyRootLayout;

    /**
     * Reassigned for every countdown or delay; when a retry countdown ends, its task cancels
     * whichever Timer this field holds at that moment.
     */
    private Timer timer;
    /**
     * Number of failed loads allowed before giving up. The counter is raised before this check, so
     * with 5 a phase gets at most five attempts: the first load plus four retries.
     */
    private int MAX_TENTATIVAS_CONEXAO = 5;
    /**
     * Milliseconds to wait before a retry; divided by 1000 it gives the countdown length, 5
     * seconds.
     */
    private int PERIOD_TENTATIVA = 5000;
    /**
     * Tick of the countdown Timer, one second, which is why PERIOD_TENTATIVA/1000 ticks make up
     * the wait.
     */
    private int UPDATE_MESSAGE_PERIOD = 1 * 1000;
    private int currentConnectionTry = 0;
    /**
     * Countdown ticks already shown for the current retry; reset to 0 before each new countdown.
     */
    private int updateMessageTimes;

    /**
     * Both loader ids come from integer resources and are set only in the beta branch of onCreate;
     * in a non-beta build they stay 0 and no loader is started.
     */
    private int LAST_VERSION_NAME_LOADER_ID;
    private int LAST_VERSION_LOADER_ID;


    static {
        // Lets AppCompat inflate vector drawables referenced from resources on platforms without
        // native vector support; runs once when the class loads, before any layout is set.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_splash_screen);

        splashImvCaema = findViewById(R.id.simular_faura_imv_hidrometro);
        splashScreenTxvLoadStatus = findViewById(R.id.splash_screen_txv_load_status);
        splashScreenRlyRootLayout = findViewById(R.id.splash_screen_rly_root_layout);

        // A beta build looks for updates first; any other build skips all network work.
        if (getResources().getBoolean(R.bool.isbetaversion)){
            LAST_VERSION_NAME_LOADER_ID = getResources().getInteger(R.integer.LAST_VERSION_NAME_LOADER_ID);
            LAST_VERSION_LOADER_ID = getResources().getInteger(R.integer.LAST_VERSION_LOADER_ID);
            splashScreenTxvLoadStatus.setText("Verificando versão...");
            getLastVersionName();
        } else {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    executeMainActivity();
                }
            }, 3000);
        }

    }

    /**
     * Finishing the splash removes it from the back stack, so Back from MainActivity does not
     * return to it.
     */
    private void executeMainActivity(){
        Intent intent = new Intent(SplashScreenController.this, MainActivity.class);
        finish();
        startActivity(intent);
    }



    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == LAST_VERSION_NAME_LOADER_ID){
            return new LastVersionNameGetter(this);
        } else if (id == LAST_VERSION_LOADER_ID){
            File file = getUpdateFilePath(true);
            return new APKVersionGetterLoader(this, file);
        }else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Version-name phase. A null result or a status other than WHAT_OPERATION_OK goes to the
        // retry branch further down; a blank string goes to an identical retry branch.
        if (loader.getId() == LAST_VERSION_NAME_LOADER_ID){
            if (data != null && ((LastVersionNameGetter) loader).getStatus() == ResourceManagerStatusTypes.WHAT_OPERATION_OK){
                String result = (String) data;
                if (!result.trim().equals("")){
                    // Compares both dotted versions segment by segment as numbers. Only the
                    // leading digits of each segment are kept, and a missing or digit-less segment
                    // counts as 0; the loop stops at the first unequal segment. Example: server
                    // "1.10.2" against build "1.9" gives 1 vs 1 = 0, then 10 vs 9 = 1, so newer is
                    // 1 and the update is downloaded. Server "1.2" against build "1.2.0" ends at 0
                    // and counts as up to date.
                    String[] dbVersion = result.trim().split("\\.");
                    String[] buildVersion = getString(R.string.version_name).trim().split("\\.");
                    int newer = 0;
                    for (int i = 0; newer == 0 && i < Math.max(dbVersion.length, buildVersion.length); i++) {
                        String db = i < dbVersion.length ? dbVersion[i].replaceAll("\\D.*", "") : "";
                        String build = i < buildVersion.length ? buildVersion[i].replaceAll("\\D.*", "") : "";
                        newer = Long.compare(db.isEmpty() ? 0 : Long.parseLong(db), build.isEmpty() ? 0 : Long.parseLong(build));
                    }
                    // An equal or older server version means no update, so the app continues after
                    // two seconds.
                    if (newer <= 0){
                        splashScreenTxvLoadStatus.setText("Última versão instalada");
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                executeMainActivity();
                            }
                        }, 2000);
                    } else {
                        // Resets the counter so the download phase gets its own full set of
                        // attempts.
                        currentConnectionTry = 0;
                        splashScreenTxvLoadStatus.setText("Baixando última versão");
                        getLastVersionBin();
                    }
                } else {
                    // A blank version name counts as a failed attempt.
                    currentConnectionTry ++;
                    if (currentConnectionTry < MAX_TENTATIVAS_CONEXAO){
                        updateMessageTimes = 0;
                        timer = new Timer();
                        // The countdown fires at once and then every second. Ticks with
                        // updateMessageTimes 0 to 4 show 5, 4, 3, 2 and 1 seconds; the next tick
                        // (value 5) cancels this Timer and repeats the request. Text and loader
                        // calls go through runOnUiThread because a TimerTask runs on the Timer's
                        // own thread.
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (updateMessageTimes >= PERIOD_TENTATIVA/1000) {
                                    timer.cancel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            splashScreenTxvLoadStatus.setText("Verificando versão...");
                                            getLastVersionName();
                                        }
                                    });
                                } else {
                                    final int segundos = (PERIOD_TENTATIVA/1000) - updateMessageTimes;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            splashScreenTxvLoadStatus.setText("Servidor inacessível, tentando reconectar em " + segundos + " segundos...");
                                        }
                                    });
                                    updateMessageTimes ++;
                                }
                            }
                        }, 0, UPDATE_MESSAGE_PERIOD);
                    } else {
                        // All attempts are used up: a final message is shown and the splash closes
                        // after five seconds without opening MainActivity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                splashScreenTxvLoadStatus.setText("Servidor inacessível, tente novamente mais tarde.");
                            }
                        });
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 5000);
                    }
                }
            } else {
                // Null data or a failed loader status uses the same retry and give-up logic as the
                // blank-name case above.
                currentConnectionTry ++;
                if (currentConnectionTry < MAX_TENTATIVAS_CONEXAO){
                    updateMessageTimes = 0;
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            if (updateMessageTimes >= PERIOD_TENTATIVA/1000) {
                                timer.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        splashScreenTxvLoadStatus.setText("Verificando versão...");
                                        getLastVersionName();
                                    }
                                });
                            } else {
                                final int segundos = (PERIOD_TENTATIVA/1000) - updateMessageTimes;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        splashScreenTxvLoadStatus.setText("Servidor inacessível, tentando reconectar em " + segundos + " segundos...");
                                    }
                                });
                                updateMessageTimes ++;
                            }
                        }
                    }, 0, UPDATE_MESSAGE_PERIOD);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            splashScreenTxvLoadStatus.setText("Servidor inacessível, tente novamente mais tarde.");
                        }
                    });
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 5000);
                }
            }
        } else if (loader.getId() == LAST_VERSION_LOADER_ID){
            // Download phase. The loader's result is a map whose first key is the BetaVersion and
            // whose value is the saved APK file.
            if (data != null && ((APKVersionGetterLoader) loader).getStatus() == ResourceManagerStatusTypes.WHAT_OPERATION_OK){
                HashMap result = (HashMap) data;
                BetaVersion betaVersion = (BetaVersion) result.keySet().toArray()[0];
                File file = (File) result.get(betaVersion);

                if (file.exists()) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        Uri fileUri = FileProvider.getUriForFile(this, "br.com.nortenex.caemarcm.provider", file);
                        install.setData(fileUri);
                        install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The splash finishes before the installer starts, so this path never
                        // reaches MainActivity.
                        finish();startActivity(install);
                    } else {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        Uri fileUri = Uri.fromFile(file);
                        install.setDataAndType(fileUri, "application/vnd.android.package-archive");
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        finish();startActivity(install);
                    }
                } else {
                    // The file is missing despite a reported success; the message stays on screen
                    // and no retry or navigation follows.
                    splashScreenTxvLoadStatus.setText("Impossível salvar atualização.");
                }
            } else {
                // A failed download retries the APK loader with the same countdown. It continues
                // the counter that was reset when the download phase began.
                currentConnectionTry ++;
                if (currentConnectionTry < MAX_TENTATIVAS_CONEXAO){
                    updateMessageTimes = 0;
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            if (updateMessageTimes >= PERIOD_TENTATIVA/1000) {
                                timer.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        splashScreenTxvLoadStatus.setText("Baixando última versão");
                                        getLastVersionBin();
                                    }
                                });
                            } else {
                                final int segundos = (PERIOD_TENTATIVA/1000) - updateMessageTimes;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        splashScreenTxvLoadStatus.setText("Servidor inacessível, tentando reconectar em " + segundos + " segundos...");
                                    }
                                });
                                updateMessageTimes ++;
                            }
                        }
                    }, 0, UPDATE_MESSAGE_PERIOD);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            splashScreenTxvLoadStatus.setText("Servidor inacessível, tente novamente mais tarde.");
                        }
                    });
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 5000);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    /**
     * Starts the version-name load. Once the loader exists, restartLoader is used so that a retry
     * drops the old result and loads again; forceLoad makes the load run at once.
     */
    private void getLastVersionName(){
        LoaderManager manager = getLoaderManager();
        Loader loader = manager.getLoader(LAST_VERSION_NAME_LOADER_ID);
        if (loader == null) {
            manager.initLoader(LAST_VERSION_NAME_LOADER_ID, null, this).forceLoad();
        } else {
            manager.restartLoader(LAST_VERSION_NAME_LOADER_ID, null, this).forceLoad();
        }
    }

    /**
     * Uses the same pattern for the APK loader, so each download retry runs a fresh load.
     */
    private void getLastVersionBin(){
        LoaderManager manager = getLoaderManager();
        Loader loader = manager.getLoader(LAST_VERSION_LOADER_ID);
        if (loader == null) {
            manager.initLoader(LAST_VERSION_LOADER_ID, null, this).forceLoad();
        } else {
            manager.restartLoader(LAST_VERSION_LOADER_ID, null, this).forceLoad();
        }
    }

    /**
     * Returns the update directory inside the app's own external Documents folder, named by the
     * UPDATE_DIR string; with isFile true the directory is created when missing.
     */
    public File getUpdateFilePath(boolean isFile) {
        File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), getString(R.string.UPDATE_DIR));
        if (isFile && !file.exists()){
            file.mkdirs();
        }
        return file;
    }


}
