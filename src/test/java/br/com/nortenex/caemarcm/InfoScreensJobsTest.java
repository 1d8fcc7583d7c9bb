/*
 * Robolectric tests that drive MainActivity through the information screens against a stub HTTP
 * server. Each test opens a screen from the app bar or the navigation menu, often after linking a
 * document and property number, then polls until a target view is shown before checking its texts
 * and visibility. The text, shows and waitShown helpers read and poll views by id; scan feeds a QR
 * text to the scanner's handler, and find searches the window's view tree. Tests change the server
 * mid-run through AppRun.server.setImovel, or stop and restart it to show outage and recovery.
 */
package br.com.nortenex.caemarcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.MapView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import br.com.nortenex.caemarcm.controllers.IdleContentController;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import stubserver.StubServer;

/** The information screens' jobs: offices, where to negotiate, consumption history, bill simulation, badge scan. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensJobsTest {
    /**
     * Runs before every test, so each one starts from AppRun.coldStart instead of the state left
     * by the previous test.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.coldStart();
    }

    @After
    public void tearDown() {
        // Stops whatever AppRun.server holds at the end, including a server a test restarted
        // itself, as the no-connection tests do.
        AppRun.stopServer();
    }

    /**
     * Casts without checking, so an id that is not a TextView throws ClassCastException and an id
     * missing from the screen throws NullPointerException.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean shows(MainActivity main, int id) {
        // Returns false for an absent id instead of throwing. isShown also needs every ancestor
        // visible, so a view inside a hidden panel counts as not shown.
        return main.findViewById(id) != null && main.findViewById(id).isShown();
    }

    private static void waitShown(final MainActivity main, final int id) throws Exception {
        // Polls shows through AppRun.waitFor with 20000 as the limit, the same limit the tests'
        // other network-bound waits pass.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(main, id);
            }
        }, 20000);
    }

    /**
     * The qualifier gives a phone-sized window. findViewByPosition only returns rows that have
     * been laid out, so row 0 must fit on screen.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void officesShowTheUsersGerenciaOnTopAndTheOthersBelow() throws Exception {
        MainActivity main = AppRun.launch();
        // Links property 1020305, whose gerência the server gives as GERENCIA COHAB, so the screen
        // has a user's gerência to put on top.
        AppRun.link(main, "04512378979", "1020305");
        main.findViewById(R.id.main_appbar_imv_go_to_locations).performClick();
        waitShown(main, R.id.loja_atendimento_principal_lil_outras_gerencias);
        assertTrue(shows(main, R.id.loja_atendimento_principal_rly_gerencia));
        assertEquals("GERENCIA COHAB", text(main, R.id.loja_atendimento_principal_txv_nome_gerencia));
        assertEquals("AV. JERONIMO DE ALBUQUERQUE, 900 - COHAB, SAO LUIS", text(main, R.id.loja_atendimento_principal_txv_endereco_gerencia));
        assertEquals("(98) 3236-2000", text(main, R.id.loja_atendimento_principal_txv_telefone_gerencia));
        MapView map = main.findViewById(R.id.loja_atendimento_principal_mpv_localizacao);
        // The MapView only has children once the map behind it has handed over a view. An empty
        // map would leave it with none.
        assertTrue(map.getChildCount() > 0);
        RecyclerView lojas = main.findViewById(R.id.loja_atendimento_principal_rcy_lojas);
        // The outer container being shown does not mean the list is filled, so one more step runs
        // before the rows are counted.
        AppRun.step();
        // The user's gerência is taken out of the list: 2 rows here, against 3 in the test with no
        // property linked.
        assertEquals(2, lojas.getAdapter().getItemCount());
        View row = lojas.getLayoutManager().findViewByPosition(0);
        assertEquals("GERENCIA CENTRO", ((TextView) row.findViewById(R.id.loja_atendimento_row_txv_nome_gerencia)).getText().toString());
        assertTrue(((MapView) row.findViewById(R.id.loja_atendimento_row_mpv_localizacao)).getChildCount() > 0);
    }

    @Test
    public void officesWithoutPropertyAndServerDownShowNoConnectionThenReload() throws Exception {
        MainActivity main = AppRun.launch();
        // The server is stopped before the screen opens, so its first request fails and the
        // no-connection panel appears.
        AppRun.stopServer();
        main.findViewById(R.id.main_appbar_imv_go_to_locations).performClick();
        waitShown(main, R.id.loja_atendimento_principal_lil_no_connection);
        // Restarts the server on the same port and stores it in AppRun.server, so tearDown stops
        // this instance.
        AppRun.server = StubServer.start(AppRun.PORT);
        main.findViewById(R.id.loja_atendimento_principal_txv_reload).performClick();
        waitShown(main, R.id.loja_atendimento_principal_lil_outras_gerencias);
        // With no property the top panel stays hidden and the header reads "Gerências de Negócio",
        // not the "Outras gerências de negócio" shown when a gerência is on top.
        assertFalse(shows(main, R.id.loja_atendimento_principal_rly_gerencia));
        assertEquals("Gerências de Negócio", text(main, R.id.loja_atendimento_principal_txv_info_outras_gerencias));
        AppRun.step();
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.loja_atendimento_principal_rcy_lojas)).getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void officesFollowTheActiveVinculo() throws Exception {
        final MainActivity main = AppRun.launch();
        AppRun.link(main, "04512378979", "1020305");
        // 1020304 is moved to a gerência the list does not hold.
        AppRun.server.setImovel("1020304", "gerencia", "9");
        // Linking 1020304 last makes it the active vínculo, and its gerência has no entry to show
        // on top.
        AppRun.link(main, "04512378979", "1020304");
        // Lets the link and the server change finish before the screen opens.
        AppRun.settle();
        main.findViewById(R.id.main_appbar_imv_go_to_locations).performClick();
        waitShown(main, R.id.loja_atendimento_principal_lil_outras_gerencias);
        assertFalse(shows(main, R.id.loja_atendimento_principal_rly_gerencia));
        Spinner vinculos = main.findViewById(R.id.main_spn_vinculo_atual);
        vinculos.getAdapter().getDropDownView(1, null, vinculos).findViewById(R.id.spinner_vinculos_row_btn_selecionar).performClick(); // 1020305, of GERENCIA COHAB
        waitShown(main, R.id.loja_atendimento_principal_rly_gerencia);
        assertEquals("GERENCIA COHAB", text(main, R.id.loja_atendimento_principal_txv_nome_gerencia));
        assertEquals("Outras gerências de negócio", text(main, R.id.loja_atendimento_principal_txv_info_outras_gerencias));
        vinculos.setSelection(1); // a tap on the drop-down's second row: 1020304 again
        // The panel is already hidden, so the wait uses the header text, which changes only once
        // the screen has reloaded for 1020304.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Gerências de Negócio".equals(text(main, R.id.loja_atendimento_principal_txv_info_outras_gerencias));
            }
        }, 20000);
        assertFalse(shows(main, R.id.loja_atendimento_principal_rly_gerencia));
        AppRun.step();
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.loja_atendimento_principal_rcy_lojas)).getAdapter().getItemCount());
    }

    @Test
    public void negotiatingADebtAtTheCollectionCompanyShowsItsContactsAndWhatsApp() throws Exception {
        MainActivity main = AppRun.launch();
        // This document and property number give a property in debt with a collection company, so
        // the company panel is shown.
        AppRun.link(main, "01234567000195", "2050607");
        AppRun.tapMenu(main, R.id.nav_menu_negociar);
        waitShown(main, R.id.lil_negociar_empresa_cob);
        assertEquals("RECUPERA COBRANCAS LTDA", text(main, R.id.txv_negociar_nome));
        assertEquals("0800 000 1234", text(main, R.id.txv_negociar_0800));
        assertEquals("negocie@recupera.example.com", text(main, R.id.txv_negociar_email));
        assertEquals("https://recupera.example.com", text(main, R.id.txv_negociar_web_page));
        assertEquals("(98) 99100-4321", text(main, R.id.txv_negociar_whatsapp));
        assertTrue(((MapView) main.findViewById(R.id.map_negociacao_localizacao)).getChildCount() > 0);
        // A browser is installed, as on a phone: the link opens in it.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        // Without an activity for ACTION_VIEW on https, the WhatsApp link would not resolve.
        // Registering one lets getNextStartedActivity return the intent the click started.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
        main.findViewById(R.id.txv_negociar_whatsapp).performClick();
        Uri link = shadowOf(main).getNextStartedActivity().getData();
        // The displayed number "(98) 99100-4321" becomes "559899100-4321": "55" is put in front,
        // the parentheses and space are dropped and the hyphen stays.
        assertEquals("559899100-4321", link.getQueryParameter("phone"));
        // The message marks the property number and the owner's name with asterisks.
        assertTrue(link.getQueryParameter("text").contains("*2050607*, em nome de *PADARIA BOM PAO LTDA*"));
    }

    @Test
    public void negotiatingShowsTheUtilityWithCardInstallmentOrNoDebtWithTheGerencia() throws Exception {
        MainActivity main = AppRun.launch();
        // 1020305 owes the utility, so the utility's name and 0800 number appear with the card
        // installment panel.
        AppRun.link(main, "04512378979", "1020305");
        AppRun.tapMenu(main, R.id.nav_menu_negociar);
        waitShown(main, R.id.lil_parcelamento_cartao);
        assertEquals("CAEMA", text(main, R.id.txv_negociar_nome));
        assertEquals(main.getString(R.string.CAEMA_0800_NUMERO), text(main, R.id.txv_negociar_0800));
        assertTrue(shows(main, R.id.lil_empresa_localizacao));
        assertFalse(shows(main, R.id.lil_negociar_sem_debitos));
        AppRun.link(main, "04512378979", "1020304");
        // The menu is tapped again after relinking 1020304, a property with no debt, and the
        // no-debt panel then shows its gerência.
        AppRun.tapMenu(main, R.id.nav_menu_negociar);
        waitShown(main, R.id.lil_negociar_sem_debitos);
        assertEquals("GERENCIA CENTRO", text(main, R.id.txv_negociar_gerencia_nome));
        // Both phone numbers of the gerência appear in one field, joined by " / ".
        assertEquals("(98) 3221-1000 / (98) 3221-1001", text(main, R.id.txv_negociar_telefone_gerencia));
        assertFalse(shows(main, R.id.lil_parcelamento_cartao));
    }

    @Test
    public void negotiatingWithTheUtilityAfterACompanyShowsAllItsContacts() throws Exception {
        final MainActivity main = AppRun.launch();
        AppRun.link(main, "04512378979", "1020305");
        // 1020304 now owes the collection company of its gerência, which gives no e-mail, site or WhatsApp.
        AppRun.server.setImovel("1020304", "valorCobranca", "150.0");
        AppRun.link(main, "04512378979", "1020304");
        AppRun.settle();
        AppRun.tapMenu(main, R.id.nav_menu_negociar);
        waitShown(main, R.id.lil_negociar_empresa_cob);
        assertEquals("COBRANCA CENTRO LTDA", text(main, R.id.txv_negociar_nome));
        // The e-mail row is hidden when the company gives no e-mail.
        assertFalse(shows(main, R.id.lil_negociar_email));
        ((Spinner) main.findViewById(R.id.main_spn_vinculo_atual)).setSelection(1); // 1020305, in debt with the utility
        // Waits for both the name and the card panel, since the name alone could change before the
        // rest of the screen updates.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "CAEMA".equals(text(main, R.id.txv_negociar_nome)) && shows(main, R.id.lil_parcelamento_cartao);
            }
        }, 20000);
        // For the utility the e-mail comes from a string resource, and the e-mail, web page and
        // WhatsApp rows are all shown again.
        assertEquals(main.getString(R.string.CALL_CENTER_EMAIL), text(main, R.id.txv_negociar_email));
        assertTrue(shows(main, R.id.lil_negociar_email));
        assertTrue(shows(main, R.id.lil_negociar_web_page));
        assertTrue(shows(main, R.id.lil_negociar_whatsapp));
    }

    @Test
    public void consumptionHistoryFeedsTheChartsPerYearAndShowsNoDataForAYearWithoutReadings() throws Exception {
        MainActivity main = AppRun.launch();
        AppRun.link(main, "01234567000195", "2050607");
        AppRun.tapMenu(main, R.id.nav_menu_historico_consumo);
        waitShown(main, R.id.cbc_historico_consumo_agua);
        // The stub server's last reading is last month's; the app asks for the last three years.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        int newest = lastMonth.get(Calendar.YEAR);
        Spinner anos = main.findViewById(R.id.historico_consumo_spn_ano);
        // In January the last month falls in the previous year Y-1, so the count is (Y-1)-(Y-2)+1
        // = 2. In any other month the newest year is Y and the count is 3.
        assertEquals(newest - (Calendar.getInstance().get(Calendar.YEAR) - 2) + 1, anos.getCount());
        // Years are listed newest first.
        assertEquals(String.valueOf(newest), anos.getItemAtPosition(0));
        assertEquals(String.valueOf(newest - 1), anos.getItemAtPosition(1));
        CombinedChart agua = main.findViewById(R.id.cbc_historico_consumo_agua);
        // The newest year has one bar per month up to last month. If last month is May (MONTH 4),
        // that gives 5 bars; if it is December, 12.
        assertEquals(lastMonth.get(Calendar.MONTH) + 1, agua.getData().getBarData().getDataSets().get(0).getEntries().size());
        final CombinedChart chart = agua;
        // Picks the previous year, which has a full year of readings. The chart's data is then
        // polled until its bar set holds 12 entries.
        anos.setSelection(1);
        CombinedData data = AppRun.waitFor(new Callable<CombinedData>() {
            @Override
            public CombinedData call() {
                return chart.getData().getBarData().getDataSets().get(0).getEntries().size() == 12 ? chart.getData() : null;
            }
        }, 5000);
        // The line data set holds the averages, one per month, like the bars.
        List<Entry> medias = data.getLineData().getDataSets().get(0).getEntries();
        assertEquals(12, medias.size());
        ViewGroup marker = agua.getMarker();
        // The library fills the marker with the tapped point's entry.
        agua.getMarker().refreshContent(medias.get(2), null);
        // Entry index 2 is the third month, so the reference reads 03 of the selected year.
        assertEquals("Referência: 03/" + (newest - 1), ((TextView) marker.findViewById(R.id.historico_consumo_graph_marker_txv_referencia)).getText().toString());
        assertEquals("Hidrômetro: Y18C550021", ((TextView) marker.findViewById(R.id.historico_consumo_graph_marker_txv_hidrometro)).getText().toString());
        // The (int) cast truncates the entry's float value, matching the whole number the marker
        // shows.
        assertEquals("Média: " + (int) medias.get(2).getY(), ((TextView) marker.findViewById(R.id.historico_consumo_graph_marker_txv_media)).getText().toString());
        assertEquals("Cons. Faturado: " + (int) data.getBarData().getDataSets().get(0).getEntries().get(2).getY(), ((TextView) marker.findViewById(R.id.historico_consumo_graph_marker_txv_cons_faturado)).getText().toString());
        // The property has no sewage connection: no readings in the Esgoto tab.
        ((TabHost) main.findViewById(R.id.historico_consumo_tah_graficos)).setCurrentTab(1);
        // Lets the tab switch apply before the Esgoto panels are checked.
        AppRun.step();
        assertTrue(shows(main, R.id.lil_no_data_consumo_esgoto));
        assertFalse(shows(main, R.id.cbc_historico_consumo_esgoto));
    }

    @Test
    public void consumptionHistoryWithTheServerDownShowsNoConnectionInBothTabs() throws Exception {
        MainActivity main = AppRun.launch();
        AppRun.link(main, "01234567000195", "2050607");
        // Settles first, so the link finishes while the server is up and only the history request
        // meets the outage.
        AppRun.settle();
        AppRun.stopServer();
        AppRun.tapMenu(main, R.id.nav_menu_historico_consumo);
        waitShown(main, R.id.lil_no_connection_consumo_agua);
        ((TabHost) main.findViewById(R.id.historico_consumo_tah_graficos)).setCurrentTab(1);
        // The Esgoto tab shows its own no-connection panel once selected.
        AppRun.step();
        assertTrue(shows(main, R.id.lil_no_connection_consumo_esgoto));
    }

    @Test
    public void billSimulationMovesFocusTogglesTheZoomAndShowsItsHelp() throws Exception {
        final MainActivity main = AppRun.launch();
        // Needs no linked property, unlike the other screens.
        AppRun.tapMenu(main, R.id.nav_menu_simular_fatura);
        View hidrometro = main.findViewById(R.id.simular_fatura_cly_hidrometro);
        // Tapping the dial zooms the meter to twice its size and gives the first digit field
        // focus.
        main.findViewById(R.id.simular_fatura_viw_mostrador).performClick();
        assertEquals(2f, hidrometro.getScaleX(), 0f);
        EditText primeiro = main.findViewById(R.id.simular_fatura_edt_hidrometro_1);
        assertTrue(primeiro.hasFocus());
        // Each digit typed moves on to the next field, up to the sixth.
        for (char digito : "047321".toCharArray())
            ((EditText) primeiro.getRootView().findFocus()).append(String.valueOf(digito));
        assertTrue(main.findViewById(R.id.simular_fatura_edt_hidrometro_6).hasFocus());
        // The sixth field keeps focus and holds only the last digit, "1".
        assertEquals("1", ((EditText) main.findViewById(R.id.simular_fatura_edt_hidrometro_6)).getText().toString());
        // The expand button toggles the zoom back to scale 1.
        main.findViewById(R.id.simular_fatura_btn_expandir).performClick();
        assertEquals(1f, hidrometro.getScaleX(), 0f);
        // The help is looked up by its exact text in the activity window's view tree. find returns
        // null if it never shows, and assertNotNull then fails.
        assertNotNull(AppRun.waitFor(new Callable<View>() {
            @Override
            public View call() {
                return find(main.getWindow().getDecorView(), "Toque no mostrador do hidrômetro para informar a leitura atual de seu aparelho.");
            }
        }, 5000));
    }

    @Test
    public void badgeScanShowsTheEmployeeAndAnUnknownCodeOffersAnother() throws Exception {
        // Registers a back-facing camera at id 0, so the scanner has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Starts the activity through its controller, so the test can pause and resume it around
        // the permission prompt.
        ActivityController<MainActivity> run = AppRun.start();
        MainActivity main = run.get();
        AppRun.tapMenu(main, R.id.nav_menu_scan_cracha);
        // First use: the permission is granted at the prompt, whose window pauses the screen.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The permission is granted before the callback runs, so any check the app makes in the
        // callback or on resume finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        run.pause();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        run.resume();
        final ZXingScannerView scanner = main.findViewById(R.id.scn_scan_cracha_scan);
        // The scanner gains child views once its camera preview is set up. Scanning before then
        // would reach no handler.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scanner.getChildCount() > 0;
            }
        }, 5000);
        // A code the stub server answers with an employee record.
        scan(scanner, "3f0fc69498db63fdfacf4bf23796a90873a799cb");
        waitShown(main, R.id.lil_scan_cracha_dados);
        assertEquals("JOSE RIBAMAR COSTA", text(main, R.id.txv_scan_cracha_nome));
        assertEquals("LEITURISTA", text(main, R.id.txv_scan_cracha_funcao));
        // Only the middle digits of the CPF are shown.
        assertEquals("***.456.789-**", text(main, R.id.txv_scan_cracha_cpf));
        assertEquals("0004711", text(main, R.id.txv_scan_cracha_matricula));
        // Both the photo and the generated QR code end up as bitmap drawables.
        assertTrue(((ImageView) main.findViewById(R.id.imv_scan_cracha_foto)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) main.findViewById(R.id.imv_scan_cracha_qr_code)).getDrawable() instanceof BitmapDrawable);
        // Asking to scan again brings back the scanner frame and its handler for the next code.
        main.findViewById(R.id.txv_scan_cracha_scan_again).performClick();
        AppRun.step();
        assertTrue(shows(main, R.id.frm_scan_cracha_scanner));
        // A code the server does not know leads to the no-data panel, titled with the app's
        // no-data message.
        scan(scanner, "codigo-desconhecido");
        waitShown(main, R.id.lil_scan_cracha_no_data);
        assertEquals(main.getString(R.string.no_data_returned_message), text(main, R.id.txv_scan_cracha_title));
        main.findViewById(R.id.txv_scan_cracha_try_another).performClick();
        AppRun.step();
        assertTrue(shows(main, R.id.frm_scan_cracha_scanner));
    }

    @Test
    public void badgeScanWithoutTheCameraPermissionGoesBackHome() throws Exception {
        MainActivity main = AppRun.launch();
        AppRun.tapMenu(main, R.id.nav_menu_scan_cracha);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The request asks for the camera permission and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AppRun.waitForDialog("permissão para uso da câmera");
        // Confirming the dialog returns the app to its idle content controller, the home screen.
        AppRun.tapDialog(true);
        assertTrue(main.getCurrentUsedGUIController() instanceof IdleContentController);
    }

    /** What the scanner library does with a decoded frame: hands the QR text to the result handler. */
    private static void scan(ZXingScannerView scanner, String qr) throws Exception {
        // Reads the handler the app registered with the scanner from the library's private field.
        // handleResult is what the library calls on a decoded frame. If no handler is set, the
        // cast value is null and the call throws.
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        ((ZXingScannerView.ResultHandler) handler.get(scanner)).handleResult(new Result(qr, null, null, BarcodeFormat.QR_CODE));
    }

    private static View find(View view, String text) {
        // Matches only a visible TextView whose whole text is equal to the one given; a partial
        // match does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
            return view;
        // Depth-first search in child order, returning the first match, so a hidden copy of the
        // text is passed over.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        // Null when no shown view carries the text.
        return null;
    }
}
