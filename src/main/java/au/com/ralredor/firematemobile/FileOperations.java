/*
 * Holds the user, site address, logs URL and context, all fixed when it is built. writeToFile
 * saves a page's database dump in the app's files folder and, when asked, posts the dump to the
 * logs API through FMOperations.postJSON. loadFile is a static helper that reads a whole file into
 * memory for upload.
 */
package au.com.ralredor.firematemobile;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Keeps the page's database dumps in the app's own files, uploading them to the logs API when
 * asked, and reads files for upload.
 */
public class FileOperations {
    private final String c_sUserID;
    private final String c_sFMWAddress;
    private final String c_sLogsURL;
    private final Context c_context;

    public FileOperations(String sUserID, String sFMWAddress, String sLogsURL, Context context) {
        c_sUserID = sUserID;
        c_sFMWAddress = sFMWAddress;
        c_sLogsURL = sLogsURL;
        c_context = context;
    }

    /**
     * Writes the dump to DBDump_<user>_<time>.txt (a clash gets _1, _2 ...) and, when bUpload is
     * set, posts it with the site code, user and address to the logs API.
     */
    public void writeToFile(String sDump, boolean bUpload, String sDBCode) {
        // The timestamp goes down to milliseconds and uses Locale.US, which keeps the digits
        // ASCII. For user 7 at 14:03:05.120 the name is DBDump_7_<yyyyMMdd>_140305_120.
        String sNameOnly = "DBDump_" + c_sUserID + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(c_context.getFilesDir(), sNameOnly + ".txt");
        int iFileIndex = 0;
        // If that .txt already exists, the loop tries the name with _1, then _2, and so on, until
        // it finds a free one.
        while (file.exists()) {
            iFileIndex++;
            file = new File(c_context.getFilesDir(), sNameOnly + "_" + iFileIndex + ".txt");
        }

        try {
            OutputStream output = new FileOutputStream(file);
            // The stream is closed even when the write fails. The IOException is logged, and the
            // upload below still runs.
            try {
                output.write(sDump.getBytes("UTF-8"));
            } finally {
                output.close();
            }
        } catch (IOException e) {
            Log.e("DUMP", String.valueOf(e));
        }

        // The upload sends the dump text itself, so it does not depend on the file write having
        // succeeded.
        if (bUpload) {
            try {
                JSONObject oParams = new JSONObject();
                oParams.put("LicenseeID", sDBCode);
                oParams.put("UserID", c_sUserID);
                oParams.put("Address", c_sFMWAddress);
                oParams.put("Title", "Database Dump");
                oParams.put("Data", sDump);
                FMOperations.postJSON(c_sLogsURL, oParams);
            } catch (Exception e) {
                Log.e("DUMP", String.valueOf(e));
            }
        }
    }

    public static byte[] loadFile(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until read returns -1 and returns every byte read. The stream
            // is closed in the finally block.
            byte[] buffer = new byte[8192];
            int iRead;
            while ((iRead = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, iRead);
            }
            return bytes.toByteArray();
        } finally {
            input.close();
        }
    }
}
