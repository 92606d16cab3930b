/*
 * Manages grades (Nota) through the provider at NotaContract.CONTENT_URI and keeps each grade's
 * Disciplina in step. The overrides of insert2, update2, findById, findByMyId and delete2 route
 * the generic EntityDao calls into grade-specific methods. After writing a grade, those methods
 * attach the linked Event, adjust the discipline's count of existing grades, recompute its partial
 * and final averages and save it through DisciplinaDao. Grades linked to an event are scheduled
 * exams, and deleting one either demotes a normal grade to scheduled or removes the grade together
 * with its event. The count methods sort grades into ranges using thresholds loaded from
 * PrefUtils.
 */
package br.com.melrera.minhasnotas.persistence.dao;

import android.database.Cursor;
import android.net.Uri;

import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.persistence.mapping.NotaParser;
import br.com.melrera.minhasnotas.persistence.mapping.ParserFactory;
import br.com.melrera.minhasnotas.provider.ProviderContract.NotaContract;
import br.com.melrera.minhasnotas.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class NotaDao extends EntityDao<Nota> {

    private static NotaDao instance;

    @Override
    public Uri insert2(Nota entity) {
        // Routed so that generic inserts also pass through the grade limit and the average update
        // in insertNota.
        return insertNota(entity);
    }

    @Override
    public int update2(Nota entity) {
        return updateNotaWithMedia(entity);
    }

    @Override
    public Nota findById(long id) {
        // Generic lookups also return the grade with its Event filled in.
        return getWithEvent(id);
    }

    @Override
    public Nota findByMyId(long myid) {
        return getWithEventByMyId(myid);
    }

    @Override
    public int delete2(Nota entity) {
        return deleteNota(entity);
    }

    private NotaDao() {
        super(NotaContract.CONTENT_URI, NotaContract.PROJECTION, "titulo ASC", "notas");
    }

    /**
     * Created on the first call and shared afterwards.
     */
    public static NotaDao getInstance() {
        if (instance == null) {
            instance = new NotaDao();
        }
        return instance;
    }

    /**
     * Obtem a nota com o id do evento associado, é obrigatório
     */
    public Nota getWithEvent(long id) {
        // getId_event() holds the event's myid, so the event is looked up with findByMyId, as in
        // getWithEventByMyId.
        Nota nota = super.findById(id);
        if (nota != null) {
            nota.setEvent(EventDao.getInstance().findByMyId(nota.getId_event()));
        }
        return nota;
    }

    /**
     * Obtem a nota com o id do evento associado, é obrigatório
     */
    public Nota getWithEventByMyId(long myid) {
        Nota nota = super.findByMyId(myid);
        if (nota != null) {
            nota.setEvent(EventDao.getInstance().findByMyId(nota.getId_event()));
        }
        return nota;
    }

    public Nota getByEvent(long idEvent) {
        Nota n = null;
        // The event column holds the event's myid, the value EventDao.hasNota passes. When several
        // grades match, the one with the earliest data is returned.
        String filtro = "event=?";
        String[] selectionArgs = {String.valueOf(idEvent)};

        Cursor cursor = context.getContentResolver()
                .query(NotaContract.CONTENT_URI,
                        NotaContract.PROJECTION,
                        filtro,
                        selectionArgs,
                        "data ASC");

        try {
            // No match returns null, and the finally block still closes the cursor.
            if (!cursor.moveToFirst()) {
                return null;
            }
            n = (Nota) ParserFactory.parserFor(baseUri).fromCursor(cursor);
            n.setEvent(EventDao.getInstance().findByMyId(n.getId_event()));
        } finally {
            cursor.close();
        }

        return n;
    }

    /**
     * Insere uma nota e atualiza as quantidades de notas e a média parcial da disciplina
     */
    public Uri insertNota(Nota n) {
        Uri returnUri;

        // Excluded grades are inserted as they are, without the limit check or any change to the
        // discipline.
        if (!n.isExcluido()) {

            Disciplina disciplina = DisciplinaDao.getInstance().findWithDetailsByKey(n.getId_disciplina());
            // Refreshes the count before the check. With quantidadeProvas 4 and 4 existing grades
            // the insert is refused with an IllegalArgumentException; with 3 it proceeds and the
            // count becomes 4.
            disciplina.updateQtdeNotas();

            if (disciplina.getQuantidadeNotasExistentes() == disciplina.getQuantidadeProvas()) {
                throw new IllegalArgumentException("A disciplina já atingiu o limite de notas");
            }

            returnUri = super.insert2(n);

            disciplina.setQuantidadeNotasExistentes(disciplina.getQuantidadeNotasExistentes() + 1);
            // The list is reloaded after the insert so the partial average includes the new grade.
            disciplina.setNotas(getByDiscipline(disciplina.getMyid()));
            disciplina.calcularMediaParcial();
            DisciplinaDao.getInstance().update(disciplina);

        } else {
            returnUri = super.insert2(n);
        }

        return returnUri;
    }

    public Uri insertFinal(Nota n) {

        // Final exams always get the weight set in preferences, whatever the caller set. No limit
        // check or count change is made.
        n.setTipo(Nota.Tipo.FINAL);
        n.setPeso(PrefUtils.loadFinalExamWeight(context));

        Uri uri = super.insert2(n);

        // The discipline is read after the insert so its details include the new final grade.
        Disciplina d = DisciplinaDao.getInstance().findWithDetailsByKey(n.getId_disciplina());
        d.calcularMediaFinal();
        DisciplinaDao.getInstance().update(d);

        return uri;
    }

    public Uri insertScheduled(Nota nota) {
        // A scheduled grade is stored without touching the discipline. It counts as an existing
        // grade only once updateNotaWithMedia promotes it to NORMAL.
        nota.setTipo(Nota.Tipo.NORMAL_AGENDADA);
        return super.insert2(nota);
    }

    /**
     * Se for uma nota normal atualiza ela para prova agendada e atualiza as quantidades e a media da disciplina,
     * caso contrário exclui o evento associado e a nota
     */
    public int updateNota(Nota n) {

        int updated = 0;

        // A NORMAL grade loses its value and becomes scheduled again, so its event stays. Any
        // other type is removed along with its event. deleteNota calls this for grades that have
        // an event.
        if (n.getTipo() == Nota.Tipo.NORMAL) {
            n.setTipo(Nota.Tipo.NORMAL_AGENDADA);
            n.setValor(0.0);

            //atualiza a nota passando para agendada
            updated = updateNotaWithMedia(n);

        } else {
            //simplesmente exclui o evento e nota
            updated = deleteScheduledNota(n);
        }

        return updated;
    }

    @Override
    public int deleteById(long id) {
        // Loads the grade with its event first, because deleteNota decides what to do by the event
        // link.
        return deleteNota(getWithEvent(id));
    }

    /**
     * Exclui a nota; se houver evento associado, trata como prova agendada
     */
    public int deleteNota(Nota n) {

        int deleted = 0;

        // Null and 0 both mean no linked event, and only then is the row actually deleted here.
        if (n.getId_event() == null || n.getId_event() == 0L) {
            deleted = super.delete2(n);

            Disciplina d = DisciplinaDao.getInstance().findWithDetailsByKey(n.getId_disciplina());

            switch (n.getTipo()) {
                case FINAL:
                    // Removing the final grade resets the final average to -1.0 and recomputes the
                    // partial average.
                    d.setMediaFinal(-1.0);
                    d.calcularMediaParcial();
                    break;
                case NORMAL:
                    //se tem final, então deleta ela
                    List<Nota> finais = getByDisciplineAndType(d.getMyid(), Nota.Tipo.FINAL);
                    if (finais != null && !(finais.isEmpty())) {
                        //deleta normalmente
                        deleteNota(finais.get(0));
                        // Reloaded so the save below does not overwrite what the recursive call
                        // just stored.
                        d = DisciplinaDao.getInstance().findWithDetailsByKey(n.getId_disciplina());
                    }
                    d.setQuantidadeNotasExistentes(d.getQuantidadeNotasExistentes() - 1);
                    d.calcularMediaParcial();
                    break;
                // Other types, such as scheduled grades, only get the count refresh below.
                default:
                    break;
            }

            d.updateQtdeNotas();
            DisciplinaDao.getInstance().update(d);
        } else {
            deleted = updateNota(n);
        }

        return deleted;
    }

    //exclui a nota e o evento associado, se houver
    public int deleteScheduledNota(Nota n) {

        // The event is removed by myid through EventDao, which also cancels its reminder alarm.
        if (n.getId_event() != null && n.getId_event() != 0) {
            //deleta o evento associado a ele
            EventDao.getInstance().deleteByMyId(n.getId_event());
        }

        // The base delete is used so the discipline counts are not adjusted again.
        return super.delete2(n);
    }

    /**
     * Atualiza a nota e a média da disciplina
     */
    public int updateNotaWithMedia(Nota n) {

        // The stored version is needed to tell which type change is being made.
        Nota original = getWithEvent(n.getId());

        Disciplina disciplina = DisciplinaDao.getInstance().findWithDetailsByKey(n.getId_disciplina());
        disciplina.updateQtdeNotas();

        //quero atualizar de agendada para uma nota normal
        if (original.getTipo() == Nota.Tipo.NORMAL_AGENDADA && n.getTipo() == original.getTipo()) {
            // Saving a scheduled grade that is still scheduled means a result was entered, so it
            // becomes NORMAL and the count rises by one. Changing NORMAL to scheduled lowers the
            // count by one, and any other pair of types leaves it alone.
            n.setTipo(Nota.Tipo.NORMAL);
            disciplina.setQuantidadeNotasExistentes(disciplina.getQuantidadeNotasExistentes() + 1);
            DisciplinaDao.getInstance().update(disciplina);
        } else if (original.getTipo() == Nota.Tipo.NORMAL && n.getTipo() == Nota.Tipo.NORMAL_AGENDADA) {
            //quero atualizar de normal para uma nota agendada
            disciplina.setQuantidadeNotasExistentes(disciplina.getQuantidadeNotasExistentes() - 1);
            DisciplinaDao.getInstance().update(disciplina);
        }

        // The counts are saved before the grade row is written.
        int updated = super.update2(n);

        // Reloaded after the write so both averages are computed from the stored grades.
        Disciplina d = DisciplinaDao.getInstance().findWithDetailsByKey(n.getId_disciplina());
        d.calcularMediaParcial();
        d.calcularMediaFinal();
        DisciplinaDao.getInstance().update(d);

        return updated;
    }

    public int updateBase(Nota n) {
        // Writes the row without any discipline bookkeeping.
        return super.update2(n);
    }

    public List<Nota> getByDiscipline(long idDiscipline) {
        List<Nota> notas = new ArrayList<>();
        // Here the discipline key column is named disciplina rather than fk_disciplina.
        String filtro = "disciplina=? AND fl_excluido=0";
        String[] selectionArgs = {String.valueOf(idDiscipline)};

        Cursor cursor = context.getContentResolver()
                .query(NotaContract.CONTENT_URI,
                        NotaContract.PROJECTION,
                        filtro,
                        selectionArgs,
                        "titulo ASC");

        NotaParser parser = (NotaParser) ParserFactory.parserFor(baseUri);

        if (cursor.moveToFirst()) {
            do {
                Nota n = parser.parseCursor(cursor);
                // Each grade gets its Event through a separate query by the event's myid.
                n.setEvent(EventDao.getInstance().findByMyId(n.getId_event()));
                notas.add(n);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return notas;
    }

    public List<Nota> getByDisciplineAndType(long idDiscipline, Nota.Tipo tipo) {

        List<Nota> notas = new ArrayList<>();
        String filtro = "disciplina=? AND tipo=? AND fl_excluido=0";

        // tipo is stored as the enum's ordinal.
        String[] selectionArgs = {String.valueOf(idDiscipline), String.valueOf(tipo.ordinal())};

        Cursor cursor = context.getContentResolver().query(NotaContract.CONTENT_URI, NotaContract.PROJECTION, filtro, selectionArgs, "titulo ASC");

        NotaParser parser = (NotaParser) ParserFactory.parserFor(baseUri);

        if (cursor.moveToFirst()) {
            do {
                Nota n = parser.parseCursor(cursor);
                n.setEvent(EventDao.getInstance().findByMyId(n.getId_event()));
                notas.add(n);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return notas;
    }

    /**
     * Retorna a quantidade de notas que estão acima da média definida como acima do limiar
     */
    public int countAboveLimit() {

        // Reloads the thresholds into the static PrefUtils fields read on the next line, so a
        // changed preference takes effect on every call.
        PrefUtils.loadGradeSettings(context);

        // Scheduled grades are left out because they have no result yet.
        return super.countWhere("valor >= ? AND tipo!=?", new String[]{String.valueOf(PrefUtils.passingAverage), String.valueOf(Nota.Tipo.NORMAL_AGENDADA.ordinal())});
    }

    /**
     * Retorna a quantidade de notas que estão entre a média definida como acima e abaixo do limiar
     */
    public int countInRange() {

        PrefUtils.loadGradeSettings(context);

        int acima = PrefUtils.passingAverage;
        int abaixo = PrefUtils.failingAverage;

        // With a passing average of 7 and a failing average of 5, a grade of 6 is counted here, 8
        // by countAboveLimit and 4 by countBelowLimit.
        return super.countWhere("valor < ? AND valor >= ? AND tipo!=?", new String[]{String.valueOf(acima), String.valueOf(abaixo), String.valueOf(Nota.Tipo.NORMAL_AGENDADA.ordinal())});
    }

    /**
     * Retorna a quantidade de notas que são menores que o valor definido como abaixo do limiar
     */
    public int countBelowLimit() {

        PrefUtils.loadGradeSettings(context);

        // The three ranges do not overlap as long as failingAverage is not above passingAverage.
        return super.countWhere("valor < ? AND tipo!=?", new String[]{String.valueOf(PrefUtils.failingAverage), String.valueOf(Nota.Tipo.NORMAL_AGENDADA.ordinal())});
    }
}
