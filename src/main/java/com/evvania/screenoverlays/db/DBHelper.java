/*
 * Opens the SQLite database main.sqlite and keeps its schema current. The constructor builds an
 * SQLiteOpenHelper subclass and asks it for a writable database. That creates the tables on first
 * run, or upgrades them step by step when the stored version is older than DB_VERSION. The
 * resulting handle is exposed through getDB for the service classes, and foreign keys are switched
 * on before any create or upgrade runs.
 */
package com.evvania.screenoverlays.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvania.screenoverlays.db.model.EllipsesDBEntry;
import com.evvania.screenoverlays.db.model.LayersDBEntry;
import com.evvania.screenoverlays.db.model.OverlaysDBEntry;
import com.evvania.screenoverlays.db.model.RectanglesDBEntry;

public class DBHelper {
    /**
     * Must equal the highest revision handled in onUpgrade; a version with no matching case runs
     * no upgrade step.
     */
    private static final int DB_VERSION = 3;
    private static final String DB_NAME = "main.sqlite";

    protected Context context;
    protected SQLiteDatabase db;

    public DBHelper(Context context) {
        this.context = context;
        OpenHelper dbHelper = new OpenHelper(this.context, DB_NAME);

        // getWritableDatabase runs onConfigure and then onCreate or onUpgrade as needed before
        // returning.
        this.db = dbHelper.getWritableDatabase();
    }

    public SQLiteDatabase getDB() {
        return this.db;
    }

    private class OpenHelper extends SQLiteOpenHelper {
        private void execStatementsArray(SQLiteDatabase db, String[] statements) {
            if (statements != null)
                for (String currStatement : statements)
                    db.execSQL(currStatement);
        }

        public OpenHelper(Context context, String dbFilename) {
            super(context, dbFilename, null, DB_VERSION);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            // Without this, ON DELETE CASCADE clauses such as the one on LAYERS.OVERLAY would not
            // remove child rows.
            db.setForeignKeyConstraintsEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // OVERLAYS is created before LAYERS, whose foreign key references it.
            this.execStatementsArray(db, OverlaysDBEntry.TABLE_CREATION_STATEMENTS);
            this.execStatementsArray(db, LayersDBEntry.TABLE_CREATION_STATEMENTS);
            this.execStatementsArray(db, RectanglesDBEntry.TABLE_CREATION_STATEMENTS);
            this.execStatementsArray(db, EllipsesDBEntry.TABLE_CREATION_STATEMENTS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Applies each revision after the stored one in turn: upgrading from 1 to 3 runs case
            // 2 then case 3, while 2 to 3 runs only case 3.
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                switch (i) {
                    // SQLite only accepts an added NOT NULL column with a default, so existing
                    // overlays get ALWAYS_ACTIVE 1.
                    case 2: {
                        // rev. 2
                        db.execSQL(
                                "ALTER TABLE OVERLAYS"
                                + " ADD ALWAYS_ACTIVE INTEGER NOT NULL DEFAULT 1");
                        db.execSQL(
                                "ALTER TABLE OVERLAYS"
                                + " ADD ACTIVATION_TIME TEXT");
                        db.execSQL(
                                "ALTER TABLE OVERLAYS"
                                + " ADD DEACTIVATION_TIME TEXT");
                        break;
                    }
                    case 3: {
                        // rev. 3
                        db.execSQL(
                                "ALTER TABLE RECTANGLES"
                                + " ADD GRADIENT_SIZE INTEGER NOT NULL DEFAULT 0");
                        db.execSQL(
                                "ALTER TABLE ELLIPSES"
                                + " ADD GRADIENT_SIZE INTEGER NOT NULL DEFAULT 0");
                        break;
                    }
                }
            }
        }
    }
}
