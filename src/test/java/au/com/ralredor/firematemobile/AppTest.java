package au.com.ralredor.firematemobile;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import apistub.ApiServer;
import launch.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FMBrowser as the app starts it, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set by startHost before each test; the remaining fields are set by start().
     */
    protected ApiServer api;
    protected ActivityController<FMBrowser> controller;
    protected FMBrowser browser;
    protected WebView webView;

    @Before
    public void startHost() throws Exception {
        api = Host.startApi();
        Host.grantLocation();
    }

    @After
    public void stopHost() {
        api.stop();
    }

    /**
     * A new helper on each call, opening the same database by name.
     */
    protected static DataHelper data() {
        return new DataHelper(RuntimeEnvironment.getApplication());
    }

    /** A saved site, made the default as SiteDetails does. */
    protected static void saveSite(String name, String code, String address, int training) {
        DataOperations.DatabasesTable.putData(code, name, address, 0, "", "", "", training, null, data());
        DataOperations.SettingsTable.getDefaultDatabase(data());
        DataOperations.SettingsTable.setDefaultDatabase(name, data());
    }

    protected FMBrowser start() {
        controller = Robolectric.buildActivity(FMBrowser.class).setup();
        browser = controller.get();
        webView = browser.findViewById(R.id.webview);
        return browser;
    }

    protected String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected FMBrowser.WebAppInterface page() {
        // The object FMBrowser registered for page script under the name "Android".
        return (FMBrowser.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** Changes one value of a licensee in the stand-in's data file. */
    protected void setLicensee(String code, String key, Object value) throws Exception {
        // The file is a JSON object keyed by site code. getJSONObject throws for an unknown code,
        // which fails the test.
        JSONObject all = new JSONObject(new String(Files.readAllBytes(api.dataFile().toPath()), StandardCharsets.UTF_8));
        all.getJSONObject(code).put(key, value);
        Files.write(api.dataFile().toPath(), all.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected int logCount(String titlePrefix) throws Exception {
        int count = 0;
        for (JSONObject record : api.logs()) {
            // optString gives an empty string for a record with no Title, so such records are not
            // counted.
            if (record.optString("Title").startsWith(titlePrefix)) {
                count++;
            }
        }
        return count;
    }

    /** Runs the action, then waits until a poll's answer has reached FMBrowser. */
    protected void pollAfter(Runnable action) throws Exception {
        // Counts the records first, so records from earlier polls can't satisfy the wait.
        int before = logCount("Poll Time") + logCount("Android Poll");
        action.run();
        // Fails the test if no new poll record arrives within ten seconds.
        assertTrue("no poll answered", Host.waitFor(() -> logCount("Poll Time") + logCount("Android Poll") > before));
        // A condition that is already true still idles the main looper once, which runs whatever
        // the poll's answer posted there.
        Host.waitFor(() -> true);
    }

    protected void poll() throws Exception {
        pollAfter(Host::fireAlarm);
    }

    protected Intent nextStarted() throws Exception {
        // Idles the main looper once, so any activity start that is already queued has run before
        // it is read.
        Host.waitFor(() -> true);
        return shadowOf(browser).getNextStartedActivity();
    }
}
