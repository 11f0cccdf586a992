/*
 * Runs the poll and what its answer changes in the browser: server availability, the disabled-user
 * lock, update prompts, the barcode menu item, the failure message for an unknown site code, and
 * the push token. Tests shape the answer with setLicensee for code DEMO, then call poll() or
 * pollAfter with an action. Effects that arrive later are awaited with Host.waitFor.
 */
package au.com.ralredor.firematemobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import launch.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The poll and what its answer drives, and the push token. */
public class PollTest extends AppTest {

    @Before
    public void startBrowser() {
        saveSite("Demo", "DEMO", "https://demo.example.test", 0);
        start();
    }

    /**
     * Reads the latest dialog without waiting first.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private boolean barcodeItemVisible() {
        return ((Toolbar) browser.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_barcodeScanner).isVisible();
    }

    @Test
    public void alarmPollsWithSiteCodeAndUserAndSetsServerAvailable() throws Exception {
        page().setUserID("7");
        poll();
        // A normal answer marks the server available and, with a user set, registers a push token
        // under the site code and that user.
        assertTrue(page().isServerAvailable());
        assertTrue(Host.waitFor(() -> api.token("DEMO", "7") != null));

        // ServerLocked in the answer turns availability off on the next poll.
        setLicensee("DEMO", "ServerLocked", true);
        poll();
        assertFalse(page().isServerAvailable());
    }

    @Test
    public void disabledUserIsLockedUntilAPollEnablesThem() throws Exception {
        page().setUserID("8");
        poll();
        // A user the answer doesn't enable gets a lock dialog that can't be cancelled.
        AlertDialog lock = dialog();
        assertTrue(lock.isShowing());
        assertEquals("Your user account is not enabled for Mobile Access. Please contact your user account administrator to enable access.",
                shadowOf(lock).getMessage());
        assertFalse(shadowOf(lock).isCancelable());

        setLicensee("DEMO", "Users", new JSONObject("{\"8\": true}"));
        // The answer now enables user 8, and the poll that follows the button press closes the
        // lock.
        pollAfter(() -> lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertFalse(lock.isShowing());
    }

    @Test
    public void newerVersionPromptsOptionallyOrMandatorily() throws Exception {
        setLicensee("DEMO", "MobileVersion", "2.0");
        setLicensee("DEMO", "UpdateLevel", 2);
        poll();
        AlertDialog prompt = dialog();
        assertEquals("New Version Available (2.0)", shadowOf(prompt).getTitle());
        // Level 2 is optional: the negative button dismisses the prompt and clears
        // c_adUpdatePrompt.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Copied because prompt is reassigned below and a lambda can only capture an effectively
        // final local.
        AlertDialog later = prompt;
        assertTrue(Host.waitFor(() -> !later.isShowing()));
        assertNull(browser.c_adUpdatePrompt);

        // Level 3 is mandatory, titled Critical Update!, and its positive button opens the app's
        // store page.
        setLicensee("DEMO", "UpdateLevel", 3);
        poll();
        prompt = dialog();
        assertEquals("Critical Update!", shadowOf(prompt).getTitle());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=au.com.ralredor.firematemobile", store.getDataString());
    }

    @Test
    public void barcodeMenuItemFollowsAllowBarcoding() throws Exception {
        // Hidden until a poll allows it; the default answer shows it and AllowBarcoding false
        // hides it again.
        assertFalse(barcodeItemVisible());
        poll();
        assertTrue(barcodeItemVisible());

        setLicensee("DEMO", "AllowBarcoding", false);
        poll();
        assertFalse(barcodeItemVisible());
    }

    @Test
    public void unknownSiteCodeSendsOneFailedMessageAndLogsTheError() throws Exception {
        final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
        // Copies each message with Message.obtain because the looper recycles the original once
        // handleMessage returns.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        // Constructing DataOperations with this code makes it the code pollServer sends, as the
        // logged body shows.
        new DataOperations("NOSUCHSITE");
        DataOperations.pollServer(0, 0, false, "1.0", "7", false, handler, RuntimeEnvironment.getApplication());

        assertTrue(Host.waitFor(() -> logCount("Android Poll - Error Response Code") == 1 && !messages.isEmpty()));
        // Waits briefly and runs the looper once more, so a late second message would be counted.
        Thread.sleep(200);
        Host.waitFor(() -> true);
        assertEquals(1, messages.size());
        assertFalse(messages.get(0).getData().getBoolean("PollSucceeded"));
        // The error record carries the request body
        JSONObject body = null;
        for (JSONObject record : api.logs()) {
            if (record.getString("Title").equals("Android Poll - Error Response Code")) {
                body = new JSONObject(record.getString("Data"));
            }
        }
        assertEquals("NOSUCHSITE", body.getString("LicenseeID"));
        assertEquals("1.0", body.getString("Version"));
        // The user id passed as the string 7 is sent as a number.
        assertEquals(7, body.getInt("UserID"));
    }

    @Test
    public void pushTokenFollowsTheUserAndAPushPolls() throws Exception {
        // The token is filed under the current site code and the user given.
        page().updatePushToken("9");
        assertTrue(Host.waitFor(() -> api.token("DEMO", "9") != null));

        FMMessagingService service = Robolectric.setupService(FMMessagingService.class);
        // A message with no data is handled without failing; one whose message is dopoll triggers
        // a poll, which pollAfter waits for.
        service.onMessageReceived(new RemoteMessage(Collections.emptyMap()));
        pollAfter(() -> service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "dopoll"))));
        assertTrue(Host.waitFor(() -> api.token("DEMO", "9") != null));
    }
}
