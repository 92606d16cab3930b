/*
 * Shows one event, taken from the "_id" extra, in EventDetailFragment and offers edit, share as a
 * QR code, and delete. onCreate loads the event and the nota linked to its myid, then builds three
 * dialog callbacks that share the event and nota fields. Deleting the event re-reads the linked
 * nota. If there is none, the activity finishes. A NORMAL_AGENDADA nota is deleted with the event.
 * Any other type brings up a second dialog that deletes the nota or unlinks and keeps it, and both
 * choices finish the activity.
 */
package br.com.melrera.minhasnotas.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.mapping.EventParser;
import br.com.melrera.minhasnotas.persistence.mapping.ParserException;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.ui.dialogs.QrCodeDialogFragment;
import br.com.melrera.minhasnotas.ui.event.EventDetailFragment;
import br.com.melrera.minhasnotas.ui.event.EventEditFragment;
import br.com.melrera.minhasnotas.util.AppUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class EventActivity extends AppCompatActivity {
    EventDetailFragment eventFragment;
    Event event;
    Nota nota;
    MaterialDialog.SingleButtonCallback deleteNoteListener;
    MaterialDialog.SingleButtonCallback detachNoteListener;
    MaterialDialog.SingleButtonCallback deleteEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.orange_700));

        long eventId = getIntent().getLongExtra("_id", 0);
        if (savedInstanceState == null) {
            eventFragment = EventDetailFragment.newInstance(eventId);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, eventFragment, EventDetailFragment.class.getSimpleName()).commit();
        } else {
            eventFragment = (EventDetailFragment) getSupportFragmentManager().findFragmentByTag(EventDetailFragment.class.getSimpleName());
            // Saved state, when it holds "_id", overrides the intent's id. The intent's value is
            // the fallback.
            eventId = savedInstanceState.getLong("_id", eventId);
        }

        // getMyid is called on the result with no null check, so the id must match a stored event.
        // The nota lookup uses myid, not the row id.
        event = EventDao.getInstance().findById(eventId);

        // nota may be null here. The two nota callbacks are only shown from the delete flow after
        // it has been re-read and found non-null.
        nota = NotaDao.getInstance().getByEvent(event.getMyid());

        deleteNoteListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // The event link is cleared on the object before deletion, because the event it
                // points to has just been removed.
                nota.setId_event(null);
                NotaDao.getInstance().deleteNota(nota);
                finish();
            }
        };

        detachNoteListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                nota.setId_event(null);
                // Keeps the nota but saves it with no event, using the same update path that also
                // handles media.
                NotaDao.getInstance().updateNotaWithMedia(nota);
                finish();
            }
        };

        // The anonymous class needs an effectively final copy, because eventId may be reassigned
        // from saved state.
        final long finalEventId = eventId;
        deleteEventListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {

                // Re-read at click time, so a link created or removed since onCreate is taken into
                // account.
                nota = NotaDao.getInstance().getByEvent(event.getMyid());
                EventDao.getInstance().deleteById(finalEventId);

                if (nota != null) {
                    // A NORMAL_AGENDADA nota is deleted without asking. Any other type lets the
                    // user choose.
                    if (nota.getTipo() == Nota.Tipo.NORMAL_AGENDADA) {
                        NotaDao.getInstance().deleteNota(nota);
                        finish();
                    } else {
                        new MaterialDialog.Builder(EventActivity.this)
                                .title(R.string.confirmation)
                                .content("O evento possuía uma nota. Deseja excluí-la também?")
                                .positiveText(R.string.action_delete)
                                .positiveColorRes(R.color.minhasnotas_color)
                                .negativeText(R.string.action_manter)
                                .negativeColorRes(R.color.abc_secondary_text_material_light)
                                .onPositive(deleteNoteListener)
                                .onNegative(detachNoteListener)
                                .show();
                    }
                } else {
                    finish();
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.event, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_edit:
                FragmentManager fm = getSupportFragmentManager();
                // The edit fragment is keyed by the loaded entity's getId, while the nota lookup
                // uses getMyid.
                EventEditFragment fragment = EventEditFragment.newInstance(event.getId());
                fragment.show(fm, "event_dialog");
                return true;
            case R.id.menu_share:
                shareEvent();
                return true;
            case R.id.menu_delete:
                new MaterialDialog.Builder(EventActivity.this)
                        .title(R.string.confirmation)
                        .content("Tem certeza que deseja excluir esse evento?")
                        .positiveText(R.string.action_delete)
                        .positiveColorRes(R.color.minhasnotas_color)
                        .negativeText(R.string.action_cancel)
                        .negativeColorRes(R.color.abc_secondary_text_material_light)
                        .onPositive(deleteEventListener).show();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Converts the event to a QR string with EventParser and shows it in QrCodeDialogFragment. On
     * ParserException only a long toast with its message appears.
     */
    private void shareEvent() {
        try {
            String qrCode = EventParser.getInstance().toQrCode(event);
            QrCodeDialogFragment.newInstance(qrCode).show(getSupportFragmentManager(), QrCodeDialogFragment.class.getName());
        } catch (ParserException pe) {
            Toast.makeText(this, pe.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
