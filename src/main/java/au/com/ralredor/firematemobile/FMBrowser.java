/*
 * Hosts the web app in a WebView and connects it to native Android features. onCreate reads the
 * stored site details, starts location updates, arms a repeating server poll and opens the site.
 * openFMWeb configures the WebView once: its settings, the "Android" JavaScript bridge, and
 * clients that route links, handle load errors, show JavaScript dialogs, grant geolocation, pick
 * files and start downloads. Each poll result comes back on the main-thread Handler, which drives
 * the update prompt, the lock dialog, barcode menu visibility and push token registration. Child
 * activities report back through onActivityResult, which calls JavaScript functions on the page,
 * and the last URL is written to shared preferences on pause and reloaded on resume.
 */
package au.com.ralredor.firematemobile;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.Calendar;

/**
 * Single activity that owns the WebView, the poll alarm, the location listener and every dialog
 * the app shows; most state lives in the c_ fields below and is shared between lifecycle
 * callbacks, the poll Handler and the JavaScript bridge.
 */
public class FMBrowser extends AppCompatActivity {
    // region CONSTANTS ----------------------------------------------------------------------------
    public static final String STATE_FMW_ADDRESS = "RalreDorMobile Web Address";
    public static final String RECEIVER_MESSAGE = "RECEIVER_MESSAGE";
    public static final String RECEIVER_INTENT = "RECEIVER_INTENT";
    public static final String STATE_FMW_COOKIES = "";
    /**
     * Request code for the file chooser; its value 10 differs from the ACTIVITY_ codes 0 to 2, so
     * onActivityResult can route all four through one inner switch.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 10;
    /**
     * Compared against the result code, not the request code, in onActivityResult; 101 differs
     * from RESULT_OK (-1) and RESULT_CANCELED (0), so the photo activity can report a failed save
     * separately from a plain cancel.
     */
    private static final int INTENT_RESULT_FAILED = 101;
    /**
     * Milliseconds; setupAlarm multiplies it by 5 to get the first poll delay.
     */
    public static final long ONE_SECOND = 1000;

    /**
     * Permission request codes reuse the values 0 to 2 of the ACTIVITY_ codes, but they arrive
     * through onRequestPermissionsResult rather than onActivityResult, so the two sets never meet
     * in one switch.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 0;
    public static final int REQUEST_FINE_LOCATION = 1;
    public static final int REQUEST_CAMERA_PERMISSION = 2;
    //endregion

    // region ACTIVITY CONSTANTS  ------------------------------------------------------------------
    public static final int ACTIVITY_ADDRESS = 0;
    /**
     * Request codes for startActivityForResult; the matching results are picked out by the inner
     * switch of onActivityResult.
     */
    public static final int ACTIVITY_BARCODE = 1;
    public static final int ACTIVITY_SAVEPHOTO = 2;
    //endregion

    // region CLASS FIELDS -------------------------------------------------------------------------
    private CookieManager c_cmCookieManager;
    /**
     * Base site address, loaded from the default stored details in onCreate or replaced by the
     * site details screen; an empty value makes openFMWeb open site settings, and the value also
     * feeds isFMWebHost and the cookies written by logoutWebApp.
     */
    private String c_sFMWAddress;
    private WebView c_wvBrowser;
    /**
     * Becomes true once openFMWeb has configured the WebView, after which openFMWeb only loads
     * URLs.
     */
    private boolean c_haveOpenedFMWeb = false;
    /**
     * Stays null when onCreate finds no stored details, until the first site details result
     * creates it.
     */
    private DataOperations c_dataOps;
    /**
     * Holds "latitude, longitude" text from the last fix, or "DISABLED" once the provider is
     * switched off.
     */
    private String c_sLoc;
    /**
     * App versionName, compared with the DesiredVersion of each poll to decide whether to prompt
     * for an update.
     */
    private String c_sVersion;
    private double c_dLat;
    private double c_dLong;
    /**
     * Sent with every poll alongside the coordinates, which keep their last values when the
     * provider is disabled.
     */
    private boolean c_bGPSDisabled;
    /**
     * Database code from the stored or chosen site; passed to error logging and push token
     * registration.
     */
    public String c_sDatabaseCode;
    private AlarmManager c_alarmManager;
    /**
     * Starts as "undefined" and is replaced when the page calls setUserID or updatePushToken;
     * polls, dumps, photos and token registration all read it.
     */
    private String c_sUserID;
    private PendingIntent c_pendingIntent;
    private BroadcastReceiver c_broadcastReceiver;
    /**
     * Time the user last chose "Update Later"; updateApp uses it to space out optional prompts.
     */
    public Calendar c_calUpdateLastPrompt;
    /**
     * Non-null while an update dialog exists, so repeated polls do not stack duplicate prompts.
     */
    public AlertDialog c_adUpdatePrompt;
    /**
     * Built by lockApp and discarded by showHideLock(true); a non-null value that is not showing
     * is shown again on the next lock.
     */
    public AlertDialog c_adLockWarning;
    /**
     * True between onResume and onPause; the WebView error handler only acts while this is set.
     */
    private boolean c_bFMAlive = false;
    private Menu c_Menu;
    /**
     * Boxed so that null means no successful poll yet, in which case the barcode menu item stays
     * hidden.
     */
    private Boolean c_bAllowBarcoding;
    private String c_sBarcodeLicenseKey;
    private WebAppInterface c_webAppInterface;
    /**
     * Set just before a child activity's result makes the page navigate or receive a JavaScript
     * call, so the following onResume skips reloading the saved last URL; onResume clears it
     * again.
     */
    private boolean c_bDoNotLoadUrlOnResume = false;
    /**
     * Rolling text of JavaScript console messages shown in the support console view.
     */
    private String c_sJSLog = "";
    private boolean c_bJSConsoleShowing = false;
    /**
     * Set from permission results; both flags start false in each new instance.
     */
    public boolean c_permissionToWrite = false;
    public boolean c_permissionForCamera = false;
    /**
     * Application context used for toasts, preferences, network checks and the photo intent
     * extras; assigned partway through onCreate.
     */
    private Context c_context;
    /**
     * Previous default uncaught exception handler, chained from the replacement and put back in
     * onDestroy.
     */
    private Thread.UncaughtExceptionHandler c_defaultExceptionHandler;
    /**
     * Origin and callback of a geolocation request held while the location permission dialog is
     * open; onRequestPermissionsResult answers them.
     */
    private String c_sGeolocationOrigin;
    private GeolocationPermissions.Callback c_GeolocationCallback;
    /**
     * Pending file chooser callbacks, one per WebView API style; each is answered once from
     * onActivityResult and then set to null.
     */
    private ValueCallback<Uri> c_UploadMessage;
    private ValueCallback<Uri[]> c_FilePathCallback;
    /**
     * Latest SpecialFlags string from a poll; only logged.
     */
    private String c_sSpecialFlags;

    //endregion

