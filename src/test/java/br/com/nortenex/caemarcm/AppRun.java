package br.com.nortenex.caemarcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.navigation.NavigationView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import br.com.nortenex.caemarcm.controllers.MainController;
import br.com.nortenex.caemarcm.controllers.SplashScreenController;
import br.com.nortenex.caemarcm.loaders.FeedsGetterLoader;
import br.com.nortenex.caemarcm.models.VinculosManager;
import br.com.nortenex.caemarcm.utils.FirebaseTokenUpdater;
import br.com.nortenex.caemarcm.utils.NortenexUtils;
import stubserver.StubServer;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Does the host's part for the tests and the start: the stub server on the port of the app's
 * strings, Firebase's init provider (Robolectric starts no manifest provider), the launcher
 * activity and the intent it starts, and the main looper run until a result shows.
 */
public final class AppRun {
    public static final int PORT = 8089;
    public static StubServer server;

    private AppRun() {
    }

    /** A new process: the stub server up, the app's singletons and Firebase as at a cold start. */
    public static void coldStart() throws Exception {
        if (server == null)
            server = StubServer.start(PORT);
        // An earlier run goes on for a second of its clock, until its background work is done too;
        // then its process ends, and its windows go.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; windows.getViewRootNames().length > 0 && (i < 50 || pool.getActiveCount() > 0); i++) {
            step();
            Thread.sleep(20);
        }
        for (String name : windows.getViewRootNames())
            windows.removeView(windows.getRootView(name), true);
        for (Class<?> c : new Class<?>[]{MainController.class, VinculosManager.class, FirebaseTokenUpdater.class})
            setStatic(c, "uniqueInstance", null);
        setStatic(NortenexUtils.class, "currentModalDialog", null);
        // FileProvider keeps the roots it read, which name the previous test's folders.
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        FeedsGetterLoader.feedsGot = null;
        // Frames run as the looper's clock is advanced (step), instead of advancing it themselves:
        // the syncing icon's endless animation would otherwise keep an idle looper busy.
        ShadowChoreographer.setPaused(true);
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "br.com.nortenex.caemarcm.firebaseinitprovider");
    }

    public static void stopServer() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** Creates the launcher activity and follows the intent it starts once its check is done. */
    public static ActivityController<SplashScreenController> splash() {
        return Robolectric.buildActivity(SplashScreenController.class).setup();
    }

    /** The main activity as the launcher starts it, with its controller for pausing and resuming it. */
    public static ActivityController<MainActivity> start() throws Exception {
        return Robolectric.buildActivity(MainActivity.class, nextStarted(splash().get())).setup();
    }

    public static MainActivity launch() throws Exception {
        return start().get();
    }

    /** Waits for the next intent the activity starts. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        return waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(activity).getNextStartedActivity();
            }
        }, 20000);
    }

    /**
     * Waits for each of count help overlays in turn and taps its dismiss button, as a user gets
     * past them; gives their texts.
     */
    public static List<String> dismissHelp(final Activity activity, int count) throws Exception {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ViewGroup help = waitFor(new Callable<ViewGroup>() {
                @Override
                public ViewGroup call() {
                    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                    for (int c = 0; c < decor.getChildCount(); c++)
                        if (decor.getChildAt(c) instanceof MaterialShowcaseView)
                            return (ViewGroup) ((ViewGroup) decor.getChildAt(c)).getChildAt(0);
                    return null;
                }
            }, 20000);
            texts.add(((TextView) help.getChildAt(0)).getText().toString());
            help.getChildAt(1).performClick();
            step();
        }
        return texts;
    }

    /** Runs the main looper, with the background threads, until the call gives a non-null, non-false value. */
    public static <T> T waitFor(Callable<T> call, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            step();
            T value = call.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("nothing showed within " + millis + " ms");
            Thread.sleep(20);
        }
    }

    /** The dialog on top, or null when none shows. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The title and the message of the dialog on top. */
    public static String dialogText() {
        Dialog d = dialog();
        if (d == null)
            return null;
        TextView title = d.findViewById(R.id.custom_dialog_title);
        TextView message = d.findViewById(R.id.custom_dialog_message);
        return (title == null ? "" : title.getText()) + "\n" + (message == null ? "" : message.getText());
    }

    /** Waits for a dialog whose title or message holds the text. */
    public static String waitForDialog(final String text) throws Exception {
        return waitFor(new Callable<String>() {
            @Override
            public String call() {
                String shown = dialogText();
                return shown != null && shown.contains(text) ? shown : null;
            }
        }, 20000);
    }

    /** Taps the dialog's OK (yes) button, or its No button. */
    public static void tapDialog(boolean ok) {
        dialog().findViewById(ok ? R.id.custom_dialog_ok_button : R.id.custom_dialog_no_button).performClick();
        step();
    }

    /** Taps an entry of the drawer menu. */
    public static void tapMenu(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.main_nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        step();
    }

    /**
     * The screen shown now: the last view added to the changeable area. A screen left a moment
     * ago stays attached until its transition ends, so the activity's findViewById may still
     * find an earlier copy of the same layout.
     */
    public static View screen(MainActivity main) {
        ViewGroup area = main.findViewById(R.id.main_appbar_lil_root_changeable_layout);
        return area.getChildAt(area.getChildCount() - 1);
    }

    /**
     * Links a property as a user does: the header's vincular button, the document and the
     * matrícula, search, Salvar, confirm, and OK on the success dialog.
     */
    public static void link(MainActivity main, String documento, String matricula) throws Exception {
        NavigationView nav = main.findViewById(R.id.main_nav_view);
        nav.getHeaderView(0).findViewById(R.id.nav_header_imb_vincular).performClick();
        step();
        View vincular = screen(main);
        ((EditText) vincular.findViewById(R.id.vincular_edt_cpf_cnpj)).setText(documento);
        ((EditText) vincular.findViewById(R.id.vincular_edt_cnpj_matricula)).setText(matricula);
        vincular.findViewById(R.id.vincular_imb_search).performClick();
        final View save = vincular.findViewById(R.id.vincular_btn_save_vinculos);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return save.getVisibility() == View.VISIBLE;
            }
        }, 20000);
        save.performClick();
        step();
        tapDialog(true);
        waitForDialog("Importação realizada com sucesso");
        tapDialog(true);
    }

    /**
     * Lets the saves under way and their callbacks end, as a user's next tap comes after them: a
     * tap while an earlier save's callback is still to come would have that callback redraw the
     * vínculo list and the spinner in between, from a map and an active vínculo just changed.
     */
    public static void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 10; ) {
            step();
            Thread.sleep(10);
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
    }

    /**
     * Runs the main looper, and the frames that fall in that time, for 20 ms of its clock, then
     * draws every window as the host does after a frame (Robolectric has no surface to draw on):
     * what moves on while drawn, such as the drawer's slide, goes on.
     */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames())
            windows.getRootView(name).draw(new Canvas());
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
