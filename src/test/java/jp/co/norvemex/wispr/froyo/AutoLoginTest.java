package jp.co.norvemex.wispr.froyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * WISPrService: auto-login on 0000softbank through the WISPr gateway stand-in, the results it
 * reports to Settings, logoff, the disconnect check and the NAT keep-alive alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {
    /**
     * Two access points of the same SSID. Changing the BSSID in the capabilities imitates a move
     * to another access point.
     */
    private static final String BSSID = "02:00:5e:00:00:01";
    private static final String OTHER_BSSID = "02:00:5e:00:00:02";

    private Application app;
    /**
     * One network object stands for the Wi-Fi network in every callback these tests invoke.
     */
    private final Network wifi = ShadowNetwork.newInstance(100);

    @Before
    public void setUp() {
        app = Phone.setUp();
        Phone.agreed();
        StandInProcess.ensureStarted();
        StandInProcess.reset();
    }

    @Test
    public void the0000softbankSwitchOnAddsTheSuggestionAndStartsTheServiceInTheForeground() {
        storeNewAccount();

        switchOn();
        WISPrService service = startedService().get();

        assertTrue(has0000softbankSuggestion());
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void joining0000softbankThroughTheSuggestionLogsInAtTheGateway() {
        storeNewAccount();
        switchOn();
        startedService();

        join(BSSID);

        awaitLoggedIn(BSSID);
        assertEquals("true", StandInProcess.state().get("loggedIn"));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ToastLoginSuccess)) && toastShown(Toast.LENGTH_SHORT));
        assertNotNull(keepAliveAlarm());
        assertTrue(Phone.profile().getBoolean("DisconCheck", false));
    }

    @Test
    public void aLoginRequestFromTheAppOn0000softbankLogsIn() {
        storeNewAccount();
        switchOn();
        ServiceController<WISPrService> controller = startedService();
        // The capabilities are reported before the login request, and the gateway still shows not
        // logged in at that point.
        capabilities(BSSID);
        assertEquals("false", StandInProcess.state().get("loggedIn"));

        // Delivers the app's own login request to the running service through the controller.
        controller.withIntent(new Intent(app, WISPrService.class).putExtra("caller_key", "UI")
                .putExtra(WISPrService.WISPR_SERVICE_START_REASON, WISPrService.WSSR_START_LOGIN)).startCommand(0, 2);
        connectCallback().onAvailable(wifi);
        capabilities(BSSID);

        awaitLoggedIn(BSSID);
        assertEquals("true", StandInProcess.state().get("loggedIn"));
    }

    @Test
    public void aRefusedPasswordIsClearedAndSettingsReopensTheIdScreenOnce() {
        String[] account = newAccount();
        // Appending x to the issued password makes the gateway refuse it.
        Phone.storeAccount(account[0], account[1] + "x");
        switchOn();
        startedService();

        join(BSSID);
        Intent reopened = awaitStartedLoginFromService();

        assertEquals("", Phone.user().getLoginPassword());
        assertEquals("1", StandInProcess.state().get("refusedLogins"));
        // After the refusal, the stored suggestion list no longer marks 0000softbank as added.
        assertTrue(Phone.profile().getString("SUGGESTION_LIST", "").contains("\"is0000SB\":false"));

        Login login = Robolectric.buildActivity(Login.class, reopened).setup().get();
        Phone.idle();
        assertFalse(((Switch) Phone.settingsRow(login, 2).findViewById(R.id.configSwitch)).isChecked());
        assertFalse(Phone.user().isUse0000SBWifiSpot());
        int idScreens = 0;
        // Drains every activity that Login started and counts how often the ID screen appears. It
        // must open exactly once.
        for (Intent started; (started = shadowOf(login).getNextStartedActivity()) != null; ) {
            if (WISPrSwsSettingActivity.class.getName().equals(started.getComponent().getClassName())) {
                idScreens++;
            }
        }
        assertEquals(1, idScreens);
    }

    @Test
    public void aLoginWhileSettingsIsOpenReportsItsResultThere() {
        storeNewAccount();
        switchOn();
        startedService();

        join(BSSID);

        Phone.await("Settings' login success toast", () -> toastShown(Toast.LENGTH_LONG));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.MsgLoginSuccess)));
    }

    @Test
    public void aFailedLoginWhileSettingsIsOpenShowsLoginFailedThere() {
        storeNewAccount();
        switchOn();
        startedService();
        // An ID the app itself does not take for a Wi-Fi spot ID: login() ends in failure (-1).
        Phone.user().setSwsID("sw-unknown");

        join(BSSID);

        Phone.await("the login failed dialog", () -> Phone.latestDialog() != null
                && app.getString(R.string.MsgLoginFailed).equals(Phone.dialogMessage(Phone.latestDialog())));
        // The gateway never counted a login, so the failure came from the app before any request
        // was sent.
        assertEquals("0", StandInProcess.state().get("logins"));
    }

    @Test
    public void the0000softbankSwitchOffLogsOffAndStopsTheKeepAlive() {
        storeNewAccount();
        Login login = switchOn();
        ServiceController<WISPrService> controller = startedService();
        join(BSSID);
        awaitLoggedIn(BSSID);

        // A second tap on the same row turns the switch off. The service intent this starts is fed
        // to the running controller, as the system would deliver it.
        Phone.tapSettingsRow(login, 2);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        Phone.await("logoff at the gateway", () -> "1".equals(StandInProcess.state().get("logoffs")));
        Phone.await("suggestion removed", () -> Phone.profile().getString("SUGGESTION_LIST", "").contains("\"is0000SB\":false"));
        assertEquals("false", StandInProcess.state().get("loggedIn"));
        assertFalse(WISPrService.isLogined(app));
        assertNull(keepAliveAlarm());
    }

    @Test
    public void theDisconnectCheckLogsOffWhenWifiIsLostAndLogsInAgainOnAnotherAccessPoint() {
        storeNewAccount();
        switchOn();
        startedService();
        join(BSSID);
        awaitLoggedIn(BSSID);

        // The same SSID on another BSSID. Advancing the main looper by five seconds gives the
        // service time to log in at the new access point.
        capabilities(OTHER_BSSID);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitLoggedIn(OTHER_BSSID);

        // Wi-Fi is reported lost to both of the service's callbacks before time is advanced.
        overSCallback().onLost(wifi);
        connectCallback().onLost(wifi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(WISPrService.isLogined(app));
        assertEquals("", Phone.profile().getString("PRO_LOGINED_BSSID", ""));
        assertNull(keepAliveAlarm());
    }

    @Test
    public void theDisconnectCheckEndsWithTheServiceAndStartsAgainWithTheNextLogin() {
        storeNewAccount();
        switchOn();
        ServiceController<WISPrService> first = startedService();
        join(BSSID);
        awaitLoggedIn(BSSID);

        // After destroy, nothing may remain scheduled on the main looper, which shows the
        // disconnect check stopped with the service.
        first.destroy();
        Phone.idle();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        Robolectric.buildService(WISPrService.class, new Intent(app, WISPrService.class)
                .putExtra(WISPrService.WISPR_SERVICE_START_REASON, 1)).create().startCommand(0, 1);
        join(BSSID);
        awaitLoggedIn(BSSID);
        overSCallback().onLost(wifi);
        connectCallback().onLost(wifi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(WISPrService.isLogined(app));
    }

    @Test
    public void theKeepAliveAlarmSendsOneDatagramOnWifiAndIsSetAgain() {
        storeNewAccount();
        switchOn();
        startedService();
        join(BSSID);
        awaitLoggedIn(BSSID);
        ShadowAlarmManager.ScheduledAlarm alarm = keepAliveAlarm();
        // Advances the main looper clock by one keep-alive interval before the alarm is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WISPrService.NAT_INTERVAL_TIMER));

        // The alarm's saved intent is handed straight to the receiver, instead of waiting for the
        // alarm to fire.
        new WISPrNATKeepAliveTimerReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());

        Phone.await("one keep-alive datagram", () -> "1".equals(StandInProcess.state().get("udp")));
        ShadowAlarmManager.ScheduledAlarm again = keepAliveAlarm();
        assertNotNull(again);
        // The alarm is set again at least one interval after the previous trigger time.
        assertTrue(again.triggerAtTime >= alarm.triggerAtTime + WISPrService.NAT_INTERVAL_TIMER);
    }

    // ------------------------------------------------------------------ the phone and the system

    /** A new account from the ID-server stand-in, stored as the ID screen stores it. */
    private void storeNewAccount() {
        // Index 0 is the ID and index 1 the password, as newAccount returns them.
        String[] account = newAccount();
        Phone.storeAccount(account[0], account[1]);
    }

    private static String[] newAccount() {
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(
                    "https://profile.carrier.example/sws_android/ProfileDownloadServlet.do").openConnection();
            String body;
            try (InputStream in = conn.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Takes the first key and hash pair from the response. DOTALL lets the pair span line
            // breaks.
            Matcher m = Pattern.compile("<key>(.*?)</key>\\s*<hash>(.*?)</hash>", Pattern.DOTALL).matcher(body);
            // On no match, the response body becomes the failure message.
            assertTrue(body, m.find());
            return new String[] {m.group(1), m.group(2)};
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static Login openSettings(Login login) {
        ((BottomNavigationView) login.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.action_settings);
        Phone.idle();
        return login;
    }

    /** Settings' 0000softbank switch on, OK to the notification question. */
    private Login switchOn() {
        Login login = openSettings(Phone.launch());
        Phone.tapSettingsRow(login, 2);
        assertEquals(app.getString(R.string.MsgShowNotification), Phone.dialogMessage(Phone.latestDialog()));
        Phone.clickDialog(Phone.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        return login;
    }

    /** Plays the system: creates the service the app started last. */
    private ServiceController<WISPrService> startedService() {
        // Takes the most recently started service intent that has not been consumed yet and
        // insists that it is for WISPrService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(WISPrService.class.getName(), intent.getComponent().getClassName());
        ServiceController<WISPrService> controller = Robolectric.buildService(WISPrService.class, intent);
        controller.create().startCommand(0, 1);
        Phone.idle();
        return controller;
    }

    private boolean has0000softbankSuggestion() {
        for (WifiNetworkSuggestion s : app.getSystemService(WifiManager.class).getNetworkSuggestions()) {
            if ("0000softbank".equals(s.getSsid())) {
                return true;
            }
        }
        return false;
    }

    /** The phone joins 0000softbank through the suggestion, as the system reports it. */
    private void join(String bssid) {
        // Makes the active network a connected Wi-Fi one. mTypeName is set by reflection so the
        // type name reads WIFI.
        NetworkInfo active = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(active, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
        // The broadcast the system sends after a connection made through a suggestion. The looper
        // is then idled so the app can react before the callbacks below.
        app.sendBroadcast(new Intent("android.net.wifi.action.WIFI_NETWORK_SUGGESTION_POST_CONNECTION"));
        Phone.idle();
        LinkProperties link = new LinkProperties();
        // A private IPv4 address with a /24 prefix, delivered through the link properties
        // callback.
        link.addLinkAddress(new LinkAddress("192.168.11.5/24"));
        overSCallback().onLinkPropertiesChanged(wifi, link);
        connectCallback().onAvailable(wifi);
        capabilities(bssid);
    }

    private void capabilities(String bssid) {
        // The transport info carries the SSID and the given BSSID, which the service takes as the
        // current Wi-Fi details.
        WifiInfo info = new WifiInfo.Builder().setSsid("0000softbank".getBytes(StandardCharsets.UTF_8)).setBssid(bssid).build();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).setTransportInfo(info);
        overSCallback().onCapabilitiesChanged(wifi, caps);
        Phone.idle();
    }

    /** The callback the service registers in onCreate (Android 12+): the Wi-Fi connection's details. */
    private ConnectivityManager.NetworkCallback overSCallback() {
        for (ConnectivityManager.NetworkCallback cb : callbacks()) {
            // The service's own inner callback class that is not NetworkConnectData.
            if (cb.getClass().getName().startsWith(WISPrService.class.getName() + "$") && !(cb instanceof WISPrService.NetworkConnectData)) {
                return cb;
            }
        }
        throw new AssertionError("no network callback of the service's onCreate");
    }

    /** The callback requestNetwork() registers once the suggestion's network is connected. */
    private ConnectivityManager.NetworkCallback connectCallback() {
        for (ConnectivityManager.NetworkCallback cb : callbacks()) {
            if (cb instanceof WISPrService.NetworkConnectData) {
                return cb;
            }
        }
        throw new AssertionError("no network callback of requestNetwork()");
    }

    private Set<ConnectivityManager.NetworkCallback> callbacks() {
        return shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
    }

    private void awaitLoggedIn(String bssid) {
        // A login counts only when both the recorded BSSID and the recorded SSID match.
        Phone.await("logged in at " + bssid, () -> bssid.equals(Phone.profile().getString("PRO_LOGINED_BSSID", ""))
                && "0000softbank".equals(Phone.profile().getString("PRO_LOGINED_SSID", "")));
        Phone.idle();
    }

    private Intent awaitStartedLoginFromService() {
        // A one-element array, so the lambda can hand the found intent back out.
        Intent[] found = new Intent[1];
        Phone.await("Login started by the service", () -> {
            // Drains all started activities on each poll and keeps the last Login opened by the
            // service.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Login.class.getName().equals(i.getComponent().getClassName()) && i.getBooleanExtra("CALL_FROM_SERVICE", false)) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private boolean toastShown(int duration) {
        for (Toast toast : shadowOf(app).getShownToasts()) {
            if (toast.getDuration() == duration) {
                return true;
            }
        }
        return false;
    }

    private ShadowAlarmManager.ScheduledAlarm keepAliveAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // Only the alarm whose PendingIntent targets the keep-alive receiver is returned, and
            // null when there is none.
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && WISPrNATKeepAliveTimerReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
