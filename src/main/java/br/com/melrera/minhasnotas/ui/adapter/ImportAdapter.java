/*
 * Lists parsed subjects under sticky semester headers so the user can pick which ones to import
 * and fix any of them first. Every row starts checked. A SparseBooleanArray keyed by position
 * holds the check states, which the row checkboxes, selectAll/deselectAll and setCheckedPositions
 * all update. getCheckedPositions returns the chosen positions. Each row's edit icon opens a
 * dialog whose EditDialogHolder validates the inputs and writes them back into that Disciplina
 * before the list redraws. setListView must be called before selectAll or deselectAll, because
 * those walk the rows on screen.
 */
package br.com.melrera.minhasnotas.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.util.AppUtils;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class ImportAdapter extends BaseAdapter implements se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {

    public static final String TAG = ImportAdapter.class.getName();

    private List<Disciplina> disciplinas;
    private LayoutInflater inflater;
    /**
     * Keys are list positions from 0 to the list size minus 1, each set explicitly, so size()
     * equals the number of subjects.
     */
    private SparseBooleanArray checkedStates;
    /**
     * Holds the holder of the dialog opened most recently; the dialog's OK callback reads it.
     */
    private EditDialogHolder editHolder;
    /**
     * Needed only to find on-screen rows in findViewForPosition.
     */
    private StickyListHeadersListView listView;

    public ImportAdapter(Context context, List<Disciplina> disciplinas) {
        setDisciplinas(disciplinas);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list and marks every position checked. Any earlier selection is discarded, even
     * for the same subjects.
     */
    public void setDisciplinas(List<Disciplina> disciplinas) {
        this.disciplinas = disciplinas;
        checkedStates = new SparseBooleanArray(disciplinas.size());
        for (int i = 0, count = disciplinas.size(); i < count; i++) {
            checkedStates.put(i, true);
        }
    }

    /**
     * Scans keys 0 to size minus 1 in order, so the result is in ascending order. Example: states
     * true, false, true give [0, 2].
     */
    public List<Integer> getCheckedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0, count = checkedStates.size(); i < count; i++) {
            if (checkedStates.get(i)) {
                positions.add(i);
            }
        }

        return positions;
    }

    /**
     * Walks the positions and the given list together, so the list must be in ascending order.
     * Example: [1, 3] over 5 rows leaves only rows 1 and 3 checked. With [3, 1], row 3 matches,
     * then 1 never equals a later index, so row 1 stays unchecked. A null list leaves the states
     * unchanged, and the visible checkboxes are not refreshed here.
     */
    public void setCheckedPositions(List<Integer> positions) {
        if (positions != null) {
            int checkedCount = positions.size();
            for (int i = 0, currentPosition = 0,
                 count = checkedStates.size(); i < count; i++) {
                if ((currentPosition < checkedCount) && (i == positions.get(currentPosition))) {
                    checkedStates.put(i, true);
                    currentPosition++;
                } else {
                    checkedStates.put(i, false);
                }
            }
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_header_import, parent, false);
            holder = new HeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        holder.headerText.setText(disciplinas.get(position).getSemestre());

        return convertView;
    }

    // Header id is the semester with its dots removed
    @Override
    public long getHeaderId(int position) {
        String headerText = disciplinas.get(position).getSemestre();

        long headerId = 0L;
        try {
            headerId = Long.parseLong(headerText.replace(".",""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return headerId;
    }

    @Override
    public int getCount() {
        return disciplinas.size();
    }

    @Override
    public Object getItem(int position) {
        return disciplinas.get(position);
    }

    /**
     * The id is just the position, so ids change whenever the list order changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ImportItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_import, parent, false);
            holder = new ImportItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ImportItemHolder) convertView.getTag();
        }

        final ImportItemHolder itemHolder = holder;
        final Disciplina disciplina = disciplinas.get(position);
        // The state comes from checkedStates, not from the recycled checkbox, which may still show
        // another row's state.
        holder.checkBox.setChecked(checkedStates.get(position));
        // A new listener is set on every bind because it captures this row's position; it copies
        // the checkbox's state after the toggle into checkedStates.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedStates.put(position, itemHolder.checkBox.isChecked());
            }
        });

        // The text reads name, credits and status. The final average is appended except when the
        // status is FALTANDO_NOTA or TRANCADA.
        String description = disciplina.getNome() + " - " + disciplina.getCreditos() + " cr\u00e9ditos - " + disciplina.getStatus();
        if (disciplina.getStatus() != Disciplina.Status.FALTANDO_NOTA &&
                disciplina.getStatus() != Disciplina.Status.TRANCADA) {
            description += " - " + "M\u00e9dia: " + disciplina.getMediaFinal();
        }
        holder.description.setText(description);
        holder.description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the description toggles the checkbox through performClick, which also
                // runs the checkbox listener, so checkedStates stays in step.
                itemHolder.checkBox.performClick();
            }
        });

        holder.editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // autoDismiss(false) keeps the dialog open when OK is pressed with invalid input.
                // Each callback closes it with dismiss(), after hiding the keyboard.
                com.afollestad.materialdialogs.MaterialDialog dialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(v.getContext())
                        .customView(R.layout.fragment_dialog_edit_disciplina_import, true)
                        .positiveText(android.R.string.ok)
                        .negativeText(R.string.action_cancel)
                        .autoDismiss(false)
                        .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog,
                                    @NonNull com.afollestad.materialdialogs.DialogAction which) {
                                // validate() writes the edits into the Disciplina only when every
                                // field passes. notifyDataSetChanged() then redraws the row with
                                // the new description.
                                if (editHolder.validate()) {
                                    AppUtils.hideKeyboard(dialog.getContext(), dialog.getCustomView());
                                    notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            }
                        })
                        .onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog,
                                    @NonNull com.afollestad.materialdialogs.DialogAction which) {
                                AppUtils.hideKeyboard(dialog.getContext(), dialog.getCustomView());
                                dialog.dismiss();
                            }
                        })
                        .build();

                // The holder is built from the custom view of the dialog just built and bound to
                // this row's Disciplina, so OK writes into that item.
                editHolder = new EditDialogHolder(dialog.getCustomView());
                editHolder.bind(disciplina);

                dialog.show();
            }
        });

        return convertView;
    }

    public void selectAll() {
        setAllChecked(true);
    }

    public void deselectAll() {
        setAllChecked(false);
    }

    /**
     * Updates the stored state of every position. Checkbox widgets exist only for rows on screen,
     * and rows scrolled into view later read checkedStates in getView.
     */
    private void setAllChecked(boolean checked) {
        int count = disciplinas.size();
        for (int i = 0; i < count; i++) {
            checkedStates.put(i, checked);
            View view = findViewForPosition(i);
            // Only rows currently on screen have a view to update
            if (view != null) {
                ImportItemHolder holder = (ImportItemHolder) view.getTag();
                holder.checkBox.setChecked(checked);
            }
        }
    }


    class ImportItemHolder {
        TextView description;
        CheckBox checkBox;
        ImageView editIcon;

        ImportItemHolder(View convertView) {
            this.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            this.description = (TextView) convertView.findViewById(R.id.description);
            this.editIcon = (ImageView) convertView.findViewById(R.id.ic_edit);
        }
    }

    class HeaderViewHolder {
        TextView headerText;

        HeaderViewHolder(View convertView) {
            this.headerText = (TextView) convertView.findViewById(R.id.header);
        }
    }

    /**
     * Holds the edit dialog's inputs and the Disciplina they edit. bind() must run before
     * validate(), which writes into that Disciplina.
     */
    class EditDialogHolder {
        Disciplina disciplina;
        MaterialEditText nameInput;
        Spinner statusSpinner;
        MaterialEditText creditsInput;
        MaterialEditText gradeInput;
        String requiredMessage;
        String invalidCreditsMessage;
        String invalidGradeMessage;

        EditDialogHolder(View convertView) {
            this.nameInput = (MaterialEditText) convertView.findViewById(R.id.disciplina);
            this.statusSpinner = (Spinner) convertView.findViewById(R.id.status);
            this.creditsInput = (MaterialEditText) convertView.findViewById(R.id.qtde_creditos);
            this.gradeInput = (MaterialEditText) convertView.findViewById(R.id.nota);
            this.requiredMessage = convertView.getContext().getString(R.string.campo_obrigatorio);
            this.invalidCreditsMessage = convertView.getContext().getString(R.string.qtde_invalida);
            this.invalidGradeMessage = convertView.getContext().getString(R.string.nota_invalida);
            // Credits take at most two characters, so the digits-only text parsed in validate() is
            // at most 99. The grade takes four characters, which fits a value such as "10.0".
            this.creditsInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
            this.gradeInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });

            ArrayAdapter<Disciplina.Status> statusAdapter = new ArrayAdapter<>(convertView.getContext(),
                    android.R.layout.simple_spinner_item, Disciplina.Status.getStatusToSpinner());
            statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            statusSpinner.setAdapter(statusAdapter);
            // Statuses REPROVADO_POR_FALTA, FALTANDO_NOTA and TRANCADA set the grade to "0.0" and
            // lock it. Every other status unlocks it again.
            statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Disciplina.Status status =
                            Disciplina.Status.getStatusToSpinner()[position];
                    switch(status) {
                        case REPROVADO_POR_FALTA:
                        case FALTANDO_NOTA:
                        case TRANCADA:
                            gradeInput.setText("0.0");
                            gradeInput.setEnabled(false);
                            break;
                        default:
                            gradeInput.setEnabled(true);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        /**
         * Fills the inputs from the entity. The spinner position comes from getPositionToSpinner,
         * so the spinner and getStatusToSpinner must use the same order.
         */
        public void bind(Disciplina disciplina) {
            this.disciplina = disciplina;

            this.nameInput.setText(disciplina.getNome());
            this.statusSpinner.setSelection(
                    Disciplina.Status.getPositionToSpinner(disciplina.getStatus()));
            this.creditsInput.setText(String.valueOf(disciplina.getCreditos()));
            this.gradeInput.setText(String.valueOf(disciplina.getMediaFinal()));
        }

        public boolean validate() {
            // The checks run in order: the name, then credits, then the grade. The first failure
            // shows its error and returns false before anything is written.
            if (TextUtils.isEmpty(nameInput.getText().toString())) {
                nameInput.setError(requiredMessage);
                return false;
            }

            // Rules: the name is non-empty, credits are a number greater than 0 and the grade is
            // a number at most 10.0. The first failure sets its error and stops.
            if (TextUtils.isEmpty(creditsInput.getText().toString()) ||
                    !TextUtils.isDigitsOnly(creditsInput.getText().toString()) ||
                    (Integer.parseInt(creditsInput.getText().toString()) <= 0)) {
                creditsInput.setError(invalidCreditsMessage);
                return false;
            }

            // parseDouble throws on text such as "1.2.3", which is reported with the same
            // invalid-grade message.
            try {
                if (TextUtils.isEmpty(gradeInput.getText().toString()) ||
                        (Double.parseDouble(gradeInput.getText().toString()) > 10.0)) {
                    gradeInput.setError(invalidGradeMessage);
                    return false;
                }
            } catch (NumberFormatException e) {
                gradeInput.setError(invalidGradeMessage);
                return false;
            }

            // Reached only after every check passes, so the entity changes only on valid input.
            disciplina.setNome(nameInput.getText().toString());
            disciplina.setStatus((Disciplina.Status) statusSpinner.getSelectedItem());
            disciplina.setCreditos(Integer.parseInt(creditsInput.getText().toString()));

            // The grade is kept only for APENAS_MEDIA_APROVADO and APENAS_MEDIA_REPROVADO; every
            // other status stores 0.0. Example: "7.5" with APENAS_MEDIA_APROVADO stores 7.5, but
            // the same input with any other status stores 0.0.
            double mediaFinal = 0.0;
            if ((disciplina.getStatus() == Disciplina.Status.APENAS_MEDIA_APROVADO) ||
                    (disciplina.getStatus() == Disciplina.Status.APENAS_MEDIA_REPROVADO)) {
                mediaFinal = Double.parseDouble(gradeInput.getText().toString());
            }
            disciplina.setMediaFinal(mediaFinal);

            return true;
        }
    }

    public void setListView(StickyListHeadersListView listView) {
        this.listView = listView;
    }

    /**
     * Each visible child is a WrapperView. Its adapter position is looked up against the wrapped
     * list, and the row view inside it is returned. The result is null when the position is not on
     * screen.
     */
    private View findViewForPosition(int position) {
        View findView = null;
        for (int i = 0; ((i < listView.getListChildCount()) && (findView == null)); i++) {
            WrapperView view = (WrapperView) listView.getListChildAt(i);

            if (com.nhaarman.listviewanimations.util.AdapterViewUtil.getPositionForView(listView.getWrappedList(), view) == position) {
                findView = view.getItem();
            }
        }

        return findView;
    }
}
