/*
 * Picks the shared parser for an entity, either from the entity's runtime type or from a content
 * URI. Both lookups return the same singleton instances and throw IllegalArgumentException when
 * nothing matches. Callers get an untyped EntityParser, so they must pass it entities or cursors
 * of the matching kind.
 */
package br.com.melrera.minhasnotas.persistence.mapping;

import android.net.Uri;

import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Entity;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.persistence.entities.Falta;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;
import br.com.melrera.minhasnotas.provider.ProviderContract.DisciplinaContract;
import br.com.melrera.minhasnotas.provider.ProviderContract.EventContract;
import br.com.melrera.minhasnotas.provider.ProviderContract.FaltaContract;
import br.com.melrera.minhasnotas.provider.ProviderContract.HorarioContract;
import br.com.melrera.minhasnotas.provider.ProviderContract.NotaContract;
import br.com.melrera.minhasnotas.provider.ProviderContract.SemestreContract;

public class ParserFactory {

    /**
     * Tests types in a fixed order and returns on the first match, so a subclass of one entity
     * type gets that type's parser. A null entity fails every instanceof test and ends in the
     * IllegalArgumentException.
     */
    public static EntityParser parserFor(Entity entity) {

        if (entity instanceof Nota) {

            return NotaParser.getInstance();
        } else if (entity instanceof Disciplina) {

            return DisciplinaParser.getInstance();
        } else if (entity instanceof Semestre) {

            return SemestreParser.getInstance();
        } else if (entity instanceof Event) {

            return EventParser.getInstance();
        } else if (entity instanceof Falta) {

            return FaltaParser.getInstance();
        } else if (entity instanceof Horario) {

            return HorarioParser.getInstance();
        } else {
            throw new IllegalArgumentException("Não existe parser para essa entidade");
        }
    }

    /**
     * Matches only by full equality with each contract's CONTENT_URI, so a URI with anything
     * appended, such as a row id, matches nothing and throws. A null uri throws
     * NullPointerException at the first equals call.
     */
    public static EntityParser parserFor(Uri uri) {

        if (uri.equals(NotaContract.CONTENT_URI)) {

            return NotaParser.getInstance();
        } else if (uri.equals(DisciplinaContract.CONTENT_URI)) {

            return DisciplinaParser.getInstance();
        } else if (uri.equals(SemestreContract.CONTENT_URI)) {

            return SemestreParser.getInstance();
        } else if (uri.equals(EventContract.CONTENT_URI)) {

            return EventParser.getInstance();
        } else if (uri.equals(FaltaContract.CONTENT_URI)) {

            return FaltaParser.getInstance();
        } else if (uri.equals(HorarioContract.CONTENT_URI)) {

            return HorarioParser.getInstance();
        } else {

            throw new IllegalArgumentException("Não existe parser para essa URI");
        }
    }
}
