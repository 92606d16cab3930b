/*
 * Keeps the app's settings in the default SharedPreferences and mirrors the grading settings in
 * static fields that other code reads directly, such as the grade color methods in AppUtils.
 * loadGradeSettings refreshes those fields, together with FormatUtils.twoDecimals, from storage;
 * until it runs, the fields hold the values declared here. saveFailingAverage writes both the
 * stored value and the field. Grading values are stored as strings and parsed on load, sync
 * bookkeeping is kept as millisecond timestamps where 0 means none, and importer choices are keyed
 * by importer type.
 */
package br.com.melrera.minhasnotas.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.importer.ImporterType;

/**
 * Wrapper para gerenciar as preferências da aplicação
 */
public class PrefUtils {
    /**
     * Process-wide cache of grading thresholds on a 0–10 scale; the initial values match the
     * defaults used by the load methods, so a fresh install behaves the same before and after
     * loading.
     */
    public static int failingAverage = 4;
    public static int passingAverage  = 7;
    public static int finalExamPassingAverage = 5;
    public static int finalExamWeight = 4;
    public static boolean absenceCredit = true;

    private static final String logTag = AppLogger.makeLogTag("PrefUtils");

    /**
     * A missing key reads as true, so the first toggleGsonDate call stores false.
     */
    public static boolean isGsonDateEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_gson_date", true);
    }

    public static void toggleGsonDate(Context ctx) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pref_gson_date", !isGsonDateEnabled(ctx)).apply();
    }

    public static String getImporterUser(Context ctx, ImporterType importerType) {
        // The key is suffixed with the importer type's string form, so each importer keeps its own
        // user; null means none was saved.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_usuario_importar" + importerType.toString(), null);
    }

    public static void setImporterUser(Context ctx, ImporterType importerType, String user) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_usuario_importar" + importerType.toString(), user).apply();
        // Saving a user also makes that importer the current one.
        setImporterType(ctx, importerType);
    }

    public static ImporterType getImporterType(Context ctx) {
        // The current importer is stored by the simple name of its importer class and matched back
        // against every ImporterType; null is returned when nothing is stored or no type matches.
        String simpleName = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_universidade_importar", null);

        for (ImporterType type : ImporterType.values()) {
            if (type.getImporterClass().getSimpleName().equals(simpleName)) {
                return type;
            }
        }

        return null;
    }

    public static void setImporterType(Context ctx, ImporterType importerType) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_universidade_importar", importerType.getImporterClass().getSimpleName()).apply();
    }

    public static int getDefaultTab(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // The tab is stored as text; an unparsable value is logged and falls back to tab 1, the
        // same as the default.
        try {
            return Integer.parseInt(prefs.getString("pref_tab_default", "1"));
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return 1;
    }

    public static void markSyncAttempted(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Sync bookkeeping uses commit, which writes synchronously, unlike the apply calls above,
        // so the value is on disk when the method returns.
        prefs.edit().putLong("pref_last_sync_attempted", System.currentTimeMillis()).commit();
    }

    public static void clearSyncAttempted(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putLong("pref_last_sync_attempted", 0).commit();
    }

    public static long getLastSyncSucceeded(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("pref_last_sync_succeeded", 0);
    }

    public static void markSyncSucceeded(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putLong("pref_last_sync_succeeded", System.currentTimeMillis()).commit();
    }

    public static void clearSyncSucceeded(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Writing 0 makes getLastSyncSucceeded return the same value as when no sync success was
        // ever recorded.
        prefs.edit().putLong("pref_last_sync_succeeded", 0).commit();
    }

    public static long getSyncInterval(Context ctx) {
        // Returns 0 when no interval has been stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong("pref_cur_sync_interval", 0);
    }

    public static void setSyncInterval(Context ctx, long syncInterval) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putLong("pref_cur_sync_interval", syncInterval).commit();
    }

    public static void setRemoveAccount(Context ctx, boolean remove) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putBoolean("pref_remove_account", remove).commit();
    }

    public static boolean isRemoveAccount(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_remove_account", false);
    }

    public static boolean isUpdateJson(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_update_json", true);
    }

    public static void setUpdateJson(Context ctx, boolean update) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pref_update_json", update).commit();
    }

    public static int loadFailingAverage(Context context) {
        String defaultValue = "4";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike getDefaultTab, a stored value that is not an integer throws NumberFormatException
        // here. Loading also updates the static field as a side effect.
        failingAverage = Integer.parseInt(sharedPref.getString(context.getString(R.string.pref_key_media_para_reprovar), defaultValue));
        return failingAverage;
    }

    public static void saveFailingAverage(Context context, int value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a string to match what the load methods parse. The field is updated at once,
        // so colors computed afterwards use the new value without a reload.
        sharedPref.edit().putString(context.getString(R.string.pref_key_media_para_reprovar), String.valueOf(value)).apply();
        failingAverage = value;
    }

    public static int loadFinalExamWeight(Context context) {
        String defaultValue = "4";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        finalExamWeight = Integer.parseInt(sharedPref.getString(context.getString(R.string.pref_key_peso_prova_final), defaultValue));
        return finalExamWeight;
    }

    public static void loadGradeSettings(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String passingAverageKey = context.getString(R.string.pref_key_media_para_passar);
        String failingAverageKey = context.getString(R.string.pref_key_media_para_reprovar);
        String finalExamPassingAverageKey = context.getString(R.string.pref_key_media_para_passar_na_final);
        String twoDecimalsKey = context.getString(R.string.pref_key_casas_decimais);
        String absenceCreditKey = context.getString(R.string.pref_key_cre_faltas);
        String finalExamWeightKey = context.getString(R.string.pref_key_peso_prova_final);

        // Each threshold is parsed with the same default as its field initializer; a non-integer
        // value throws and leaves every field after it unchanged.
        passingAverage = Integer.parseInt(sharedPref.getString(passingAverageKey, "7"));
        failingAverage = Integer.parseInt(sharedPref.getString(failingAverageKey, "4"));
        finalExamPassingAverage = Integer.parseInt(sharedPref.getString(finalExamPassingAverageKey, "5"));
        finalExamWeight = Integer.parseInt(sharedPref.getString(finalExamWeightKey, "4"));
        // Also sets FormatUtils.twoDecimals, which decides whether formatDecimal and roundDecimal
        // may drop to one decimal place.
        FormatUtils.twoDecimals = sharedPref.getBoolean(twoDecimalsKey, true);
        absenceCredit = sharedPref.getBoolean(absenceCreditKey, true);
    }

}
