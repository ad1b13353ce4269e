/*
 * Integers stored in SQLite INTEGER columns to mean false and true.
 */
package com.evvania.screenoverlays.db.model;

public class DBConsts {
    public static final int DB_FALSE_VALUE = 0;
    public static final int DB_TRUE_VALUE = 1;
}