    // region GPS ----------------------------------------------------------------------------------
    private final LocationListener c_locationListener = new LocationListener() {
        // Each fix overwrites the coordinates that doPoll sends and rebuilds c_sLoc, for example
        // latitude -33.8 and longitude 151.2 give "-33.8, 151.2", and clears the disabled flag.
        @Override
        public void onLocationChanged(Location location) {
            c_sLoc = String.valueOf(location.getLatitude()) + ", " + String.valueOf(location.getLongitude());
            c_dLat = location.getLatitude();
            c_dLong = location.getLongitude();
            c_bGPSDisabled = false;
        }

        // Marks the location as disabled; c_dLat and c_dLong keep their last values and still go
        // out with the poll.
        @Override
        public void onProviderDisabled(String provider) {
            c_sLoc = "DISABLED";
            c_bGPSDisabled = true;
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    //endregion

    // region WEB CALLBACKS ------------------------------------------------------------------------
    // Poll Callback
    private Handler c_Handler = new Handler(Looper.getMainLooper()) {
        // Bound to the main looper so a poll running on a background thread can post its result
        // here and have it touch dialogs, the menu and the JavaScript bridge on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            // The keys read below must match those the poll puts into the message bundle; missing
            // booleans and ints read as false or 0, missing strings as null.
            Bundle b = msg.getData();
            boolean enabled = b.getBoolean("Enabled");
            String desiredVersion = b.getString("DesiredVersion");
            int iUpdateLevel = b.getInt("UpdateLevel");
            boolean serverAvailable = b.getBoolean("ServerAvailable");
            boolean uploadDumps = b.getBoolean("UploadDumps");
            boolean bAllowBarcoding = b.getBoolean("AllowBarcoding");
            c_sSpecialFlags = b.getString("SpecialFlags");
            Log.e("SF",String.valueOf(c_sSpecialFlags));
            String sBarcodeLicenseKey = b.getString("BarcodeLicenseKey");

            try {
                // A version other than the installed one goes to updateApp, where the update level
                // chooses an optional or mandatory prompt; a null DesiredVersion throws here and
                // the empty catch skips both this and the lock step, while the rest of the method
                // still runs.
                if (!desiredVersion.equals(c_sVersion)) {
                    updateApp(desiredVersion, iUpdateLevel);
                }
                // A disabled account shows the lock dialog; an enabled one passes true to
                // showHideLock, which dismisses and discards any showing lock dialog.
                if (!enabled) {
                    lockApp();
                } else {
                    showHideLock(true);
                }
            } catch (Exception ignored) {
            }

            // The barcode permission only changes on a successful poll, so a failed poll keeps the
            // last known setting, while the license key below is replaced every time.
            if (b.getBoolean("PollSucceeded")) {
                c_bAllowBarcoding = bAllowBarcoding;
            }

            // Passed as the appKey extra to the barcode scanner the next time it is launched.
            c_sBarcodeLicenseKey = sBarcodeLicenseKey;

            // Makes the system call onCreateOptionsMenu again so the barcode item's visibility
            // follows the new permission.
            invalidateOptionsMenu();

            // Register the push token for the current user
            createToken(c_sUserID);

            // Inform page of current server status and whether to upload dumps
            c_webAppInterface.setServerAvailable(serverAvailable);
            // These values are read by the page through isServerAvailable and by returnDBDump when
            // deciding whether to upload.
            c_webAppInterface.setUploadDumps(uploadDumps);
        }
    };

    // endregion

    // region ACTIVITIES AND LISTENERS -------------------------------------------------------------

    // When the intent is finished!
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Outer switch on the result code, inner switch on the request code; result codes other
        // than OK, canceled and INTENT_RESULT_FAILED are ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case ACTIVITY_ADDRESS:
                        // The site details screen returns the new address, database code and
                        // training flag in its extras.
                        c_sFMWAddress = data.getExtras().getString("FMAddress");

                        c_sDatabaseCode = data.getExtras().getString("DBCode");

                        // c_dataOps is null when onCreate found no stored details, so the first
                        // chosen site creates it; otherwise the existing object just switches
                        // polling server.
                        if (c_dataOps == null) {
                            c_dataOps = new DataOperations(c_sDatabaseCode);
                        } else {
                            c_dataOps.setCurrentPollingServer(c_sDatabaseCode);
                        }

                        // Set notification
                        toggleTrainingNotification(data.getExtras().getInt("IsTraining"));

                        // Lets try reloading the web site with the new address!
                        c_bDoNotLoadUrlOnResume = true;
                        // The flag is set before openFMWeb because onResume runs after this
                        // callback and would otherwise reload the saved last URL from the previous
                        // site.
                        openFMWeb(c_sFMWAddress);
                        break;
                    case ACTIVITY_BARCODE: {
                        // If we have an open web view, we should submit it to that
                        String id = data.getExtras().getString("barcodeData");
                        if (id != null) {
                            // Escape so the scanned text cannot break out of the JS string
                            id = id.replace("\\", "\\\\").replace("'", "\\'");
                        }
                        // A scan of O'Neil reaches the page as inputFromBarcodeScanner('O\'Neil');
                        // a null id skips escaping and is concatenated as the text null.
                        c_wvBrowser.loadUrl("javascript:inputFromBarcodeScanner('" + id + "')");

                        break;
                    }
                    case ACTIVITY_SAVEPHOTO: {
                        String id = data.getExtras().getString("ItemGUID");

                        c_bDoNotLoadUrlOnResume = true;
                        // The page's photoSaved function receives the ItemGUID that the photo
                        // activity returns; the flag keeps onResume from navigating away before it
                        // runs.
                        c_wvBrowser.loadUrl("javascript:photoSaved('" + id + "')");

                        break;
                    }

                    // The callback used depends on the API level: Lollipop and later answer
                    // c_FilePathCallback set by onShowFileChooser, KitKat and earlier answer
                    // c_UploadMessage set by openFileChooser.
                    case INPUT_FILE_REQUEST_CODE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            String dataString = data.getDataString();
                            Log.e("data", String.valueOf(dataString));

                            // A null array tells the WebView no file was picked, which happens
                            // when the result has no data string.
                            Uri[] results = null;

                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }

