/*
 * Stand-in for com.github.mikephil.charting.charts.PieChart of MPAndroidChart 2.x (no registry
 * serves MPAndroidChart). A plain View that keeps its PieData and draws it simply: one arc per
 * entry, sized by its share of the total and coloured from the data set, an optional hole with the
 * centre text, optional slice labels and values, the description and, while enabled, the legend.
 * The chart can be turned by dragging while touch and rotation are both enabled; animateXY redraws
 * the chart without animating it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;
import java.util.Locale;

public class PieChart extends View {

    private static final float LEGEND_TEXT_SIZE_DP = 11f;
    private static final float LABEL_TEXT_SIZE_DP = 12f;
    private static final float DESCRIPTION_TEXT_SIZE_DP = 9f;

    private PieData data;
    private final Legend legend = new Legend();
    private String centerText;
    private float centerTextSizePx;
    private boolean drawCenterText = true;
    private String description = "Description";
    private float holeRadiusPercent = 50f;
    private boolean drawHole = true;
    private boolean drawSliceText = true;
    private boolean touchEnabled = true;
    private boolean rotationEnabled = true;
    private float rotationAngle = 270f;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBox = new RectF();

    private float touchStartAngle;
    private float rotationAtTouchStart;

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        slicePaint.setStyle(Paint.Style.FILL);
        holePaint.setStyle(Paint.Style.FILL);
        holePaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        centerTextSizePx = dp(12f);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public void setCenterText(String text) {
        this.centerText = text;
        invalidate();
    }

    /** The size of the centre text, in dp. */
    public void setCenterTextSize(float sizeDp) {
        this.centerTextSizePx = dp(sizeDp);
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
        this.drawCenterText = enabled;
        invalidate();
    }

    /** The text drawn in the bottom right corner; empty or null draws none. */
    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    /** The radius of the hole, in percent of the radius of the chart. */
    public void setHoleRadius(float percent) {
        this.holeRadiusPercent = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    /** Whether each slice shows its label. */
    public void setDrawSliceText(boolean enabled) {
        this.drawSliceText = enabled;
        invalidate();
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.drawHole = enabled;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /** The angle, in degrees clockwise from three o'clock, at which the first slice starts. */
    public void setRotationAngle(float angle) {
        this.rotationAngle = normalize(angle);
        invalidate();
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    /** Whether the chart can be turned by dragging (needs touch to be enabled as well). */
    public void setRotationEnabled(boolean enabled) {
        this.rotationEnabled = enabled;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Redraws the chart; this stand-in does not animate, so the durations are not used. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieDataSet dataSet = data == null ? null : data.getDataSet();
        List<Entry> entries = dataSet == null ? null : dataSet.getYVals();

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();

        // The legend takes one row per entry below the chart.
        float legendRow = dp(LEGEND_TEXT_SIZE_DP) * 1.6f;
        if (legend.isEnabled() && entries != null) {
            bottom -= legendRow * entries.size();
        }
        float diameter = Math.min(right - left, bottom - top);
        if (diameter <= 0) {
            return;
        }
        float cx = (left + right) / 2f;
        float cy = top + (bottom - top) / 2f;
        float radius = diameter / 2f;
        circleBox.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float sum = dataSet == null ? 0f : dataSet.getYValueSum();
        if (entries != null && sum > 0f) {
            drawSlices(canvas, dataSet, entries, sum, cx, cy, radius);
        }
        if (drawHole && holeRadiusPercent > 0f) {
            canvas.drawCircle(cx, cy, radius * holeRadiusPercent / 100f, holePaint);
        }
        if (drawCenterText && centerText != null && !centerText.isEmpty()) {
            drawCenterText(canvas, cx, cy);
        }
        if (description != null && !description.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(dp(DESCRIPTION_TEXT_SIZE_DP));
            canvas.drawText(description, right, getHeight() - getPaddingBottom() - dp(2f),
                    textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
        if (legend.isEnabled() && entries != null) {
            drawLegend(canvas, dataSet, entries, left, bottom, legendRow);
        }
    }

    private void drawSlices(Canvas canvas, PieDataSet dataSet, List<Entry> entries, float sum,
            float cx, float cy, float radius) {
        float space = dataSet.getSliceSpace();
        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            float sweep = Math.abs(entry.getVal()) / sum * 360f;
            if (sweep > 0f) {
                // The gap is taken evenly from both sides of the slice, unless the slice is
                // narrower than the gap.
                float gap = entries.size() > 1 && sweep > space ? space : 0f;
                slicePaint.setColor(dataSet.getColor(i));
                canvas.drawArc(circleBox, angle + gap / 2f, sweep - gap, true, slicePaint);
                drawSliceTexts(canvas, dataSet, entry, angle + sweep / 2f, cx, cy, radius);
            }
            angle += sweep;
        }
    }

    private void drawSliceTexts(Canvas canvas, PieDataSet dataSet, Entry entry, float midAngle,
            float cx, float cy, float radius) {
        boolean drawValue = dataSet.isDrawValuesEnabled();
        String label = drawSliceText ? labelOf(entry) : null;
        if (!drawValue && label == null) {
            return;
        }
        // Texts sit halfway between the hole (or the centre) and the outer edge.
        float inner = drawHole ? radius * holeRadiusPercent / 100f : 0f;
        float r = inner + (radius - inner) / 2f;
        double rad = Math.toRadians(midAngle);
        float x = cx + (float) (r * Math.cos(rad));
        float y = cy + (float) (r * Math.sin(rad));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dp(LABEL_TEXT_SIZE_DP));
        float lineHeight = textPaint.getFontSpacing();
        if (drawValue && label != null) {
            canvas.drawText(formatValue(entry.getVal()), x, y, textPaint);
            canvas.drawText(label, x, y + lineHeight, textPaint);
        } else if (drawValue) {
            canvas.drawText(formatValue(entry.getVal()), x, y + lineHeight / 3f, textPaint);
        } else {
            canvas.drawText(label, x, y + lineHeight / 3f, textPaint);
        }
    }

    private void drawCenterText(Canvas canvas, float cx, float cy) {
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(centerTextSizePx);
        String[] lines = centerText.split("\n");
        float lineHeight = textPaint.getFontSpacing();
        // The block of lines is centred vertically on the centre of the chart.
        float baseline = cy - lineHeight * (lines.length - 1) / 2f
                - (textPaint.ascent() + textPaint.descent()) / 2f;
        for (String line : lines) {
            canvas.drawText(line, cx, baseline, textPaint);
            baseline += lineHeight;
        }
    }

    private void drawLegend(Canvas canvas, PieDataSet dataSet, List<Entry> entries, float left,
            float top, float rowHeight) {
        float textSize = dp(LEGEND_TEXT_SIZE_DP);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        float y = top;
        for (int i = 0; i < entries.size(); i++) {
            slicePaint.setColor(dataSet.getColor(i));
            float squareTop = y + (rowHeight - textSize) / 2f;
            canvas.drawRect(left, squareTop, left + textSize, squareTop + textSize, slicePaint);
            String label = labelOf(entries.get(i));
            if (label != null) {
                canvas.drawText(label, left + textSize * 1.5f, squareTop + textSize
                        - textPaint.descent(), textPaint);
            }
            y += rowHeight;
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private String labelOf(Entry entry) {
        List<String> labels = data.getXVals();
        int index = entry.getXIndex();
        return index >= 0 && index < labels.size() ? labels.get(index) : null;
    }

    private static String formatValue(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value)
                : String.format(Locale.getDefault(), "%.1f", value);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !rotationEnabled) {
            return super.onTouchEvent(event);
        }
        float angle = angleOf(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartAngle = angle;
                rotationAtTouchStart = rotationAngle;
                return true;
            case MotionEvent.ACTION_MOVE:
                setRotationAngle(rotationAtTouchStart + angle - touchStartAngle);
                return true;
            default:
                return true;
        }
    }

    /** The angle of a point around the centre of the view, in degrees clockwise from 3 o'clock. */
    private float angleOf(float x, float y) {
        double dx = x - getWidth() / 2.0;
        double dy = y - getHeight() / 2.0;
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    private static float normalize(float angle) {
        float a = angle % 360f;
        return a < 0f ? a + 360f : a;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
