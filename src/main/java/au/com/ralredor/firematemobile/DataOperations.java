/*
 * Keeps a SQLite list of saved server databases and a one-row default-database setting, and polls
 * a web API for the selected database's server state. The two nested table classes hold their
 * schema SQL and static helpers, each opening the database through the DataHelper passed in.
 * pollServer copies its inputs into static fields, posts them as JSON on a background AsyncTask,
 * and parses the reply back into static fields. It then sends the caller's Handler one Message
 * carrying those values. All of this state is static, so every instance and caller shares one
 * copy, and the getters return whatever the last poll left there.
 */
package au.com.ralredor.firematemobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DataOperations {
    /**
     * Static, so the constructor and setCurrentPollingServer change the code seen by every
     * instance and by pollServer, which does nothing while it is null or empty.
     */
    private static String c_currentDBCode = null;

    /**
     * These poll inputs are overwritten on each pollServer call before the JSON body is built from
     * them.
     */
    private static double c_dLat = 0;
    private static double c_dLong = 0;
    private static boolean c_bGPSDisabled = false;
    private static String c_sVersion;
    /**
     * Set when the background request begins and read in onPostExecute to work out the poll's
     * duration in milliseconds.
     */
    private static Date c_dtStartPoll = null;
    private static boolean c_bUploadDumps = false;
    /**
     * The fields from here down to c_sSpecialFlags hold the last parsed poll reply; before any
     * reply they hold false, null or 0.
     */
    private static boolean c_userIsMobileEnabled = false;
    private static String c_sDesiredMobileVersion;
    private static int c_iUpdateLevel = 0;
    private static boolean c_bIsServerAvailable = false;
    private static int c_iUserID = 0;
    private static Boolean c_bExiting;
    private static boolean c_bAllowBarcoding = false;
    private static String c_sBarcodeLicenseKey;
    private static String c_sSpecialFlags;

    public DataOperations() {}

    /**
     * Overwrites the shared static code rather than giving this instance its own.
     */
    public DataOperations(String _dbCode) {
        c_currentDBCode = _dbCode;
    }

    public void setCurrentPollingServer(String _csCode) {c_currentDBCode = _csCode;}

    public String getCurrentDBCode() {
        return c_currentDBCode;
    }

    //SQLite Databases Table
    public static abstract class DatabasesTable implements BaseColumns {
        /**
         * Each row describes one saved database; the Name column is the lookup key for getData,
         * deleteData and the default-database setting.
         */
        public static final String TABLE_NAME = "Databases";
        public static final String COLUMN_DB_CODE = "Code";
        public static final String COLUMN_NAME = "Name";
        public static final String COLUMN_WEB_ADDRESS = "WebAddress";
        public static final String COLUMN_LICENSEEID = "LicenseeID";
        public static final String COLUMN_SERVER = "Server";
        public static final String COLUMN_DBNAME = "DBName";
        public static final String COLUMN_DESKTOPVERSION = "CurrentVersionDesktop";
        public static final String COLUMN_ISTRAINING = "IsTraining";

        /**
         * IsTraining defaults to 0, so rows inserted without it, or existing before UpdateTable
         * added it, read as 0.
         */
        public static final String CREATE_TABLE = "CREATE TABLE " +
                TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_DB_CODE + " TEXT, " +
                COLUMN_NAME + " TEXT, " +
                COLUMN_WEB_ADDRESS + " TEXT, " +
                COLUMN_LICENSEEID + " INTEGER, " +
                COLUMN_SERVER + " TEXT, " +
                COLUMN_DBNAME + " TEXT, " +
                COLUMN_DESKTOPVERSION + " TEXT, " +
                COLUMN_ISTRAINING + " INTEGER DEFAULT 0" +
                ")";

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Returns nine strings for the row whose Name equals the stored default: 0 _id, 1 Code, 2
         * Name, 3 WebAddress, 4 Server, 5 DBName, 6 CurrentVersionDesktop, 7 LicenseeID, 8
         * IsTraining. Integer columns come back in text form, and every entry stays null when no
         * row matches.
         */
        public static String[] getDataDefault(DataHelper _dataHelper) {
            String[] aReturn = new String[9];

            //Set up query criteria
            String selection = COLUMN_NAME + " = ?";

            //Set up query parameters (a first run's null name matches no row)
            String name = SettingsTable.getDefaultDatabase(_dataHelper);
            // On a later run getDefaultDatabase returns the empty string it seeded, so only a row
            // with an empty Name would match.
            String[] selectionArgs = { name == null ? "" : name };

            // The column order in this projection fixes the array indexes below; changing one
            // means changing the other and every caller that reads by index.
            Cursor cursor = _dataHelper.getReadableDatabase().query(
                TABLE_NAME,   // The table to query
                    new String[] {
                            _ID,
                            COLUMN_DB_CODE,
                            COLUMN_NAME,
                            COLUMN_WEB_ADDRESS,
                            COLUMN_SERVER,
                            COLUMN_DBNAME,
                            COLUMN_DESKTOPVERSION,
                            COLUMN_LICENSEEID,
                            COLUMN_ISTRAINING
                    },                // The array of columns to return
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
            );

            // If several rows share the name, only the first one the cursor returns is used.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                aReturn[0] = cursor.getString(0);
                aReturn[1] = cursor.getString(1);
                aReturn[2] = cursor.getString(2);
                aReturn[3] = cursor.getString(3);
                aReturn[4] = cursor.getString(4);
                aReturn[5] = cursor.getString(5);
                aReturn[6] = cursor.getString(6);
                aReturn[7] = cursor.getString(7);
                aReturn[8] = cursor.getString(8);
            }

            //Close the cursor
            cursor.close();

            return aReturn;
        }
        /**
         * Same nine-entry layout as getDataDefault, but keyed on the given name; Android rejects a
         * null bind argument, so _name must not be null.
         */
        public static String[] getData(String _name, DataHelper _dataHelper) {
            String[] aReturn = new String[9];

            //Set up query criteria
            String selection = COLUMN_NAME + " = ?";

            //Set up query parameters
            String[] selectionArgs = { _name };

            Cursor cursor = _dataHelper.getReadableDatabase().query(
                TABLE_NAME,   // The table to query
                    new String[] {
                            _ID,
                            COLUMN_DB_CODE,
                            COLUMN_NAME,
                            COLUMN_WEB_ADDRESS,
                            COLUMN_SERVER,
                            COLUMN_DBNAME,
                            COLUMN_DESKTOPVERSION,
                            COLUMN_LICENSEEID,
                            COLUMN_ISTRAINING
                    },                // The array of columns to return
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
            );

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                aReturn[0] = cursor.getString(0);
                aReturn[1] = cursor.getString(1);
                aReturn[2] = cursor.getString(2);
                aReturn[3] = cursor.getString(3);
                aReturn[4] = cursor.getString(4);
                aReturn[5] = cursor.getString(5);
                aReturn[6] = cursor.getString(6);
                aReturn[7] = cursor.getString(7);
                aReturn[8] = cursor.getString(8);
            }

            //Close the cursor
            cursor.close();

            return aReturn;
        }

        /**
         * Names come back sorted by the ORDER BY, in an array sized to the row count, so an empty
         * table gives an empty array.
         */
        public static String[] getSavedDatabases(DataHelper _dataHelper) {
            SQLiteDatabase db = _dataHelper.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT " + COLUMN_NAME + " FROM " + TABLE_NAME + " ORDER BY " + COLUMN_NAME, null);

            String[] listItems = new String[cursor.getCount()];

            int counter = 0;
            while(cursor.moveToNext()) {
                listItems[counter] = cursor.getString(0);
                counter++;
            }

            //Close the cursor
            cursor.close();

            return listItems;
        }

        /**
         * A non-blank _dbID updates that row by _id, and anything else inserts a new row. Every
         * string argument is bound with bindString, which rejects null, so all of them need a
         * value.
         */
        public static void putData(String _dbCode, String _dbName, String _dbAddress, int _iLicenseeID, String _sServerName, String _sDBName, String _sDesktopVersion, int _bIsTraining, String _dbID, DataHelper _dataHelper) {
            String sql = "";
            SQLiteStatement stmt = null;
            SQLiteDatabase db = _dataHelper.getWritableDatabase();

            //If ID not blank then perform UPDATE
            if (_dbID != null && !_dbID.equals("")) {
                // The placeholder order here differs from the INSERT below, so the bind indexes in
                // each branch must follow their own column list.
                sql = "UPDATE " + TABLE_NAME +
                        " SET " +
                        COLUMN_DB_CODE + " = ?, " +
                        COLUMN_NAME + " = ?, " +
                        COLUMN_DBNAME + " = ?, " +
                        COLUMN_DESKTOPVERSION + " = ?, " +
                        COLUMN_LICENSEEID + " = ?, " +
                        COLUMN_SERVER + " = ?, " +
                        COLUMN_ISTRAINING + " = ?, " +
                        COLUMN_WEB_ADDRESS + " = ? " +
                        "WHERE _id = ?";

                stmt = db.compileStatement(sql);
                stmt.bindString(1, _dbCode);
                stmt.bindString(2, _dbName);
                stmt.bindString(3, _sDBName);
                stmt.bindString(4, _sDesktopVersion);
                stmt.bindLong(5, _iLicenseeID);
                stmt.bindString(6, _sServerName);
                stmt.bindLong(7, _bIsTraining);
                stmt.bindString(8, _dbAddress);
                // Long.parseLong throws NumberFormatException for a non-numeric ID, before
                // anything is written.
                stmt.bindLong(9, Long.parseLong(_dbID));
            }
            else {
                // _id is left out so AUTOINCREMENT assigns it; the new id is not returned, so
                // callers find the row again by name.
                sql = "INSERT INTO " + TABLE_NAME +
                        " (" +
                        COLUMN_DB_CODE + "," +
                        COLUMN_NAME + "," +
                        COLUMN_WEB_ADDRESS + "," +
                        COLUMN_DBNAME + "," +
                        COLUMN_DESKTOPVERSION + "," +
                        COLUMN_ISTRAINING + "," +
                        COLUMN_LICENSEEID + "," +
                        COLUMN_SERVER +
                        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

                stmt = db.compileStatement(sql);
                stmt.bindString(1, _dbCode);
                stmt.bindString(2, _dbName);
                stmt.bindString(3, _dbAddress);
                stmt.bindString(4, _sDBName);
                stmt.bindString(5, _sDesktopVersion);
                stmt.bindLong(6, _bIsTraining);
                stmt.bindLong(7, _iLicenseeID);
                stmt.bindString(8, _sServerName);
            }

            // A single execute runs whichever statement the branch compiled.
            stmt.execute();
        }

        /**
         * Removes every row with this name, so duplicate names all go at once.
         */
        public static void deleteData(String _name, DataHelper _dataHelper) {
            String sql = "";

            sql = "DELETE FROM " + TABLE_NAME +
                " WHERE " +
                COLUMN_NAME + " = ?";

            SQLiteStatement stmt = _dataHelper.getWritableDatabase().compileStatement(sql);
            stmt.bindString(1, _name);
            stmt.execute();
        }

        /**
         * Dropping and recreating the table discards every saved database; callers must rewrite
         * the rows they want kept.
         */
        public static void cleanTable(DataHelper _dataHelper) {
            SQLiteDatabase db = _dataHelper.getWritableDatabase();

            //Dumps table to prepare for overwrite
            db.execSQL(DatabasesTable.DELETE_TABLE);
            //Create table to store databases
            db.execSQL(DatabasesTable.CREATE_TABLE);

        }

        /**
         * Returns the migration SQL needed when upgrading from _oldVersion. For example, 1 gives
         * an ALTER that adds IsTraining with default 0, and any other value gives an empty string,
         * which the caller must not execute.
         */
        public static String UpdateTable(int _oldVersion) {
            String sSQL = "";

            switch (_oldVersion) {
                case 1:
                {
                    sSQL = "ALTER TABLE " + DatabasesTable.TABLE_NAME + " ADD COLUMN " + DatabasesTable.COLUMN_ISTRAINING + " INTEGER DEFAULT 0";
                    break;
                }
            }

            return sSQL;
        }
    }

    //SQLite Settings Table
    public static abstract class SettingsTable implements BaseColumns {
        /**
         * Holds at most one row naming the default database; getDefaultDatabase creates it when
         * missing.
         */
        public static final String TABLE_NAME = "Settings";
        public static final String COLUMN_DEFAULT_DATABASE = "DatabaseName";

        public static final String CREATE_TABLE = "CREATE TABLE " +
            TABLE_NAME + " (" +
            COLUMN_DEFAULT_DATABASE + " TEXT" +
            ")";

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        
        /**
         * On an empty table this inserts a row with an empty name and returns null, so the first
         * call returns null and later calls return the empty string until setDefaultDatabase
         * stores a name.
         */
        public static String getDefaultDatabase(DataHelper _dataHelper) {
            String sReturn = null;

            SQLiteDatabase db = _dataHelper.getReadableDatabase();

            // Only the first row is read.
            Cursor cursor = db.rawQuery("SELECT " + SettingsTable.COLUMN_DEFAULT_DATABASE + " FROM " + SettingsTable.TABLE_NAME, null);
                if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                sReturn = cursor.getString(0);
            }
            else {
                // Seeding this row matters because setDefaultDatabase only updates and never
                // inserts.
                String sql = "INSERT INTO " + SettingsTable.TABLE_NAME + " (" + COLUMN_DEFAULT_DATABASE + ") VALUES ('')";
                db.execSQL(sql);
            }

            //Close the cursor
            cursor.close();

            return sReturn;
        }

        /**
         * The UPDATE has no WHERE, so it rewrites every row. On an empty table it changes nothing,
         * so getDefaultDatabase must have run at least once to seed the row.
         */
        public static void setDefaultDatabase(String _sValue, DataHelper _dataHelper) {
            String sql = "";

            SQLiteStatement stmt = null;
            SQLiteDatabase db = _dataHelper.getReadableDatabase();

            //Set default database
            sql = "UPDATE " + SettingsTable.TABLE_NAME +
                    " SET " +
                    SettingsTable.COLUMN_DEFAULT_DATABASE + " = ?";

            stmt = db.compileStatement(sql);
            // bindString rejects null, so clearing the default needs an empty string.
            stmt.bindString(1, _sValue);

            stmt.execute();
        }

        /**
         * Drops and recreates the table, leaving it empty until getDefaultDatabase seeds it again.
         */
        public static void cleanTable(DataHelper _dataHelper) {
            SQLiteDatabase db = _dataHelper.getWritableDatabase();

            //Dumps table to prepare for overwrite
            db.execSQL(DELETE_TABLE);
            //Create table to store settings
            db.execSQL(CREATE_TABLE);
        }
    }

    /**
     * Starts one asynchronous poll and returns at once; results reach the caller only through
     * _handler. With no current database code nothing is sent, so the handler gets no message at
     * all.
     */
    public static void pollServer(double _lat, double _long, boolean _gpsDisabled, String _sVersion, String _sUserID, boolean _bExiting, final Handler _handler, final Context _context) {
        if (c_currentDBCode != null && !c_currentDBCode.equals("")) {
            int iUserID = 0;
            try {
                // A non-numeric or null user ID leaves iUserID at 0, which is what gets posted and
                // logged.
                iUserID = Integer.parseInt(_sUserID);
            }
            catch (NumberFormatException e) {}

            c_dLat = _lat;
            c_dLong = _long;
            c_bGPSDisabled = _gpsDisabled;
            c_sVersion = _sVersion;
            c_iUserID = iUserID;
            c_bExiting = _bExiting;

            // A failed put is swallowed, so that key is simply missing from the body while the
            // request still goes out.
            JSONObject oParams = new JSONObject();
            try {
                oParams.put("LicenseeID", c_currentDBCode.trim());
                oParams.put("Serial", Build.SERIAL);
                oParams.put("Manufacturer", Build.MANUFACTURER);
                oParams.put("Model", Build.MODEL);
                oParams.put("SDKVersion", Build.VERSION.SDK_INT);
                oParams.put("Lat", c_dLat);
                oParams.put("Long", c_dLong);
                oParams.put("GPSDisabled", c_bGPSDisabled);
                oParams.put("Exiting", c_bExiting);
                oParams.put("Version", c_sVersion);
                oParams.put("UserID", c_iUserID);
            } catch (Exception e) { }

            // The map carries the endpoint, method and serialized body to the background task as
            // its single argument.
            Map<String, String> paramsAPI = new HashMap<>();
            paramsAPI.put("URL", _context.getString(R.string.api_poll));
            paramsAPI.put("Params", c_currentDBCode);
            paramsAPI.put("RequestMethod", "POST");
            paramsAPI.put("JSONParams", oParams.toString());

            // doInBackground runs on a worker thread, and onPostExecute then runs on the main
            // thread with its result, where the Handler message is sent.
            new AsyncTask<Map, Void, JSONObject>()
            {
                @Override
                protected void onPreExecute () {
                    super.onPreExecute();
                }

                @Override
                protected JSONObject doInBackground(Map... params) {
                    // Stays null for any non-2xx/3xx response or exception, and onPostExecute
                    // treats null as a failed poll.
                    JSONObject result = null;
                    // Set here rather than before execute, so the timing covers only the network
                    // request and its parsing.
                    c_dtStartPoll = Calendar.getInstance().getTime();

                    URL url = null;
                    HttpsURLConnection urlConnection = null;
                    OutputStream output = null;
                    InputStream responseStream = null;

                    try {
                        //Initialise and then connect to API webpage
                        url = new URL(params[0].get("URL").toString());
                        urlConnection = (HttpsURLConnection) url.openConnection();
                        urlConnection.setRequestMethod(params[0].get("RequestMethod").toString());
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        urlConnection.setUseCaches(false);
                        urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        // The body is written after connect(); getResponseCode then sends the
                        // request and waits for the reply.
                        urlConnection.connect();

                        Log.d("POLL API", params[0].get("JSONParams").toString());

                        //Add JSON to request body
                        output = urlConnection.getOutputStream();
                        // The JSON is encoded as UTF-8 to match the charset declared in the
                        // Content-Type header.
                        output.write(params[0].get("JSONParams").toString().getBytes("UTF-8"));
                        output.close();

                        Log.d("POLL API", String.valueOf(urlConnection.getResponseCode()));
                        Log.d("POLL API", String.valueOf(urlConnection.getResponseMessage()));

                        //Check for a success or redirect response code
                        if (urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() <= 399) {
                            //If valid get stream from server
                            responseStream = urlConnection.getInputStream();

                            //Read response stream and build string
                            BufferedReader r = new BufferedReader(new InputStreamReader(responseStream));
                            // Lines are joined without separators, which JSON parsing tolerates
                            // since newlines are only whitespace.
                            StringBuilder total = new StringBuilder();
                            String line;
                            while ((line = r.readLine()) != null) {
                                total.append(line);
                            }

                            //Take returned string and convert into JSONObject ready for processing
                            result = (JSONObject) new JSONTokener(total.toString()).nextValue();
                            // A reply that is valid JSON but not an object makes the cast throw,
                            // which the catch logs before the method returns null.
                            return result;
                        }
                        else {
                            // The error stream is fetched only so the finally block closes it; its
                            // contents are not read.
                            responseStream = urlConnection.getErrorStream();
                            // For an error status, only the status message is logged with the
                            // request body, and the method falls through to return null.
                            FMOperations.logError(c_currentDBCode, String.valueOf(c_iUserID), "Android Poll - Error Response Code", urlConnection.getResponseMessage(), params[0].get("JSONParams").toString(), "", "ANDROID: " + Build.VERSION.SDK_INT, _context);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        //Create string representation of error
                        StringWriter sw = new StringWriter();
                        ex.printStackTrace(new PrintWriter(sw));
                        String exceptionAsString = sw.toString();

                        //Save to error log
                        FMOperations.logError(c_currentDBCode, String.valueOf(c_iUserID), "Android Poll - Exception 1", ex.getMessage(), params[0].get("JSONParams").toString(), exceptionAsString, "ANDROID: " + Build.VERSION.SDK_INT, _context);
                    }
                    finally {
                        // Each close is attempted separately and its IOException ignored, so one
                        // failure cannot skip the disconnect.
                        if (responseStream != null) {
                            try {
                                responseStream.close();
                            } catch (IOException ioe) {
                            }
                        }
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException ioe) {
                            }
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute (JSONObject data) {
                    super.onPostExecute(data);

                    // Stays false unless every field below parses; the finally block sends
                    // whatever it ends up as.
                    Boolean bPollSucceeded = false;
                    try {
                        // A null data from a failed request throws here, so that case also lands
                        // in the catch and reports PollSucceeded false.
                        Log.d("POLL API", data.toString());

                        // Elapsed milliseconds: for example, a start at 1000 ms and an end at 1850
                        // ms gives 850.
                        Long elapsedTime = Calendar.getInstance().getTime().getTime() - c_dtStartPoll.getTime();

                        Log.e("Poll Time", String.valueOf(elapsedTime));
                        FMOperations.logError(c_currentDBCode, String.valueOf(c_iUserID), "Poll Time", "", String.valueOf(elapsedTime), "", "ANDROID: " + Build.VERSION.SDK_INT, _context);

                        // Fields are stored one at a time, so if for example AllowBarcoding is
                        // missing, the four fields before it already hold new values while the
                        // barcode fields keep the previous poll's.
                        c_userIsMobileEnabled = data.getBoolean("MobileEnabled");
                        c_sDesiredMobileVersion = data.getString("MobileVersion");
                        c_iUpdateLevel = data.getInt("UpdateLevel");
                        c_bIsServerAvailable = !data.getBoolean("ServerLocked");
                        c_bUploadDumps = data.getBoolean("ForceDumpUpload");
                        c_bAllowBarcoding = data.getBoolean("AllowBarcoding");
                        c_sBarcodeLicenseKey = data.getString("BarcodeLicenseKey");
                        c_sSpecialFlags = data.getString("SpecialFlags");
                        // Set after the fields are parsed. If a key is missing,
                        // getBoolean/getString/getInt throw, and PollSucceeded stays false.
                        bPollSucceeded = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("Error", ex.toString());

                        //Create string representation of error
                        StringWriter sw = new StringWriter();
                        ex.printStackTrace(new PrintWriter(sw));
                        String exceptionAsString = sw.toString();

                        //Save to error log
                        FMOperations.logError(c_currentDBCode, String.valueOf(c_iUserID), "Android Poll - Post Execute", ex.getMessage(), "", exceptionAsString, "ANDROID: " + Build.VERSION.SDK_INT, _context);
                    }
                    finally {
                        // Built from the static getters, so after a failure the message carries
                        // the previous poll's values, or the false/null/0 defaults if no poll has
                        // yet succeeded.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("PollSucceeded", bPollSucceeded);
                        bundle.putBoolean("Enabled", isMobileEnabled());
                        bundle.putString("DesiredVersion", getDesiredVersion());
                        bundle.putInt("UpdateLevel", getUpdateLevel());
                        bundle.putBoolean("ServerAvailable", getServerAvailable());
                        bundle.putBoolean("UploadDumps", getUploadDumps());
                        bundle.putBoolean("AllowBarcoding", getAllowBarcoding());
                        bundle.putString("BarcodeLicenseKey", getBarcodeLicenseKey());
                        bundle.putString("SpecialFlags", getSpecialFlags());

                        // Exactly one message is sent per started poll, whether it succeeded or
                        // not.
                        Message msg = _handler.obtainMessage();
                        msg.setData(bundle);
                        _handler.sendMessage(msg);
                    }
                }
            }.execute(paramsAPI);
        }
    }

    /**
     * These getters read the shared static results; they are unchanged until a later poll parses a
     * reply.
     */
    public static boolean isMobileEnabled() {
        return c_userIsMobileEnabled;
    }

    public static String getDesiredVersion() {
        return c_sDesiredMobileVersion;
    }

    public static int getUpdateLevel() {return c_iUpdateLevel;}

    public static boolean getServerAvailable() {return c_bIsServerAvailable;}

    public static boolean getUploadDumps() {return c_bUploadDumps;}

    public static boolean getAllowBarcoding() {return c_bAllowBarcoding;}

    public static String getBarcodeLicenseKey() {return c_sBarcodeLicenseKey;}

    public static String getSpecialFlags() {return c_sSpecialFlags;}
}
