/*
 * Launches the main activity under Robolectric and checks that, once queued main-thread work has
 * run, the container holds a fragment whose class is simply named DisciplinasFragment.
 */
package br.com.melrera.minhasnotas.activity;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import br.com.melrera.minhasnotas.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStartsOnItsDefaultTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment may be added by work posted to the main looper, so that work is run before
        // the lookup.
        ShadowLooper.idleMainLooper();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotNull(shown);
        assertEquals("DisciplinasFragment", shown.getClass().getSimpleName());
    }
}
