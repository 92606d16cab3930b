/*
 * Sets a TextView's text to the decimal form of an int, so 42 shows as "42"; passing the int
 * directly would call setText(int resid) and treat it as a resource id.
 */
package br.com.melrera.minhasnotas.ui.util;

import android.widget.TextView;

public class TextViewUtils {
    public static void setIntText(TextView view, int value) {
        view.setText(String.valueOf(value));
    }
}
