/*
 * Spinner adapter over a cursor. In the closed view, the R.id.title view shows a fixed title
 * string instead of the row's "_id", and the description fills the other text views in white. The
 * cursor starts as null and must be supplied later, for example through swapCursor.
 * getPositionForId maps a stored id back to a spinner position.
 */
package br.com.melrera.minhasnotas.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;

public class TitleCursorAdapter extends SimpleCursorAdapter {

    private String title;

    public TitleCursorAdapter(Context context, String title, int layout, int flags) {
        // The "_id" column is mapped to R.id.title only so the binder below gets called for that
        // view; its value is never shown.
        super(context, layout, null,
                new String[] { "_id",
                               "descricao",
                               "descricao" },
                new int[] {R.id.title, android.R.id.text1, R.id.subtitle }, flags);
        this.title = title;

        setDropDownViewResource(R.layout.dropdown_title);

        this.setViewBinder(new ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                // findViewById also matches the view itself, so this branch catches the R.id.title
                // view and writes the fixed title into it. Other text views are turned white and
                // return false, so SimpleCursorAdapter then sets their text from the cursor.
                if (view.findViewById(R.id.title) != null) {
                    ((TextView) view).setText(TitleCursorAdapter.this.title);
                    return true;
                } else {
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(Color.WHITE);
                    }
                    return false;
                }
            }
        });
    }

    /**
     * Gets the position for the cursor with the selected ID.
     *
     * @param id the item id.
     * @return position the adapter with this {@code id}, or
     *         -1 if the id is not present in the adapter.
     */
    public int getPositionForId(long id) {
        // Linear scan over all rows, comparing each row's id with the one sought. For a cursor
        // adapter that id comes from the "_id" column.
        for (int i = 0, count = getCount(); i < count; i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }

        return -1;
    }
}
