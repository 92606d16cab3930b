/*
 * Fills the screen with EventEditFragment and picks its factory from the extras. A nonzero
 * "eventID" edits that event. Otherwise a nonzero "disciplina_my_id" is used with withNote.
 * Otherwise a nonzero "date" in millis builds a Date, and failing all of these only withNote is
 * passed. For example, eventID 0, disciplina_my_id 0 and date 1500 give newInstance(new
 * Date(1500), withNote). Closing slides down.
 */
package br.com.melrera.minhasnotas.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.ui.event.EventEditFragment;
import br.com.melrera.minhasnotas.util.AppUtils;

import java.util.Date;

public class EventDialogActivity extends AppCompatActivity {

    EventEditFragment dialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.md_orange_700));

        // The tag check keeps a recreated activity from adding a duplicate fragment.
        if (getSupportFragmentManager().findFragmentByTag(EventEditFragment.TAG) == null) {

            long disciplinaMyId = getIntent().getLongExtra("disciplina_my_id", 0);
            long eventId = getIntent().getLongExtra("eventID", 0);
            boolean withNote = getIntent().getBooleanExtra("withNote", false);
            // 0 stands for absent, so a date of exactly epoch zero is treated as no date.
            long dateMillis = getIntent().getLongExtra("date", 0);

            if (eventId != 0) {
                dialogFragment = EventEditFragment.newInstance(eventId);
            } else {
                if (disciplinaMyId == 0) {
                    if (dateMillis != 0)
                        dialogFragment = EventEditFragment.newInstance(new Date(dateMillis), withNote);
                    else
                        dialogFragment = EventEditFragment.newInstance(withNote);
                } else {
                    dialogFragment = EventEditFragment.newInstance(disciplinaMyId, withNote);
                }
            }

            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, dialogFragment, EventEditFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_down);
    }
}
