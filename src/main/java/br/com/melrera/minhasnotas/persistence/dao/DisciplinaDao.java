/*
 * Data access for disciplina records held behind a content provider. Reads run a ContentResolver
 * query, turn each row into a Disciplina with DisciplinaParser, then attach its notas and events
 * (through NotaDao and EventDao, keyed by the disciplina's myid) and its semestre description
 * (SemestreDao, looked up by id_semestre). Inserts and updates turn the semestre text into an id
 * first. Deletes go on to remove notas, faltas, horários and any semestre left with no
 * disciplinas. Status is stored and queried as the enum's ordinal, so reordering Disciplina.Status
 * would change which stored rows every status query and count matches.
 */
package br.com.melrera.minhasnotas.persistence.dao;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.util.Pair;

import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Entity;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;
import br.com.melrera.minhasnotas.persistence.mapping.DisciplinaParser;
import br.com.melrera.minhasnotas.persistence.mapping.ParserFactory;
import br.com.melrera.minhasnotas.provider.ProviderContract.DisciplinaContract;
import br.com.melrera.minhasnotas.util.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status.APENAS_MEDIA_APROVADO;
import static br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status.APENAS_MEDIA_REPROVADO;
import static br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status.APROVADO;
import static br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status.APROVADO_FINAL;
import static br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status.FALTANDO_NOTA;
import static br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status.FINAL;
import static br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status.REPROVADO;
import static br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status.REPROVADO_POR_FALTA;
import static br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status.TRANCADA;

public class DisciplinaDao extends EntityDao {

    public static final String TAG = DisciplinaDao.class.getName();

    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static DisciplinaDao instance;

    private DisciplinaDao() {
        // Hands the content URI, projection and the default sort (newest dataCriacao first) to
        // EntityDao, whose baseUri, projection and sortOrder fields the queries below use.
        super(DisciplinaContract.CONTENT_URI, DisciplinaContract.PROJECTION, "dataCriacao DESC", "disciplinas");
    }

    public static DisciplinaDao getInstance() {
		if (instance == null) {
			instance = new DisciplinaDao();
		}
		return instance;
	}

    @Override
    public Uri insert2(Entity entity) {
        // Routes the generic Entity API to the typed insert, so callers of the base API also get
        // semestre resolution; passing anything other than a Disciplina throws ClassCastException.
        return insert((Disciplina) entity);
    }

    @Override
    public int update2(Entity entity) {
        return update((Disciplina) entity);
    }

    public Disciplina findWithDetails(long id) {
        // Calls super.findById, not this.findById, because the override below delegates back here
        // and would recurse without end.
        Disciplina disciplina = (Disciplina) super.findById(id);
        if (disciplina != null) {
            // Notas and events are keyed by myid even though the disciplina itself was found by
            // row id.
            disciplina.setNotas(NotaDao.getInstance().getByDiscipline(disciplina.getMyid()));
            disciplina.setSemestre(SemestreDao.getInstance().findByMyId(disciplina.getId_semestre()).getDescricao());
            disciplina.setEvents(EventDao.getInstance().getEventsByDiscipline(disciplina.getMyid()));
        }
        return disciplina;
    }

    public Disciplina findWithDetailsByKey(long myid) {
        // Same as findWithDetails but keyed by myid; super.findByMyId is needed because this
        // class's findByMyId delegates back here.
        Disciplina disciplina = (Disciplina) super.findByMyId(myid);
        if (disciplina != null) {
            disciplina.setNotas(NotaDao.getInstance().getByDiscipline(myid));
            disciplina.setSemestre(SemestreDao.getInstance().findByMyId(disciplina.getId_semestre()).getDescricao());
            disciplina.setEvents(EventDao.getInstance().getEventsByDiscipline(myid));
        }
        return disciplina;
    }

    @Override
    public Entity findById(long id) {
        // Makes every generic lookup by id return a disciplina with notas, semestre and events
        // already attached.
        return findWithDetails(id);
    }

    @Override
    public Entity findByMyId(long myid) {
        return findWithDetailsByKey(myid);
    }

    @Override
    public int delete2(Entity entity) {
        return delete((Disciplina) entity);
    }

