package au.com.ralredor.firematemobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import launch.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4, 5 and 12: the poll, the update prompt, the lock and the push token. */
public class PollTest extends AppTest {

    @Test
    public void alarmPollsWithSiteCodeAndUserAndSetsServerAvailable() throws Exception {
        saveSite("Demo", "DEMO", "https://demo.example.test", 0);
        start();
        page().setUserID("7");
        poll();
        assertTrue(page().isServerAvailable());
        assertTrue(Host.waitFor(() -> api.token("DEMO", "7") != null));

        setLicensee("DEMO", "ServerLocked", true);
        poll();
        assertFalse(page().isServerAvailable());
    }
}
