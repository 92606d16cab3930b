/*
 * Shows disciplines from a cursor as cards with a name, a summary and a status icon, and offers a
 * per-row popup menu from both the options icon and a long press. bindView parses each row into a
 * Disciplina and loads its notes when hasPeso or isIgnorarNotaBaixa holds. It then chooses the
 * icon and summary text from the discipline's status. The menu reloads the discipline with
 * details, hides or shows items by status, and routes each choice either to the
 * DisciplinaActionListener or to a DisciplinaDao change. Most DisciplinaDao changes sit behind a
 * confirmation dialog.
 */
package br.com.melrera.minhasnotas.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.mapping.ParserFactory;
import br.com.melrera.minhasnotas.provider.ProviderContract;

/**
 * onItemLongClick runs only if this adapter is also registered as the list's long-click listener.
 */
public class DisciplinaCursorAdapter extends CursorAdapter implements AdapterView.OnItemLongClickListener {

    /**
     * Supplied by the caller, so several card layouts can share this adapter. statusIcon may be
     * missing from a layout, in which case findViewById gives null and every use of it checks for
     * that.
     */
    private int layoutId;
    private LayoutInflater inflater;
    /**
     * Optional; every call through it checks for null first.
     */
    private DisciplinaActionListener listener;

    public DisciplinaCursorAdapter(Context context, int layoutId, Cursor cursor, int flags) {
        super(context, cursor, flags);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Disciplina disciplina = (Disciplina) ParserFactory.parserFor(ProviderContract.DisciplinaContract.CONTENT_URI)
                .fromCursor(cursor);

        final DisciplinaViewHolder holder = (DisciplinaViewHolder) view.getTag();
        // Takes the id from column 0, so the projection must put the discipline id first. It is
        // rewritten on every bind because views are recycled.
        holder.id = cursor.getLong(0);

        // Replaced on each bind; the click reads holder.id at that moment, so it always uses the
        // row currently shown.
        holder.optionsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Deferred so the popup is built after the click dispatch completes.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        showDisciplinaMenu(view, holder.id);
                    }
                });
            }
        });

        // Notes are queried only in these two cases, so other rows avoid a database read per bind.
        if (disciplina.hasPeso() || disciplina.isIgnorarNotaBaixa()) {
            disciplina.setNotas(NotaDao.getInstance().getByDiscipline(disciplina.getMyid()));
        }

        holder.title.setText(disciplina.getNome());

        String resumo = disciplina.getResumo();
        // For example, 4 provas with 2 notas already recorded leaves 2 remaining.
        int provasRestantes = disciplina.getQuantidadeProvas() - disciplina.getQuantidadeNotasExistentes();

        // Any status not listed here leaves the icon exactly as the previous bind set it.
        switch (disciplina.getStatus()) {
            case FINAL:
            case TRANCADA:
                // Skipped for layouts that have no status icon.
                if (holder.statusIcon != null) {
                    holder.statusIcon.setImageResource(R.drawable.ic_warning_24dp);
                    holder.statusIcon.setBackgroundResource(R.drawable.circle_orange);
                }
                break;
            case FALTANDO_NOTA:

                // Details replace the summary only when they are non-empty and more than one prova
                // remains. With exactly 1 remaining, the resumo is kept.
                if (!TextUtils.isEmpty(disciplina.getDetails()) && provasRestantes > 1) {
                    resumo = disciplina.getDetails();
                }

                if (holder.statusIcon != null) {
                    holder.statusIcon.setImageResource(R.drawable.ic_school_white_24dp);
                    holder.statusIcon.setBackgroundResource(R.drawable.circle_my_color);
                }
                break;

            case APENAS_MEDIA_APROVADO:
            case APROVADO_FINAL:
            case APROVADO:
                if (holder.statusIcon != null) {
                    holder.statusIcon.setImageResource(R.drawable.ic_thumb_up_24dp);
                    holder.statusIcon.setBackgroundResource(R.drawable.circle_green);
                }
                break;
            case APENAS_MEDIA_REPROVADO:
            case REPROVADO_POR_FALTA:
            case REPROVADO:
                if (holder.statusIcon != null) {
                    holder.statusIcon.setImageResource(R.drawable.ic_thumb_down_24dp);
                    holder.statusIcon.setBackgroundResource(R.drawable.circle_red);
                }
                break;

        }

        // Set after the switch because the FALTANDO_NOTA case may have replaced resumo.
        holder.summary.setText(resumo);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(layoutId, parent, false);

        DisciplinaViewHolder holder = new DisciplinaViewHolder();
        holder.title = (TextView) view.findViewById(R.id.cardTitle);
        holder.summary = (TextView) view.findViewById(R.id.cardSummary);
        holder.statusIcon = (ImageView) view.findViewById(R.id.statusIcon);
        holder.optionsIcon = (ImageView) view.findViewById(R.id.ic_options);
        // Provisional; bindView always follows and overwrites it with the bound row's id.
        holder.id = cursor.getLong(0);

        view.setTag(holder);

        return view;
    }

    /**
     * Uses the row id supplied by the list rather than holder.id, and anchors the popup on the
     * row's options icon. Returning true consumes the long press.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        DisciplinaViewHolder holder = (DisciplinaViewHolder) view.getTag();

        showDisciplinaMenu(holder.optionsIcon, id);
        return true;
    }

    /**
     * The discipline is reloaded with details each time the menu opens. Its status drives item
     * visibility, and its name is used in the delete dialog title.
     */
    private void showDisciplinaMenu(View view, final long disciplinaId) {
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.disciplina_popup, popup.getMenu());

        final Disciplina disciplina = DisciplinaDao.getInstance().findWithDetails(disciplinaId);

        MenuItem itemMediaFinal = popup.getMenu().findItem(R.id.action_only_media);
        MenuItem itemEditMediaFinal = popup.getMenu().findItem(R.id.action_edit_media);
        MenuItem itemRemoveMediaFinal = popup.getMenu().findItem(R.id.action_remove_media);

        MenuItem itemTrancar = popup.getMenu().findItem(R.id.action_trancar);
        MenuItem itemRemoveTrancar = popup.getMenu().findItem(R.id.action_remove_trancar);

        // For APENAS_MEDIA statuses, the "only media" item is hidden and the edit and remove media
        // items stay. For every other status it is the reverse.
        if (disciplina.getStatus() == Disciplina.Status.APENAS_MEDIA_REPROVADO || disciplina.getStatus() == Disciplina.Status.APENAS_MEDIA_APROVADO) {
            itemMediaFinal.setVisible(false);
        } else {
            itemEditMediaFinal.setVisible(false);
            itemRemoveMediaFinal.setVisible(false);
        }

        // Exactly one of the trancar and remove-trancar items is visible, depending on whether the
        // status is TRANCADA.
        if (disciplina.getStatus() == Disciplina.Status.TRANCADA) {
            itemRemoveTrancar.setVisible(true);
            itemTrancar.setVisible(false);
        } else {
            itemRemoveTrancar.setVisible(false);
            itemTrancar.setVisible(true);
        }


        final MaterialDialog.SingleButtonCallback deleteCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                DisciplinaDao.getInstance().deleteById(disciplinaId);
            }
        };

        // Confirmed from the reprovar-por-falta dialog when the discipline is not yet marked.
        final MaterialDialog.SingleButtonCallback reprovarFaltaCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                DisciplinaDao.getInstance().markReprovadoPorFalta(disciplinaId);
            }
        };

        // Undoes the falta mark by recalculating medias by id.
        final MaterialDialog.SingleButtonCallback removerReprovarFaltaCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                DisciplinaDao.getInstance().recalculateMedias(disciplinaId);
            }
        };

        final MaterialDialog.SingleButtonCallback trancarCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                DisciplinaDao.getInstance().markTrancada(disciplinaId);
            }
        };

        // Undoes trancamento through recalculateMediasByKey, a different DisciplinaDao method from
        // the falta removal.
        final MaterialDialog.SingleButtonCallback removerTrancamentoCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                DisciplinaDao.getInstance().recalculateMediasByKey(disciplinaId);
            }
        };


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Read on every item click, before the switch, so the falta dialog reflects the
                // stored state at click time rather than when the menu opened.
                boolean emFalta = DisciplinaDao.getInstance().isReprovadoPorFalta(disciplinaId);

                // A fresh builder per click; only the dialog branches use it.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);

                switch (item.getItemId()) {
                    case R.id.action_edit_media:
                    // Both media items go to the same listener call; the listener receives only
                    // the id.
                    case R.id.action_only_media:
                        if (listener != null) {
                            listener.onMediaAction(disciplinaId);
                        }
                        return true;
                    case R.id.action_remove_media:
                        // Applied immediately, with no confirmation dialog.
                        DisciplinaDao.getInstance().markFaltandoNota(disciplinaId);
                        return true;
                    case R.id.action_edit:
                        if (listener != null) {
                            listener.onEdit(disciplinaId);
                        }
                        return true;
                    case R.id.action_share:
                        if (listener != null) {
                            listener.onShare(disciplinaId);
                        }
                        return true;

                    case R.id.action_send:
                        if (listener != null) {
                            listener.onSend(disciplinaId);
                        }
                        return true;

                    case R.id.action_reprovar_falta:
                        // One menu item serves as a toggle. If the discipline is already marked
                        // por falta, the dialog offers removal and wires
                        // removerReprovarFaltaCallback; otherwise it offers reprovar and wires
                        // reprovarFaltaCallback.
                        builder
                                .title(emFalta ? R.string.title_remover_rep_por_falta : R.string.title_reprovar_por_falta)
                                .content(emFalta ? R.string.msg_remover_rep_por_falta : R.string.msg_reprovar_por_falta)
                                .positiveText(emFalta ? R.string.action_remove : R.string.action_reprovar)
                                .positiveColorRes(emFalta ? R.color.blue_accent : R.color.minhasnotas_color)
                                .negativeText(R.string.action_cancel)
                                .negativeColorRes(R.color.abc_secondary_text_material_light)
                                .onPositive(emFalta ? removerReprovarFaltaCallback : reprovarFaltaCallback)
                                .show();

                        return true;

                    case R.id.action_trancar:
                        builder
                                .title(R.string.title_trancar)
                                .content(R.string.msg_trancar)
                                .positiveText(R.string.action_trancar)
                                .positiveColorRes(R.color.minhasnotas_color)
                                .negativeText(R.string.action_cancel)
                                .negativeColorRes(R.color.abc_secondary_text_material_light)
                                .onPositive(trancarCallback)
                                .show();

                        return true;

                    case R.id.action_remove_trancar:
                        builder
                                .title(R.string.title_remover_trancamento)
                                .content(R.string.msg_remover_trancamento)
                                .positiveText(R.string.action_remove)
                                .positiveColorRes(R.color.blue_accent)
                                .negativeText(R.string.action_cancel)
                                .negativeColorRes(R.color.abc_secondary_text_material_light)
                                .onPositive(removerTrancamentoCallback)
                                .show();

                        return true;

                    case R.id.action_delete:
                        // The title string takes the discipline name loaded when the menu opened.
                        builder
                                .title(mContext.getString(R.string.title_delete_disciplina, disciplina.getNome()))
                                .content(R.string.msg_delete_disciplina)
                                .positiveText(R.string.action_delete)
                                .positiveColorRes(R.color.minhasnotas_color)
                                .negativeText(R.string.action_cancel)
                                .negativeColorRes(R.color.abc_secondary_text_material_light)
                                .onPositive(deleteCallback)
                                .show();

                        return true;
                }
                // Unrecognised items are reported as not handled.
                return false;
            }
        });
        popup.show();
    }


    public void setActionListener(DisciplinaActionListener listener) {
        this.listener = listener;
    }


    /**
     * Each method receives the id of the discipline chosen in the popup.
     */
    public static interface DisciplinaActionListener {
        void onEdit(long id);

        void onSend(long id);

        void onShare(long id);

        void onMediaAction(long id);
    }


    /**
     * Child views of one card plus the id of the discipline currently bound to it.
     */
    static class DisciplinaViewHolder {
        long id;
        TextView title;
        TextView summary;
        ImageView statusIcon;
        ImageView optionsIcon;

    }
}
