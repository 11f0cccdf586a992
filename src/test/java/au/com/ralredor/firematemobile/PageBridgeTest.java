/*
 * Covers what the page asks of the app through page(): database dumps written to files and
 * uploaded, and the FMPhoto screen with its caption or item list, camera scaling, checks before
 * saving, the upload and the result handed back to the browser. Before each test, camera and
 * storage permissions are granted, the Camera helper is installed on the application and the
 * browser starts on one site with code DEMO. openPhoto asks as a page would, builds FMPhoto from
 * the intent the browser starts, and keeps that intent so the photo's result can be fed back to
 * the browser.
 */
package au.com.ralredor.firematemobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import apistub.Camera;
import launch.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's database dump and its photos. */
public class PageBridgeTest extends AppTest {
    /**
     * Two items as the page passes them; on screen they follow a placeholder entry, so position 2
     * is Lock, whose ID is X2.
     */
    private static final String EXTRAS = "[{\"ID\":\"X1\",\"Label\":\"Hinge\"},{\"ID\":\"X2\",\"Label\":\"Lock\"}]";
    /**
     * The last intent openPhoto took from the browser; the result tests return FMPhoto's result
     * against it.
     */
    private Intent photoRequest;

    @Before
    public void startBrowser() {
        // Granted before the browser starts, so the save paths below run without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.install(RuntimeEnvironment.getApplication());
        saveSite("Demo", "DEMO", "https://demo.example.test", 0);
        start();
    }

    private FMPhoto openPhoto(String extraData, String extraLabel) throws Exception {
        page().takePhoto("ITEM1", "Fire door 12", extraData, extraLabel);
        photoRequest = nextStarted();
        return Robolectric.buildActivity(FMPhoto.class, photoRequest).setup().get();
    }

    /**
     * A solid red bitmap of the given size, enough for the photo screen to scale and save.
     */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /**
     * Message of the latest alert dialog as text, read after one Host.waitFor pass.
     */
    private static String alert() throws Exception {
        Host.waitFor(() -> true);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Number of uploaded log records titled Database Dump.
     */
    private int dumpUploads() throws Exception {
        return logCount("Database Dump");
    }

    @Test
    public void dumpIsWrittenAndUploadedWhenThePageOrThePollAsks() throws Exception {
        page().setUserID("7");
        // A false second argument only writes the dump to a file, while true also uploads it; so
        // exactly one upload is seen, carrying the second dump with the site code and user id.
        page().returnDBDump("first dump", false);
        page().returnDBDump("second dump", true);
        assertTrue(Host.waitFor(() -> dumpUploads() == 1));
        JSONObject upload = api.logs().get(api.logs().size() - 1);
        assertEquals("second dump", upload.getString("Data"));
        assertEquals("DEMO", upload.getString("LicenseeID"));
        assertEquals("7", upload.getString("UserID"));

        StringBuilder written = new StringBuilder();
        // Each dump file's name holds the user id after DBDump_; putting a bar after each file's
        // contents lets the check below match whole file contents.
        for (File file : browser.getFilesDir().listFiles((dir, name) -> name.startsWith("DBDump_7_"))) {
            written.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).append('|');
        }
        assertTrue(written.toString().contains("first dump|") && written.toString().contains("second dump|"));

        // Once a poll answer sets ForceDumpUpload, even a dump passed with false is uploaded,
        // bringing the count to 2.
        setLicensee("DEMO", "ForceDumpUpload", true);
        poll();
        page().returnDBDump("third dump", false);
        assertTrue(Host.waitFor(() -> dumpUploads() == 2));
    }

    @Test
    public void photoScreenShowsCaptionOrExtraItems() throws Exception {
        FMPhoto photo = openPhoto("", "");
        // With no items, the caption is the item description and the spinner is hidden.
        assertEquals("Fire door 12", ((TextView) photo.findViewById(R.id.lbl_photoExtra)).getText().toString());
        assertEquals(View.INVISIBLE, photo.findViewById(R.id.spn_photoExtraDetail).getVisibility());

        photo = openPhoto(EXTRAS, "Part");
        // With items, the label reads Select followed by the label passed, and the spinner holds
        // the placeholder then both items, three entries in all.
        assertEquals("Select Part", ((TextView) photo.findViewById(R.id.lbl_photoExtra)).getText().toString());
        Spinner items = photo.findViewById(R.id.spn_photoExtraDetail);
        assertEquals(3, items.getAdapter().getCount());
        assertEquals(photo.getString(R.string.spn_FMPhotoNoItem), items.getAdapter().getItem(0));
        assertEquals("Lock", items.getAdapter().getItem(2));
    }

