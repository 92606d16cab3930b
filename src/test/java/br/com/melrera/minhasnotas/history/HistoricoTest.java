/*
 * Tests the grade history screen and the DAO averages behind it under Robolectric. Package-visible
 * static helpers make AsyncTasks run inline, store courses with grades through the DAOs, start
 * MainActivity and tap a drawer entry by its text, and gather TextViews or their visible texts
 * under a view. UI tests store courses first and then open Histórico so the screen loads them; the
 * last test calls the averages directly after reloading the grade settings.
 */
package br.com.melrera.minhasnotas.history;

import android.content.ContentUris;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.DisciplinaActivity;
import br.com.melrera.minhasnotas.activity.MainActivity;
import br.com.melrera.minhasnotas.persistence.ProviderJobTest;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.util.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class HistoricoTest {

    @Before
    public void setUp() throws Exception {
        freshApp();
    }

    /**
     * The screen's AsyncTasks run in the calling thread; their results still come back through
     * the main looper.
     */
    static void freshApp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Stores a course as the course screens do, gives it its grades and returns its row id. */
    static long course(String nome, String semestre, int creditos, int provas, double... valores) {
        // ProviderJobTest.course gives the entity its name and exam count; semester and credits
        // are set here, before the insert.
        Disciplina d = ProviderJobTest.course(nome, provas);
        d.setSemestre(semestre);
        d.setCreditos(creditos);
        // insert returns the new row's Uri, whose last path segment parseId reads as the row id.
        long id = ContentUris.parseId(DisciplinaDao.getInstance().insert(d));
        // Grades are linked to the value getMyIdById returns for the row, not to the row id
        // itself.
        long myid = DisciplinaDao.getInstance().getMyIdById(id);
        for (double v : valores) {
            NotaDao.getInstance().insertNota(ProviderJobTest.grade(myid, v));
        }
        return id;
    }

    /** Starts the app and opens a drawer entry by its name. */
    static MainActivity open(String entry) {
        // The entry is sought among all TextViews, hidden ones included, and the last match wins;
        // it must be present, and the tap goes to its ancestor that is a direct child of a
        // RecyclerView.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View row = null;
        for (TextView t : texts(activity.getWindow().getDecorView(), false)) {
            if (t.getText().toString().equals(entry)) {
                row = t;
            }
        }
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * TextViews with non-empty text in depth-first order; with shownOnly, a view that isn't
     * VISIBLE drops its whole subtree.
     */
    static List<TextView> texts(View view, boolean shownOnly) {
        List<TextView> out = new ArrayList<>();
        if (shownOnly && view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i), shownOnly));
            }
        }
        return out;
    }

    static List<String> shown(View view) {
        List<String> out = new ArrayList<>();
        for (TextView t : texts(view, true)) {
            out.add(t.getText().toString());
        }
        return out;
    }

    @Test
    public void historyShowsTotalsAllCoursesAndOpensAFailure() {
        course("Cálculo I", "2023.1", 4, 2, 8, 9); // APROVADO 8.5
        course("Física I", "2023.1", 6, 2, 2, 3); // REPROVADO 2.5
        course("Cálculo I", "2023.2", 4, 2, 7, 7); // APROVADO 7.0, same name
        long algebra = course("Álgebra", "2023.2", 4, 2, 9, 9);
        DisciplinaDao.getInstance().markReprovadoPorFalta(algebra);

        MainActivity activity = open("Histórico");

        // the header: CRE (8.5*4 + 2.5*6 + 7*4 + 0*4) / 18, the failure by absence counting by
        // default; semesters; distinct names; their credits; failures. Then every course, newest
        // semester first under its header, by name.
        assertEquals(Arrays.asList("CRE", "4.28", "Semestres", "2", "Disciplinas", "3", "Créditos", "14",
                "Reprovações", "2",
                "2023.2", "Cálculo I", "7.0", "Álgebra", "0.0",
                "2023.1", "Cálculo I", "8.5", "Física I", "2.5"), shown(activity.findViewById(android.R.id.list)));

        // a tapped course opens its details
        View row = null;
        for (TextView t : texts(activity.findViewById(android.R.id.list), true)) {
            if (t.getText().toString().equals("Álgebra")) {
                row = t;
            }
        }
        // Climbs from the name to the nearest ancestor with a click listener, the course row.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Advances the looper clock by a second, so work posted with a delay while the row expands
        // also runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> expanded = shown(activity.findViewById(android.R.id.list));
        // The eleven texts from Álgebra on cover its summary and detail pairs and end at the
        // 2023.1 header, so the details sit inside Álgebra's row, before the next semester.
        int at = expanded.indexOf("Álgebra");
        assertEquals(Arrays.asList("Álgebra", "0.0", "Créditos", "4", "Provas", "2", "Média parcial", "0.0",
                "Situação", "Reprovado por Falta", "2023.1"), expanded.subList(at, at + 11));

        // The failures count opens a dialog listing each failed course as semester - name, oldest
        // semester first.
        activity.findViewById(R.id.reprovacoes).performClick();
        ShadowLooper.idleMainLooper();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        List<String> items = shown(dialog.getRecyclerView());
        assertEquals("2023.1 - Física I", items.get(0));
        assertEquals("2023.2 - Álgebra", items.get(1));
        // The second item is Álgebra; tapping it starts the course screen with the course's row id
        // as its id extra.
        dialog.getRecyclerView().getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisciplinaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(algebra, started.getLongExtra("id", 0));
    }

    @Test
    public void historyWithNoCourseShowsItsEmptyText() {
        // With no course stored, the one-pane container shows only the empty text and no totals.
        MainActivity activity = open("Histórico");
        assertEquals(Arrays.asList("Nenhuma disciplina cadastrada"), shown(activity.findViewById(R.id.container)));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void historyInTwoPanesKeepsTheTotalsBesideTheEmptyList() {
        // In the wide landscape layout the totals pane stays, all zeros, while the list is GONE
        // and its empty view carries the text.
        MainActivity activity = open("Histórico");
        assertEquals(Arrays.asList("CRE", "0.0", "Semestres", "0", "Disciplinas", "0", "Créditos", "0",
                "Reprovações", "0"), shown(activity.findViewById(R.id.historico_pane_left)));
        assertEquals(Arrays.asList("Nenhuma disciplina cadastrada"), shown(activity.findViewById(android.R.id.empty)));
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void creCountsFailuresByAbsenceOnlyWhenTheSettingSaysSo() {
        course("Cálculo I", "2023.1", 4, 2, 8, 9); // APROVADO 8.5
        DisciplinaDao.getInstance().markReprovadoPorFalta(course("Física I", "2023.1", 4, 2, 9, 9));
        DisciplinaDao.getInstance().markTrancada(course("Química", "2023.2", 4, 2, 10, 10));
        // Química, marked trancada, and Álgebra, with no average yet, add to neither sum nor
        // credits: 14 is 4 + 4 + 2 + 4.
        course("Álgebra", "2023.2", 4, 1, 6); // FINAL: no média yet
        course("Desenho", "2023.2", 2, 2, 6, 8); // APROVADO 7.0
        course("Lógica", "2023.2", 4, 2, 10, 10); // APROVADO 10.0
        DisciplinaDao dao = DisciplinaDao.getInstance();

        // The averages follow PrefUtils.absenceCredit, which changes only when loadGradeSettings
        // reads the preference; it starts true.
        PrefUtils.loadGradeSettings(RuntimeEnvironment.getApplication());
        assertTrue(PrefUtils.absenceCredit);
        // (8.5*4 + 0*4 + 7*2 + 10*4) / 14
        assertEquals(88.0 / 14, dao.getMediaGeral(), 1e-9);
        List<Pair<String, Double>> running = dao.getMediasPorSemestre();
        assertEquals("2023.1", running.get(0).first);
        assertEquals(34.0 / 8, running.get(0).second, 1e-9);
        assertEquals(88.0 / 14, running.get(1).second, 1e-9);

        // commit writes the preference synchronously, so the reload right after sees false.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_cre_faltas), false).commit();
        PrefUtils.loadGradeSettings(RuntimeEnvironment.getApplication());
        assertFalse(PrefUtils.absenceCredit);
        assertEquals(88.0 / 10, dao.getMediaGeral(), 1e-9);
        running = dao.getMediasPorSemestre();
        assertEquals(8.5, running.get(0).second, 1e-9);
        assertEquals(88.0 / 10, running.get(1).second, 1e-9);
    }
}
