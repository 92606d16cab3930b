/*
 * Drives the settings screen and the drawer's other entries end to end under Robolectric. Each
 * test starts MainActivity, taps a drawer row or a settings row, and then builds the activity that
 * tap started from that same intent. Grade averages are typed into EditTextPreferences through
 * their change listener. A recalculation is checked by running the update service by hand on the
 * intent it was started with. Courses and grades are written straight through the DAOs, and
 * results are read back from them, from toasts and from the latest dialog.
 */
package br.com.melrera.minhasnotas.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.AboutActivity;
import br.com.melrera.minhasnotas.activity.DeleteAllActivity;
import br.com.melrera.minhasnotas.activity.HelpActivity;
import br.com.melrera.minhasnotas.activity.MainActivity;
import br.com.melrera.minhasnotas.activity.SettingsActivity;
import br.com.melrera.minhasnotas.persistence.ProviderJobTest;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.dao.SemestreDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.service.UpdateDisciplinasService;
import br.com.melrera.minhasnotas.util.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs on a screen 1400dp tall. A RecyclerView creates views only for rows that fit,
 * and findText can find only created views, so the drawer's entries need the room.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class SettingsJobsTest {

    /**
     * The MainActivity each test starts from; it is replaced before every test.
     */
    private MainActivity main;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, and idling the looper then
        // runs the work that was posted meanwhile.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void resetAverages() {
        // Runs after each test, pass or fail. The tests here change the passing and failing
        // averages, and this has PrefUtils load the grade settings again from the application.
        PrefUtils.loadGradeSettings(RuntimeEnvironment.getApplication());
    }

    private void openDrawerEntry(String name) {
        // Finds the entry by its shown text, then climbs to the ancestor whose parent is the
        // RecyclerView, which is the row that takes the click. The text must be on screen inside
        // such a row.
        View row = findText(main.getWindow().getDecorView(), name);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Lets whatever the click posted, such as a started activity or a shown dialog, happen
        // before the caller checks it.
        ShadowLooper.idleMainLooper();
    }

    private static View findText(View view, String text) {
        // Searches depth-first, parent before children, and returns the first match or null.
        // contentEquals compares characters only, so styled text still matches a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private <T extends Activity> T startNext(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call looks at the next
        // start; two calls in a row check two starts in order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Robolectric only records started activities, so the target is built here from the
        // recorded intent and receives the same extras.
        T started = Robolectric.buildActivity(type, next).setup().get();
        ShadowLooper.idleMainLooper();
        return started;
    }

    private SettingsActivity openSettings() {
        openDrawerEntry(main.getString(R.string.settings));
        return startNext(main, SettingsActivity.class);
    }

    /** Clicks the preference's row in the settings list, as a tap does. */
    private static void click(SettingsActivity settings, Preference preference) {
        // Matches the preference by identity among the adapter's items. performItemClick needs a
        // row view and a position, and a view made fresh by getView serves as the clicked row.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Reached only when no adapter item is this preference.
        throw new AssertionError("no row for " + preference.getKey());
    }

    /** What an EditTextPreference does when its dialog is confirmed. */
    private static boolean enter(EditTextPreference preference, String text) {
        // The value is stored only when the listener accepts it, as on the dialog path. A
        // preference with no change listener fails here with a NullPointerException.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, text)) {
            preference.setText(text);
            return true;
        }
        return false;
    }

    /** The next start of UpdateDisciplinasService, past the other services the app starts. */
    private static Intent nextUpdate() {
        Intent started;
        // Each call removes the intent it looks at, so starts of other services are dropped along
        // the way; null means the queue ran out without an update start.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && UpdateDisciplinasService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private static Disciplina storedCourse(String nome, double... valores) {
        // The course is created with as many exams as grades given, and the grades are tied to it
        // through its myid, not its row id.
        long id = android.content.ContentUris.parseId(DisciplinaDao.getInstance().insert(ProviderJobTest.course(nome, valores.length)));
        long myid = DisciplinaDao.getInstance().getMyIdById(id);
        for (double v : valores) {
            NotaDao.getInstance().insertNota(ProviderJobTest.grade(myid, v));
        }
        // Read back with details, so the status reflects the stored grades.
        return DisciplinaDao.getInstance().findWithDetails(id);
    }

    @Test
    public void aLowerPassingAverageRecalculatesTheStoredCourses() {
        // Both exams at 6 put the course in FINAL under the averages it starts with.
        Disciplina course = storedCourse("Física", 6, 6);
        assertEquals(Disciplina.Status.FINAL, course.getStatus());

        SettingsActivity settings = openSettings();
        EditTextPreference passing = (EditTextPreference) settings.findPreference(settings.getString(R.string.pref_key_media_para_passar));
        // Accepted by the listener; the summary then shows the new value.
        assertTrue(enter(passing, "6"));
        assertEquals("6", passing.getSummary());

        // The change starts UpdateDisciplinasService. Robolectric only records that start, so the
        // test runs the service itself on that intent.
        Intent update = nextUpdate();
        Robolectric.buildIntentService(UpdateDisciplinasService.class, update).create().handleIntent();

        Disciplina recalculated = DisciplinaDao.getInstance().findWithDetails(course.getId());
        // An average of 6 now meets the passing average of 6, so the same grades give APROVADO and
        // a final average of 6.0.
        assertEquals(Disciplina.Status.APROVADO, recalculated.getStatus());
        assertEquals(6.0, recalculated.getMediaFinal(), 1e-9);
    }

    @Test
    public void gradeSettingsTakeOnlyWholeNumbersFromZeroToTen() {
        SettingsActivity settings = openSettings();
        EditTextPreference failing = (EditTextPreference) settings.findPreference(settings.getString(R.string.pref_key_media_para_reprovar));
        // A value above ten, one below zero, a fraction and an empty string are each refused with
        // the same toast.
        for (String refused : new String[]{"11", "-1", "4.5", ""}) {
            assertFalse(refused, enter(failing, refused));
            assertEquals("Insira um valor entre 0 e 10", ShadowToast.getTextOfLatestToast());
        }
        // None of them replaced the stored 4, and none started a recalculation.
        assertEquals("4", failing.getText());
        assertNull(nextUpdate());

        // Both ends of the range are accepted; the last one, 10, is what PrefUtils then reads as
        // the failing average.
        assertTrue(enter(failing, "0"));
        assertTrue(enter(failing, "10"));
        assertEquals(10, PrefUtils.loadFailingAverage(settings));
    }

    @Test
    public void deleteAllFromTheSettingsWipesTheLocalData() {
        // Two courses with grades, so the course and grade tables hold rows before the wipe.
        storedCourse("Química", 8, 9);
        storedCourse("Cálculo", 3);

        SettingsActivity settings = openSettings();
        click(settings, settings.findPreference(settings.getString(R.string.pref_key_delete_all)));
        // From here on, every AsyncTask runs on the calling thread when executed, so any task the
        // delete screen starts finishes before the assertions. This is set after the click but
        // before the activity is built.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DeleteAllActivity deleteAll = startNext(settings, DeleteAllActivity.class);

        // DeleteAllActivity asks for confirmation first; its dialog is the latest one shown.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(deleteAll.getString(R.string.content_delete_all), confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // After confirming, the course, grade and semester tables are empty, a toast reports it
        // and the screen closes.
        assertTrue(DisciplinaDao.getInstance().listAll().isEmpty());
        assertTrue(NotaDao.getInstance().listAll().isEmpty());
        assertTrue(SemestreDao.getInstance().listAll().isEmpty());
        assertEquals("Dados apagados", ShadowToast.getTextOfLatestToast());
        assertTrue(deleteAll.isFinishing());
    }

    @Test
    public void aboutFromTheSettingsShowsItsLinks() {
        SettingsActivity settings = openSettings();
        click(settings, settings.findPreference(settings.getString(R.string.pref_key_about)));
        AboutActivity about = startNext(settings, AboutActivity.class);

        // Each of the three links must be clickable through LinkMovementMethod and carry exactly
        // one URL span.
        for (int id : new int[]{R.id.first_link, R.id.second_link, R.id.third_link}) {
            TextView link = about.findViewById(id);
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
            assertEquals(1, ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class).length);
        }
    }

    @Test
    public void helpFromTheDrawerOpensAnAnswer() {
        openDrawerEntry(main.getString(R.string.help));
        HelpActivity help = startNext(main, HelpActivity.class);

        ListView list = help.findViewById(android.R.id.list);
        String[] questions = help.getResources().getStringArray(R.array.help_questions);
        String[] answers = help.getResources().getStringArray(R.array.help_answers);
        // One list row per question.
        assertEquals(questions.length, list.getAdapter().getCount());

        View first = list.getChildAt(0);
        View question = findText(first, questions[0]);
        // Climbs from the question's text to the nearest ancestor with a click listener, which is
        // what a tap on the question triggers.
        while (!question.hasOnClickListeners()) {
            question = (View) question.getParent();
        }
        question.performClick();
        ShadowLooper.idleMainLooper();
        View answer = findText(first, answers[0]);
        // isShown needs the answer and every one of its ancestors to be visible, so an answer left
        // collapsed fails here.
        assertTrue(answer.isShown());
    }

    @Test
    public void likedFromTheDrawerRatesOrRecommendsTheApp() {
        openDrawerEntry(main.getString(R.string.liked));
        // This drawer entry shows a dialog rather than starting an activity.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button opens the app's store page with ACTION_VIEW.
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=br.com.example.minhasnotas"), rate.getData());

        // The same dialog's negative button shares the app instead: an ACTION_SEND whose text
        // carries the store page address.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        Intent recommend = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, recommend.getAction());
        assertTrue(recommend.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=br.com.example.minhasnotas"));
    }
}
