/*
 * Drives the main browser activity through its toolbar and menu, link handling, download requests
 * and completions, page load errors, the page's alert and confirm dialogs, its console and file
 * chooser, and reloading after a pause. Each test starts from one saved site at HOME with code
 * DEMO. The web view's clients are taken from its shadow and called directly, as the web view
 * would call them. Results are read back from the last loaded URL, the next started intent, the
 * latest dialog or toast, and the shadow download manager. FinishedDownloads answers
 * DownloadManager queries with a row the test chooses, so a completion broadcast sees that row.
 */
package au.com.ralredor.firematemobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import launch.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu, links, downloads, page errors, page dialogs, last page. */
@Config(shadows = BrowserTest.FinishedDownloads.class)
public class BrowserTest extends AppTest {
    /**
     * Address of the one saved site; every in-app URL these tests expect is built on it, and a
     * link to another host is the case sent to another app.
     */
    private static final String HOME = "https://demo.example.test";

    /** The download's row as DownloadManager reports it when it has finished. */
    @Implements(DownloadManager.class)
    public static class FinishedDownloads extends ShadowDownloadManager {
        /**
         * Static state shared by every query: the cursor always holds this one row, whatever ids
         * or filters the query carries, so a test must set it before each completion broadcast.
         * Its four values follow the column order built below: status, local URI, media type,
         * reason.
         */
        static Object[] row;

