/*
 * Converts Disciplina entities to and from database rows, and to and from the JSON text carried by
 * QR codes. parseCursor reads columns by fixed position, so it depends on the query returning them
 * in the exact order it expects, while toValues writes by column name. toQrCode and toQrCodeList
 * write an "isList" flag that tells parseList whether to read one subject from the top level or an
 * array under "list". The includeGrades flag must match on both sides for grades to be carried
 * across. getInstance creates one shared instance on first use.
 */
package br.com.melrera.minhasnotas.persistence.mapping;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe de mapeamento e transformações de dados relacionados a {@link br.com.melrera.minhasnotas.persistence.entities.Disciplina}
 */
public class DisciplinaParser extends EntityParser {

    /**
     * Tag for the debug logs that print each generated QR-code JSON.
     */
    public static final String LOG_TAG = DisciplinaParser.class.getName();

    /**
     * Shared instance, created by the first getInstance call and reused afterwards.
     */
    private static DisciplinaParser instance;

    /**
     * Casts to Disciplina and delegates to toValues, so any other entity type throws
     * ClassCastException.
     */
    @Override
    public ContentValues toContentValues(Entity entity) {
        return toValues((Disciplina) entity);
    }

    @Override
    public Entity fromCursor(Cursor cursor) {
        return parseCursor(cursor);
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private DisciplinaParser() {

    }


    /**
     * Creates the instance on the first call; every later call returns the same object.
     */
    public static DisciplinaParser getInstance() {
        if (instance == null) {
            instance = new DisciplinaParser();
        }
        return instance;
    }

    /**
     * Reads the cursor's current row by position: 0 id, 1 nome, 2 creation date text, 3
     * qtdeProvas, 4 temPeso, 5 mediaParcial, 6 mediaFinal, 7 creditos, 8 semester id, 9 status
     * ordinal, 10 qtdeNotasExistentes, 11 detalhes, 12 qtdeFaltas, 13 timestamp, 14 fl_excluido,
     * 15 my_id, 16 ignorarNotaBaixa, 17 somaPesos. The cursor is not moved here, so the caller
     * must position it first.
     */
    public Disciplina parseCursor (Cursor cursor) {
        if(cursor == null) throw new IllegalArgumentException("values is null");

        // Data ilegível: usa a data atual
        Date data;
        try {
            // toValues wrote this text with the same default format, and any string the format
            // cannot parse yields the current time instead of failing the row.
            data = SimpleDateFormat.getInstance().parse(cursor.getString(2));
        } catch (ParseException e) {
            data = new Date();
        }

        Disciplina disciplina = new Disciplina();
        disciplina.setId(cursor.getLong(0));
        disciplina.setNome(cursor.getString(1));
        disciplina.setDataCriacao(data);
        disciplina.setQuantidadeProvas(cursor.getInt(3));
        // temPeso counts as true only for exactly 1, while the two flags below accept any non-zero
        // value.
        disciplina.setHasPeso(cursor.getInt(4) == 1);
        disciplina.setIgnorarNotaBaixa(cursor.getInt(16) != 0);
        disciplina.setSomaPesos(cursor.getInt(17));
        disciplina.setMediaParcial(cursor.getDouble(5));
        disciplina.setMediaFinal(cursor.getDouble(6));
        disciplina.setCreditos(cursor.getInt(7));
        disciplina.setId_semestre(cursor.getLong(8));
        // The stored number indexes Status.values(), so a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException. Reordering the enum constants changes what existing rows
        // mean.
        disciplina.setStatus(Disciplina.Status.values()[cursor.getInt(9)]);
        disciplina.setQuantidadeNotasExistentes(cursor.getInt(10));
        disciplina.setDetails(cursor.getString(11));
        disciplina.setQuantidadeFaltas(cursor.getInt(12));
        disciplina.setTimestamp(cursor.getLong(13));
        disciplina.setExcluido(cursor.getInt(14) != 0);
        disciplina.setMyid(cursor.getLong(15));
        return disciplina;
    }

    /**
     * Writes by column name, so order does not matter here as it does in parseCursor. A null
     * creation date is set to now on the passed entity itself, which changes the caller's object.
     */
    public ContentValues toValues (Disciplina disciplina) {
        if(disciplina == null) throw new IllegalArgumentException("disciplina is null");
        if(disciplina.getDataCriacao() == null) disciplina.setDataCriacao(new Date());

        ContentValues values =  new ContentValues();
        values.put("_id", disciplina.getId());
        values.put("nome", disciplina.getNome());
        // Stored as text in the default format so that parseCursor can read it back with the same
        // format.
        values.put("dataCriacao", SimpleDateFormat.getInstance().format(disciplina.getDataCriacao()));
        values.put("qtdeProvas", disciplina.getQuantidadeProvas());
        values.put("temPeso", disciplina.hasPeso());
        values.put("ignorarNotaBaixa", disciplina.isIgnorarNotaBaixa());
        values.put("somaPesos", disciplina.getSomaPesos());
        values.put("mediaParcial", disciplina.getMediaParcial());
        values.put("mediaFinal", disciplina.getMediaFinal());
        values.put("creditos", disciplina.getCreditos());
        values.put("semestre", disciplina.getId_semestre());
        // Stored as the ordinal, which parseCursor reads back by index.
        values.put("status", disciplina.getStatus().ordinal());
        values.put("qtdeNotasExistentes", disciplina.getQuantidadeNotasExistentes());
        values.put("detalhes", disciplina.getDetails());
        values.put("qtdeFaltas", disciplina.getQuantidadeFaltas());
        values.put("timestamp", disciplina.getTimestamp());
        values.put("fl_excluido", disciplina.isExcluido() ? 1 : 0);
        values.put("my_id", disciplina.getMyid());

        return values;
    }

    /**
     * Faz o parser de uma disciplina estruturada no formato JSON
     * @param json JSON contendo a(s) disciplina(s)
     * @return Lista de disciplinas já populadas, ou null se o JSON for null
     */
    public List<Disciplina> parseList(String json) throws ParserException {
        // Equivalent to parseList(json, false), so averages and status are not read.
        return parseList(json, false);
    }

    /**
     * Accepts {"isList":false, ...fields} for one subject or {"isList":true,"list":[...]} for
     * several, the shapes written by toQrCode and toQrCodeList. A null input returns null, and
     * malformed JSON or a missing required key becomes a ParserException. For example,
     * {"isList":true,"list":[]} gives an empty list.
     */
    public List<Disciplina> parseList(String json, boolean includeGrades) throws ParserException {
        if (json == null) return null;

        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing "isList" key throws here, so JSON without the flag is rejected rather than
            // read as a single subject.
            boolean isList = jsonObject.getBoolean("isList");
            List<Disciplina> disciplinas = new ArrayList<>();

            if (isList) {
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                int len = jsonArray.length();

                for (int i = 0; i < len; i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    disciplinas.add(fromJson(jsonObject, includeGrades));
                }
            } else {
                disciplinas.add(fromJson(jsonObject, includeGrades));
            }

            return disciplinas;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ParserException("Não foi possível ler a(s) Disciplina(s). Verifique se o QR-code é válido");
        }
    }

