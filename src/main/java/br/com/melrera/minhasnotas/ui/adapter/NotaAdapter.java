/*
 * Shows a list of grades as data-bound rows and marks one selected grade with italic,
 * struck-through text. Tapping a row's title posts that grade on the EventBus. A long press asks
 * to confirm deletion, then deletes the grade through NotaDao and posts an UpdateNotaEvent so
 * listeners can refresh. When highlightMax is set, each row's grade view is filled with
 * setNotaComMax instead of setNota.
 */
package br.com.melrera.minhasnotas.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.ItemNotaBinding;
import br.com.melrera.minhasnotas.events.UpdateNotaEvent;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.ui.model.NotaItem;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.EventBus;
import br.com.melrera.minhasnotas.util.FormatUtils;

import java.util.List;

public class NotaAdapter extends ArrayAdapter<Nota> {

    /**
     * Compared with each row's grade through equals(); it may be null, in which case no row is
     * selected.
     */
    private Nota selectedNota;
    private boolean highlightMax;

    public NotaAdapter(Context context, List<Nota> items, Nota selectedNota,
                       boolean highlightMax) {
        // A resource id of 0 is passed because getView inflates its own binding and never uses the
        // ArrayAdapter's layout.
        super(context, 0, items);
        this.highlightMax = highlightMax;
        this.selectedNota = selectedNota;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final Nota nota = getItem(position);

        final boolean selected = nota.equals(selectedNota);

        ItemNotaBinding binding;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            binding = ItemNotaBinding.inflate(inflater, parent, false);

            view = binding.getRoot();
            // The binding is kept as the tag so recycled views skip inflation and view lookups.
            view.setTag(binding);
        } else {
            view = convertView;
            binding = (ItemNotaBinding) view.getTag();
        }

        // The display model gets the selection flag, the highlight mode and the position for its
        // bound values.
        NotaItem item = new NotaItem(nota, selected, highlightMax, position);

        binding.setItem(item);

        // The selected row is shown in italics and struck through. Any other row gets the
        // layout's plain title and bold value back, in case its view was the selected row's.
        if (selected) {
            binding.titleText.setTypeface(binding.titleText.getTypeface(), Typeface.ITALIC);
            binding.titleText.setPaintFlags(binding.titleText.getPaintFlags() |
                    Paint.STRIKE_THRU_TEXT_FLAG);
            binding.valueText.setTypeface(binding.valueText.getTypeface(), Typeface.ITALIC);
            binding.valueText.setPaintFlags(binding.valueText.getPaintFlags() |
                    Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // Typeface.create with NORMAL is used for the title because setTypeface with NORMAL
            // alone keeps an italic face left from a previously selected row.
            binding.titleText.setTypeface(Typeface.create(binding.titleText.getTypeface(),
                    Typeface.NORMAL), Typeface.NORMAL);
            binding.titleText.setPaintFlags(binding.titleText.getPaintFlags() &
                    ~Paint.STRIKE_THRU_TEXT_FLAG);
            binding.valueText.setTypeface(binding.valueText.getTypeface(), Typeface.BOLD);
            binding.valueText.setPaintFlags(binding.valueText.getPaintFlags() &
                    ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        binding.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().post(nota);
            }
        });

        // Returning true from confirmDelete consumes the long press, so no ordinary click follows
        // it.
        binding.titleText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return NotaAdapter.this.confirmDelete(nota);
            }
        });

        if (highlightMax) {
            binding.notaView.setNotaComMax(nota);
        } else {
            binding.notaView.setNota(nota);
        }

        // The entrance animation restarts on every bind, including recycled views.
        binding.notaView.startAnimation(AppUtils.createEntranceAnimation(getContext()));

        // Only the last row gets a black divider; the others keep the layout's stroke colour.
        if (position == (getCount() - 1)) {
            binding.divider.setBackgroundColor(Color.BLACK);
        } else {
            binding.divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.stroke));
        }

        return view;
    }

    /**
     * Shows the dialog and returns at once. Deletion happens only if the user presses the delete
     * button; cancelling deletes nothing. The message is filled with the title and the formatted
     * value in brackets.
     */
    private boolean confirmDelete(final Nota nota) {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                .title(R.string.title_delete_nota)
                .content(R.string.msg_delete_nota,
                        new Object[]{nota.getTitulo() + " (" + FormatUtils.formatDecimal(nota.getValor(), true) + ")"})
                .positiveText(R.string.action_delete)
                .positiveColorRes(R.color.minhasnotas_color)
                .negativeText(R.string.action_cancel)
                .negativeColorRes(R.color.abc_secondary_text_material_light)
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog,
                            com.afollestad.materialdialogs.DialogAction which) {
                        NotaDao.getInstance().deleteNota(nota);
                        EventBus.getInstance().post(new UpdateNotaEvent());
                    }
                })
                .show();

        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
