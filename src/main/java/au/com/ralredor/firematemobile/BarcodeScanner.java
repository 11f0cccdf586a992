/*
 * Lets the user pick a picture from a camera app or the gallery, decodes a barcode in it with
 * ZXing, and returns the text as the barcodeData extra with RESULT_OK. On creation it checks
 * camera permission, then opens a chooser that puts the camera apps beside the gallery.
 * onActivityResult decodes whatever picture came back and either finishes or offers a retry
 * dialog. c_uriCameraPhotoPath is shared state: showChooserDialog sets it, onSaveInstanceState
 * keeps it across recreation, and onActivityResult falls back to it when the result carries no
 * Uri.
 */
package au.com.ralredor.firematemobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans a barcode for the page: a picture from the camera app or the gallery is decoded with
 * ZXing, and the text goes back to the caller as barcodeData.
 */
public class BarcodeScanner extends AppCompatActivity
{
    /**
     * The request code this activity passes to requestPermissions.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 0;
    /**
     * onActivityResult ignores results that carry any other request code.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;

    /**
     * The file that camera apps are told to write to; it is null until the chooser first opens.
     */
    private Uri c_uriCameraPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, so leaving by back, denying permission or pressing Cancel all report a
        // cancellation; only a decoded barcode replaces it.
        setResult(RESULT_CANCELED);

        // Recreated while the camera app was in front: the chooser is already open
        if (savedInstanceState != null && savedInstanceState.containsKey("cameraImageUri"))
        {
            // Only the Uri is restored; calling the chooser again here would open a second one
            // over the camera app's result.
            c_uriCameraPhotoPath = Uri.parse(savedInstanceState.getString("cameraImageUri"));
        }
        else
        {
            checkCameraPermissionThenOpenChooser();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The key is written only once a chooser has been opened, which is what tells onCreate not
        // to open another.
        if (c_uriCameraPhotoPath != null)
            outState.putString("cameraImageUri", c_uriCameraPhotoPath.toString());
    }

    private void checkCameraPermissionThenOpenChooser()
    {
        // Below Android M there are no runtime permissions, so the install-time grant is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
        else
        {
            showChooserDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as from an interrupted request, counts as a denial and finishes
        // with the cancelled result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            showChooserDialog();
        else
            finish();
    }

    /**
     * The gallery, with every camera app beside it, as FMPhoto offers them
     */
    private void showChooserDialog()
    {
        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");

        // Every picture goes to the same barcode.jpg in the app's pictures folder, so each camera
        // shot overwrites the last one.
        File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        c_uriCameraPhotoPath = Uri.fromFile(new File(folder, "barcode.jpg"));

        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Builds one explicit intent per camera activity, each with EXTRA_OUTPUT so the full
        // picture lands in the file. With no camera apps the list is empty and the chooser offers
        // only the gallery.
        for (final ResolveInfo res : getPackageManager().queryIntentActivities(captureIntent, 0))
        {
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, c_uriCameraPhotoPath);
            cameraIntents.add(intent);
        }

        final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Scan Barcode");
        // Camera apps go in as initial intents, and the gallery intent is the chooser's main
        // target.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != INPUT_FILE_REQUEST_CODE)
            return;
        // Backing out of the camera or gallery finishes with RESULT_CANCELED.
        if (resultCode != RESULT_OK)
        {
            finish();
            return;
        }

        // No returned data means the picture came from the camera
        Uri resultUri = (intent == null || intent.getData() == null) ? c_uriCameraPhotoPath : intent.getData();
        String sBarcode = decodeBarcode(resultUri);

        if (sBarcode != null)
        {
            Intent result = new Intent();
            result.putExtra("barcodeData", sBarcode);
            setResult(RESULT_OK, result);
            finish();
        }
        else
        {
            // The dialog can't be dismissed without a choice: Try Again reopens the chooser, and
            // Cancel finishes with the cancelled result.
            new AlertDialog.Builder(this)
                    .setTitle("No Barcode Found")
                    .setMessage("No barcode could be read from the picture. Please try again.")
                    .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showChooserDialog();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * The text of the barcode in the picture, or null when there is none
     */
    private String decodeBarcode(Uri imageUri)
    {
        // Reads the picture, copies its ARGB pixels into an int array, and hands that array to
        // ZXing as a luminance source.
        try
        {
            InputStream in = getContentResolver().openInputStream(imageUri);
            // decodeStream gives null for data that isn't an image. The getWidth call that follows
            // then throws, and the catch turns that into null.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();

            int iWidth = bitmap.getWidth();
            int iHeight = bitmap.getHeight();
            // One int per pixel, row by row with a stride of the width: a 300×300 picture gives
            // 90000 ints.
            int[] aiPixels = new int[iWidth * iHeight];
            bitmap.getPixels(aiPixels, 0, iWidth, 0, 0, iWidth, iHeight);

            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            // TRY_HARDER makes the reader spend more time searching the image.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            // MultiFormatReader tries each barcode format it supports and throws when none is
            // found, which the catch turns into null.
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(iWidth, iHeight, aiPixels))), hints).getText();
        }
        catch (Exception e)
        {
            // A missing file, an unreadable image and a picture with no barcode all end here and
            // return null.
            Log.e("BARCODE", String.valueOf(e));
            return null;
        }
    }
}