    /**
     * Each map key goes into the SQL text as a column name and each value is bound as a "?"
     * argument; keys and arguments come from the same iteration, so they stay paired. Example:
     * {nome="Cálculo", semestre="3"} gives "nome=? AND semestre=? AND fl_excluido=0" with
     * arguments in the same order.
     */
    public List<Disciplina> findByFields(Map<String, String> fields) {
        StringBuilder selection = new StringBuilder();
        String selectionArgs[] = new String[fields.size()];

        int i = 0;

        Iterator it = fields.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            if (selection.length() == 0) {
                selection.append(pair.getKey() + "=?");
                selectionArgs[i] = (String) pair.getValue();
            } else {
                selection.append(" AND " + pair.getKey() + "=?");
                selectionArgs[i] = (String) pair.getValue();
            }
            i++;
        }

        // Excludes soft-deleted rows from the result.
        selection.append(" AND fl_excluido=0");

        Cursor cursor = context.getContentResolver().query(baseUri, projection, selection.toString(), selectionArgs, sortOrder);

        List<Disciplina> result = new ArrayList<>();
        try {
            // An empty cursor skips all the lookups and returns an empty list.
            if (cursor.moveToFirst()) {
                NotaDao notaDao = NotaDao.getInstance();
                SemestreDao semestreDao = SemestreDao.getInstance();
                EventDao eventDao = EventDao.getInstance();
                DisciplinaParser parser = (DisciplinaParser) ParserFactory.parserFor(baseUri);
                do {
                    Disciplina disciplina = parser.parseCursor(cursor);
                    disciplina.setNotas(notaDao.getByDiscipline(disciplina.getMyid()));
                    disciplina.setSemestre(semestreDao.findByMyId(disciplina.getId_semestre()).getDescricao());
                    disciplina.setEvents(eventDao.getEventsByDiscipline(disciplina.getMyid()));
                    result.add(disciplina);

                } while (cursor.moveToNext());
            }
        }finally {
            // Closed in finally, so the cursor is released even when parsing or a related lookup
            // throws.
            cursor.close();
        }

