/*
 * Robolectric tests that drive the main activity through the AppRun helpers and check where each
 * control leads. Each test launches MainActivity and then uses an options-menu item, an app-bar
 * image view, a drawer entry or the back key. Each outcome is read from one of three places: the
 * next intent that Robolectric recorded as started by the activity, the text of the dialog shown,
 * or the activity title together with a view that must be attached. handledBy registers a fake
 * handler for one exact intent with the shadow package manager, so the app finds somewhere to send
 * it. Tests that register nothing see the no-app dialog instead. setUp calls AppRun.coldStart
 * before every test, and tearDown calls AppRun.stopServer after it.
 */
package br.com.nortenex.caemarcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import br.com.nortenex.caemarcm.utils.NortenexUtils;

/**
 * Jobs 4 to 7 of the main screen: the options menu, the app-bar shortcuts, the drawer links that
 * leave the app, back and exit; and every screen of the drawer and the app bar opening.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLinksTest {
    /**
     * Web address of the store listing. The rate item falls back to it when no handler is
     * registered for the market URI, and the share text must end with it.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=br.com.nortenex.caemarcm";

    @Before
    public void setUp() throws Exception {
        AppRun.coldStart();
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void optionsMenuSendsASuggestionRatesAndRecommendsTheApp() throws Exception {
        MainActivity main = AppRun.launch();
        final Toolbar toolbar = main.findViewById(R.id.main_appbar_tlb);
        // The options menu may not yet hold its items right after launch, so the test polls until
        // there are three before invoking any by id. Invoking earlier would find no item and start
        // nothing.
        AppRun.waitFor(() -> toolbar.getMenu().size() == 3, 20000);
        toolbar.getMenu().performIdentifierAction(R.id.main_options_menu_sugestoes, 0);
        // getNextStartedActivity removes the intent it returns, so each assertion block consumes
        // exactly one started intent, in the order they were started.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contato@example.com", mail.getDataString());
        assertEquals("Sugestão para o aplicativo CAEMA", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // No market handler is registered yet, so the first rate tap is expected to open the web
        // store page.
        toolbar.getMenu().performIdentifierAction(R.id.main_options_menu_avaliar, 0);
        assertEquals(STORE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());
        // Once a package answers the market URI, the same menu item must target that package
        // explicitly rather than the web page.
        handledBy("com.android.vending", new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=br.com.nortenex.caemarcm")));
        toolbar.getMenu().performIdentifierAction(R.id.main_options_menu_avaliar, 0);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=br.com.nortenex.caemarcm", store.getDataString());
        assertEquals("com.android.vending", store.getComponent().getPackageName());

        toolbar.getMenu().performIdentifierAction(R.id.main_options_menu_indicar, 0);
        // The recommendation goes through a system chooser, and the real SEND intent travels
        // inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE_PAGE));
    }

    @Test
    public void appBarShortcutsOpenTheChannelsAppsOrPagesAndTheContactsScreen() throws Exception {
        MainActivity main = AppRun.launch();
        // shortcuts and pages are parallel arrays: index 0 is the mail shortcut, which uses
        // SENDTO, and indexes 1 to 4 use VIEW.
        int[] shortcuts = {R.id.main_appbar_imv_go_to_mail, R.id.main_appbar_imv_go_to_facebook, R.id.main_appbar_imv_go_to_twitter,
                R.id.main_appbar_imv_go_to_instagram, R.id.main_appbar_imv_go_to_whatsapp};
        String[] pages = {"mailto:atendimento@example.com", "https://www.facebook.com/example", "https://twitter.com/example",
                "https://www.instagram.com/example", "https://wa.me/5500000000000?text="};
        // With none of the social apps installed, each shortcut must open its plain web or mail
        // URI. A dummy package is registered first for that exact intent so the app sees a
        // handler.
        for (int i = 0; i < shortcuts.length; i++) {
            handledBy("app.handler" + i, new Intent(i == 0 ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, Uri.parse(pages[i])));
            main.findViewById(shortcuts[i]).performClick();
            assertEquals(pages[i], shadowOf(main).getNextStartedActivity().getDataString());
        }

        // Second pass: once the app's package is installed, the shortcut switches to the
        // app-specific URI. shortcuts[i + 1] skips the mail shortcut at index 0, which has no app
        // variant.
        String[] packages = {"com.facebook.katana", "com.twitter.android", "com.instagram.android"};
        String[] appPages = {"fb://facewebmodal/f?href=https://www.facebook.com/example", "twitter://user?screen_name=example",
                "http://instagram.com/_u/example"};
        for (int i = 0; i < packages.length; i++) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = packages[i];
            installed.applicationInfo = new ApplicationInfo();
            installed.applicationInfo.packageName = packages[i];
            // installPackage makes the package appear installed, and handledBy separately makes
            // its URI resolvable; the test does both.
            shadowOf(main.getPackageManager()).installPackage(installed);
            handledBy(packages[i], new Intent(Intent.ACTION_VIEW, Uri.parse(appPages[i])));
            main.findViewById(shortcuts[i + 1]).performClick();
            Intent app = shadowOf(main).getNextStartedActivity();
            assertEquals(appPages[i], app.getDataString());
            // The mask keeps only the two task flags, so any other flags set by the app are
            // ignored. An intent carrying only NEW_TASK would mask to NEW_TASK alone and fail.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    app.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }

        main.findViewById(R.id.main_appbar_imv_go_to_contatos).performClick();
        // One step of the main looper lets the screen switch run before the title is read.
        AppRun.step();
        assertEquals("Caema➩Contatos", main.getTitle());
        for (int id : new int[]{R.id.contatos_txv_loja_virtual, R.id.contatos_txv_e_ouv}) {
            TextView link = main.findViewById(id);
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
            // Each contact link must be clickable through LinkMovementMethod and carry exactly one
            // URLSpan over its whole text.
            assertEquals(1, ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class).length);
        }
    }

    @Test
    public void shortcutWithNoAppToHandleItShowsNoAppToRedirect() throws Exception {
        MainActivity main = AppRun.launch();
        // No handler is registered in this test, and Robolectric resets shadow state between
        // tests, so the app finds nothing to start. It must show the no-app dialog and start
        // nothing.
        main.findViewById(R.id.main_appbar_imv_go_to_whatsapp).performClick();
        assertTrue(AppRun.dialogText().contains(main.getString(R.string.NO_APP_TO_REDIRECT)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void drawerLinksLeaveTheAppAfterConfirmationAndTheFaqOpensInAWebView() throws Exception {
        MainActivity main = AppRun.launch();
        // A property is linked first, using a document number and a matricula, before the drawer's
        // redirect entries are used.
        AppRun.link(main, "04512378979", "1020304");
        AppRun.tapMenu(main, R.id.nav_menu_pagar_com_cartao);
        AppRun.waitForDialog("Para finalizar a operação você será redirecionado para página da CAEMA.");
        // Declining the redirect confirmation must start no activity. Accepting it on the second
        // try must start a VIEW of the payment page.
        AppRun.tapDialog(false);
        assertNull(shadowOf(main).getNextStartedActivity());
        AppRun.tapMenu(main, R.id.nav_menu_pagar_com_cartao);
        AppRun.tapDialog(true);
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, card.getAction());
        assertEquals("https://example.com/pagamento-cartao", card.getDataString());

        AppRun.tapMenu(main, R.id.nav_menu_agendar_atendimento);
        AppRun.waitForDialog("sistema de agendamento de atendimento");
        AppRun.tapDialog(true);
        assertEquals("https://example.com/agendamento", shadowOf(main).getNextStartedActivity().getDataString());

        AppRun.tapMenu(main, R.id.nav_menu_perguntas_frequentes);
        AppRun.waitForDialog("Perguntas Frequentes");
        // The FAQ dialog's WebView is taken as the last child of the dialog layout, and
        // Robolectric's shadow reports the URL it last loaded.
        ViewGroup web = AppRun.dialog().findViewById(R.id.custom_dialog_webview_layout);
        assertEquals("https://example.com/perguntas-frequentes", shadowOf((WebView) web.getChildAt(web.getChildCount() - 1)).getLastLoadedUrl());
    }

    @Test
    public void backClosesTheDrawerReturnsHomeAndExitsOnConfirmationDeletingTheTemporaryPdfs() throws Exception {
        // An ActivityController is kept, not just the activity, so the test can drive pause, stop
        // and destroy itself at the end.
        ActivityController<MainActivity> run = AppRun.start();
        MainActivity main = run.get();
        AppRun.dismissHelp(main, 3);
        final DrawerLayout drawer = main.findViewById(R.id.main_layout);
        // The drawer is expected to be open once the help is dismissed, so the first back press
        // must only close it.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        AppRun.waitFor(() -> !drawer.isDrawerVisible(GravityCompat.START), 20000);

        main.findViewById(R.id.main_appbar_imv_go_to_contatos).performClick();
        AppRun.step();
        // Back from a secondary screen returns to the home screen, checked by its title and its
        // view pager, rather than asking to exit.
        main.onBackPressed();
        AppRun.step();
        assertEquals("Caema", main.getTitle());
        assertNotNull(main.findViewById(R.id.idle_content_view_pager));

        main.onBackPressed();
        AppRun.waitForDialog("Deseja fechar o aplicativo?");
        // Declining the exit question keeps the activity running. Only the second back press,
        // confirmed, finishes it.
        AppRun.tapDialog(false);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        AppRun.tapDialog(true);
        assertTrue(main.isFinishing());
        // A temporary PDF is created after the activity is finishing, and it must no longer exist
        // once the activity is destroyed.
        File pdf = NortenexUtils.createTempFile(main, "fatura", ".pdf", true);
        run.pause().stop().destroy();
        assertFalse(pdf.exists());
    }

    @Test
    public void everyDrawerEntryAndAppBarShortcutOpensItsScreen() throws Exception {
        MainActivity main = AppRun.launch();
        AppRun.dismissHelp(main, 3);
        AppRun.link(main, "04512378979", "1020304");
        AppRun.dismissHelp(main, 1);
        // Each row holds three values: the control id, then the expected title (or dialog text),
        // then a view id that must be attached. A view id of 0 marks an entry that opens a dialog
        // instead of a screen.
        Object[][] screens = {
                {R.id.nav_menu_faturas, "Caema➩2ª Via", R.id.faturas_tbh_faturas},
                {R.id.nav_menu_cnd, "Caema➩2ª Via", R.id.faturas_tbh_faturas},
                {R.id.nav_menu_sol_servico, "Caema➩Serviço", R.id.solicitar_servico_dados},
                {R.id.nav_menu_atualizar_cadastro, "Caema➩Atualizar Dados", R.id.atualizacao_cadastro_txv_matricula},
                {R.id.nav_menu_alterar_dia_vencimento, "Caema➩Alterar Vencimento", R.id.alterar_vencimento_txv_matricula},
                {R.id.nav_menu_historico_consumo, "Caema➩Consumos", R.id.historico_consumo_spn_ano},
                {R.id.nav_menu_solicitar_religacao, "Caema➩Religação", R.id.solicitar_servico_dados},
                {R.id.nav_menu_informar_falta__de_agua, "Caema➩Falta de Água", R.id.solicitar_servico_dados},
                {R.id.nav_menu_acompanhar_servico, "Caema➩Acompanhar Serviços", R.id.acompanhar_servico_tbh_acompanhar_servico},
                {R.id.nav_menu_pagar_com_cartao, "Redirecionamento", 0},
                {R.id.nav_menu_negociar, "Caema➩Onde Negociar", R.id.lil_buscando_empresa_cobranca},
                {R.id.nav_menu_vinculos, "Caema➩Vinculos", R.id.list_vinculos_epl},
                {R.id.nav_menu_scan_cracha, "Caema➩Escanear Crachá", R.id.frm_scan_cracha_scanner},
                {R.id.nav_menu_agendar_atendimento, "Redirecionamento", 0},
                {R.id.nav_menu_denunciar, "Caema➩Denunciar", R.id.solicitar_servico_dados},
                {R.id.nav_menu_informar_vazamento, "Caema➩Vazamento", R.id.solicitar_servico_dados},
                {R.id.nav_menu_informar_asfalto_quebrado, "Caema➩Asfalto Quebrado", R.id.solicitar_servico_dados},
                {R.id.nav_menu_perguntas_frequentes, "Perguntas Frequentes", 0},
                {R.id.nav_menu_simular_fatura, "Caema➩Simular Consumo", R.id.simular_fatura_imv_hidrometro},
                {R.id.main_appbar_imv_go_to_contatos, "Caema➩Contatos", R.id.contatos_txv_loja_virtual},
                {R.id.main_appbar_imv_go_to_locations, "Caema➩Gerências", R.id.loja_atendimento_principal_lil_buscando},
                {R.id.nav_header_imb_vincular, "Caema➩Imóveis", R.id.vincular_rdg_vinculo}};
        NavigationView nav = main.findViewById(R.id.main_nav_view);
        for (Object[] screen : screens) {
            int id = (Integer) screen[0];
            // Drawer entries are tapped through the menu. The other ids are app-bar views, or the
            // vincular button in the navigation header when the activity itself has no view with
            // that id.
            if (nav.getMenu().findItem(id) != null)
                AppRun.tapMenu(main, id);
            else
                (main.findViewById(id) != null ? main.findViewById(id) : nav.getHeaderView(0).findViewById(id)).performClick();
            // Steps the main looper 25 times so the screen switch and its loading finish before
            // checking.
            for (int i = 0; i < 25; i++)
                AppRun.step();
            if ((Integer) screen[2] == 0) {
                assertTrue(AppRun.dialogText().contains((String) screen[1]));
                // The two redirect dialogs are declined so nothing leaves the app, while the FAQ
                // dialog is answered with true.
                AppRun.tapDialog(id == R.id.nav_menu_perguntas_frequentes);
            } else {
                assertEquals(screen[1], main.getTitle());
                assertTrue(main.findViewById((Integer) screen[2]).isAttachedToWindow());
                // Closes any dialog the screen opened and goes back to the idle view, so the next
                // row starts from the home screen.
                NortenexUtils.dismissAnyDialog();
                main.changeToIdleView();
            }
            AppRun.step();
        }
    }

    /** An app that handles the intent, as the host would list it. */
    private static void handledBy(String packageName, Intent intent) {
        // Builds a ResolveInfo whose activity is named packageName plus ".Main" and registers it
        // for this exact intent. Later intents that match it resolve to that package, and those
        // that differ still find no handler.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.name = packageName + ".Main";
        app.activityInfo.packageName = packageName;
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }
}
