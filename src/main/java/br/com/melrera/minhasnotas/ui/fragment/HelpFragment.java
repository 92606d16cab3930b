/*
 * Lists the help questions and answers from HelpItems.items, wrapping the HelpAdapter in an
 * AlphaInAnimationAdapter so the rows fade in as they appear.
 */
package br.com.melrera.minhasnotas.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.ui.adapter.HelpAdapter;
import br.com.melrera.minhasnotas.ui.model2.HelpItems;

/**
 * Fragmento que mostra perguntas e respostas de ajuda ao usuário.
 */
public class HelpFragment extends Fragment {
    private ListView listView;
    private HelpAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the static HelpItems.items list itself, which stays empty until
        // HelpItems.load has run.
        adapter = new HelpAdapter(getActivity(), HelpItems.items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_helpitem, container, false);

        // The ListView is looked up by the platform id android.R.id.list inside the
        // fragment_helpitem layout.
        listView = (ListView) rootView.findViewById(android.R.id.list);

        com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter wrapper = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(adapter);
        // The wrapper is given the list view before it becomes the list's adapter, so it can run
        // its appearance animations on that view.
        wrapper.setAbsListView(listView);

        listView.setAdapter(wrapper);

        return rootView;
    }
}
