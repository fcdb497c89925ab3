package com.evtaria.database;

import java.util.HashMap;
import java.util.Map;

/**
 * A table's name and its columns, looked up by name.
 */
public final class Table {
    private final String name;
    private final Map<String, Column> columns = new HashMap<String, Column>();

    public Table(final String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final void addColumn(final Column column) {
        columns.put(column.getName(), column);
    }

    public final Column getColumn(final String name) {
        return columns.get(name);
    }
}
