/*
 * Lists chart slices as rows showing each slice's title and value, with the value's background
 * taken from the slice. getView inflates a row only when no convertView is given and otherwise
 * reuses the holder kept in its tag. The divider is hidden on the last row.
 */
package br.com.melrera.minhasnotas.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.ui.layout.ChartSlice;

import java.util.List;

public class StatisticsAdapter extends ArrayAdapter<ChartSlice> {
    public StatisticsAdapter(Context context, List<ChartSlice> items) {
        // Resource 0 is passed because getView inflates list_item_estatisticas itself.
        super(context, 0, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ChartSlice item = getItem(position);
        StatisticsViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.list_item_estatisticas, parent, false);

            holder = new StatisticsViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (StatisticsViewHolder) convertView.getTag();
        }

        holder.titleView.setText(item.getTitle());
        // The value is cast to int, dropping any fraction: 3.9 is shown as 3.
        holder.valueView.setText(String.valueOf((int) item.getValue()));
        holder.valueView.setBackgroundResource(item.getBackgroundResource());
        // Set in both branches because a recycled last row may be reused at another position.
        if (position == getCount() - 1) {
            holder.dividerView.setVisibility(View.INVISIBLE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    static class StatisticsViewHolder {
        TextView titleView;
        TextView valueView;
        View dividerView;

        StatisticsViewHolder(View view) {
            titleView = view.findViewById(R.id.title);
            valueView = view.findViewById(R.id.value);
            dividerView = view.findViewById(R.id.linha_horizontal);
        }
    }
}
