/*
 * Drives the import screen end to end under Robolectric, against a local HTTP portal server
 * started for each test on a free port, with the importer pointed at it through the
 * Importer.PORTAL_ADDRESS system property. Each test fills the form through login(), which picks
 * the portal in the spinner and clicks sign-in. The import then runs on a background thread, so
 * waitFor polls a condition while idling the main looper to deliver that thread's posts.
 * waitForSelectionList waits for the ImportFragment to be added and returns its adapter, and the
 * stored results are checked through the DAO singletons once the activity finishes.
 */
package br.com.melrera.minhasnotas.importer;

import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.ImportActivity;
import br.com.melrera.minhasnotas.activity.MainActivity;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.HorarioDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status;
import br.com.melrera.minhasnotas.ui.adapter.ImportAdapter;
import br.com.melrera.minhasnotas.ui.dialogs.ImportFragment;
import portals.PortalServer;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J18 from ImportActivity, against the portals' stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ImportJobTest {

    /**
     * Started before each test and stopped after it; its bound port goes into the importer's
     * address property.
     */
    private PortalServer portal;
    /**
     * Set by each test before it calls login, select, waitForSelectionList or selectionList, which
     * all read it.
     */
    private ImportActivity activity;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports the one actually bound, so
        // runs don't clash over a fixed port.
        portal = PortalServer.start(0);
        System.setProperty(Importer.PORTAL_ADDRESS, "http://127.0.0.1:" + portal.getPort());
    }

    @After
    public void stopPortal() {
        // The property is process-wide, so it is cleared together with stopping the server it
        // names.
        System.clearProperty(Importer.PORTAL_ADDRESS);
        portal.stop();
    }

    @Test
    public void newUserImportsSigaaCoursesWithGradesStatusAndTimetable() {
        // The courses screen's add button, then its "Importar" choice.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted work from setup, so the courses fragment sits in the container before it
        // is looked up.
        ShadowLooper.idleMainLooper();
        Fragment courses = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // find walks the fragment's view tree depth-first and clicks the first
        // FloatingActionButton it meets.
        find(courses.getView(), FloatingActionButton.class).performClick();
        MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's RecyclerView lays out its rows only when the looper runs; before that,
        // findViewHolderForAdapterPosition can return null. Position 2 is the third choice.
        ShadowLooper.idleMainLooper();
        add.getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();
        // Robolectric records the started intent instead of launching it, so the test builds
        // ImportActivity from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();

        // Choosing IFAL shows the info card, and clicking it opens a dialog whose text is the
        // SIGAA message.
        select(ImporterType.IFAL);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_card).getVisibility());
        activity.findViewById(R.id.info_card).performClick();
        MaterialDialog info = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_ufpb_sigaa), info.getContentView().getText().toString());
        info.dismiss();
        TextView progress = activity.findViewById(R.id.progress);
        login(ImporterType.IFAL, "joao.silva", "segredo1");
        // The list appears only after the background import has fetched everything; the progress
        // text still shows the last step it reached.
        ListAdapter list = waitForSelectionList();
        assertEquals("Obtendo histórico...", progress.getText().toString());

        // Newest semester first, every course new for a new user, so all preselected.
        assertEquals(6, list.getCount());
        assertEquals("2018.2", ((Disciplina) list.getItem(0)).getSemestre());

        // The OK action stores the checked rows; the store finishes off the main thread, so the
        // test polls until the activity is finishing.
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        waitFor(activity::isFinishing);
        assertEquals("Disciplinas importadas", ShadowToast.getTextOfLatestToast());

        // Each active course is reloaded with findWithDetails, so its grades, status and timetable
        // details are filled in before the checks.
        Map<String, Disciplina> stored = new HashMap<>();
        for (Disciplina d : DisciplinaDao.getInstance().listActive()) {
            stored.put(d.getNome(), DisciplinaDao.getInstance().findWithDetails(d.getId()));
        }
        assertEquals(6, stored.size());
        Disciplina calculo = stored.get("CÁLCULO I");
        assertEquals("2018.1", calculo.getSemestre());
        assertEquals(8.5, calculo.getMediaFinal(), 0.001);
        assertEquals(Status.APENAS_MEDIA_APROVADO, calculo.getStatus());
        assertEquals(4.2, stored.get("FÍSICA I").getMediaFinal(), 0.001);
        assertEquals(Status.APENAS_MEDIA_REPROVADO, stored.get("FÍSICA I").getStatus());
        assertEquals(Status.REPROVADO_POR_FALTA, stored.get("QUÍMICA GERAL").getStatus());
        assertEquals(Status.TRANCADA, stored.get("INGLÊS INSTRUMENTAL").getStatus());
        assertEquals(6, stored.get("ESTRUTURAS DE DADOS").getCreditos());
        // The timetable shows up twice: as text in the course details, and as Horario rows under
        // the course's myid.
        assertTrue(stored.get("CÁLCULO II").getDetails().contains("07:10 08:50 A1"));
        assertFalse(HorarioDao.getInstance().getByDiscipline(stored.get("CÁLCULO II").getMyid()).isEmpty());
    }

    @Test
    public void sigaaPortalThroughTheAppsSocketFactoryImports() {
        // Built without an intent, straight to the form.
        activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
        login(ImporterType.UFRN, "joao.silva", "segredo1");
        assertEquals(6, waitForSelectionList().getCount());
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        waitFor(activity::isFinishing);
        assertEquals("Disciplinas importadas", ShadowToast.getTextOfLatestToast());
        assertEquals(6, DisciplinaDao.getInstance().listActive().size());
    }

    @Test
    public void otherPortalWrongPasswordThenEditAndStoreChosenRows() {
        activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
        Disciplina existente = new Disciplina();
        existente.setNome("Programação I");
        existente.setSemestre("2019.1");
        DisciplinaDao.getInstance().insert(existente);

        // A wrong password fails the import; the test waits until the form is visible again and
        // the toast shows the importer's message.
        login(ImporterType.UFCG, "115110001", "errada");
        // The form comes back after the failed import, with the importer's message in a toast.
        waitFor(() -> activity.findViewById(R.id.login_form).getVisibility() == View.VISIBLE
                && "Login ou senha incorretos!".equals(ShadowToast.getTextOfLatestToast()));

        login(ImporterType.UFCG, "115110001", "ufcg2019");
        // Cast to ImportAdapter to read getCheckedPositions.
        ImportAdapter list = (ImportAdapter) waitForSelectionList();
        // 2019.2 first; the course already stored in its semester is not preselected.
        assertEquals("Cálculo Diferencial e Integral I", ((Disciplina) list.getItem(2)).getNome());
        // Position 3 is left unchecked: it is the course matching the "Programação I" row inserted
        // above for 2019.1.
        assertEquals(Arrays.asList(0, 1, 2, 4), list.getCheckedPositions());

        // Edit a row: the dialog keeps it until its values pass the checks.
        View row = selectionList().getListChildAt(2);
        row.findViewById(R.id.ic_edit).performClick();
        MaterialDialog edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView creditos = edit.getCustomView().findViewById(R.id.qtde_creditos);
        TextView nota = edit.getCustomView().findViewById(R.id.nota);
        // A credit count of "0" and a blank one are both refused with qtde_invalida, and the
        // dialog stays open.
        for (String invalid : new String[] {"0", " "}) {
            creditos.setText(invalid);
            edit.getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals(activity.getString(R.string.qtde_invalida), String.valueOf(creditos.getError()));
        }
        creditos.setText("6");
        // A grade of "11", above ten, and ".", not a number, are both refused with nota_invalida.
        for (String invalid : new String[] {"11", "."}) {
            nota.setText(invalid);
            edit.getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals(activity.getString(R.string.nota_invalida), String.valueOf(nota.getError()));
        }
        nota.setText("8.0");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        // With 6 credits and 8.0, both values pass and the dialog closes.
        assertFalse(edit.isShowing());

        // Select none, then the edited row and the failed one, and store them.
        shadowOf(activity).clickMenuItem(R.id.action_unselect_all);
        row.findViewById(R.id.checkbox).performClick();
        selectionList().getListChildAt(4).findViewById(R.id.checkbox).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        waitFor(activity::isFinishing);
        Map<String, Disciplina> stored = new HashMap<>();
        for (Disciplina d : DisciplinaDao.getInstance().listActive()) {
            stored.put(d.getNome(), DisciplinaDao.getInstance().findWithDetails(d.getId()));
        }
        // 3 = the two chosen rows plus the course inserted before the import.
        assertEquals(3, stored.size());
        Disciplina calculo = stored.get("Cálculo Diferencial e Integral I");
        assertEquals(6, calculo.getCreditos());
        assertEquals(8.0, calculo.getMediaFinal(), 0);
        assertEquals(Status.APENAS_MEDIA_APROVADO, calculo.getStatus());
        assertEquals(3.5, stored.get("Laboratório de Programação I").getMediaFinal(), 0.001);
        assertEquals(Status.APENAS_MEDIA_REPROVADO, stored.get("Laboratório de Programação I").getStatus());
    }

    @Test
    public void bondChoiceRetriesWithTheChosenBond() {
        activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
        login(ImporterType.IFAL, "maria.souza", "segredo2");
        // This login has two bonds, so the importer stops and asks for one in a list dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("ENGENHARIA CIVIL", "TÉCNICO EM EDIFICAÇÕES"), asStrings(dialog.getItems()));
        ShadowLooper.idleMainLooper();
        // Position 1 is "TÉCNICO EM EDIFICAÇÕES"; the import reruns with that bond and lists its 2
        // courses.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();

        ListAdapter list = waitForSelectionList();
        assertEquals(2, list.getCount());
        assertEquals("MATERIAIS DE CONSTRUÇÃO", ((Disciplina) list.getItem(0)).getNome());
    }

    /**
     * The portal is chosen first, then the fields are filled and sign-in is clicked.
     */
    private void login(ImporterType type, String login, String password) {
        select(type);
        ((TextView) activity.findViewById(R.id.login)).setText(login);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
    }

    private void select(ImporterType type) {
        Spinner universidade = activity.findViewById(R.id.universidade);
        // The spinner position is the type's index in ImporterType.getTypes(), so this relies on
        // the spinner listing types in that order; the idle delivers the selection callback.
        universidade.setSelection(Arrays.asList(ImporterType.getTypes()).indexOf(type));
        ShadowLooper.idleMainLooper();
    }

    private ListAdapter waitForSelectionList() {
        // The fragment is added only when the background import ends; the idle after it lets the
        // list get its adapter and rows.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ImportFragment.TAG) != null);
        ShadowLooper.idleMainLooper();
        return selectionList().getAdapter();
    }

    private StickyListHeadersListView selectionList() {
        Fragment selection = activity.getSupportFragmentManager().findFragmentByTag(ImportFragment.TAG);
        return selection.getView().findViewById(R.id.list);
    }

    /**
     * Depth-first search returning the first view of the given type, or null if none is found.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The dialog's items are CharSequences, which need not compare equal to Strings, so they are
     * copied to Strings before being compared with a list of literals.
     */
    private static List<String> asStrings(List<CharSequence> items) {
        String[] strings = new String[items.size()];
        for (int i = 0; i < strings.length; i++) strings[i] = items.get(i).toString();
        return Arrays.asList(strings);
    }

    /** Lets the import's background thread run, handing its posts to the main looper. */
    private static void waitFor(BooleanSupplier done) {
        // A 60-second limit fails the test; the 20 ms sleeps give the background thread time, and
        // an interrupt fails the test as an AssertionError.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
