/*
 * Robolectric tests of the statistics screen, using the course, freshApp, open and shown helpers
 * imported from HistoricoTest. Two tests seed courses (or none), open the "Estatísticas" drawer
 * entry, and then read the status pie, the grade-range pie and the semester CRE list, or the three
 * empty states. The third test asks NotaDao and DisciplinaDao for their range counts directly. It
 * runs them once with the default limits and again after writing other pass and fail limits to the
 * default shared preferences, which shows that the counts read the settings on each call.
 */
package br.com.melrera.minhasnotas.history;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.MainActivity;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Nota;

import static br.com.melrera.minhasnotas.history.HistoricoTest.course;
import static br.com.melrera.minhasnotas.history.HistoricoTest.freshApp;
import static br.com.melrera.minhasnotas.history.HistoricoTest.open;
import static br.com.melrera.minhasnotas.history.HistoricoTest.shown;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class StatisticsTest {

    @Before
    public void setUp() throws Exception {
        freshApp();
    }

    /**
     * Looks up the chart by id under the given view's parent, so the pie sits beside the
     * statistics layout rather than inside it.
     */
    private static PieChart pieOver(View list) {
        return ((View) list.getParent()).findViewById(R.id.pie_chart);
    }

    /**
     * Collects the y-values of the data's one dataset in entry order, so they line up position by
     * position with getXVals when compared.
     */
    private static List<Float> values(PieData data) {
        List<Float> out = new ArrayList<>();
        for (Entry e : data.getDataSet().getYVals()) {
            out.add(e.getVal());
        }
        return out;
    }

    @Test
    public void statisticsChartStatusesGradeRangesAndTheRunningCre() {
        // The seeds give one course of each status, plus a média-only course and a locked one. The
        // média-only course raises Aprovações to 2, and the locked one fills Trancadas.
        course("Cálculo I", "2023.1", 4, 2, 8, 9); // APROVADO 8.5
        course("Física I", "2023.1", 4, 2, 2, 3); // REPROVADO 2.5
        course("Álgebra", "2023.2", 4, 1, 5); // FINAL
        course("Química", "2023.2", 4, 2, 7); // FALTANDO_NOTA
        // Has no grades, only a final average of 6.0. It counts as an approval in the status pie
        // and as a value between 4 and 7 in the range pie.
        DisciplinaDao.getInstance().updateMediaFinal(course("Desenho", "2023.2", 2, 2), 6.0);
        DisciplinaDao.getInstance().markTrancada(course("Lógica", "2023.2", 4, 2));

        MainActivity activity = open("Estatísticas");

        View statuses = activity.findViewById(R.id.disciplinas_estatisticas_layout);
        PieChart pie = pieOver(statuses);
        assertEquals(View.VISIBLE, pie.getVisibility());
        assertEquals(Arrays.asList("Aprovações", "Reprovações", "Na Final", "Trancadas", "Faltando Nota"),
                pie.getData().getXVals());
        // Aprovações is 2: Cálculo I (8.5) and Desenho (6.0). Every other status has exactly one
        // course.
        assertEquals(Arrays.asList(2f, 1f, 1f, 1f, 1f), values(pie.getData()));
        // The rows alternate label and count, in the same order as the pie's slices.
        assertEquals(Arrays.asList("Aprovações", "2", "Reprovações", "1", "Na Final", "1", "Trancadas", "1",
                "Faltando Nota", "1"), shown(statuses));

        // grades 8, 9, 7 | 2, 3 | 5, plus the média-only 6.0 in the final range
        View ranges = activity.findViewById(R.id.notas_estatisticas_layout);
        pie = pieOver(ranges);
        assertEquals(View.VISIBLE, pie.getVisibility());
        // The slices are not in ascending order: the top range comes first, then the bottom, then
        // the middle.
        assertEquals(Arrays.asList("Maior ou igual a 7", "Abaixo de 4", "Entre 4 e 7"), pie.getData().getXVals());
        // Traced: 8, 9 and 7 are at or above 7 (3 values); 2 and 3 are below 4 (2); 5 and the
        // média-only 6.0 are in between (2).
        assertEquals(Arrays.asList(3f, 2f, 2f), values(pie.getData()));
        assertEquals(Arrays.asList("Maior ou igual a 7", "3", "Abaixo de 4", "2", "Entre 4 e 7", "2"), shown(ranges));

        // (8.5*4 + 2.5*4) / 8, then with the média-only 6.0 * 2; FINAL, missing grades and locked are left out
        assertEquals(Arrays.asList("2023.1", "5.5", "2023.2", "5.6"), shown(activity.findViewById(R.id.cre_list)));
        // With CRE rows present, the empty view shows no text.
        assertEquals(Collections.emptyList(), shown(activity.findViewById(R.id.empty_cre)));
    }

    @Test
    public void statisticsWithNoCourseShowTheThreeEmptyStates() {
        // No course is seeded, so each of the three sections falls back to the txt_sem_dados
        // message.
        MainActivity activity = open("Estatísticas");
        String none = activity.getString(R.string.txt_sem_dados);
        assertEquals(Collections.singletonList(none), shown(activity.findViewById(R.id.empty_disciplinas)));
        assertEquals(Collections.singletonList(none), shown(activity.findViewById(R.id.empty_notas)));
        assertEquals(Collections.singletonList(none), shown(activity.findViewById(R.id.empty_cre)));
        View statuses = activity.findViewById(R.id.disciplinas_estatisticas_layout);
        // Both the status layout and its pie are hidden, not merely left empty.
        assertEquals(View.GONE, statuses.getVisibility());
        assertEquals(View.GONE, pieOver(statuses).getVisibility());
        assertEquals(View.GONE, pieOver(activity.findViewById(R.id.notas_estatisticas_layout)).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cre_list).getVisibility());
    }

    @Test
    public void gradeRangesTakeEachLimitIntoTheUpperRangeAndFollowTheSettings() {
        // Four grades are given: 7, 6.99, 4 and 3.99. getMyIdById turns what course returns into
        // the key that setId_disciplina takes.
        long myid = DisciplinaDao.getInstance().getMyIdById(course("Cálculo I", "2023.1", 4, 5, 7, 6.99, 4, 3.99));
        Nota agendada = new Nota();
        agendada.setTitulo("Prova 5");
        agendada.setId_disciplina(myid);
        NotaDao.getInstance().insertScheduled(agendada); // value 0, not yet taken
        DisciplinaDao disciplinas = DisciplinaDao.getInstance();
        disciplinas.updateMediaFinal(course("Desenho", "2023.1", 2, 2), 7.0); // passes, above
        disciplinas.updateMediaFinal(course("Lógica", "2023.1", 2, 2), 5.0); // passes the final, in range
        disciplinas.updateMediaFinal(course("Química", "2023.1", 2, 2), 4.5); // fails the final (5), below
        NotaDao notas = NotaDao.getInstance();

        // With the default limits of 7 and 4, each limit falls into the higher range. So 7 is
        // above, 6.99 and 4 are in range, and 3.99 is below, while the scheduled 0 is not counted.
        assertEquals(1, notas.countAboveLimit());
        assertEquals(2, notas.countInRange());
        assertEquals(1, notas.countBelowLimit());
        // Each of the three média-only courses lands in exactly one of these course counts.
        assertEquals(1, disciplinas.countAprovadasPorMedia());
        assertEquals(1, disciplinas.countEmRecuperacao());
        assertEquals(1, disciplinas.countApenasMediaReprovada());

        Context app = RuntimeEnvironment.getApplication();
        // The limits are stored as strings, and commit writes them synchronously, so the next
        // queries already see 6 and 5.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_media_para_passar), "6")
                .putString(app.getString(R.string.pref_key_media_para_reprovar), "5").commit();
        // Traced with the new limits: 7 and 6.99 are at or above 6 (2); nothing lies in [5, 6)
        // (0); 4 and 3.99 are below 5 (2).
        assertEquals(2, notas.countAboveLimit());
        assertEquals(0, notas.countInRange());
        assertEquals(2, notas.countBelowLimit());
        // The course counts stay the same: 7.0 is still at or above 6, and 5.0 sits on the lower
        // limit, so it stays in recuperação.
        assertEquals(1, disciplinas.countAprovadasPorMedia());
        assertEquals(1, disciplinas.countEmRecuperacao());
    }
}
