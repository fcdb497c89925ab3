package com.evtaria.database;

import com.evtaria.util.Cipher;

/**
 * Column of a Table. An encrypted column keeps its declared type for encrypting and decrypting,
 * but is stored as ciphertext.
 */
public final class Column {
    private String name;
    private Type type;
    private boolean encrypted;

    public enum Type {
        VARCHAR,
        INTEGER,
        LONG,
        TINYINT,
        BIGINT,
        BOOLEAN,
        FLOAT,
        REAL,
        CLOB,
        BLOB;

        /**
         * Returns a fresh array each call, so callers may change it.
         */
        public static Column.Type[] copyValues() {
            return Column.Type.values();
        }

        /**
         * Storage type of an encrypted value: CLOB for BLOB and CLOB, VARCHAR text for everything
         * else.
         */
        public final Type getStorageType() {
            switch (this) {
                case BLOB:
                case CLOB:
                    return CLOB;
                default:
                    return Type.VARCHAR;
            }
        }
    }

    public Column(final String name, final Type type, final boolean encrypted) {
        this.name = name;
        this.type = type;
        this.encrypted = encrypted;
    }

    public final String getName() {
        return name;
    }

    public final Type getType() {
        return type;
    }

    public final boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Unencrypted columns are stored under their declared type.
     */
    public final Type getSqlType() {
        return encrypted ? type.getStorageType() : type;
    }

    /**
     * null passes through, so the insert binds NULL. The value must be the boxed type matching the
     * declared type (Integer for INTEGER, Long for LONG), otherwise the cast throws
     * ClassCastException.
     */
    public final Object encryptValue(
            final Object value,
            final Cipher cipher) throws Exception {
        if (value == null) {
            return null;
        }
        switch (type) {
            case INTEGER:
            case TINYINT:
                return cipher.encryptInt((Integer)value);
            case LONG:
            case BIGINT:
                return cipher.encryptLong((Long)value);
            case FLOAT:
            case REAL:
                return cipher.encryptDouble((Double)value);
            case VARCHAR:
                return cipher.encryptString((String)value);
            case BLOB:
                return cipher.encryptBytes((byte[])value);
            case CLOB:
                return cipher.encryptString((String)value);
            default:
                return cipher.encryptString(value.toString());
        }
    }

}
