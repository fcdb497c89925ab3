package com.evtaria.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.evtaria.util.Cipher;

/**
 * Builds reads and inserts for one Table. Values of encrypted columns are encrypted on the way in,
 * and CursorReader decrypts them on the way out.
 */
public final class Query {
    private SQLiteDatabase database;
    private Table table;
    private Cipher cipher;

    public Query(final SQLiteDatabase database, final Table table, final Cipher cipher) {
        this.table = table;
        this.database = database;
        this.cipher = cipher;
    }

    public final CursorReader query(
            final List<String> columns,
            final String selection,
            final List<String> filterColumnNames,
            final List<Object> filterValues,
            final String orderBy) throws Exception {
        // "0" means the query has no LIMIT clause.
        return queryWithLimit(columns, selection, filterColumnNames, filterValues, orderBy, "0");
    }

    /**
     * Returns a reader over the matching rows, and the caller must close it. limit must parse as
     * an integer or Integer.valueOf throws. Values of 0 or less query without LIMIT.
     */
    public final CursorReader queryWithLimit(
            final List<String> columns,
            final String selection,
            List<String> filterColumnNames,
            List<Object> filterValues,
            final String orderBy,
            final String limit) throws Exception {
        // If either list is null, both are replaced by empty lists, so a selection with ?
        // placeholders then gets no arguments.
        if (filterColumnNames == null || filterValues == null) {
            filterColumnNames = new LinkedList<String>();
            filterValues = new LinkedList<Object>();
        }

        if (filterColumnNames.size() != filterValues.size()) {
            throw new IllegalArgumentException("filterColumnNames must be equal sized than filterValues");
        }

        String[] sqlFilterValues = new String[filterColumnNames.size()];
        for (int i = 0; i < filterColumnNames.size(); i++) {
            String filterColumnName = filterColumnNames.get(i);
            Column column = table.getColumn(filterColumnName);
            // Stored values of encrypted columns are ciphertext, so the filter value goes through
            // the same encryption before comparison.
            if (column.isEncrypted()) {
                sqlFilterValues[i] = (String) column.encryptValue(filterValues.get(i), cipher);
            } else {
                sqlFilterValues[i] = filterValues.get(i).toString();
            }
        }

        Cursor cursor;
        if (Integer.valueOf(limit) > 0) {
            cursor = database.query(
                    table.getName(),
                    columns.toArray(new String[columns.size()]),
                    selection,
                    sqlFilterValues,
                    null,
                    null,
                    orderBy,
                    limit
            );
        } else {
            cursor = database.query(
                table.getName(),
                columns.toArray(new String[columns.size()]),
                selection,
                sqlFilterValues,
                null,
                null,
                orderBy
            );
        }
        return new CursorReader(table, columns, cursor, cipher);
    }

    /**
     * Binds every entry of params from one name list, so the column order in the SQL and the bind
     * indexes always line up. The caller must close the returned statement.
     */
    public final SQLiteStatement buildInsertStatement(final ContentValues params)
            throws Exception {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, Object> param : params.valueSet()) {
            names.add(param.getKey());
        }

        String sql = buildInsertSql(table.getName(), names);
        SQLiteStatement statement = database.compileStatement(sql);
        for (int i = 0; i < names.size(); i++) {
            String columnName = names.get(i);
            Column column = table.getColumn(columnName);
            // SQLite bind indexes start at 1.
            int index = i + 1;
            Object value = params.get(columnName);
            if (column.isEncrypted()) {
                value = column.encryptValue(value, cipher);
            }
            if (value == null) {
                statement.bindNull(index);
            } else {
                // Encrypted columns switch on their storage type here, so ciphertext is bound as
                // text or blob rather than by the declared type.
                switch (column.getSqlType()) {
                    case INTEGER:
                    case BIGINT:
                    case TINYINT:
                    case LONG:
                        statement.bindLong(index, (Long)value);
                        break;
                    case FLOAT:
                    case REAL:
                        statement.bindDouble(index, (Double)value);
                        break;
                    case VARCHAR:
                        statement.bindString(index, (String)value);
                        break;
                    case BLOB:
                        statement.bindBlob(index, (byte[])value);
                        break;
                    case CLOB:
                        // CLOB holds text; only an encrypted BLOB column keeps its ciphertext bytes.
                        if (column.getType() == Column.Type.BLOB) {
                            statement.bindBlob(index, (byte[])value);
                        } else {
                            statement.bindString(index, (String)value);
                        }
                        break;
                    default:
                        statement.bindString(index, value.toString());
                        break;
                }
            }
        }

        return statement;
    }

    /**
     * Example: table t with columns [event, time] gives "INSERT INTO t(event,time) VALUES (?,?);".
     */
    private static String buildInsertSql(
            final String tableName,
            final List<String> columns) {
        StringBuffer columnBase = new StringBuffer("");
        StringBuffer valuesBase = new StringBuffer("");
        for (int i = 0; i < columns.size(); i++) {
            columnBase.append(columns.get(i));
            valuesBase.append("?");
            if (i < columns.size() - 1) {
                columnBase.append(",");
                valuesBase.append(",");
            }
        }

        return "INSERT INTO " + tableName + "(" + columnBase + ") VALUES (" + valuesBase + ");";
    }
}
