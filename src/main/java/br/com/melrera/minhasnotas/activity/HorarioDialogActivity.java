/*
 * Fills the screen with HorarioDialogFragment. A nonzero "horarioId" extra gives
 * newInstance(horarioId), and anything else gives newInstance() with no arguments. finish closes
 * the screen with a slide-down animation.
 */
package br.com.melrera.minhasnotas.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.ui.horario.HorarioDialogFragment;
import br.com.melrera.minhasnotas.util.AppUtils;

public class HorarioDialogActivity extends AppCompatActivity {

    HorarioDialogFragment dialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.md_blue_700));


        // The lookup by the fragment's tag keeps a recreated activity from adding a
        // duplicate dialog.
        if (getSupportFragmentManager().findFragmentByTag(HorarioDialogFragment.TAG) == null) {
            // 0 is the default for a missing extra, so an id of 0 behaves exactly like no id.
            long horarioId = getIntent().getLongExtra("horarioId", 0);

            if (horarioId != 0) {
                dialogFragment = HorarioDialogFragment.newInstance(horarioId);
            } else {
                dialogFragment = HorarioDialogFragment.newInstance();
            }

            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, dialogFragment, HorarioDialogFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Enter animation 0 and exit slide_down are applied as the activity closes.
        overridePendingTransition(0, R.anim.slide_down);
    }

}
