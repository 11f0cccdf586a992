/*
 * Stand-in for the device's camera app (stubs/, see README), which Robolectric doesn't have:
 * it makes itself known for ACTION_IMAGE_CAPTURE and, when the app's picture chooser is
 * answered with it, writes the picture as a JPEG where the app asked (EXTRA_OUTPUT), with the
 * orientation in its EXIF data as a camera does, and returns RESULT_OK with no data, or with the
 * result intent given.
 */
package apistub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

public final class Camera {
    private Camera() {}

    public static void install(Context context) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Answers the chooser that the activity started last by taking the picture. */
    public static void takePicture(Activity activity, Bitmap picture, int exifOrientation) throws IOException {
        takePicture(activity, picture, exifOrientation, null);
    }

    public static void takePicture(Activity activity, Bitmap picture, int exifOrientation, Intent result) throws IOException {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(output.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
    }
}
