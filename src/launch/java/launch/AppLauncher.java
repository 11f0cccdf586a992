/*
 * Starts the app in its host: the API stand-in on this machine, then FMBrowser under
 * Robolectric from the real manifest, and prints what the screen holds. Not a test: run it
 * with the README's start command.
 */
package launch;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;
import au.com.ralredor.firematemobile.DataOperations;
import au.com.ralredor.firematemobile.FMBrowser;
import au.com.ralredor.firematemobile.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        ApiServer api = Host.startApi();
        try {
            Host.grantLocation();
            FMBrowser browser = Robolectric.buildActivity(FMBrowser.class).setup().get();
            Host.fireAlarm();
            // With a saved site the poll's answer comes back through the main looper
            if (new DataOperations().getCurrentDBCode() != null) {
                Host.waitFor(() -> !api.logs().isEmpty());
            }

            WebView webView = browser.findViewById(R.id.webview);
            System.out.println("Web page: " + shadowOf(webView).getLastLoadedUrl());
            Menu menu = ((Toolbar) browser.findViewById(R.id.my_toolbar)).getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    items.append(" [").append(menu.getItem(i).getTitle()).append("]");
                }
            }
            System.out.println("Menu:" + items);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
            }
            System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
            for (Intent next; (next = shadowOf(browser).getNextStartedActivity()) != null; ) {
                System.out.println("Started: " + (next.getComponent() != null ? next.getComponent().getClassName() : next.getAction()));
            }
        } finally {
            api.stop();
        }
    }
}
