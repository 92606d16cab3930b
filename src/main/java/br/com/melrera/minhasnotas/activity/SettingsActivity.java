package br.com.melrera.minhasnotas.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.service.UpdateDisciplinasService;
import br.com.melrera.minhasnotas.util.AppUtils;

import com.example.android.supportv7.app.AppCompatPreferenceActivity;

import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Shared by the activity and both fragments. While it is false, valid grade changes do not
     * start UpdateDisciplinasService. The immediate listener calls made during binding therefore
     * run before it is set to true and never start the service.
     */
    private static boolean prefsLoaded;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefsLoaded = false;
        setupToolbar();

        AppUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.deep_orange_900));
    }

    /**
     * Moves the existing preference content into the toolbar layout, so it must run after
     * super.onCreate has created that content.
     */
    private void setupToolbar() {
        // wrap the preference content in a layout that holds the toolbar
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        View content = contentView.getChildAt(0);
        LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.activity_prefs, null);

        contentView.removeAllViews();
        toolbarContainer.addView(content);
        contentView.addView(toolbarContainer);

        toolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown. Use NavUtils to allow users
            // to navigate up one level in the application structure.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the content exists. In two-pane mode loadPreferences returns early, and the
        // fragments load their own screens.
        loadPreferences();
    }

    private void loadPreferences() {
        if (!useSinglePane(this)) {
            return;
        }
        // The order matters. General preferences come first, then a plain category acting as the
        // UI header, then the UI preferences, so one screen shows both groups as sections.
        addPreferencesFromResource(R.xml.pref_general);
        // add ui header
        PreferenceCategory fakeUiHeader = new PreferenceCategory(this);
        fakeUiHeader.setTitle(R.string.pref_header_ui);
        getPreferenceScreen().addPreference(fakeUiHeader);
        // add ui preferences
        addPreferencesFromResource(R.xml.pref_ui);
        // bind mediaValidator
        bindMediaValidator(findPreference(getString(R.string.pref_key_media_para_passar)));
        bindMediaValidator(findPreference(getString(R.string.pref_key_media_para_reprovar)));
        bindMediaValidator(findPreference(getString(R.string.pref_key_media_para_passar_na_final)));
        bindMediaValidator(findPreference(getString(R.string.pref_key_peso_prova_final)));
        // bind default tab
        bindSummaryListener(findPreference(getString(R.string.pref_key_tab_default)));
        prefsLoaded = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // True only on extra-large screens that are not using single pane. Since single pane also
        // covers pre-Honeycomb, this means extra-large on Honeycomb or later.
        return isXLargeScreen(this) && !useSinglePane(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeScreen(Context context) {
        // Masks the size bits of screenLayout. XLARGE is the largest size value, so >= matches it.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if the device doesn't have newer APIs like {@link PreferenceFragment},
     * or the device doesn't have an extra-large screen. In these cases, a single-pane
     * "simplified" settings UI should be shown.
     */
    private static boolean useSinglePane(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeScreen(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // Headers are only loaded in two-pane mode. Single pane builds its screen in
        // loadPreferences.
        if (!useSinglePane(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * Accepts only whole numbers from 0 to 10 inclusive. "7" passes. "7.5", "11" or "" shows a
     * toast and returns false, which keeps the previous value. A valid value also refreshes the
     * summary and may start the update service.
     */
    private static boolean validateMediaValue(Preference preference, Object value) {
        boolean validated = false;

        try {
            int number = Integer.parseInt(value.toString());
            Log.d("SettingsActivity", "number: " + number);
            if (number >= 0 && number <= 10) {
                preference.setSummary(String.valueOf(number));
                startUpdateService(preference.getContext());
                validated = true;
            }
        } catch (NumberFormatException nfe) { /* pass */ }

        if (!validated) {
            Toast.makeText(preference.getContext(), "Insira um valor entre 0 e 10", Toast.LENGTH_SHORT).show();
        }

        return validated;
    }

    private static void startUpdateService(Context context) {
        // Changes made before the screens finish binding do not reach the service.
        if (prefsLoaded) {
            Intent intent = new Intent(context, UpdateDisciplinasService.class);
            context.startService(intent);
        }
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for an unknown value, which clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                preference.setSummary(stringValue);
            }

            return true;
        }
    };


    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.

     * @see #summaryListener
     */
    private static void bindSummaryListener(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryListener);

        // Trigger the listener immediately with the preference's
        // current value.
        String stringValue = PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), "");
        // The stored value is read as a String, with "" when it is unset, and passed through the
        // listener so the summary is filled on open.
        summaryListener.onPreferenceChange(preference, stringValue);
    }

    private static void bindMediaValidator(Preference preference) {
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return validateMediaValue(preference, newValue);
            }
        };

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(listener);

        // Trigger the listener immediately with the preference's
        // current value.
        String value = PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), "");
        // The stored value is validated straight away. prefsLoaded is still false at this point,
        // so the service is not started.
        listener.onPreferenceChange(preference, value);
    }

    @Override
    protected boolean isValidFragment (String fragmentName)
    {
        // Only these two fragment classes may be instantiated by name from the headers.
        return GeneralPreferenceFragment.class.getName().equals(fragmentName) ||
                UIPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows UI preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class UIPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_ui);
            bindSummaryListener(findPreference(getString(R.string.pref_key_tab_default)));
        }
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            bindMediaValidator(findPreference(getString(R.string.pref_key_media_para_passar)));
            bindMediaValidator(findPreference(getString(R.string.pref_key_media_para_reprovar)));
            bindMediaValidator(findPreference(getString(R.string.pref_key_media_para_passar_na_final)));
            bindMediaValidator(findPreference(getString(R.string.pref_key_peso_prova_final)));
            // Set only after all validators are bound, for the same reason as in loadPreferences.
            prefsLoaded = true;
        }
    }
}
