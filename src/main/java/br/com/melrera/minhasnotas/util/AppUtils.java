/*
 * Static helpers shared by the app's screens. getUriForEntity turns a persisted entity into the
 * content URI for its row. The grade color methods band a score against thresholds held in
 * PrefUtils static fields, so they follow the user's settings only after
 * PrefUtils.loadGradeSettings has run and use its declared defaults before that. The remaining
 * methods are independent UI, platform-version, chart, bit-matrix and Gson helpers with no shared
 * state.
 */
package br.com.melrera.minhasnotas.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Entity;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.persistence.entities.Falta;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;
import br.com.melrera.minhasnotas.provider.ProviderContract.DisciplinaContract;
import br.com.melrera.minhasnotas.provider.ProviderContract.EventContract;
import br.com.melrera.minhasnotas.provider.ProviderContract.FaltaContract;
import br.com.melrera.minhasnotas.provider.ProviderContract.HorarioContract;
import br.com.melrera.minhasnotas.provider.ProviderContract.NotaContract;
import br.com.melrera.minhasnotas.provider.ProviderContract.SemestreContract;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.common.BitMatrix;

import java.util.Calendar;

public class AppUtils {

    /**
     * Retorna o uri para acessar a entidade
     *
     * @param entity entidade para quem o uri será gerado
     * @return Uri para acessar a entidade
     * @throws IllegalArgumentException caso a entidade não esteja mapeada
     */
    public static Uri getUriForEntity(Entity entity) {
        // Each branch appends the entity's id to its type's content URI, so a Nota with id 12
        // yields NotaContract.CONTENT_URI followed by "/12". A null entity fails every instanceof
        // test and reaches the exception below.
        if (entity instanceof Disciplina) {
            return ContentUris.withAppendedId(DisciplinaContract.CONTENT_URI, entity.getId());
        }
        if (entity instanceof Nota) {
            return ContentUris.withAppendedId(NotaContract.CONTENT_URI, entity.getId());
        }
        if (entity instanceof Semestre) {
            return ContentUris.withAppendedId(SemestreContract.CONTENT_URI, entity.getId());
        }
        if (entity instanceof Falta) {
            return ContentUris.withAppendedId(FaltaContract.CONTENT_URI, entity.getId());
        }
        if (entity instanceof Horario) {
            return ContentUris.withAppendedId(HorarioContract.CONTENT_URI, entity.getId());
        }
        if (entity instanceof Event) {
            return ContentUris.withAppendedId(EventContract.CONTENT_URI, entity.getId());
        }

        // Any entity type without a branch above ends here, so a new entity type needs its own
        // branch before it can be addressed.
        throw new IllegalArgumentException("Essa entidade não está mapeada no sistema " + entity);
    }

    /**
     * Light variant of a three-band scale on a 0–10 score: below failingAverage is red, below
     * passingAverage is orange, otherwise green. With the defaults 4 and 7, a 5.5 is orange, and
     * exactly 7.0 is already green because both tests are strict.
     */
    @ColorInt
    public static int getGradeColorLight(Context context, double nota10pts) {
        if (nota10pts < PrefUtils.failingAverage)
            return ContextCompat.getColor(context, R.color.red_light);
        else if (nota10pts < PrefUtils.passingAverage)
            return ContextCompat.getColor(context, R.color.orange_light);
        return ContextCompat.getColor(context, R.color.green_light);
    }

    @ColorInt
    public static int getNotaColor(Context context, Nota nota) {
        // A null grade gets a transparent color, so callers can bind the result without checking
        // first.
        if (nota == null) return Color.TRANSPARENT; // Ignorar chamadas incorretas

        // Scales the grade to 10 points before banding, e.g. 6 out of a maximum of 8 gives 7.5,
        // which is green with the default thresholds.
        return getGradeColorDark(context, nota.getValor() * 10.0 / nota.getValorMax());
    }

    @ColorInt
    public static int getGradeColorDark(Context context, double nota10pts) {
        if (nota10pts < PrefUtils.failingAverage)
            return ContextCompat.getColor(context, R.color.red_dark);
        else if (nota10pts < PrefUtils.passingAverage)
            return ContextCompat.getColor(context, R.color.orange_dark);
        return ContextCompat.getColor(context, R.color.green_dark);
    }