    @Test
    public void cameraPictureIsScaledAndTurnedAndSaveChecksFirst() throws Exception {
        FMPhoto photo = openPhoto(EXTRAS, "Part");
        // Saving before any picture is refused with an alert; null is passed where the clicked
        // view would go.
        photo.checkStoragePermissionThenSavePhoto(null);
        assertEquals("There is no photo to save!", alert());

        // A camera app that answers with an empty intent, as many do
        photo.takePhoto(null);
        // The 3000 by 1500 picture is scaled so its long side is 1280, giving 1280 by 640, then
        // turned a quarter by its EXIF orientation to 640 wide and 1280 high.
        Camera.takePicture(photo, picture(3000, 1500), ExifInterface.ORIENTATION_ROTATE_90, new Intent());
        Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.img_photo)).getDrawable()).getBitmap();
        assertEquals(640, shown.getWidth());
        assertEquals(1280, shown.getHeight());

        // A picture is present now, but with items shown and none chosen, the save asks for one
        // using the label.
        photo.checkStoragePermissionThenSavePhoto(null);
        assertEquals("Please select a Part", alert());

        // A picked file that is no image
        File unreadable = new File(photo.getCacheDir(), "unreadable.jpg");
        Files.write(unreadable.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        // The picked file can't be decoded and the save then finds no photo, so a failed read
        // leaves no picture rather than keeping the earlier one.
        photo.takePhoto(null);
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(unreadable)));
        photo.checkStoragePermissionThenSavePhoto(null);
        assertEquals("There is no photo to save!", alert());
    }

    @Test
    public void savedPhotoIsStoredUploadedAndReported() throws Exception {
        page().setUserID("7");
        FMPhoto photo = openPhoto(EXTRAS, "Part");
        photo.takePhoto(null);
        Camera.takePicture(photo, picture(100, 80), ExifInterface.ORIENTATION_NORMAL);
        ((Spinner) photo.findViewById(R.id.spn_photoExtraDetail)).setSelection(2);
        photo.checkStoragePermissionThenSavePhoto(null);
        // A successful save finishes the screen on its own after the upload, so the test waits for
        // that.
        assertTrue(Host.waitFor(photo::isFinishing));

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FM/Images");
        File[] saved = folder.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        // Exactly one JPEG lands in Pictures/FM/Images; its second byte, 0xD8, belongs to the JPEG
        // start marker.
        assertEquals((byte) 0xD8, Files.readAllBytes(saved[0].toPath())[1]);
        assertTrue(api.image("X2").exists());
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());

        // Handing FMPhoto's OK result back to the browser makes it call photoSaved with the chosen
        // item's ID.
        shadowOf(browser).receiveResult(photoRequest, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        assertEquals("javascript:photoSaved('X2')", lastUrl());
    }

    @Test
    public void refusedUploadFailsWithTryAgainAndCancelReturnsNothing() throws Exception {
        // No user set: the upload's body is left without its photo and the server refuses it
        FMPhoto photo = openPhoto("", "");
        photo.takePhoto(null);
        Camera.takePicture(photo, picture(100, 80), ExifInterface.ORIENTATION_NORMAL);
        photo.checkStoragePermissionThenSavePhoto(null);
        assertTrue(Host.waitFor(photo::isFinishing));
        // A refused upload ends the screen with result code 101 and stores no image for ITEM1.
        assertEquals(101, shadowOf(photo).getResultCode());
        assertFalse(api.image("ITEM1").exists());

        // Code 101 makes the browser call photoDidntSave for the item and show a Photo not saved!
        // dialog whose positive button starts FMPhoto again.
        shadowOf(browser).receiveResult(photoRequest, 101, shadowOf(photo).getResultIntent());
        assertEquals("javascript:photoDidntSave('ITEM1')", lastUrl());
        AlertDialog failed = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Photo not saved!", shadowOf(failed).getTitle());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(FMPhoto.class.getName(), nextStarted().getComponent().getClassName());

        photo = openPhoto("", "");
        photo.cancel(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(photo).getResultCode());
        // Loading the site first makes sure the photoDidntSave URL below comes from this cancel
        // and not from the earlier failure.
        webView.loadUrl("https://demo.example.test");
        shadowOf(browser).receiveResult(photoRequest, Activity.RESULT_CANCELED, shadowOf(photo).getResultIntent());
        assertEquals("javascript:photoDidntSave('ITEM1')", lastUrl());
    }
}
