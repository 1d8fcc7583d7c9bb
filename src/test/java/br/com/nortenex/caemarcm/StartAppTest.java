/*
 * Drives the app end to end under Robolectric against the stub server that AppRun runs; setUp
 * makes a cold start and tearDown stops the server, so each test begins fresh. A test takes the
 * splash, waits in splashStatus until its status no longer starts with "Verificando", then follows
 * the intent the splash started. The first test follows it into MainActivity, links a holder and
 * cold-starts again within the same test. The other two raise the server's latest version, so that
 * intent is a package install instead. The helpers read the screen by walking visible views and
 * print each step.
 */
package br.com.nortenex.caemarcm;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.nortenex.caemarcm.controllers.SplashScreenController;

/**
 * The start: the stub server, then the app as the launcher starts it, printing what a user sees
 * at each step. Run it with: mvn -B -q test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Before
    public void setUp() throws Exception {
        AppRun.coldStart();
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void startsThroughTheSplashToTheHomeScreen() throws Exception {
        say("== Stub server at " + AppRun.server.getBaseUrl() + ", latest version " + AppRun.server.getLatestVersion());
        SplashScreenController splash = AppRun.splash().get();
        // With the server's unchanged latest version the check ends at this status, and the intent
        // the splash then started is replayed to build MainActivity.
        assertEquals("Última versão instalada", splashStatus(splash));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppRun.nextStarted(splash)).setup().get();
        final ViewPager pager = main.findViewById(R.id.idle_content_view_pager);
        // The carousel fills after setup, so the header is read only once the pager holds its
        // three pages; 20000 is the wait's limit.
        AppRun.waitFor(() -> pager.getAdapter().getCount() == 3, 20000);
        // Before any link, all four header texts read "Sem dados"; screen prints the rest of the
        // screen but returns only the header.
        assertEquals(Arrays.asList("Sem dados", "Sem dados", "Sem dados", "Sem dados"), screen(main, "Home screen"));
        // Page 0, the logo, has its caption hidden, which captions records as an empty string.
        assertEquals(Arrays.asList("", "Fatura digital\nReceba a sua fatura pelo aplicativo e evite filas.",
                "Economize agua\nFeche a torneira ao escovar os dentes. Mais dicas"), captions(main));
        // The first home screen stacks three help overlays; each is dismissed and its text
        // printed.
        for (String help : AppRun.dismissHelp(main, 3))
            say("Help overlay, dismissed: " + help);

        say("-- Linking CPF 04512378979, matrícula 1020305 through the vincular screen");
        AppRun.link(main, "04512378979", "1020305");
        say("Help overlay, dismissed: " + AppRun.dismissHelp(main, 1).get(0));
        assertEquals("MARIA DE FATIMA SOUSA", screen(main, "After linking").get(2));

        say("== Restart: a new process, the saved properties kept");
        // A second cold start inside the same test; nothing is linked again below, so the toolbar
        // and header prove that the link outlived it.
        AppRun.coldStart();
        splash = AppRun.splash().get();
        assertEquals("Última versão instalada", splashStatus(splash));
        main = Robolectric.buildActivity(MainActivity.class, AppRun.nextStarted(splash)).setup().get();
        final View toolbar = main.findViewById(R.id.main_appbar_tlb);
        // The wait ends when the toolbar shows the saved matrícula, the sign that the restored
        // link has reached the screen.
        AppRun.waitFor(() -> texts(toolbar).contains("MATRÍCULA ATUAL: 1020305"), 20000);
        // The header now holds the masked CPF, the matrícula and the name; subList(0, 3) leaves
        // the fourth text unchecked.
        assertEquals(Arrays.asList("045.123.789-79", "1020305", "MARIA DE FATIMA SOUSA"),
                screen(main, "Home screen after the restart").subList(0, 3));
    }

    @Test
    public void newerVersionIsDownloadedAndItsInstallStarted() throws Exception {
        AppRun.server.setLatestVersion("1.0.2.6");
        say("== Stub server at " + AppRun.server.getBaseUrl() + ", latest version " + AppRun.server.getLatestVersion());
        SplashScreenController splash = AppRun.splash().get();
        assertEquals("Baixando última versão", splashStatus(splash));
        Intent install = AppRun.nextStarted(splash);
        say("Started: " + install.getAction() + " " + install.getData());
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri apk = install.getData();
        // The install intent carries a content URI under the app's own provider authority rather
        // than a file path.
        assertEquals("br.com.nortenex.caemarcm.provider", apk.getAuthority());
        // The saved file is the URI's last segment inside the update directory; its bytes must
        // equal the APK kept under stubs/server.
        File saved = new File(splash.getUpdateFilePath(false), apk.getLastPathSegment());
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File("stubs/server/ultima-versao.apk").toPath()),
                java.nio.file.Files.readAllBytes(saved.toPath()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aNewerVersionWithFewerGroupsIsDownloadedToo() throws Exception {
        AppRun.server.setLatestVersion("1.0.3");
        SplashScreenController splash = AppRun.splash().get();
        assertEquals("Baixando última versão", splashStatus(splash));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, AppRun.nextStarted(splash).getAction());
    }

    /** Prints the splash's status as it changes, until the check is done; gives the last one. */
    private static String splashStatus(SplashScreenController splash) throws Exception {
        final TextView status = splash.findViewById(R.id.splash_screen_txv_load_status);
        // A status starting with "Verificando" means the check is still running; it is printed
        // once and then awaited, so texts shown in between are not printed.
        if (status.getText().toString().startsWith("Verificando")) {
            say("Splash: " + status.getText());
            AppRun.waitFor(() -> !status.getText().toString().startsWith("Verificando"), 20000);
        }
        say("Splash: " + status.getText());
        return status.getText().toString();
    }

    private static View header(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.main_nav_view)).getHeaderView(0);
    }

    /** Prints the title, the toolbar, the drawer header and the screen; gives the header's texts. */
    private static List<String> screen(MainActivity main, String step) {
        say("-- " + step);
        say("Title: " + main.getTitle());
        say("Toolbar: " + texts(main.findViewById(R.id.main_appbar_tlb)));
        List<String> header = texts(header(main));
        say("Drawer header: " + header);
        say("Screen: " + texts(main.findViewById(R.id.main_appbar_lil_root_changeable_layout)));
        return header;
    }

    /** Swipes through the home carousel, printing each page's caption. */
    private static List<String> captions(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.idle_content_view_pager);
        TextView caption = main.findViewById(R.id.idle_content_txv_legenda);
        List<String> shown = new ArrayList<>();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // The page is set without smooth scrolling and AppRun.step runs before the caption is
            // read, so the caption matches the page; a caption that is not VISIBLE counts as
            // empty.
            pager.setCurrentItem(page, false);
            AppRun.step();
            shown.add(caption.getVisibility() == View.VISIBLE ? caption.getText().toString() : "");
            say("Home page " + page + ": " + (page == 0 ? "logo" : "feed image") + ", caption: " + shown.get(page));
        }
        return shown;
    }

    /** The texts of the visible views under a view, in layout order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view yields nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        // Empty TextViews are skipped, while buttons, being TextViews, add their labels; a view's
        // own text comes before its children's, depth first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
