/*
 * Shows help questions that expand to reveal their answers, built on ExpandableListItemAdapter.
 * getTitleView shows the question with an expand or collapse arrow matching isExpanded, and
 * getContentView shows the answer. Each reuses convertView with a holder kept in its tag. The
 * adapter registers itself as its own expand and collapse listener in the constructor, so
 * onItemExpanded and onItemCollapsed swap the arrow on the title view already shown.
 */
package br.com.melrera.minhasnotas.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.ui.model2.HelpItems;

import java.util.List;

public class HelpAdapter extends ExpandableListItemAdapter<HelpItems.HelpItem>
        implements ExpandableListItemAdapter.ExpandCollapseListener {
    /**
     * Kept for getting the LayoutInflater in both view methods.
     */
    private Context context;

    public HelpAdapter(Context context, List<HelpItems.HelpItem> items) {
        super(context, items);

        this.context = context;
        this.setExpandCollapseListener(this);
    }

    @NonNull
    @Override
    public View getTitleView(int position, View convertView, @NonNull ViewGroup parent) {
        HelpItems.HelpItem item = getItem(position);
        QuestionViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.fragment_help, parent, false);
            holder = new QuestionViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (QuestionViewHolder) convertView.getTag();
        }

        holder.questionView.setText(item.question);

        // The arrow is set from isExpanded here as well, since a recycled title view may carry the
        // arrow of another question.
        if (isExpanded(position)) {
            holder.questionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_collapse, 0);
        } else {
            holder.questionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
        }

        return convertView;
    }

    @NonNull
    @Override
    public View getContentView(int position, View convertView, @NonNull ViewGroup parent) {
        HelpItems.HelpItem item = getItem(position);
        AnswerViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.fragment_help_expanded, parent, false);
            holder = new AnswerViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (AnswerViewHolder) convertView.getTag();
        }

        // Answer text is set on every call since the content view may be recycled from another
        // item.
        holder.answerView.setText(item.answer);

        return convertView;
    }

    @Override
    public void onItemExpanded(int position) {
        // The single-argument getTitleView comes from the base class; the cast relies on the title
        // view's tag being the QuestionViewHolder set in getTitleView above.
        View mainView = getTitleView(position);
        QuestionViewHolder holder = (QuestionViewHolder) mainView.getTag();
        holder.questionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_collapse, 0);
    }

    @Override
    public void onItemCollapsed(int position) {
        // Mirror of onItemExpanded, setting the expand arrow once the item closes.
        View mainView = getTitleView(position);
        QuestionViewHolder holder = (QuestionViewHolder) mainView.getTag();
        holder.questionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
    }

    static class AnswerViewHolder {
        TextView answerView;

        AnswerViewHolder(View view) {
            answerView = view.findViewById(R.id.answer);
        }
    }

    static class QuestionViewHolder {
        TextView questionView;

        QuestionViewHolder(View view) {
            questionView = view.findViewById(R.id.question);
        }
    }
}
