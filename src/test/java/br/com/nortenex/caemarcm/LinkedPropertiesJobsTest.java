/*
 * Runs the linking of properties end to end under Robolectric, each test starting from a cold
 * start in setUp and stopping the server in tearDown. Tests drive real views: they type into the
 * Vincular form, tap buttons and dialogs, and step the looper through AppRun's helpers, then check
 * what the header, toolbar, spinner and lists show. The saved helper reads vinculos.obj straight
 * from the files directory, so checks on persistence compare a matrícula-to-selected map instead
 * of in-memory state. Server-side effects are read from server, whose recorded requests and
 * configured answers (setImovel, failOnce) also steer the sync at start.
 */
package br.com.nortenex.caemarcm;

import static br.com.nortenex.caemarcm.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import br.com.nortenex.caemarcm.cloudmessaging.MessagingReceiver;
import br.com.nortenex.caemarcm.entities.Vinculo;

import com.google.gson.JsonObject;

@RunWith(RobolectricTestRunner.class)
public class LinkedPropertiesJobsTest {
    /**
     * CPF has 11 digits and CNPJ 14, the two lengths the form accepts; the tests link 1020304
     * under the CPF and 2050607 under the CNPJ.
     */
    private static final String CPF = "04512378979", CNPJ = "01234567000195";

    @Before
    public void setUp() throws Exception {
        // A new process has no topic store that Firebase cached for an earlier test's app.
        java.lang.reflect.Field cached = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference");
        // The field is looked up by its declared name, so setAccessible lets it be written even if
        // it is not public; set with a null target writes the static field.
        cached.setAccessible(true);
        cached.set(null, null);
        coldStart();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if id names a view that is not a TextView, and
        // NullPointerException if root holds no view with that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View header(MainActivity main) {
        // Header 0 is the navigation view's first header, where the nome, matrícula, documento and
        // endereço texts are read.
        return ((NavigationView) main.findViewById(R.id.main_nav_view)).getHeaderView(0);
    }

