/*
 * Base for the per-entity parsers, which turn entities into ContentValues for writing and cursor
 * rows back into entities.
 */
package br.com.melrera.minhasnotas.persistence.mapping;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.melrera.minhasnotas.persistence.entities.Entity;

import java.util.List;

public abstract class EntityParser<T extends Entity> {
    public abstract ContentValues toContentValues(T entity);

    /**
     * Converts each entity in list order. An empty list gives an empty array, and a null list
     * throws IllegalArgumentException.
     */
    public ContentValues[] toContentValuesArray(List<T> entities) {
        if (entities == null) throw new IllegalArgumentException("entities is null");

        ContentValues[] cvs = new ContentValues[entities.size()];

        for (int i = 0, len = entities.size(); i < len; i++) {
            cvs[i] = toContentValues(entities.get(i));
        }

        return cvs;
    }

    public abstract T fromCursor(Cursor cursor);
}
