/*
 * Shows a time picker dialog that opens at the hour and minute of a given Calendar and reports the
 * chosen time to the listener passed to newInstance.
 */
package br.com.melrera.minhasnotas.ui.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Componente de escolha de horário.
 */
public class TimePickerFragment extends DialogFragment {
    TimePickerDialog.OnTimeSetListener listener;
    int hour, minute;

    public static TimePickerFragment newInstance(TimePickerDialog.OnTimeSetListener listener, Calendar initTime) {
        TimePickerFragment fragment = new TimePickerFragment();
        // The listener and initial time are kept in plain fields rather than an arguments Bundle,
        // so they are set only through newInstance.
        fragment.listener = listener;

        // Usar do horário inicial
        fragment.hour = initTime.get(Calendar.HOUR_OF_DAY);
        fragment.minute = initTime.get(Calendar.MINUTE);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        // The clock style follows the device setting: with 12-hour format, an initial 14:30 shows
        // as 2:30 PM.
        return new TimePickerDialog(getActivity(), listener, hour, minute,
                                    DateFormat.is24HourFormat(getActivity()));
    }
}
