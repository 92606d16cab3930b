/*
 * Shows absence records from a Cursor as list rows. newView inflates the layout passed to the
 * constructor and stores a holder with the three text views as the view's tag. bindView runs for
 * both new and recycled views: it reads that holder back and fills it from the cursor's current
 * row, parsed into a Falta. Both methods read the cursor's first column as the row id.
 */
package br.com.melrera.minhasnotas.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.entities.Falta;
import br.com.melrera.minhasnotas.persistence.mapping.ParserFactory;
import br.com.melrera.minhasnotas.provider.ProviderContract;

public class AbsenceCursorAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private int layoutId;

    public AbsenceCursorAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, c, flags);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutId = layout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The parser is looked up by the absence content URI, so the cursor's columns must be the
        // ones that parser expects.
        Falta falta = (Falta) ParserFactory.parserFor(ProviderContract.FaltaContract.CONTENT_URI).fromCursor(cursor);
        AbsenceViewHolder holder = (AbsenceViewHolder) view.getTag();

        // Refreshed on every bind because a recycled view still holds the id of the row it showed
        // before.
        holder.id = cursor.getLong(0);
        // A null or empty description shows a fixed placeholder instead of a blank line.
        if (TextUtils.isEmpty(falta.getDescription())) {
            holder.descriptionView.setText("Sem observações");
        } else {
            holder.descriptionView.setText(falta.getDescription());
        }
        holder.dayView.setText(falta.getFaltaDate("dd"));
        holder.monthView.setText(falta.getFaltaDate("MMM/yy"));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(layoutId, parent, false);
        AbsenceViewHolder holder = new AbsenceViewHolder();

        holder.descriptionView = view.findViewById(R.id.description);
        holder.dayView = view.findViewById(R.id.day);
        holder.monthView = view.findViewById(R.id.month);
        holder.id = cursor.getLong(0);

        view.setTag(holder);

        return view;
    }

    static class AbsenceViewHolder {
        TextView descriptionView;
        TextView dayView;
        TextView monthView;
        long id;
    }
}
