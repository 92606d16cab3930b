/*
 * Describes the provider's data. Each entity type gets a table name and a nested contract class
 * with its content URI and column projection. tableNameOf maps an entity object to one of the same
 * six table names listed in EntityTables. The URI paths use singular names, while the table names
 * are plural. Every projection starts with _ID from BaseColumns and ends with the shared
 * "timestamp", "fl_excluido" and "my_id" columns, in that order or close to it.
 */
package br.com.melrera.minhasnotas.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Entity;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.persistence.entities.Falta;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;

public class ProviderContract {

    /**
     * Returns the table name for the given entity, or an empty string if unknown.
     */
    public static String tableNameOf(Entity entity){
        if( entity instanceof Nota){
            return "notas";
        }else if(entity instanceof Event) {
            return "events";
        }else if(entity instanceof Falta){
            return  "faltas";
        }else if(entity instanceof Horario){
            return "horarios";
        }else if(entity instanceof Disciplina){
            return "disciplinas";
        }else if(entity instanceof Semestre){
            return "semestres";
        }else{
            // Any other type lands here. So does a null entity, since instanceof is false for
            // null. Callers must therefore handle "" as "no table".
            return "";
        }
    }

    /**
     * Nota columns; the entity links back to its disciplina and event by the "disciplina" and
     * "event" columns.
     */
    public static final class NotaContract extends BaseProvider implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://br.com.example.minhasnotas.provider/nota");

        /**
         * The order of this array is the column order of a cursor queried with it. Reading by
         * index depends on it.
         */
        public static final String[] PROJECTION = {
                _ID, "titulo", "data", "tipo", "valor", "peso",
                "disciplina", "event", "timestamp", "fl_excluido",
                "my_id", "valor_max"
        };
    }

    /**
     * Event columns. "fk_disciplina" ties an event to its disciplina, and "reminder" holds the
     * reminder setting that the alarm code reads back through Event.
     */
    public static final class EventContract extends BaseProvider implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://br.com.example.minhasnotas.provider/event");

        public static final String[] PROJECTION = {
                _ID, "name", "description", "start", "end",
                "color", "fk_disciplina", "reminder", "timestamp",
                "fl_excluido", "my_id"
        };
    }


    /**
     * Falta columns; each row is one absence dated by "dt_falta" for the disciplina in
     * "fk_disciplina".
     */
    public static final class FaltaContract extends BaseProvider implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://br.com.example.minhasnotas.provider/falta");

        public static final String[] PROJECTION = {
                _ID, "description", "dt_falta", "fk_disciplina",
                "timestamp", "fl_excluido", "my_id"
        };
    }

    /**
     * Horario columns, one timetable slot per row, with day, start and end plus the disciplina it
     * belongs to.
     */
    public static final class HorarioContract extends BaseProvider implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://br.com.example.minhasnotas.provider/horario");

        public static final String[] PROJECTION = {
                _ID, "start", "end", "day", "description",
                "sigla", "sala", "semestre", "color",
                "fk_disciplina", "timestamp", "fl_excluido", "my_id"
        };
    }

    public static final class DisciplinaContract extends BaseProvider implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://br.com.example.minhasnotas.provider/disciplina");
        /**
         * Holds the same URI string as SemestreContract.CONTENT_URI.
         */
        public static final Uri SEMESTRE_URI = Uri.parse("content://br.com.example.minhasnotas.provider/semestre");

        public static final String[] PROJECTION = {
                _ID, "nome", "dataCriacao", "qtdeProvas", "temPeso",
                "mediaParcial", "mediaFinal", "creditos", "semestre",
                "status", "qtdeNotasExistentes", "detalhes", "qtdeFaltas",
                "timestamp", "fl_excluido", "my_id", "ignorarNotaBaixa",
                "somaPesos"
        };
    }

    /**
     * Semestre has the smallest projection: only a description besides the shared bookkeeping
     * columns.
     */
    public static final class SemestreContract extends BaseProvider implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://br.com.example.minhasnotas.provider/semestre");

        public static final String[] PROJECTION = {
                _ID, "descricao", "timestamp", "fl_excluido", "my_id"
        };
    }
}