    private static void waitForText(final View root, final int id, final String text) throws Exception {
        // The condition compares the whole current text with the wanted one, so a partial match
        // keeps it false until the limit of 20000.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(root, id));
            }
        }, 20000);
    }

    /** The saved properties, matrícula → selected, as vinculos.obj holds them; null while it is rewritten. */
    @SuppressWarnings("unchecked")
    private static HashMap<Integer, Boolean> saved(Activity a) throws Exception {
        HashMap<Integer, Boolean> r = new HashMap<>();
        // A file that does not exist yet gives an empty map, which the tests read as nothing
        // saved.
        File f = new File(a.getFilesDir(), "vinculos.obj");
        if (!f.exists())
            return r;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            // The stored object maps a key to a list of Vinculo; the keys are dropped and every
            // Vinculo of every list goes into one map, so a matrícula found twice keeps the flag
            // of the last one read.
            for (ArrayList<Vinculo> vs : ((HashMap<String, ArrayList<Vinculo>>) in.readObject()).values())
                for (Vinculo v : vs)
                    r.put(v.getMatricula(), v.isSelected());
        } catch (java.io.IOException e) {
            // A read that fails mid-write gives null instead of a partial map; since equals
            // against null is false, a condition passed to waitFor stays false until a whole file
            // can be read.
            return null;
        }
        return r;
    }

    /** A restart: what the running start has scheduled (its drawer opening 500 ms in) runs out, then a new process. */
    /** Links 1020304 and then 2050607, which stays active, and waits until both are saved. */
    private static void linkBoth() throws Exception {
        MainActivity main = launch();
        link(main, CPF, "1020304");
        link(main, CNPJ, "2050607");
        // Each link leaves the property it adds as the selected one, so only the later 2050607 is
        // expected true.
        HashMap<Integer, Boolean> both = new HashMap<>();
        both.put(1020304, false);
        both.put(2050607, true);
        // Waits on the file and not the screen, so a restart that follows reads both entries.
        waitFor(() -> both.equals(saved(main)), 20000);
    }

    private static MainActivity restart() throws Exception {
        for (int i = 0; i < 50; i++)
            step();
        coldStart();
        // The returned activity belongs to the new process; views taken before the restart belong
        // to the old one.
        return launch();
    }

    /**
     * Fills the CPF/CNPJ and Matrícula fields and taps search without waiting, so callers check a
     * dialog or wait for a result themselves.
     */
    private static void search(MainActivity main, String documento, String matricula) {
        ((EditText) main.findViewById(R.id.vincular_edt_cpf_cnpj)).setText(documento);
        ((EditText) main.findViewById(R.id.vincular_edt_cnpj_matricula)).setText(matricula);
        main.findViewById(R.id.vincular_imb_search).performClick();
    }

    @Test
    public void linksFromThePromptWithItsCheckedMistakesAndFromTheHeader() throws Exception {
        MainActivity main = launch();
        TextView prompt = main.findViewById(R.id.main_txv_matricula_atual);
        // The toolbar prompt reads ative_um_vinculo while nothing is linked; clicking it opens the
        // Vincular screen, whose title is checked after one step.
        waitForText(main.findViewById(android.R.id.content), R.id.main_txv_matricula_atual, main.getString(R.string.ative_um_vinculo));
        prompt.performClick();
        step();
        assertEquals("Caema➩Vincular", main.getTitle().toString());

        // A lone space counts as empty, so the blank-fields dialog shows and not the length one.
        search(main, " ", "");
        assertEquals("Campos vazios\nOs campos CPF/CNPJ e Matrícula devem ser preenchidos.", dialogText());
        tapDialog(true);
        // Ten digits is neither 11 for a CPF nor 14 for a CNPJ, so the length dialog shows.
        search(main, "4512378979", "1020304");
        assertTrue(dialogText().startsWith("Preenchimento Inválido\nÉ necessário que o campo CPF/CNPJ tenha 14 digitos se for CNPJ, ou 11"));
        tapDialog(true);
        // A CPF of the right length with a matrícula the server does not know: the not-found
        // dialog shows and the empty map confirms nothing was saved.
        search(main, CPF, "9999999");
        waitForDialog("Nenhum dado foi encontrado para esta consulta.");
        tapDialog(true);
        assertTrue(saved(main).isEmpty());

        // The found property appears as one row, and the save button is visible only once the
        // result has arrived.
        search(main, CPF, "1020304");
        final View save = main.findViewById(R.id.vincular_btn_save_vinculos);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return save.getVisibility() == View.VISIBLE;
            }
        }, 20000);
        ListView list = main.findViewById(R.id.vincular_list_view);
        assertEquals(1, list.getAdapter().getCount());
        // A save that cannot be written shows its error and no success; the user stays to save again.
        File obj = new File(main.getFilesDir(), "vinculos.obj"), inTheWay = new File(obj, "x");
        // A directory named vinculos.obj with a file inside sits where the file is written, so the
        // save fails.
        assertTrue(obj.mkdir() && inTheWay.createNewFile());
        save.performClick();
        step();
        // The first tapDialog answers the dialog shown on save; only after it is the error dialog
        // awaited.
        tapDialog(true);
        assertTrue(waitForDialog("vinculos.obj").startsWith("Erro\n"));
        // Every dialog shown so far is checked, not only the last, so a success message that
        // showed briefly would still fail the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(R.id.custom_dialog_message);
            assertFalse(message != null && message.getText().toString().contains("sucesso"));
        }
        tapDialog(true);
        assertEquals("Caema➩Vincular", main.getTitle().toString());
        // The inner file must be deleted first, since a non-empty directory cannot be deleted;
        // both deletes must return true.
        assertTrue(inTheWay.delete() && obj.delete());
        save.performClick();
        step();
        tapDialog(true);
        waitForDialog("Importação realizada com sucesso");
        tapDialog(true);
        waitForText(header(main), R.id.nav_header_txv_nome, "MARIA DE FATIMA SOUSA");
        // After a first link the one entry is the selected one.
        waitFor(() -> java.util.Collections.singletonMap(1020304, true).equals(saved(main)), 20000);

        // link runs the whole flow in one call; the header then shows the company's name, its
        // matrícula and the CNPJ formatted, e.g. 01234567000195 becomes 01.234.567/0001-95.
        link(main, CNPJ, "2050607");
        waitForText(header(main), R.id.nav_header_txv_nome, "PADARIA BOM PAO LTDA");
        assertEquals("2050607", text(header(main), R.id.nav_header_txv_matricula));
        assertEquals("01.234.567/0001-95", text(header(main), R.id.nav_header_txv_documento));
        // The title loses its ➩Vincular part, so the app has left the Vincular screen.
        assertEquals("Caema", main.getTitle().toString());
        HashMap<Integer, Boolean> expected = new HashMap<>();
        expected.put(1020304, false);
        expected.put(2050607, true);
        waitFor(() -> expected.equals(saved(main)), 20000);
    }

    /** Picks a photo for a slot as the gallery app would: the chooser's "Galeria...", then its result. */
    private static void pickFromGallery(MainActivity main, int addIcon, int n) throws Exception {
        main.findViewById(addIcon).performClick();
        ListView options = dialog().findViewById(R.id.custom_dialog_list_view);
        // Clicks every row that reads exactly Galeria...; if none does, no pick starts and the
        // next lines fail.
        for (int i = 0; i < options.getCount(); i++)
            if ("Galeria...".equals(options.getItemAtPosition(i)))
                options.performItemClick(null, i, i);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A 40×30 RGB image is encoded to JPEG bytes in memory for the app to read.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        Uri uri = Uri.parse("content://media/external/images/media/" + n);
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpg.toByteArray()));
        // The answer reuses the intent the app started, with RESULT_OK and the URI as data, as the
        // gallery would return it.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        step();
    }

    private static void installApp(Intent intent) {
        // Registers a resolvable activity for the intent with Robolectric's package manager so the
        // app finds a handler; the package name is built from the action, e.g.
        // app.android.intent.action.PICK.
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "app." + intent.getAction();
        info.activityInfo.name = "Main";
        info.activityInfo.exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void aDocumentThatDiffersOpensTheRegistrationUpdateAndSendsIt() throws Exception {
        MainActivity main = launch();
        // The header's vincular button opens the Vincular screen with nothing linked yet.
        header(main).findViewById(R.id.nav_header_imb_vincular).performClick();
        step();
        // 12345678909 has a CPF's length but differs from what the server holds for 1020304, so
        // the mismatch dialog shows with an Atualizar button.
        search(main, "12345678909", "1020304");
        waitForDialog("o CPF em nosso sistema difere do informado. Atualize seu cadastro.");
        assertEquals("Atualizar", ((TextView) dialog().findViewById(R.id.custom_dialog_ok_button)).getText().toString());
        tapDialog(true);
        assertEquals("Caema➩Atualizar Dados", main.getTitle().toString());
        assertEquals("1020304", text(main.findViewById(android.R.id.content), R.id.atualizacao_cadastro_txv_matricula));
        assertEquals("123.456.789-09", text(main.findViewById(android.R.id.content), R.id.atualizacao_cadastro_edt_cpf_cnpj));
        // The escritura section is visible in this flow, which is why four photo slots are filled
        // below.
        assertEquals(View.VISIBLE, main.findViewById(R.id.atualizacao_cadastro_lil_escritura_imovel).getVisibility());

        ((EditText) main.findViewById(R.id.atualizacao_cadastro_edt_nome_atual)).setText("MARIA DE FATIMA SOUSA");
        ((EditText) main.findViewById(R.id.atualizacao_cadastro_edt_celular)).setText("98988112233");
        ((EditText) main.findViewById(R.id.atualizacao_cadastro_edt_email)).setText("maria@example.com");
        // The test ticks both declarations and fills every field and photo slot before checking
        // that send is enabled.
        main.findViewById(R.id.atualizacao_cadastro_chk_titularidade).performClick();
        main.findViewById(R.id.atualizacao_cadastro_chk_legitimidade).performClick();
        // Read permission and a gallery app are in place before any photo is picked, so the
        // chooser's Galeria... can start the pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        installApp(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        int[] icons = {R.id.atualizacao_cadastro_imv_cpf_cnpj_add_foto_1, R.id.atualizacao_cadastro_imv_cpf_cnpj_add_foto_2,
                R.id.atualizacao_cadastro_imv_escritura_add_foto1, R.id.atualizacao_cadastro_imv_escritura_add_foto2};
        // Slot i gets URI number i, so the four images have distinct URIs.
        for (int i = 0; i < icons.length; i++)
            pickFromGallery(main, icons[i], i);
        View send = main.findViewById(R.id.atualizacao_cadastro_btn_enviar);
        assertTrue(send.isEnabled());
        send.performClick();
        tapDialog(true);
        waitForDialog("Sua solicitação foi recebida pela CAEMA. Você poderá ter acesso");
        // The first request the server recorded holds the matrícula, an obs text naming the typed
        // CPF, and one entry per picked image.
        JsonObject sol = server.getSolicitacoes().get(0);
        assertEquals("1020304", sol.get("matricula").getAsString());
        assertTrue(sol.get("obs").getAsString().contains("DOCUMENTO(CPF): 12345678909"));
        assertEquals(4, sol.getAsJsonArray("imgs").size());

        // WhatsApp is installed after the send and before the channel list is read; the labels are
        // compared as sets, so their order does not matter.
        Intent whatsApp = new Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.WHATSAPP_LINK)));
        installApp(whatsApp);
        ListView channels = dialog().findViewById(R.id.custom_dialog_list_view);
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < channels.getCount(); i++)
            labels.add(channels.getItemAtPosition(i));
        assertEquals(new TreeSet<>(Arrays.asList("E-mail", "WhatsApp")), new TreeSet<>(labels));
        // The row is clicked at its position in the list as read, so the started activity's data
        // must be the WhatsApp link.
        channels.performItemClick(null, labels.indexOf("WhatsApp"), 0);
        assertEquals(whatsApp.getData(), shadowOf(main).getNextStartedActivity().getData());
        // Nothing was linked: the registration update leaves the saved properties empty.
        assertTrue(saved(main).isEmpty());
    }

    @Test
    public void theRegistrationUpdateKeepsItsPropertyWhenTheActiveOneChanges() throws Exception {
        MainActivity main = launch();
        // Two properties under the same CPF leave 1020306 active and give the toolbar spinner more
        // than one row.
        link(main, CPF, "1020305");
        link(main, CPF, "1020306");
        header(main).findViewById(R.id.nav_header_imb_vincular).performClick();
        step();
        // The update opens for 1020304, which is not among the linked properties.
        search(main, "12345678909", "1020304");
        waitForDialog("o CPF em nosso sistema difere do informado. Atualize seu cadastro.");
        tapDialog(true);
        settle();
        Spinner spinner = main.findViewById(R.id.main_spn_vinculo_atual);
        // Selecting the row for 1020305 makes it the active property, as the header then shows.
        for (int i = 0; i < spinner.getCount(); i++)
            if (((Vinculo) spinner.getItemAtPosition(i)).getMatricula() == 1020305)
                spinner.setSelection(i);
        waitForText(header(main), R.id.nav_header_txv_matricula, "1020305");
        settle();
        // After the change settles, the update screen still shows the property it was opened for,
        // not the new active one.
        assertEquals("1020304", text(main.findViewById(android.R.id.content), R.id.atualizacao_cadastro_txv_matricula));
    }

    @Test
    public void restoresAtStartAndDropsAPropertyWhoseDocumentNoLongerMatches() throws Exception {
        linkBoth();

        MainActivity again = restart();
        // After the restart the active company is restored from the file and shown; row 1 of the
        // spinner's drop-down is the other property, its name filled once its data arrives.
        waitForText(header(again), R.id.nav_header_txv_nome, "PADARIA BOM PAO LTDA");
        final Spinner spinner = again.findViewById(R.id.main_spn_vinculo_atual);
        waitFor(() -> "MARIA DE FATIMA SOUSA".equals(text(spinner.getAdapter().getDropDownView(1, null, spinner), R.id.spn_vinculos_row_txv_nome)), 20000);

        // The server now reports another CNPJ for 2050607, so at the next start its saved document
        // no longer matches.
        server.setImovel("2050607", "cnpj", "99888777000166");
        MainActivity third = restart();
        // One Exclusão dialog names both the dropped matrícula and the one kept and synced; shown
        // is the assertion message, so a failure prints the dialog's text.
        String shown = waitForDialog("Exclusão");
        assertTrue(shown, shown.contains("matricula:2050607, tem informações cadastrais divergentes"));
        assertTrue(shown, shown.contains("matrícula 1020304, que será sincronizado agora."));
        tapDialog(true);
        waitForText(header(third), R.id.nav_header_txv_nome, "MARIA DE FATIMA SOUSA");
        assertEquals("1020304", text(header(third), R.id.nav_header_txv_matricula));
        HashMap<Integer, Boolean> expected = new HashMap<>();
        // The property left becomes the selected one after the drop.
        expected.put(1020304, true);
        waitFor(() -> expected.equals(saved(third)), 20000);
    }

    @Test
    public void theStartsSyncOfAllDropsTheActivePropertyWhoseOwnFetchFailed() throws Exception {
        linkBoth();

        server.setImovel("2050607", "cnpj", "99888777000166");
        // The property's own fetch fails once, so only the start's sync of all properties can
        // reveal the changed CNPJ.
        server.failOnce("/imoveis/matricula/2050607");
        MainActivity again = restart();
        HashMap<Integer, Boolean> expected = new HashMap<>();
        expected.put(1020304, true);
        List<String> names = new ArrayList<>();
        // names keeps the header's name each time the condition is checked, until 1020304 is the
        // header's matrícula and the file holds only it, selected.
        waitFor(() -> {
            names.add(text(header(again), R.id.nav_header_txv_nome));
            return "1020304".equals(text(header(again), R.id.nav_header_txv_matricula)) && expected.equals(saved(again));
        }, 20000);
        assertFalse("the dropped property was shown as the active one", names.contains("PADARIA BOM PAO LTDA"));
    }

    @Test
    public void theToolbarSpinnerSwitchesRemovesAndAdds() throws Exception {
        MainActivity main = launch();
        link(main, CPF, "1020304");
        link(main, CPF, "1020305");
        // The property linked last, 1020305, is active.
        waitForText(header(main), R.id.nav_header_txv_matricula, "1020305");
        tapMenu(main, R.id.nav_menu_atualizar_cadastro);
        View content = main.findViewById(android.R.id.content);
        assertEquals("1020305", text(content, R.id.atualizacao_cadastro_txv_matricula));
        Spinner spinner = main.findViewById(R.id.main_spn_vinculo_atual);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The adapter reference is kept and read again after each change below; in each check here
        // drop-down row 0 is the active one, with its check mark shown and its select and remove
        // buttons gone.
        android.widget.SpinnerAdapter rows = spinner.getAdapter();
        assertEquals(2, rows.getCount());
        View active = rows.getDropDownView(0, null, spinner);
        assertEquals("1020305", text(active, R.id.spn_vinculos_row_txv_matricula));
        assertEquals(View.VISIBLE, active.findViewById(R.id.spinner_vinculos_row_imv_checked).getVisibility());
        assertEquals(View.GONE, active.findViewById(R.id.spinner_vinculos_row_btn_selecionar).getVisibility());
        assertEquals(View.GONE, active.findViewById(R.id.spinner_vinculos_row_btn_remover).getVisibility());
        View other = rows.getDropDownView(1, null, spinner);
        assertEquals("1020304", text(other, R.id.spn_vinculos_row_txv_matricula));

        // Selecting from row 1 makes 1020304 active; the update screen follows the active property
        // and the new active one moves to row 0.
        other.findViewById(R.id.spinner_vinculos_row_btn_selecionar).performClick();
        waitForText(header(main), R.id.nav_header_txv_matricula, "1020304");
        waitForText(content, R.id.atualizacao_cadastro_txv_matricula, "1020304");
        assertEquals("1020304", text(rows.getDropDownView(0, null, spinner), R.id.spn_vinculos_row_txv_matricula));
        HashMap<Integer, Boolean> expected = new HashMap<>();
        expected.put(1020304, true);
        expected.put(1020305, false);
        waitFor(() -> expected.equals(saved(main)), 20000);

        spinner.setSelection(1); // a tap on the drop-down's second row
        waitForText(header(main), R.id.nav_header_txv_matricula, "1020305");
        waitForText(content, R.id.atualizacao_cadastro_txv_matricula, "1020305");
        // With 1020305 active again, 1020304 is back in row 1, where its remove button asks for
        // confirmation.
        View formerlyActive = rows.getDropDownView(1, null, spinner);
        assertEquals("1020304", text(formerlyActive, R.id.spn_vinculos_row_txv_matricula));
        formerlyActive.findViewById(R.id.spinner_vinculos_row_btn_remover).performClick();
        assertEquals("Confirmação\nTem certeza que deseja remover o vínculo com a matrícula 1020304?", dialogText());
        tapDialog(true);
        expected.clear();
        expected.put(1020305, true);
        // The file and the drop-down both shrink to the one left, now selected.
        waitFor(() -> expected.equals(saved(main)) && rows.getCount() == 1, 20000);

        // Row 0's add button opens the Imóveis screen, which holds the Vincular form's CPF/CNPJ
        // field.
        rows.getDropDownView(0, null, spinner).findViewById(R.id.spinner_vinculos_row_btn_adicionar).performClick();
        step();
        assertEquals("Caema➩Imóveis", main.getTitle().toString());
        assertNotNull(main.findViewById(R.id.vincular_edt_cpf_cnpj));
    }

    @Test
    public void theVinculosScreenListsSetsActiveAndRemovesUntilNoneIsLeft() throws Exception {
        MainActivity main = launch();
        link(main, CPF, "1020304");
        link(main, CNPJ, "2050607");
        tapMenu(main, R.id.nav_menu_vinculos);
        assertEquals("Caema➩Vinculos", main.getTitle().toString());
        ExpandableListView list = main.findViewById(R.id.list_vinculos_epl);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals(2, groups.getGroupCount());
        // There is one group per document; the active one comes first, labelled with its formatted
        // document plus /ATIVO and a count of its matrículas.
        View activeGroup = groups.getGroupView(0, true, null, list);
        assertEquals("01.234.567/0001-95/ATIVO", text(activeGroup, R.id.list_vinculos_group_txv_matricula));
        assertEquals("1 Matricula", text(activeGroup, R.id.list_vinculos_group_txv_qtd));
        // The CPF group's label is the CPF formatted, e.g. 04512378979 becomes 045.123.789-79.
        assertEquals("045.123.789-79", text(groups.getGroupView(1, false, null, list), R.id.list_vinculos_group_txv_matricula));
        // Group 1, child 0 is Maria's property, its row showing the details the server returns.
        View maria = groups.getChildView(1, 0, true, null, list);
        assertEquals("1020304", text(maria, R.id.list_vinculos_row_txv_matricula));
        assertEquals("MARIA DE FATIMA SOUSA", text(maria, R.id.list_vinculos_row_txv_nome));
        assertEquals("001-001-012-0045-00678.000", text(maria, R.id.list_vinculos_row_txv_inscricao));
        assertEquals("CORTADO/LIGADO", text(maria, R.id.list_vinculos_row_txv_agua_esgoto));
        assertEquals("Y19A004711", text(maria, R.id.list_vinculos_row_txv_hidrometro));
        assertEquals("RESIDENCIAL/1 ECN", text(maria, R.id.list_vinculos_row_txv_tp_consumo));

        // The set-active button asks for confirmation before changing the active property.
        maria.findViewById(R.id.list_vinculos_row_fab_set_vinculo_ativo).performClick();
        assertEquals("Confirmação\nTem certeza que deseja alterar o vínculo ativo para a matricula 1020304?", dialogText());
        tapDialog(true);
        waitForText(header(main), R.id.nav_header_txv_matricula, "1020304");

        // Group 0 still holds 2050607 as read here; after its removal is confirmed, the file keeps
        // only 1020304 and one group is left.
        View padaria = groups.getChildView(0, 0, true, null, list);
        assertEquals("2050607", text(padaria, R.id.list_vinculos_row_txv_matricula));
        settle();
        padaria.findViewById(R.id.list_vinculos_row_fab_remove_vinculo).performClick();
        tapDialog(true);
        HashMap<Integer, Boolean> expected = new HashMap<>();
        expected.put(1020304, true);
        waitFor(() -> expected.equals(saved(main)) && groups.getGroupCount() == 1, 20000);

        // The last property's remove button stays visible; removing it returns to the screen
        // titled Caema, opens the drawer, empties the file and resets the header's matrícula to
        // sem_dados.
        View last = groups.getChildView(0, 0, true, null, list);
        assertEquals(View.VISIBLE, last.findViewById(R.id.list_vinculos_row_fab_remove_vinculo).getVisibility());
        settle();
        last.findViewById(R.id.list_vinculos_row_fab_remove_vinculo).performClick();
        tapDialog(true);
        waitFor(() -> "Caema".equals(main.getTitle().toString()), 20000);
        DrawerLayout drawer = main.findViewById(R.id.main_layout);
        waitFor(() -> {
            drawer.computeScroll(); // a device's draw pass moves the sliding drawer; Robolectric draws nothing
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 20000);
        assertTrue(saved(main).isEmpty());
        assertEquals(main.getString(R.string.sem_dados), text(header(main), R.id.nav_header_txv_matricula));
    }

    @Test
    public void postsThePushTokenWithEverySavedMatricula() throws Exception {
        MainActivity main = launch();
        // The receiver is set up as a service so onNewToken can be called directly.
        MessagingReceiver receiver = Robolectric.setupService(MessagingReceiver.class);
        receiver.onNewToken("token-1");
        waitFor(() -> server.getTokens().containsKey("token-1"), 20000);
        // A token sent before any link carries an empty list of matrículas.
        assertTrue(server.getTokens().get("token-1").isEmpty());
        link(main, CPF, "1020304");
        waitFor(() -> Arrays.asList(1020304).equals(server.getTokens().get("token-1")), 20000);
        link(main, CNPJ, "2050607");
        // Only the set of matrículas is compared, not their order.
        waitFor(() -> new TreeSet<>(Arrays.asList(1020304, 2050607)).equals(new TreeSet<>(server.getTokens().get("token-1"))), 20000);
        receiver.onNewToken("token-2");
        // A new token replaces the old one on the server and carries both saved matrículas.
        waitFor(() -> server.getTokens().keySet().equals(java.util.Collections.singleton("token-2")), 20000);
        assertEquals(2, server.getTokens().get("token-2").size());
    }

    @Test
    public void asksTheLibraryForTheActivePropertysTopics() throws Exception {
        MainActivity main = launch();
        link(main, CNPJ, "2050607");
        // The library keeps its queue of topic operations as one comma-separated string in these
        // preferences.
        android.content.SharedPreferences store = main.getSharedPreferences("com.google.android.gms.appid", 0);
        // The lambda returns the queue once it holds S!deb_ex_pos_500 and null before that, and
        // ops gets what waitFor returns.
        String ops = waitFor(() -> {
            String q = store.getString("topic_operation_queue", "");
            return q.contains("S!deb_ex_pos_500") ? q : null;
        }, 20000);
        List<String> asked = Arrays.asList(ops.split(","));
        // Each listed S! and U! entry must appear among the queued operations; the queue is the
        // assertion message on failure.
        for (String op : new String[]{"S!all", "S!localidade_5", "S!municipio_SAO_JOSE_DE_RIBAMAR", "S!categoria_COMERCIAL",
                "S!perfil_GRANDE_CONSUMIDOR", "U!sem_deb_ex", "U!deb_ex_ate_500"})
            assertTrue(ops, asked.contains(op));
        assertEquals("PADARIA BOM PAO LTDA", text(header(main), R.id.nav_header_txv_nome));
    }
}
