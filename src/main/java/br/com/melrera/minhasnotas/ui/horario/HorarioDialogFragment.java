/*
 * Lets the user create or edit a weekly Horario entry: a subject chosen from the Disciplina rows
 * with status FALTANDO_NOTA, a room, a required sigla, start and end times, a color and one or
 * more weekdays. onCreate loads the subjects and, when a positive horarioId argument is given, the
 * stored entry. onCreateView fills the form from that entry or from defaults and wires the day,
 * color and time controls, which keep their state in selectedDays, selectedColor and the two
 * calendars. The toolbar OK action runs the Saripaar validator on the three annotated fields; on
 * success onSucceeded writes one Horario row per selected day, inserting new rows or reconciling
 * the stored ones, and then closes.
 */
package br.com.melrera.minhasnotas.ui.horario;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.DialogHorarioBinding;
import br.com.melrera.minhasnotas.persistence.dao.HorarioDao;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.persistence.entities.Horario.Day;
import br.com.melrera.minhasnotas.ui.fragment.TimePickerFragment;
import br.com.melrera.minhasnotas.util.FormatUtils;
import br.com.melrera.minhasnotas.util.ValidationFeedback;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class HorarioDialogFragment extends DialogFragment implements ValidationFeedback.ValidationCallback
{
    public final static String TAG = HorarioDialogFragment.class.getSimpleName();

    /**
     * Set only from the stored horario's foreign key; it stays 0 for a new entry, which skips the
     * details lookup in onCreate.
     */
    long disciplinaMyId;
    DialogHorarioBinding binding;

    /**
     * True on tablet resources: the fragment then shows as a floating dialog and closes with
     * dismiss; otherwise it takes a full theme and ends its activity.
     */
    boolean tablet;

    /**
     * Subjects in the order the spinner lists their names, so a spinner position indexes this list
     * unless customDescription has replaced the spinner items.
     */
    List<Disciplina> disciplinas;

    /**
     * Subject the rows link to: loaded by key when editing, then replaced by the spinner choice on
     * save unless the description is custom.
     */
    Disciplina disciplina;

    ////////////////////////////////////////////////////////////////////// Views
    ColorPicker colorPicker;
    SVBar svBar;
    /**
     * order sets the sequence in which the validator checks the three required fields.
     */
    @Required(messageResId = R.string.campo_obrigatorio, order = 1)
    MaterialEditText sigla;
    @Required(messageResId = R.string.campo_obrigatorio, order = 2)
    EditText startTime;
    @Required(messageResId = R.string.campo_obrigatorio, order = 3)
    EditText endTime;
    ////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////// Calendars
    Calendar startCalendar;
    /**
     * Each calendar holds the time its field shows; only the hour and minute are changed by the
     * pickers.
     */
    Calendar endCalendar;
    ////////////////////////////////////////////////////////////////////////

    Horario horario;

    /**
     * App color for new rows when no color was picked; updateHorarios overwrites it with the
     * edited entry's color.
     */
    int defaultColor;

    Validator validator;

    /**
     * 0 means no color picked yet; a picked color whose value is 0 is handled the same way.
     */
    int selectedColor;
    /**
     * True when the stored description matches no spinner item; the spinner then holds only that
     * text and its position no longer indexes disciplinas.
     */
    boolean customDescription = false;
    /**
     * Days currently toggled on; saved and restored across recreation, and stripped of already
     * stored days during updateHorarios.
     */
    HashSet<Day> selectedDays = new HashSet<>();

    public static HorarioDialogFragment newInstance()
    {
        return new HorarioDialogFragment();
    }

    /**
     * Arguments survive recreation of the fragment, unlike constructor parameters.
     */
    public static HorarioDialogFragment newInstance(long horarioId)
    {
        HorarioDialogFragment horarioDialogFragment = new HorarioDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("horarioId", horarioId);
        horarioDialogFragment.setArguments(bundle);
        return horarioDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        tablet = getResources().getBoolean(R.bool.tablet);

        defaultColor = ContextCompat.getColor(getContext(), R.color.minhasnotas_color);

        disciplinas = DisciplinaDao.getInstance().findByStatus(Disciplina.Status.FALTANDO_NOTA);

        if (getArguments() != null)
        {
            long horarioId = getArguments().getLong("horarioId");
            // getLong returns 0 when the key is absent, so the no-argument factory and a 0 id both
            // lead to create mode.
            if (horarioId > 0)
            {
                horario = HorarioDao.getInstance().findById(horarioId);

                disciplinaMyId = horario.getFkDisciplina();
            }
        }

        // Runs only when editing, since disciplinaMyId is set from the stored horario.
        if (disciplinaMyId != 0)
        {
            disciplina = DisciplinaDao.getInstance().findWithDetailsByKey(disciplinaMyId);
        }

        // The validator reads this fragment's @Required fields; ValidationFeedback routes its
        // outcome to this callback, whose success path is onSucceeded.
        validator = new Validator(this);
        validator.setValidationListener(ValidationFeedback.forListener(this));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        binding = DialogHorarioBinding.inflate(inflater, container, false);

        // The annotated fields must point at the bound views before validate runs, since the
        // validator reads their text.
        sigla = binding.sigla;
        startTime = binding.startHour;
        endTime = binding.endHour;

        binding.toolbar.setNavigationIcon(R.drawable.ic_clear_24dp);
        // Closing from the navigation icon saves nothing.
        binding.toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissOrFinish();
            }
        });

        binding.toolbar.inflateMenu(R.menu.new_disciplina);
        binding.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (item.getItemId() == R.id.action_ok)
                {
                    // Saving happens only from the validator's success callback, not here.
                    validator.validate();
                    return true;
                }

                return false;
            }
        });

        // Names are added in disciplinas order, which saveNewHorario relies on to map a spinner
        // position back to a Disciplina.
        List<String> items = new ArrayList<>();
        for (Disciplina disciplina : disciplinas)
        {
            items.add(disciplina.getNome());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.disciplinaSpinner.setAdapter(adapter);

        startCalendar = Calendar.getInstance(Locale.getDefault());
        endCalendar = Calendar.getInstance(Locale.getDefault());

        // Restores the user's toggles and color from before recreation and repaints them; the keys
        // match those in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            selectedDays = (HashSet<Day>) savedInstanceState.getSerializable("DIAS_KEY");
            selectedColor = savedInstanceState.getInt("COLOR_KEY");

            updateDayButtons();
        }

        if (horario != null)
        {
            binding.room.setText(horario.getSala());
            sigla.setText(horario.getSigla());

            startTime.setText(horario.getStart());
            // Parsing the stored texts makes the calendars start at the saved times.
            startCalendar.setTimeInMillis(FormatUtils.parseTime(horario.getStart()).getTime());

            endTime.setText(horario.getEnd());
            endCalendar.setTimeInMillis(FormatUtils.parseTime(horario.getEnd()).getTime());

            // Stored days are toggled in only on first creation: after recreation selectedDays
            // already holds the user's choice, and toggling those days again would switch them
            // off.
            if (savedInstanceState == null)
            {
                toggleDays(HorarioDao.getInstance().getDays(horario));
            }

            // A color restored from saved state was already painted by updateDayButtons, so the
            // stored color is shown only when none has been picked.
            if (selectedColor == 0)
            {
                binding.color.setBackgroundColor(horario.getColor());
            }

            // A description matching a subject name selects it; otherwise the spinner is cut down
            // to that one text so it is still shown and saved back unchanged.
            if (items.contains(horario.getDescription()))
            {
                binding.disciplinaSpinner.setSelection(items.indexOf(horario.getDescription()));
            }
            else
            {
                customDescription = true;

                adapter.clear();
                adapter.add(horario.getDescription());
            }
        }
        else
        {
            // New entries start on the current hour and end two hours later, both on the hour: at
            // 14:37 the fields get 14:00 and 16:00, and at 22:15 the end calendar rolls into the
            // next day at 00:00.
            startCalendar.set(Calendar.MINUTE, 0);
            startTime.setText(FormatUtils.formatTime(startCalendar));

            endCalendar.add(Calendar.HOUR_OF_DAY, 2);
            endCalendar.set(Calendar.MINUTE, 0);
            endTime.setText(FormatUtils.formatTime(endCalendar));
        }

        setDayClickListeners();

        return binding.getRoot();
    }

    /**
     * Paints only the selected days and the color; it never resets a ring to unselected, as it
     * runs right after the views are inflated.
     */
    private void updateDayButtons()
    {
        if (selectedColor != 0)
        {
            binding.color.setBackgroundColor(selectedColor);
        }

        for (Day day : selectedDays)
        {
            switch (day)
            {
                case SUNDAY:
                    binding.diasDaSemana.domingo.setBackgroundResource(R.drawable.ring_selected);
                    break;
                case MONDAY:
                    binding.diasDaSemana.segunda.setBackgroundResource(R.drawable.ring_selected);
                    break;
                case TUESDAY:
                    binding.diasDaSemana.terca.setBackgroundResource(R.drawable.ring_selected);
                    break;
                case WEDNESDAY:
                    binding.diasDaSemana.quarta.setBackgroundResource(R.drawable.ring_selected);
                    break;
                case THURSDAY:
                    binding.diasDaSemana.quinta.setBackgroundResource(R.drawable.ring_selected);
                    break;
                case FRIDAY:
                    binding.diasDaSemana.sexta.setBackgroundResource(R.drawable.ring_selected);
                    break;
                case SATURDAY:
                    binding.diasDaSemana.sabado.setBackgroundResource(R.drawable.ring_selected);
                    break;
            }
        }
    }

    /**
     * Button indexes 0 to 6 run from domingo to sabado and match the cases of toggleDay.
     */
    private void setDayClickListeners()
    {
        binding.diasDaSemana.domingo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleDay(0);
            }
        });

        binding.diasDaSemana.segunda.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleDay(1);
            }
        });

        binding.diasDaSemana.terca.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleDay(2);
            }
        });

        binding.diasDaSemana.quarta.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleDay(3);
            }
        });

        binding.diasDaSemana.quinta.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleDay(4);
            }
        });

        binding.diasDaSemana.sexta.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleDay(5);
            }
        });

        binding.diasDaSemana.sabado.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleDay(6);
            }
        });

        binding.color.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showColorPicker();
            }
        });

        // Each time field opens a picker bound to its own calendar and field.
        binding.startHour.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showTimePicker(startCalendar, startTime);
            }
        });

        binding.endHour.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showTimePicker(endCalendar, endTime);
            }
        });
    }

    /**
     * Uses each Day's ordinal as the toggleDay index, so the Day constants must run from SUNDAY to
     * SATURDAY in that order for the right buttons to flip.
     */
    private void toggleDays(List<Day> days)
    {
        for (Day day : days)
        {
            toggleDay(day.ordinal());
        }
    }

    /**
     * Flips one day in selectedDays and swaps its ring drawable to match; an index outside 0 to 6
     * does nothing, and two calls for the same day leave it as it was.
     */
    private void toggleDay(int day)
    {
        switch (day)
        {
            case 0:
            {
                if (selectedDays.contains(Day.SUNDAY))
                {
                    binding.diasDaSemana.domingo.setBackgroundResource(R.drawable.ring);
                    selectedDays.remove(Day.SUNDAY);
                }
                else
                {
                    binding.diasDaSemana.domingo.setBackgroundResource(R.drawable.ring_selected);
                    selectedDays.add(Day.SUNDAY);
                }

                break;
            }
            case 1:
            {
                if (selectedDays.contains(Day.MONDAY))
                {
                    binding.diasDaSemana.segunda.setBackgroundResource(R.drawable.ring);
                    selectedDays.remove(Day.MONDAY);
                }
                else
                {
                    binding.diasDaSemana.segunda.setBackgroundResource(R.drawable.ring_selected);
                    selectedDays.add(Day.MONDAY);
                }

                break;
            }
            case 2:
            {
                if (selectedDays.contains(Day.TUESDAY))
                {
                    binding.diasDaSemana.terca.setBackgroundResource(R.drawable.ring);
                    selectedDays.remove(Day.TUESDAY);
                }
                else
                {
                    binding.diasDaSemana.terca.setBackgroundResource(R.drawable.ring_selected);
                    selectedDays.add(Day.TUESDAY);
                }

                break;
            }
            case 3:
            {
                if (selectedDays.contains(Day.WEDNESDAY))
                {
                    binding.diasDaSemana.quarta.setBackgroundResource(R.drawable.ring);
                    selectedDays.remove(Day.WEDNESDAY);
                }
                else
                {
                    binding.diasDaSemana.quarta.setBackgroundResource(R.drawable.ring_selected);
                    selectedDays.add(Day.WEDNESDAY);
                }

                break;
            }
            case 4:
            {
                if (selectedDays.contains(Day.THURSDAY))
                {
                    binding.diasDaSemana.quinta.setBackgroundResource(R.drawable.ring);
                    selectedDays.remove(Day.THURSDAY);
                }
                else
                {
                    binding.diasDaSemana.quinta.setBackgroundResource(R.drawable.ring_selected);
                    selectedDays.add(Day.THURSDAY);
                }

                break;
            }
            case 5:
            {
                if (selectedDays.contains(Day.FRIDAY))
                {
                    binding.diasDaSemana.sexta.setBackgroundResource(R.drawable.ring);
                    selectedDays.remove(Day.FRIDAY);
                }
                else
                {
                    binding.diasDaSemana.sexta.setBackgroundResource(R.drawable.ring_selected);
                    selectedDays.add(Day.FRIDAY);
                }

                break;
            }
            case 6:
            {
                if (selectedDays.contains(Day.SATURDAY))
                {
                    binding.diasDaSemana.sabado.setBackgroundResource(R.drawable.ring);
                    selectedDays.remove(Day.SATURDAY);
                }
                else
                {
                    binding.diasDaSemana.sabado.setBackgroundResource(R.drawable.ring_selected);
                    selectedDays.add(Day.SATURDAY);
                }

                break;
            }
        }
    }

    /**
     * On tablets only the dialog closes; otherwise the whole host activity is finished.
     */
    private void dismissOrFinish()
    {
        if (tablet)
        {
            dismiss();
        }
        else
        {
            getActivity().finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The full theme must be set before the super call, which builds the dialog with the
        // current style.
        if (!tablet)
        {
            setStyle(STYLE_NORMAL, R.style.Theme_Minhasnotas);
        }

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Requesting no title has to happen before the dialog receives its content, which
        // DialogFragment sets after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyDialogAnimation;

        return dialog;
    }

    @Override
    public void onSucceeded()
    {
        // The validator checks only the text fields; the need for at least one day is checked
        // here, and the dialog stays open with a toast otherwise.
        if (selectedDays.isEmpty())
        {
            Toast.makeText(getContext(), R.string.error_selecione_um_dia, Toast.LENGTH_SHORT)
                 .show();
            return;
        }

        // horario is set only in edit mode, so null means a new entry.
        if (horario == null)
        {
            saveNewHorario();
        }
        else
        {
            updateHorarios();
        }

        dismissOrFinish();
    }

    private void saveNewHorario()
    {
        // In create mode the spinner items are the subject names in list order, so the position
        // indexes disciplinas directly.
        disciplina = disciplinas.get(binding.disciplinaSpinner.getSelectedItemPosition());

        Horario newHorario = new Horario();
        newHorario.setDescription(binding.disciplinaSpinner.getSelectedItem().toString());
        newHorario.setSala(binding.room.getText().toString());
        newHorario.setSigla(sigla.getText().toString());
        newHorario.setStart(startTime.getText().toString());
        newHorario.setEnd(endTime.getText().toString());
        newHorario.setFkDisciplina(disciplina.getMyid());
        newHorario.setSemestre(disciplina.getSemestre());

        // A picked color counts once the picker was confirmed, also when selectedColor was
        // restored after recreation. Otherwise the app default color is used.
        if (selectedColor != 0)
        {
            newHorario.setColor(selectedColor);
        }
        else
        {
            newHorario.setColor(defaultColor);
        }

        // One row per selected day, all sharing the same fields: Monday and Wednesday selected
        // give two rows that differ only in day.
        for (Day selectedDay : selectedDays)
        {
            newHorario.setDay(selectedDay);
            // Each day's row gets its own my_id: the one object is stored once a day.
            newHorario.setMyid(null);

            HorarioDao.getInstance()
                      .insertIfNew(newHorario);
        }
    }

    /**
     * Reconciles the stored rows of this entry with the selected days: rows whose day was
     * deselected are deleted, the others rewritten, and the days left over get new rows. With
     * Monday and Wednesday stored and Wednesday and Friday selected, Monday is deleted, Wednesday
     * updated and Friday inserted.
     */
    private void updateHorarios()
    {
        // With a custom description the spinner maps to no disciplina; the stored one, loaded in
        // onCreate, stays for the new rows below.
        if (!customDescription)
        {
            disciplina = disciplinas.get(binding.disciplinaSpinner.getSelectedItemPosition());
        }
        // New rows for added days then keep the edited entry's color when no new color was picked.
        defaultColor = horario.getColor();

        List<Horario> updatedHorarios = new ArrayList<>();
        updatedHorarios.add(horario);
        // The edited row plus the rows getSimilar returns for it form the set compared with the
        // selected days.
        updatedHorarios.addAll(HorarioDao.getInstance()
                                         .getSimilar(horario));

        for (Horario updatedHorario : updatedHorarios)
        {
            if (!selectedDays.contains(updatedHorario.getDay()))
            {
                HorarioDao.getInstance()
                          .delete2(updatedHorario);
            }
            else
            {
                updatedHorario.setDescription(binding.disciplinaSpinner.getSelectedItem()
                                                                       .toString());
                updatedHorario.setSala(binding.room.getText()
                                                   .toString());
                updatedHorario.setSigla(sigla.getText()
                                             .toString());
                updatedHorario.setStart(startTime.getText()
                                                 .toString());
                updatedHorario.setEnd(endTime.getText()
                                             .toString());

                // Without a picked color the row keeps the color it already has.
                if (selectedColor != 0)
                {
                    updatedHorario.setColor(selectedColor);
                }

                // A custom description keeps each row's stored subject link and semestre.
                if (!customDescription)
                {
                    updatedHorario.setFkDisciplina(disciplina.getMyid());
                    updatedHorario.setSemestre(disciplina.getSemestre());
                }

                HorarioDao.getInstance()
                          .update2(updatedHorario);

                // Removing handled days leaves in selectedDays only those with no existing row,
                // which the next loop inserts; the set is changed in place.
                selectedDays.remove(updatedHorario.getDay());
            }
        }

        if (!selectedDays.isEmpty())
        {
            for (Day day : selectedDays)
            {
                Horario newHorario = new Horario();
                newHorario.setDescription(binding.disciplinaSpinner.getSelectedItem()
                                                                   .toString());
                newHorario.setSala(binding.room.getText()
                                               .toString());
                newHorario.setSigla(sigla.getText()
                                         .toString());
                newHorario.setStart(startTime.getText()
                                             .toString());
                newHorario.setEnd(endTime.getText()
                                         .toString());
                newHorario.setFkDisciplina(disciplina.getMyid());
                newHorario.setSemestre(disciplina.getSemestre());

                newHorario.setDay(day);

                if (selectedColor != 0)
                {
                    newHorario.setColor(selectedColor);
                }
                else
                {
                    newHorario.setColor(defaultColor);
                }

                HorarioDao.getInstance()
                          .insertIfNew(newHorario);
            }
        }
    }

    /**
     * Confirming writes the picker's color to the swatch and to selectedColor; cancelling leaves
     * both unchanged.
     */
    private void showColorPicker()
    {
        com.afollestad.materialdialogs.MaterialDialog colorDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity()).title("Escolha a cor")
                                                                                                  .customView(R.layout.color_picker, true)
                                                                                                  .positiveText(android.R.string.ok)
                                                                                                  .negativeText(R.string.action_cancel)
                                                                                                  .negativeColorRes(R.color.abc_secondary_text_material_light)
                                                                                                  .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback()
                                                                                                  {
                                                                                                      @Override
                                                                                                      public void onClick(com.afollestad.materialdialogs.MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction dialogAction)
                                                                                                      {
                                                                                                          binding.color.setBackgroundColor(colorPicker.getColor());

                                                                                                          selectedColor = colorPicker.getColor();
                                                                                                      }
                                                                                                  })
                                                                                                  .build();
        // colorPicker becomes non-null only here.
        colorPicker = (ColorPicker) colorDialog.getCustomView()
                                                         .findViewById(R.id.color_picker);
        svBar = (SVBar) colorDialog.getCustomView()
                                   .findViewById(R.id.svbar);
        // The SV bar affects the picker only once it is linked here.
        colorPicker.addSVBar(svBar);

        // The old center color shows the entry's current color, or the app color for a new entry,
        // beside the new pick.
        if (horario != null)
        {
            colorPicker.setOldCenterColor(horario.getColor());
        }
        else
        {
            colorPicker.setOldCenterColor(ContextCompat.getColor(getContext(), R.color.minhasnotas_color));
        }

        colorDialog.show();
    }

    private void showTimePicker(final Calendar calendar, final EditText editText)
    {
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
            {
                // hourOfDay runs from 0 to 23. Writing into the shared calendar makes the picker
                // reopen on the chosen time.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                editText.setText(FormatUtils.formatTime(calendar));
            }
        };

        // The child fragment manager ties the picker to this fragment's lifecycle.
        FragmentManager fm = getChildFragmentManager();
        TimePickerFragment pickerFragment = TimePickerFragment.newInstance(timeSetListener, calendar);
        pickerFragment.show(fm, "hour_picker");
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();

        // For a retained fragment, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is destroyed on a configuration change.
        if (dialog != null && getRetainInstance())
        {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // HashSet is Serializable, so the selected days are stored whole; onCreateView reads both
        // keys back.
        outState.putSerializable("DIAS_KEY", selectedDays);
        outState.putInt("COLOR_KEY", selectedColor);
    }
}
