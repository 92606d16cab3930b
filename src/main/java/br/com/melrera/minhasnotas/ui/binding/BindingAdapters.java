package br.com.melrera.minhasnotas.ui.binding;

import android.databinding.BindingAdapter;
import android.widget.TextView;

/**
 * Static binding adapters used by the generated bindings.
 */
public class BindingAdapters {

    /**
     * Shows an int count (credits, exams) as text; TextView.setText(int) would take it for a
     * string resource id.
     */
    @BindingAdapter("number")
    public static void setNumber(TextView view, int number) {
        view.setText(String.valueOf(number));
    }
}