    /**
     * Final exam scores use only two bands: below finalExamPassingAverage (default 5) is red,
     * anything else green, so a 5.0 passes.
     */
    @ColorInt
    public static int getFinalColorLight(Context context, double nota5) {
        if (nota5 < PrefUtils.finalExamPassingAverage)
            return ContextCompat.getColor(context, R.color.red_light);
        return ContextCompat.getColor(context, R.color.green_light);
    }

    @ColorInt
    public static int getFinalColorDark(Context context, double nota5) {
        if (nota5 < PrefUtils.finalExamPassingAverage)
            return ContextCompat.getColor(context, R.color.red_dark);
        return ContextCompat.getColor(context, R.color.green_dark);
    }

    /**
     * Adiciona um listener para remover o erro automaticamente quando
     * o usuário digitar qualquer conteúdo no TextView
     */
    public static void addErrorClearer(final TextView textView) {
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error clears only on a change that leaves some text, so emptying the field
                // keeps any error shown; the getError check skips setError when there is nothing
                // to clear.
                if (s != null && s.length() > 0 && textView.getError() != null) {
                    textView.setError(null);
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    public static Animation createEntranceAnimation(Context ctx) {
        // Grows the view horizontally from zero to full width with its height unchanged, pivoting
        // on the default origin so it unfolds from the left edge. It waits 300 ms and then runs
        // for one second at a linear rate.
        Animation animation = new ScaleAnimation(0, 1, 1, 1);
        animation.setInterpolator(ctx, android.R.anim.linear_interpolator);
        animation.setStartOffset(300);
        animation.setDuration(1000);
        return animation;
    }

    public static Bitmap matrixToBitmap(BitMatrix matrix) {
        int height = matrix.getHeight();
        int width = matrix.getWidth();

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Set bits become black and clear bits white, with one setPixel call per cell, so
                // the cost grows with width times height.
                bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }

        return bmp;
    }

    public static boolean isFuture(long timeInMillis) {
        Calendar now = Calendar.getInstance();
        Calendar future = Calendar.getInstance();
        future.setTimeInMillis(timeInMillis);

        // The comparison is strict, so a time equal to the current moment does not count as
        // future.
        return future.after(now);
    }

    public static boolean isBelowJellyBean() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static PieChart configurePieChart(PieChart graph, String label, PieData data) {
        graph.setCenterText(label);
        graph.setData(data);
        // Hole radius is a percentage of the chart radius; the large hole leaves room for the
        // center label drawn at size 36.
        graph.setHoleRadius(72f);
        graph.setDescription("");
        graph.setDrawCenterText(true);
        graph.setCenterTextSize(36f);

        graph.setDrawSliceText(false);
        graph.setDrawHoleEnabled(true);
        // Touch and rotation are both disabled, so the chart is display-only; the same instance is
        // returned to allow chaining.
        graph.setTouchEnabled(false);
        graph.setRotationAngle(270f);
        graph.getLegend().setEnabled(false);
        graph.setRotationEnabled(false);
        graph.animateXY(1500, 1500);

        return graph;
    }

    /** Obtém uma {@code ActionBar} se disponível. Suporta a {@code AppCompatActivity}. */
    public static ActionBar getActionBarOf(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            return ((AppCompatActivity) activity).getSupportActionBar();
        }

        // Activities that do not extend AppCompatActivity get null, so callers must handle a
        // missing bar.
        return null;
    }

    /** Altera a cor do status bar na versão {@code Build.VERSION_CODES.LOLLIPOP} ou superior,
     * usando um gerenciador de tint para versões anteriores. */
    public static void setStatusBarColor(Activity activity, @ColorInt int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // On Lollipop and later, the window must draw system bar backgrounds and must not have
            // a translucent status bar, or setStatusBarColor has no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);

        }
        else {
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(color);
        }
    }

    public static void hideKeyboard(Context context, View editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies the window token; HIDE_NOT_ALWAYS leaves the keyboard open if the
        // user explicitly forced it to show.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Like createGson, this serializes only fields annotated with Expose, but it also fixes the
     * pattern used to read and write Date values.
     */
    public static Gson createDateGson() {
        return new GsonBuilder()
                .setDateFormat("MMM dd, yyyy HH:mm:ss")
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    public static Gson createGson() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    public static int toVisibility(boolean visible) {
        // Uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
        return visible ? View.VISIBLE : View.GONE;
    }
}