    /**
     * Faz o parser de uma disciplina para um QR-code no formato JSON
     * @param disciplina Disciplina a ser transformada
     * @return string no formato JSON
     */
    public String toQrCode (Disciplina disciplina) throws ParserException {
        return toQrCode(disciplina, false);
    }

    /**
     * Produces the single-subject shape that parseList reads: the toJson fields plus "isList":
     * false.
     */
    public String toQrCode (Disciplina disciplina, boolean includeGrades) throws ParserException {
        try {
            JSONObject jsonObject = toJson(disciplina, includeGrades);
            jsonObject.put("isList", false);
            Log.d(LOG_TAG, jsonObject.toString());
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ParserException("Não foi possível gerar o QR-code");
        }
    }

    /**
     * Faz o parser de uma lista de disciplinas para um QR-code, ou seja, gera uma string no formato JSON
     * @param disciplinas Lista de disciplinas
     * @return string no formato JSON
     */
    public String toQrCodeList (List<Disciplina> disciplinas, boolean includeGrades) throws ParserException {
        // Puts each subject's toJson output, in list order, into a "list" array flagged "isList":
        // true. An empty list gives {"isList":true,"list":[]}.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isList", true);

            JSONArray jsonArray = new JSONArray();
            for(Disciplina disciplina : disciplinas) {
                jsonArray.put(toJson(disciplina, includeGrades));
            }

            jsonObject.put("list", jsonArray);

            Log.d(LOG_TAG, jsonObject.toString());
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ParserException("Não foi possível gerar o QR-code");
        }
    }

    /**
     * Exports only the transferable fields: id, dates, timestamp, my_id and the deletion flag are
     * left out. "semestre" holds getSemestre() rather than the semester id used in the database
     * row.
     */
    private JSONObject toJson (Disciplina disciplina, boolean includeGrades) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("nome", disciplina.getNome());
        jsonObject.put("detalhes", disciplina.getDetails());
        jsonObject.put("qtdeProvas", disciplina.getQuantidadeProvas());
        jsonObject.put("temPeso", disciplina.hasPeso());
        jsonObject.put("ignorarNotaBaixa", disciplina.isIgnorarNotaBaixa());
        jsonObject.put("somaPesos", disciplina.getSomaPesos());
        jsonObject.put("creditos", disciplina.getCreditos());
        jsonObject.put("semestre", disciplina.getSemestre());
        jsonObject.put("qtdeFaltas", disciplina.getQuantidadeFaltas());

        // Grades are written only on request, and fromJson called with the same flag then requires
        // all three keys.
        if (includeGrades) {
            jsonObject.put("mediaFinal", disciplina.getMediaFinal());
            jsonObject.put("mediaParcial", disciplina.getMediaParcial());
            jsonObject.put("status", disciplina.getStatus().ordinal());
        }

        return jsonObject;
    }

    /**
     * Builds a new Disciplina from the keys that toJson writes, and fields absent from the JSON
     * keep the entity's own defaults. Every key except "detalhes" is required, and optString gives
     * an empty string when "detalhes" is missing.
     */
    private Disciplina fromJson (JSONObject jsonObject, boolean includeGrades) throws JSONException {
        Disciplina disciplina = new Disciplina();

        disciplina.setNome(jsonObject.getString("nome"));
        disciplina.setDetails(jsonObject.optString("detalhes"));
        disciplina.setQuantidadeProvas(jsonObject.getInt("qtdeProvas"));
        disciplina.setHasPeso(jsonObject.getBoolean("temPeso"));
        disciplina.setIgnorarNotaBaixa(jsonObject.getBoolean("ignorarNotaBaixa"));
        disciplina.setSomaPesos(jsonObject.getInt("somaPesos"));
        disciplina.setCreditos(jsonObject.getInt("creditos"));
        disciplina.setSemestre(jsonObject.getString("semestre"));
        disciplina.setQuantidadeFaltas(jsonObject.getInt("qtdeFaltas"));

        if (includeGrades) {
            disciplina.setMediaFinal(jsonObject.getDouble("mediaFinal"));
            disciplina.setMediaParcial(jsonObject.getDouble("mediaParcial"));
            // As in parseCursor, the number indexes Status.values(), so an out-of-range value
            // throws ArrayIndexOutOfBoundsException rather than JSONException.
            disciplina.setStatus(Disciplina.Status.values()[jsonObject.getInt("status")]);
        }

        return disciplina;
    }

}