                            // The callback is cleared after answering so the next chooser request
                            // starts without a pending one.
                            c_FilePathCallback.onReceiveValue(results);
                            c_FilePathCallback = null;
                        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            Uri result = null;
                            if (data != null) {
                                try {
                                    String path = FMOperations.getPath(c_context, data.getData());
                                    result = Uri.parse("file://" + path);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            c_UploadMessage.onReceiveValue(result);
                            c_UploadMessage = null;
                        }
                        break;
                }
                break;
            // A canceled photo still tells the page which item was not saved, and a canceled file
            // chooser answers its callback with null so the page can open another chooser.
            case Activity.RESULT_CANCELED:
                switch (requestCode) {
                    case ACTIVITY_SAVEPHOTO: {
                        String id = data.getExtras().getString("ItemGUID");
                        c_bDoNotLoadUrlOnResume = true;
                        c_wvBrowser.loadUrl("javascript:photoDidntSave('" + id + "')");
                        break;
                    }
                    case INPUT_FILE_REQUEST_CODE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            c_FilePathCallback.onReceiveValue(null);
                            c_FilePathCallback = null;
                        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            c_UploadMessage.onReceiveValue(null);
                            c_UploadMessage = null;
                        }
                        break;
                }
                break;
            // The photo activity reports a failed save with this custom code; the page is told
            // first, then a dialog offers to retry.
            case INTENT_RESULT_FAILED: {
                switch (requestCode) {
                    case ACTIVITY_SAVEPHOTO: {
                        String id = data.getExtras().getString("ItemGUID");
                        c_bDoNotLoadUrlOnResume = true;
                        c_wvBrowser.loadUrl("javascript:photoDidntSave('" + id + "')");

                        // Show a popup telling the user there was a problem
                        final Intent originalIntent = data.getExtras().getParcelable("OriginalIntent");
                        // "Try Again" relaunches the OriginalIntent the photo activity returned,
                        // under the same request code, so its result comes back through this
                        // method again.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                startActivityForResult(originalIntent, ACTIVITY_SAVEPHOTO);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
                        builder.setMessage("Something went wrong when trying to save a Photo. Please ensure you have a stable internet connection and try again.");
                        builder.setTitle("Photo not saved!");
                        builder.show();
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Each case reads only grantResults[0] because each request here asks for a single
        // permission; an empty array means the request was canceled.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // A grant sets the flag; a denial leaves it false and nothing else happens.
            case REQUEST_STORAGE_PERMISSION:
                // If permission request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted for writing to external storage.
                    c_permissionToWrite = true;
                }
                return;
            // The user's answer goes to the geolocation callback stored by
            // onGeolocationPermissionsShowPrompt; retain is false, so the WebView asks again in a
            // later session.
            case REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (c_GeolocationCallback != null) {
                    // Call the website with the success/failed result for the geolocation callback
                    c_GeolocationCallback.invoke(c_sGeolocationOrigin, allow, false);
                }

                return;
            }
            // A grant sets the camera flag; a denial leaves it false.
            case REQUEST_CAMERA_PERMISSION: {
                // If permission request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted for the camera.
                    c_permissionForCamera = true;
                }
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, and before the receiver and
        // exception handler need any views.
        setContentView(R.layout.activity_fmbrowser);

        // Register to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("my-event"));

        // Handle unhandled errors!
        c_defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is kept so this one can chain to it and onDestroy can
        // restore it; a crash shows the toast and then normal crash handling continues.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                // This wraps the default handler for every thread. Uncaught exceptions show a
                // toast, then the default crash handling ends the app.
                FMOperations.showToast("Generic Unhandled Exception!", c_context);
                if (c_defaultExceptionHandler != null) c_defaultExceptionHandler.uncaughtException(paramThread, paramThrowable);
            }
        });

        // Set the logo and remove the app name for Margins
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        try {
            // Wrapped in try because getSupportActionBar could return null; clearing the title
            // leaves room for the logo set as the navigation icon.
            getSupportActionBar().setTitle(null);
        } catch (Exception ignored) {
        }
        // The navigation icon fires android.R.id.home, which onOptionsItemSelected maps to opening
        // the home page.
        myToolbar.setNavigationIcon(R.drawable.logo_long_40px_fmsoftware);

        // The application context is stored here and used by everything below, including the
        // uncaught exception toast.
        c_context = getApplicationContext();

        // Opens the local database that DatabasesTable.getDataDefault reads the stored site from.
        DataHelper dataHelper = new DataHelper(c_context);

        // Set up default location variable
        c_sLoc = "";
        c_sVersion = "";
        // These defaults are what polls send until location, package info or the page supply real
        // values.
        c_sUserID = "undefined";

        // Javascript interface
        c_webAppInterface = new WebAppInterface(this);

        // Initialise the web view
        c_wvBrowser = (WebView) findViewById(R.id.webview);

        // Initialise Cookie Manager
        CookieSyncManager.createInstance(this);
        // CookieSyncManager.createInstance is called first for older platforms that need it before
        // cookies are used.
        c_cmCookieManager = CookieManager.getInstance();

        PackageInfo packageInfo = null;

        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If package info cannot be read the version stays empty, so any DesiredVersion from a
        // poll differs from it and triggers updateApp.
        if (packageInfo != null) {
            c_sVersion = packageInfo.versionName;
        }

        // Listen for location updates
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // An empty Criteria with enabledOnly false picks the best provider even if it is currently
        // disabled; null or empty means the device has none.
        String provider = locationManager.getBestProvider(new Criteria(), false);

        if (provider != null && !provider.equals("")) {

            // On Marshmallow and later without either location permission no updates are requested
            // and c_dLat and c_dLong stay 0.0; since this is only done in onCreate, a later grant
            // takes effect when the activity is next created.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // No location permission, so no location updates.

            } else {

                // When five minutes have passed & moved 0 metres, inform app of update.
                locationManager.requestLocationUpdates(provider, 300000, 0, c_locationListener);

            }
        }

        // Data Operations to save details to database
        try {
            // Index 1 of the stored default details holds the database code, index 3 the site
            // address and index 8 the training flag; any exception, such as no stored site, leaves
            // the address empty and c_dataOps null.
            String[] sDetails = DataOperations.DatabasesTable.getDataDefault(dataHelper);
            c_dataOps = new DataOperations(sDetails[1]);
            c_sDatabaseCode = sDetails[1];

            // Set training mode if it has been on previously
            try {
                // A value of 1 shows the training banner; a parse failure leaves the banner as
                // laid out.
                toggleTrainingNotification(Integer.parseInt(sDetails[8]));
            } catch (Exception ignored) {
            }

            // The stored site address becomes the home address used by openFM and the other
            // navigation helpers.
            c_sFMWAddress = sDetails[3];
        } catch (Exception ex) {
            // If we don't have site details, send user to add them!
            c_sFMWAddress = "";
        }

        // Start the alarm to do background data sync!
        setupAlarm();

        // Load the default or last page!
        if (savedInstanceState != null) {
            // Load last page..
            String lastPage = c_context.getApplicationContext().getSharedPreferences(c_context.getPackageName(), 0)
                    .getString("lastUrl", "");

            // On recreation the last URL saved by onPause is preferred over the home address, for
            // example a detail page open before rotation reopens instead of the home page.
            if (!lastPage.equals("")) {
                openFMWeb(lastPage);
            } else {
                openFMWeb(c_sFMWAddress);
            }
        } else {
            // Load default webpage!
            try {
                openFMWeb(c_sFMWAddress);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Check if we have permission to write
        if (!c_permissionToWrite && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // c_permissionToWrite is false at this point in a fresh instance, so on Marshmallow
            // and later a missing storage permission is requested; the answer arrives in
            // onRequestPermissionsResult.
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!c_permissionToWrite) {
                    // Request permission.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_STORAGE_PERMISSION);
                }
            }
        }

        // Make sure Google Services are available
        new GoogleApiAvailability().makeGooglePlayServicesAvailable(this);

        // Enable push notifications
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fmbrowser, menu);

        // Menu item for barcodes
        c_Menu = menu;
        // The barcode item stays hidden until a successful poll sets c_bAllowBarcoding; the poll
        // Handler calls invalidateOptionsMenu to rerun this.
        MenuItem barcodeOption = c_Menu.findItem(R.id.action_barcodeScanner);
        if (c_bAllowBarcoding != null) {
            barcodeOption.setVisible(c_bAllowBarcoding);
        } else {
            barcodeOption.setVisible(false);
        }

        // Test Flags
        if(c_sSpecialFlags != null){
           Log.e("SF",c_sSpecialFlags);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The logo in the toolbar and both open menu items share one action: load the home
            // address.
            case android.R.id.home:
            case R.id.action_iconOpenFM:
            case R.id.action_openFM:
                openFM();
                return true;
            case R.id.action_clearCacheFull:
                refreshApp();
                return true;
            case R.id.action_logout:
                doLogout();
                return true;
            case R.id.action_barcodeScanner:
                startBarcodeScanner();
                return true;
            case R.id.action_settings:
                openSiteSettings();
                return true;
            case R.id.action_about:
                // Starts a background poll before showing About, so server status and update
                // checks refresh while the dialog is open.
                doPoll(false);

                openAbout();

                return true;
            case R.id.action_exit:
                doExit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks the activity as in the foreground, which lets the WebView error handler show its
        // dialog again.
        c_bFMAlive = true;

        WebView wvBrowser = (WebView) findViewById(R.id.webview);

        // Restore last URL!
        String lastPage = c_context.getApplicationContext().getSharedPreferences(c_context.getPackageName(), 0)
                .getString("lastUrl", "");

        // The saved URL is reloaded only when it differs from the WebView's current URL and no
        // child result asked to keep the page; if the flag was set it is cleared here, so it
        // suppresses just one resume.
        if (!lastPage.equals("") && !lastPage.equals(wvBrowser.getUrl()) && !c_bDoNotLoadUrlOnResume) {
            // New FM URL pulled from URL
            wvBrowser.loadUrl(lastPage);
        } else if (c_bDoNotLoadUrlOnResume) {
            // We would have set this if we swapped customers in Site Details so we are ok!
            c_bDoNotLoadUrlOnResume = false;
        }


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current web page state
        WebView activeWebView = (WebView) findViewById(R.id.webview);
        // The current URL is stored under STATE_FMW_ADDRESS; onCreate reloads from the lastUrl
        // preference instead.
        savedInstanceState.putString(STATE_FMW_ADDRESS, activeWebView.getUrl());

        // The WebView writes its back/forward history into the same bundle.
        activeWebView.saveState(savedInstanceState);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // From here on the error handler ignores load failures, since the user cannot see the
        // page.
        c_bFMAlive = false;

        WebView wvBrowser = (WebView) findViewById(R.id.webview);
        SharedPreferences.Editor editor = c_context.getApplicationContext().getSharedPreferences(c_context.getPackageName(), 0).edit();
        // The URL saved here is what onResume and a recreated onCreate reload.
        editor.putString("lastUrl", wvBrowser.getUrl());
        // commit writes synchronously, so the value is stored before the activity can be killed in
        // the background.
        editor.commit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later keep cookies in memory until flushed; flushing here keeps the web
            // session if the process is killed.
            CookieManager.getInstance().flush();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops the repeating poll scheduled in setupAlarm along with its receiver, the push
        // receiver and the error handler registered in onCreate.
        c_alarmManager.cancel(c_pendingIntent);
        // Matches the registerReceiver in setupAlarm; the local receiver below matches the one
        // registered in onCreate.
        unregisterReceiver(c_broadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        Thread.setDefaultUncaughtExceptionHandler(c_defaultExceptionHandler);

        super.onDestroy();
    }

    /**
     * Back never leaves the activity; it only shows this notice, and the activity is closed
     * through doExit instead.
     */
    @Override
    public void onBackPressed() {
        // Display warning to tell user they are exiting if they haven't done sync
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            }
        });
        builder.setMessage("To Exit RalreDor please ensure you synchronise your device and then select Exit from the RalreDor Menu.");
        builder.setTitle("Exit RalreDor?");
        builder.show();
    }

    public void doLogout() {
        // Loads the site's logout page by appending its fixed path to the base address.
        openFMWeb(c_sFMWAddress + "/Content/Account/Logout.htm");
    }

    public void doExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // With a network, exit starts a poll on its own thread, clears the memory cache
                // (not disk files) and blanks the user cookies; the poll is not waited for.
                if (FMOperations.isNetworkAvailable(c_context)) {
                    // Make sure data is synced and clear clear cache
                    doPoll(true);
                    clearCache();
                    logoutWebApp();
                }
                // Calls the superclass version directly because this class's onBackPressed only
                // shows a notice, so this is the path that finishes the activity.
                FMBrowser.super.onBackPressed();
            }
        });
        builder.setNegativeButton("No", null);
        builder.setMessage("Have you Saved and Synchronised your changes?");
        builder.setTitle("Exit RalreDor?");
        builder.show();
    }

    // region ALARM
    private void setupAlarm() {
        // The alarm is one-shot, so the receiver re-arms it each time it fires, forming a chain:
        // the first poll after 5 seconds, then one every 5 minutes (300,000 ms).
        c_broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the alarm goes off, poll the server
                doPoll(false);

                // Schedule the next poll in 5 minutes
                c_alarmManager.set(AlarmManager.RTC,
                        System.currentTimeMillis() + (5 * 60 * 1000), c_pendingIntent);
            }
        };
        // The receiver filter and the PendingIntent below use the same action string; they must
        // match for the alarm to reach this receiver.
        registerReceiver(c_broadcastReceiver, new IntentFilter("com.ralredor.myfirstapp"));
        // The PendingIntent is stored so each re-arm and the cancel in onDestroy refer to the same
        // alarm.
        c_pendingIntent = PendingIntent.getBroadcast(c_context, 0, new Intent(
                "com.ralredor.myfirstapp"), 0);
        // Assigned before the first alarm fires, which the receiver depends on when it re-arms.
        c_alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Set for 5 seconds to start - the receiver resets it to 5 minutes each time it fires!
        c_alarmManager.set(AlarmManager.RTC,
                System.currentTimeMillis() + (ONE_SECOND * 5), c_pendingIntent);
    }

    // Poll check code for users with permission settings
    private void doPoll(final boolean bUserRequest) {
        // Without a network no poll runs and the Handler receives no message, so lock, update and
        // barcode state stay as they were.
        if (FMOperations.isNetworkAvailable(this.c_context)) {
            Thread pollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Poll the server and process the fetched data
                        DataOperations.pollServer(c_dLat, c_dLong, c_bGPSDisabled, c_sVersion,
                                c_sUserID, false, c_Handler, c_context);
                    } catch (Exception ex) {
                    }
                }
            });

            // The poll runs off the main thread; its result reaches c_Handler, and any exception
            // is swallowed so the thread just ends.
            pollThread.start();
        }

    }
    // endregion

    // region LOCK AND UPDATE ----------------------------------------------------------------------
    // Shows a warning that lets the user logout or refresh their access
    public void lockApp() {
        lockApp("");
    }

    public void lockApp(String sMessage) {
        // An empty message is replaced with the default account-not-enabled text.
        if (sMessage.equals("")) {
            sMessage = "Your user account is not enabled for Mobile Access. Please contact your user account administrator to enable access.";
        }

        // The dialog is built only when none exists, so a new message does not change an existing
        // dialog's text; it cannot be canceled, so the user must pick Logout or Refresh.
        if (c_adLockWarning == null) {
            c_adLockWarning = new AlertDialog.Builder(this)
                    .setMessage(sMessage)
                    .setNegativeButton("Logout", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // disconnect me
                            logoutWebApp();
                            openFM();
                        }
                    })
                    .setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Check to see if we can re-allow this user
                            doPoll(false);
                        }
                    })
                    .setCancelable(false)
                    .create();
        }

        showHideLock(false);
    }

    /**
     * true dismisses a showing dialog and discards it so the next lock builds a fresh one; false
     * shows the dialog if it is not already showing; with no dialog nothing happens.
     */
    public void showHideLock(boolean bShow) {
        if (c_adLockWarning != null) {
            if (bShow) {
                if (c_adLockWarning.isShowing()) {
                    c_adLockWarning.dismiss();
                    c_adLockWarning = null;
                }
            } else {
                if (!c_adLockWarning.isShowing()) {
                    c_adLockWarning.show();
                }
            }
        }
    }

    public void updateApp(String sNewVersion, int iUpdateLevel) {
        // Level 2 gives an optional prompt and level 3 a mandatory one; any other level does
        // nothing even when the versions differ.
        switch (iUpdateLevel) {
            case 2:
                // Optional - Prompt if not updated in the last two hours..
                Calendar calNow = Calendar.getInstance();

                // Two hours is 7,200,000 ms; if "Update Later" was chosen 90 minutes ago the
                // prompt is skipped, after 125 minutes it shows again.
                if (c_calUpdateLastPrompt == null || calNow.getTimeInMillis() - c_calUpdateLastPrompt.getTimeInMillis() >= 2 * 60 * 60 * 1000) {
                    // Polls arrive every 5 minutes, so this check keeps a prompt that is still
                    // open from being created a second time.
                    if (c_adUpdatePrompt == null) {
                        // Create and show alert dlg
                        c_adUpdatePrompt = new AlertDialog.Builder(this)
                                .setTitle("New Version Available (" + sNewVersion + ")")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setMessage("There is a new update available for RalreDor Mobile. Please sync your device and update at your earliest convenience.\r\n\r\n" +
                                        "(If prompted where to update from, please select the Google Play Store)")
                                .setNegativeButton("Update Later", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Recording the time here starts the two-hour gap; "Update
                                        // Now" does not record it, so a later poll that still sees
                                        // the old version prompts again right away.
                                        c_calUpdateLastPrompt = Calendar.getInstance();
                                        c_adUpdatePrompt = null;
                                    }
                                })
                                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Clearing the field lets a later poll build a new prompt;
                                        // the intent opens the app's store listing.
                                        c_adUpdatePrompt = null;
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=au.com.ralredor.firematemobile"));
                                        startActivity(i);
                                    }
                                })
                                .setCancelable(false)
                                .create();

                        c_adUpdatePrompt.show();
                    }
                }

                break;

            // No negative button and no cancel, so the only way out is "Update Now"; while the
            // installed version stays old, every poll that reaches here shows the dialog again.
            case 3: // Mandatory - User cannot continue until they update

                if (c_adUpdatePrompt == null) {
                    // Create and show alert dlg
                    c_adUpdatePrompt = new AlertDialog.Builder(this)
                            .setTitle("Critical Update!")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("There is a critical update available for RalreDor Mobile. You need to update to the new version before you can continue using RalreDor!\r\n\r\n" +
                                    "(If prompted where to update from, please select the Google Play Store)")
                            .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    c_adUpdatePrompt = null;
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=au.com.ralredor.firematemobile"));
                                    startActivity(i);
                                }
                            })
                            .setCancelable(false)
                            .create();

                    c_adUpdatePrompt.show();
                }

                break;
        }
    }
    // endregion

    // region BARCODE SCANNER ----------------------------------------------------------------------

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");

            Log.d("receiver", "Got message: " + message);

            // Receives local broadcasts with the "my-event" action registered in onCreate; only
            // the message "dopoll" starts a poll, and the constant-first equals handles a missing
            // message.
            if ("dopoll".equals(message)) {
                doPoll(false);
            }
        }
    };

    /**
     * Shows the training banner by giving it a fixed height of 80 pixels for a value of 1; any
     * other value collapses it to 0.
     */
    public void toggleTrainingNotification(int iVisible) {
        TextView txtTraining = (TextView) findViewById(R.id.lbl_trainingNotification);
        if (iVisible == 1) {
            // requestLayout is needed because changing the layout params alone does not redraw the
            // view.
            txtTraining.getLayoutParams().height = 80;
            txtTraining.requestLayout();
        } else {
            txtTraining.getLayoutParams().height = 0;
            txtTraining.requestLayout();
        }
    }

    public void startBarcodeScanner() {
        // When button is clicked, call up to owning activity.
        launchBarcodeScanner();
    }

    public void launchBarcodeScanner() {
        try {
            Intent intent = new Intent(this, BarcodeScanner.class);
            // Passes the license key from the last poll, which is null before any poll; the scan
            // returns through ACTIVITY_BARCODE.
            intent.putExtra("appKey", c_sBarcodeLicenseKey);
            startActivityForResult(intent, ACTIVITY_BARCODE);
        } catch (Exception e) {
            Log.e("Barcode ERROR:", e.getMessage());
        }
    }

    public void openSiteSettings() {
        Intent siteIntent = new Intent(this, SiteDetails.class);
        // The chosen site comes back through ACTIVITY_ADDRESS in onActivityResult.
        startActivityForResult(siteIntent, ACTIVITY_ADDRESS);
    }

    public void openAbout() {
        View layout = getLayoutInflater().inflate(R.layout.about, null, false);
        new AlertDialog.Builder(this)
                .setView(layout)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    //endregion

    // region BROWSER ------------------------------------------------------------------------------
    public void refreshApp() {
        // On confirmation all cookies and the WebView cache including disk files are removed, then
        // the home address is loaded, which discards any unsynced data the page held.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Delete all Cookies
                deleteCookies();

                // Clear Cache
                clearCache(true, false);

                // Open the site now with empty data and cache
                openFM();
            }
        });
        builder.setNegativeButton("No", null);
        builder.setMessage("Clean up RalreDor Mobile Application?" + "\r\n" + "You may lose any un-synced changes you have made on your device!");
        builder.setTitle("Clean up?");
        builder.show();
    }

    /**
     * Lollipop MR1 and later remove cookies asynchronously with no callback and then flush;
     * earlier versions use the older synchronous calls.
     */
    public void deleteCookies() {
        c_cmCookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            c_cmCookieManager.removeAllCookies(null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                c_cmCookieManager.flush();
            }
        } else {
            c_cmCookieManager.removeAllCookie();
            c_cmCookieManager.removeSessionCookie();
        }
    }

    public void logoutWebApp() {
        c_cmCookieManager = CookieManager.getInstance();
        // Overwrites the three user cookies for the site rather than removing them, so other
        // cookies for the site remain.
        c_cmCookieManager.setCookie(c_sFMWAddress, "username=''");
        c_cmCookieManager.setCookie(c_sFMWAddress, "userid=''");
        c_cmCookieManager.setCookie(c_sFMWAddress, "organisation=''");
    }

    public class WebAppInterface {
        /**
         * Starts true so the page sees the server as available until the first poll reports
         * otherwise.
         */
        boolean c_bIsServerAvailable = true;
        String c_sValue;
        /**
         * This c_context shadows the activity's field and holds the activity passed in from
         * onCreate.
         */
        Context c_context;
        boolean c_bUploadDumps = false;
        String c_sDump = "";

        WebAppInterface(Context c) {
            c_context = c;
        }

        /**
         * Stores a value the page sends back, which native code can then read with getValue.
         */
        @JavascriptInterface
        public void returnCookieValue(String sValue) {
            c_sValue = sValue;
        }

        public String getValue() {
            return c_sValue;
        }

        @JavascriptInterface
        public void setUserID(String userid) {
            // Updates the activity's user id, which the next poll and token registration pick up.
            c_sUserID = userid;
        }

        public void setServerAvailable(boolean bIsServerAvailable) {
            this.c_bIsServerAvailable = bIsServerAvailable;
        }

        @JavascriptInterface
        public boolean isServerAvailable() {
            return this.c_bIsServerAvailable;
        }

        public void setUploadDumps(boolean bUploadDumps) {
            this.c_bUploadDumps = bUploadDumps;
        }

        // Support method to write DB results to file, and upload if necessary.
        @JavascriptInterface
        public void returnDBDump(String sDump, boolean bUploadDumps) {
            c_sDump = sDump;

            Log.e("DUMP", String.valueOf(sDump.length()));

            // The dump is uploaded when either the page asks or the last poll enabled uploads; for
            // example page false and poll true uploads.
            if (!bUploadDumps) {
                bUploadDumps = c_bUploadDumps;
            }

            Log.e("DUMP", String.valueOf(bUploadDumps));

            // The file is written with the current user, site and database code, and the log API
            // string resource as the upload target.
            FileOperations fileOps = new FileOperations(c_sUserID, c_sFMWAddress, getString(R.string.api_logs), c_context);
            fileOps.writeToFile(c_sDump, bUploadDumps, c_dataOps.getCurrentDBCode());
        }

        //region TakePhoto
        // Launch the photo activity for the item the web app has requested
        @JavascriptInterface
        public void takePhoto(String itemID, String prefix, String extraData, String extraLabel) {
            // The item details, database code, site and user go to the photo activity, which
            // returns an ItemGUID that onActivityResult passes to photoSaved or photoDidntSave.
            Intent takePhotoIntent = new Intent(c_context, FMPhoto.class);
            takePhotoIntent.putExtra("Prefix", prefix);
            takePhotoIntent.putExtra("ItemID", itemID);
            takePhotoIntent.putExtra("ExtraData", extraData);
            takePhotoIntent.putExtra("ExtraLabel", extraLabel);
            takePhotoIntent.putExtra("DBCode", c_dataOps.getCurrentDBCode());
            takePhotoIntent.putExtra("FMWAddress", c_sFMWAddress);
            takePhotoIntent.putExtra("UserID", c_sUserID);
            // Called from the page through the bridge; the result is routed by ACTIVITY_SAVEPHOTO.
            startActivityForResult(takePhotoIntent, ACTIVITY_SAVEPHOTO);
        }
        //endregion

        @JavascriptInterface
        public void updatePushToken(String userID) {
            // Stores the user id before fetching the token, so the registration below reads the id
            // as it stands when the fetch completes.
            c_sUserID = userID;
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
                    new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new Instance ID token
                            String token = task.getResult().getToken();

                            // A failed token fetch returns above without registering; this path
                            // registers the token for the current database code and user.
                            RegisterNotification register = new RegisterNotification(token, c_sDatabaseCode, c_sUserID);
                            register.asyncRegister();
                        }
                    });
        }

        @JavascriptInterface
        public boolean isAndroidAvailable() {
            // Lets the page check that it is running inside this app; the call only succeeds when
            // the bridge is attached.
            return true;
        }
    }

    public void clearCache() {
        clearCache(false, false);
    }

    public void clearCache(boolean bIncludeDiskFiles, boolean bShowToastOnCompletion) {
        // WebView.clearCache clears the resource cache for the app's WebViews; true also deletes
        // the disk files.
        c_wvBrowser.clearCache(bIncludeDiskFiles);

        if (bShowToastOnCompletion) {
            FMOperations.showToast("Data Cleared!", c_context);
        }
    }

    // Use LogMeIn Android app to allow support to take control of device!
    public void getLogMeIn(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/search?q=LogMeIn%20Rescue"));
        startActivity(i);
    }

    // Toggle the JavaScript console view for support
    public void showJSLog(View v) {
        // Simulate hiding the web page
        TextView txtJS = (TextView) findViewById(R.id.textSupportConsole);

        if (!c_bJSConsoleShowing) {
            // Showing the console collapses the WebView to 0 height and gives the console 600
            // pixels.
            c_wvBrowser.getLayoutParams().height = 0;
            txtJS.getLayoutParams().height = 600;
            txtJS.requestLayout();
            c_wvBrowser.requestLayout();

            c_bJSConsoleShowing = true;
        } else {
            txtJS.getLayoutParams().height = 0;
            txtJS.requestLayout();

            c_bJSConsoleShowing = false;
        }
    }

    public void openFM() {
        openFMWeb(c_sFMWAddress);
    }

    // Checks whether a URL belongs to the configured RalreDor site
    private boolean isFMWebHost(String sURL) {
        // With no home address every page link counts as external and opens in the device browser.
        if (c_sFMWAddress == null || c_sFMWAddress.equals("")) {
            return false;
        }
        String sHome = Uri.parse(c_sFMWAddress).getHost();
        if (sHome == null) {
            sHome = Uri.parse("http://" + c_sFMWAddress).getHost();
        }
        // Only the hosts are compared, ignoring case, scheme, port and path; a URL with no host
        // gives false.
        return sHome != null && sHome.equalsIgnoreCase(Uri.parse(sURL).getHost());
    }

    public void openFMWeb(String sURL) {
        try {
            // With no address, site settings open only when the network is available; offline
            // nothing happens.
            if (sURL == null || sURL.equals("")) {
                // No address yet, so open site settings to set one
                if (FMOperations.isNetworkAvailable(this.c_context)) {
                    FMOperations.showToast("Your RalreDor details were not found!", c_context);
                    openSiteSettings();
                }
            } else {

                if (c_haveOpenedFMWeb) {
                    // After the first call the WebView is already configured, so later calls only
                    // navigate.
                    c_wvBrowser.loadUrl(sURL);
                } else {
                    WebSettings webSettings = c_wvBrowser.getSettings();
                    // Caching, DOM storage and databases are enabled so the web app can keep its
                    // data on the device.
                    webSettings.setAppCachePath(this.c_context.getCacheDir().getPath());
                    webSettings.setAppCacheEnabled(true);
                    webSettings.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
                    webSettings.setDatabaseEnabled(true);
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setDomStorageEnabled(true);
                    webSettings.setUseWideViewPort(true);
                    webSettings.supportZoom();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setGeolocationEnabled(true);

                    // Link webapp javascript to this instance of the Activity
                    c_wvBrowser.addJavascriptInterface(c_webAppInterface, "Android");

                    final Activity activity = this;

                    // Make sure we don't open in the default browser of the device
                    //ShouldOverrideUrl method and return true! This keeps the navigation in your app.
                    c_wvBrowser.setWebViewClient(new WebViewClient() {
                        // These flags live on the single client instance, so they persist across
                        // page loads; only the return-home path of the error dialog resets all
                        // three.
                        boolean _bTriedOfflineErrorAlready = false; // Prevents potential infinite loop!
                        boolean _bTriedAgain = false;
                        boolean _bShowingError = false;

                        // Set the interceptor for url
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning true for every URL means the WebView never navigates on
                            // its own: phone, mail and map links go to other apps, site pages are
                            // loaded explicitly, and other schemes are dropped.
                            if (url.startsWith("tel:")) {
                                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                startActivity(dialIntent);
                            } else if (url.startsWith("mailto:")) {
                                Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(emailIntent);
                            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                                // The check for ".htm" also covers ".html"; an http or https link
                                // without either, such as a file link, is treated as a download.
                                if (url.contains(".htm") || url.contains(".html")) {
                                    if (isFMWebHost(url)) {
                                        view.loadUrl(url);
                                    } else {
                                        // Pages from other sites open in the device browser
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(browserIntent);
                                    }
                                } else if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                    alertDialog.setMessage("The version of Android you are running does not support this action");
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                } else {

                                    String fileName;
                                    String extension;

                                    extension = MimeTypeMap.getFileExtensionFromUrl(url);
                                    if (extension != null) {
                                        // if the url contains extension it will get the Mime Type
                                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                                        // A URL with no known extension gets text/plain as its
                                        // MIME type.
                                        String type = mime.getMimeTypeFromExtension(extension);

                                        // Guess a file name from the URL
                                        fileName = URLUtil.guessFileName(url, null, null);

                                        // if there is no type in the url, it will put a default type text/plain
                                        if (type == null) {
                                            type = "text/plain";
                                        }

                                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                        request.setMimeType(type);

                                        // The WebView's cookies are sent with the download so
                                        // requests that need the user's session still succeed.
                                        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                                        request.setDescription("From RalreDor: " + fileName);
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                                        // Setup download location so we can use it later
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                            // Before 29, save to the external storage root
                                            request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName)));
                                        } else {
                                            // From Android Q the file goes to the app's own
                                            // external files directory, which needs no storage
                                            // permission; earlier versions use the external
                                            // storage root.
                                            request.setDestinationUri(Uri.fromFile(new File(c_context.getExternalFilesDir(null), fileName)));
                                        }

                                        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                        // Only the newest download id is kept; a second download
                                        // overwrites the first in the preferences.
                                        long refid = downloadManager.enqueue(request);

                                        FMOperations.showToast("Downloading File...", c_context, Toast.LENGTH_LONG);

                                        SharedPreferences.Editor editor = getSharedPreferences("DownloadIDs", Context.MODE_PRIVATE).edit();
                                        editor.putLong("SavedDownloadIDs", refid);
                                        editor.commit();
                                    }
                                }
                            } else if (url.startsWith("geo:")) {
                                // A geo: link opens only if some app can resolve it; otherwise it
                                // is ignored.
                                Uri gmmIntentUri = Uri.parse(url);

                                Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                                // Set the data for which app is used to resolve
                                // this intent.
                                mapIntent.setData(gmmIntentUri);
                                // Try to ensure there is an activity to handle this
                                // intent.
                                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(mapIntent);
                                }
                            }

                            // Consumed for every scheme, including ones no branch above matches.
                            return true;
                        }

                        // NOTE: override the new method (API 24+) only
                        @TargetApi(Build.VERSION_CODES.N)
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            // API 24 and later pass a request object, which is turned back into a
                            // string so both versions share one routing path.
                            return shouldOverrideUrlLoading(view, request.getUrl().toString());
                        }

                        // Recovery runs in two steps: the first error while online silently
                        // reloads the current page; a later error, or one while offline, shows the
                        // offline page and dialog unless the failing URL is on the ignore list.
                        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {

                            try {
                                // Errors are skipped while the activity is in the background or
                                // while the error dialog is already showing.
                                if (c_bFMAlive && !_bShowingError) {
                                    // Get page URL
                                    final String _sCurrentURL = c_wvBrowser.getUrl();
                                    Log.e("URL ERROR", failingUrl);

                                    // The current page URL is reloaded, not the failing URL,
                                    // because the failure may come from a resource inside the
                                    // page; this retry happens once until the flag is reset.
                                    if (FMOperations.isNetworkAvailable(c_context) && !_bTriedOfflineErrorAlready) {
                                        // Try to load URL again
                                        Log.e("PAGE ERROR _bTried", _sCurrentURL);

                                        _bTriedOfflineErrorAlready = true;
                                        c_wvBrowser.loadUrl(_sCurrentURL);
                                    } else {
                                        // Don't show error if the page is not critical for user

                                        Log.e("PAGE ERROR", _sCurrentURL);

                                        // Background service calls, cache-busting requests, the
                                        // login script, the favicon and two external map and
                                        // statistics hosts do not interrupt the user; the
                                        // lowercase comparison makes the match case-insensitive.
                                        if (!failingUrl.toLowerCase().contains("pushservice.asmx") && !failingUrl.toLowerCase().contains("fetchservice.asmx") &&
                                                !failingUrl.toLowerCase().contains("?rand=") && !failingUrl.toLowerCase().contains("login.js") &&
                                                !failingUrl.toLowerCase().contains("favicon.ico") && !failingUrl.toLowerCase().contains("csi.gstatic") &&
                                                !failingUrl.toLowerCase().contains("maps.googleapis")) {
                                            // Show Alert Dialog and stop loading operation

                                            _bShowingError = true;


                                            Log.e("PAGE ERROR SHOW ALERT", _sCurrentURL);

                                            // Log error to ralredor logs
                                            FMOperations.logError(c_sDatabaseCode, c_sUserID, "Android Error - onReceivedError",
                                                    String.valueOf(errorCode) + " :: " + description, failingUrl, _sCurrentURL, ("ANDROID: " + String.valueOf(Build.VERSION.SDK_INT)), c_context);

                                            // Loading stops before the offline message page
                                            // replaces the content, so the failed load does not
                                            // continue.
                                            c_wvBrowser.stopLoading();
                                            String html = "<p style='font-size: 300%;'>ANDROID OFFLINE: RalreDor unable to load resource:<br /> " + failingUrl + "<br />Press the RalreDor Logo to return to the Home Screen.</p>";
                                            c_wvBrowser.loadData(html, "text/html", "utf-8");

                                            // Alert the user
                                            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                                    .setTitle("Offline!")
                                                    .setMessage("Your device is unable to connect to the internet." + "\r\n" + "\r\n" + "Please ensure your device has sufficient internet access and Try Again (you will be re-directed back Home if RalreDor still cannot connect)." + "\r\n" + "\r\n" + "Trying to access: " + _sCurrentURL + "\r\n" + "\r\n" +
                                                            "The problem was generated by: " + failingUrl + "\r\n" + "\r\n" + "Error Code: " + errorCode + "\r\n" + "Description: " + description + "\r\n" + "HOME?: " + c_sFMWAddress + "\r\n" + "Android Online:" + String.valueOf(FMOperations.isNetworkAvailable(c_context)))
                                                    .setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Should we try again? Only if not _bTriedAgain before
                                                            if (FMOperations.isNetworkAvailable(c_context) && !_bTriedAgain) {
                                                                _bTriedAgain = true;
                                                                _bShowingError = false;
                                                                c_wvBrowser.loadUrl(_sCurrentURL);
                                                            } else {
                                                                // Reset all fallbacks and go back Home
                                                                FMOperations.showToast("Network Not Available!", c_context);
                                                                _bTriedAgain = false;
                                                                _bTriedOfflineErrorAlready = false;
                                                                _bShowingError = false;
                                                                c_wvBrowser.loadUrl(c_sFMWAddress);
                                                            }
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .create();

                                            alertDialog.show();
                                        } else {
                                            Log.e("PAGE ERROR IGNORE", _sCurrentURL);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                FMOperations.showToast("Error in Error Received!", c_context);
                            }
                        }

                        // On Marshmallow and later this variant reports errors for every resource,
                        // not just the main page, which is why the ignore list above matters.
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            // Redirect to deprecated method, so you can use it in all SDK versions
                            onReceivedError(view,
                                    error.getErrorCode(),
                                    error.getDescription().toString(),
                                    request.getUrl().toString());
                        }

                        // Only 401, 403 and 404 responses give a toast; other HTTP errors are left
                        // to the page.
                        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                            try {
                                int statusCode = errorResponse.getStatusCode();
                                if (statusCode == 401 || statusCode == 403 || statusCode == 404) {
                                    FMOperations.showToast("Can't Load Page!", c_context);
                                }
                            } catch (Exception ex) {
                                FMOperations.showToast("Error in HTTP Error!", c_context);
                            }

                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                        }
                    });

                    c_wvBrowser.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
                            super.onGeolocationPermissionsShowPrompt(origin, callback);

                            // On Marshmallow and later without the permission, it is requested and
                            // the callback is held until onRequestPermissionsResult answers it;
                            // with the permission, or on older versions, the origin is allowed at
                            // once without being retained.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                                    ContextCompat.checkSelfPermission(FMBrowser.this,
                                            Manifest.permission.ACCESS_FINE_LOCATION) !=
                                            PackageManager.PERMISSION_GRANTED) {
                                // Should we show an explanation?
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(FMBrowser.this,
                                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    // No explanation needed, we can request the permission.

                                    ActivityCompat.requestPermissions(FMBrowser.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            REQUEST_FINE_LOCATION);

                                    // Store the origin and callback so we can call back later when the result is retrieved
                                    // ourselves (see OnRequestPermissionResult)
                                    c_sGeolocationOrigin = origin;
                                    c_GeolocationCallback = callback;
                                }
                            } else {
                                // Allow the permission for this session!
                                callback.invoke(origin, true, false);
                            }
                        }

                        // Show JavaScript alerts as native dialogs
                        @Override
                        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                            // Returning true tells the WebView the alert is handled here; the page
                            // waits until result.confirm() is called, and the dialog cannot be
                            // canceled, so OK is the only way to release it.
                            try {
                                if (!isFinishing()) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                            .setMessage(message)
                                            .setPositiveButton(android.R.string.ok,
                                                    new AlertDialog.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Confirming releases the JavaScript alert that is
                                                            // waiting for the dialog.
                                                            result.confirm();
                                                        }
                                                    })
                                            .setCancelable(false)
                                            .create();

                                    alertDialog.show();
                                }
                            } catch (Exception ex) {
                                FMOperations.showToast("Error in JS Alert!", c_context);
                            }
                            return true;
                        }

                        // Show JavaScript confirms as native dialogs
                        @Override
                        public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
                            // OK confirms and Cancel cancels, so the page's confirm() returns true
                            // or false; the dialog cannot be dismissed any other way.
                            try {
                                if (!isFinishing()) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                            .setMessage(message)
                                            .setPositiveButton(android.R.string.ok,
                                                    new AlertDialog.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            result.confirm();
                                                        }
                                                    })
                                            .setNegativeButton(android.R.string.cancel,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            result.cancel();
                                                        }
                                                    })
                                            .setCancelable(false)
                                            .create();

                                    alertDialog.show();
                                }
                            } catch (Exception ex) {
                                FMOperations.showToast("Error in JS Confirm!", c_context);
                            }

                            return true;
                        }

                        // Returning true stops the WebView's own console logging; messages go to
                        // the support console and the log instead.
                        public boolean onConsoleMessage(ConsoleMessage cm) {
                            try {
                                // Only keep about 2000 characters of log
                                if (c_sJSLog.length() >= 2000) {
                                    // Once the log reaches 2000 characters it keeps only the last
                                    // 1900 before appending, so a 2050 character log becomes its
                                    // final 1900 characters plus the new message.
                                    c_sJSLog = c_sJSLog.substring(c_sJSLog.length() - 1900);
                                }

                                // Append to log all messages
                                c_sJSLog = c_sJSLog + cm.message() + " -- From line "
                                        + cm.lineNumber() + " of "
                                        + cm.sourceId() + "\r\n" + "\r\n";

                                Log.d("MyApplication", cm.message() + " -- From line "
                                        + cm.lineNumber() + " of "
                                        + cm.sourceId());
                                TextView txtJS = (TextView) findViewById(R.id.textSupportConsole);
                                txtJS.setText(c_sJSLog);
                                txtJS.setMovementMethod(new ScrollingMovementMethod());
                            } catch (Exception ex) {
                                c_sJSLog = "";
                                FMOperations.showToast("Error in Console Messages!", c_context);
                            }

                            // Any error clears the log above so the next message starts a fresh
                            // one.
                            return true;
                        }

                        @Override //For Android Version >= 5.0
                        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                                         FileChooserParams fileChooserParams) {

                            // Any earlier pending request is answered with no file before being
                            // replaced, so the WebView does not wait on it.
                            if (c_FilePathCallback != null) {
                                c_FilePathCallback.onReceiveValue(null);
                            }
                            c_FilePathCallback = filePathCallback;

                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("*/*");

                            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                            chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");

                            // Returning true promises that the callback will be answered, which
                            // onActivityResult does under INPUT_FILE_REQUEST_CODE.
                            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                            return true;
                        }


                        // File chooser for older Android versions
                        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                            // Save a local reference to the callback for later use!
                            c_UploadMessage = uploadMsg;
                            // On KitKat and earlier the user only sees a notice, and OK answers
                            // the pending callback with null so the page is not left waiting.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                alertDialog.setMessage("The version of Android you are running does not support this action");
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Answering with null and clearing the field lets
                                                // the page request a file again.
                                                c_UploadMessage.onReceiveValue(null);
                                                c_UploadMessage = null;
                                            }
                                        });
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            } else {
                                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                                i.addCategory(Intent.CATEGORY_OPENABLE);
                                i.setType("*/*");
                                Intent chooser = Intent.createChooser(i, "File Chooser");
                                startActivityForResult(chooser, INPUT_FILE_REQUEST_CODE);
                            }
                        }
                    });
                    //Download support
                    c_wvBrowser.setDownloadListener(new DownloadListener() {
                        @Override
                        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                            // Fires when a response is a download; the file name is guessed from
                            // the URL, content disposition and MIME type, and the cookie and user
                            // agent headers repeat the WebView session.
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.setMimeType(mimetype);
                            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                            request.addRequestHeader("User-Agent", userAgent);
                            request.setDescription("Downloading file...");
                            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // Unlike link downloads, these are saved to the public Downloads
                            // directory.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));

                            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            long refid = downloadManager.enqueue(request);

                            FMOperations.showToast("Downloading File...", c_context, Toast.LENGTH_LONG);

                            // Same preference key as link downloads, so only the latest download
                            // id of either kind is kept.
                            SharedPreferences.Editor editor = getSharedPreferences("DownloadIDs", Context.MODE_PRIVATE).edit();
                            editor.putLong("SavedDownloadIDs", refid);
                            editor.commit();
                        }
                    });

                    // Finally, reload the URL
                    // Make sure we actually have an FMWebsite URL to go to
                    if (sURL != null && !sURL.equals("")) {
                        c_wvBrowser.loadUrl(sURL);
                    }

                    // Set only after setup and the first load, so an exception before this point
                    // makes the next call repeat the setup.
                    c_haveOpenedFMWeb = true;
                }
            }
        } catch (Exception ex) {
            // Any exception during setup or loading ends in this toast instead of a crash.
            FMOperations.showToast("Cannot Load Site!", c_context);
        }
    }
    //endregion

    // region NOTIFICATIONS ------------------------------------------------------------------------
    public void createToken(final String userID) {
        // Fetches the instance ID token asynchronously; a failed fetch does nothing. The poll
        // Handler calls this after every poll, so the token is registered again every 5 minutes.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
                new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        // Uses the userID passed in when the call was made, unlike
                        // updatePushToken, which reads c_sUserID when the fetch completes.
                        RegisterNotification register = new RegisterNotification(token, c_sDatabaseCode, userID);
                        register.asyncRegister();
                    }
                });
    }
    //endregion
}
