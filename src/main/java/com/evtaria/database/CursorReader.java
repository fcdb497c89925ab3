package com.evtaria.database;

import android.database.Cursor;

import java.util.List;

import com.evtaria.util.Cipher;

/**
 * Reads cursor values by column name, decrypting encrypted columns. columns must be the same list
 * passed to the query, because its positions give the cursor indexes.
 */
public final class CursorReader {
    private Table table;
    private List<String> columns;
    private Cursor cursor;
    private final Cipher cipher;

    public CursorReader(
            final Table table,
            final List<String> columns,
            final Cursor cursor,
            final Cipher cipher) {
        this.table = table;
        this.columns = columns;
        this.cursor = cursor;
        this.cipher = cipher;
    }

    public final Object getValue(final String columnName) throws Exception {
        Column column = table.getColumn(columnName);
        // The name must be one of the requested columns; otherwise indexOf gives -1.
        int index = columns.indexOf(columnName);
        Object value;
        // The raw read follows the storage type, which for encrypted columns is VARCHAR or CLOB.
        switch (column.getSqlType()) {
            case TINYINT:
            case INTEGER:
                value = cursor.getInt(index);
                break;
            case BIGINT:
            case LONG:
                value = cursor.getLong(index);
                break;
            case FLOAT:
            case REAL:
                value = cursor.getDouble(index);
                break;
            case VARCHAR:
                value = cursor.getString(index);
                break;
            case BLOB:
                value = cursor.getBlob(index);
                break;
            case CLOB:
                // CLOB stores text; only an encrypted BLOB column keeps its ciphertext bytes here.
                value = column.getType() == Column.Type.BLOB ? cursor.getBlob(index) : cursor.getString(index);
                break;
            default:
                value = cursor.getString(index);
                break;
        }
        if (column.isEncrypted()) {
            // A stored null stays null instead of being decrypted.
            if (value == null) {
                return null;
            }
            // Decrypt according to the column's declared type
            switch (column.getType()) {
                case BLOB:
                    value = cipher.decryptBytes((byte[]) value);
                    break;
                case CLOB:
                case VARCHAR:
                    value = cipher.decryptString((String) value);
                    break;
                case TINYINT:
                case INTEGER:
                    value = cipher.decryptInt((String) value);
                    break;
                case BIGINT:
                case LONG:
                    value = cipher.decryptLong((String) value);
                    break;
                case FLOAT:
                case REAL:
                    value = cipher.decryptDouble((String) value);
                    break;
                default:
                    value = cipher.decryptString(value.toString());
                    break;
            }
        }
        return value;
    }

    /**
     * Returns false when the result is empty.
     */
    public final boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    public final boolean moveToNext() {
        return cursor.moveToNext();
    }

    public final boolean isClosed() {
        return cursor.isClosed();
    }

    public final void close() {
        cursor.close();
    }
}
