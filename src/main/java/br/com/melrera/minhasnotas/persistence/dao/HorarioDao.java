/*
 * Manages class schedule entries through the provider at HorarioContract.CONTENT_URI, as a lazily
 * created singleton built on EntityDao, ordered by day and then start. A class that meets on
 * several days is stored as several rows that share every field but day. getSimilar finds the
 * other rows of such a group, and getDays turns them into a list of days. insertIfNew checks the
 * discipline's active rows before inserting, and createLoaderByDay can limit the rows to the
 * current semester taken from SemestreDao.
 */
package br.com.melrera.minhasnotas.persistence.dao;

import android.net.Uri;
import android.support.v4.content.CursorLoader;

import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;
import br.com.melrera.minhasnotas.provider.ProviderContract.HorarioContract;

import java.util.ArrayList;
import java.util.List;

public class HorarioDao extends EntityDao<Horario> {

    private static HorarioDao instance;

    private HorarioDao() {
        super(HorarioContract.CONTENT_URI, HorarioContract.PROJECTION, "day,start ASC", "horarios");
    }

    /**
     * Created on the first call and then shared.
     */
    public static HorarioDao getInstance() {
        if (instance == null) {
            instance = new HorarioDao();
        }
        return instance;
    }

    /**
     * Obtem os dias do horário correspondente
     */
    public List<Horario.Day> getDays(Horario horario) {

        // The given entry's own day comes first, followed by the days of its similar rows, so a
        // class held on three days gives three days.
        List<Horario.Day> lista = new ArrayList<>();

        lista.add(horario.getDay());

        List<Horario> similares = getSimilar(horario);

        for (Horario h : similares) {
            lista.add(h.getDay());
        }

        return lista;
    }

    /**
     * Retorna os horarios similares desse
     */
    public List<Horario> getSimilar(Horario horario) {

        // Every field except day must match. The _id!= clause keeps the entry itself out of the
        // result, and only active rows are returned.
        String where = "description=? AND fk_disciplina=? AND start=? AND end=? AND sigla=? AND sala=? AND semestre=? AND _id!= ? AND fl_excluido= 0";

        String[] args = {
                horario.getDescription(),
                String.valueOf(horario.getFkDisciplina()),
                horario.getStart(),
                horario.getEnd(),
                horario.getSigla(),
                horario.getSala(),
                horario.getSemestre(),
                String.valueOf(horario.getId())
        };

        return listWhere(where, args);
    }

    public List<Horario> getByDiscipline(long idDiscipline) {
        String where = "fk_disciplina=? AND fl_excluido=0";
        String[] selectionArgs = {String.valueOf(idDiscipline)};
        return listWhere(where, selectionArgs);
    }


    /**
     * Verifica se um horario não existe e o insere
     *
     * @return null se já existe, caso contrário a Uri do registro novo
     */
    public Uri insertIfNew(Horario h) {

        // Only the discipline's active entries are candidates for a match.
        List<Horario> lista = getByDiscipline(h.getFkDisciplina());

        for (Horario horario : lista) {
            // A match on day, description, start, end and sala counts as already existing; sigla
            // and semestre are not compared.
            if (horario.getDay().equals(h.getDay()) && horario.getDescription().equals(h.getDescription()) &&
                    horario.getStart().equals(h.getStart()) && horario.getEnd().equals(h.getEnd()) && horario.getSala().equals(h.getSala()))
                return null;
        }

        return super.insert2(h);

    }

    public int deleteByDiscipline(long idDiscipline) {

        int soma = 0;
        // Each active entry is removed through delete2 and the returned counts are summed.
        List<Horario> aulas = getByDiscipline(idDiscipline);

        for (Horario a : aulas) {
            soma += delete2(a);
        }

        return soma;
    }

    public CursorLoader createLoaderByDay(Horario.Day day, boolean onlyCurrentSemester) {

        StringBuilder where = new StringBuilder("day=? AND fl_excluido=0");
        List<String> selectionArgs = new ArrayList<>();
        String[] templateArgs = {};

        // The day column stores the enum's ordinal, so the argument is that ordinal as a string.
        selectionArgs.add(String.valueOf(day.ordinal()));

        if (onlyCurrentSemester) {

            // The current semester is the first one SemestreDao lists. If none exists, the
            // semester filter is dropped and every semester is included.
            Semestre s = SemestreDao.getInstance().getFirst();

            if (s != null) {
                where.append(" AND ").append("semestre").append("=?");
                selectionArgs.add(s.getDescricao());
            }
        }

        // The empty array only serves as the type template for toArray, so the result is a
        // String[].
        return super.createLoaderWhere(where.toString(), selectionArgs.toArray(templateArgs));
    }

}
