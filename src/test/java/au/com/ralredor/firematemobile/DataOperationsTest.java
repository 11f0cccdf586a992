/*
 * Checks the saved-site and settings tables through DataOperations' static helpers against a real
 * database from data(), including the upgrade of a version-1 file. getData returns nine strings in
 * the order id, code, name, address, server, database name, version, licensee id, training flag,
 * while putData takes code, name, address, licensee id, server, database name, version, training
 * flag, then the row id.
 */
package au.com.ralredor.firematemobile;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static au.com.ralredor.firematemobile.AppTest.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The saved sites and the settings, through a real DataHelper. */
@RunWith(RobolectricTestRunner.class)
public class DataOperationsTest {

    @Test
    public void putDataInsertsThenUpdatesEveryColumnInPlace() {
        // A null row id inserts; the first row gets id 1, and the numbers 11 and 1 come back as
        // strings at indexes 7 and 8.
        DataOperations.DatabasesTable.putData("C1", "Site", "https://a.test", 11, "srv", "db", "5.1", 1, null, data());
        String[] row = DataOperations.DatabasesTable.getData("Site", data());
        assertArrayEquals(new String[]{"1", "C1", "Site", "https://a.test", "srv", "db", "5.1", "11", "1"}, row);

        // Passing row[0] updates that row instead of inserting, so the id stays 1 and every other
        // column takes the new values.
        DataOperations.DatabasesTable.putData("C2", "Site", "https://b.test", 22, "srv2", "db2", "6.0", 0, row[0], data());
        assertArrayEquals(new String[]{"1", "C2", "Site", "https://b.test", "srv2", "db2", "6.0", "22", "0"},
                DataOperations.DatabasesTable.getData("Site", data()));
    }

    @Test
    public void lookupsListsAndDeletes() {
        // A missing name, or no default, gives an array of nine nulls rather than null, so callers
        // can index the result without checking.
        assertArrayEquals(new String[9], DataOperations.DatabasesTable.getData("Nowhere", data()));
        assertArrayEquals(new String[9], DataOperations.DatabasesTable.getDataDefault(data()));
        assertEquals(0, DataOperations.DatabasesTable.getSavedDatabases(data()).length);

        DataOperations.DatabasesTable.putData("B", "Beta", "https://b.test", 0, "", "", "", 0, null, data());
        DataOperations.DatabasesTable.putData("A", "Alpha", "https://a.test", 0, "", "", "", 0, null, data());
        DataOperations.DatabasesTable.putData("A2", "Alpha", "https://a2.test", 0, "", "", "", 0, null, data());
        // Names come back sorted with duplicates kept, so both Alpha rows show.
        assertArrayEquals(new String[]{"Alpha", "Alpha", "Beta"}, DataOperations.DatabasesTable.getSavedDatabases(data()));

        DataOperations.SettingsTable.setDefaultDatabase("Beta", data());
        // The default is stored by name; index 1 of the row it resolves to is the code.
        assertEquals("B", DataOperations.DatabasesTable.getDataDefault(data())[1]);

        // Deleting by name removes every row with that name.
        DataOperations.DatabasesTable.deleteData("Alpha", data());
        assertArrayEquals(new String[]{"Beta"}, DataOperations.DatabasesTable.getSavedDatabases(data()));

        DataOperations.DatabasesTable.cleanTable(data());
        assertEquals(0, DataOperations.DatabasesTable.getSavedDatabases(data()).length);
    }

    @Test
    public void defaultDatabaseIsSeededThenSticksUntilCleaned() {
        // The first read gives null and the next an empty string, so reading with no value seeds
        // one; cleaning the table brings the null back.
        assertNull(DataOperations.SettingsTable.getDefaultDatabase(data()));
        assertEquals("", DataOperations.SettingsTable.getDefaultDatabase(data()));
        DataOperations.SettingsTable.setDefaultDatabase("Main", data());
        assertEquals("Main", DataOperations.SettingsTable.getDefaultDatabase(data()));

        DataOperations.SettingsTable.cleanTable(data());
        assertNull(DataOperations.SettingsTable.getDefaultDatabase(data()));
    }

    @Test
    public void versionOneDatabaseGainsIsTraining() {
        // Builds a version-1 file by hand at the helper's path, with no training column; mkdirs is
        // needed because openOrCreateDatabase does not create missing folders.
        String path = RuntimeEnvironment.getApplication().getDatabasePath(DataHelper.DATABASE_NAME).getPath();
        new java.io.File(path).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE Databases (_id INTEGER PRIMARY KEY AUTOINCREMENT, Code TEXT, Name TEXT, WebAddress TEXT, "
                + "LicenseeID INTEGER, Server TEXT, DBName TEXT, CurrentVersionDesktop TEXT)");
        old.execSQL("CREATE TABLE Settings (DatabaseName TEXT)");
        old.execSQL("INSERT INTO Databases (Code, Name, WebAddress) VALUES ('OLD', 'Old', 'https://old.test')");
        old.setVersion(1);
        old.close();

        // Opening through data() upgrades the file, and the old row reads "0" in the training slot
        // at index 8.
        assertEquals("0", DataOperations.DatabasesTable.getData("Old", data())[8]);
    }
}
