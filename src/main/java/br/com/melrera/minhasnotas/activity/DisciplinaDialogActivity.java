/*
 * Fills the screen with DisciplinaDialogFragment. When the "_id" extra is 0 or absent the fragment
 * comes from create(); any other id goes to newInstance(id). Closing slides the screen down.
 */
package br.com.melrera.minhasnotas.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.ui.dialogs.DisciplinaDialogFragment;
import br.com.melrera.minhasnotas.util.AppUtils;

public class DisciplinaDialogActivity extends AppCompatActivity {

    DisciplinaDialogFragment dialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.md_green_700));

        // On recreation the fragment is restored by the manager, so nothing is added.
        // dialogFragment then stays null.
        if (getSupportFragmentManager().findFragmentByTag("DisciplinaDlgFragment") == null) {

            long id = getIntent().getLongExtra("_id", 0);

            if (id == 0)
                dialogFragment = DisciplinaDialogFragment.create();
            else
                dialogFragment = DisciplinaDialogFragment.newInstance(id);

                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, dialogFragment, "DisciplinaDlgFragment")
                        .commit();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish so that the closing uses no enter animation and slides
        // the screen down.
        overridePendingTransition(0, R.anim.slide_down);
    }
}
