/*
 * Tests FMBrowser's start with a saved default site, with location denied, with an uncaught error
 * and with no saved site, and the SiteDetails screen that saves, updates and deletes sites. Sites
 * come either from saveSite before start or from filling the screen's fields and saving there. The
 * training banner's layout height shows whether the loaded site is a training one.
 */
package au.com.ralredor.firematemobile;

import android.Manifest;
import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import launch.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FMBrowser's start and the site settings screen. */
public class SiteDetailsTest extends AppTest {

    /**
     * 80 when the loaded site is a training site, 0 otherwise.
     */
    private int bannerHeight() {
        return browser.findViewById(R.id.lbl_trainingNotification).getLayoutParams().height;
    }

    /**
     * Takes started-for-result intents until one opens SiteDetails; any before it are consumed,
     * and null means none was found.
     */
    private ShadowActivity.IntentForResult startedSiteDetails() {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(browser).getNextStartedActivityForResult()) != null; ) {
            if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(SiteDetails.class.getName())) {
                return started;
            }
        }
        return null;
    }

    private SiteDetails openSiteDetails() {
        return Robolectric.buildActivity(SiteDetails.class).setup().get();
    }

    /**
     * Fills the four fields and saves as the button would, passing null for the clicked view.
     */
    private static void fill(SiteDetails site, String name, String code, String address, boolean training) {
        ((EditText) site.findViewById(R.id.txt_siteName)).setText(name);
        ((EditText) site.findViewById(R.id.txt_siteCode)).setText(code);
        ((EditText) site.findViewById(R.id.txt_siteAddress)).setText(address);
        ((CheckBox) site.findViewById(R.id.chk_training)).setChecked(training);
        site.saveSite(null);
    }

    @Test
    public void startLoadsDefaultSiteWithBannerOnlyForTraining() {
        // The last argument 1 marks a training site: the banner opens to 80, while with 0 it
        // collapses.
        saveSite("Train", "TRAIN", "https://train.example.test", 1);
        start();
        assertEquals("https://train.example.test", lastUrl());
        assertEquals(80, bannerHeight());

        saveSite("Demo", "DEMO", "https://demo.example.test", 0);
        start();
        assertEquals("https://demo.example.test", lastUrl());
        assertEquals(0, bannerHeight());
    }

    @Test
    public void startWithoutLocationStillLoadsTheSiteAndPolls() throws Exception {
        // Location is denied before start; the site still loads, a poll still runs, and the
        // activity can be paused, stopped and destroyed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        saveSite("Demo", "DEMO", "https://demo.example.test", 0);
        start();
        assertEquals("https://demo.example.test", lastUrl());
        poll();
        controller.pause().stop().destroy();
    }

    @Test
    public void uncaughtErrorStillReachesTheSystemHandler() {
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        // A recording handler is set before start; whatever handler is the default after start
        // must pass the error on to it exactly once.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> seen.add(error));
        try {
            start();
            RuntimeException error = new RuntimeException("uncaught");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            assertEquals(Collections.singletonList(error), seen);
        } finally {
            // Restored so later tests keep the runner's own handler.
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    @Test
    public void firstRunOpensSiteDetails() {
        // With no saved site, start opens SiteDetails for a result.
        start();
        assertNotNull(startedSiteDetails());
    }

    @Test
    public void settingsSaveLoadsPollsAndBecomesDefault() throws Exception {
        saveSite("Demo", "DEMO", "https://demo.example.test", 0);
        start();
        shadowOf(browser).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult request = startedSiteDetails();

        SiteDetails site = openSiteDetails();
        // Saving a complete site finishes the screen with a result; feeding it back makes the
        // browser load the new site with the banner.
        fill(site, "Train", "TRAIN", "https://train.example.test", true);
        assertTrue(site.isFinishing());
        shadowOf(browser).receiveResult(request.intent, shadowOf(site).getResultCode(), shadowOf(site).getResultIntent());

        assertEquals("https://train.example.test", lastUrl());
        assertEquals(80, bannerHeight());
        page().setUserID("7");
        poll();
        // Only TRAIN's answer asks for dump uploads, and the token goes under the new code
        assertTrue(DataOperations.getUploadDumps());
        assertTrue(Host.waitFor(() -> api.token("TRAIN", "7") != null));

        // A fresh start still loads TRAIN, because the saved site became the default.
        start();
        assertEquals("https://train.example.test", lastUrl());
    }

    @Test
    public void blankFieldIsRefusedAndNothingSaved() {
        SiteDetails site = openSiteDetails();
        // A blank code is refused with a toast, the screen stays open and no row is written.
        fill(site, "Demo", "", "https://demo.example.test", false);
        assertFalse(site.isFinishing());
        assertEquals("Please enter the Site Name, Code and Web Address.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DataOperations.DatabasesTable.getSavedDatabases(data()).length);
    }

    @Test
    public void savingAnExistingNameUpdatesAndDeleteRemovesFromList() {
        saveSite("Demo", "DEMO", "https://old.example.test", 0);
        saveSite("Other", "OTHER", "https://other.example.test", 0);
        SiteDetails site = openSiteDetails();
        // The first saved site fills the fields
        assertEquals("Demo", ((EditText) site.findViewById(R.id.txt_siteName)).getText().toString());
        // Saving under an existing name updates that row, so two names remain and the address at
        // index 3 changes.
        fill(site, "Demo", "DEMO", "https://new.example.test", false);
        assertEquals(Activity.RESULT_OK, shadowOf(site).getResultCode());
        assertArrayEquals(new String[]{"Demo", "Other"}, DataOperations.DatabasesTable.getSavedDatabases(data()));
        assertEquals("https://new.example.test", DataOperations.DatabasesTable.getData("Demo", data())[3]);

        site = openSiteDetails();
        // Delete removes the site the screen opened on, Demo, leaving only Other in the list.
        site.deleteSite(null);
        Spinner list = site.findViewById(R.id.spn_savedSites);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Other", list.getAdapter().getItem(0));
    }
}