        return result;
    }

    @Override
    public List<Disciplina> listAll() {
        // No selection here, so soft-deleted rows (fl_excluido set) are returned too, unlike
        // listActive and the other finders.
        Cursor cursor = context.getContentResolver().query(baseUri, projection, null, null, sortOrder);

        List<Disciplina> result = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                NotaDao notaDao = NotaDao.getInstance();
                SemestreDao semestreDao = SemestreDao.getInstance();
                EventDao eventDao = EventDao.getInstance();
                DisciplinaParser parser = (DisciplinaParser) ParserFactory.parserFor(baseUri);

                Disciplina disciplina;
                do {
                    disciplina = parser.parseCursor(cursor);
                    disciplina.setNotas(notaDao.getByDiscipline(disciplina.getMyid()));
                    disciplina.setSemestre(semestreDao.findByMyId(disciplina.getId_semestre()).getDescricao());
                    disciplina.setEvents(eventDao.getEventsByDiscipline(disciplina.getMyid()));
                    result.add(disciplina);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    public int delete(Disciplina disciplina) {
        // Related cleanup and the falta and horário deletes run only when the base delete reported
        // affected rows.
        int rowsAffected = super.delete2(disciplina);
        if (rowsAffected > 0) {
            // The semestre check runs after the base delete, so it counts the table as it stands
            // once this disciplina is gone.
            deleteRelated(disciplina);
            FaltaDao.getInstance().deleteByDiscipline(disciplina.getMyid());

            HorarioDao.getInstance().deleteByDiscipline(disciplina.getMyid());
        }
        return rowsAffected;
    }

    @Override
    public int deleteById(long id) {
        // Loaded before the delete so its notas, id_semestre and myid are still available for the
        // cleanup that follows.
        Disciplina disciplina = findWithDetails(id);
        int rowsAffected = super.deleteById(id);

        if (rowsAffected > 0) {
            deleteRelated(disciplina);
            // Faltas and horários are removed by myid, although this delete was addressed by row
            // id.
            FaltaDao.getInstance().deleteByDiscipline(disciplina.getMyid());

            HorarioDao.getInstance().deleteByDiscipline(disciplina.getMyid());
        }

        return rowsAffected;
    }

    @Override
    public int deleteByMyId(long myid) {
        // Loaded before the delete for the same reason as in deleteById.
        Disciplina disciplina = findWithDetailsByKey(myid);
        int rowsAffected = super.deleteByMyId(myid);

        if (rowsAffected > 0) {
            deleteRelated(disciplina);
            FaltaDao.getInstance().deleteByDiscipline(disciplina.getMyid());

            HorarioDao.getInstance().deleteByDiscipline(disciplina.getMyid());
        }

        return rowsAffected;
    }

    /**
     * Remove o semestre da disciplina caso ele fique vazio e exclui as notas da disciplina.
     */
    private void deleteRelated(Disciplina disciplina) {
        deleteSemestreIfEmpty(disciplina);
        deleteNotas(disciplina);
    }

    /**
     * Exclui cada nota da disciplina e limpa a lista de notas.
     */
    private void deleteNotas(Disciplina disciplina) {
        if (disciplina.getNotas() != null) {
            for (Nota n : disciplina.getNotas()) {
                // Each nota goes through NotaDao.deleteScheduledNota one at a time.
                NotaDao.getInstance().deleteScheduledNota(n);
            }
        }

        // Cleared even when the list was already null, so the caller's object never keeps
        // references to deleted notas.
        disciplina.setNotas(null);
    }

    private void deleteSemestreIfEmpty(Disciplina disciplina) {
        // countBySemestre counts active rows only, and id_semestre holds the semestre's myid.
        if (countBySemestre(disciplina.getId_semestre()) == 0) {
            SemestreDao.getInstance().deleteByMyId(disciplina.getId_semestre());
        }
    }

    public Uri insert(Disciplina disciplina) {
        // A disciplina already marked as excluded keeps the id_semestre it has, so inserting it
        // never creates a semestre.
        if (!disciplina.isExcluido()) {
            resolveSemestre(disciplina);
        }
        return super.insert2(disciplina);
    }

    private void resolveSemestre(Disciplina disciplina) {
        // getOrCreateId turns the semestre text on the object into an id, creating the semestre
        // when none matches.
        long idSemestre = SemestreDao.getInstance().getOrCreateId(disciplina.getSemestre());
        disciplina.setId_semestre(idSemestre);
    }

    public int update(Disciplina disciplina) {
        // The stored version, loaded by row id before any change, is the baseline for every
        // comparison below; disciplina.getId() must name an existing row.
        Disciplina archived = findWithDetails(disciplina.getId());

        // Runs on every update, even for excluded disciplinas, unlike insert.
        resolveSemestre(disciplina);

        if (!(archived.hasPeso() == disciplina.hasPeso())) { // alterou o peso das notas
            // Only the switch from weighted to unweighted touches the notas; turning weights on
            // leaves their values as they are.
            if (!disciplina.hasPeso()) { // tirou o peso, agora vai converter todas para base 10
                for (Nota n : disciplina.getNotasNormais()) {
                    // Rescales to base 10. Example: valor 7 with valorMax 20 becomes 7*10/20 =
                    // 3.5, and valorMax becomes 10.
                    n.setValor((n.getValor() * 10) / n.getValorMax());
                    n.setValorMax(10.0);
                    // Each converted nota is saved as soon as it is rescaled.
                    NotaDao.getInstance().updateBase(n);
                }
            }
        }

        // Médias are recalculated only when one of these four settings changed. Otherwise the
        // médias already on the object are saved as they are, which is what lets markTrancada and
        // markReprovadoPorFalta persist their zeros.
        if (archived.getQuantidadeProvas() != disciplina.getQuantidadeProvas() ||
                archived.hasPeso() != disciplina.hasPeso() ||
                archived.getSomaPesos() != disciplina.getSomaPesos() ||
                archived.isIgnorarNotaBaixa() != disciplina.isIgnorarNotaBaixa()) {
            // Partial média is computed before the final one, the same order every method in this
            // class uses.
            disciplina.calcularMediaParcial();
            disciplina.calcularMediaFinal();
        }

        // super.update2 is used because this class's update2 routes back into this method.
        int rowsAffected = super.update2(disciplina);
        if (rowsAffected > 0) {
            // Only a successful update that moved the disciplina to another semestre checks the
            // old one; archived still holds the old id_semestre, which is why it is the object
            // passed.
            if (archived.getId_semestre() != disciplina.getId_semestre()) {
                deleteSemestreIfEmpty(archived);
            }
        }

        return rowsAffected;
    }

    @Override
    public List<Disciplina> listActive() {
        // The base class supplies the rows; each one then gets notas, semestre description and
        // events attached.
        List<Disciplina> disciplinas = super.listActive();

        NotaDao notaDao = NotaDao.getInstance();
        SemestreDao semestreDao = SemestreDao.getInstance();
        EventDao eventDao = EventDao.getInstance();

        for (Disciplina disciplina : disciplinas) {
            disciplina.setNotas(notaDao.getByDiscipline(disciplina.getMyid()));
            disciplina.setSemestre(semestreDao.findByMyId(disciplina.getId_semestre()).getDescricao());
            disciplina.setEvents(eventDao.getEventsByDiscipline(disciplina.getMyid()));
        }

        return disciplinas;
    }

    public List<Disciplina> findByStatus(Disciplina.Status status) {
        // Matches the ordinal of the given status and skips soft-deleted rows.
        String selection = "status=? AND fl_excluido=0";
        String[] selectionArgs = {String.valueOf(status.ordinal())};

        Cursor cursor = context.getContentResolver().query(baseUri, projection, selection, selectionArgs, sortOrder);

        List<Disciplina> disciplinas = new ArrayList<>();

        if (cursor.moveToFirst()) {
            NotaDao notaDao = NotaDao.getInstance();
            SemestreDao semestreDao = SemestreDao.getInstance();
            EventDao eventDao = EventDao.getInstance();

            DisciplinaParser parser = (DisciplinaParser) ParserFactory.parserFor(baseUri);

            do {
                Disciplina disciplina = parser.parseCursor(cursor);
                disciplina.setNotas(notaDao.getByDiscipline(disciplina.getMyid()));
                disciplina.setSemestre(semestreDao.findByMyId(disciplina.getId_semestre()).getDescricao());
                disciplina.setEvents(eventDao.getEventsByDiscipline(disciplina.getMyid()));
                Log.d("DAO", disciplina.toString());
                disciplinas.add(disciplina);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return disciplinas;
    }

    public List<Disciplina> findBySemestre(long id_semestre, String orderBy) {
        // A null orderBy falls back to the default sort set in the constructor.
        if (orderBy == null) {
            orderBy = sortOrder;
        }

        String selection = "semestre=? AND fl_excluido=0";
        String[] selectionArgs = {String.valueOf(id_semestre)};

        Cursor cursor = context.getContentResolver().query(baseUri, projection, selection, selectionArgs, orderBy);

        List<Disciplina> disciplinas = new ArrayList<>();

        // The semestre is looked up once, before the loop, and its description is reused for every
        // row.
        Semestre semestre = SemestreDao.getInstance().findByMyId(id_semestre);

        if (cursor.moveToFirst()) {
            NotaDao notaDao = NotaDao.getInstance();
            EventDao eventDao = EventDao.getInstance();
            DisciplinaParser parser = (DisciplinaParser) ParserFactory.parserFor(baseUri);

            do {
                Disciplina disciplina = parser.parseCursor(cursor);
                disciplina.setNotas(notaDao.getByDiscipline(disciplina.getMyid()));
                disciplina.setSemestre(semestre.getDescricao());
                disciplina.setEvents(eventDao.getEventsByDiscipline(disciplina.getMyid()));
                Log.d("DAO", disciplina.toString());
                disciplinas.add(disciplina);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return disciplinas;
    }

    public int countBySemestre(long id_semestre) {
        String selection = "semestre=?";
        String[] selectionArgs = {String.valueOf(id_semestre)};
        return countWhere(selection, selectionArgs);
    }

    public int sumCreditos() {
        // Reads column 1 as the name and column 7 as the credits, so it depends on the order of
        // DisciplinaContract.PROJECTION.
        Cursor cursor = context.getContentResolver().query(baseUri, projection, "fl_excluido=0", null, sortOrder);

        Map<String, Integer> creditosPorNome = new HashMap<>();
        int creditos = 0;

        if (cursor.moveToFirst()) {
            do {
                String nome = cursor.getString(1);
                int creditosDisciplina = cursor.getInt(7);

                // Credits count once per distinct name, taken from the first row seen in
                // sortOrder. Example: "Cálculo" with 4 credits taken twice plus "Física" with 6
                // gives 10, not 14.
                Integer creditosContagem = creditosPorNome.get(nome);
                if (creditosContagem == null) {
                    creditosContagem = creditosDisciplina;
                    creditosPorNome.put(nome, creditosContagem);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        for (Integer c : creditosPorNome.values()) {
            creditos = creditos + c.intValue();
        }

        return creditos;
    }

    /**
     * Counts distinct names among non-deleted rows, compared with String.equals, so differences in
     * case or accents count as different names.
     */
    public int countDistinctNomes() {
        Cursor cursor = context.getContentResolver().query(baseUri, projection, "fl_excluido=0", null, sortOrder);

        List<String> nomes = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                String nome = cursor.getString(1);

                if (!nomes.contains(nome)) {
                    nomes.add(nome);
                }
            } while (cursor.moveToNext());

        }
        cursor.close();

        return nomes.size();
    }

    public int countReprovadas() {
        // Counts the three failing statuses; countAprovadas below does the same for the three
        // passing ones.
        String selection = "status IN (?, ?, ?)";
        String[] selectionArgs = {
                String.valueOf(REPROVADO.ordinal()),
                String.valueOf(REPROVADO_POR_FALTA.ordinal()),
                String.valueOf(APENAS_MEDIA_REPROVADO.ordinal())
        };
        return countWhere(selection, selectionArgs);
    }

    public int countAprovadas() {
        String selection = "status IN (?, ?, ?)";
        String[] selectionArgs = {
                String.valueOf(APROVADO.ordinal()),
                String.valueOf(APROVADO_FINAL.ordinal()),
                String.valueOf(APENAS_MEDIA_APROVADO.ordinal())};
        return countWhere(selection, selectionArgs);
    }

    /**
     * Contar as disciplinas que foram aprovadas apenas por média
     */
    public int countAprovadasPorMedia() {
        // Reloads the grade settings first, so passingAverage reflects the current preferences.
        PrefUtils.loadGradeSettings(context);
        int minPassingMediaFinal = PrefUtils.passingAverage;
        String selection = "status=? AND mediaFinal >= ?";
        String[] selectionArgs = {String.valueOf(APENAS_MEDIA_APROVADO.ordinal()), String.valueOf(minPassingMediaFinal)};
        return countWhere(selection, selectionArgs);
    }

    /**
     * Contar as disciplinas que foram aprovadas apenas por média e estão indo para o REC
     */
    public int countEmRecuperacao() {
        // Counts APENAS_MEDIA_APROVADO disciplinas with failingAverage <= mediaFinal <
        // passingAverage. Example: with passingAverage 7 and failingAverage 4, a mediaFinal of 5.5
        // is counted and 7.0 is not.
        PrefUtils.loadGradeSettings(context);
        int minPassingMediaFinal = PrefUtils.passingAverage;
        int minFailingMediaFinal = PrefUtils.failingAverage;
        String selection = "status=? AND mediaFinal < ?" +
                " AND mediaFinal >= ?" ;
        String[] selectionArgs = {String.valueOf(APENAS_MEDIA_APROVADO.ordinal()),
                String.valueOf(minPassingMediaFinal),
                String.valueOf(minFailingMediaFinal)};
        return countWhere(selection, selectionArgs);
    }

    public int countApenasMediaReprovada() {
        String selection = "status=?";
        String[] selectionArgs = {String.valueOf(APENAS_MEDIA_REPROVADO.ordinal())};
        return countWhere(selection, selectionArgs);
    }

    public int countFinal() {
        String selection = "status=?";
        String[] selectionArgs = {String.valueOf(FINAL.ordinal())};
        return countWhere(selection, selectionArgs);
    }

    public int countFaltandoNota() {
        String selection = "status=?";
        String[] selectionArgs = {String.valueOf(FALTANDO_NOTA.ordinal())};
        return countWhere(selection, selectionArgs);
    }

    public int countTrancadas() {
        String selection = "status=?";
        String[] selectionArgs = {String.valueOf(TRANCADA.ordinal())};
        return countWhere(selection, selectionArgs);
    }

    /**
     * Este método irá realizar a média geral da faculdade de acordo com as disciplinas que já
     * possuem média final.
     *
     * @return a média geral do usuário
     * @see Disciplina
     */
    public double getMediaGeral() {
        // carrega todas as disciplinas já calculadas
        List<Disciplina> disciplinas = findByStatus(APROVADO);
        // FINAL, FALTANDO_NOTA and TRANCADA are never gathered, so disciplinas still in progress
        // or locked do not affect the average.
        disciplinas.addAll(findByStatus(APROVADO_FINAL));

        disciplinas.addAll(findByStatus(APENAS_MEDIA_APROVADO));
        disciplinas.addAll(findByStatus(APENAS_MEDIA_REPROVADO));

        disciplinas.addAll(findByStatus(REPROVADO));
        // absenceCredit is read as last loaded; this method does not reload the settings.
        if (PrefUtils.absenceCredit) {
            disciplinas.addAll(findByStatus(REPROVADO_POR_FALTA));
        }

        // Returns 0.0 when no disciplina has a counted status.
        if (disciplinas.isEmpty()) {
            return 0.0;
        }

        double mediaGeral = 0.0;
        int sumCreditos = 0;
        // Weighted by credits. Example: mediaFinal 8.0 with 4 credits and 6.0 with 2 credits gives
        // (32 + 12) / 6 = 7.33.
        for (Disciplina d : disciplinas) {
            mediaGeral += d.getMediaFinal() * d.getCreditos();
            sumCreditos += d.getCreditos();
        }

        // Guards the division when every counted disciplina has zero credits.
        if (sumCreditos == 0) {
            return 0.0;
        } else {
            return mediaGeral / sumCreditos;
        }
    }

    public List<Disciplina> findAllOrdered() {
        List<Disciplina> disciplinas = new LinkedList<>();
        // Semestres come in SemestreDao.listAll order and the disciplinas of each are sorted by
        // name; disciplinas whose semestre is not in that list are left out.
        for (Semestre s : SemestreDao.getInstance().listAll()) {
            List<Disciplina> disciplinasDoSemestre = findBySemestre(s.getMyid(), "nome ASC");
            disciplinas.addAll(disciplinasDoSemestre);
        }
        return disciplinas;
    }

    public void markReprovadoPorFalta(long myid) {
        // The value is resolved through findWithDetails, the row-id lookup.
        Disciplina disciplina = findWithDetails(myid);
        disciplina.setStatus(REPROVADO_POR_FALTA);
        disciplina.setMediaParcial(0.0);
        disciplina.setMediaFinal(0.0);
        // Status and zeroed médias are set before update, so they are saved unless the settings
        // update compares have changed.
        update(disciplina);
    }

    public void recalculateMedias(long id) {
        // The médias are computed here and saved by update, which recomputes them again only if
        // settings changed.
        Disciplina disciplina = findWithDetails(id);
        disciplina.calcularMediaParcial();
        disciplina.calcularMediaFinal();
        update(disciplina); // update status
    }

    public void markTrancada(long myid) {
        Disciplina disciplina = findWithDetails(myid);
        disciplina.setStatus(TRANCADA);
        disciplina.setMediaParcial(0.0);
        disciplina.setMediaFinal(0.0);
        update(disciplina);
    }

    public void recalculateMediasByKey(long myid) {
        // Same steps as recalculateMedias, also resolved through the row-id lookup.
        Disciplina disciplina = findWithDetails(myid);
        disciplina.calcularMediaParcial();
        disciplina.calcularMediaFinal();
        update(disciplina); // update status
    }

    public boolean isReprovadoPorFalta(long myid) {
        // Loads the full disciplina, with notas and events, just to read its status.
        return findWithDetails(myid).getStatus() == REPROVADO_POR_FALTA;
    }

    public void recalculateAll() {
        // Loaded once, before the loop, so every disciplina is judged against the same thresholds.
        PrefUtils.loadGradeSettings(context);

        for (Disciplina disciplina : listActive()) {

            if (disciplina.getStatus() != TRANCADA &&
                    disciplina.getStatus() != REPROVADO_POR_FALTA) {
                // Disciplinas que tem a Prova Final, podem ser reprovadas apenas por média se
                // o aluno já tinha caminhado para a Final mas não obteve a média de aprovação,
                // sendo reprovado pelo sistema. Com a nota final, deve ser "aprovado por média"
                // ou "reprovado por média"
                if (disciplina.getStatus() == APENAS_MEDIA_APROVADO ||
                        disciplina.getStatus() == APENAS_MEDIA_REPROVADO) {
                    // Re-derives the final-exam status from the current threshold. Example: with
                    // finalExamPassingAverage 5, a mediaFinal of 4.9 becomes
                    // APENAS_MEDIA_REPROVADO and 5.0 becomes APENAS_MEDIA_APROVADO.
                    if (disciplina.getMediaFinal() < PrefUtils.finalExamPassingAverage) {
                        disciplina.setStatus(APENAS_MEDIA_REPROVADO);
                    } else {
                        disciplina.setStatus(APENAS_MEDIA_APROVADO);
                    }
                }

                Nota notaFinal = disciplina.getNotaFinal();
                if (notaFinal != null) {
                    // The current final-exam weight is set on the nota and saved before the médias
                    // are recomputed.
                    int peso = PrefUtils.loadFinalExamWeight(context);
                    notaFinal.setPeso(peso);
                    NotaDao.getInstance().updateNotaWithMedia(notaFinal);
                }

                disciplina.updateQtdeNotas();
                disciplina.calcularMediaParcial();
                disciplina.calcularMediaFinal();
                update(disciplina);
            }
        }
    }

    /**
     * Atualiza a média final de uma disciplina e define o status de aprovação ou reprovação
     * apenas por média conforme a média de aprovação da Prova Final.
     *
     * @param myid       O id da disciplina que será atualizada
     * @param mediaFinal O valor da Média Final
     */
    public void updateMediaFinal(long myid, double mediaFinal) {
        // A missing disciplina is ignored. finalExamPassingAverage is read as last loaded, with no
        // reload here.
        Disciplina d = findWithDetails(myid);
        if (d != null) {
            d.setMediaFinal(mediaFinal);
            if (mediaFinal < PrefUtils.finalExamPassingAverage)
                d.setStatus(APENAS_MEDIA_REPROVADO);
            else
                d.setStatus(APENAS_MEDIA_APROVADO);
            // Saves the given média as is; update recomputes médias only when the disciplina's
            // settings differ from the stored ones.
            this.update(d);
        }
    }

    public void markFaltandoNota(long myid) {
        Disciplina d = findWithDetails(myid);
        // A missing disciplina is ignored.
        if (d != null) {
            d.setStatus(FALTANDO_NOTA);
            d.calcularMediaParcial();
            d.calcularMediaFinal();
            this.update(d);
        }
    }

    /**
     * provaIndexes holds positions in getNotasNormais(), not nota ids. An index out of range throws
     * IndexOutOfBoundsException, and an empty list returns the disciplina unchanged.
     */
    public Disciplina removeNotas(Disciplina disciplina, List<Integer> provaIndexes) {
        // Null arguments throw at once, before any nota is deleted.
        if (disciplina == null || provaIndexes == null) {
            throw new IllegalArgumentException("Parâmetros não podem ser null");
        }

        if (provaIndexes.size() > 0) {
            NotaDao notaDao = NotaDao.getInstance();

            // The list is captured once before deleting, so each index keeps pointing at its
            // original position while earlier notas are removed.
            List<Nota> notas = disciplina.getNotasNormais();
            for (Integer indexProva : provaIndexes) {
                notaDao.deleteNota(notas.get(indexProva));
            }

            // atualiza a disciplina
            Disciplina updated = findWithDetails(disciplina.getId());
            // The disciplina is reloaded by row id after the deletes, and these five fields are
            // copied onto the caller's object so the reference it holds matches what was stored.
            disciplina.setMediaFinal(updated.getMediaFinal());
            disciplina.setQuantidadeNotasExistentes(updated.getQuantidadeNotasExistentes());
            disciplina.setMediaParcial(updated.getMediaParcial());
            disciplina.setStatus(updated.getStatus());
            disciplina.setNotas(updated.getNotas());
        }

        return disciplina;
    }

    /**
     * A disciplina without a final nota is returned unchanged; otherwise the nota is deleted and
     * the stored state is copied back as in removeNotas.
     */
    public Disciplina removeNotaFinal(Disciplina disciplina) {
        Nota notaFinal = disciplina.getNotaFinal();
        if (notaFinal != null) {
            NotaDao.getInstance().deleteNota(notaFinal);

            // atualiza a disciplina
            Disciplina updated = findWithDetails(disciplina.getId());
            disciplina.setMediaFinal(updated.getMediaFinal());
            disciplina.setQuantidadeNotasExistentes(updated.getQuantidadeNotasExistentes());
            disciplina.setMediaParcial(updated.getMediaParcial());
            disciplina.setStatus(updated.getStatus());
            disciplina.setNotas(updated.getNotas());
        }

        return disciplina;
    }

    /**
     * Returns one pair per semestre that has at least one counted disciplina, holding the
     * credit-weighted average accumulated up to and including that semestre.
     */
    public List<Pair<String, Double>> getMediasPorSemestre() {
        List<Pair<String, Double>> mediasPorPeriodo = new LinkedList<>();

        List<Semestre> semestres = SemestreDao.getInstance().listAll();
        // Reverses the list from SemestreDao.listAll in place; semestres are then processed in
        // that reversed order, so each later pair includes all earlier ones.
        Collections.reverse(semestres);
        // os totais acumulam de um semestre para o seguinte
        double coeficientePeriodo = 0;
        int totalCreditos = 0;
        for (Semestre semestre : semestres) {
            boolean hadCoefficientValue = false;
            for (Disciplina disciplina : findBySemestre(semestre.getMyid(), sortOrder)) {
                // Skips FALTANDO_NOTA, FINAL and TRANCADA, and REPROVADO_POR_FALTA unless
                // absenceCredit is set. Example: 8.0 over 4 credits gives 8.0; adding 6.0 over 4
                // credits next gives (32 + 24) / 8 = 7.0.
                if (!(disciplina.getStatus() == FALTANDO_NOTA ||
                        disciplina.getStatus() == FINAL ||
                        disciplina.getStatus() == Disciplina.Status.TRANCADA ||
                        (!PrefUtils.absenceCredit && disciplina.getStatus() == REPROVADO_POR_FALTA))) {
                    hadCoefficientValue = true;
                    coeficientePeriodo += disciplina.getMediaFinal() * disciplina.getCreditos();
                    totalCreditos += disciplina.getCreditos();
                }
            }

            if (hadCoefficientValue) {
                // A semestre whose counted disciplinas all have zero credits, with nothing
                // accumulated before it, reports 0.0 rather than dividing by zero.
                if (totalCreditos == 0) {
                    mediasPorPeriodo.add(new Pair<>(semestre.getDescricao(), 0.0));
                } else {
                    mediasPorPeriodo.add(new Pair<>(semestre.getDescricao(), coeficientePeriodo / totalCreditos));
                }
            }
        }

        return mediasPorPeriodo;
    }

    public CursorLoader loadBySemestre(long idSemestre) {
        String selection = "semestre=? AND fl_excluido=0";
        String[] selectionArgs = {String.valueOf(idSemestre)};

        // Returns a loader that runs the query itself, sorted by name and excluding soft-deleted
        // rows.
        return createLoaderSorted(selection, selectionArgs, "nome ASC");
    }

    public CursorLoader loadByNome(String query) {
        String selection = "nome like ? AND fl_excluido=0";
        // The query is wrapped in % signs, so any substring matches ("goritm" matches
        // "Algoritmos"); % or _ typed in the query keep their LIKE meaning.
        String[] selectionArgs = {"%" + query + "%"};

        return createLoaderSorted(selection, selectionArgs, "nome ASC");
    }

    public boolean hasPeso(long id_disciplina) {
        Disciplina disciplina = findWithDetailsByKey(id_disciplina);
        // Returns false when no disciplina has that myid.
        return disciplina != null && disciplina.hasPeso();
    }
}
