/*
 * Builds and runs CREATE TABLE IF NOT EXISTS and DROP TABLE IF EXISTS statements on a SQLite
 * database. quote wraps each table and column name in double quotes, so a name with spaces or
 * quotes stays one identifier.
 */
package com.belnemex.officialapp.timetable.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class DatabaseUtil {

    /**
     * Creates the table unless it exists; each entry is a column name and its SQL type.
     */
    public static void createTable(SQLiteDatabase db, String table,
            HashMap<String, String> columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(quote(table)).append(" (");
        boolean first = true;
        // Columns follow HashMap iteration order, not insertion order. An empty map produces a
        // statement with no columns, which SQLite rejects with an exception.
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (!first) {
                sql.append(", ");
            }
            // The type string is appended unquoted, so it may also carry constraints such as
            // PRIMARY KEY.
            sql.append(quote(column.getKey())).append(' ').append(column.getValue());
            first = false;
        }
        db.execSQL(sql.append(')').toString());
    }

    public static void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + quote(table));
    }

    private static String quote(String name) {
        // Embedded double quotes are doubled: a"b becomes "a""b".
        return '"' + name.replace("\"", "\"\"") + '"';
    }
}
