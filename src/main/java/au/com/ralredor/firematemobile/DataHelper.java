/*
 * Opens FireMateMobile.db through SQLiteOpenHelper. On first open it creates both tables from
 * DataOperations' statements. On a version change it runs the one statement that
 * DatabasesTable.UpdateTable returns for the old version.
 */
package au.com.ralredor.firematemobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: the saved sites (DatabasesTable) and the settings (SettingsTable).
 */
public class DataHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "FireMateMobile.db";
    // Version 2 added DatabasesTable.COLUMN_ISTRAINING
    public static final int DATABASE_VERSION = 2;

    public DataHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DataOperations.DatabasesTable.CREATE_TABLE);
        db.execSQL(DataOperations.SettingsTable.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An empty string means the old version needs no change.
        String sSQL = DataOperations.DatabasesTable.UpdateTable(oldVersion);
        if (!sSQL.equals("")) {
            db.execSQL(sSQL);
        }
    }
}
