/*
 * Serves six SQLite tables (disciplinas, notas, semestres, events, faltas, horarios) through the
 * Android ContentProvider interface. Each incoming URI goes through the static uriMatcher, which
 * yields a code for the table and its shape: whole table, one row by numeric _id, or the literal
 * MAX path. query, getType, insert, update and delete each switch on that code and run the
 * matching SQLiteDatabase call, opened through the shared dbHelper. Every write then calls
 * notifyChange so cursors registered by query refresh. DatabaseHelper builds the version 7 schema
 * on a fresh install and brings older files forward through a fall-through switch.
 */
package br.com.melrera.minhasnotas.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MinhasNotasProvider extends ContentProvider {

    /**
     * Match codes that uriMatcher returns; each table has a whole-table code and an _ID code for
     * one row addressed by a numeric last path segment.
     */
    private static final int DISCIPLINAS = 1;
    private static final int DISCIPLINAS_ID = 2;
    private static final int NOTAS = 3;
    private static final int NOTAS_ID = 4;
    private static final int SEMESTRES = 5;
    private static final int SEMESTRES_ID = 6;
    private static final int EVENTS = 7;
    private static final int EVENTS_ID = 8;

    private static final int FALTAS = 9;
    private static final int FALTAS_ID = 10;
    private static final int HORARIOS = 11;
    private static final int HORARIOS_ID = 12;

    /**
     * MAX codes match the literal segment MAX, which never collides with the numeric wildcard "#";
     * query treats each one like its whole-table code, while getType, insert, update and delete
     * have no case for them and reach their default branch, which throws IllegalArgumentException.
     */
    private static final int DISCIPLINAS_MAX = 13;
    private static final int NOTAS_MAX = 14;
    private static final int SEMESTRES_MAX = 15;
    private static final int EVENTS_MAX = 16;
    private static final int FALTAS_MAX = 17;
    private static final int HORARIOS_MAX = 18;

    /**
     * Built with NO_MATCH as the root code, so any URI not registered below yields -1 and lands in
     * the default branch of every switch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Maps the column names callers see to the SQL expressions used in the events/disciplinas
     * join. Both tables have _id, timestamp, fl_excluido and my_id, so those names are qualified
     * with "events." to avoid ambiguous columns, and disciplinas.nome is exposed under the alias
     * disciplina.
     */
    private static final Map<String, String> projectionMap;

    static {
        // All patterns share one authority; a URI with a different authority or an unregistered
        // path matches nothing and is rejected.
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "disciplina", DISCIPLINAS);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "disciplina/#", DISCIPLINAS_ID);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "disciplina/MAX", DISCIPLINAS_MAX);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "nota", NOTAS);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "nota/#", NOTAS_ID);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "nota/MAX", NOTAS_MAX);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "semestre", SEMESTRES);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "semestre/#", SEMESTRES_ID);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "semestre/MAX", SEMESTRES_MAX);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "event", EVENTS);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "event/#", EVENTS_ID);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "event/MAX", EVENTS_MAX);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "falta", FALTAS);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "falta/#", FALTAS_ID);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "falta/MAX", FALTAS_MAX);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "horario", HORARIOS);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "horario/#", HORARIOS_ID);
        uriMatcher.addURI("br.com.example.minhasnotas.provider", "horario/MAX", HORARIOS_MAX);

        projectionMap = new HashMap<>();
        // Only these keys can appear in the events cursors, because the query passes a null
        // projection and SQLiteQueryBuilder then selects every value in this map.
        projectionMap.put("_id", "events._id");
        projectionMap.put("name", "name");
        projectionMap.put("description", "description");
        projectionMap.put("start", "start");
        projectionMap.put("end", "end");
        projectionMap.put("color", "color");
        projectionMap.put("fk_disciplina", "fk_disciplina");
        projectionMap.put("reminder", "reminder");
        projectionMap.put("disciplina", "disciplinas.nome AS disciplina");
        projectionMap.put("timestamp", "events.timestamp");
        projectionMap.put("fl_excluido", "events.fl_excluido");
        projectionMap.put("my_id", "events.my_id");
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Building the helper does not open the file; SQLiteOpenHelper creates or upgrades the
        // database on the first readDatabase or writeDatabase call. Returning true reports that
        // the provider loaded.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every matched case assigns c and the default branch throws, so the code after the switch
        // always has a cursor from one of the branches.
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        long id;

        switch (uriMatcher.match(uri)) {
            case DISCIPLINAS:
                c = readDatabase().query("disciplinas", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DISCIPLINAS_MAX:
                // Same table and arguments as the whole-table case; the MAX path adds no filter or
                // aggregate of its own.
                c = readDatabase().query("disciplinas", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DISCIPLINAS_ID:
                id = ContentUris.parseId(uri);
                // The id from the URI is ANDed in front of the caller's filter. Example:
                // disciplina/5 with selection "nome=?" becomes "_id=5 AND (nome=?)"; the
                // parentheses stop an OR inside the caller's text from widening the match past row
                // 5. With an empty selection only "_id=5" is used.
                c = readDatabase().query("disciplinas", projection, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs, null, null, sortOrder);
                break;
            case NOTAS:
                c = readDatabase().query("notas", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case NOTAS_MAX:
                c = readDatabase().query("notas", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case NOTAS_ID:
                id = ContentUris.parseId(uri);
                c = readDatabase().query("notas", projection, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs, null, null, sortOrder);
                break;
            case SEMESTRES:
                c = readDatabase().query("semestres", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SEMESTRES_MAX:
                c = readDatabase().query("semestres", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SEMESTRES_ID:
                id = ContentUris.parseId(uri);
                c = readDatabase().query("semestres", projection, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs, null, null, sortOrder);
                break;
            case EVENTS:
                // The event list joins each event to its discipline by matching fk_disciplina
                // against disciplinas.my_id, not _id. The LEFT OUTER join keeps events with no
                // matching discipline, and their disciplina column is NULL.
                qb.setTables("events LEFT OUTER JOIN disciplinas ON fk_disciplina = disciplinas.my_id");
                qb.setProjectionMap(projectionMap);
                // The caller's projection is not passed; a null projection with a projection map
                // returns every column listed in projectionMap, while selection, selectionArgs and
                // sortOrder still apply.
                c = qb.query(readDatabase(), null, selection, selectionArgs, null, null, sortOrder);
                break;
            case EVENTS_MAX:
                // Unlike EVENTS, this reads the events table alone, without the join, and honours
                // the caller's projection.
                c = readDatabase().query("events", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case EVENTS_ID:
                id = ContentUris.parseId(uri);
                qb.setTables("events LEFT OUTER JOIN disciplinas ON fk_disciplina = disciplinas.my_id");

                qb.setProjectionMap(projectionMap);
                // The row filter is qualified as events._id because disciplinas also has an _id
                // column. This branch passes neither selection nor selectionArgs, so any filter
                // the caller gives is not applied.
                qb.appendWhere("events._id=" + id);

                c = qb.query(
                        readDatabase(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        sortOrder);

                break;
            case FALTAS:
                c = readDatabase().query("faltas", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FALTAS_MAX:
                c = readDatabase().query("faltas", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FALTAS_ID:
                id = ContentUris.parseId(uri);
                c = readDatabase().query("faltas", projection, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs, null, null, sortOrder);
                break;
            case HORARIOS:
                c = readDatabase().query("horarios", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case HORARIOS_MAX:
                c = readDatabase().query("horarios", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case HORARIOS_ID:
                id = ContentUris.parseId(uri);
                c = readDatabase().query("horarios", projection, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("URI desconhecida: " + uri);
        }

        // Registers the cursor against the requested URI, so a later notifyChange from insert,
        // update or delete on that URI lets observers of the cursor reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Whole-table codes return a cursor.dir MIME type and _ID codes return cursor.item. MAX
        // codes have no case and fall to the default, which throws.
        switch (uriMatcher.match(uri)) {
            case DISCIPLINAS:
                return "vnd.android.cursor.dir/vnd.minhasnotas.disciplina";
            case DISCIPLINAS_ID:
                return "vnd.android.cursor.item/vnd.minhasnotas.disciplina";
            case NOTAS:
                return "vnd.android.cursor.dir/vnd.minhasnotas.nota";
            case NOTAS_ID:
                return "vnd.android.cursor.item/vnd.minhasnotas.nota";
            case SEMESTRES:
                return "vnd.android.cursor.dir/vnd.minhasnotas.semestre";
            case SEMESTRES_ID:
                return "vnd.android.cursor.item/vnd.minhasnotas.semestre";
            case EVENTS:
                return "vnd.android.cursor.dir/vnd.minhasnotas.event";
            case EVENTS_ID:
                return "vnd.android.cursor.item/vnd.minhasnotas.event";
            case FALTAS:
                return "vnd.android.cursor.dir/vnd.minhasnotas.falta";
            case FALTAS_ID:
                return "vnd.android.cursor.item/vnd.minhasnotas.falta";
            case HORARIOS:
                return "vnd.android.cursor.dir/vnd.minhasnotas.horario";
            case HORARIOS_ID:
                return "vnd.android.cursor.item/vnd.minhasnotas.horario";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        long id;
        Uri contentUri;

        switch (uriMatcher.match(uri)) {
            case DISCIPLINAS:
                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; the
                // check after the switch acts on that value.
                id = writeDatabase().insert("disciplinas", "disciplina", values);
                contentUri = ProviderContract.DisciplinaContract.CONTENT_URI;
                break;
            case NOTAS:
                id = writeDatabase().insert("notas", "nota", values);
                contentUri = ProviderContract.NotaContract.CONTENT_URI;
                // A new nota also signals the disciplina URI, so screens showing discipline data
                // reload along with the new nota.
                getContext().getContentResolver().notifyChange(ProviderContract.DisciplinaContract.CONTENT_URI, null);
                break;
            // Item URIs are refused for inserts because the row id is assigned by the table's
            // AUTOINCREMENT _id.
            case NOTAS_ID:
                throw new RuntimeException("Não pode especificar uma ID na inserção");
            case SEMESTRES:
                id = writeDatabase().insert("semestres", "semestre", values);
                contentUri = ProviderContract.SemestreContract.CONTENT_URI;
                break;
            case FALTAS:
                id = writeDatabase().insert("faltas", "falta", values);
                contentUri = ProviderContract.FaltaContract.CONTENT_URI;
                break;
            case HORARIOS:
                id = writeDatabase().insert("horarios", "horario", values);
                contentUri = ProviderContract.HorarioContract.CONTENT_URI;
                break;
            case EVENTS:
                id = writeDatabase().insert("events", "event", values);
                contentUri = ProviderContract.EventContract.CONTENT_URI;
                break;
            case HORARIOS_ID:
            case FALTAS_ID:
            case DISCIPLINAS_ID:
            case SEMESTRES_ID:
            case EVENTS_ID:
                throw new RuntimeException("Não pode especificar uma ID na inserção");

            default:
                throw new IllegalArgumentException("Não foi possível reconhecer a URI " + uri);
        }

        // A positive id means the row exists. The returned URI is the contract's CONTENT_URI with
        // the id appended, for example id 12 gives CONTENT_URI/12, and observers of that row URI
        // are notified. Any id of 0 or less, including the -1 failure value, throws SQLException
        // instead of returning a URI.
        if (id > 0) {
            Uri resultUri = ContentUris.withAppendedId(contentUri, id);
            getContext().getContentResolver().notifyChange(resultUri, null);
            return resultUri;
        } else {
            throw new SQLException("Falha ao inserir dados na uri " + uri);
        }
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int deleteCount;
        long id;

        // The writable database is opened before the URI is matched, so even an unknown URI opens
        // or upgrades the file before the default branch throws.
        SQLiteDatabase db = writeDatabase();

        switch (uriMatcher.match(uri)) {
            case DISCIPLINAS:
                // A null or empty selection passed straight through removes every row in the
                // table, and the count returned is the number of rows removed.
                deleteCount = db.delete("disciplinas", selection, selectionArgs);
                break;
            case DISCIPLINAS_ID:
                id = ContentUris.parseId(uri);
                // Same id-plus-selection filter as in query: disciplina/5 with selection "x=?"
                // deletes only rows satisfying "_id=5 AND (x=?)".
                deleteCount = db.delete("disciplinas", "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            case NOTAS:
                deleteCount = db.delete("notas", selection, selectionArgs);
                break;
            case NOTAS_ID:
                id = ContentUris.parseId(uri);
                deleteCount = db.delete("notas", "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            case SEMESTRES:
                deleteCount = db.delete("semestres", selection, selectionArgs);
                break;
            case SEMESTRES_ID:
                id = ContentUris.parseId(uri);
                deleteCount = db.delete("semestres", "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            case FALTAS:
                deleteCount = db.delete("faltas", selection, selectionArgs);
                break;
            case FALTAS_ID:
                id = ContentUris.parseId(uri);
                deleteCount = db.delete("faltas", "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            case HORARIOS:
                deleteCount = db.delete("horarios", selection, selectionArgs);
                break;
            case HORARIOS_ID:
                id = ContentUris.parseId(uri);
                deleteCount = db.delete("horarios", "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            case EVENTS:
                deleteCount = db.delete("events", selection, selectionArgs);
                break;
            case EVENTS_ID:
                id = ContentUris.parseId(uri);
                deleteCount = db.delete("events", "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("URI desconhecida " + uri);
        }

        // The change is signalled on the URI exactly as given, even when deleteCount is 0; cursors
        // registered on that URI in query are told to reload.
        getContext().getContentResolver().notifyChange(uri, null);
        return deleteCount;

    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updateCount;
        long id;
        SQLiteDatabase db = writeDatabase();

        switch (uriMatcher.match(uri)) {
            case DISCIPLINAS:
                // Returns the number of rows changed; the values are applied to every row the
                // selection matches, or to all rows when the selection is null.
                updateCount = db.update("disciplinas", values, selection, selectionArgs);
                break;
            case DISCIPLINAS_ID:
                id = ContentUris.parseId(uri);
                // The id from the URI always narrows the update to that row before the caller's
                // own selection is applied.
                updateCount = db.update("disciplinas", values, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            case NOTAS:
                updateCount = db.update("notas", values, selection, selectionArgs);
                break;
            case NOTAS_ID:
                id = ContentUris.parseId(uri);
                updateCount = db.update("notas", values, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            case SEMESTRES:
                updateCount = db.update("semestres", values, selection, selectionArgs);
                break;
            case SEMESTRES_ID:
                id = ContentUris.parseId(uri);
                updateCount = db.update("semestres", values, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            case FALTAS:
                updateCount = db.update("faltas", values, selection, selectionArgs);
                break;
            case FALTAS_ID:
                id = ContentUris.parseId(uri);
                updateCount = db.update("faltas", values, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            case HORARIOS:
                updateCount = db.update("horarios", values, selection, selectionArgs);
                break;
            case HORARIOS_ID:
                id = ContentUris.parseId(uri);
                updateCount = db.update("horarios", values, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            case EVENTS:
                updateCount = db.update("events", values, selection, selectionArgs);
                break;
            case EVENTS_ID:
                id = ContentUris.parseId(uri);
                updateCount = db.update("events", values, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("URI desconhecida " + uri);
        }

        // As in delete, observers of the given URI are notified whether or not any row was
        // updated.
        getContext().getContentResolver().notifyChange(uri, null);
        return updateCount;
    }

    /**
     * Both accessors go through the one dbHelper, so the first call on either opens the file and
     * runs onCreate or onUpgrade as needed.
     */
    private SQLiteDatabase readDatabase() {
        return dbHelper.getReadableDatabase();
    }

    private SQLiteDatabase writeDatabase() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Owns the database file and its schema. Raising the version passed to super makes
     * SQLiteOpenHelper call onUpgrade with the old number on the next open.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // File name minhas_notas.db at schema version 7; the null factory means the default
            // cursor implementation is used.
            super(context, "minhas_notas.db",
                    null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install builds the version 7 layout in one pass, already holding the columns
            // the upgrade cases add, such as notas.event, notas.valor_max, disciplinas.somaPesos
            // and the timestamp, fl_excluido and my_id columns. Defaults such as valor_max 10 and
            // somaPesos 100 fill any column an insert leaves out.
            db.execSQL("" +
                    "CREATE TABLE notas (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "titulo TEXT," +
                    "data TEXT," +
                    "tipo INTEGER," +
                    "valor REAL," +
                    "peso INTEGER," +
                    "disciplina INTEGER," +
                    "event INTEGER," +
                    "timestamp INTEGER DEFAULT 0," +
                    "fl_excluido BOOLEAN DEFAULT 0," +
                    "my_id INTEGER," +
                    "valor_max REAL DEFAULT 10);" +
                    "");

            // my_id is the value events.fk_disciplina is joined against in query, so event rows
            // link to disciplines through this column rather than _id.
            db.execSQL("" +
                    "CREATE TABLE disciplinas (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "nome TEXT," +
                    "dataCriacao TEXT," +
                    "qtdeProvas INTEGER," +
                    "temPeso INTEGER," +
                    "ignorarNotaBaixa BOOLEAN DEFAULT 0," +
                    "somaPesos INTEGER DEFAULT 100," +
                    "mediaParcial REAL," +
                    "mediaFinal REAL," +
                    "creditos INTEGER," +
                    "semestre INTEGER," +
                    "status INTEGER," +
                    "qtdeNotasExistentes INTEGER," +
                    "detalhes TEXT," +
                    "qtdeFaltas INTEGER," +
                    "timestamp INTEGER DEFAULT 0," +
                    "fl_excluido BOOLEAN DEFAULT 0," +
                    "my_id INTEGER" +
                    ");" +
                    "");

            db.execSQL("" +
                    "CREATE TABLE semestres (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "descricao TEXT," +
                    "timestamp INTEGER DEFAULT 0," +
                    "fl_excluido BOOLEAN DEFAULT 0," +
                    "my_id INTEGER" +
                    ");" +
                    "");

            // fk_disciplina here holds a disciplinas.my_id value, as the join in query expects.
            db.execSQL("" +
                    "CREATE TABLE IF NOT EXISTS events (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT," +
                    "description TEXT," +
                    "start INTEGER," +
                    "end INTEGER," +
                    "color INTEGER," +
                    "fk_disciplina INTEGER," +
                    "reminder INTEGER," +
                    "timestamp INTEGER DEFAULT 0," +
                    "fl_excluido BOOLEAN DEFAULT 0," +
                    "my_id INTEGER" +
                    ");" +
                    "");

            db.execSQL("" +
                    "CREATE TABLE IF NOT EXISTS faltas (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "description TEXT," +
                    "dt_falta INTEGER," +
                    "fk_disciplina INTEGER," +
                    "timestamp INTEGER DEFAULT 0," +
                    "fl_excluido BOOLEAN DEFAULT 0," +
                    "my_id INTEGER" +
                    ");" +
                    "");

            db.execSQL("" +
                    "CREATE TABLE IF NOT EXISTS horarios (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "start TEXT," +
                    "end TEXT," +
                    "day INTEGER," +
                    "description TEXT," +
                    "sigla TEXT," +
                    "sala TEXT," +
                    "semestre TEXT," +
                    "color INTEGER," +
                    "fk_disciplina INTEGER," +
                    "timestamp INTEGER DEFAULT 0," +
                    "fl_excluido BOOLEAN DEFAULT 0," +
                    "my_id INTEGER" +
                    ");" +
                    "");

            Log.d("MinhasNotasProvider", "database created");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Logs the version jump before any schema change runs.
            Log.w("MinhasNotasProvider", "Atualizando database da versão "
                    + oldVersion + " para a " + newVersion);
            // The cases have no break, so execution starts at the case equal to oldVersion and
            // falls through every later one in order. Example: oldVersion 4 runs cases 4, 5 and 6;
            // oldVersion 6 runs only case 6. An oldVersion outside 1 to 6 matches no case and the
            // schema is left unchanged.
            switch (oldVersion) {
                // Version 1 files gain notas.event and disciplinas.detalhes, then continue into
                // the later steps.
                case 1:
                    //Adição do campo EVENT
                    db.execSQL("ALTER TABLE notas ADD COLUMN event INTEGER;");
                    db.execSQL("ALTER TABLE disciplinas ADD COLUMN detalhes TEXT;");
                // Version 2 files gain disciplinas.qtdeFaltas plus the events and faltas tables.
                // Both tables are created with timestamp, fl_excluido and my_id already present,
                // which the loops in cases 4 and 5 rely on.
                case 2:
                    db.execSQL("ALTER TABLE disciplinas ADD COLUMN qtdeFaltas INTEGER;");
                    db.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,description TEXT,start INTEGER,end INTEGER,color INTEGER,fk_disciplina INTEGER,reminder INTEGER,timestamp INTEGER DEFAULT 0,fl_excluido BOOLEAN DEFAULT 0,my_id INTEGER);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS faltas (_id INTEGER PRIMARY KEY AUTOINCREMENT,description TEXT,dt_falta INTEGER,fk_disciplina INTEGER,timestamp INTEGER DEFAULT 0,fl_excluido BOOLEAN DEFAULT 0,my_id INTEGER);");
                    // Sets the new qtdeFaltas column to 7 on every existing discipline, so
                    // upgraded rows hold a value instead of NULL.
                    db.execSQL("UPDATE disciplinas SET qtdeFaltas=7;");
                case 3:
                    // horarios is also created with timestamp, fl_excluido and my_id already
                    // present, which is why the loops below skip it when oldVersion is 3.
                    db.execSQL("CREATE TABLE IF NOT EXISTS horarios (_id INTEGER PRIMARY KEY AUTOINCREMENT,start TEXT,end TEXT,day INTEGER,description TEXT,sigla TEXT,sala TEXT,semestre TEXT,color INTEGER,fk_disciplina INTEGER,timestamp INTEGER DEFAULT 0,fl_excluido BOOLEAN DEFAULT 0,my_id INTEGER);");
                case 4:
                    // Adds timestamp and fl_excluido to each name in EntityTables.TABLES except
                    // tables that an earlier case in this same run created with those columns,
                    // since SQLite fails on adding a column that already exists. Trace: oldVersion
                    // 1 or 2 skips events, faltas and horarios, which cases 2 and 3 just created;
                    // oldVersion 3 skips only horarios; oldVersion 4 alters every table.
                    for (String table : EntityTables.TABLES) {
                        if (
                                (
                                        (oldVersion >= 3) ||
                                                (!table.equals("events") && !table.equals("faltas") && !table.equals("horarios"))
                                )
                                        &&
                                        !(oldVersion == 3 && table.equals("horarios"))
                                ) {

                            // The "#" in the statement is a placeholder replaced by the table
                            // name, since table names cannot be bound as SQL parameters.
                            db.execSQL("ALTER TABLE # ADD COLUMN timestamp INTEGER DEFAULT 0;".replace("#", table));
                            db.execSQL("ALTER TABLE # ADD COLUMN fl_excluido BOOLEAN DEFAULT 0;".replace("#", table));
                        }
                    }
                case 5:
                    // Same skip rule as the loop above, for the same reason: tables just created
                    // by case 2 or 3 already have my_id.
                    for (String table : EntityTables.TABLES) {
                        if (
                                (
                                        (oldVersion >= 3) ||
                                                (!table.equals("events") && !table.equals("faltas") && !table.equals("horarios"))
                                )
                                        &&
                                        !(oldVersion == 3 && table.equals("horarios"))
                                ) {

                            db.execSQL("ALTER TABLE # ADD COLUMN my_id INTEGER;".replace("#", table));
                            // Copies each row's _id into the new my_id, so existing disciplines
                            // keep matching the fk_disciplina values that the events join in query
                            // compares against disciplinas.my_id.
                            db.execSQL("UPDATE # SET my_id=_id;".replace("#", table));
                        }
                    }
                case 6:
                    // Adding a column with a DEFAULT fills existing rows with that default, so
                    // upgraded notas get valor_max 10 and disciplinas get ignorarNotaBaixa 0 and
                    // somaPesos 100, the same defaults onCreate declares.
                    db.execSQL("ALTER TABLE notas ADD COLUMN " +
                            "valor_max REAL DEFAULT 10;");
                    db.execSQL("ALTER TABLE disciplinas ADD COLUMN " +
                            "ignorarNotaBaixa BOOLEAN DEFAULT 0;");
                    db.execSQL("ALTER TABLE disciplinas ADD COLUMN " +
                            "somaPesos INTEGER DEFAULT 100;");
            }
        }
    }
}
