/*
 * Adapts the Saripaar validator's listener to a single-method callback. A successful validation is
 * forwarded to that callback, and a failure is shown on the failing view through showError.
 * Instances come only from forListener, which checks the listener's type at run time.
 */
package br.com.melrera.minhasnotas.util;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;

/**
 * Padroniza a mensagem de erros de validação. Usa {@code setError} em widgets que implementam
 * {@code TextView} (API 14 ou superior) e {@code Toast.show} para os demais.
 */
public class ValidationFeedback implements Validator.ValidationListener {
    private ValidationCallback mCallback;

    private ValidationFeedback() {}

    /**
     * Accepts any object, but anything that does not implement ValidationCallback is rejected with
     * IllegalArgumentException.
     */
    public static ValidationFeedback forListener(Object listener) {
        if (!(listener instanceof ValidationCallback))
            throw new IllegalArgumentException("O parâmetro deve implementar a interface OnValidationListener");

        ValidationFeedback feedback = new ValidationFeedback();
        feedback.mCallback = (ValidationCallback) listener;

        return feedback;
    }

    @Override
    public void onValidationSucceeded() {
        mCallback.onSucceeded();
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        showError(failedView, failedRule.getFailureMessage());
    }

    public static void showError(View view, String message) {
        Animation shake = AnimationUtils.loadAnimation(view.getContext(), R.anim.shake);
        // Focus is requested before setError, since a TextView displays its error popup only while
        // it has focus.
        view.requestFocus();

        if (!(view instanceof TextView) || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
        }
        else {
            ((TextView) view).setError(message);
        }

        // Every failure, whichever message path it took, also shakes the view and vibrates for 500
        // ms.
        view.startAnimation(shake);

        Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500);
    }

    /**
     * Chamado quando a validação é concluída com sucesso
     */
    public interface ValidationCallback {
        void onSucceeded();
    }
}
