/*
 * Creates a new calendar event or edits an existing one, in a toolbar dialog that on phones fills
 * an activity. The factory arguments choose the mode: an eventID of 0 means a new event, which can
 * come with a preset day, a preset discipline and a request for a scheduled grade. onCreate
 * resolves state from the arguments and then from saved state; onCreateView fills the fields, and
 * the pickers change the date, startCalendar and endCalendar fields in place. When the name passes
 * validation, onSucceeded merges day and times, inserts or updates the event, schedules or cancels
 * its reminder, posts bus updates and closes.
 */
package br.com.melrera.minhasnotas.ui.event;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.DialogEventBinding;
import br.com.melrera.minhasnotas.events.UpdateCalendarEvent;
import br.com.melrera.minhasnotas.events.UpdateNotaEvent;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.provider.ProviderContract;
import br.com.melrera.minhasnotas.receiver.MyAlarmReceiver;
import br.com.melrera.minhasnotas.ui.fragment.TimePickerFragment;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.EventBus;
import br.com.melrera.minhasnotas.util.FormatUtils;
import br.com.melrera.minhasnotas.util.ValidationFeedback;

import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventEditFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, ValidationFeedback.ValidationCallback {

    public static final String TAG = EventEditFragment.class.getSimpleName();

    /**
     * Saripaar checks this field when validator.validate() runs; onCreateView must assign it
     * before the OK action can be used.
     */
    @Required(order = 1, messageResId = R.string.campo_obrigatorio)
    MaterialEditText nameField;
    Validator validator;
    /**
     * Index 0 is always a placeholder entry with id and myid 0; after it come the disciplines
     * whose status is FALTANDO_NOTA. onSucceeded maps spinner positions straight into this list.
     */
    List<Disciplina> disciplinas;
    Event event;
    /**
     * Only the year, month and day of date are used when saving; the hours come from startCalendar
     * and endCalendar.
     */
    Calendar date;
    Calendar startCalendar;
    Calendar endCalendar;
    boolean withNote;
    boolean tablet;
    long disciplinaMyId;
    Disciplina disciplina;

    DialogEventBinding binding;

    public EventEditFragment() {}

    public static EventEditFragment newInstance(final boolean withNote) {
        EventEditFragment fragment = new EventEditFragment();
        Bundle args = new Bundle();
        args.putBoolean("withNote", withNote);
        fragment.setArguments(args);
        return fragment;
    }

    public static EventEditFragment newInstance(final Date date, final boolean withNote) {
        EventEditFragment fragment = new EventEditFragment();
        Bundle args = new Bundle();
        args.putBoolean("withNote", withNote);
        args.putLong("date", date.getTime());
        fragment.setArguments(args);
        return fragment;
    }

    public static EventEditFragment newInstance(final long disciplinaMyId, final boolean withNote) {
        EventEditFragment fragment = new EventEditFragment();
        Bundle args = new Bundle();
        args.putLong("disciplina_my_id", disciplinaMyId);
        args.putBoolean("withNote", withNote);
        fragment.setArguments(args);
        return fragment;
    }

    public static EventEditFragment newInstance(long eventID) {
        EventEditFragment fragment = new EventEditFragment();
        Bundle args = new Bundle();
        args.putLong("eventID", eventID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tablet = getResources().getBoolean(R.bool.tablet);

        disciplinas = new ArrayList<>();
        Disciplina disciplina = new Disciplina();
        disciplina.setNome("- Sem Disciplina -");
        disciplina.setId(0L);
        disciplina.setMyid(0L);
        disciplinas.add(disciplina);

        disciplinas.addAll(DisciplinaDao.getInstance().findByStatus(Disciplina.Status.FALTANDO_NOTA));
        long dateMillis = 0;
        validator = new Validator(this);
        validator.setValidationListener(ValidationFeedback.forListener(this));
        if(getArguments() != null){
            // getLong returns 0 when the key is absent, so every factory except the eventID one
            // opens the form in new-event mode.
            if(getArguments().getLong("eventID") == 0) {
                withNote = getArguments().getBoolean("withNote", false);
                disciplinaMyId = getArguments().getLong("disciplina_my_id", 0);
                dateMillis = getArguments().getLong("date", 0);
            }else{
                event = EventDao.getInstance().findById(getArguments().getLong("eventID"));
                // For an existing event, the grade switch reflects whether a nota is already
                // linked to it.
                withNote = EventDao.getInstance().hasNota(event != null ? event.getMyid() : 0);
            }
        }
        if (savedInstanceState != null) {
            // eventID is saved only while editing, so for a new event this looks up id 0. When
            // that gives no event, the saved withNote value is kept.
            event = EventDao.getInstance().findById(savedInstanceState.getLong("eventID"));

            if(event != null) {
                withNote = EventDao.getInstance().hasNota(event.getMyid());
            }else {
                withNote = savedInstanceState.getBoolean("withNote");
            }
            disciplinaMyId = savedInstanceState.getLong("disciplina_my_id", 0);
            dateMillis = savedInstanceState.getLong("date", 0);
        }

        // A preset discipline replaces the spinner list in onCreateView and is preferred in
        // onSucceeded.
        if(disciplinaMyId != 0){
            this.disciplina = DisciplinaDao.getInstance().findWithDetailsByKey(disciplinaMyId);
        }

        this.date = Calendar.getInstance(Locale.getDefault());
        // A dateMillis of 0 means no day was given, and date stays at the current time.
        if(dateMillis != 0){
            this.date.setTimeInMillis(dateMillis);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        binding = DialogEventBinding.inflate(inflater, container, false);
        nameField = binding.nomeAvaliacao;
        binding.toolbar.setNavigationIcon(R.drawable.ic_clear_24dp);
        binding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        binding.toolbar.inflateMenu(R.menu.new_disciplina);
        binding.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // OK only starts validation; saving happens in onSucceeded through the
                // ValidationFeedback callback.
                switch (item.getItemId()) {
                    case R.id.action_ok:
                        validator.validate();
                        return true;
                }
                return false;
            }
        });

        List<String> disciplinaNames = new ArrayList<>();
        for(Disciplina disciplina : disciplinas) {
            disciplinaNames.add(disciplina.getNome());
        }

        // The adapter lists Reminder.values() in order, which lets the edit branch select by
        // ordinal().
        final ArrayAdapter<Event.Reminder> reminderAdapter = new ArrayAdapter<Event.Reminder>(getActivity(), android.R.layout.simple_spinner_item, Event.Reminder.values());
        reminderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.reminderSpinner.setAdapter(reminderAdapter);

        binding.switchCompat.setChecked(withNote);

        if (event != null) {
            nameField.setText(event.getName());
            binding.annotations.setText(event.getDescription());

            // When editing, the spinner holds only the event's own discipline name, and the edit
            // branch of onSucceeded never changes the discipline.
            final ArrayAdapter<String> disciplinaAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new String[]{event.getNomeDisciplina()});
            disciplinaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            binding.disciplinaSpinner.setAdapter(disciplinaAdapter);

            binding.disciplinaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The binding's visible flag is false only while position 0 is selected and
                    // that item is the placeholder text.
                    binding.setVisible(position != 0 || !disciplinaAdapter.getItem(0).equals("- Sem Disciplina -"));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            binding.reminderSpinner.setSelection(event.getReminder().ordinal());

            date = Calendar.getInstance();
            date.setTimeInMillis(event.getStart());
            binding.date.setText(FormatUtils.formatLongDate(date));
            startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(event.getStart());
            binding.startHour.setText(FormatUtils.formatTime(startCalendar));

            endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(event.getEnd());
            binding.endHour.setText(FormatUtils.formatTime(endCalendar));
            // While editing, the grade switch is locked, so this form never adds or removes a nota
            // for an existing event.
            binding.switchCompat.setEnabled(false);
        }
        else {
            final ArrayAdapter<String> disciplinaAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, disciplinaNames);
            // With a preset discipline, the list is reduced to that one name, so position 0 is the
            // preset rather than the placeholder.
            if(disciplinaMyId != 0 && disciplina != null) {
                disciplinaAdapter.clear();
                disciplinaAdapter.add(disciplina.getNome());
            }
            disciplinaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            binding.disciplinaSpinner.setAdapter(disciplinaAdapter);
            binding.disciplinaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    binding.setVisible(position != 0 || !disciplinaAdapter.getItem(0).equals("- Sem Disciplina -"));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Default times are rounded down to the hour, with a two-hour span. At 14:37, start is
            // 14:00 and end is 16:00; at 23:10, end becomes 01:00 on the next day, which
            // onSucceeded moves back onto the chosen day and then forward past midnight.
            date.set(Calendar.MINUTE, 0);
            binding.date.setText(FormatUtils.formatLongDate(date));
            startCalendar = Calendar.getInstance();
            startCalendar.set(Calendar.MINUTE, 0);
            binding.startHour.setText(FormatUtils.formatTime(startCalendar));

            endCalendar = Calendar.getInstance();
            endCalendar.set(Calendar.MINUTE, 0);
            endCalendar.add(Calendar.HOUR_OF_DAY, 2);
            binding.endHour.setText(FormatUtils.formatTime(endCalendar));

        }

        AppUtils.addErrorClearer(nameField);

        binding.date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        binding.startHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(startCalendar, binding.startHour);
            }
        });

        binding.endHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(endCalendar, binding.endHour);
            }
        });

        return binding.getRoot();
    }

    private void showDatePicker() {
        final FragmentManager fm = getChildFragmentManager();
        final DatePickerFragment frag = DatePickerFragment.newInstance(this, date);
        frag.show(fm, "datePicker");
    }

    private void showTimePicker(final Calendar calendar, final EditText editText) {

        // The listener writes into the calendar object it was given, so picks land directly in the
        // startCalendar or endCalendar field.
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(final TimePicker timePicker, final int hour, final int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                editText.setText(FormatUtils.formatTime(calendar));
            }
        };
        FragmentManager fragmentManager = getChildFragmentManager();
        // Shown through the child fragment manager, so the picker is tied to this fragment.
        TimePickerFragment hourPicker = TimePickerFragment.newInstance(listener, calendar);
        hourPicker.show(fragmentManager, "HOUR_PICKER");

    }

    @Override
    public void onSucceeded() {
        UpdateCalendarEvent updateCalendarEvent = new UpdateCalendarEvent();

        Event.Reminder reminder = (Event.Reminder) binding.reminderSpinner.getSelectedItem();

        // Start and end take their day from date, since the time pickers set only hour and minute.
        // An end before the start is past midnight and takes the next day. Seconds and
        // milliseconds are zeroed so stored times fall on whole minutes.
        startCalendar.set(Calendar.YEAR, date.get(Calendar.YEAR));
        startCalendar.set(Calendar.MONTH, date.get(Calendar.MONTH));
        startCalendar.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        endCalendar.set(Calendar.YEAR, date.get(Calendar.YEAR));
        endCalendar.set(Calendar.MONTH, date.get(Calendar.MONTH));
        endCalendar.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
        endCalendar.set(Calendar.SECOND, 0);
        endCalendar.set(Calendar.MILLISECOND, 0);
        // Example: start 22:00 and end 01:00 on the 5th becomes an end of 01:00 on the 6th. Equal
        // times are not moved.
        if (endCalendar.before(startCalendar)) {
            endCalendar.add(Calendar.DATE, 1);
        }

        long id;
        if (event == null) { //adicao

            final Disciplina disciplina;
            // The preset discipline is used when the spinner shows its name; otherwise the
            // selected position indexes disciplinas, where 0 is the placeholder with myid 0.
            if(this.disciplina != null &&
                    this.disciplina.getNome().equals(binding.disciplinaSpinner.getSelectedItem()) ) {
                disciplina = this.disciplina;
            }else {
                disciplina = disciplinas.get(binding.disciplinaSpinner.getSelectedItemPosition());
            }
            Uri newUri;
            Event newEvent = new Event();
            final String name = nameField.getText().toString();
            newEvent.setName(name);
            newEvent.setDescription(binding.annotations.getText().toString().trim());
            newEvent.setStart(startCalendar.getTimeInMillis());
            newEvent.setEnd(endCalendar.getTimeInMillis());
            newEvent.setFkDisciplina(disciplina.getMyid());
            newEvent.setReminder(reminder);

            // insert2 returns the new row's content Uri, and parseId takes the numeric id from its
            // last segment.
            newUri = EventDao.getInstance().insert2(newEvent);

            updateCalendarEvent.setUri(newUri);

            id = ContentUris.parseId(newUri);

            // The stored event is re-read to get its myid, which is the key the nota links to.
            final Event insertedEvent = EventDao.getInstance().findById(id);

            // A scheduled grade is created only when the switch is on and a real discipline is
            // chosen. Its type, NORMAL_AGENDADA, is the one EventDetailFragment plays no entrance
            // animation for.
            if(binding.switchCompat.isChecked() && !disciplina.getNome().equals("- Sem Disciplina -")) {
                final Nota nota = new Nota();
                nota.setTitulo(name);
                nota.setId_event(insertedEvent.getMyid());
                nota.setId_disciplina(disciplina.getMyid());
                nota.setTipo(Nota.Tipo.NORMAL_AGENDADA);
                NotaDao.getInstance().insertScheduled(nota);
            }

            Toast.makeText(getActivity(), "Evento adicionado", Toast.LENGTH_SHORT).show();
        } else { // edicao
            // In edit mode only the name, description, times and reminder change; the discipline
            // and any linked nota stay as stored.
            event.setName(nameField.getText().toString().trim());
            event.setDescription(binding.annotations.getText().toString().trim());

            event.setStart(startCalendar.getTimeInMillis());
            event.setEnd(endCalendar.getTimeInMillis());
            event.setReminder(reminder);

            id = event.getId();

            EventDao.getInstance().update2(event);

            // Builds the same kind of row Uri that insert2 returns in the add branch, so listeners
            // get one format.
            updateCalendarEvent.setUri(ContentUris.withAppendedId(ProviderContract.EventContract.CONTENT_URI, event.getId()));

            Toast.makeText(getActivity(), "Evento alterado", Toast.LENGTH_SHORT).show();


        }

        // An alarm is set only for a real reminder whose time is still ahead. When editing, any
        // other choice cancels the alarm kept under this event's id; a new event with a past
        // reminder gets no alarm.
        if (reminder != Event.Reminder.NONE && AppUtils.isFuture(reminder.getTime(startCalendar))) {
            MyAlarmReceiver.scheduleReminder(getActivity(), id, reminder.getTime(startCalendar));
        } else if (event != null) {
            MyAlarmReceiver.cancelReminder(getActivity(), id);
        }

        EventBus.getInstance().post(updateCalendarEvent);
        // UpdateNotaEvent reaches EventDetailFragment.updateEventAndNota while that fragment is
        // resumed, which reloads its records and shows a success toast.
        EventBus.getInstance().post(new UpdateNotaEvent(null));

        // Closing comes last, after the data is written and the updates are posted.
        close();
    }

    @Override
    public void onDateSet(final DatePicker datePicker, final int year, final int month, final int day) {
        // Only the day changes here; onSucceeded copies it onto the start and end times.
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);
        binding.date.setText(FormatUtils.formatLongDate(date));
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keeps a retained dialog from being dismissed on configuration changes
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (event != null) {
            outState.putLong("eventID", event.getId());
        }
        // date is saved so a picked day survives recreation; onCreate reads it back with the other
        // keys.
        outState.putBoolean("withNote", withNote);
        outState.putLong("disciplina_my_id", disciplinaMyId);
        if(date != null) {
            outState.putLong("date", date.getTimeInMillis());
        }
    }

    private void close() {
        // On tablets the fragment is a dialog and is dismissed; otherwise the host activity is
        // finished.
        if (tablet) {
            dismiss();
        } else {

            getActivity().finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(!tablet) {
            // The full app theme is set before super.onCreateDialog, because setStyle takes effect
            // only on dialogs created after it.
            setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Minhasnotas);
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Title removal has to be requested before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyDialogAnimation;


        return dialog;
    }

    /**
     * Date picker preset to a calendar's day. It reports the chosen date to a listener that
     * newInstance keeps in a field; once recreated, the editor it is shown from is the listener.
     */
    public static class DatePickerFragment extends DialogFragment {

        int year;
        int month;
        int day;

        /**
         * The listener is kept only in memory and is not saved; after recreation, onCreateDialog
         * takes it from the parent fragment.
         */
        DatePickerDialog.OnDateSetListener listener;

        public static DatePickerFragment newInstance(final DatePickerDialog.OnDateSetListener listener, final Calendar calendar) {
            DatePickerFragment frag = new DatePickerFragment();
            frag.listener = listener;
            frag.year = calendar.get(Calendar.YEAR);
            frag.month = calendar.get(Calendar.MONTH);
            // Calendar.DATE is the day of the month. MONTH is zero-based, which is the same
            // convention DatePickerDialog and onDateSet use.
            frag.day = calendar.get(Calendar.DATE);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // After recreation, the saved fields replace the defaults that newInstance would have
            // set.
            if (savedInstanceState != null) {
                listener = (DatePickerDialog.OnDateSetListener) getParentFragment();
                year = savedInstanceState.getInt("year");
                month = savedInstanceState.getInt("month");
                day = savedInstanceState.getInt("day");
            }

            return new DatePickerDialog(getActivity(), listener, year, month, day);
        }

        @Override
        public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("year", year);
            outState.putInt("month", month);
            outState.putInt("day", day);
        }
    }
}
