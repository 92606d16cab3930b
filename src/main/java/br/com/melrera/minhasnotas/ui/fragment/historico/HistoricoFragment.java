/*
 * Shows an academic history screen: a summary header with the figures from getMediaGeral, the
 * semester count, the distinct subject names, the credit sum and the failure count, above a list
 * of the Disciplina rows from findAllOrdered. onCreateView decides where the header lives, either
 * a fixed left pane in the two-pane layout or a non-selectable list header, and starts
 * LoadHeaderTask. That task runs the DAO queries off the main thread and hands a map of results to
 * bindHeader. bindHeader fills the views, wires the failure count to a dialog of failed subjects,
 * and only then starts LoadDisciplinasTask, so the list always loads after the header.
 */
package br.com.melrera.minhasnotas.ui.fragment.historico;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.DisciplinaActivity;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.SemestreDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.ui.adapter.HistoricoAdapter;
import br.com.melrera.minhasnotas.ui.model2.NavigationItems;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.FormatUtils;
import br.com.melrera.minhasnotas.util.PrefUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoricoFragment extends Fragment
{
    private HistoricoAdapter adapter;
    private ListView listView;
    /**
     * Read from a resource boolean, so the layout qualifiers decide the mode; it must be set in
     * onCreate because onCreateView branches on it.
     */
    private boolean twoPanes;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PrefUtils.loadGradeSettings(getActivity());

        twoPanes = getResources().getBoolean(R.bool.historico_two_panes);

        // Created once per fragment instance, so it outlives view recreation; each onCreateView
        // wraps this same adapter again.
        adapter = new HistoricoAdapter(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_historico, container, false);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        // The empty view shows while the adapter has no rows; setEmptyText swaps its text from the
        // loading message to the final one.
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));

        // In two-pane mode the header is a pane already inside the root layout, so nothing is
        // added to the list.
        if (twoPanes)
        {
            final View headerPane = rootView.findViewById(R.id.historico_pane_left);

            new LoadHeaderTask().execute(headerPane);
        }
        else
        {
            final View headerView = inflater.inflate(R.layout.header_historico, null, false);
            new LoadHeaderTask().execute(headerView);

            // Added with isSelectable false so taps on it are not item clicks, and before
            // setAdapter, which older ListView versions require for headers.
            listView.addHeaderView(headerView, null, false);

            // A blank footer as tall as margin_top leaves space below the last row.
            View footerView = new View(getActivity());
            footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                                    getResources().getDimensionPixelSize(R.dimen.margin_top)));
            listView.addFooterView(footerView, null, false);
        }

        // The fade-in wrapper is given the list through setAbsListView before it is handed to
        // setAdapter.
        com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter animationAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(listView);
        listView.setAdapter(animationAdapter);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        ActionBar actionBar = AppUtils.getActionBarOf(getActivity());
        if (actionBar != null)
        {
            // Entry 3 of NavigationItems.items supplies the title; no menu items are inflated
            // here.
            actionBar.setTitle(NavigationItems.items.get(3).tag);
        }
    }

    /**
     * Runs on the main thread from LoadHeaderTask.onPostExecute. Keys are view ids, and the layout
     * id header_historico maps to the header view itself; each cast needs the boxed type the task
     * stored (Double for cre, Integer for the rest), or unboxing throws.
     */
    private void bindHeader(Map<Integer, Object> headerValues)
    {
        View headerView = (View) headerValues.get(R.layout.header_historico);

        double cre = (Double) headerValues.get(R.id.cre);
        ((TextView) headerView.findViewById(R.id.cre)).setText(FormatUtils.formatDecimal(cre, false));

        int semestres = (Integer) headerValues.get(R.id.semestres);
        ((TextView) headerView.findViewById(R.id.semestres)).setText(String.valueOf(semestres));

        int disciplinas = (Integer) headerValues.get(R.id.disciplinas);
        ((TextView) headerView.findViewById(R.id.disciplinas)).setText(String.valueOf(disciplinas));

        int creditos = (Integer) headerValues.get(R.id.creditos);
        ((TextView) headerView.findViewById(R.id.creditos)).setText(String.valueOf(creditos));

        int reprovacoes = (Integer) headerValues.get(R.id.reprovacoes);
        TextView reprovacoesTextView = (TextView) headerView.findViewById(R.id.reprovacoes);
        reprovacoesTextView.setText(String.valueOf(reprovacoes));
        // Each tap queries the DAO again on the main thread, so the dialog reflects the data at
        // that moment.
        reprovacoesTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The list returned here is extended in place with the other two statuses, in this
                // order.
                final List<Disciplina> reprovadas = DisciplinaDao.getInstance().findByStatus(Disciplina.Status.APENAS_MEDIA_REPROVADO);
                reprovadas.addAll(DisciplinaDao.getInstance().findByStatus(Disciplina.Status.REPROVADO));
                reprovadas.addAll(DisciplinaDao.getInstance().findByStatus(Disciplina.Status.REPROVADO_POR_FALTA));

                // Labels are built from the same list in the same order, so a tapped index maps
                // straight back to its Disciplina.
                String[] disciplinas = new String[reprovadas.size()];
                for (int i = 0; i < reprovadas.size(); i++)
                {
                    disciplinas[i] = reprovadas.get(i).getSemestre() + " - " + reprovadas.get(i).getNome();
                }

                new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity()).title(R.string.disciplinas_reprovadas).items(disciplinas).itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback()
                {
                    @Override
                    public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View view, int which, CharSequence text)
                    {
                        Intent abrirDisciplinaIntent = new Intent(getActivity(), DisciplinaActivity.class);
                        // which indexes reprovadas exactly as it indexes the labels;
                        // DisciplinaActivity receives the id under the extra "id".
                        abrirDisciplinaIntent.putExtra("id", reprovadas.get(which).getId());
                        getActivity().startActivity(abrirDisciplinaIntent);
                    }
                }).show();
            }
        });

        // Starting the list load here ties it to header completion, so the list is filled only
        // after the header is bound.
        new LoadDisciplinasTask().execute();
    }

    private void showDisciplinas(List<Disciplina> disciplinas)
    {
        if (adapter != null)
        {
            // Contents are replaced, not merged, so a reload adds no duplicates.
            adapter.clear();
            adapter.addAll(disciplinas);
            adapter.notifyDataSetChanged();
        }

        // Replaces the loading text set in onPreExecute; it is seen only when the list has no
        // rows.
        setEmptyText("Nenhuma disciplina cadastrada");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Without this call onCreateOptionsMenu is not invoked and the action bar title is not
        // set.
        setHasOptionsMenu(true);
    }

    /**
     * Does nothing before onCreateView has run, or when the empty view is not a TextView.
     */
    public void setEmptyText(CharSequence emptyText)
    {
        if (listView == null)
        {
            return;
        }

        final View emptyView = listView.getEmptyView();
        if (emptyView instanceof TextView)
        {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * Takes the header view as its only parameter and passes it back in the map, so bindHeader
     * fills whichever view was given, pane or list header.
     */
    private class LoadHeaderTask extends AsyncTask<View, Void, Map<Integer, Object>>
    {
        // header values keyed by the id of the view that shows them
        private Map<Integer, Object> headerValues;

        public LoadHeaderTask()
        {
            headerValues = new HashMap<>();
        }

        @Override
        protected Map<Integer, Object> doInBackground(View... params)
        {
            Log.d("HistoricoFragment", "doInBackground");

            View headerView = params[0];

            headerValues.put(R.layout.header_historico, headerView);

            double cre = DisciplinaDao.getInstance().getMediaGeral();
            headerValues.put(R.id.cre, cre);

            int semestresCount = SemestreDao.getInstance().count();
            headerValues.put(R.id.semestres, semestresCount);

            int countNomes = DisciplinaDao.getInstance().countDistinctNomes();
            headerValues.put(R.id.disciplinas, countNomes);

            int creditos = DisciplinaDao.getInstance().sumCreditos();
            headerValues.put(R.id.creditos, creditos);

            int reprovacoes = DisciplinaDao.getInstance().countReprovadas();
            headerValues.put(R.id.reprovacoes, reprovacoes);

            return headerValues;
        }

        @Override
        protected void onPostExecute(Map<Integer, Object> headerValues)
        {
            Log.d("HistoricoFragment", "onPostExecute");

            bindHeader(headerValues);
        }
    }

    private class LoadDisciplinasTask extends AsyncTask<Void, Void, List<Disciplina>>
    {
        @Override
        protected List<Disciplina> doInBackground(Void... params)
        {
            // Runs off the main thread; onPreExecute and onPostExecute run on it, around this
            // call.
            return DisciplinaDao.getInstance().findAllOrdered();
        }

        @Override
        protected void onPreExecute()
        {
            setEmptyText("Carregando Disciplinas...");
        }

        @Override
        protected void onPostExecute(List<Disciplina> disciplinas)
        {
            showDisciplinas(disciplinas);
        }
    }
}
