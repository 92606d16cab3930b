/*
 * Holds the fixed list of the six table names used in the provider package.
 */
package br.com.melrera.minhasnotas.provider;

public class EntityTables {

    protected static final String[] TABLES = {
            "disciplinas",
            "notas",
            "semestres",
            "events",
            "faltas",
            "horarios"
    };

}
