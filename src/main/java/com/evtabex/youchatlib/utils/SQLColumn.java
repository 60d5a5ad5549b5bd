/*
 * Describes one table column: position, field name, column name, key flag and an SQL type chosen
 * from the Java class.
 */
package com.evtabex.youchatlib.utils;

public class SQLColumn {

    public final int ordinal;
    public final String type;
    public final String name;
    public final String columnName;
    public final boolean primaryKey;

    public SQLColumn(int ordinal, Class<?> classType, String name, boolean primaryKey, String columnName) {
        this.ordinal = ordinal;
        // Long and Integer map to INTEGER, Boolean to BOOLEAN; any other class, such as String or
        // primitive int.class, becomes TEXT.
        if (classType.equals(Long.class) || classType.equals(Integer.class))
            type = "INTEGER";
        else if (classType.equals(Boolean.class))
            type = "BOOLEAN";
        else
            type = "TEXT";
        this.name = name;
        this.primaryKey = primaryKey;
        this.columnName = columnName;
    }
}
