/*
 * Lists label and value pairs. Each row shows the label, the formatted value colored by
 * AppUtils.getGradeColorDark, and a Graph view set to the value. getView inflates a row only when
 * no convertView is given, storing a holder in its tag for reuse, and hides the divider on the
 * last row.
 */
package br.com.melrera.minhasnotas.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.ui.layout.Graph;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.FormatUtils;

import java.util.List;

public class GraphAdapter extends ArrayAdapter<Pair<String, Double>> {
    public GraphAdapter(Context context, List<Pair<String, Double>> items) {
        // Resource 0 is passed because getView inflates its own layout and never uses the base
        // class's.
        super(context, 0, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Pair<String, Double> item = getItem(position);
        GraphViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.list_item_cre, parent, false);
            holder = new GraphViewHolder(convertView);

            convertView.setTag(holder);
            // The entrance animation runs only when a row is first inflated, so recycled rows do
            // not animate again when scrolled back into view.
            holder.graphView.startAnimation(AppUtils.createEntranceAnimation(getContext()));
        } else {
            holder = (GraphViewHolder) convertView.getTag();
        }

        holder.titleView.setText(item.first);
        holder.valueView.setText(FormatUtils.formatDecimal(item.second, false));
        holder.valueView.setTextColor(AppUtils.getGradeColorDark(getContext(), item.second));
        holder.graphView.setValue(item.second, false);
        // Visibility is set in both branches because a recycled last row may later be shown in
        // another position.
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

    static class GraphViewHolder {
        TextView titleView;
        TextView valueView;
        Graph graphView;
        View dividerView;

        GraphViewHolder(View view) {
            titleView = view.findViewById(R.id.title);
            valueView = view.findViewById(R.id.value);
            graphView = view.findViewById(R.id.graph);
            dividerView = view.findViewById(R.id.linha_horizontal);
        }
    }
}
