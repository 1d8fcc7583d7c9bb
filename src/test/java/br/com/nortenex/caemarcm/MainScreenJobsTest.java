/*
 * Exercises the main screen after a cold start: the home carousel and its countdown, the help
 * overlays, and the navigation header and toolbar as properties are linked. Each test launches
 * MainActivity through AppRun and steps the looper until a condition holds; the server is stopped
 * in tearDown and, in the offline cases, right after the splash has chosen the next activity.
 * Small helpers read views directly: assertFeedsShown checks every carousel page, helpShowing
 * looks for a showcase overlay in the window's decor view, assertHeader compares the four header
 * texts and categoryIcon returns the resource the category icon was built from.
 */
package br.com.nortenex.caemarcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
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

import stubserver.StubServer;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** Jobs 1 to 3 of the main screen: the home carousel, the first-run help, the header and toolbar. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    @Before
    public void setUp() throws Exception {
        AppRun.coldStart();
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void homeCarouselShowsTheLogoThenTheFeedsByPriorityAndTheCacheWhenTheServerIsDown() throws Exception {
        MainActivity main = AppRun.launch();
        // The feeds are shown and also written to FILE_LOCAL_FEEDS, the cache the offline part of
        // the test relies on.
        assertFeedsShown(main);
        assertTrue(new File(main.getFilesDir(), main.getString(R.string.FILE_LOCAL_FEEDS)).exists());
        // A touch the pager takes over (down, then cancel) pauses the countdown, which then runs on.
        final ProgressBar bar = main.findViewById(R.id.idle_content_progress_bar);
        View page = ((ViewPager) main.findViewById(R.id.idle_content_view_pager)).getChildAt(0);
        // obtain's arguments are down time 0, event time 0, the action, x 1, y 1 and no meta
        // state.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        final int paused = settledProgress(bar);
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // The countdown must move past the paused value within 3000 after the cancel.
        AppRun.waitFor(() -> bar.getProgress() > paused, 3000);
        // Once another screen replaces the carousel, its countdown stops.
        ((NavigationView) main.findViewById(R.id.main_nav_view)).getHeaderView(0).findViewById(R.id.nav_header_imb_vincular).performClick();
        // left is read once the queued ticks have run; then 25 rounds of a 20 ms sleep and a step,
        // about half a second, must leave it unchanged.
        int left = settledProgress(bar);
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            AppRun.step();
        }
        assertEquals(left, bar.getProgress());

        // A new process whose server goes down after the splash's check.
        AppRun.coldStart();
        // The intent the splash starts is taken while the server still runs, so the splash passes
        // and MainActivity then has only the cache to show.
        Intent next = AppRun.nextStarted(AppRun.splash().get());
        AppRun.stopServer();
        assertFeedsShown(Robolectric.buildActivity(MainActivity.class, next).setup().get());
    }

    @Test
    public void helpOverlaysShowOneAfterAnotherOnTheFirstStartAndAfterTheFirstLinkOnly() throws Exception {
        final MainActivity main = AppRun.launch();
        final DrawerLayout drawer = main.findViewById(R.id.main_layout);
        // The first overlay appears with the drawer open.
        AppRun.waitFor(() -> helpShowing(main), 20000);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back pressed while help shows removes neither the overlay nor the drawer.
        main.onBackPressed();
        AppRun.step();
        assertTrue(helpShowing(main) && drawer.isDrawerOpen(GravityCompat.START));
        // dismissHelp returns the texts of the overlays it dismisses, in the order shown, three in
        // all.
        assertEquals(Arrays.asList(
                "Caso deseje realizar uma denúncia, sem vincular nenhuma matrícula ao seu dispositivo, basta acessar este menu.",
                "Caso deseje informar vazamento na rua, sem vincular nenhuma matrícula ao seu dispositivo, basta acessar este menu.",
                "Caso você possua matrícula da CAEMA, clique neste botão para vincular a este dispositivo."),
                AppRun.dismissHelp(main, 3));
        // Fifty steps without an overlay show the sequence has ended.
        assertNoHelpFor(main, 50);
        // last_app_open is stored after the first run; the next start opens the drawer with no
        // help.
        assertNotNull(main.getSharedPreferences(main.getString(R.string.misc_preferences_file_key), Context.MODE_PRIVATE)
                .getString(main.getString(R.string.last_app_open), null));

        AppRun.coldStart();
        MainActivity again = AppRun.launch();
        AppRun.waitFor(() -> ((DrawerLayout) again.findViewById(R.id.main_layout)).isDrawerOpen(GravityCompat.START), 20000);
        assertNoHelpFor(again, 50);
        // The first link brings one overlay about the spinner; the second link brings none.
        AppRun.link(again, "04512378979", "1020304");
        assertEquals("Aqui você consegue adicionar, remover ou alternar entre as matrículas vinculadas a este dispositivo "
                + "de forma simplificada, a qualquer momento.", AppRun.dismissHelp(again, 1).get(0));
        AppRun.link(again, "04512378979", "1020305");
        assertNoHelpFor(again, 50);
    }

    @Test
    public void headerAndToolbarFollowTheActivePropertyAndItsSync() throws Exception {
        final MainActivity main = AppRun.launch();
        NavigationView nav = main.findViewById(R.id.main_nav_view);
        TextView toolbarText = main.findViewById(R.id.main_txv_matricula_atual);
        // With nothing linked, the toolbar asks to activate a property, each header text is Sem
        // dados and faturas is disabled.
        assertEquals(main.getString(R.string.ative_um_vinculo), toolbarText.getText().toString());
        assertHeader(main, "Sem dados", "Sem dados", "Sem dados", "Sem dados");
        assertFalse(nav.getMenu().findItem(R.id.nav_menu_faturas).isEnabled());
        toolbarText.performClick();
        AppRun.step();
        assertEquals("Caema➩Vincular", main.getTitle());
        assertNotNull(main.findViewById(R.id.vincular_edt_cpf_cnpj));

        AppRun.link(main, "04512378979", "1020304");
        // endereco is null, so that field is not checked.
        assertHeader(main, "045.123.789-79", "1020304", "MARIA DE FATIMA SOUSA", null);
        assertEquals(R.mipmap.ic_home, categoryIcon(main));
        assertTrue(nav.getMenu().findItem(R.id.nav_menu_faturas).isEnabled());
        // The residential property enables solicitar_religacao and shows ic_home; the commercial
        // one disables it and shows ic_commerce.
        assertTrue(nav.getMenu().findItem(R.id.nav_menu_solicitar_religacao).isEnabled());
        AppRun.link(main, "01234567000195", "2050607");
        assertHeader(main, "01.234.567/0001-95", "2050607", "PADARIA BOM PAO LTDA", null);
        assertEquals(R.mipmap.ic_commerce, categoryIcon(main));
        assertFalse(nav.getMenu().findItem(R.id.nav_menu_solicitar_religacao).isEnabled());

        // A new process whose server goes down after the splash's check: no data, then the retry syncs.
        AppRun.coldStart();
        Intent next = AppRun.nextStarted(AppRun.splash().get());
        AppRun.stopServer();
        final MainActivity offline = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final TextView nome = ((NavigationView) offline.findViewById(R.id.main_nav_view)).getHeaderView(0).findViewById(R.id.nav_header_txv_nome);
        // With the server down, nome and endereço read Sem conexão, nome in red, with the
        // no-connection icon and faturas disabled.
        AppRun.waitFor(() -> nome.getText().toString().equals(offline.getString(R.string.no_conection)), 20000);
        assertHeader(offline, "01.234.567/0001-95", "2050607", "Sem conexão", "Sem conexão");
        assertEquals(ContextCompat.getColor(offline, R.color.red), nome.getCurrentTextColor());
        assertEquals(R.mipmap.ic_no_conection, categoryIcon(offline));
        assertFalse(((NavigationView) offline.findViewById(R.id.main_nav_view)).getMenu().findItem(R.id.nav_menu_faturas).isEnabled());
        // A server started again on the same PORT is what the app's retry reaches.
        AppRun.server = StubServer.start(AppRun.PORT);
        // The retry shows "sincronizando" in the header and the toolbar until the data comes.
        final List<String> headerTexts = new ArrayList<>(), toolbarTexts = new ArrayList<>();
        // The recorders keep every text set while the retry runs, including short-lived ones.
        nome.addTextChangedListener(recorder(headerTexts));
        ((TextView) offline.findViewById(R.id.main_txv_matricula_atual)).addTextChangedListener(recorder(toolbarTexts));
        AppRun.waitFor(() -> nome.getText().toString().equals("PADARIA BOM PAO LTDA"), 60000);
        String sincronizando = offline.getString(R.string.sincronizando);
        // indexOf finds first occurrences; sincronizando must be present, not -1, and come before
        // the company's name in the header's texts.
        assertTrue(headerTexts.toString(), headerTexts.indexOf(sincronizando) >= 0
                && headerTexts.indexOf(sincronizando) < headerTexts.indexOf("PADARIA BOM PAO LTDA"));
        assertTrue(toolbarTexts.toString(), toolbarTexts.contains(sincronizando));
        assertTrue(((NavigationView) offline.findViewById(R.id.main_nav_view)).getMenu().findItem(R.id.nav_menu_faturas).isEnabled());
    }

    /** Keeps every text the view is given, however briefly it shows. */
    private static TextWatcher recorder(final List<String> texts) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s holds the whole text after the change, so each entry is a complete value.
                texts.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private static void assertFeedsShown(MainActivity main) throws Exception {
        final ViewPager pager = main.findViewById(R.id.idle_content_view_pager);
        // Three pages: the logo and then two feeds.
        AppRun.waitFor(() -> pager.getAdapter().getCount() == 3, 20000);
        TextView caption = main.findViewById(R.id.idle_content_txv_legenda);
        String[] captions = {"", "Fatura digital\nReceba a sua fatura pelo aplicativo e evite filas.",
                "Economize agua\nFeche a torneira ao escovar os dentes. Mais dicas"};
        for (int page = 0; page < 3; page++) {
            // Passing false switches page without a smooth scroll.
            pager.setCurrentItem(page, false);
            AppRun.step();
            assertEquals(captions[page], caption.getText().toString());
            // The pages kept beside the current one: the logo's image on page 0, a decoded feed's on the others.
            List<Integer> widths = new ArrayList<>();
            // The pager also keeps neighbouring pages as children, so the current page's width is
            // looked for among all of them: 192 for the logo on page 0, 320 for a feed.
            for (int i = 0; i < pager.getChildCount(); i++)
                widths.add(((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap().getWidth());
            assertTrue(widths.toString(), widths.contains(page == 0 ? 192 : 320));
        }
    }

    /** The progress once the ticks already on their way to the looper have run. */
    private static int settledProgress(ProgressBar bar) throws Exception {
        // 200 ms of wall time, then a step, lets ticks already posted run before the progress is
        // read.
        Thread.sleep(200);
        AppRun.step();
        return bar.getProgress();
    }

    private static boolean helpShowing(MainActivity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // Only the decor view's direct children are searched.
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof MaterialShowcaseView)
                return true;
        return false;
    }

    private static void assertNoHelpFor(MainActivity main, int steps) {
        // Fails at the first step after which an overlay shows.
        for (int i = 0; i < steps; i++) {
            AppRun.step();
            assertFalse(helpShowing(main));
        }
    }

    private static void assertHeader(MainActivity main, String documento, String matricula, String nome, String endereco) {
        int[] ids = {R.id.nav_header_txv_documento, R.id.nav_header_txv_matricula, R.id.nav_header_txv_nome, R.id.nav_header_txv_endereco};
        String[] expected = {documento, matricula, nome, endereco};
        View header = ((NavigationView) main.findViewById(R.id.main_nav_view)).getHeaderView(0);
        // A null expected value skips that field.
        for (int i = 0; i < ids.length; i++)
            if (expected[i] != null)
                assertEquals(expected[i], ((TextView) header.findViewById(ids[i])).getText().toString());
    }

    private static int categoryIcon(MainActivity main) {
        View header = ((NavigationView) main.findViewById(R.id.main_nav_view)).getHeaderView(0);
        // Robolectric's shadow drawable gives the resource id it was created from, for comparison
        // with the R.mipmap ids.
        return shadowOf(((ImageView) header.findViewById(R.id.nav_header_imv_categoria)).getDrawable()).getCreatedFromResId();
    }
}
