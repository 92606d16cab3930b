/*
 * Binds event rows from a cursor into a sticky-header list and groups them under one header per
 * local calendar day of each event's start. Every use of a row (row binding, header text and
 * header id) parses the cursor row into an Event through the parser registered for the event
 * content URI. A row's options icon opens a popup whose edit item goes to the OnEventEditListener
 * and whose delete item, after confirmation, removes the event and then deals with any linked
 * Nota. setListener must be called before the edit item is chosen, because the listener is used
 * without a null check.
 */
package br.com.melrera.minhasnotas.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Calendar;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;
import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.events.UpdateNotaEvent;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.persistence.mapping.ParserFactory;
import br.com.melrera.minhasnotas.provider.ProviderContract;
import br.com.melrera.minhasnotas.util.EventBus;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AgendaAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    /**
     * Receives edit requests from the popup menu; it stays null until setListener is called.
     */
    private OnEventEditListener listener;

    /**
     * Called with the id of the event the user chose to edit.
     */
    public interface OnEventEditListener {
        void onEventEdit(long id);
    }

    private int layoutId = R.layout.list_item_agenda_day;
    private LayoutInflater inflater;

    public AgendaAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        // Cached once so that newView and getHeaderView do not look the service up on every call.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list view adds the returned row itself.
        View v = inflater.inflate(layoutId, parent, false);
        // The holder is kept as the view's tag so bindView can reach the child views of recycled
        // rows without searching again.
        EventViewHolder holder = new EventViewHolder(v);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // CursorAdapter has already moved the cursor to this row before calling bindView.
        Event event = (Event) ParserFactory.parserFor(ProviderContract.EventContract.CONTENT_URI).fromCursor(cursor);

        final EventViewHolder holder = (EventViewHolder) view.getTag();
        // Rows are recycled, so the id is stored on the holder. The click listener reads
        // holder.eventId when clicked, which gives the event currently bound to this view.
        holder.eventId = event.getId();

        // Start time above end time, for example "08:00\n09:30".
        holder.startHour.setText(String.format("%s\n%s",
                event.getStartDate("HH:mm"),
                event.getEndDate("HH:mm")));

        // Appends the discipline name after a dash, for example "Prova - Cálculo".
        if (event.temDisciplina()) {
            holder.title.setText(String.format("%s - %s", event.getName(), event.getNomeDisciplina()));
        } else {
            holder.title.setText(event.getName());
        }

        holder.description.setText(event.getDescription());

        // A new listener is attached on every bind and replaces the one from the view's earlier
        // row.
        holder.optionsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Posting defers building the popup until the current click dispatch has finished.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        showEventMenu(view, holder.eventId);
                    }
                });
            }
        });

    }

    /**
     * The linked Nota is loaded once, when the menu opens. Every callback below acts on that
     * loaded object, not on a fresh read.
     */
    private void showEventMenu(View view, final long eventId) {

        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.event_popup, popup.getMenu());

        // The note is found through the event's own id (getMyIdById) and can be null when no note
        // is linked. Only deleteCallbackEvent checks for null, and the other two callbacks run
        // only from the dialog shown inside that check.
        final Nota nota = NotaDao.getInstance().getByEvent(EventDao.getInstance().getMyIdById(eventId));

        // Clears the event link before deleting, then posts UpdateNotaEvent with null so that
        // subscribers refresh.
        final MaterialDialog.SingleButtonCallback deleteCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                nota.setId_event(null);
                NotaDao.getInstance().deleteNota(nota);
                EventBus.getInstance().post(new UpdateNotaEvent(null));
            }
        };

        // Keeps the note but removes its event link and saves it.
        final MaterialDialog.SingleButtonCallback disconnectAgendadaCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                nota.setId_event(null);
                NotaDao.getInstance().updateNotaWithMedia(nota);
            }
        };

        // The event is deleted first. The note is then either deleted silently or offered to the
        // user in a second dialog.
        final MaterialDialog.SingleButtonCallback deleteCallbackEvent = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

                EventDao.getInstance().deleteById(eventId);

                if (nota != null) {
                    // NORMAL_AGENDADA notes are deleted without asking. Any other type prompts for
                    // delete or keep.
                    if (nota.getTipo() == Nota.Tipo.NORMAL_AGENDADA) {
                        NotaDao.getInstance().deleteNota(nota);
                    } else {

                        new MaterialDialog.Builder(mContext)
                                .title(R.string.confirmation)
                                .content("O evento possuía uma nota. Deseja excluí-la também?")
                                .positiveText(R.string.action_delete)
                                .positiveColorRes(R.color.minhasnotas_color)
                                .negativeText(R.string.action_manter)
                                .negativeColorRes(R.color.abc_secondary_text_material_light)
                                .onPositive(deleteCallback)
                                .onNegative(disconnectAgendadaCallback)
                                .show();
                    }
                }
            }
        };

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returns true for handled items and false for anything else.
                switch (item.getItemId()) {
                    case R.id.action_edit:
                        listener.onEventEdit(eventId);
                        return true;
                    case R.id.action_delete:

                        // Only the positive button has a callback, so cancelling changes nothing.
                        new MaterialDialog.Builder(mContext)
                                .title(R.string.confirmation)
                                .content("Tem certeza que deseja excluir esse evento?")
                                .positiveText(R.string.action_delete)
                                .positiveColorRes(R.color.minhasnotas_color)
                                .negativeText(R.string.action_cancel)
                                .negativeColorRes(R.color.abc_secondary_text_material_light)
                                .onPositive(deleteCallbackEvent)
                                .show();

                        return true;
                }
                return false;
            }
        });

        popup.show();

    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // re-use views
        HeaderViewHolder holder;
        // The header view is inflated only when no recycled view is offered; otherwise its holder
        // is read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_header_agenda, parent, false);
            holder = new HeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        //set header text to the event's start date
        Cursor cursor = (Cursor) getItem(position);

        // CursorAdapter.getItem has already moved the cursor to this position.
        Event event = (Event) ParserFactory.parserFor(ProviderContract.EventContract.CONTENT_URI).fromCursor(cursor);

        // Formats weekday, day, month name and year in the default locale.
        holder.header.setText(event.getStartDate("E, dd 'de' MMMM 'de' yyyy"));

        return convertView;
    }

    /**
     * Every row whose event starts on the same local day returns the same id, the day's midnight
     * in milliseconds, and that is how rows share one header. For example, events at 08:00 and
     * 14:00 on the same day both map to that day's midnight value.
     */
    @Override
    public long getHeaderId(int position) {
        //events are grouped under one header per start day
        Cursor cursor = (Cursor) getItem(position);

        Event event = (Event) ParserFactory.parserFor(ProviderContract.EventContract.CONTENT_URI).fromCursor(cursor);

        // Uses the default time zone to turn the start instant into local date fields.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(event.getStart());

        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based while date4j expects 1 to 12, so January's 0 becomes 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Converts that date-only value to milliseconds at local midnight, using the same default
        // zone.
        return DateTime.forDateOnly(year, month, day).getMilliseconds(TimeZone.getDefault());

    }

    public void setListener(OnEventEditListener listener) {
        this.listener = listener;
    }

    /**
     * Row views cached per recycled view, plus the id of the event bound to the row.
     */
    class EventViewHolder {
        TextView startHour;
        TextView title;
        TextView description;
        ImageView optionsIcon;
        long eventId;

        EventViewHolder(View view) {
            startHour = (TextView) view.findViewById(R.id.start_hour);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            optionsIcon = (ImageView) view.findViewById(R.id.ic_options);
        }
    }

    class HeaderViewHolder {
        TextView header;

        HeaderViewHolder(View view) {
            header = (TextView) view.findViewById(R.id.header);
        }
    }
}
