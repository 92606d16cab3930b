/*
 * Lists disciplines from a Cursor in a RecyclerView and drives the actions on each discipline.
 * setCursor swaps the data and refreshes everything. On each bind the cursor is moved to the
 * position, the row is parsed into a Disciplina, and the holder shows its name, summary and a
 * status icon. Row clicks go to the listener. A long click or the options icon opens a popup menu
 * whose items are shown or hidden by the discipline's current status, reloaded from DisciplinaDao.
 * Delete, absence failure and locking changes ask for confirmation in a MaterialDialog before
 * calling the DAO, while editing, sending, sharing and average editing go to the listener.
 */
package br.com.melrera.minhasnotas.ui.adapter;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.mapping.DisciplinaParser;

public class DisciplinaAdapter extends RecyclerView.Adapter {
    /**
     * Null until setCursor is called. getItemCount and getItemId handle null, and binding only
     * runs for positions that getItemCount reported.
     */
    private Cursor cursor;
    /**
     * May be null; every call to it is guarded, so actions that go through it are then silently
     * ignored.
     */
    private OnDisciplinaActionListener listener;

    public DisciplinaAdapter(OnDisciplinaActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored because the adapter has a single row layout.
        return createDisciplinaViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createDisciplinaViewHolder.
        bindDisciplinaViewHolder((DisciplinaViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @NonNull
    public DisciplinaViewHolder createDisciplinaViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_disciplina, parent, false);
        return new DisciplinaViewHolder(itemView);
    }

    public void bindDisciplinaViewHolder(@NonNull final DisciplinaViewHolder holder, final int position) {
        // The result of moveToPosition is not checked; the parser reads whatever row the cursor is
        // on.
        cursor.moveToPosition(position);
        holder.bind(DisciplinaParser.getInstance().parseCursor(cursor));
        // Listeners are set again on every bind and read holder.disciplineId when clicked, so a
        // recycled holder reports the discipline it currently shows, not the one it was created
        // for.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(v, holder.disciplineId);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The popup is anchored to the options icon even for a long press on the row.
                // Returning true consumes the press, so no normal click follows.
                showPopupMenu(holder.optionsIcon, holder.disciplineId);
                return true;
            }
        });
        holder.optionsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, holder.disciplineId);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Reads the _id column by name; a null cursor or a position the cursor cannot move to
        // gives 0.
        if (cursor != null) {
            if (cursor.moveToPosition(position)) {
                return cursor.getLong(cursor.getColumnIndex("_id"));
            } else {
                return 0L;
            }
        }

        return 0L;
    }

    /**
     * The previous cursor is dropped without being closed, so closing it stays with the caller;
     * notifyDataSetChanged rebinds every visible row.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        this.notifyDataSetChanged();
    }

    private void showPopupMenu(final View view, final long disciplineId) {
        // The discipline is reloaded with its details each time the menu opens, so item visibility
        // and dialog titles reflect the stored state rather than the bound row.
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.disciplina_popup, popupMenu.getMenu());
        final Disciplina disciplina = DisciplinaDao.getInstance().findWithDetails(disciplineId);
        MenuItem itemMediaFinal = popupMenu.getMenu().findItem(R.id.action_only_media);
        MenuItem itemEditMediaFinal = popupMenu.getMenu().findItem(R.id.action_edit_media);
        MenuItem itemRemoveMediaFinal = popupMenu.getMenu().findItem(R.id.action_remove_media);
        MenuItem itemTrancar = popupMenu.getMenu().findItem(R.id.action_trancar);
        MenuItem itemRemoveTrancar = popupMenu.getMenu().findItem(R.id.action_remove_trancar);

        // Disciplines that only have an average can edit or remove it; the others can only set one
        if (disciplina.getStatus() == Disciplina.Status.APENAS_MEDIA_REPROVADO || disciplina.getStatus() == Disciplina.Status.APENAS_MEDIA_APROVADO) {
            itemMediaFinal.setVisible(false);
        } else {
            itemEditMediaFinal.setVisible(false);
            itemRemoveMediaFinal.setVisible(false);
        }

        // Both lock items are set explicitly, so exactly one of them is visible for any status.
        if (disciplina.getStatus() == Disciplina.Status.TRANCADA) {
            itemRemoveTrancar.setVisible(true);
            itemTrancar.setVisible(false);
        } else {
            itemRemoveTrancar.setVisible(false);
            itemTrancar.setVisible(true);
        }

        // The callbacks below run only when the dialog's positive button is pressed. The adapter
        // does not refresh after these DAO calls; its rows change only when a new cursor arrives
        // through setCursor.
        final MaterialDialog.SingleButtonCallback deleteCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                DisciplinaDao.getInstance().deleteById(disciplineId);
            }
        };

        final MaterialDialog.SingleButtonCallback markReprovadoCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                DisciplinaDao.getInstance().markReprovadoPorFalta(disciplineId);
            }
        };

        final MaterialDialog.SingleButtonCallback recalculateMediasCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                DisciplinaDao.getInstance().recalculateMedias(disciplineId);
            }
        };

        final MaterialDialog.SingleButtonCallback markTrancadaCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                DisciplinaDao.getInstance().markTrancada(disciplineId);
            }
        };

        // Removing a lock is done by recalculating the averages through recalculateMediasByKey,
        // not by a separate unlock call.
        final MaterialDialog.SingleButtonCallback removeTrancamentoCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                DisciplinaDao.getInstance().recalculateMediasByKey(disciplineId);
            }
        };

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Queried on every item click, though only the absence-failure case uses it.
                boolean isReprovadoPorFalta = DisciplinaDao.getInstance().isReprovadoPorFalta(disciplineId);
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(view.getContext());

                switch (item.getItemId()) {
                    case R.id.action_delete:
                        dialogBuilder
                                .title(view.getContext().getString(R.string.title_delete_disciplina, disciplina.getNome()))
                                .content(R.string.msg_delete_disciplina)
                                .positiveText(R.string.action_delete)
                                .positiveColorRes(R.color.minhasnotas_color)
                                .negativeText(R.string.action_cancel)
                                .negativeColorRes(R.color.abc_secondary_text_material_light)
                                .onPositive(deleteCallback)
                                .show();
                        return true;

                    case R.id.action_edit:
                        if (listener != null) listener.onEdit(disciplineId);
                        return true;

                    case R.id.action_send:
                        if (listener != null) listener.onSend(disciplineId);
                        return true;

                    case R.id.action_share:
                        if (listener != null) listener.onShare(disciplineId);
                        return true;

                    // One item toggles the state. If the discipline has already failed for
                    // absence, the dialog offers removal and its positive button recalculates the
                    // averages; otherwise the positive button marks it as failed for absence.
                    // Title, message, button text and color all follow the same flag.
                    case R.id.action_reprovar_falta:
                        dialogBuilder
                                .title(isReprovadoPorFalta ?
                                        R.string.title_remover_rep_por_falta : R.string.title_reprovar_por_falta)
                                .content(isReprovadoPorFalta ?
                                        R.string.msg_remover_rep_por_falta : R.string.msg_reprovar_por_falta)
                                .positiveText(!isReprovadoPorFalta ? R.string.action_reprovar : R.string.action_remove)
                                .positiveColorRes(!isReprovadoPorFalta ? R.color.minhasnotas_color : R.color.blue_accent)
                                .negativeText(R.string.action_cancel)
                                .negativeColorRes(R.color.abc_secondary_text_material_light)
                                .onPositive(isReprovadoPorFalta ? recalculateMediasCallback : markReprovadoCallback)
                                .show();
                        return true;

                    // Unlike the other status changes, this one calls markFaltandoNota at once,
                    // without a confirmation dialog.
                    case R.id.action_remove_media:
                        DisciplinaDao.getInstance().markFaltandoNota(disciplineId);
                        return true;

                    // Setting an average for the first time and editing an existing one lead to
                    // the same listener call; the menu shows only one of the two items.
                    case R.id.action_edit_media:
                    case R.id.action_only_media:
                        if (listener != null) listener.onEditMedia(disciplineId);
                        return true;

                    case R.id.action_trancar:
                        dialogBuilder
                                .title(R.string.title_trancar)
                                .content(R.string.msg_trancar)
                                .positiveText(R.string.action_trancar)
                                .positiveColorRes(R.color.minhasnotas_color)
                                .negativeText(R.string.action_cancel)
                                .negativeColorRes(R.color.abc_secondary_text_material_light)
                                .onPositive(markTrancadaCallback)
                                .show();
                        return true;

                    case R.id.action_remove_trancar:
                        dialogBuilder
                                .title(R.string.title_remover_trancamento)
                                .content(R.string.msg_remover_trancamento)
                                .positiveText(R.string.action_remove)
                                .positiveColorRes(R.color.blue_accent)
                                .negativeText(R.string.action_cancel)
                                .negativeColorRes(R.color.abc_secondary_text_material_light)
                                .onPositive(removeTrancamentoCallback)
                                .show();
                        return true;
                }

                // Unhandled items return false so the click is not reported as consumed.
                return false;
            }
        });

        popupMenu.show();
    }

    public static class DisciplinaViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView summaryView;
        ImageView statusIcon;
        ImageView optionsIcon;
        /**
         * Set by bind and read by the click listeners at click time.
         */
        long disciplineId;

        DisciplinaViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.cardTitle);
            summaryView = itemView.findViewById(R.id.cardSummary);
            // Every use of statusIcon is null-checked, so the layout may leave it out.
            statusIcon = itemView.findViewById(R.id.statusIcon);
            optionsIcon = itemView.findViewById(R.id.ic_options);
        }

        public void bind(Disciplina disciplina) {
            this.disciplineId = disciplina.getId();
            // Grades are loaded by getMyid only for disciplines with weights or that ignore the
            // lowest grade, and this happens before getResumo and getStatus are read below.
            if (disciplina.hasPeso() || disciplina.isIgnorarNotaBaixa()) {
                disciplina.setNotas(NotaDao.getInstance().getByDiscipline(disciplina.getMyid()));
            }

            titleView.setText(disciplina.getNome());
            String summary = disciplina.getResumo();
            // Exams still without a grade. For example, 4 exams with 2 grades gives 2, so a
            // FALTANDO_NOTA row with details shows the details; 3 grades gives 1 and keeps the
            // summary.
            int faltando = disciplina.getQuantidadeProvas() - disciplina.getQuantidadeNotasExistentes();
            // A status not listed below leaves the icon a recycled view showed for its previous
            // discipline.
            switch (disciplina.getStatus()) {
                case APROVADO:
                case APROVADO_FINAL:
                case APENAS_MEDIA_APROVADO:
                    if (statusIcon != null) {
                        statusIcon.setImageResource(R.drawable.ic_thumb_up_24dp);
                        statusIcon.setBackgroundResource(R.drawable.circle_green);
                    }
                    break;
                case REPROVADO:
                case REPROVADO_POR_FALTA:
                case APENAS_MEDIA_REPROVADO:
                    if (statusIcon != null) {
                        statusIcon.setImageResource(R.drawable.ic_thumb_down_24dp);
                        statusIcon.setBackgroundResource(R.drawable.circle_red);
                    }
                    break;
                case FALTANDO_NOTA:
                    if (!TextUtils.isEmpty(disciplina.getDetails()) && faltando > 1) {
                        summary = disciplina.getDetails();
                    }

                    if (statusIcon != null) {
                        statusIcon.setImageResource(R.drawable.ic_school_white_24dp);
                        statusIcon.setBackgroundResource(R.drawable.circle_my_color);
                    }
                    break;

                case FINAL:
                case TRANCADA:
                    if (statusIcon != null) {
                        statusIcon.setImageResource(R.drawable.ic_warning_24dp);
                        statusIcon.setBackgroundResource(R.drawable.circle_orange);
                    }
                    break;
            }

            // summary is set after the switch because the FALTANDO_NOTA case may replace it.
            summaryView.setText(summary);
        }
    }

    /**
     * Receives discipline ids from row clicks and popup actions; onItemClick also gets the clicked
     * row view.
     */
    public interface OnDisciplinaActionListener {
        void onItemClick(View v, long disciplineId);

        void onEdit(long disciplineId);

        void onSend(long disciplineId);

        void onShare(long disciplineId);

        void onEditMedia(long disciplineId);
    }
}
