package au.com.ralredor.firematemobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import apistub.Camera;
import launch.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A barcode scanned for the page. */
public class BarcodeScannerTest extends AppTest {
    private Intent scanRequest;

    @Before
    public void pollAllowingBarcodes() throws Exception {
        // With the permission already granted, BarcodeScanner opens its chooser straight away
        // instead of asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.install(RuntimeEnvironment.getApplication());
        saveSite("Demo", "DEMO", "https://demo.example.test", 0);
        start();
        poll();
    }

    /**
     * scanRequest is kept so the scanner's result can be returned to FMBrowser against the same
     * request.
     */
    private BarcodeScanner openScanner() throws Exception {
        shadowOf(browser).clickMenuItem(R.id.action_barcodeScanner);
        scanRequest = nextStarted();
        assertEquals("DEMO-BARCODE-KEY", scanRequest.getStringExtra("appKey"));
        return Robolectric.buildActivity(BarcodeScanner.class, scanRequest).setup().get();
    }

    private static Bitmap qrCode(String text) throws Exception {
        // Encodes the text as a 300×300 QR matrix and paints each module black or white, pixel by
        // pixel.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void scannedTextReachesThePageEscaped() throws Exception {
        BarcodeScanner scanner = openScanner();
        // The single quotes in the text test that FMBrowser escapes them before they go into the
        // javascript: URL.
        Camera.takePicture(scanner, qrCode("Door 'A' 12"), ExifInterface.ORIENTATION_NORMAL);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // Delivers the scanner's result to FMBrowser as the answer to its original request.
        shadowOf(browser).receiveResult(scanRequest, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("javascript:inputFromBarcodeScanner('Door \\'A\\' 12')", lastUrl());
    }

    @Test
    public void pictureWithoutBarcodeSendsNothing() throws Exception {
        BarcodeScanner scanner = openScanner();
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        Camera.takePicture(scanner, blank, ExifInterface.ORIENTATION_NORMAL);
        // Idles the main looper so the "No Barcode Found" dialog has been shown.
        Host.waitFor(() -> true);
        assertEquals("No Barcode Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Cancel finishes the scanner, which leaves the RESULT_CANCELED it set when it started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> true);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        shadowOf(browser).receiveResult(scanRequest, Activity.RESULT_CANCELED, shadowOf(scanner).getResultIntent());
        // Nothing is passed to the page, so the last URL is still the site's address.
        assertEquals("https://demo.example.test", lastUrl());
    }
}
