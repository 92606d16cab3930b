package br.com.melrera.minhasnotas.ui.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.FormatUtils;

/**
 * Horizontal bar for a grade or a count. The part that stands for the value is filled from the
 * left in the value's colour, and the rest of the width is a faded track of the same colour. The
 * shown value, as text, is kept as the content description.
 */
public class Graph extends View {
    /** Grades are on a 0 to 10 scale, as in AppUtils.getGradeColorDark. */
    private static final double MAX_NOTA = 10.0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Filled part of the width, from 0 to 1. */
    private float fraction;
    @ColorInt
    private int color;

    public Graph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Absences: count out of the allowed maximum. The colour follows the days still allowed, as
     * the absence summary text does: green while more than one is left, orange for the last one,
     * red once none is left.
     */
    public void setValues(int count, int max) {
        int restantes = max - count;
        int colorRes = restantes > 1 ? R.color.green_dark : (restantes == 1 ? R.color.orange_dark : R.color.red_dark);
        // With no absence allowed, any absence fills the whole bar.
        double part = max > 0 ? (double) count / max : (count > 0 ? 1 : 0);
        show(part, ContextCompat.getColor(getContext(), colorRes), count + "/" + max);
    }

    /**
     * A grade or an average on the 0 to 10 scale. isFinal uses the final-average colours (pass or
     * fail) instead of the three grade ranges. A null value leaves the bar empty.
     */
    public void setValue(Double value, boolean isFinal) {
        if (value == null) {
            show(0, Color.TRANSPARENT, "");
            return;
        }
        int valueColor = isFinal ? AppUtils.getFinalColorDark(getContext(), value) : AppUtils.getGradeColorDark(getContext(), value);
        show(value / MAX_NOTA, valueColor, FormatUtils.formatDecimal(value, true));
    }

    /**
     * A grade out of its own maximum. A null nota leaves the bar empty.
     */
    public void setNota(Nota nota) {
        if (nota == null) {
            show(0, Color.TRANSPARENT, "");
            return;
        }
        show(nota.getValor() / nota.getValorMax(), AppUtils.getNotaColor(getContext(), nota),
                FormatUtils.formatDecimal(nota.getValor(), true));
    }

    /**
     * Same bar as setNota; the text also names the maximum, as NotaItem does for weighted grades,
     * e.g. "7.5 (10)".
     */
    public void setNotaComMax(Nota nota) {
        if (nota == null) {
            show(0, Color.TRANSPARENT, "");
            return;
        }
        show(nota.getValor() / nota.getValorMax(), AppUtils.getNotaColor(getContext(), nota),
                String.format("%s (%d)", FormatUtils.formatDecimal(nota.getValor(), true), (int) nota.getValorMax()));
    }

    private void show(double part, @ColorInt int valueColor, String text) {
        // A zero maximum gives NaN or infinity; out-of-range values are clamped.
        if (Double.isNaN(part) || part < 0) {
            part = 0;
        } else if (part > 1) {
            part = 1;
        }
        fraction = (float) part;
        color = valueColor;
        setContentDescription(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();

        // The track keeps a quarter of the colour's alpha, so a transparent colour draws nothing.
        paint.setColor(Color.argb(Color.alpha(color) / 4, Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawRect(left, top, right, bottom, paint);

        paint.setColor(color);
        canvas.drawRect(left, top, left + (right - left) * fraction, bottom, paint);
    }
}