        /**
         * Builds a new one-row cursor on each call, so repeated broadcasts each read the row as it
         * stands at that moment.
         */
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_URI,
                    DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_REASON});
            cursor.addRow(row);
            return cursor;
        }
    }

    /**
     * Saves site Demo with code DEMO at HOME and starts the browser, so every test begins with
     * that site as the default.
     */
    @Before
    public void startBrowser() {
        saveSite("Demo", "DEMO", HOME, 0);
        start();
    }

    /**
     * Calls Host.waitFor once with an already-true condition, then returns the dialog shown most
     * recently.
     */
    private AlertDialog dialog() throws Exception {
        Host.waitFor(() -> true);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Clicks one of the DialogInterface buttons, such as BUTTON_POSITIVE or BUTTON_NEGATIVE, then
     * waits the same way as dialog(), so the click's effects are in place before the next
     * assertion.
     */
    private void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        Host.waitFor(() -> true);
    }

    /**
     * The client the browser set on the web view; tests call its callbacks directly instead of
     * loading real pages.
     */
    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void menuItems() throws Exception {
        // Another page is loaded first, so finding HOME as the last URL afterwards shows that a
        // toolbar button acted, and not the start-up load.
        webView.loadUrl(HOME + "/Content/Other.htm");
        Toolbar toolbar = browser.findViewById(R.id.my_toolbar);
        // Clicks each ImageButton among the toolbar's direct children rather than one found by id;
        // the check below only needs HOME to be the last URL after all of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(HOME, lastUrl());

        shadowOf(browser).clickMenuItem(R.id.action_logout);
        assertEquals(HOME + "/Content/Account/Logout.htm", lastUrl());

        // A cookie is set first, so the null after the clean-up shows cookies were removed and not
        // merely absent.
        CookieManager.getInstance().setCookie(HOME, "session=abc");
        shadowOf(browser).clickMenuItem(R.id.action_clearCacheFull);
        assertEquals("Clean up?", shadowOf(dialog()).getTitle());
        // Nothing is cleared until the positive button is pressed; the title check above only
        // shows that confirmation was asked for.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(CookieManager.getInstance().getCookie(HOME));
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertEquals(HOME, lastUrl());

        shadowOf(browser).clickMenuItem(R.id.action_about);
        // Finds the Remote Support button anywhere in the about dialog's window, then keeps its
        // parent group, so both support buttons are searched for within that one group.
        ViewGroup about = (ViewGroup) ((Button) findButton(dialog().getWindow().getDecorView(), "Remote Support")).getParent();
        findButton(about, "Remote Support").performClick();
        assertEquals("https://play.google.com/store/search?q=LogMeIn%20Rescue", nextStarted().getDataString());
        // Opening the console gives the console view a height of 600 and shrinks the web view to
        // height 0.
        findButton(about, "JavaScript Console").performClick();
        assertEquals(600, browser.findViewById(R.id.textSupportConsole).getLayoutParams().height);
        assertEquals(0, webView.getLayoutParams().height);

        // Back asks for confirmation with an exit dialog and does not finish the activity by
        // itself.
        browser.onBackPressed();
        assertEquals("Exit RalreDor?", shadowOf(dialog()).getTitle());
        assertFalse(browser.isFinishing());

        // Confirming exit finishes the activity and leaves the userid cookie on HOME set to an
        // empty quoted value.
        shadowOf(browser).clickMenuItem(R.id.action_exit);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("userid=''"));
        assertTrue(browser.isFinishing());
    }

    /**
     * Depth-first search for the first Button whose text equals text exactly, visiting children in
     * index order; returns null when no button in the tree matches.
     */
    private static View findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void linksGoToTheirAppsThePageOrDownloads() throws Exception {
        // A tel: link is taken over, so the call returns true, and handed to a dial intent instead
        // of loading in the web view.
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:0299998888"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        client().shouldOverrideUrlLoading(webView, "mailto:help@example.test");
        assertEquals("mailto:help@example.test", nextStarted().getDataString());

        // A page on HOME loads in the web view itself.
        client().shouldOverrideUrlLoading(webView, HOME + "/Content/Jobs.htm");
        assertEquals(HOME + "/Content/Jobs.htm", lastUrl());
        // A page on another host opens in another app with ACTION_VIEW, and the web view keeps
        // Jobs.htm as its last URL.
        client().shouldOverrideUrlLoading(webView, "https://elsewhere.example.test/page.html");
        Intent browserApp = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browserApp.getAction());
        assertEquals("https://elsewhere.example.test/page.html", browserApp.getDataString());
        assertEquals(HOME + "/Content/Jobs.htm", lastUrl());

        DownloadManager downloads = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        // A link under /Files/ on HOME becomes a DownloadManager request rather than a page load.
        // The request's id is stored under SavedDownloadIDs in the DownloadIDs preferences, which
        // is the id the completion test matches broadcasts against.
        client().shouldOverrideUrlLoading(webView, HOME + "/Files/report.pdf");
        assertEquals(1, shadowOf(downloads).getRequestCount());
        long saved = browser.getSharedPreferences("DownloadIDs", Context.MODE_PRIVATE).getLong("SavedDownloadIDs", 0);
        assertEquals(HOME + "/Files/report.pdf", shadowOf(shadowOf(downloads).getRequest(saved)).getUri().toString());

        // A download the web view starts itself goes through the download listener; this second
        // request replaces the saved id and takes its MIME type from the listener's mimetype
        // argument.
        shadowOf(webView).getDownloadListener().onDownloadStart(HOME + "/Files/list.csv", "agent", "", "text/csv", 10);
        assertEquals(2, shadowOf(downloads).getRequestCount());
        saved = browser.getSharedPreferences("DownloadIDs", Context.MODE_PRIVATE).getLong("SavedDownloadIDs", 0);
        assertEquals("text/csv", shadowOf(shadowOf(downloads).getRequest(saved)).getMimeType().toString());
    }

    /**
     * Broadcasts a download-complete intent carrying id, then waits once so the receiver has run
     * before the test checks what it did.
     */
    private void downloadFinished(long id) throws Exception {
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        RuntimeEnvironment.getApplication().sendBroadcast(done);
        Host.waitFor(() -> true);
    }

    @Test
    public void finishedDownloadOpensThroughTheFileProviderOrToasts() throws Exception {
        // Drains every activity started during set-up, so the null check below can only fail on a
        // start caused by the broadcast for id 6.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        // Makes 5 the download the browser waits for; commit writes at once, so the receiver reads
        // it.
        browser.getSharedPreferences("DownloadIDs", Context.MODE_PRIVATE).edit().putLong("SavedDownloadIDs", 5).commit();
        File file = new File(browser.getExternalFilesDir(null), "report.pdf");
        FinishedDownloads.row = new Object[]{DownloadManager.STATUS_SUCCESSFUL, Uri.fromFile(file).toString(), "application/pdf", 0};

        // Id 6 is not the saved id, so nothing is opened even though the row reports success.
        downloadFinished(6);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // With the matching id the file is opened through a content URI under the app's provider
        // authority, typed with the row's media type and granted read permission.
        downloadFinished(5);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("content", open.getData().getScheme());
        assertEquals("au.com.ralredor.firematemobile.provider", open.getData().getAuthority());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A failure whose reason is 404 gets the explanatory message.
        FinishedDownloads.row = new Object[]{DownloadManager.STATUS_FAILED, null, null, 404};
        downloadFinished(5);
        assertEquals("Download Failed!\r\n\r\nEither the File Type cannot be downloaded or the File does not exist", ShadowToast.getTextOfLatestToast());
        // Another failure reason is shown by its number; ERROR_INSUFFICIENT_SPACE is 1006 among
        // the platform's constants.
        FinishedDownloads.row = new Object[]{DownloadManager.STATUS_FAILED, null, null, DownloadManager.ERROR_INSUFFICIENT_SPACE};
        downloadFinished(5);
        assertEquals("Download Failed! - Error Code: 1006", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageErrorsReloadOnceThenGoOfflineAndLog() throws Exception {
        // The first error for a page loads no data.
        client().onReceivedError(webView, -2, "host lookup", HOME + "/Content/Jobs.htm");
        assertNull(shadowOf(webView).getLastLoadData());

        // An error for favicon.ico does not bring up the offline page.
        client().onReceivedError(webView, -2, "host lookup", HOME + "/favicon.ico");
        assertNull(shadowOf(webView).getLastLoadData());

        // The second error for the page loads offline HTML containing ANDROID OFFLINE, shows an
        // Offline! dialog and sends exactly one log record titled onReceivedError, tagged with the
        // site code DEMO.
        client().onReceivedError(webView, -2, "host lookup", HOME + "/Content/Jobs.htm");
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("ANDROID OFFLINE"));
        assertEquals("Offline!", shadowOf(dialog()).getTitle());
        assertTrue(Host.waitFor(() -> logCount("Android Error - onReceivedError") == 1));
        for (org.json.JSONObject record : api.logs()) {
            if (record.getString("Title").equals("Android Error - onReceivedError")) {
                assertEquals("DEMO", record.getString("LicenseeID"));
            }
        }

        // An HTTP error response only shows a toast; the request argument is null here and is not
        // needed for that.
        client().onReceivedHttpError(webView, null, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals("Can't Load Page!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageDialogsConsoleAndFileChooser() throws Exception {
        // One-element arrays let the lambdas record results, since a lambda can only capture
        // effectively final locals.
        final boolean[] answered = new boolean[1];
        // Pressing the alert's positive button confirms the JsResult, which runs the receiver
        // passed to its constructor.
        chrome().onJsAlert(webView, HOME, "Saved", new JsResult(result -> answered[0] = true));
        assertEquals("Saved", shadowOf(dialog()).getMessage());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(answered[0]);

        JsResult confirm = new JsResult(result -> { });
        chrome().onJsConfirm(webView, HOME, "Delete?", confirm);
        assertEquals("Delete?", shadowOf(dialog()).getMessage());
        // The negative button cancels the confirm rather than confirming it.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        // Writes 100 console lines of 34 to 36 characters each, more than 3500 characters in all;
        // the console staying under 2100 while still holding the newest line shows older text is
        // dropped.
        for (int i = 0; i < 100; i++) {
            chrome().onConsoleMessage(new ConsoleMessage("message " + i, "app.js", i, ConsoleMessage.MessageLevel.LOG));
        }
        String console = ((TextView) browser.findViewById(R.id.textSupportConsole)).getText().toString();
        assertTrue(console.length() < 2100);
        assertTrue(console.contains("message 99 -- From line 99 of app.js"));

        final Uri[][] chosen = new Uri[1][];
        // The chooser's result comes back through the activity result, and the picked URI reaches
        // the page's callback as the first element of the array.
        chrome().onShowFileChooser(webView, uris -> chosen[0] = uris, null);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), chosen[0][0]);
    }

    @Test
    public void lastPageIsReloadedUnlessAResultJustLoaded() throws Exception {
        // Jobs.htm goes through the client while Other.htm is loaded directly; after pause and
        // resume the browser reloads Jobs.htm, the page that passed through the client.
        client().shouldOverrideUrlLoading(webView, HOME + "/Content/Jobs.htm");
        controller.pause();
        webView.loadUrl(HOME + "/Content/Other.htm");
        controller.resume();
        assertEquals(HOME + "/Content/Jobs.htm", lastUrl());

        // When a photo result arrives between pause and resume, resume leaves the result's
        // photoDidntSave call as the latest URL instead of reloading the page.
        page().takePhoto("ITEM1", "Door", "", "");
        Intent photo = nextStarted();
        controller.pause();
        shadowOf(browser).receiveResult(photo, Activity.RESULT_CANCELED, new Intent().putExtra("ItemGUID", "ITEM1"));
        controller.resume();
        assertEquals("javascript:photoDidntSave('ITEM1')", lastUrl());
    }
}
