/*
 * Robolectric tests that drive each course screen the way a user would, plus the static helpers
 * CourseRulesTest also uses. store seeds courses and grades through the DAO singletons;
 * openDisciplinas, courseList and waitFor build MainActivity and pump the main looper until the
 * background-loaded list shows the expected rows; openPopup and popup find the row popup in its
 * own window; editor and save drive the course editor; latestDialog and confirm press a dialog's
 * positive button. Each test acts, idles the looper so posted work runs, then reads the outcome
 * back from the DAO or the views.
 */
package br.com.melrera.minhasnotas.ui.dialogs;

import android.content.ContentUris;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.DisciplinaActivity;
import br.com.melrera.minhasnotas.activity.DisciplinaDialogActivity;
import br.com.melrera.minhasnotas.activity.MainActivity;
import br.com.melrera.minhasnotas.persistence.ProviderJobTest;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.dao.SemestreDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status;
import br.com.melrera.minhasnotas.persistence.entities.Nota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The course jobs run from their entries: the Disciplinas tab (J2), the course editor (J3), the
 * course screen (J4), the row popup (J5) and the share text (J17).
 */
@RunWith(RobolectricTestRunner.class)
public class CourseScreensTest {

    private final DisciplinaDao dao = DisciplinaDao.getInstance();

    /**
     * Inserts a course with the given exam count in the named semester and one grade per value,
     * none if no values are given. The insert yields a URI ending in the row id, but grades link
     * to the course through its myid, looked up separately; the row id is returned because the
     * editor and lookups take it.
     */
    static long store(String nome, String semestre, int provas, double... valores) {
        Disciplina d = ProviderJobTest.course(nome, provas);
        d.setSemestre(semestre);
        long id = ContentUris.parseId(DisciplinaDao.getInstance().insert(d));
        long myid = DisciplinaDao.getInstance().getMyIdById(id);
        for (double v : valores) {
            NotaDao.getInstance().insertNota(ProviderJobTest.grade(myid, v));
        }
        return id;
    }

    /** Lets the loaders' background queries finish and their results reach the screen. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each pass idles the main looper to deliver loader results and sleeps 10 ms, bounding the
        // wait near 4 s at 400 passes. On timeout it returns without failing and the caller's
        // asserts report it; the final idle runs queued work even when the condition held at once.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    static MainActivity openDisciplinas(int courses) throws InterruptedException {
        // setup() takes the activity through create, start and resume. With 0 expected the wait
        // can end before loading finishes, since an empty list also has 0 children.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> courseList(activity).getChildCount() == courses);
        return activity;
    }

    static RecyclerView courseList(AppCompatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A RecyclerView creates row views only when measured and laid out, so a fixed 720 × 2000
        // px size is forced on every call; getChildCount then counts the rows bound to the current
        // data, as long as they fit the height.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        return list;
    }

    private static List<String> cardTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.cardTitle)).getText().toString());
        }
        return titles;
    }

    static MaterialDialog latestDialog() {
        // Idles first so a dialog posted by the last click is shown; the cast fails if the latest
        // dialog is not a MaterialDialog, as with the editor's grade list.
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm() {
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Idles so work the button's callback posts runs before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the row's popup from its options icon, as a user would, and returns its list. */
    static ListView openPopup(AppCompatActivity activity, int row) throws Exception {
        // The popup is shown in a window of its own, outside the activity's view tree, so every
        // window root is scanned; a later match overwrites an earlier one, leaving the last
        // ListView found.
        waitFor(() -> courseList(activity).getChildCount() > row);
        courseList(activity).getChildAt(row).findViewById(R.id.ic_options).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = null;
        for (View root : windowRoots()) {
            ListView found = findList(root);
            if (found != null) menu = found;
        }
        assertNotNull("popup shown", menu);
        return menu;
    }

