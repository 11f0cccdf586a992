/*
 * Handles the system's download-complete broadcast for the one download whose ID the app saved in
 * shared preferences. On success it opens the file through a FileProvider content URI with the
 * device's default viewer for its media type. On failure it shows a toast explaining why. Any
 * other broadcast action is ignored.
 */
package au.com.ralredor.firematemobile;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public class FMBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "MyBroadcastReceiver";

    /**
     * Errors never propagate out of here: each one is logged and most are also shown to the user
     * as a toast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction() == null){
            return;
        }
        switch (intent.getAction()) {
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                try {
                    SharedPreferences downloadIDs = context.getSharedPreferences("DownloadIDs", Context.MODE_PRIVATE);
                    // A missing entry reads as 0, and the intent extra below also defaults to 0,
                    // so both defaults compare equal.
                    long lSavedDownloadID = downloadIDs.getLong("SavedDownloadIDs", 0);

                    // get the download ID from the intent
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    // Other apps' downloads and older downloads of this app fail this check and
                    // are ignored.
                    if(downloadId == lSavedDownloadID){
                        String sUriString = "";
                        String sMediaType = "";
                        int status = 0;
                        int reason = 0;
                        // The query is filtered to this one download, so the cursor holds at most
                        // one row.
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);

                        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        Cursor cursor = manager.query(query);
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            status = cursor.getInt(columnIndex);
                            // Statuses other than successful or failed, such as paused or pending,
                            // are left without action.
                            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                sUriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                                //Logic for opening file in default device app if installed
                                if (sUriString != null) {
                                    // The stored local URI is a file URI, so its path gives the
                                    // file that the FileProvider then wraps.
                                    File downloadedFile = new File(Uri.parse(sUriString).getPath());

                                    sMediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

                                    Intent openIntent = new Intent(Intent.ACTION_VIEW);
                                    // The provider authority is the package name plus ".provider";
                                    // it must match a declared FileProvider, or getUriForFile
                                    // throws and the outer catch shows the error toast.
                                    openIntent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", downloadedFile), sMediaType);
                                    // A receiver's context is not an activity, so starting one
                                    // needs a new task; the grant flags let the viewer open the
                                    // content URI.
                                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    openIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                    // With no app for the media type, the failure is only logged
                                    // and the user sees nothing.
                                    try {
                                        context.startActivity(openIntent);
                                    } catch (ActivityNotFoundException e) {
                                        Log.e("BR Exception", e.getMessage());
                                    }
                                }
                            } else if (DownloadManager.STATUS_FAILED == status) {
                                // For failed downloads this column holds an HTTP status or a
                                // DownloadManager error code.
                                reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                Log.e("DOWNLOAD FAILED", String.valueOf(reason));

                                String sMessage = "";
                                // Only 404 gets a tailored message; for example, reason 500 shows
                                // "Download Failed! - Error Code: 500".
                                switch (reason) {
                                    case 404:
                                        sMessage = "Download Failed!\r\n\r\nEither the File Type cannot be downloaded or the File does not exist";
                                        break;
                                    default:
                                        sMessage = "Download Failed! - Error Code: " + reason;
                                        break;
                                }
                                FMOperations.showToast(sMessage, context, Toast.LENGTH_LONG);
                            }
                        }
                        // Reached only when nothing above threw.
                        cursor.close();
                    }
                } catch (Exception e) {
                    // Any exception from the query or the file handling ends here, and its message
                    // is appended to the user-facing toast.
                    Log.e("BR Exception 2", e.getMessage());
                    String sMessage = "An error occurred downloading the file. Please try the download again or contact ExampleCo support.\r\n\r\n" + e.getMessage();
                    FMOperations.showToast(sMessage, context, Toast.LENGTH_LONG);
                }
        }
    }
}
