/*
 * A receive call sends a system broadcast. serviceStarts drains the WISPrService start intents
 * that the shadow application recorded, and reasons maps them to their start-reason extras. run
 * then plays the system, creating one WISPrService per test and feeding it each command with a
 * rising startId. Results are read from the user settings, the profile preferences, WifiManager's
 * suggestions, the app's own suggestion record and the posted notifications, and a tap is read
 * from each notification's PendingIntent. JUnit makes a new instance for each test, so service and
 * startId start fresh every time.
 */
package jp.co.norvemex.wispr.froyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Process;
import android.provider.Settings;

import com.android.internal.app.IAppOpsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The system-side jobs: broadcasts to the manifest's WISPrServiceReceiver (boot, app update,
 * time change), the service it starts, the notices it posts and where their taps lead, and the
 * service's answer to withdrawn and re-granted permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
    private Application app;
    /**
     * Null until the first run call, which creates it; later calls reuse the same instance.
     */
    private WISPrService service;
    /**
     * Pre-incremented before each onStartCommand, so the ids go 1, 2, 3 as the system's would.
     */
    private int startId;

    @Before
    public void setUp() {
        // Phone.setUp returns the Application that the helpers use to send broadcasts and read
        // shadows.
        app = Phone.setUp();
        Phone.agreed();
        Phone.storeAccount("user01@softbank.wifi.spot", "secret");
    }

    // ---- boot -------------------------------------------------------------------------------

    @Test
    public void bootStartsTheServiceWhichReaddsThe0000softbankSuggestion() {
        // The switch is on in the user settings but not yet suggested, as the assertion at 381
        // confirms.
        Phone.user().set0000SBWifiSpot(1);

        receive(Intent.ACTION_BOOT_COMPLETED);

        List<Intent> starts = serviceStarts();
        // Boot alone yields one start with reason 1. The suggestion is added only when run hands
        // that start to the service.
        assertEquals(List.of(1), reasons(starts));
        assertTrue(Phone.user().isAutoLogin());
        assertFalse(suggested().contains("0000softbank"));

        run(starts.get(0));

        assertTrue(suggested().contains("0000softbank"));
        assertTrue(WISPrService.isRunningForeground());
    }

    @Test
    public void bootIntoANewerVersionAlsoMigratesAndRestartsTheServiceWithReason13() {
        // A stored MY_APP_VERSION of 3.9.9 makes boot also migrate, adding a second start with
        // reason 13 after reason 1.
        usedOldVersion("3.9.9");

        receive(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(List.of(1, 13), reasons(serviceStarts()));
    }

    // ---- app update ---------------------------------------------------------------------------

    @Test
    public void updateFrom392OrOlderAsksForReagreementAndRestartsTheService() {
        usedOldVersion("3.9.2");

        receive(Intent.ACTION_MY_PACKAGE_REPLACED);

        assertEquals(app.getString(R.string.notification_title_reconfirmation_agree),
                title(notice(WISPrNotification.WISP_CONFIRM_AGREE_ID)));
        assertNull(notice(WISPrNotification.WISP_VERSION_UP_NOTIFICATION_ID));
        // The default is true, so this fails both when the flag is missing and when it is left
        // set.
        assertFalse(Phone.profile().getBoolean("SHOW_CONFIRMAGREE", true));
        // The suggestion is present after the broadcast alone, before any service command runs.
        assertTrue(suggested().contains("0000softbank"));
        assertEquals(List.of(2), reasons(serviceStarts()));
    }

    @Test
    public void updateWithoutPrivacyPolicyAgreementPostsThePrivacyPolicyNoticeWhichOpensLogin() {
        usedOldVersion("3.9.2");
        // With the privacy agreement withdrawn, the update posts the privacy notice instead of the
        // reagreement notice.
        Phone.profile().edit().putBoolean("KEY_AGREED_PRIVACY_POLICY", false).commit();

        receive(Intent.ACTION_MY_PACKAGE_REPLACED);

        assertNull(notice(WISPrNotification.WISP_CONFIRM_AGREE_ID));
        Notification privacy = notice(WISPrNotification.WISP_VERSION_UP_PRIVACY_POLICY_ID);
        assertEquals(app.getString(R.string.notification_title_update_privacy_policy), title(privacy));
        assertEquals(Login.class.getName(), tap(privacy).getComponent().getClassName());
    }

    @Test
    public void updateFrom331OrOlderPostsTheVersionUpNoticeResetsTheSettingsAndLogsOff() {
        usedOldVersion("3.3.1");
        // A suggestion and a logged-in ESSID are set up first, so the logoff has something to
        // remove from the app's record.
        new WISPrScan(app).addNetworkSuggestionList("0000softbank");
        WISPrService.setLoginedESSID("0000softbank", app);

        receive(Intent.ACTION_MY_PACKAGE_REPLACED);

        assertEquals(app.getString(R.string.notification_title_update),
                title(notice(WISPrNotification.WISP_VERSION_UP_NOTIFICATION_ID)));
        assertNotNull(notice(WISPrNotification.WISP_CONFIRM_AGREE_ID));
        assertFalse(Phone.user().isUse0000SBWifiSpot());
        assertEquals("", Phone.user().getSwsID());
        assertEquals("", Phone.user().getLoginPassword());
        assertFalse(recorded().contains("0000softbank"));
        assertEquals(List.of(4), reasons(serviceStarts()));
    }

    @Test
    public void updateFrom262OrOlderSwitchesOnThe0002softbankSuggestion() {
        usedOldVersion("2.6.2");
        // The switch is turned off first, so the update must be the thing that turns it on.
        Phone.user().set0002SBWifiSpot(0);

        receive(Intent.ACTION_MY_PACKAGE_REPLACED);

        assertTrue(Phone.user().isUse0002SBWifiSpot());
        assertTrue(suggested().contains("0002softbank"));
    }

    // ---- notices ------------------------------------------------------------------------------

    @Test
    public void reagreementNoticeOpensLoginWhoseSettingsOpenTheTermsScreen() {
        usedOldVersion("3.9.2");
        receive(Intent.ACTION_MY_PACKAGE_REPLACED);

        Intent tapped = tap(notice(WISPrNotification.WISP_CONFIRM_AGREE_ID));

        assertTrue(tapped.getBooleanExtra(Login.CALL_FROM_CONFIRM_AGREE, false));
        // Login is built from the tapped intent, and openStarted then requires it to have started
        // WISPrConfirmAgree.
        Login login = Robolectric.buildActivity(Login.class, tapped).setup().get();
        Phone.idle();
        Phone.openStarted(login, WISPrConfirmAgree.class);
    }

    @Test
    public void foregroundServiceNoticeOpensTheAppsNotificationSettings() {
        runningService();

        Intent tapped = tap(notice(WISPrNotification.WISP_RUNNING_SERVICE_ID));

        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, tapped.getAction());
        assertEquals(app.getPackageName(), tapped.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    // ---- permissions --------------------------------------------------------------------------

    @Test
    public void locationWithdrawnWhileTheServiceRunsLogsOffWithThePermissionNotice() {
        runningService();
        // Only background location is denied; the restart below has to notice this on its own.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // Revoking a runtime permission kills the process; the system restarts the sticky
        // service without an intent.
        service.onStartCommand(null, 0, ++startId);
        Phone.idle();

        // The null restart must switch the suggestion and auto-login off, drop the suggestion from
        // the record, post the location notice and stop the service.
        assertFalse(Phone.user().isUse0000SBWifiSpot());
        assertFalse(Phone.user().isAutoLogin());
        assertFalse(recorded().contains("0000softbank"));
        Notification denied = notice(WISPrNotification.WISP_PERMISSION_DENIED_ID);
        assertEquals(app.getString(R.string.notification_msg_permission_denied_location),
                denied.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void wifiManagementWithdrawnWhileTheServiceRunsLogsOffWithItsNotice() {
        runningService();
        // After this, the app's check of the Wi-Fi app-op reads MODE_IGNORED from the shadow.
        withdrawWifiManagement();

        receive(Intent.ACTION_TIME_CHANGED);
        List<Intent> starts = serviceStarts();
        // With the app-op withdrawn, the time-change broadcast yields a single start with reason
        // 4, and running it performs the logoff.
        assertEquals(List.of(4), reasons(starts));
        run(starts.get(0));

        assertFalse(Phone.user().isUse0000SBWifiSpot());
        assertFalse(Phone.user().isUse0002SBWifiSpot());
        assertEquals(List.of(), recorded());
        assertEquals(app.getString(R.string.notification_msg_permission_denied_wifi_manage),
                notice(WISPrNotification.WISP_WIFI_MANAGE_DENIED_ID).extras
                        .getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void permissionsRefusedLeaveTheRunningServiceAndGrantedAgainRestartItWithReason6() {
        runningService();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        receive(Intent.ACTION_TIME_CHANGED);

        // Background location is refused here, so the broadcast starts nothing, and the running
        // notice switches to the app_use title.
        assertEquals(List.of(), reasons(serviceStarts()));
        Notification running = notice(WISPrNotification.WISP_RUNNING_SERVICE_ID);
        assertEquals(app.getString(R.string.notification_title_app_use), title(running));

        Login login = Robolectric.buildActivity(Login.class, tap(running)).setup().get();
        Phone.idle();
        // Drains the starts made while Login was set up, so the checks that follow see only what
        // the permission results cause.
        serviceStarts();
        login.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(), reasons(serviceStarts()));

        // The grant is made before the result is delivered, so any check the app makes during the
        // callback sees it granted.
        Phone.grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        login.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});

        List<Intent> starts = serviceStarts();
        // A granted result restarts the service with reason 6. Running that start brings back the
        // running_service title.
        assertEquals(List.of(6), reasons(starts));
        run(starts.get(0));
        assertEquals(app.getString(R.string.notification_title_running_service),
                title(notice(WISPrNotification.WISP_RUNNING_SERVICE_ID)));
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The user ran an older version with 0000softbank and auto-login on. */
    private void usedOldVersion(String version) {
        // MY_APP_VERSION is the profile key these tests use to set the version the app was last
        // run as.
        Phone.profile().edit().putString("MY_APP_VERSION", version).commit();
        Phone.user().set0000SBWifiSpot(1);
        Phone.user().setAutoLoginState(1);
    }

    /** The service as the boot broadcast leaves it: started with reason 1, in the foreground. */
    private void runningService() {
        Phone.user().set0000SBWifiSpot(1);
        receive(Intent.ACTION_BOOT_COMPLETED);
        // The first drained start is the boot's reason-1 start, and the assertion confirms the
        // service is in the foreground before the test goes on.
        run(serviceStarts().get(0));
        assertTrue(WISPrService.isRunningForeground());
    }

    /** A broadcast from the system, delivered to the receivers the manifest declares. */
    private void receive(String action) {
        // Phone.idle follows so the callers inspect state after the broadcast's work, not before
        // it.
        app.sendBroadcast(new Intent(action));
        Phone.idle();
    }

    /** WISPrService start requests since the last call, oldest first. */
    private List<Intent> serviceStarts() {
        List<Intent> starts = new ArrayList<>();
        // getNextStartedService consumes what it returns, so each call sees only the starts made
        // since the previous one. Starts of other services are consumed and dropped.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (WISPrService.class.getName().equals(i.getComponent().getClassName())) {
                starts.add(i);
            }
        }
        return starts;
    }

    private static List<Integer> reasons(List<Intent> starts) {
        // A start without the extra shows up as -1, so a missing reason fails the list comparison
        // instead of being skipped.
        return starts.stream().map(i -> i.getIntExtra(WISPrService.WISPR_SERVICE_START_REASON, -1))
                .collect(Collectors.toList());
    }

    /** Plays the system: creates the service on its first start, then hands it the command. */
    private void run(Intent start) {
        // Only the first start creates the service, as the system does; later starts go to the
        // same instance.
        if (service == null) {
            service = Robolectric.buildService(WISPrService.class, start).create().get();
        }
        service.onStartCommand(start, 0, ++startId);
        Phone.idle();
    }

    /** The suggestions WifiManager was last handed (Robolectric keeps only the last add). */
    private List<String> suggested() {
        return ssids(app.getSystemService(WifiManager.class).getNetworkSuggestions());
    }

    /**
     * The app's record of its suggestions, which each add and remove updates (Robolectric's
     * WifiManager does not carry out removeNetworkSuggestions).
     */
    private List<String> recorded() {
        return ssids(WISPrSuggestionManager.getInstance(app).load(app));
    }

    private static List<String> ssids(List<WifiNetworkSuggestion> suggestions) {
        return suggestions.stream().map(WifiNetworkSuggestion::getSsid).collect(Collectors.toList());
    }

    private Notification notice(int id) {
        // Returns null when no notification was posted with that id, which the assertNull checks
        // rely on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String title(Notification notification) {
        // Throws if the notification has no title extra.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** A tap on the notice: the intent its PendingIntent carries. */
    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * The user withdraws the app's Wi-Fi management app-op. Robolectric keeps the mode in its
     * shadow, but AppOpsManager.unsafeCheckOp asks the app-op service, which Robolectric leaves
     * a null proxy (always allowed): let that service answer from the shadow's modes.
     */
    private void withdrawWifiManagement() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode("android:change_wifi_state", Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        // The original service is kept so every call except checkOperationForDevice still goes to
        // it.
        Object original = ReflectionHelpers.getField(ops, "mService");
        // checkOperationForDevice is answered with checkOpNoThrow, using its first three arguments
        // as op code, uid and package, which reads the mode the shadow stored above.
        Object answering = Proxy.newProxyInstance(IAppOpsService.class.getClassLoader(),
                new Class<?>[] {IAppOpsService.class}, (proxy, method, args) ->
                        method.getName().equals("checkOperationForDevice")
                                ? ops.checkOpNoThrow((int) args[0], (int) args[1], (String) args[2])
                                : method.invoke(original, args));
        // Swapping the field means AppOpsManager's own calls now go through the proxy.
        ReflectionHelpers.setField(ops, "mService", answering);
    }
}
