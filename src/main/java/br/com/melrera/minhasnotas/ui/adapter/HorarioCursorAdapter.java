/*
 * Binds each row of a cursor to an item layout through data binding. newView inflates the binding
 * and keeps it as the row's tag. bindView turns the cursor's current row into a Horario, using the
 * parser registered for the schedule content URI, and hands it to that binding.
 */
package br.com.melrera.minhasnotas.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.melrera.minhasnotas.databinding.ItemHistoricoBinding;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.persistence.mapping.ParserFactory;
import br.com.melrera.minhasnotas.provider.ProviderContract;

public class HorarioCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public HorarioCursorAdapter(Context context, Cursor cursor) {
        // Flags of 0 register no automatic requery or content observer, so the cursor is refreshed
        // only when the caller supplies a new one.
        super(context, cursor, 0);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ItemHistoricoBinding binding =
                ItemHistoricoBinding.inflate(inflater, parent, false);
        View view = binding.getRoot();

        // The binding is stored on the view so bindView can reach it without another inflate or
        // view lookup.
        view.setTag(binding);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The parser reads the cursor at its current position, which CursorAdapter has already
        // moved to this row.
        Horario horario = (Horario) ParserFactory
                .parserFor(ProviderContract.HorarioContract.CONTENT_URI)
                .fromCursor(cursor);
        ItemHistoricoBinding binding = (ItemHistoricoBinding) view.getTag();

        binding.setHorario(horario);
        // Applies the new Horario to the views at once, so a recycled row does not show the
        // previous item's data until the next frame.
        binding.executePendingBindings();
    }
}
