/*
 * Shows three statistics cards: a pie chart and list of subjects by status, a pie chart and list
 * of counts by grade range, and a list of name-and-average pairs. onResume registers the fragment
 * on the EventBus and starts StatusStatsTask. Each task runs its DAO queries in doInBackground and
 * posts a GradeSummary from onPostExecute; updateGraph routes it to a render method, which fills
 * one card and starts the next task. Every render and visibility method goes through the shared
 * binding, so all of them depend on onCreateView having run first.
 */
package br.com.melrera.minhasnotas.ui.fragment.statistics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.FragmentEstatisticasBinding;
import br.com.melrera.minhasnotas.events.GradeSummary;
import br.com.melrera.minhasnotas.eNotasApp;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.ui.adapter.GraphAdapter;
import br.com.melrera.minhasnotas.ui.adapter.StatisticsAdapter;
import br.com.melrera.minhasnotas.ui.model2.NavigationItems;
import br.com.melrera.minhasnotas.ui.layout.ChartSlice;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.EventBus;
import br.com.melrera.minhasnotas.util.PrefUtils;

import com.squareup.otto.Subscribe;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.List;

public class StatisticsFragment extends Fragment {

    public static final String TAG = StatisticsFragment.class.getSimpleName();
    /**
     * Set in onCreateView and dereferenced by every visibility and render method without a null
     * check on the binding itself, so none of them may run before the view is created.
     */
    FragmentEstatisticasBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RangeStatsTask builds its slice labels from PrefUtils.passingAverage and
        // PrefUtils.failingAverage. onCreate runs before onResume starts the task chain, so the
        // settings are loaded before those labels are built.
        PrefUtils.loadGradeSettings(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself; attaching it here as well would add it twice.
        binding = FragmentEstatisticasBinding.inflate(inflater, container, false);
        // All three cards start with only the progress view showing. Each card leaves that state
        // only when its own section result is rendered, which happens one card at a time in chain
        // order.
        setFirstSectionLoading(true);
        setSecondSectionLoading(true);
        setListSectionLoading(true);
        return binding.getRoot();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ActionBar actionBar = AppUtils.getActionBarOf(getActivity());
        // getActionBarOf can return null, for example when the activity has no action bar; the
        // title is then left unchanged.
        if (actionBar != null) {
            // Index 4 of NavigationItems.items supplies this screen's title.
            actionBar.setTitle(NavigationItems.items.get(4).tag);
        }
    }

    /**
     * True means loading: the progress view is shown and the chart, list and empty view are
     * hidden. False does the opposite.
     */
    private void setFirstSectionLoading(boolean loading) {
        int progressVisibility = loading ? View.VISIBLE : View.GONE;
        int contentVisibility = loading ? View.GONE : View.VISIBLE;
        // Each view is checked for null before use, so a view absent from this card is skipped
        // instead of throwing.
        if (getFirstPieChart() != null) {
            getFirstPieChart().setVisibility(contentVisibility);
        }
        if (binding.cardDisciplina.listView != null) {
            binding.cardDisciplina.listView.setVisibility(contentVisibility);
        }
        if (binding.cardDisciplina.emptyView != null) {
            binding.cardDisciplina.emptyView.setVisibility(contentVisibility);
        }
        if (binding.cardDisciplina.progressView != null) {
            binding.cardDisciplina.progressView.setVisibility(progressVisibility);
        }
    }

    /**
     * Ends loading for the first card. The progress view is always hidden, and exactly one side
     * becomes visible: the chart and list when dataVisible is true, the empty view when it is
     * false. For example, renderFirstSection with no slices passes false, which hides the chart
     * and list and shows the empty view.
     */
    private void setFirstSectionDataVisible(boolean dataVisible) {
        int dataVisibility = dataVisible ? View.VISIBLE : View.GONE;
        int emptyVisibility = dataVisible ? View.GONE : View.VISIBLE;
        if (binding.cardDisciplina.progressView != null) {
            binding.cardDisciplina.progressView.setVisibility(View.GONE);
        }
        if (getFirstPieChart() != null) {
            getFirstPieChart().setVisibility(dataVisibility);
        }
        if (binding.cardDisciplina.listView != null) {
            binding.cardDisciplina.listView.setVisibility(dataVisibility);
        }
        if (binding.cardDisciplina.emptyView != null) {
            binding.cardDisciplina.emptyView.setVisibility(emptyVisibility);
        }
    }

