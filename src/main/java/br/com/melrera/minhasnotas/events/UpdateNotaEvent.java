/*
 * Carries a nota id and Uri, set through setters or, for the Uri, the constructor; unset fields
 * stay 0 and null, and toString prints both.
 */
package br.com.melrera.minhasnotas.events;

import android.net.Uri;

public class UpdateNotaEvent {
    private long notaId;
    private Uri notaUri;

    public UpdateNotaEvent() {
    }

    public UpdateNotaEvent(Uri notaUri) {
        this.notaUri = notaUri;
    }

    public void setNotaId(long notaId) {
        this.notaId = notaId;
    }

    public void setNotaUri(Uri notaUri) {
        this.notaUri = notaUri;
    }

    @Override
    public String toString() {
        return "UpdateNotasEvent{" +
                "notaId=" + notaId +
                ", notaUri=" + notaUri +
                '}';
    }
}
