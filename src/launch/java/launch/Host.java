/*
 * The host's part of running the app under Robolectric: the API stand-in on this machine and
 * trusted by the app, location granted as the user would, the poll alarm fired, and the main
 * looper run until something is seen. Used by AppLauncher and the tests.
 */
package launch;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import apistub.ApiServer;
import au.com.ralredor.firematemobile.R;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private Host() {}

    /** The API stand-in on a copy of its data file, in a new folder, trusted by the app. */
    public static ApiServer startApi() throws Exception {
        File folder = Files.createTempDirectory("api").toFile();
        File data = new File(folder, "licensees.json");
        Files.copy(new File(System.getProperty("stubs.dir", "stubs/api"), "licensees.json").toPath(), data.toPath());
        Context context = RuntimeEnvironment.getApplication();
        ApiServer api = new ApiServer(context.getString(R.string.api_poll), data, folder);
        SSLContext.setDefault(api.sslContext());
        HttpsURLConnection.setDefaultSSLSocketFactory(api.sslContext().getSocketFactory());
        return api;
    }

    public static void grantLocation() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Fires the next alarm that the app scheduled. */
    public static void fireAlarm() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds; false after ten seconds. */
    public static boolean waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
