/*
 * Robolectric tests of the service-request screens and the tracking screen. Each test builds its
 * requests by typing into the current screen's fields and then reads what AppRun.server received.
 * find reads views from the newest child of the changeable layout, and type sets a field's text
 * and steps the looper so the screen's validation runs. giveGpsFix, select, fillContact and
 * fillTypedAddress are built on these. The Device shadows (map, geocoder, installed apps) are
 * configured before launch. Their static state is reset in tearDown so it does not carry into the
 * next test.
 */
package br.com.nortenex.caemarcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Locale;

/** The service requests: the six modes of SolicitarServicoController and the tracking screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceGeocoder.class)
public class ServiceRequestJobsTest {
    /**
     * Set by each test at launch. find, type and text all read through it, so they can only be
     * used after AppRun.launch.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppRun.coldStart();
    }

    @After
    public void tearDown() throws Exception {
        // These are static fields on the Device shadows, so they are reset by hand after every
        // test.
        Device.PlayServicesMap.install(false);
        Device.DeviceGeocoder.address = null;
        Device.DeviceGeocoder.noService = false;
        AppRun.stopServer();
    }

    @Test
    public void serviceRequestSendsPhotosWithTheGpsAddressAndIsTracked() throws Exception {
        // Granting the permissions up front means the screen goes straight to the account picker,
        // camera, gallery, location and phone number without permission prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_STATE);
        Device.installApps();
        Device.PlayServicesMap.install(true);
        // The geocoder's address deliberately has different coordinates from the GPS fix, at
        // -2.5302 and -44.3025. The request must use the fix for latUser and the geocoded point
        // for the map link in obs.
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Rua das Hortas, 210 - Centro, São Luís - MA");
        address.setLatitude(-2.5301);
        address.setLongitude(-44.3027);
        Device.DeviceGeocoder.address = address;
        main = AppRun.launch();
        // The SIM reports +5598988112233, and the phone field is expected to show 98988112233,
        // without the leading +55.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+5598988112233");
        AppRun.link(main, "04512378979", "1020304");
        AppRun.tapMenu(main, R.id.nav_menu_sol_servico);
        assertEquals("Caema➩Serviço", main.getTitle().toString());
        // The account picker opens at once and fills the e-mail; the SIM gives the phone.
        Device.answer(main, 3, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "maria.sousa@example.com"));
        assertEquals("maria.sousa@example.com", text(R.id.solicitar_servico_edt_email));
        assertEquals("98988112233", text(R.id.solicitar_servico_edt_telefone));

        // The map loads, the GPS gives an 8 m fix and the geocoder its address.
        giveGpsFix();
        // The newest map marker carries the geocoded address as its title.
        assertEquals("Rua das Hortas, 210 - Centro, São Luís - MA", Device.PlayServicesMap.markers.get(Device.PlayServicesMap.markers.size() - 1).getTitle());

        View comLocal = find(R.id.solicitar_servico_btn_com_local);
        type(R.id.solicitar_servico_edt_observacao, "Cano");
        // A short observation such as "Cano" keeps the send button disabled, and the full sentence
        // enables it.
        assertFalse(comLocal.isEnabled());
        type(R.id.solicitar_servico_edt_observacao, "Cano quebrado na calçada em frente ao número 45.");
        assertTrue(comLocal.isEnabled());
        // Harmless mistake: an e-mail without "@" keeps both buttons disabled.
        fillTypedAddress();
        type(R.id.solicitar_servico_edt_email, "maria.sousa.example.com");
        assertFalse(comLocal.isEnabled());
        assertFalse(find(R.id.solicitar_servico_btn_informar_local).isEnabled());
        type(R.id.solicitar_servico_edt_email, "maria.sousa@example.com");
        assertTrue(comLocal.isEnabled());
        assertTrue(find(R.id.solicitar_servico_btn_informar_local).isEnabled());

        find(R.id.solicitar_servico_imv_no_local_foto_1).performClick();
        Device.choose("Tirar Foto...");
        Device.takePhoto(main);
        find(R.id.solicitar_servico_imv_no_local_foto_2).performClick();
        Device.choose("Galeria...");
        Device.pickFromGallery(main);
        // Each photo slot stores its picture in the view tag, so a non-null tag means both the
        // camera photo and the gallery pick were accepted.
        assertNotNull(find(R.id.solicitar_servico_imv_no_local_foto_1).getTag());
        assertNotNull(find(R.id.solicitar_servico_imv_no_local_foto_2).getTag());

        comLocal.performClick();
        AppRun.step();
        AppRun.tapDialog(true);
        // waitForDialog returns the dialog text, which is kept so the request number can be
        // compared on the tracking screen.
        String shown = AppRun.waitForDialog("Protocolo:");
        JsonObject sent = last(AppRun.server.getSolicitacoes());
        assertEquals("1020304", sent.get("matricula").getAsString());
        assertEquals(0, sent.get("type").getAsInt());
        assertEquals(2, sent.getAsJsonArray("imgs").size());
        assertEquals("Rua das Hortas, 210 - Centro, São Luís - MA", sent.get("autoAddress").getAsString());
        // latUser comes from the GPS fix (-2.5302), while obs ends with the map query for the
        // geocoded point (-2.5301,-44.3027).
        assertEquals(-2.5302, sent.get("latUser").getAsDouble(), 1e-9);
        assertTrue(sent.get("obs").getAsString().endsWith(main.getString(R.string.MAP_URL_QUERY) + "-2.5301,-44.3027"));
        assertEquals("98988112233", sent.get("telefone").getAsString());
        // The request number is whatever follows the 6-character "R.A.: " label, trimmed. A dialog
        // ending "R.A.: 12345\n" gives "12345".
        String ra = shown.substring(shown.indexOf("R.A.: ") + 6).trim();

        // OK opens the tracking screen, where the request is pending.
        AppRun.tapDialog(true);
        // waitFor keeps polling while the lambda returns null, and it returns the first row once
        // the pending list has one.
        View row = AppRun.waitFor(() -> {
            RecyclerView pendentes = find(R.id.acompanhar_servico_rcy_pendentes);
            return pendentes != null && pendentes.getChildCount() > 0 ? pendentes.getChildAt(0) : null;
        }, 20000);
        assertEquals("R.A.: " + ra, ((TextView) row.findViewById(R.id.acompanhar_servico_row_txv_nr_ra)).getText().toString());
        assertEquals("PENDENTE", ((TextView) row.findViewById(R.id.acompanhar_servico_row_txv_situacao)).getText().toString());
    }

    @Test
    public void leavingTheRequestScreenStopsTheLocationUpdates() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Device.PlayServicesMap.install(true);
        main = AppRun.launch();
        AppRun.link(main, "04512378979", "1020304");
        AppRun.tapMenu(main, R.id.nav_menu_informar_falta__de_agua);
        final LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The screen registers its location listener only after opening, so the test waits for one
        // before leaving.
        AppRun.waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty(), 20000);
        AppRun.tapMenu(main, R.id.nav_menu_acompanhar_servico);
        // Opening another screen must remove every location listener the request screen had
        // registered.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aGpsFixWithoutAGeocoderServiceIsSentAsNotLocated() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        Device.installApps();
        Device.PlayServicesMap.install(true);
        // With no geocoder service, the fix still arrives but no address can be found for it.
        Device.DeviceGeocoder.noService = true;
        main = AppRun.launch();
        AppRun.link(main, "04512378979", "1020304");
        AppRun.tapMenu(main, R.id.nav_menu_sol_servico);
        Device.answer(main, 3, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "maria.sousa@example.com"));
        giveGpsFix();
        fillContact("Cano quebrado na calçada em frente ao número 45.");
        find(R.id.solicitar_servico_btn_com_local).performClick();
        AppRun.step();
        AppRun.tapDialog(true);
        AppRun.waitForDialog("Protocolo:");
        JsonObject sent = last(AppRun.server.getSolicitacoes());
        // The address is then sent as "NÃO LOCALIZADO", and the map link in obs uses the GPS fix's
        // own coordinates.
        assertEquals("NÃO LOCALIZADO", sent.get("autoAddress").getAsString());
        assertTrue(sent.get("obs").getAsString().endsWith("-2.5302,-44.3025"));
    }

    @Test
    public void waterShortageIsReportedForTheActivePropertyWithATypedAddress() throws Exception {
        main = AppRun.launch();
        AppRun.link(main, "04512378979", "1020304");
        AppRun.tapMenu(main, R.id.nav_menu_informar_falta__de_agua);
        assertEquals("Caema➩Falta de Água", main.getTitle().toString());
        fillContact("Sem água desde ontem à tarde.");
        ((TabHost) find(R.id.solicitar_servico_tah_local)).setCurrentTab(1);
        // The address tab at index 1 holds the typed-address fields that the informar_local button
        // sends.
        fillTypedAddress();
        find(R.id.solicitar_servico_btn_informar_local).performClick();
        AppRun.step();
        AppRun.tapDialog(true);
        String shown = AppRun.waitForDialog("Sua solicitação foi recebida pela caema.\nProtocolo: ");
        JsonObject sent = last(AppRun.server.getSolicitacoes());
        assertEquals(4, sent.get("type").getAsInt());
        assertEquals("1020304", sent.get("matricula").getAsString());
        // The name is taken from the linked property's data on the server, not from anything typed
        // on the screen.
        assertEquals("MARIA DE FATIMA SOUSA", sent.get("nome").getAsString());
        assertEquals("Rua Grande, 1020", sent.get("enderecoManual").getAsString());
        assertEquals("São Luís", sent.get("municipioManual").getAsString());
        assertTrue(shown.contains("R.A.: "));
    }

    @Test
    public void reportsWithoutMatriculaAreQueuedForAProtocol() throws Exception {
        main = AppRun.launch();
        int[] menus = {R.id.nav_menu_denunciar, R.id.nav_menu_informar_vazamento, R.id.nav_menu_informar_asfalto_quebrado};
        for (int menu : menus) {
            AppRun.tapMenu(main, menu);
            // The fraud report only needs an observation. The other two reports get phone and
            // e-mail as well.
            if (menu == R.id.nav_menu_denunciar) {
                // Phone and e-mail are optional in a report of fraud.
                assertEquals("Telefone(Opcional)", ((EditText) find(R.id.solicitar_servico_edt_telefone)).getHint().toString());
                type(R.id.solicitar_servico_edt_observacao, "Ligação clandestina no poste 12.");
            } else
                fillContact("Problema na rua em frente à praça.");
            fillTypedAddress();
            find(R.id.solicitar_servico_btn_informar_local).performClick();
            AppRun.step();
            AppRun.tapDialog(true);
            // With no linked property the reports are queued, and the dialog says a protocol is
            // still to be generated.
            AppRun.waitForDialog("está na fila para geração de protocolo");

            AppRun.tapDialog(true);
            // Confirming returns to the home screen, whose view pager must appear before the next
            // menu is tapped.
            AppRun.waitFor(() -> find(R.id.idle_content_view_pager), 20000);
        }
        List<JsonObject> queued = AppRun.server.getSolicitacoesSemMatricula();
        assertEquals(3, queued.size());
        for (int i = 0; i < 3; i++) {
            // Queued reports keep the order they were sent in, with type codes 2, 3 and 5, and the
            // "SEM MATRICULA" marker in place of a matricula.
            assertEquals(new int[]{2, 3, 5}[i], queued.get(i).get("type").getAsInt());
            assertEquals("SEM MATRICULA", queued.get(i).get("matricula").getAsString());
            assertEquals("Rua Grande, 1020", queued.get(i).get("enderecoManual").getAsString());
        }
        // The fraud report was sent without a phone, so its telefone is the empty string rather
        // than missing.
        assertEquals("", queued.get(0).get("telefone").getAsString());
        assertTrue(AppRun.server.getSolicitacoes().isEmpty());
    }

    @Test
    public void reconnectionChecksTheBillsThenSendsOrShowsTheDebt() throws Exception {
        main = AppRun.launch();
        AppRun.link(main, "04512378979", "1020305");
        AppRun.link(main, "04512378979", "1020306");
        AppRun.link(main, "04512378979", "1020304");
        // CORTADO without debt: the bills are checked, none is overdue, and the form opens.
        AppRun.tapMenu(main, R.id.nav_menu_solicitar_religacao);
        final View form = find(R.id.solicitar_servico_dados);
        // The form stays hidden while the property's bills are checked, and it becomes visible
        // only when no debt is found.
        AppRun.waitFor(() -> form.getVisibility() == View.VISIBLE, 20000);
        fillContact("Pedido de religação após pagamento.");
        fillTypedAddress();
        find(R.id.solicitar_servico_btn_informar_local).performClick();
        AppRun.step();
        AppRun.tapDialog(true);
        AppRun.waitForDialog("Protocolo:");
        JsonObject sent = last(AppRun.server.getSolicitacoes());
        assertEquals(1, sent.get("type").getAsInt());
        assertEquals("1020304", sent.get("matricula").getAsString());
        AppRun.tapDialog(true);

        // Switching to a LIGADO property without debt (1020306 has no bills at all) sends the user home.
        AppRun.tapMenu(main, R.id.nav_menu_solicitar_religacao);
        // Switching to 1020306, which has no bills, shows the already-connected dialog, and
        // confirming goes home.
        select(1020306);
        AppRun.waitForDialog("Este imóvel já está com seu ramal de água ligado.");
        AppRun.tapDialog(true);
        AppRun.waitFor(() -> find(R.id.idle_content_view_pager), 20000);

        // Switching to a property with debt shows the debt dialog, whose Consultar opens the bills.
        select(1020304);
        AppRun.tapMenu(main, R.id.nav_menu_solicitar_religacao);
        select(1020305);
        AppRun.waitForDialog("Este imóvel possui débitos e não poderá ser religado até a sua regularização.");
        AppRun.tapDialog(true);
        // Confirming the debt dialog must open the bills screen, identified by its tab host.
        AppRun.waitFor(() -> find(R.id.faturas_tbh_faturas), 20000);
    }

    @Test
    public void trackingShowsNoPendingRequestAndTheClosedOnes() throws Exception {
        main = AppRun.launch();
        AppRun.link(main, "04512378979", "1020304");
        AppRun.tapMenu(main, R.id.nav_menu_acompanhar_servico);
        final View noData = find(R.id.acompanhar_servico_lil_no_data_pendentes);
        AppRun.waitFor(() -> noData.getVisibility() == View.VISIBLE, 20000);
        ((TabHost) find(R.id.acompanhar_servico_tbh_acompanhar_servico)).setCurrentTab(1);
        final RecyclerView executados = find(R.id.acompanhar_servico_rcy_executados);
        View row = AppRun.waitFor(() -> executados.getChildCount() > 0 ? executados.getChildAt(0) : null, 20000);
        assertEquals("ALTERACAO DE VENCIMENTO", rowText(row, R.id.acompanhar_servico_row_txv_nome));
        assertEquals("R.A.: 300100", rowText(row, R.id.acompanhar_servico_row_txv_nr_ra));
        assertTrue(rowText(row, R.id.acompanhar_servico_row_txv_protocolo).startsWith("Protocolo: "));
        // Opening and closing dates must be written day/month/year with two, two and four digits.
        assertTrue(rowText(row, R.id.acompanhar_servico_row_txv_abertura).matches("Aberto em: \\d\\d/\\d\\d/\\d{4}"));
        assertTrue(rowText(row, R.id.acompanhar_servico_row_txv_encerramento).matches("Encerrado em: \\d\\d/\\d\\d/\\d{4}"));
        assertEquals("ENCERRADA", rowText(row, R.id.acompanhar_servico_row_txv_situacao));
        assertFalse(rowText(row, R.id.acompanhar_servico_row_txv_endereco).isEmpty());
        assertEquals("ALTERACAO DO DIA DO VENCIMENTO VIA MOBILE", rowText(row, R.id.acompanhar_servico_row_edt_observacao));
        assertEquals("Vencimento alterado para o dia 10.", rowText(row, R.id.acompanhar_servico_row_edt_parecer));
    }

    @Test
    public void registrationUpdateSendsTheCheckedDataWithDocumentPhotos() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Device.installApps();
        main = AppRun.launch();
        AppRun.link(main, "04512378979", "1020304");
        AppRun.tapMenu(main, R.id.nav_menu_atualizar_cadastro);
        assertEquals("1020304", text(R.id.atualizacao_cadastro_txv_matricula));
        type(R.id.atualizacao_cadastro_edt_celular, "98988112233");
        // The phone field reformats 98988112233 as (98)98811-2233, and the document field formats
        // the 11 digits with dots and a dash.
        assertEquals("(98)98811-2233", text(R.id.atualizacao_cadastro_edt_celular));
        type(R.id.atualizacao_cadastro_edt_cpf_cnpj, "04512378979");
        assertEquals("045.123.789-79", text(R.id.atualizacao_cadastro_edt_cpf_cnpj));
        type(R.id.atualizacao_cadastro_edt_email, "maria.sousa@example.com");
        ((CheckBox) find(R.id.atualizacao_cadastro_chk_legitimidade)).setChecked(true);
        ((CheckBox) find(R.id.atualizacao_cadastro_chk_titularidade)).setChecked(true);
        find(R.id.atualizacao_cadastro_imv_cpf_cnpj_add_foto_1).performClick();
        Device.choose("Tirar Foto...");
        Device.takePhoto(main);
        find(R.id.atualizacao_cadastro_imv_cpf_cnpj_add_foto_2).performClick();
        Device.choose("Galeria...");
        Device.pickFromGallery(main);
        // Harmless mistake: a one-word name shows its hint and keeps Enviar disabled.
        View enviar = find(R.id.atualizacao_cadastro_btn_enviar);
        type(R.id.atualizacao_cadastro_edt_nome_atual, "ana");
        // The name field upper-cases what is typed, and a single word keeps the hint shown and
        // Enviar disabled.
        assertEquals("ANA", text(R.id.atualizacao_cadastro_edt_nome_atual));
        assertEquals(View.VISIBLE, find(R.id.atualizacao_cadastro_txv_nome_hint).getVisibility());
        assertFalse(enviar.isEnabled());
        type(R.id.atualizacao_cadastro_edt_nome_atual, "ana maria sousa");
        // The hint fades out; Android keeps it shown until the fade ends.
        AppRun.waitFor(() -> find(R.id.atualizacao_cadastro_txv_nome_hint).getVisibility() == View.GONE, 5000);
        assertTrue(enviar.isEnabled());

        enviar.performClick();
        AppRun.step();
        AppRun.tapDialog(true);
        AppRun.waitForDialog("Sua solicitação foi recebida pela CAEMA.\nProtocolo: ");
        JsonObject sent = last(AppRun.server.getSolicitacoes());
        // The request type and sub-type codes are fixed numbers checked as-is, and the phone is
        // sent as bare digits without the mask.
        assertEquals(6, sent.get("type").getAsInt());
        assertEquals(966, sent.get("tipoEspecificacao").getAsInt());
        assertEquals("1020304", sent.get("matricula").getAsString());
        assertEquals("ANA MARIA SOUSA", sent.get("nome").getAsString());
        assertEquals("98988112233", sent.get("telefone").getAsString());
        assertEquals(2, sent.getAsJsonArray("imgs").size());
        assertTrue(sent.get("obs").getAsString().contains("DOCUMENTO(CPF): 04512378979\nTELEFONE: 98988112233"));
    }

    /** A view of the screen shown now: the old screen stays in the layout while it fades out. */
    private <T extends View> T find(int id) {
        ViewGroup root = main.findViewById(R.id.main_appbar_lil_root_changeable_layout);
        // The previous screen stays in the root layout while it fades out, so the last child is
        // always the current screen.
        return root.getChildAt(root.getChildCount() - 1).findViewById(id);
    }

    private void select(int matricula) throws Exception {
        android.widget.Spinner spinner = main.findViewById(R.id.main_spn_vinculo_atual);
        // Lets pending work settle so that the spinner holds every linked property before it is
        // scanned.
        AppRun.settle();
        // If no item has the matricula, nothing is selected and the header wait below times out.
        for (int i = 0; i < spinner.getCount(); i++)
            if (((br.com.nortenex.caemarcm.entities.Vinculo) spinner.getItemAtPosition(i)).getMatricula() == matricula)
                spinner.setSelection(i);
        final TextView header = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.main_nav_view))
                .getHeaderView(0).findViewById(R.id.nav_header_txv_matricula);
        // The selection counts as applied only once the navigation header shows the chosen
        // matricula.
        AppRun.waitFor(() -> header.getText().toString().equals(String.valueOf(matricula)), 20000);
    }

    /** The GPS gives an 8 m fix, until the screen shows that precision. */
    private void giveGpsFix() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-2.5302);
        fix.setLongitude(-44.3025);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        final TextView precision = find(R.id.solicitar_servico_txv_precision);
        // The fix is simulated again on every poll because the screen may not have registered its
        // listener at first. An accuracy of 8 must show as "Melhor precisão: 8".
        AppRun.waitFor(() -> {
            shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            return precision.getText().toString().startsWith("Melhor precisão: 8");
        }, 20000);
    }

    private void fillContact(String observacao) {
        type(R.id.solicitar_servico_edt_observacao, observacao);
        type(R.id.solicitar_servico_edt_telefone, "98988112233");
        type(R.id.solicitar_servico_edt_email, "maria.sousa@example.com");
    }

    private void fillTypedAddress() {
        type(R.id.solicitar_servico_edt_informar_local_endereco, "Rua Grande, 1020");
        type(R.id.solicitar_servico_edt_informar_local_complemento, "Loja 2");
        type(R.id.solicitar_servico_edt_informar_local_municipio, "São Luís");
    }

    private void type(int id, String value) {
        ((EditText) find(id)).setText(value);
        // Steps the looper after each change so the screen's text watchers reformat the field and
        // update which buttons are enabled.
        AppRun.step();
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static JsonObject last(List<JsonObject> list) {
        // Fails the test rather than throwing an index error when the server received no request.
        assertFalse(list.isEmpty());
        return list.get(list.size() - 1);
    }
}
