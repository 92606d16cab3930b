/*
 * Carries a calendar Uri; toString shows null when setUri was never called.
 */
package br.com.melrera.minhasnotas.events;

import android.net.Uri;

public class UpdateCalendarEvent {
    private Uri uri;

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "UpdateCalendarEvent{" +
                "uri=" + uri +
                '}';
    }
}