    /**
     * Same loading rule as setFirstSectionLoading, for the second card.
     */
    private void setSecondSectionLoading(boolean loading) {
        int progressVisibility = loading ? View.VISIBLE : View.GONE;
        int contentVisibility = loading ? View.GONE : View.VISIBLE;
        // Unlike the first and third cards, this card's chart, list and empty view are
        // dereferenced directly. Only its progress view is null-checked.
        getSecondPieChart().setVisibility(contentVisibility);
        binding.cardNota.listView.setVisibility(contentVisibility);
        binding.cardNota.emptyView.setVisibility(contentVisibility);
        if (binding.cardNota.progressView != null) {
            binding.cardNota.progressView.setVisibility(progressVisibility);
        }
    }

    /**
     * Same rule as setFirstSectionDataVisible, applied to the second card: progress hidden, then
     * either chart and list or the empty view.
     */
    private void setSecondSectionDataVisible(boolean dataVisible) {
        int dataVisibility = dataVisible ? View.VISIBLE : View.GONE;
        int emptyVisibility = dataVisible ? View.GONE : View.VISIBLE;
        if (binding.cardNota.progressView != null) {
            binding.cardNota.progressView.setVisibility(View.GONE);
        }
        getSecondPieChart().setVisibility(dataVisibility);
        binding.cardNota.listView.setVisibility(dataVisibility);
        binding.cardNota.emptyView.setVisibility(emptyVisibility);
    }

    /**
     * The third card has no chart, so only its list, empty view and progress view are toggled.
     */
    private void setListSectionLoading(boolean loading) {
        int progressVisibility = loading ? View.VISIBLE : View.GONE;
        int contentVisibility = loading ? View.GONE : View.VISIBLE;
        if (binding.cardCre.listView != null) {
            binding.cardCre.listView.setVisibility(contentVisibility);
        }
        if (binding.cardCre.emptyView != null) {
            binding.cardCre.emptyView.setVisibility(contentVisibility);
        }
        if (binding.cardCre.progressView != null) {
            binding.cardCre.progressView.setVisibility(progressVisibility);
        }
    }

    /**
     * Ends loading for the third card. Progress is hidden, and either the list or the empty view
     * is shown, never both.
     */
    private void setListSectionDataVisible(boolean dataVisible) {
        int dataVisibility = dataVisible ? View.VISIBLE : View.GONE;
        int emptyVisibility = dataVisible ? View.GONE : View.VISIBLE;
        if (binding.cardCre.progressView != null) {
            binding.cardCre.progressView.setVisibility(View.GONE);
        }
        if (binding.cardCre.listView != null) {
            binding.cardCre.listView.setVisibility(dataVisibility);
        }
        if (binding.cardCre.emptyView != null) {
            binding.cardCre.emptyView.setVisibility(emptyVisibility);
        }
    }

