/*
 * Drives the bills screens end to end against the stub server. Each test cold-starts the app and
 * links document 04512378979 to a matrícula whose data the stub serves. The test then taps menus
 * and buttons and checks rows, dialogs, started intents, and what the server received. Every
 * helper polls through AppRun.waitFor, which steps the main looper and fails with an
 * AssertionError after 20 seconds.
 */
package br.com.nortenex.caemarcm;

import static br.com.nortenex.caemarcm.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Jobs of the bills: list, barcode, PDF, CND, card payment and due day. */
@RunWith(RobolectricTestRunner.class)
public class BillsJobsTest {
    /**
     * The day format the rows and dialogs show, e.g. a date eight days ahead renders as two-digit
     * day, month and four-digit year with slashes.
     */
    private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // coldStart resets the app's singletons and starts the stub server if none is running, so
        // each test begins like a new process.
        coldStart();
        main = launch();
    }

    @After
    public void tearDown() {
        // Stopping here means the next test's coldStart starts a new server instance.
        stopServer();
    }

    private View visible(final int id) throws Exception {
        return waitFor(new Callable<View>() {
            @Override
            public View call() {
                View v = main.findViewById(id);
                // isShown also requires every ancestor to be visible and attached, so a view in a
                // hidden tab or an old screen is not returned.
                return v != null && v.isShown() ? v : null;
            }
        }, 20000);
    }

    /** The row views of the position of a list, scrolled to and laid out. */
    private View row(int listId, final int position) throws Exception {
        final RecyclerView list = (RecyclerView) visible(listId);
        // The holder only exists after a layout pass, which the polling below gets through step;
        // reading it right after scrolling would give null.
        list.scrollToPosition(position);
        return waitFor(new Callable<View>() {
            @Override
            public View call() {
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
                return h == null ? null : h.itemView;
            }
        }, 20000);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int statusColor(View row) {
        // The status strip is painted with a plain color, so its background is a ColorDrawable;
        // any other drawable would throw ClassCastException here.
        return ((ColorDrawable) row.findViewById(R.id.faturas_list_row_viw_status).getBackground()).getColor();
    }

    private Intent started() throws Exception {
        return waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                // getNextStartedActivity removes the intent it returns, so successive calls yield
                // successive launches.
                return shadowOf(main).getNextStartedActivity();
            }
        }, 20000);
    }

    /** The chooser's intent, with its PDF written under the app's Download files. */
    private Intent pdfIn(Intent chooser, String prefix) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // ACTION_VIEW carries the content URI as its data, while ACTION_SEND carries it in
        // EXTRA_STREAM.
        Uri uri = Intent.ACTION_VIEW.equals(inner.getAction()) ? inner.getData() : (Uri) inner.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("br.com.nortenex.caemarcm.provider", uri.getAuthority());
        assertEquals("application/pdf", inner.getType());
        // The URI's last segment is taken as the file name inside the app's external Downloads
        // folder.
        File pdf = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), uri.getLastPathSegment());
        assertTrue(pdf.getName().startsWith(prefix));
        // ISO-8859-1 maps each byte to one char, so the binary file decodes without loss and the
        // "%PDF" header check is exact.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        return inner;
    }

    private void openBills(String matricula) throws Exception {
        link(main, "04512378979", matricula);
        tapMenu(main, R.id.nav_menu_faturas);
    }

    @Test
    public void billsShowOpenAndPaidTabsAndReloadAfterNoConnection() throws Exception {
        link(main, "04512378979", "1020305");
        // With the server down, opening bills fails and the no-connection layout must appear; the
        // same port is then restarted, and Reload must fetch again.
        stopServer();
        tapMenu(main, R.id.nav_menu_faturas);
        visible(R.id.lil_no_connection_faturas);
        server = StubServer.start(PORT);
        main.findViewById(R.id.txv_reload_faturas).performClick();

        // Em Aberto: newest reference first; 7101 due in 8 days, 7102 overdue by 22 days.
        View aVencer = row(R.id.rcy_faturas_faturas, 0), vencida = row(R.id.rcy_faturas_faturas, 1);
        String ref = LocalDate.now().minusMonths(1).format(DateTimeFormatter.ofPattern("MMMM/yyyy"));
        // The month name is formatted in the default locale and only its first letter is
        // upper-cased to match the row.
        assertEquals(ref.substring(0, 1).toUpperCase() + ref.substring(1), text(aVencer, R.id.faturas_list_row_txv_referencia));
        assertEquals(LocalDate.now().plusDays(8).format(DIA), text(aVencer, R.id.faturas_list_row_txv_vencimento));
        assertEquals("R$ 84.10", text(aVencer, R.id.faturas_list_row_txv_valor));
        assertEquals("A VENCER", text(aVencer, R.id.faturas_list_row_txv_sit_pagamento));
        assertEquals(ContextCompat.getColor(main, R.color.semaforo_yellow), statusColor(aVencer));
        assertEquals("VENCIDA", text(vencida, R.id.faturas_list_row_txv_sit_pagamento));
        assertEquals(ContextCompat.getColor(main, R.color.semaforo_red), statusColor(vencida));
        assertEquals(View.GONE, main.findViewById(R.id.txv_gerar_cnd).getVisibility());

        ((TabHost) main.findViewById(R.id.faturas_tbh_faturas)).getTabWidget().getChildTabViewAt(1).performClick();
        View paga = row(R.id.rcy_faturas_pagamentos, 0);
        assertEquals("PAGA EM " + LocalDate.now().minusDays(86).format(DIA), text(paga, R.id.faturas_list_row_txv_sit_pagamento));
        assertEquals(ContextCompat.getColor(main, R.color.semaforo_green), statusColor(paga));
        // Paid bills hide the copy-barcode button, so only open bills can be copied.
        assertEquals(View.GONE, paga.findViewById(R.id.faturas_list_row_btn_copiar_cod).getVisibility());
    }

    @Test
    public void aMatriculaWithoutBillsShowsNoData() throws Exception {
        // 1020306 has no bills at all: the server's 404 shows as no data, without Gerar CND.
        link(main, "04512378979", "1020306");
        tapMenu(main, R.id.nav_menu_faturas);
        visible(R.id.lil_no_data_faturas);
        assertEquals(View.GONE, main.findViewById(R.id.txv_gerar_cnd).getVisibility());
    }

    @Test
    public void copiesTheBarcodeDigitsWithAToast() throws Exception {
        openBills("1020305");
        View open = row(R.id.rcy_faturas_faturas, 0);
        String shown = text(open, R.id.faturas_list_row_txv_cod_barras);
        open.findViewById(R.id.faturas_list_row_btn_copiar_cod).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.matches("\\d{48}"));
        // The shown barcode may contain separators; the copied clip must equal its digits only,
        // exactly 48 of them.
        assertEquals(shown.replaceAll("\\D", ""), copied);
        assertEquals("Copiado para a área de transferência.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensAndSharesTheBillPdf() throws Exception {
        openBills("1020305");
        View open = row(R.id.rcy_faturas_faturas, 0);
        open.findViewById(R.id.faturas_list_row_btn_emitir).performClick();
        Intent view = pdfIn(started(), "fatura");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("Documento Gerado", ShadowToast.getTextOfLatestToast());

        // The row view is reused; started() now yields the SEND launch, because the VIEW intent
        // was already taken.
        open.findViewById(R.id.faturas_list_row_btn_enviar).performClick();
        Intent send = pdfIn(started(), "fatura");
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    @Test
    public void cndWithDebtOffersTheBills() throws Exception {
        link(main, "04512378979", "1020305");
        tapMenu(main, R.id.nav_menu_cnd);
        waitForDialog("possui débitos");
        // The dialog's OK button is relabelled "Consultar", and tapping it must lead to the open
        // bills list, whose first row is awaited.
        assertEquals("Consultar", ((TextView) dialog().findViewById(R.id.custom_dialog_ok_button)).getText().toString());
        tapDialog(true);
        row(R.id.rcy_faturas_faturas, 0);
    }

    @Test
    public void cndWithoutDebtOpensTheCertificatePdf() throws Exception {
        // 1020304 has no open debt, so the CND menu shows the empty bills layout with Gerar CND
        // visible.
        link(main, "04512378979", "1020304");
        tapMenu(main, R.id.nav_menu_cnd);
        visible(R.id.lil_no_data_faturas);
        visible(R.id.txv_gerar_cnd).performClick();
        assertEquals(Intent.ACTION_VIEW, pdfIn(started(), "cnd").getAction());
    }

    @Test
    public void paysABillByCardAfterTheConfirmation() throws Exception {
        openBills("1020305");
        row(R.id.rcy_faturas_faturas, 0).findViewById(R.id.faturas_list_row_btn_cartao).performClick();
        waitForDialog("redirecionado");
        tapDialog(true);
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The card payment opens one fixed link from resources, whatever bill was tapped.
        assertEquals(main.getString(R.string.PAGAMENTO_CARTAO_LINK), web.getDataString());
    }

    private ToggleButton day(String grid, int day) throws Exception {
        visible(R.id.alterar_vencimento_lil_dates);
        // Day buttons are found by tag "alterar_vencimento_tbt_<grid>_<day>", grid being mesmo_mes
        // or mes_seguinte; findViewWithTag gives null for a tag not present.
        return main.findViewById(R.id.alterar_vencimento_lil_dates).findViewWithTag("alterar_vencimento_tbt_" + grid + "_" + day);
    }

    @Test
    public void changesTheDueDayAndTracksTheRequest() throws Exception {
        // 1020305: due on the 25th of the same month; group 12 offers 25, 28 and 5, 10, 15 next month.
        link(main, "04512378979", "1020305");
        tapMenu(main, R.id.nav_menu_alterar_dia_vencimento);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Day 26 turning disabled signals that the group's allowed days have been applied
                // to the grid.
                return !day("mesmo_mes", 26).isEnabled();
            }
        }, 20000);
        assertTrue(day("mesmo_mes", 25).isChecked());
        assertEquals("X", day("mesmo_mes", 26).getText().toString());
        assertTrue(day("mes_seguinte", 10).isEnabled());
        assertEquals("X", day("mes_seguinte", 11).getText().toString());

        day("mesmo_mes", 28).performClick();
        main.findViewById(R.id.btn_alterar_vencimento_enviar).performClick();
        waitForDialog("do dia 25 para o dia 28?");
        tapDialog(true);
        String shown = waitForDialog("Protocolo");
        // The first request the stub recorded; 967 is the specification type the due-day change is
        // expected to carry.
        JsonObject sent = server.getSolicitacoes().get(0);
        assertEquals(967, sent.get("tipoEspecificacao").getAsInt());
        assertTrue(sent.get("obs").getAsString().endsWith("NOVO VENCIMENTO: 28 - MESMO MES"));
        // (?s) lets .* cross the newline between dialog title and message; the message must end
        // with the protocol line and then the R.A. line.
        assertTrue(shown.matches("(?s).*Protocolo: \\d+\nR\\.A\\.: \\d+"));
        // 6 is the length of "R.A.: ", so ra is the digits after it.
        String ra = shown.substring(shown.indexOf("R.A.: ") + 6);
        tapDialog(true);
        View tracked = row(R.id.acompanhar_servico_rcy_pendentes, 0);
        assertEquals("R.A.: " + ra, text(tracked, R.id.acompanhar_servico_row_txv_nr_ra));
    }

    @Test
    public void aDueDayChangeRefusedWithAnErrorCodeShowsTheServersReason() throws Exception {
        link(main, "04512378979", "1020305");
        tapMenu(main, R.id.nav_menu_alterar_dia_vencimento);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !day("mesmo_mes", 26).isEnabled();
            }
        }, 20000);
        // The utility's records no longer hold the matrícula, and its server refuses with 422.
        server.setImovel("1020305", "matricula", "1020399");
        // Both changes are made after the grid loaded, so only the send hits the refusal and the
        // dialog must show the server's reason.
        server.setCodigoRecusa(422);
        day("mesmo_mes", 28).performClick();
        main.findViewById(R.id.btn_alterar_vencimento_enviar).performClick();
        waitForDialog("do dia 25 para o dia 28?");
        tapDialog(true);
        waitForDialog("Matrícula 1020305 não encontrada.");
    }

    @Test
    public void refusesTheCurrentDueDay() throws Exception {
        link(main, "04512378979", "1020305");
        tapMenu(main, R.id.nav_menu_alterar_dia_vencimento);
        // Called only to wait for the grid; 25 is already the checked current day, so no click is
        // made.
        day("mesmo_mes", 25);
        main.findViewById(R.id.btn_alterar_vencimento_enviar).performClick();
        waitForDialog("dia 25, já é a data de vencimento atual");
        // Choosing the current day must be rejected locally, with nothing sent.
        assertTrue(server.getSolicitacoes().isEmpty());
    }

    @Test
    public void changesADueDayNoGridHoldsAfterAVinculoChange() throws Exception {
        // 1020304 falls due on the 31st, which neither grid holds; 2050607's 15th is preselected.
        server.setImovel("1020304", "diaVencimentoImovel", "31");
        link(main, "04512378979", "1020304");
        link(main, "01234567000195", "2050607");
        // Waits for both links' saves and callbacks, so the menu tap cannot be redrawn by a late
        // callback.
        settle();
        tapMenu(main, R.id.nav_menu_alterar_dia_vencimento);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return day("mes_seguinte", 15).isChecked() && !day("mes_seguinte", 16).isEnabled();
            }
        }, 20000);
        ((Spinner) main.findViewById(R.id.main_spn_vinculo_atual)).setSelection(1); // 1020304, group 07
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return day("mesmo_mes", 20).isEnabled() && !day("mesmo_mes", 21).isEnabled();
            }
        }, 20000);
        // Day 31 is in neither grid, so nothing is preselected and sending now must prompt for a
        // day.
        main.findViewById(R.id.btn_alterar_vencimento_enviar).performClick();
        waitForDialog("Selecione o novo dia de vencimento.");
        tapDialog(true);
        day("mesmo_mes", 20).performClick();
        main.findViewById(R.id.btn_alterar_vencimento_enviar).performClick();
        waitForDialog("do dia 31 para o dia 20?");
    }

    @Test
    public void anAnswerWithoutDaysShowsThatNoneIsAvailable() throws Exception {
        // The server offers group 13 no day: it answers OK with an empty body.
        server.setImovel("1020305", "grupoFaturamento", "13");
        link(main, "04512378979", "1020305");
        tapMenu(main, R.id.nav_menu_alterar_dia_vencimento);
        // An OK reply with an empty body must be read as no days offered, not as an error.
        waitForDialog("Ainda não existem datas disponíveis");
    }
}
