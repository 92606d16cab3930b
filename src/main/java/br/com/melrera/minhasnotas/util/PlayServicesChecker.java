package br.com.melrera.minhasnotas.util;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServicesChecker {
    
    /** Verifica se o Google Play Services está disponível ou se
     * o usuário deve atualizar o APK, exibindo o diálogo de erro
     * quando o problema pode ser resolvido pelo usuário.
     *
     * @return se o Google Play Services está disponível
     */
    public static boolean checkPlayServices(Activity activity) {
        // The Activity is used both to query availability and to host the error dialog.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        switch (resultCode) {
            case ConnectionResult.SUCCESS:
                return true;

            case ConnectionResult.SERVICE_MISSING:
                // Request code 0 is passed to every dialog, so a result that returns to the
                // Activity cannot tell these cases apart.
                GooglePlayServicesUtil.getErrorDialog(
                        ConnectionResult.SERVICE_MISSING, activity, 0).show();
                break;

            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                GooglePlayServicesUtil.getErrorDialog(
                        ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, activity, 0).show();
                break;

            case ConnectionResult.SERVICE_DISABLED:
                GooglePlayServicesUtil.getErrorDialog(
                        ConnectionResult.SERVICE_DISABLED, activity, 0).show();
                break;

            case ConnectionResult.SERVICE_INVALID:
                GooglePlayServicesUtil.getErrorDialog(
                        ConnectionResult.SERVICE_INVALID, activity, 0).show();
                break;

            // Codes not listed here show no dialog and still return false.
            default:

        }
        return false;
    }

}
