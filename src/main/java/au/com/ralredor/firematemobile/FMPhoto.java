/*
 * Lets the user pick a gallery image or take a camera photo, then scales and rotates it, saves it
 * as a JPEG under the public Pictures folder and uploads it over HTTPS as a base64 data URI inside
 * a JSON POST. Control runs from onCreate, which reads the launching intent and sets a cancelled
 * result, through takePhoto, the camera permission check, showChooserDialog and onActivityResult,
 * which fills c_bmpCameraPhoto and the preview. Saving then goes through the storage permission
 * check, savePhoto and the static uploadPhoto, whose background task sets the final result and
 * finishes the activity. The static strings read in onCreate are shared with uploadPhoto. A photo
 * must be loaded before saving, and the camera file URI survives activity recreation through the
 * saved instance state.
 */
package au.com.ralredor.firematemobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class FMPhoto extends AppCompatActivity
{

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
     * Permission results and activity results arrive through separate callbacks, so sharing the
     * value 1 with INPUT_FILE_REQUEST_CODE causes no clash.
     */
    private final int CAMERA_PERMISSION_REQUEST = 0;
    private final int STORAGE_PERMISSION_REQUEST = 1;

    private boolean c_bDeniedCameraAccess = false;
    private boolean c_bDeniedStorageAccess = false;
    /**
     * Request code for the chooser launched in showChooserDialog. onActivityResult ignores results
     * that carry any other code.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Custom result code reported to the caller once an upload has been started. It stays the
     * result unless onPostExecute replaces it with RESULT_OK after an HTTP 200.
     */
    private static final int INTENT_RESULT_FAILED = 101;

    private Context c_context;

    /**
     * Result intent handed to setResult. It carries ItemGUID and the launching intent, and the
     * upload code updates it in place before the activity finishes.
     */
    private Intent c_intentData;

    private Button c_saveButton;

    private Spinner c_spnExtraData;
    private ImageView c_imgPhoto;
    private TextView c_lblExtraLabel;
    /**
     * Maps each spinner label to its ID. The placeholder label maps to an empty string so that
     * savePhoto can tell "nothing chosen" apart from a real choice. When two entries share a
     * label, the later ID overwrites the earlier one.
     */
    private HashMap<String, String> c_hmExtrasMap = new HashMap<String, String>();
    private static String c_sExtraLabel;

    /**
     * These strings are static, so every instance shares them and each onCreate overwrites them.
     * The static uploadPhoto and its background task read them directly instead of receiving them
     * as parameters.
     */
    private static String c_sPrefix;
    private static String c_sItemID;
    /**
     * Set by savePhoto just before the upload, to the chosen extra ID or else to the item ID. It
     * is sent as ItemGUID and returned to the caller on success.
     */
    private static String c_sItemGUID;
    private static String c_sJSONExtraData;
    /**
     * File URI that the camera app is told to write to. onActivityResult reads it because camera
     * apps often return no data.
     */
    private Uri c_uriCameraPhotoPath;
    /**
     * Scaled and rotated photo shown in the preview. Null means there is nothing to save.
     */
    private Bitmap c_bmpCameraPhoto;
    private static String c_sFMWAddress;
    private static String c_sUserID;
    private static String c_sDBCode;

    /**
     * JPEG quality on the 0 to 100 scale, used when savePhoto compresses the bitmap.
     */
    private static final int IMAGE_QUALITY = 90;
    // Photo max size / resolution
    private static final int MAX_IMAGE_DIMENSION = 1280;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fmphoto);

        //init
        c_intentData = new Intent();
        c_saveButton = (Button) findViewById(R.id.btn_savePhoto);

        // Prevent the dialog closing by touching outside.
        setFinishOnTouchOutside(false);

        // Application context used for string resources, the content resolver, toasts and logging.
        // The dialogs use the activity itself because they need a window.
        c_context = getApplicationContext();

        //get parameters that were sent to the dialog box
        Intent intent = getIntent();
        // A missing extra leaves the matching field null.
        c_sPrefix = intent.getStringExtra("Prefix");
        c_sItemID = intent.getStringExtra("ItemID");
        c_sJSONExtraData = intent.getStringExtra("ExtraData");
        c_sExtraLabel = intent.getStringExtra("ExtraLabel");
        c_sFMWAddress = intent.getStringExtra("FMWAddress");
        c_sUserID = intent.getStringExtra("UserID");
        c_sDBCode = intent.getStringExtra("DBCode");

        //get layout items
        c_lblExtraLabel = (TextView) findViewById(R.id.lbl_photoExtra);
        c_spnExtraData = (Spinner) findViewById(R.id.spn_photoExtraDetail);

        c_imgPhoto = (ImageView) findViewById(R.id.img_photo);

        //set default return values
        c_intentData.putExtra("ItemGUID", c_sItemID);
        //add the originating intent as a reference
        c_intentData.putExtra("OriginalIntent", intent);
        // The default result is cancelled, with ItemGUID set to the item ID. Leaving through back
        // or cancel before any upload therefore reports cancellation.
        setResult(RESULT_CANCELED, c_intentData);

        // An empty label means no extra choice is offered. The prefix becomes the label text and
        // the spinner is hidden, and savePhoto checks that visibility to skip the selection step.
        if (c_sExtraLabel.equals(""))
        {
            // Example: an 80-character prefix becomes its first 70 characters plus "...", which is
            // 73 characters. Prefixes of 71 to 75 characters are left whole.
            String sCaptionShort = c_sPrefix;
            //truncate caption if required
            if (c_sPrefix.length() > 75)
                sCaptionShort = sCaptionShort.substring(0, 70) + "...";
            c_lblExtraLabel.setText(sCaptionShort);
            c_spnExtraData.setEnabled(false);
            c_spnExtraData.setVisibility(View.INVISIBLE);
        }
        else
        {
            // With a label, the prefix moves to the window title and the spinner is filled from
            // the JSON extra data.
            setTitle(c_sPrefix);
            c_lblExtraLabel.setText("Select " + c_sExtraLabel);
            fillExtrasList();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the URI is saved, not the bitmap. After recreation c_bmpCameraPhoto is null until
        // onActivityResult sets it again.
        if (c_uriCameraPhotoPath != null)
            outState.putString("cameraImageUri", c_uriCameraPhotoPath.toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // This restore runs before the pending activity result is delivered. A camera result can
        // then still find its file when the activity was recreated while the camera app was open.
        if(savedInstanceState.containsKey("cameraImageUri"))
        {
            c_uriCameraPhotoPath = Uri.parse(savedInstanceState.getString("cameraImageUri"));
        }
    }

    private void fillExtrasList()
    {
        c_hmExtrasMap.clear();
        ArrayAdapter<String> adapter = null;
        String[] asExtraDetails = null;
        try
        {
            //interpret the Extra Data as a JSON array
            JSONObject jsonObjExtraData = new JSONObject("{EXTRA:" + c_sJSONExtraData + "}");

            JSONArray jsonArrExtraData = jsonObjExtraData.getJSONArray("EXTRA");

            // The array has one more slot than there are entries, with the placeholder in slot 0.
            // Two entries give three spinner rows.
            asExtraDetails = new String[jsonArrExtraData.length() + 1];
            asExtraDetails[0] = c_context.getString(R.string.spn_FMPhotoNoItem);
            // The placeholder maps to an empty ID, which savePhoto rejects as no selection.
            c_hmExtrasMap.put(c_context.getString(R.string.spn_FMPhotoNoItem), "");
            for (int iXtraIndex = 0; iXtraIndex < jsonArrExtraData.length(); iXtraIndex++) {
                JSONObject jsonExtra = jsonArrExtraData.getJSONObject(iXtraIndex);
                asExtraDetails[iXtraIndex + 1] = jsonExtra.getString("Label");
                // Each entry needs both Label and ID. If either is missing, getString throws and
                // control drops to the catch.
                c_hmExtrasMap.put(jsonExtra.getString("Label"), jsonExtra.getString("ID"));
            }
        }
        catch (Exception e)
        {
            // On any parse failure the spinner shows only the placeholder, so savePhoto keeps
            // asking for a selection. Entries put into the map before the failure remain in it.
            asExtraDetails = new String[1];
            asExtraDetails[0] = c_context.getString(R.string.spn_FMPhotoNoItem);
        }
        finally
        {
            // The finally block gives the spinner an adapter on both the success and the failure
            // path.
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, asExtraDetails);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            c_spnExtraData.setAdapter(adapter);
        }


    }

    /**
     * User pressed the take photo button so open the photo chooser
     */
    public void takePhoto(View view)
    {
        checkCameraPermissionThenOpenChooser();
    }

    /**
     * Generates a filename for the photo.
     */
    private String createFilename()
    {
        String sNewFilename = "";
        // A random UUID, uppercased, is 36 characters including hyphens. savePhoto still adds a
        // numeric suffix if a file with that name exists.
        sNewFilename = UUID.randomUUID().toString().toUpperCase();
        Log.e("NEW FILENAME", sNewFilename);
        return sNewFilename;
    }

    /**
     * Shows a generic Alert dialog with a message
     */
    private void showAlert(String sMessage)
    {
        // The dialog cannot be cancelled, so only OK closes it. The activity stays open behind it.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(sMessage)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create();
        alertDialog.show();
    }

    /**
     * Check if we have access to save the photo to the local storage
     */
    public void checkStoragePermissionThenSavePhoto(View view)
    {
        //if the current version of Android is Marshmallow (6.0) or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            //check if storage access is enabled for the app
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // Permission is not granted
                //if the user has not explicitly denied access this session
                if (!c_bDeniedStorageAccess)
                {
                    //open the Permissions dialog
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            STORAGE_PERMISSION_REQUEST);//fires onRequestPermissionsResult
                }
            }
            else
            {
                //app already has permission
                //so save the photo
                savePhoto();
            }
        }
        else
        {
            //permissions not required for this android version
            //so save the photo
            savePhoto();
        }
    }

    /**
     * Check if we have access to the Camera
     */
    public void checkCameraPermissionThenOpenChooser()
    {
        //if the current version of Android is Marshmallow (6.0) or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            //check if Camera access is enabled for the app
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // Permission is not granted
                //if the user has not explicitly denied access this session
                if (!c_bDeniedCameraAccess)
                {
                    //open the Permissions dialog
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            CAMERA_PERMISSION_REQUEST);//fires onRequestPermissionsResult
                }
            }
            else
            {
                //app already has permission
                //so open chooser
                showChooserDialog();
            }
        }
        else
        {
            //permissions not required for this android version
            //so open chooser
            showChooserDialog();
        }
    }

    /**
     * Callback for the Camera or Storage permission dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // A grant continues the action that asked for the permission. A denial or a cancelled
        // dialog (empty results) does nothing, so the user must press the button again.
        switch (requestCode)
        {
            // A camera grant opens the chooser.
            case CAMERA_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // ok to take photo, open up the photo chooser
                    showChooserDialog();
                }
            }
            break;
            // A storage grant goes straight to savePhoto, which re-checks for a photo.
            case STORAGE_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // ok to save the photo, trigger the save
                    savePhoto();
                }
            }
            break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * User pressed the save button so trigger the new photo to be saved
     */
    public void savePhoto()
    {
        // No photo has been loaded yet, or the last one could not be decoded.
        if (c_bmpCameraPhoto == null)
        {
            showAlert("There is no photo to save!");
            return;
        }

        //get extra data id if it applies
        String sExtraDataID = null;
        //check if we need to save additional details
        if (c_spnExtraData.getVisibility() == View.VISIBLE)
        {
            //check if the user selected an item
            String sSelectedItem = c_spnExtraData.getSelectedItem().toString();
            // The placeholder gives an empty ID and an unknown label gives null. Either stops the
            // save with a prompt.
            sExtraDataID = c_hmExtrasMap.get(sSelectedItem);
            if (sExtraDataID == null || sExtraDataID == "")
            {
                //prompt the user to select an item
                showAlert("Please select a " + c_sExtraLabel);
                return;
            }
        }

        //prepare the file path, name and extenstion
        String sNameOnly = createFilename();
        // Photos go under Pictures/FM/Images in public external storage.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/FM/Images");

        //create directory if need to
        if (!folder.exists())
        {
            // The result of mkdirs is only logged. If the folder cannot be created, opening the
            // output stream below fails and nothing is uploaded.
            boolean bolCreateDir = folder.mkdirs();
            Log.i("CREATE PATH", String.valueOf(bolCreateDir));
        }

        Log.i("PATH", folder.getAbsolutePath());
        Log.i("PATH", sNameOnly);

        File newFile = new File(folder, sNameOnly + ".jpg");

        //check if another file exists with same name
        int iFileIndex = 0;
        // Example: if NAME.jpg exists, the loop tries NAME_1.jpg, then NAME_2.jpg, and so on until
        // it finds a free name.
        while (newFile.exists())
        {
            iFileIndex++;
            newFile = new File(folder, sNameOnly + "_" + String.valueOf(iFileIndex) + ".jpg");
        }
        //get the absolute file path
        Log.i("PATH", newFile.getAbsolutePath());

        //use output stream to write the image to the new file create
        OutputStream fOut = null;

        try
        {
            // If opening fails, fOut stays null. The error is logged, the finally block skips the
            // upload and the activity stays open.
            fOut = new FileOutputStream(newFile);

            // Writes the scaled, rotated bitmap held in memory, not the originally chosen file.
            c_bmpCameraPhoto.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fOut);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            String sErrorMsg = e.getMessage();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            FMOperations.logError(c_sDBCode,c_sUserID,"Android Save Photo - Exception 1",sErrorMsg,"",
                    exceptionAsString,"ANDROID: " + Build.VERSION.SDK_INT, c_context);
        }
        finally
        {
            if (fOut != null)
            {
                try
                {
                    // The stream is closed before the file is read back for the gallery and the
                    // upload, so the whole JPEG has been written.
                    fOut.close();

                    // insert the image to device gallery
                    MediaStore.Images.Media.insertImage(c_context.getContentResolver(),
                        newFile.getAbsolutePath(), newFile.getName() , newFile.getName());

                    //check if additional data is to be included
                    if (sExtraDataID != null && sExtraDataID != "")
                        c_sItemGUID = sExtraDataID;
                    else
                        c_sItemGUID = c_sItemID;

                    // The activity is passed both as the dialog context and as the holder of the
                    // result. uploadPhoto reads c_sItemGUID from the static field set just above.
                    uploadPhoto(newFile, c_context, this, c_intentData, this, getString(R.string.api_image));
                }
                catch (IOException e)
                {
                    String sErrorMsg = e.getMessage();
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String exceptionAsString = sw.toString();
                    FMOperations.logError(c_sDBCode,c_sUserID,"Android Save Photo - Exception 2",sErrorMsg,"",
                            exceptionAsString,"ANDROID: " + Build.VERSION.SDK_INT, c_context);
                    // Only close or the gallery insert can throw here, because uploadPhoto catches
                    // its own exceptions. The activity finishes with the cancelled result from
                    // onCreate.
                    finish();
                }
            }
        }
    }

    /**
     * User pressed the cancel button, the default result is already "cancelled"
     */
    public void cancel(View view)
    {
        // The result stays as it was last set, which before any upload is RESULT_CANCELED.
        finish();
    }

    /**
     * Returns true on every path. A failure to build or launch the chooser is reported to the user
     * in an alert.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private boolean showChooserDialog()
    {


        try
        {
            // ******* Intent for Gallery
            final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            // The gallery intent asks for any openable image.
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");

            // ******* Camera Intent to take new photo
            // Determine Uri of camera image to  save.
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            // The result of mkdirs is ignored. The camera app writes its photo into this folder.
            picturesDir.mkdirs();

            //name the camera photo after the item and the current time
            final String fname = c_sItemID + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
            Log.e("CD FILENAME", fname);
            // The URI is stored before launching because onActivityResult reads it for camera
            // results. The name is the item ID, an underscore and the date and time to the second,
            // so two opens within one second reuse the same name.
            c_uriCameraPhotoPath = Uri.fromFile(new File(picturesDir, fname));


            final List<Intent> cameraIntents = new ArrayList<>();
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final PackageManager packageManager = getPackageManager();
            // One explicit intent is built for each activity that handles image capture, each told
            // to write to the same URI. With no camera app, only the gallery is offered.
            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            for (final ResolveInfo res : listCam)
            {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, c_uriCameraPhotoPath);
                cameraIntents.add(intent);
            }

            // Combine All Intents
            final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            // The gallery intent is the chooser's main entry, and the camera intents appear as
            // extra entries.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

            // the chosen image is received in onActivityResult()
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showAlert("The Photo Chooser could not be opened!\r\n\r\nPlease contact Exampleco support.");
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Cancelled or failed results are ignored, so any earlier photo and preview are kept.
        if (requestCode == INPUT_FILE_REQUEST_CODE && resultCode == RESULT_OK)
        {
            Uri resultUri = null;
            // no returned intent, no returned data, or an image capture action, means the photo
            // came from the camera
            boolean isCamera = (intent == null || intent.getData() == null ||
                    (intent.getAction() != null &&
                    intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)));

            //try to get the photo
            if (isCamera)
            {
                try
                {
                    //get the camera photo uri
                    resultUri = c_uriCameraPhotoPath;
                    // With no stored URI, for example after recreation without saved state, the
                    // user is alerted and the error is logged. The throw then jumps to the
                    // fallback that reads the returned data.
                    if (resultUri == null)
                    {
                        String sResultMessage = "Error received from the Camera!";
                        sResultMessage += "\r\n\r\nPlease contact Exampleco support.";
                        showAlert(sResultMessage);

                        FMOperations.logError(c_sDBCode, c_sUserID, "Android Photo Activity - Photo URI",
                                "c_uriCameraPhotoPath == null", "", "",
                                "ANDROID: " + Build.VERSION.SDK_INT, c_context);

                        throw new RuntimeException("Photo URI == NULL");
                    }
                }
                catch (Exception ex)
                {
                    //try a secondary method to get the photo
                    try
                    {
                        // The fallback uses whatever URI the camera returned, or null if there was
                        // none.
                        resultUri = intent == null ? null : intent.getData();
                    }
                    catch (Exception exData)
                    {
                        //show the result received
                        String sResultMessage = "No Image received from the Camera!";
                        sResultMessage += "\r\n\r\nPlease contact Exampleco support.";
                        showAlert(sResultMessage);

                        String sErrorMsg = exData.getMessage();
                        StringWriter sw = new StringWriter();
                        exData.printStackTrace(new PrintWriter(sw));
                        String exceptionAsString = sw.toString();
                        FMOperations.logError(c_sDBCode,c_sUserID,"Android Photo Activity - Exception 1",sErrorMsg,"",
                                exceptionAsString,"ANDROID: " + Build.VERSION.SDK_INT, c_context);

                        resultUri = null;
                    }
                }
            }
            else
            {
                // A gallery pick returns the chosen image's content URI as its data.
                resultUri = intent == null ? null : intent.getData();
            }

            Log.e("IMAGE URI", String.valueOf(resultUri));

            // A failed decode still yields a null bitmap, which savePhoto later reports as no
            // photo.
            if (resultUri != null)
            {
                //scale the image
                c_bmpCameraPhoto = scaleAndOrientImage(resultUri);
                c_imgPhoto.setImageBitmap(c_bmpCameraPhoto);
            }
            else
            {
                // Without a URI, any earlier photo is cleared so it cannot be saved under the new
                // attempt.
                c_bmpCameraPhoto = null;
                FMOperations.logError(c_sDBCode,c_sUserID,"Android Photo Activity - Camera Photo",
                        "c_bmpCameraPhoto == null", "", "",
                        "ANDROID: " + Build.VERSION.SDK_INT, c_context);
            }
        }


    }

    /**
     * This method is used to determine the rotation angle of the image
     * so we can rotate it accordingly allowing the photo to be displayed
     * the correct orientation.
     * Returns -1 if the orientation could not be determined.
     * */
    public int getOrientation(Uri selectedImage)
    {
        // -1 means unknown. The later `orientation > 0` check treats it like 0, so the image is
        // not rotated.
        int orientation = -1;
        final String[] projection = new String[]{MediaStore.Images.ImageColumns.ORIENTATION};
        // First asks the content resolver for the media orientation column, which already holds
        // degrees.
        final Cursor cursor = c_context.getContentResolver().query(selectedImage, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                orientation = cursor.getInt(0);
            }
            cursor.close();
        }
        //if the orientation is still unknown
        if (orientation == -1)
        {
            //attempt to use exif
            try
            {
                // The EXIF fallback opens the URI's path as a file. This works for a file URI such
                // as the camera output. Otherwise the constructor's IOException leaves the value
                // at -1.
                ExifInterface exif = new ExifInterface(selectedImage.getPath());
                // A missing tag defaults to normal, which the switch maps to 0.
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                //now convert from the exif value
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;
                    // Normal, flipped and transposed values all map to 0, so only plain 90, 180
                    // and 270 rotations are applied.
                    default:
                        orientation = 0;
                }
            }
            catch (IOException e)
            {
                // orientation stays unknown
            }
        }

        return orientation;
    }

    /**
     * Rotate the image to the correct orientation if it needs to be rotated
     * */
    private Bitmap scaleAndOrientImage(Uri photoUri)
    {
        Bitmap rotatedBitmap = null;
        try
        {
            // The first pass reads only the dimensions into options, without allocating pixels.
            InputStream in = c_context.getContentResolver().openInputStream(photoUri);
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            // The first decode used up the stream, so it is reopened below for the real decode.
            in.close();

            int orientation = getOrientation(photoUri);
            int imgMaxWidth;
            int imgMaxHeight;

            //calculate the image dimensions based on the before it is rotated
            if ((orientation == 90) || (orientation == 270))
            {
                // For 90 and 270 the dimensions are swapped to describe the upright image. The
                // scale takes the smaller of the two ratios, so its value is the same either way.
                imgMaxWidth = options.outHeight;
                imgMaxHeight = options.outWidth;
            }
            else
            {
                imgMaxWidth = options.outWidth;
                imgMaxHeight = options.outHeight;
            }

            //get image input stream
            in = c_context.getContentResolver().openInputStream(photoUri);

            //prevent a downscaled image from being made bigger in size
            float scale = 1;
            //calculate the scale to use
            if ((imgMaxWidth > MAX_IMAGE_DIMENSION) || (imgMaxHeight > MAX_IMAGE_DIMENSION))
                scale = Math.min(((float) MAX_IMAGE_DIMENSION / imgMaxWidth), ((float) MAX_IMAGE_DIMENSION / imgMaxHeight));

            //decode the image halved while it stays above the scaled size, then scale the rest
            options.inJustDecodeBounds = false;
            // Example: 4000x3000 at 90 degrees gives scale min(1280/3000, 1280/4000) = 0.32. The
            // loop stops at inSampleSize 2 because 0.32*2*2 = 1.28 > 1. The decode is 2000x1500,
            // the remaining scale is 0.64, which gives 1280x960, and rotation makes it 960x1280.
            // An 800x600 image keeps scale 1 and sample size 1.
            options.inSampleSize = 1;
            while (scale * options.inSampleSize * 2 <= 1) options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // The sample size is folded back in so the matrix applies only the factor left
            // relative to the downsampled bitmap. A scale of 0.5 becomes exactly 1, which needs no
            // matrix scaling.
            scale *= options.inSampleSize;

            in.close();

            // A file that is no image the decoder can read decodes to null
            if (bitmap == null) throw new IOException("Unreadable image");

            // Now transform the bitmap
            final Matrix matrix = new Matrix();
            if (scale < 1) matrix.postScale(scale, scale);
            // Rotate according to EXIF
            if (orientation > 0) matrix.postRotate(orientation);
            // Filtering smooths the scaled result. Scaling and rotation are applied in one pass to
            // produce the returned bitmap.
            rotatedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        }
        catch (IOException e)
        {
            Log.e("PHOTO URI",photoUri.toString());
            e.printStackTrace();
        }
        // This returns null if reading or decoding fails. The caller then stores null, and savePhoto
        // shows "no photo".
        return rotatedBitmap;
    }

    /**
     * Static, so it reads the shared static fields for the licensee, user and GUID.
     * activityContext hosts the progress dialog, while context serves toasts and logging.
     */
    private static void uploadPhoto(final File newImageFile, final Context context, final Context activityContext, final Intent resultIntent, final AppCompatActivity photoActivity, final String sAPILocation)
            throws IOException
    {
        try
        {
            // The failure code is set first, so every path that ends the activity without an HTTP
            // 200 reports 101 to the caller.
            photoActivity.setResult(INTENT_RESULT_FAILED, resultIntent);
            //check if we can access the network
            if (FMOperations.isNetworkAvailable(context))
            {

                FMOperations.showToast("Your Photo is being uploaded now....", context);

                //convert array to base64 string
                byte[] abImageData = FileOperations.loadFile(newImageFile);
                // The whole file is held in memory, and base64 grows it by a third: 300,000 bytes
                // become 400,000 characters. NO_WRAP keeps the data URI on one line.
                String sImageData = Base64.encodeToString(abImageData, Base64.NO_WRAP);

                //set JSON params
                JSONObject jsonObjParam = new JSONObject();
                try
                {
                    jsonObjParam.put("LicenseeID", c_sDBCode);
                    jsonObjParam.put("UserID", Integer.parseInt(c_sUserID));
                    jsonObjParam.put("ItemGUID", c_sItemGUID);
                    jsonObjParam.put("ImageDataURI", "data:image/jpeg;base64," + sImageData);
                }
                catch (Exception ignored) {
                }

                //Try to send data to cloud server
                Map<String, String> paramsDataLoad =  new HashMap<String, String>();
                // doInBackground reads the URL, RequestMethod and JSONParams entries.
                paramsDataLoad.put("URL", sAPILocation);
                paramsDataLoad.put("Params", c_sDBCode);
                paramsDataLoad.put("RequestMethod","POST");
                paramsDataLoad.put("JSONParams", jsonObjParam.toString());

                //make asynchronous network connection to upload image
                new AsyncTask<Map, Void, String[]>()
                {
                    // Each task creates its own dialog in onPreExecute and dismisses it in
                    // onPostExecute.
                    private ProgressDialog _pdUploadProgress;

                    @Override
                    protected void onPreExecute()
                    {
                        super.onPreExecute();
                        // Created on the UI thread before the background work starts. It cannot be
                        // cancelled, so the user waits until onPostExecute dismisses it.
                        _pdUploadProgress = new ProgressDialog(activityContext);
                        _pdUploadProgress.setTitle("Sending Photo");
                        _pdUploadProgress.setMessage("Please wait, your Photo is being uploaded now. " +
                                "Depending on your connection speed this may take a while.");
                        _pdUploadProgress.setCancelable(false);
                        _pdUploadProgress.setIndeterminate(true);
                        _pdUploadProgress.show();
                    }

                    @Override
                    protected String[] doInBackground(Map... params)
                    {
                        StringBuilder urlString = new StringBuilder();

                        // Result triple: [0] holds the status code or error text, [1] the status
                        // message or stack trace, and [2] the response body or the URL with the
                        // request JSON.
                        String[] sResultMsg = new String[3];

                        urlString.append(params[0].get("URL").toString());

                        HttpsURLConnection urlConnection = null;
                        InputStream in = null;

                        try
                        {
                            URL url = new URL(urlString.toString());
                            // The cast needs an https URL. Any other scheme throws a
                            // ClassCastException here, which lands in the general catch.
                            urlConnection = (HttpsURLConnection) url.openConnection();

                            urlConnection.setRequestMethod(params[0].get("RequestMethod").toString());

                            urlConnection.setDoOutput(true);

                            urlConnection.setDoInput(true);

                            urlConnection.setUseCaches(false);

                            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                            // Send the request body
                            urlConnection.setFixedLengthStreamingMode(params[0].get
                                    ("JSONParams").toString().getBytes("UTF-8").length);

                            //timeout for connecting
                            urlConnection.setConnectTimeout(15000);
                            //timeout for reading the input stream
                            urlConnection.setReadTimeout(15000);

                            Log.d("PHOTO API - param bytes", String.valueOf(params[0].get("JSONParams").toString()
                                    .getBytes("UTF-8").length));
                            Log.d("PHOTO API", params[0].get("JSONParams").toString());

                            // The fixed length set above must equal the bytes written here. Both
                            // count the UTF-8 bytes of the same JSON string.
                            OutputStream writer = urlConnection.getOutputStream();

                            writer.write(params[0].get("JSONParams").toString()
                                    .getBytes("UTF-8"));
                            writer.close();

                            urlConnection.connect();

                            // getResponseCode waits for the server's reply, bounded by the
                            // 15-second read timeout.
                            sResultMsg[0] = String.valueOf(urlConnection.getResponseCode());
                            sResultMsg[1] = String.valueOf(urlConnection.getResponseMessage());

                            Log.d("PHOTO API",String.valueOf(urlConnection.getResponseCode()));
                            Log.d("PHOTO API",String.valueOf(urlConnection.getResponseMessage()));

                            // For 2xx and 3xx codes the normal body is read. Any other code reads
                            // the error stream and logs the failed request.
                            if (urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() <= 399)
                            {
                                in = urlConnection.getInputStream();
                            }
                            else
                            {
                                in = urlConnection.getErrorStream();

                                FMOperations.logError(c_sDBCode,c_sUserID,"Android Upload Photo - Error Response Code",
                                        urlConnection.getResponseMessage(), params[0].get("JSONParams").toString(),
                                        "","ANDROID: " + Build.VERSION.SDK_INT, context);

                            }

                            BufferedReader rd = new BufferedReader(
                                    new InputStreamReader(in));
                            String sResultJson = "";
                            String line = "";
                            // Lines are joined without separators, so a multi-line reply arrives
                            // as a single line.
                            while ((line = rd.readLine()) != null)
                            {
                                sResultJson += line;
                            }

                            sResultMsg[2] = sResultJson;

                            Log.d("PHOTO API",String.valueOf(sResultJson));
                        }
                        catch (SocketTimeoutException e)
                        {
                            // A timeout is reported as "408" so that onPostExecute shows the
                            // timeout message. [2] stays null.
                            sResultMsg[0] = "408";
                            sResultMsg[1] = e.getMessage();
                        }

                        catch (Exception e)
                        {
                            e.printStackTrace();
                            StringWriter sw = new StringWriter();
                            e.printStackTrace(new PrintWriter(sw));
                            String exceptionAsString = sw.toString();
                            // Other failures put the exception text in [0]. It cannot match "200"
                            // or "408", so onPostExecute takes its default branch.
                            sResultMsg[0] = e.getMessage();
                            sResultMsg[1] = exceptionAsString;
                            sResultMsg[2] = urlString.toString() + " :: " + params[0].get("JSONParams").toString();
                        }
                        finally
                        {

                            // The finally block releases the stream and the connection on success
                            // and on failure.
                            if (in != null)
                            {
                                try
                                {
                                    in.close();
                                }
                                catch (IOException e)
                                {
                                    // do nothing
                                }
                            }
                            if (urlConnection != null)
                            {
                                urlConnection.disconnect();
                            }
                        }

                        return sResultMsg;
                    }

                    @Override
                    protected void onPostExecute(String[] s)
                    {
                        super.onPostExecute(s);
                        String sResultMsg = "";

                        try
                        {

                            // Only the exact text "200" counts as success. A 201 or a redirect
                            // falls to the default branch and is reported as a failure.
                            switch(s[0])
                            {
                                case "200"://success response
                                    FMOperations.showToast("Photo Saved",context);
                                    //send the extra id back to the calling program
                                    resultIntent.putExtra("ItemGUID", c_sItemGUID);
                                    photoActivity.setResult(RESULT_OK, resultIntent);
                                    break;
                                case "408":
                                    //request time out
                                    sResultMsg = "Connection Timed out. Photo failed to save.";
                                    FMOperations.showToast(sResultMsg,context);

                                    FMOperations.logError(c_sDBCode,c_sUserID,"Android Upload Photo - Socket Timeout","HTTP Result: " + s[0].toString(), "",
                                            "FMPhoto uploadPhoto " + "onPostExecute()", "ANDROID: " + Build.VERSION.SDK_INT, context);
                                    break;
                                default:
                                    sResultMsg = "Photo failed to save. Please try again.";
                                    FMOperations.showToast(sResultMsg,context);

                                    // When a body or request details were captured, they are
                                    // logged with the code and the stack trace text. Otherwise
                                    // only the code is logged.
                                    if (s[2] != null)
                                        FMOperations.logError(c_sDBCode,c_sUserID,"Android Upload Photo - Post Execute Result Code",s[0].toString(), s[2].toString(),
                                                s[1].toString(), "ANDROID: " + Build.VERSION.SDK_INT, context);
                                    else
                                        FMOperations.logError(c_sDBCode,c_sUserID,"Android Upload Photo - Post Execute Result Code","HTTP Result: " + s[0].toString(), "",
                                                "FMPhoto uploadPhoto " + "onPostExecute()", "ANDROID: " + Build.VERSION.SDK_INT, context);
                            }

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            StringWriter sw = new StringWriter();
                            e.printStackTrace(new PrintWriter(sw));
                            String exceptionAsString = sw.toString();
                            FMOperations.logError(c_sDBCode,c_sUserID,"Android Upload Photo - Post Execute",e.getMessage(), "",
                                    exceptionAsString, "ANDROID: " + Build.VERSION.SDK_INT, context);

                        }
                        finally
                        {
                            // Whichever branch ran, the dialog closes and the activity finishes
                            // with the result set above.
                            _pdUploadProgress.dismiss();
                            photoActivity.finish();
                        }
                    }

                }.execute(paramsDataLoad);
            }
            else
            {
                //inform the user that they need to be connected to the internet
                FMOperations.showToast("You must be connected to the Internet to save a Photo", context, Toast.LENGTH_LONG);// pass in the context
                // Without a network the result stays at the failure code set above.
                photoActivity.finish();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            FMOperations.showToast("Photo failed to save(2).\r\nError: " + e.getMessage(),context);
            FMOperations.logError(c_sDBCode,c_sUserID,"Android Upload Photo - Cover All",e.getMessage(), "",
                    exceptionAsString, "ANDROID: " + Build.VERSION.SDK_INT, context);
            // Any failure before the task starts, such as reading the file, shows a toast and
            // finishes with the failure code.
            photoActivity.finish();
        }
    }

}