    /**
     * Results from all three tasks arrive here, and summary.section says which one sent them: 0
     * is status, 1 is range and 2 is averages. Any other section is ignored. Each render step
     * starts the next task, so the three sections always load in that fixed order and never at the
     * same time.
     */
    @Subscribe
    public void updateGraph(final GradeSummary summary) {
        // getActivity() is non-null here because the fragment is subscribed only while resumed.
        // Posts come from onPostExecute on the main thread, so runOnUiThread runs the Runnable at
        // once rather than queuing it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (summary.section) {
                    case 0:
                        renderFirstSection(summary.group);
                        break;
                    case 1:
                        renderSecondSection(summary.group);
                        break;
                    case 2:
                        renderListSection(summary.values);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void renderFirstSection(final Pair<String, List<ChartSlice>> group) {
        // An empty slice list shows the empty view instead of the chart. The next task is still
        // started below, so the chain does not stop on a card with no data.
        if (!group.second.isEmpty()) {
            ArrayList<Entry> entries = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Integer> colors = new ArrayList<>();
            // The counter gives each Entry its x-index, so entries[i], labels[i] and colors[i]
            // describe the same slice. For example, slices Aprovações 5 and Na Final 2 become
            // Entry(5,0) and Entry(2,1), labels [Aprovações, Na Final], and colors [green_dark,
            // orange_dark].
            int counter = 0;
            for (ChartSlice item : group.second) {
                entries.add(new Entry(item.getValue(), counter));
                labels.add(item.getLabel());
                colors.add(item.getColor());
                ++counter;
            }
            PieDataSet dataSet = new PieDataSet(entries, "Notas");
            dataSet.setColors(colors);
            dataSet.setDrawValues(false);
            dataSet.setSliceSpace(4);
            PieData data = new PieData(labels, dataSet);
            // group.first is the total-count string built by StatusStatsTask, passed to
            // configurePieChart along with the chart data.
            AppUtils.configurePieChart(getFirstPieChart(), group.first, data);
            // The same ChartSlice list feeds both the chart and the adapter, so the list rows come
            // in the same order as the slices.
            StatisticsAdapter adapter = new StatisticsAdapter(eNotasApp.getAppContext(),
                    group.second);
            binding.cardDisciplina.listView.setAdapter(adapter);
            setFirstSectionDataVisible(true);
        } else {
            setFirstSectionDataVisible(false);
        }
        // The second card's task starts only after the first card is drawn, which keeps the
        // sections loading one after another.
        new RangeStatsTask().execute();
    }

    private void renderSecondSection(final Pair<String, List<ChartSlice>> group) {
        // Builds the chart and list exactly as renderFirstSection does, but targets the second
        // card (cardNota).
        if (!group.second.isEmpty()) {
            ArrayList<Entry> entries = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Integer> colors = new ArrayList<>();
            int counter = 0;
            for (ChartSlice item : group.second) {
                entries.add(new Entry(item.getValue(), counter));
                labels.add(item.getLabel());
                colors.add(item.getColor());
                ++counter;
            }
            PieDataSet dataSet = new PieDataSet(entries, "Notas");
            dataSet.setColors(colors);
            dataSet.setDrawValues(false);
            dataSet.setSliceSpace(4);
            PieData data = new PieData(labels, dataSet);
            AppUtils.configurePieChart(getSecondPieChart(), group.first, data);
            StatisticsAdapter adapter = new StatisticsAdapter(eNotasApp.getAppContext(),
                    group.second);
            binding.cardNota.listView.setAdapter(adapter);
            setSecondSectionDataVisible(true);
        } else {
            setSecondSectionDataVisible(false);
        }
        // The last task in the chain. Its result reaches renderListSection, which starts nothing
        // further.
        new SubjectAverageTask().execute();
    }

    private void renderListSection(final List<Pair<String, Double>> values) {
        // A null list view takes the empty path, which still hides the third card's progress view.
        if (!values.isEmpty() && binding.cardCre.listView != null) {
            GraphAdapter adapter = new GraphAdapter(getContext(), values);
            binding.cardCre.listView.setAdapter(adapter);
            setListSectionDataVisible(true);
        } else {
            setListSectionDataVisible(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the action bar title is not
        // set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        // Pairs with the register call in onResume. Otto throws when an object that is not
        // registered is unregistered, or when one is registered twice, so the two calls must stay
        // balanced across the lifecycle.
        EventBus.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(this);
        // Starts the chain status, then range, then averages. Each result comes back through the
        // EventBus, and this fragment is registered only between onResume and onPause. A result
        // posted outside that window is lost, so each resume starts the chain again.
        new StatusStatsTask().execute();
    }

    private PieChart getFirstPieChart() {
        // The pie chart sits inside the card's included chartLayout, not directly in the card.
        return binding.cardDisciplina.chartLayout.pieChart;
    }

    private PieChart getSecondPieChart() {
        return binding.cardNota.chartLayout.pieChart;
    }

    /**
     * The DAO counts run in doInBackground, off the main thread. onPostExecute runs on the main
     * thread and only hands the result to the bus.
     */
    private class StatusStatsTask extends AsyncTask<Void, Void, Pair<String,List<ChartSlice>>> {

        @Override
        protected Pair<String, List<ChartSlice>> doInBackground(Void... params) {
            return buildStatusStats(params);
        }

        @Override
        protected void onPostExecute(Pair<String, List<ChartSlice>> stringListPair) {
            postStatusStats(stringListPair);
        }

        /**
         * Each of the five counts becomes a slice only when it is positive, while the center total
         * adds all five. For example, counts of 3 aprovadas, 0 reprovadas, 1 final, 0 trancadas
         * and 2 faltando give the slices Aprovações 3, Na Final 1 and Faltando Nota 2, in that
         * order, with center "6".
         */
        protected Pair<String, List<ChartSlice>> buildStatusStats(Void... params) {
            // Uses the application context because this runs in the background, where the fragment
            // may already be detached and getActivity() would return null.
            Context context = eNotasApp.getAppContext();
            List<ChartSlice> chartData = new ArrayList<>();
            int aprovadasCount = DisciplinaDao.getInstance().countAprovadas();
            if (aprovadasCount > 0) {
                ChartSlice aprovados = new ChartSlice();
                aprovados.setColor(ContextCompat.getColor(context, R.color.green_dark));
                aprovados.setLabel("Aprovações");
                aprovados.setValue(aprovadasCount);
                aprovados.setIcon(R.drawable.estatisticas_indicator_aprovacoes);
                chartData.add(aprovados);
            }
            int reprovadasCount = DisciplinaDao.getInstance().countReprovadas();
            if (reprovadasCount > 0) {
                ChartSlice reprovados = new ChartSlice();
                reprovados.setColor(ContextCompat.getColor(context, R.color.red_light));
                reprovados.setLabel("Reprovações");
                reprovados.setValue(reprovadasCount);
                reprovados.setIcon(R.drawable.estatisticas_indicator_reprovacoes);
                chartData.add(reprovados);
            }
            int finalCount = DisciplinaDao.getInstance().countFinal();
            if (finalCount > 0) {
                ChartSlice naFinal = new ChartSlice();
                naFinal.setColor(ContextCompat.getColor(context, R.color.orange_dark));
                naFinal.setLabel("Na Final");
                naFinal.setValue(finalCount);
                naFinal.setIcon(R.drawable.estatisticas_indicator_na_final);
                chartData.add(naFinal);
            }
            int trancadasCount = DisciplinaDao.getInstance().countTrancadas();
            if (trancadasCount > 0) {
                ChartSlice trancado = new ChartSlice();
                trancado.setColor(ContextCompat.getColor(context, R.color.orange_light));
                trancado.setLabel("Trancadas");
                trancado.setValue(trancadasCount);
                trancado.setIcon(R.drawable.estatisticas_indicator_trancadas);
                chartData.add(trancado);
            }
            int faltandoNotaCount = DisciplinaDao.getInstance().countFaltandoNota();
            if (faltandoNotaCount > 0) {
                ChartSlice faltandoNota = new ChartSlice();
                faltandoNota.setColor(ContextCompat.getColor(context, R.color.blue_light));
                faltandoNota.setLabel("Faltando Nota");
                faltandoNota.setValue(faltandoNotaCount);
                faltandoNota.setIcon(R.drawable.estatisticas_indicator_faltando_nota);
                chartData.add(faltandoNota);
            }
            // When every count is zero, chartData is empty and the center is "0", so
            // renderFirstSection shows the empty view.
            String center = String.valueOf(aprovadasCount + reprovadasCount + faltandoNotaCount
                    + finalCount + trancadasCount);
            return new Pair<>(center, chartData);
        }

        protected void postStatusStats(Pair<String, List<ChartSlice>> data) {
            // Section 0 sends this result to renderFirstSection.
            EventBus.getInstance().post(new GradeSummary(0, data));
        }
    }

    /**
     * Counts grades in three ranges set by the passing and failing averages. It runs only after
     * the status card has rendered.
     */
    private class RangeStatsTask extends AsyncTask<Void, Void, Pair<String, List<ChartSlice>>> {

        @Override
        protected Pair<String, List<ChartSlice>> doInBackground(Void... params) {
            return buildRangeStats(params);
        }

        @Override
        protected void onPostExecute(Pair<String, List<ChartSlice>> stringListPair) {
            postRangeStats(stringListPair);
        }

        /**
         * Each bucket adds a NotaDao count to a DisciplinaDao count and becomes a slice only when
         * the sum is positive. For example, countAboveLimit 4 plus countAprovadasPorMedia 2 gives
         * a slice of 6 labelled with the passing average. The center string sums all three
         * buckets.
         */
        protected Pair<String, List<ChartSlice>> buildRangeStats(Void... params) {
            Context context = eNotasApp.getAppContext();
            List<ChartSlice> chartData = new ArrayList<>();
            // Count APROVADAS:
            int aboveCount = NotaDao.getInstance().countAboveLimit() + DisciplinaDao.getInstance().countAprovadasPorMedia();
            if (aboveCount > 0) {
                ChartSlice aprovados = new ChartSlice();
                aprovados.setColor(ContextCompat.getColor(context, R.color.green_dark));
                // The label shows the PrefUtils value as it stands when the task runs, which is
                // after loadGradeSettings in onCreate.
                aprovados.setLabel("Maior ou igual a " + PrefUtils.passingAverage);
                aprovados.setValue(aboveCount);
                aprovados.setIcon(R.drawable.estatisticas_indicator_aprovacoes);
                chartData.add(aprovados);
            }
            // Count REPROVADAS:
            int belowCount = NotaDao.getInstance().countBelowLimit() + DisciplinaDao.getInstance().countApenasMediaReprovada();
            if (belowCount > 0) {
                ChartSlice reprovados = new ChartSlice();
                reprovados.setColor(ContextCompat.getColor(context, R.color.red_light));
                reprovados.setLabel("Abaixo de " + PrefUtils.failingAverage);
                reprovados.setValue(belowCount);
                reprovados.setIcon(R.drawable.estatisticas_indicator_reprovacoes);
                chartData.add(reprovados);
            }
            // Count NA FINAL:
            int inRangeCount = NotaDao.getInstance().countInRange() + DisciplinaDao.getInstance().countEmRecuperacao();
            if (inRangeCount > 0) {
                ChartSlice naFinal = new ChartSlice();
                naFinal.setColor(ContextCompat.getColor(context, R.color.orange_dark));
                naFinal.setLabel("Entre " + PrefUtils.failingAverage + " e " + PrefUtils.passingAverage);
                naFinal.setValue(inRangeCount);
                naFinal.setIcon(R.drawable.estatisticas_indicator_na_final);
                chartData.add(naFinal);
            }
            // Zero slices gives a center of "0" and an empty chartData, which renderSecondSection
            // shows as the empty card.
            String center = String.valueOf(aboveCount + belowCount + inRangeCount);
            return new Pair<>(center, chartData);
        }

        protected void postRangeStats(Pair<String, List<ChartSlice>> data) {
            // Section 1 sends this result to renderSecondSection.
            EventBus.getInstance().post(new GradeSummary(1, data));
        }
    }

    /**
     * Fetches the list for the third card. The last link in the chain; its only work is the DAO
     * call and the post.
     */
    private class SubjectAverageTask extends AsyncTask<Void, Void, List<Pair<String, Double>>> {

        @Override
        protected List<Pair<String, Double>> doInBackground(Void... params) {
            return loadAverages(params);
        }

        @Override
        protected void onPostExecute(List<Pair<String, Double>> pairs) {
            postAverages(pairs);
        }

        protected List<Pair<String, Double>> loadAverages(Void... params) {
            // The DAO's list is passed on unchanged. An empty list makes renderListSection show
            // the empty view.
            return DisciplinaDao.getInstance().getMediasPorSemestre();
        }

        protected void postAverages(List<Pair<String, Double>> values) {
            // Section 2 sends this result to renderListSection.
            EventBus.getInstance().post(new GradeSummary(2, values));
        }
    }
}
