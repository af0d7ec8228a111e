package com.jaltatia.wearablecamera.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds one SQL statement for the provider: a table (or join), selections joined with AND and
 * their arguments, and columns mapped to a table where a join makes their names ambiguous.
 */
class QueryBuilder {

    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<String>();
    private final Map<String, String> projectionMap = new HashMap<String, String>();

    QueryBuilder table(String table) {
        this.table = table;
        return this;
    }

    /** Appends a selection; an empty one is skipped. */
    QueryBuilder where(String sel, String[] args) {
        if (TextUtils.isEmpty(sel)) {
            return this;
        }
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        selection.append('(').append(sel).append(')');
        if (args != null) {
            for (String arg : args) {
                selectionArgs.add(arg);
            }
        }
        return this;
    }

    /** Reads a requested column from the given table: "column" becomes "table.column AS column". */
    QueryBuilder mapColumn(String column, String fromTable) {
        projectionMap.put(column, fromTable + "." + column + " AS " + column);
        return this;
    }

    private String getSelection() {
        return selection.toString();
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }

    int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String orderBy, String limit) {
        if (columns != null) {
            columns = columns.clone();
            for (int i = 0; i < columns.length; i++) {
                String mapped = projectionMap.get(columns[i]);
                if (mapped != null) {
                    columns[i] = mapped;
                }
            }
        }
        return db.query(distinct, table, columns, getSelection(), getSelectionArgs(), null, null, orderBy, limit);
    }
}
