/*
 * Checks the search box of the Disciplinas tab. Submitting a query starts SearchResultsActivity
 * with ACTION_SEARCH, and the results list matching, non-deleted courses with a count in the
 * title. A tap opens the course, and a long press leads to its grade dialog. A shadow
 * SearchManager builds the searchable info from the manifest so the SearchView can submit. The
 * static helpers store, waitUntil, titles, row, touchRow and pickRowAction are shared with
 * QrCodeCoursesTest. They idle the main looper between steps, because loaders, popups and started
 * activities only appear after it runs.
 */
package br.com.melrera.minhasnotas.search;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.DisciplinaActivity;
import br.com.melrera.minhasnotas.activity.MainActivity;
import br.com.melrera.minhasnotas.activity.SearchResultsActivity;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.ui.dialogs.GradeDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: the search box of the Disciplinas tab lists the courses whose name matches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchCoursesTest.ShadowSearchables.class)
public class SearchCoursesTest {

    /**
     * The host answers no searchable info; this one reads it as the platform's Searchables does:
     * the activity's android.app.default_searchable names the activity whose android.app.searchable
     * meta-data holds the searchable xml.
     */
    @Implements(SearchManager.class)
    public static class ShadowSearchables extends ShadowSearchManager {
        /**
         * Reads android.app.default_searchable from the asking activity, then reads the searchable
         * XML named by the target activity's android.app.searchable meta-data. The SearchableInfo
         * is built through the platform's static getActivityMetaData, called by reflection. If
         * either activity is missing it answers null.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            try {
                Context context = RuntimeEnvironment.getApplication();
                PackageManager pm = context.getPackageManager();
                ActivityInfo from = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
                String target = from.metaData.getString("android.app.default_searchable");
                // A name given as ".SearchResultsActivity" becomes the package name followed by
                // that name.
                if (target.startsWith(".")) target = component.getPackageName() + target;
                ComponentName searchable = new ComponentName(component.getPackageName(), target);
                ActivityInfo info = pm.getActivityInfo(searchable, PackageManager.GET_META_DATA);
                XmlResourceParser xml = context.getResources().getXml(info.metaData.getInt("android.app.searchable"));
                return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                        ClassParameter.from(Context.class, context),
                        ClassParameter.from(XmlPullParser.class, xml),
                        ClassParameter.from(ComponentName.class, searchable));
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * myid, when given, is stored as the course's key. The return value is the row id from the
     * URI, not the key.
     */
    static long store(String nome, Long myid) {
        Disciplina d = new Disciplina();
        d.setNome(nome);
        d.setSemestre("2024.1");
        d.setQuantidadeProvas(2);
        d.setCreditos(4);
        d.setQuantidadeFaltas(10);
        if (myid != null) d.setMyid(myid);
        return ContentUris.parseId(DisciplinaDao.getInstance().insert(d));
    }

    /** Runs the main looper until the loaders' background work has landed. */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of a 10 ms sleep and a looper idle, about five seconds in all. The
        // final assertTrue fails with "timed out" if the condition still does not hold.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Reads only laid-out children that have a cardTitle, so rows off screen are not counted.
     */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.cardTitle);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    static View row(ListView list, int row) {
        // Turns an adapter position into a child index by adding the header count and subtracting
        // the first visible position. For example, row 0 with one header and first visible 0 is
        // child 1.
        return list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** Touches the middle of a result row as a finger does; held past the long-press time if asked. */
    static void touchRow(ListView list, int row, boolean hold) {
        // Touches the centre of the row. 1000 ms held runs past the long-press timeout, while 50
        // ms stays under it. The 500 ms after the up event lets the click or long press be
        // handled.
        View child = row(list, row);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 1000 : 50));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Picks the item with the given id in the row menu that shows. */
    static void pickRowAction(int actionId) {
        // The row menu is the latest PopupWindow, and its ListView holds MenuItems. The item is
        // clicked through performItemClick with its position, and a missing id fails the test.
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == actionId) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no such row action");
    }

    /**
     * Depth-first search that returns the first ListView found, or null.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void searchBoxListsTheMatchingCoursesAndOpensOne() throws Exception {
        // "Calculo I" does not contain "dados", and "Dados Abertos" is deleted, so only the first
        // two match. "dados" also matches the capitalised names.
        long banco = store("Banco de Dados", null);
        store("Estrutura de Dados", null);
        store("Calculo I", null);
        long apagada = store("Dados Abertos", null);
        DisciplinaDao.getInstance().deleteById(apagada);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();
        ((EditText) searchView.findViewById(R.id.search_src_text)).setText("dados");
        // The text is also set on the field itself; setQuery with submit true then fires the
        // search.
        searchView.setQuery("dados", true);

        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(SearchResultsActivity.class.getName(), search.getComponent().getClassName());

        ActivityController<SearchResultsActivity> controller =
                Robolectric.buildActivity(SearchResultsActivity.class, search).setup();
        final SearchResultsActivity results = controller.get();
        final ListView list = results.findViewById(R.id.list);
        waitUntil(() -> titles(list).size() == 2);
        // Title format: query, dash, count and a plural word.
        assertEquals("dados - 2 encontradas", results.getSupportActionBar().getTitle().toString());
        assertEquals("[Banco de Dados, Estrutura de Dados]", titles(list).toString());

        // A short tap opens DisciplinaActivity, and its "id" extra is the course's row id.
        touchRow(list, 0, false);
        Intent open = shadowOf(results).getNextStartedActivity();
        assertEquals(DisciplinaActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(banco, open.getLongExtra("id", 0));

        // A new search reaches the same screen (singleTop) and runs the loader again.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "fisica"));
        final TextView empty = results.findViewById(R.id.empty);
        // Waits for the empty view, which shows when the second search returns nothing.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("fisica - Nenhuma disciplina encontrada", results.getSupportActionBar().getTitle().toString());
        assertEquals("Nenhuma disciplina foi encontrada", empty.getText().toString());
    }

    @Test
    public void longPressFinalAverageOpensTheGradeDialogOfTheRowsCourse() throws Exception {
        // A course received by sync keeps its key, so its key and row id differ.
        store("Redes", 40L);

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "redes");
        final AppCompatActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        final ListView list = results.findViewById(R.id.list);
        waitUntil(() -> titles(list).size() == 1);
        assertEquals("redes - 1 disciplina encontrada", results.getSupportActionBar().getTitle().toString());

        // Long press, then action_only_media. The dialog opens for this row's course even though
        // its key (40) is not its row id, and is titled "Média Final".
        touchRow(list, 0, true);
        pickRowAction(R.id.action_only_media);
        Fragment dialog = results.getSupportFragmentManager().findFragmentByTag(GradeDialogFragment.DIALOG_TAG);
        assertNotNull(dialog);
        EditText titulo = ((GradeDialogFragment) dialog).getDialog().findViewById(R.id.nome_avaliacao);
        assertEquals("Média Final", titulo.getText().toString());
    }
}
