/*
 * Shows one disciplina inside DisciplinaFragment, identified by the "id" long extra, which falls
 * back to 0 when absent. The activity implements DisciplinaFragmentListener. Its menu wires a
 * share action whose intent comes from the fragment, an edit item that opens
 * DisciplinaDialogFragment, and a delete item. The delete item asks for confirmation, deletes by
 * id and finishes. updateShareIntent pushes the fragment's current share intent to the provider
 * once the menu exists.
 */
package br.com.melrera.minhasnotas.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.ui.dialogs.DisciplinaDialogFragment;
import br.com.melrera.minhasnotas.ui.dialogs.DisciplinaFragment;
import br.com.melrera.minhasnotas.util.AppUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class DisciplinaActivity extends AppCompatActivity implements DisciplinaFragment.DisciplinaFragmentListener {

    public static final String CLASS_NAME = DisciplinaActivity.class.getCanonicalName();
    /**
     * Stays null until onCreateOptionsMenu runs, so any use outside that method must check for
     * null first.
     */
    private ShareActionProvider shareActionProvider;
    private DisciplinaFragment disciplinaFragment;
    private long disciplinaId;
    private MaterialDialog.SingleButtonCallback deleteListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_disciplina);
        AppUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.md_green_700));

        // A missing extra yields 0, which reaches the fragment, the edit dialog and the delete
        // call unchanged.
        disciplinaId = getIntent().getLongExtra("id", 0);
        Log.d(CLASS_NAME, "onCreate id " + disciplinaId);

        // Only the first creation adds the fragment. After recreation the manager has already
        // restored it, so the tag lookup avoids a second copy and points the field at the live
        // instance.
        if (savedInstanceState == null) {
            disciplinaFragment = DisciplinaFragment.newInstance(disciplinaId);
            getSupportFragmentManager().beginTransaction().add(R.id.container, disciplinaFragment, DisciplinaFragment.TAG).commit();
        } else {
            disciplinaFragment = (DisciplinaFragment) getSupportFragmentManager().findFragmentByTag(DisciplinaFragment.TAG);
        }

        // Built once and reused by every delete confirmation. It captures the disciplinaId field
        // read in onCreate.
        deleteListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                DisciplinaDao.getInstance().deleteById(disciplinaId);
                DisciplinaActivity.this.finish();
            }
        };
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.disciplina, menu);

        // The history file lets the provider remember which share targets were used and rank them.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_share));
        shareActionProvider.setShareHistoryFileName(
                "share_history.xml");

        // Relies on disciplinaFragment having been set in onCreate, which runs before the menu is
        // created.
        shareActionProvider.setShareIntent(disciplinaFragment.getShareIntent());
        return true;
    }

    /**
     * Calls made before the menu exists are ignored, which is harmless because onCreateOptionsMenu
     * reads the fragment's intent itself.
     */
    public void updateShareIntent() {
        if (shareActionProvider != null)
            shareActionProvider.setShareIntent(disciplinaFragment.getShareIntent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_edit:
                FragmentManager fm = getSupportFragmentManager();
                // The edit dialog receives the same id this activity was opened with.
                DisciplinaDialogFragment.newInstance(disciplinaId).show(fm, "disciplina_dialog");

                return true;
            case R.id.menu_delete:
                // The name is loaded fresh from the DAO. getNome is called directly on the result,
                // so this expects the row to exist.
                String title = getString(R.string.title_delete_disciplina, DisciplinaDao.getInstance().findWithDetails(disciplinaId).getNome());

                new MaterialDialog.Builder(DisciplinaActivity.this)
                        .title(title)
                        .content(R.string.msg_delete_disciplina)
                        .positiveText(R.string.action_delete)
                        .positiveColorRes(R.color.minhasnotas_color)
                        .negativeText(R.string.action_cancel)
                        .negativeColorRes(R.color.abc_secondary_text_material_light)
                        .onPositive(deleteListener).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
