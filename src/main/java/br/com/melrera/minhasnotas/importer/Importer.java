package br.com.melrera.minhasnotas.importer;

import android.content.Context;

import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;

/**
 * {@link Importer} é uma classe abstrata para importação de disciplinas.
 */
public abstract class Importer {
    private ImporterType type;
    private ImporterCallback callback;

    /**
     * System property that points the portal addresses at another server, given as scheme, host
     * and port (for example "http://127.0.0.1:8089", where the tests' PortalServer listens).
     * Without it the real addresses stay.
     */
    public static final String PORTAL_ADDRESS = "portal.address";

    /**
     * Replaces the scheme, host and port of a portal URL with the PORTAL_ADDRESS setting, keeping
     * the path; returns the URL unchanged when the setting is absent.
     */
    protected static String portalUrl(String url) {
        String address = System.getProperty(PORTAL_ADDRESS);
        if (address == null || address.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^https?://[^/]+", address);
    }

    /**
     * Merges the cookies a response set into the store: each replaces the stored cookie with its
     * name, domain and path.
     */
    protected static void saveCookies(Set<Cookie> cookieStore, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            for (Iterator<Cookie> it = cookieStore.iterator(); it.hasNext(); ) {
                Cookie stored = it.next();
                if (stored.name().equals(cookie.name()) && stored.domain().equals(cookie.domain())
                        && stored.path().equals(cookie.path())) {
                    it.remove();
                }
            }
        }
        cookieStore.addAll(cookies);
    }

    public Importer(ImporterType type, ImporterCallback callback) {
        this.type = type;
        this.callback = callback;
    }

    public ImporterType getType() {
        return type;
    }

    public void setType(ImporterType type) {
        this.type = type;
    }

    /**
     * Progress messages are silently dropped when no callback was given.
     */
    protected void reportProgress(String progress) {
        if (callback != null) {
            callback.onProgress(progress);
        }
    }

    /**
     * Métodos utilizados para importação das disciplinas e notas do usuário
     */
    public abstract List<Disciplina> importDisciplinas(Context context, String login, String senha, String vinculo) throws ImporterException;

    public abstract List<Disciplina> importDisciplinas(String usuario, String senha, String vinculo) throws ImporterException;

    /**
     * Returns the first entry whose name and semester both match, or null when none does. Entries
     * with a null name or semester never match, and a null argument never matches either.
     */
    protected Disciplina getDisciplina(String nome, String semestre, List<Disciplina> disciplinas) {
        for (Disciplina disciplina : disciplinas) {
            if (disciplina.getNome() != null && disciplina.getNome().equals(nome) &&
                    disciplina.getSemestre() != null && disciplina.getSemestre().equals(semestre)) {
                return disciplina;
            }
        }
        return null;
    }

    public interface ImporterCallback {
        public void onProgress(String message);
    }
}
