/*
 * Lets the user choose which parsed disciplinas to import. The list of disciplinas and the
 * selected indices live on the host ImportActivity; they are copied into an ImportAdapter at
 * creation, and the confirm action passes the adapter's checked positions back to the host through
 * ImportListener. To survive recreation, onSaveInstanceState stores the list in DisciplinaParser's
 * QR-code list text and the checked positions as a comma-joined string. onViewStateRestored parses
 * both and pushes them to the activity and the adapter alike.
 */
package br.com.melrera.minhasnotas.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.ImportActivity;
import br.com.melrera.minhasnotas.databinding.ImportListFragmentBinding;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.mapping.DisciplinaParser;
import br.com.melrera.minhasnotas.persistence.mapping.ParserException;
import br.com.melrera.minhasnotas.ui.adapter.ImportAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImportFragment extends Fragment {
    public final static String TAG = ImportFragment.class.getSimpleName();

    ImportListFragmentBinding binding;

    /**
     * Created in onCreate, before any view exists; onCreateView later hands it the ListView.
     */
    private ImportAdapter adapter;
    private ImportListener listener;

    public ImportFragment() {
        // Required empty public constructor
    }

    public interface ImportListener {
        /**
         * Receives positions in the adapter's list, not database ids.
         */
        void onImportConfirmed(List<Integer> indices);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        // Requires the host to be an ImportActivity; the cast throws otherwise.
        adapter = new ImportAdapter(getActivity(), getDisciplinas());
        adapter.setCheckedPositions(getSelectedIndices());
    }

    private List<Disciplina> getDisciplinas(){
        return ((ImportActivity)getActivity()).getDisciplinas();
    }

    private List<Integer> getSelectedIndices(){
        return ((ImportActivity)getActivity()).getSelectedIndices();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d(TAG, "onViewStateRestored");

        // Null on first creation, so restoring happens only after recreation.
        if (savedInstanceState != null) {
            String strDisciplinas = savedInstanceState.getString("disciplinas");
            Log.d(TAG, "disciplinas restore: " + strDisciplinas);

            try {
                // Parses with the same true flag that toQrCodeList uses when saving. On
                // ParserException the trace is printed, and the activity and adapter keep what
                // onCreate loaded.
                List<Disciplina> disciplinas = DisciplinaParser.getInstance().parseList(strDisciplinas, true);
                Log.d(TAG, "disciplinas: " + disciplinas);
                ((ImportActivity)getActivity()).setDisciplinas(disciplinas);
                adapter.setDisciplinas(disciplinas);

                String ids = savedInstanceState.getString("ids");
                Log.d(TAG, "ids: " + ids);

                List<Integer> selected = new ArrayList<>();
                // An empty string means nothing was checked, since onSaveInstanceState writes ""
                // when there are no positions. For example, "0,2,5" becomes [0, 2, 5].
                if(!ids.trim().isEmpty()) {
                    String[] split = ids.split(",");

                    for (String stringId : split) {
                        selected.add(Integer.parseInt(stringId));
                    }
                }
                ((ImportActivity)getActivity()).setSelectedIndices(selected);
                adapter.setCheckedPositions(selected);
                // Redraws the rows so the restored checks show.
                adapter.notifyDataSetChanged();

            } catch (ParserException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This fragment inflates its own menu, which holds the ok, select-all and unselect-all
        // actions.
        inflater.inflate(R.menu.import_disciplinas, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ok:
                confirmImport();
                return true;

            case R.id.action_select_all:
                selectAll();
                return true;

            case R.id.action_unselect_all:
                unselectAll();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stays null if serialization throws, and that null is what gets saved under
        // "disciplinas".
        String strDisciplinas = null;

        try {
            strDisciplinas = DisciplinaParser.getInstance().toQrCodeList(getDisciplinas(), true);
        } catch (ParserException e) {
            e.printStackTrace();
        }

        outState.putString("disciplinas", strDisciplinas);
        Log.d(TAG, "disciplinas: " + strDisciplinas);

        // Joins the positions with commas, with no comma before the first: [1, 3, 4] becomes
        // "1,3,4".
        StringBuilder ids = new StringBuilder();

        for (Integer checkedPosition : adapter.getCheckedPositions()) {
            if(ids.length() == 0){
                ids.append(checkedPosition);
            } else {
                ids.append("," + checkedPosition);
            }
        }

        outState.putString("ids", ids.toString());
        Log.d(TAG, "ids: " + ids.toString());
    }

    private void confirmImport() {
        // After onDetach the listener is null, so a confirm then does nothing.
        if (listener != null) {
            listener.onImportConfirmed(adapter.getCheckedPositions());
        }
    }

    private void unselectAll() {
        adapter.deselectAll();
    }

    private void selectAll() {
        adapter.selectAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ImportListFragmentBinding.inflate(inflater, container, false);
        adapter.setListView(binding.list);
        binding.list.setAdapter(adapter);

        // Checked after the adapter is set; the message goes into the list's empty view.
        if(adapter.isEmpty()){
            showEmptyMessage("Nenhuma Disciplina para importar");
        }

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ImportListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void showEmptyMessage(CharSequence text) {
        // The text is set only if the layout gave the list a TextView as its empty view.
        View v = binding.list.getEmptyView();

        if (v instanceof TextView) {
            ((TextView) v).setText(text);
        }
    }
}