    static void popup(AppCompatActivity activity, int row, int itemId) throws Exception {
        ListView menu = openPopup(activity, row);
        ListAdapter items = menu.getAdapter();
        // Items are matched by menu id, not position, since which items show depends on the
        // course's status; an absent id fails the test.
        for (int i = 0; i < items.getCount(); i++) {
            if (((android.view.MenuItem) items.getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, items.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("item not visible in the popup");
    }

    @SuppressWarnings("unchecked")
    private static List<View> windowRoots() throws Exception {
        // Reads the mViews list of the platform's WindowManagerGlobal by reflection to reach every
        // window root, copied so windows opened later do not change the list being scanned.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(instance));
    }

    private static Spinner findSpinner(View view) {
        // Depth-first search returning the first Spinner in child order, or null; findList below
        // does the same for ListView.
        if (view instanceof Spinner) return (Spinner) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = findSpinner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void disciplinasTabListsTheChosenSemestersCoursesAndOffersThreeWaysToAdd() throws Exception {
        // With nothing stored the empty icon shows. Three courses in two semesters then give a
        // two-entry semester spinner and, for the selected semester, the 2024.1 courses in name
        // order.
        MainActivity empty = openDisciplinas(0);
        assertTrue(empty.findViewById(R.id.empty_icon).isShown());

        store("Calculo", "2024.1", 2);
        store("Algebra", "2024.1", 2);
        store("Fisica", "2023.2", 2);
        MainActivity activity = openDisciplinas(2);
        Spinner semestres = findSpinner(activity.getWindow().getDecorView());
        assertEquals(2, semestres.getAdapter().getCount());
        RecyclerView list = courseList(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("[Algebra, Calculo]", cardTitles(list).toString());
        assertFalse(activity.findViewById(R.id.empty_icon).isShown());

        // Picking the other semester reloads the list; a course with no grades reports both its
        // exams as still missing.
        semestres.setSelection(1);
        waitFor(() -> courseList(activity).getChildCount() == 1);
        list = courseList(activity);
        assertEquals("[Fisica]", cardTitles(list).toString());
        TextView summary = list.getChildAt(0).findViewById(R.id.cardSummary);
        assertEquals("Ainda restam 2 provas", summary.getText().toString());

        ((DisciplinasFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container))
                .binding.icAdd.fab.performClick();
        // The add button offers three ways to add a course; the dialog's list is laid out by hand
        // like courseList so its first item, entering manually, can be clicked and must start the
        // editor activity.
        MaterialDialog choices = latestDialog();
        assertEquals("[Manualmente, QR-Code, Importar]", choices.getItems().toString());
        RecyclerView items = choices.getRecyclerView();
        items.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 600, 600);
        items.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisciplinaDialogActivity.class.getName(), started.getComponent().getClassName());
    }

    static DisciplinaDialogFragment editor(long id) {
        // The editor takes the course row id in the _id extra; 0 opens an empty form for a new
        // course.
        Intent intent = new Intent().putExtra("_id", id);
        DisciplinaDialogActivity activity = Robolectric.buildActivity(DisciplinaDialogActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (DisciplinaDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DisciplinaDlgFragment");
    }

    static void save(DisciplinaDialogFragment form) {
        // Runs the toolbar's OK item as if tapped; any error or dialog it raises is in place once
        // the looper idles.
        form.binding.toolbar.getMenu().performIdentifierAction(R.id.action_ok, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editorCreatesCoursesInANewSemesterAndRefusesAnEmptyName() {
        DisciplinaDialogFragment form = editor(0);
        form.provasInput.setText("3");
        form.creditosInput.setText("4");
        form.faltasInput.setText("8");
        save(form);
        assertEquals(form.getString(R.string.campo_obrigatorio), form.nomeInput.getError().toString());
        assertEquals(0, dao.count());

        // Both courses pick editor spinner position 3; each save finishes the editor and opens the
        // course screen with the new row id in the id extra, and a single active semester
        // afterwards shows both landed in one semester.
        String semestre = (String) form.binding.semestre.getItemAtPosition(3);
        for (String nome : new String[]{"Cálculo", "Física"}) {
            form = editor(0);
            form.nomeInput.setText(nome);
            form.binding.semestre.setSelection(3);
            form.provasInput.setText("3");
            form.creditosInput.setText("4");
            form.faltasInput.setText("8");
            save(form);
            assertTrue(form.getActivity().isFinishing());
            Intent opened = shadowOf(form.getActivity()).getNextStartedActivity();
            assertEquals(DisciplinaActivity.class.getName(), opened.getComponent().getClassName());
            Disciplina saved = dao.findWithDetails(opened.getLongExtra("id", 0));
            assertEquals(nome, saved.getNome());
            assertEquals(semestre, saved.getSemestre());
            assertEquals(3, saved.getQuantidadeProvas());
        }
        assertEquals(1, SemestreDao.getInstance().listActive().size());
    }

    @Test
    public void editingDropsWeightsByRescalingAndFewerExamsAskWhichGradesToDelete() {
        // Weighted course with sum 2 and one grade of 14 out of 20 with weight 1; switching the
        // average mode to position 0 drops the weights and rescales the grade to 10 points: 14 /
        // 20 × 10 = 7.0.
        Disciplina d = ProviderJobTest.course("Pesada", 2);
        d.setHasPeso(true);
        d.setSomaPesos(2);
        long id = ContentUris.parseId(dao.insert(d));
        Nota n = ProviderJobTest.grade(dao.getMyIdById(id), 14);
        n.setValorMax(20.0);
        n.setPeso(1);
        NotaDao.getInstance().insertNota(n);

        DisciplinaDialogFragment form = editor(id);
        assertEquals("Pesada", form.nomeInput.getText().toString());
        assertEquals("2", form.binding.extraField.getText().toString());
        form.binding.calculoMedia.setSelection(0);
        save(form);
        Disciplina saved = dao.findWithDetails(id);
        assertFalse(saved.hasPeso());
        assertEquals(7.0, saved.getNotasNormais().get(0).getValor(), 0.001);
        assertEquals(10.0, saved.getNotasNormais().get(0).getValorMax(), 0.001);

        // Three exams with grades 5 and 7 cut to one; ticking item 0 of the delete list removes
        // the 5, leaving 7 as the only grade and a passing course.
        long other = store("Leve", "2024.1", 3, 5, 7);
        form = editor(other);
        form.provasInput.setText("1");
        save(form);
        chooseGrades(0);
        Disciplina cut = dao.findWithDetails(other);
        assertEquals(1, cut.getQuantidadeProvas());
        assertEquals(1, cut.getNotasNormais().size());
        assertEquals(7.0, cut.getNotasNormais().get(0).getValor(), 0.001);
        assertEquals(Status.APROVADO, cut.getStatus());
    }

    /** Ticks grades in the editor's deletion list (a platform AlertDialog) and confirms. */
    static void chooseGrades(int... items) {
        // Each item click toggles that grade's tick; with no indices nothing is ticked before the
        // positive button is pressed.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int i : items) {
            dialog.getListView().performItemClick(null, i, i);
        }
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ActivityController<DisciplinaActivity> courseScreen(long id) {
        // The course screen takes its row id in the id extra, not the _id extra the editor uses.
        Intent intent = new Intent().putExtra("id", id);
        ActivityController<DisciplinaActivity> screen = Robolectric.buildActivity(DisciplinaActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void courseScreenShowsItsTabsAndSummaryAndDeletesFromTheMenu() {
        // Cálculo has grades 8 and 9, averaging 8.5 and passing; Física has one grade of 3 and
        // still misses one.
        long calculo = store("Cálculo", "2024.1", 2, 8, 9);
        long fisica = store("Física", "2024.1", 2, 3);

        ActivityController<DisciplinaActivity> screen = courseScreen(calculo);
        DisciplinaActivity activity = screen.get();
        assertEquals("Cálculo", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // Four tabs; the summary's texts are searched whole, and all of them are printed if the
        // message is absent.
        assertEquals(4, ((android.support.design.widget.TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        DisciplinaResumoFragment resumo = (DisciplinaResumoFragment) resumoOf(activity);
        assertNotNull(resumo);
        View v = resumo.getView();
        assertTrue(texts(v).toString(), texts(v).contains("Parabéns! Você foi aprovado nesta Disciplina com média final de 8.5"));
        assertTrue(texts(v).toString(), texts(v).contains("2024.1"));

        ActivityController<DisciplinaActivity> second = courseScreen(fisica);
        // Física opens on page 1 of the pager rather than the first page; its screen is destroyed
        // before the delete so only Cálculo's screen is live.
        assertEquals(1, ((android.support.v4.view.ViewPager) second.get().findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Física", ((TextView) second.get().findViewById(R.id.title)).getText().toString());
        second.pause().stop().destroy();

        // Deleting from the menu asks for confirmation, then finishes the screen and removes only
        // Cálculo from the active list.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        confirm();
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        assertNull(findActive(calculo));
        assertNotNull(findActive(fisica));
    }

    private static Fragment resumoOf(DisciplinaActivity activity) {
        // The summary is a child fragment of the DisciplinaFragment found by tag; null is returned
        // when it is not attached.
        Fragment host = activity.getSupportFragmentManager().findFragmentByTag(DisciplinaFragment.TAG);
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (f instanceof DisciplinaResumoFragment) return f;
        }
        return null;
    }

    private Disciplina findActive(long id) {
        // Returns the active course with this row id, or null once it is deleted or no longer
        // listed as active.
        for (Disciplina d : dao.listActive()) {
            if (d.getId() == id) return d;
        }
        return null;
    }

    private static List<String> texts(View view) {
        // Collects every TextView's text depth-first, so messages match whatever the layout
        // nesting.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void rowPopupChangesTheStatusAndSharesTheCourse() throws Exception {
        // Row 0 is Algebra (one grade of 8, missing one) and row 1 is Biologia (2 and 3, average
        // 2.5, failing).
        long a = store("Algebra", "2024.1", 2, 8);
        long b = store("Biologia", "2024.1", 2, 2, 3);
        MainActivity activity = openDisciplinas(2);

        // Locking then unlocking returns Algebra to FALTANDO_NOTA, as it still misses a grade.
        popup(activity, 0, R.id.action_trancar);
        confirm();
        assertEquals(Status.TRANCADA, dao.findWithDetails(a).getStatus());
        popup(activity, 0, R.id.action_remove_trancar);
        confirm();
        assertEquals(Status.FALTANDO_NOTA, dao.findWithDetails(a).getStatus());

        // Failing for absence toggles: the second choice clears it, leaving REPROVADO from the 2.5
        // average.
        popup(activity, 1, R.id.action_reprovar_falta);
        confirm();
        assertEquals(Status.REPROVADO_POR_FALTA, dao.findWithDetails(b).getStatus());
        popup(activity, 1, R.id.action_reprovar_falta);
        confirm();
        assertEquals(Status.REPROVADO, dao.findWithDetails(b).getStatus());

        // An average-only result of 7.5 passes the course; removing it needs no confirmation and
        // returns the status to FALTANDO_NOTA.
        popup(activity, 0, R.id.action_only_media);
        GradeDialogFragment grade = (GradeDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(GradeDialogFragment.DIALOG_TAG);
        grade.valorInput.setText("7.5");
        confirm();
        Disciplina media = dao.findWithDetails(a);
        assertEquals(Status.APENAS_MEDIA_APROVADO, media.getStatus());
        assertEquals(7.5, media.getMediaFinal(), 0.001);

        popup(activity, 0, R.id.action_remove_media);
        assertEquals(Status.FALTANDO_NOTA, dao.findWithDetails(a).getStatus());

        // Sharing starts a chooser that wraps the plain-text intent in EXTRA_INTENT; the text
        // quotes Biologia's 2.5 average.
        popup(activity, 1, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Não deu dessa vez. Fui reprovado em Biologia. Minha média final foi 2.5",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Edit starts the editor with this course's row id in _id.
        popup(activity, 0, R.id.action_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(a, edit.getLongExtra("_id", 0));

        // Deleting row 1 after confirming removes Biologia and keeps Algebra.
        popup(activity, 1, R.id.action_delete);
        confirm();
        assertNull(findActive(b));
        assertNotNull(findActive(a));
    }
}
