/*
 * Runs the app's own start inside Robolectric and prints what each screen shows, as a text dump
 * instead of assertions. start builds whatever activity an intent names and idles the main looper.
 * print writes the toolbar title, the drawer labels and the visible texts of the content pane.
 * printDialog adds the latest showing dialog, and it is handed the dialog printed before so the
 * same one is not printed twice. With an entry chosen, the row is clicked, and the result is
 * printed as a new activity, a new dialog, or the same activity again.
 */
package br.com.melrera.minhasnotas.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import br.com.melrera.minhasnotas.eNotasApp;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: Robolectric hosts it, starts the application and the
 * manifest's launcher activity, and prints what the screen shows. With -Dentry=NAME it first
 * opens that drawer entry. It starts the manifest's application, not the tests' TestApp. Run it as
 * the README says (it is not one of the tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", application = eNotasApp.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        print(activity);
        // Remembers the first dialog printed, so later output shows only a dialog that appeared
        // after the click.
        Dialog shown = printDialog(null);

        // The entry defaults to an empty string, which skips the drawer step and leaves only the
        // first screen printed.
        String entry = System.getProperty("entry", "");
        if (!entry.isEmpty()) {
            TextView item = find(drawerEntries(activity), entry);
            if (item == null) {
                throw new IllegalArgumentException("No drawer entry named " + entry);
            }
            View row = item;
            // Climbs from the label to the RecyclerView's direct child so the whole row receives
            // the click.
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            row.performClick();
            ShadowLooper.idleMainLooper();
            System.out.println("\n>> " + entry);
            // Robolectric records a started activity without running it, so it is built and
            // printed here when the click launched one.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                print(start(next));
                printDialog(shown);
            } else if (printDialog(shown) == shown) {
                print(activity);
            }
        }
    }

    /** Prints the latest dialog if it is showing and is not the one already printed. */
    private static Dialog printDialog(Dialog printed) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returning the argument unchanged lets the caller tell, by identity, that no new dialog
        // was printed.
        if (dialog == null || dialog == printed || !dialog.isShowing()) {
            return printed;
        }
        System.out.println("Dialog:");
        printTexts(dialog.getWindow().getDecorView(), "  ");
        return dialog;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        // The title is printed only for an AppCompatActivity that has a support action bar.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("Toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        List<TextView> entries = drawerEntries(activity);
        if (!entries.isEmpty()) {
            StringBuilder names = new StringBuilder("Drawer:");
            for (TextView t : entries) {
                names.append(" [").append(t.getText()).append(']');
            }
            System.out.println(names);
        }
        System.out.println("Screen:");
        View root = activity.getWindow().getDecorView();
        DrawerLayout drawerLayout = findDrawerLayout(root);
        // Only the DrawerLayout's first child, the content, is printed, so the drawer labels
        // listed above are not repeated. Without a drawer, the whole decor view is printed.
        printTexts(drawerLayout != null ? drawerLayout.getChildAt(0) : root, "  ");
    }

    private static void printTexts(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree, and so are
        // TextViews with empty text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static DrawerLayout findDrawerLayout(View view) {
        // Depth-first; returns the first DrawerLayout found, or null.
        if (view instanceof DrawerLayout) {
            return (DrawerLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DrawerLayout found = findDrawerLayout(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<TextView> drawerEntries(Activity activity) {
        List<TextView> entries = new ArrayList<>();
        DrawerLayout drawerLayout = findDrawerLayout(activity.getWindow().getDecorView());
        if (drawerLayout != null) {
            // The closed slider is invisible: its rows are read all the same.
            for (int i = 1; i < drawerLayout.getChildCount(); i++) {
                ViewGroup slider = (ViewGroup) drawerLayout.getChildAt(i);
                for (int j = 0; j < slider.getChildCount(); j++) {
                    collect(slider.getChildAt(j), entries);
                }
            }
        }
        return entries;
    }

    private static void collect(View view, List<TextView> out) {
        // Unlike the slider itself, hidden views inside it are skipped together with their
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static TextView find(List<TextView> views, String text) {
        for (TextView t : views) {
            // Matching ignores case, and the first label that matches wins; null means no drawer
            // entry has that name.
            if (t.getText().toString().equalsIgnoreCase(text)) {
                return t;
            }
        }
        return null;
    }
}
