/*
 * Shows a student's subjects as expandable rows grouped by semester. Each title row shows the
 * subject name, its final average coloured by grade and an expand or collapse icon, plus a
 * semester header above the first row of each new semester. Each content row shows credits, exam
 * count, status and partial average. Whether a row shows its header is computed once and kept in a
 * per-position cache, which addAll(Collection) resets. The adapter is its own expand/collapse
 * listener, so it swaps the row's icon when a row opens or closes.
 */
package br.com.melrera.minhasnotas.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.ui.model.DisciplinaItem;
import br.com.melrera.minhasnotas.util.AppUtils;

import java.util.Collection;

public class HistoricoAdapter extends com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter<Disciplina>
        implements com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter.ExpandCollapseListener {

    // Per position: 0 = not computed yet, 1 = show semester header, 2 = hide it
    private int[] headerStates;
    /**
     * Written only in the uncomputed branch of getTitleView; it holds the semester of the item
     * just before the last position computed.
     */
    private String previousSemestre;
    /**
     * Used to get the layout inflater and to look up the grade colour.
     */
    private Context context;

    public HistoricoAdapter(Context context) {
        super(context);
        this.context = context;

        // Passes this adapter (an ExpandCollapseListener) to setExpandCollapseListener;
        // onItemExpanded(int) and onItemCollapsed(int) below are the methods of that interface.
        setExpandCollapseListener(this);
    }

    @Override
    public boolean addAll(Collection<? extends Disciplina> items) {
        // A fresh zero-filled array of the new size marks every position as not computed. Stale
        // header decisions from an earlier list are dropped before the items reach the superclass.
        headerStates = items == null ? null : new int[items.size()];
        return super.addAll(items);
    }

    @NonNull
    @Override
    public View getTitleView(final int position, final View convertView,
                                @NonNull final ViewGroup parent) {
        // Wraps the entity so the row reads display values such as the name, semester and
        // formatted averages.
        DisciplinaItem disciplina = new DisciplinaItem(getItem(position));

        View view;
        ItemViewHolder viewHolder;
        // A null convertView means a new row layout is inflated and its holder is stored as the
        // view's tag. Otherwise the recycled view's holder is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_historico, parent, false);
            viewHolder = new ItemViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ItemViewHolder) view.getTag();
        }

        // The current item's semester is kept on the holder; it is compared below with the
        // previous item's semester and shown as the header text.
        viewHolder.header = disciplina.getSemester();

        boolean showHeader;
        // Needs addAll(Collection) to have run first: a null cache or a position past its end
        // throws here.
        switch (headerStates[position]) {
            case 1:
                showHeader = true;
                break;
            case 2:
                showHeader = false;
                break;
            // Runs on the first draw of a position. Position 0 always shows its header. Otherwise
            // the header shows only when both semesters are non-null and differ. Example: with
            // semesters A, A, B, positions resolve to 1 (show), 2 (hide, A equals A) and 1 (show,
            // B differs from A).
            default:
                if (position == 0) {
                    showHeader = true;
                } else {
                    previousSemestre = getItem(position - 1).getSemestre();

                    if (previousSemestre == null) {
                        showHeader = false;
                    } else {
                        if (viewHolder.header == null) {
                            showHeader = false;
                        } else {
                            showHeader = !viewHolder.header.equals(previousSemestre);
                        }
                    }
                }
                // Caching the decision means later redraws of this position skip the lookup of the
                // previous item.
                headerStates[position] = showHeader ? 1 : 2;
        }

        // A header row hides its divider, and a row without a header shows the divider instead.
        // Both views are set each time because a recycled view may carry the other state.
        if (showHeader) {
            viewHolder.headerText.setText(viewHolder.header);
            viewHolder.headerText.setVisibility(View.VISIBLE);
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.headerText.setVisibility(View.GONE);
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        viewHolder.nameText.setText(disciplina.getName());

        // A subject without a final grade gets an italic name and a black grade. Otherwise the
        // name is bold and AppUtils picks the grade colour from the final average.
        if (disciplina.hasNoFinalGrade()) {
            viewHolder.nameText.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
            viewHolder.gradeText.setText(disciplina.getFinalAverageText());
            viewHolder.gradeText.setTextColor(Color.BLACK);
        } else {
            viewHolder.nameText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            viewHolder.gradeText.setText(disciplina.getFinalAverageText());
            viewHolder.gradeText.setTextColor(
                    AppUtils.getFinalColorDark(context, disciplina.getFinalAverage()));
        }

        // Recycled title views keep their last icon, so the icon is reset from the current
        // expanded state.
        if (isExpanded(position)) {
            viewHolder.expandIcon.setImageResource(R.drawable.ic_action_collapse);
        } else {
            viewHolder.expandIcon.setImageResource(R.drawable.ic_action_expand);
        }

        return view;
    }

    @NonNull
    @Override
    public View getContentView(final int position, View convertView,
                                  @NonNull final ViewGroup parent) {
        DisciplinaItem disciplina = new DisciplinaItem(getItem(position));

        View view;
        ExpandedItemHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_historico_expand_small,
                    parent, false);
            viewHolder = new ExpandedItemHolder(view);
            // The content holder is stored under the key R.id.disciplinas, apart from the title
            // row's untagged-key holder.
            view.setTag(R.id.disciplinas, viewHolder);
        } else {
            view = convertView;
            viewHolder = (ExpandedItemHolder) view.getTag(R.id.disciplinas);
        }
        viewHolder.creditsText.setText(String.valueOf(disciplina.getCredits()));
        viewHolder.examsText.setText(String.valueOf(disciplina.getExamCount()));
        viewHolder.statusText.setText(disciplina.getStatus().toString());
        viewHolder.averageText.setText(disciplina.getPartialAverageText());

        return view;
    }

    @Override
    public void onItemExpanded(final int position) {
        // The cast assumes the view from getTitleView(position) carries the ItemViewHolder tag set
        // in getTitleView(int, View, ViewGroup).
        ItemViewHolder viewHolder = (ItemViewHolder) getTitleView(position).getTag();
        // Shows the collapse icon once the row is open; onItemCollapsed(int) puts the expand icon
        // back.
        viewHolder.expandIcon.setImageResource(R.drawable.ic_action_collapse);
    }

    @Override
    public void onItemCollapsed(final int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) getTitleView(position).getTag();
        viewHolder.expandIcon.setImageResource(R.drawable.ic_action_expand);
    }

    /**
     * Caches the four views of the expanded content layout, so findViewById runs once per inflated
     * view.
     */
    static class ExpandedItemHolder {
        TextView creditsText;
        TextView examsText;
        TextView averageText;
        TextView statusText;

        ExpandedItemHolder(View convertView) {
            creditsText = (TextView) convertView.findViewById(R.id.qtde_creditos);
            examsText = (TextView) convertView.findViewById(R.id.qtde_provas);
            averageText = (TextView) convertView.findViewById(R.id.media_parcial);
            statusText = (TextView) convertView.findViewById(R.id.status);
        }
    }

    /**
     * Caches the title row's views, together with the semester string of the item last bound to
     * it.
     */
    static class ItemViewHolder {
        TextView nameText;
        TextView gradeText;
        TextView headerText;
        ImageView expandIcon;
        View divider;
        String header;

        ItemViewHolder(View convertView) {
            nameText = (TextView) convertView.findViewById(R.id.nome_disciplina);
            gradeText = (TextView) convertView.findViewById(R.id.nota_disciplina);
            headerText = (TextView) convertView.findViewById(R.id.separator);
            expandIcon = (ImageView) convertView.findViewById(R.id.ic_expand_collapse);
            divider = convertView.findViewById(R.id.line);

        }
    }
}
