/*
 * Static helpers that the screens share: short toasts, a connectivity check, posting JSON to the
 * API, and file paths behind Uris. logError builds a JSON record and hands it to postJSON.
 * FileOperations and RegisterNotification also use postJSON. postJSON does its work on its own
 * thread, so callers return at once, and the outcome of a post appears only in the log.
 */
package au.com.ralredor.firematemobile;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Helpers that every screen shares: toasts, the network check, error logging to the API and
 * file paths behind Uris.
 */
public class FMOperations {

    public static void showToast(String sMessage, Context context) {
        // Uses the short duration when none is given.
        showToast(sMessage, context, Toast.LENGTH_SHORT);
    }

    public static void showToast(String sMessage, Context context, int iLength) {
        Toast.makeText(context, sMessage, iLength).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo, meaning no active network, gives false, and so does a network that
        // is not yet connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Sends an error record to the logs API off the main thread. Never throws to its caller.
     */
    public static void logError(String sDBCode, String sUserID, String sTitle, String sMessage, String sData, String sStackTrace, String sPlatform, Context context) {
        // Any exception thrown while building the body is caught and logged, so callers are never
        // interrupted.
        try {
            JSONObject oParams = new JSONObject();
            oParams.put("LicenseeID", sDBCode);
            oParams.put("UserID", sUserID);
            oParams.put("Title", sTitle);
            oParams.put("Message", sMessage);
            oParams.put("Data", sData);
            oParams.put("StackTrace", sStackTrace);
            oParams.put("Platform", sPlatform);
            postJSON(context.getString(R.string.api_logs), oParams);
        } catch (Exception ex) {
            Log.e("LOG ERROR", String.valueOf(ex));
        }
    }

    /**
     * POSTs the JSON body to the URL on a new thread; failures are only written to the log.
     */
    static void postJSON(final String sURL, final JSONObject oParams) {
        // Android rejects network calls on the main thread, so each post runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpsURLConnection) new URL(sURL).openConnection();
                    urlConnection.setRequestMethod("POST");
                    // Enabling output is what lets a body be written with the POST.
                    urlConnection.setDoOutput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                    OutputStream output = urlConnection.getOutputStream();
                    // The body is encoded as UTF-8 to match the charset in the Content-Type
                    // header.
                    output.write(oParams.toString().getBytes("UTF-8"));
                    output.close();

                    // getResponseCode is the step that completes the exchange and reads the
                    // status; the response body is not read.
                    Log.d("POST API", sURL + " " + urlConnection.getResponseCode());
                } catch (Exception ex) {
                    Log.e("POST API", sURL + " " + ex);
                } finally {
                    // The connection stays null when opening it failed; otherwise it is released
                    // after both success and failure.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * The file path behind a file or content Uri, or null when the provider has none.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri already holds its path, so no query is needed.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        String sPath = null;
        // Asks the provider for the MediaColumns.DATA column. A null cursor or an empty result
        // leaves the path null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            // Only the first row is read.
            if (cursor.moveToFirst()) {
                sPath = cursor.getString(0);
            }
            cursor.close();
        }
        return sPath;
    }
}
