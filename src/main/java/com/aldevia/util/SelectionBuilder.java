/*
 * Collects a table name, a WHERE clause with its positional arguments and column rewrites, then
 * runs them as one SQLiteDatabase query, update or delete. table() must be called before any of
 * the three run calls. Clauses and arguments build up in the same order, so placeholders line up
 * with arguments. Column rewrites apply to query only.
 */
package com.aldevia.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static com.aldevia.util.LogUtils.LOGV;
import static com.aldevia.util.LogUtils.makeLogTag;

/**
 * Builds the table, the WHERE clause and its arguments of one query, update or delete. Each
 * where() call is ANDed with the ones before; mapToTable qualifies a column with its table where a
 * join makes the plain name ambiguous.
 */
public class SelectionBuilder {
    private static final String TAG = makeLogTag(SelectionBuilder.class);

    /**
     * Stays null until table() is called, and assertTable makes query, update and delete throw
     * until then.
     */
    private String mTable = null;
    /**
     * Maps a requested column name to the text put in its place; a later map or mapToTable for the
     * same column replaces the earlier one.
     */
    private final Map<String, String> mProjectionMap = Maps.newHashMap();
    private final StringBuilder mSelection = new StringBuilder();
    /**
     * Holds the arguments in the order of the where calls, matching the '?' placeholders across
     * all the clauses.
     */
    private final ArrayList<String> mSelectionArgs = Lists.newArrayList();

    /** Adds a clause; null or empty selection adds nothing, and then no arguments are taken. */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                // Throws because these arguments would have no placeholder to fill.
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // The parentheses keep an OR from leaking past the AND: where("a=? OR b=?") then
        // where("c=?") gives "(a=? OR b=?) AND (c=?)" with three arguments.
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    public SelectionBuilder mapToTable(String column, String table) {
        mProjectionMap.put(column, table + "." + column);
        return this;
    }

    public SelectionBuilder map(String fromColumn, String toClause) {
        mProjectionMap.put(fromColumn, toClause + " AS " + fromColumn);
        return this;
    }

    public String getSelection() {
        return mSelection.toString();
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    private void assertTable() {
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    /**
     * Rewrites the caller's array in place, leaving unmapped names as they are; after map("n",
     * "COUNT(*)"), "n" becomes "COUNT(*) AS n".
     */
    private void mapColumns(String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            final String target = mProjectionMap.get(columns[i]);
            if (target != null) {
                columns[i] = target;
            }
        }
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return query(db, columns, null, null, orderBy, null);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having,
            String orderBy, String limit) {
        assertTable();
        if (columns != null) mapColumns(columns);
        LOGV(TAG, "query(columns=" + Arrays.toString(columns) + ") " + this);
        // An empty selection adds no WHERE clause, so every row of the table is matched. The same
        // holds for update and delete.
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), groupBy, having,
                orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        LOGV(TAG, "update() " + this);
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        assertTable();
        LOGV(TAG, "delete() " + this);
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    @Override
    public String toString() {
        return "SelectionBuilder[table=" + mTable + ", selection=" + getSelection()
                + ", selectionArgs=" + Arrays.toString(getSelectionArgs()) + "]";
    }
}
