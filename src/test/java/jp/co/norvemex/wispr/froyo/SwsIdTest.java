/*
 * Robolectric tests of the ID/password screen that Settings row 1 opens. Tapping btn_sws makes the
 * app register a network request. deliverCellularNetwork serves that request on the shadow
 * ConnectivityManager, and the app then calls the ID server run by StandInProcess. Each test reads
 * the server's counters before and after, which proves exactly one account or request was added.
 * setUp resets the counters, and tearDown restores the ok mode because other test classes use the
 * same process.
 */
package jp.co.norvemex.wispr.froyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;

/** Settings' ID/password row: the ID and password from the carrier over the mobile network. */
@RunWith(RobolectricTestRunner.class)
public class SwsIdTest {

    @Before
    public void setUp() {
        Phone.setUp();
        Phone.agreed();
        // reset keeps the accounts, so tests compare with a count read at their own start rather
        // than with zero.
        StandInProcess.reset();
    }

    /** Other classes share the stand-in. */
    @After
    public void tearDown() {
        StandInProcess.idServerMode("ok");
    }

    @Test
    public void theIdRowGetsTheIdOverTheCellularNetworkStoresItAndShowsSuccess() {
        int accounts = Integer.parseInt(StandInProcess.state().get("accounts"));
        Login login = Phone.launch();
        Phone.tapSettingsRow(login, 1);
        // The started intent is peeked before openStarted so that returnResult can later hand the
        // screen's result back to Login.
        Intent started = shadowOf(login).peekNextStartedActivity();
        WISPrSwsSettingActivity screen = Phone.openStarted(login, WISPrSwsSettingActivity.class);

        screen.findViewById(R.id.btn_sws).performClick();
        // The click only registers the request; nothing reaches the server until the callback is
        // given a network.
        deliverCellularNetwork();
        Phone.await("the ID screen to finish", screen::isFinishing);

        assertTrue(Phone.user().hasSwsLoginId());
        // Once the ID arrives, the app has to unregister its callback, leaving the shadow's
        // callback list empty.
        assertTrue("the network request is released", connectivity().getNetworkCallbacks().isEmpty());
        assertEquals(accounts + 1, Integer.parseInt(StandInProcess.state().get("accounts")));
        Phone.returnResult(login, started, screen);
        assertEquals(login.getString(R.string.sws_id_setting_success), Phone.dialogMessage(Phone.latestDialog()));
    }

    @Test
    public void aRefusingOrGarbledIdServerShowsTheFailureDialogAndStoresNothing() {
        for (String mode : new String[] {"refuse", "garbage"}) {
            // Each round removes TIME_REQUEST_GET, so the second mode does not start from what the
            // first round stored.
            Phone.profile().edit().remove("TIME_REQUEST_GET").commit();
            StandInProcess.idServerMode(mode);
            int requests = Integer.parseInt(StandInProcess.state().get("idRequests"));
            Login login = Phone.launch();
            Phone.tapSettingsRow(login, 1);
            WISPrSwsSettingActivity screen = Phone.openStarted(login, WISPrSwsSettingActivity.class);
            // The earlier dialog is kept so the wait needs a new dialog, not one left over from
            // the previous round.
            Dialog before = Phone.latestDialog();

            screen.findViewById(R.id.btn_sws).performClick();
            deliverCellularNetwork();
            Phone.await("the failure dialog (" + mode + ")", () -> Phone.latestDialog() != before
                    && screen.getString(R.string.sws_id_setting_failed).equals(Phone.dialogMessage(Phone.latestDialog())));

            assertEquals(requests + 1, Integer.parseInt(StandInProcess.state().get("idRequests")));
            assertFalse(mode, Phone.user().hasSwsLoginId());
        }
    }

    private static ShadowConnectivityManager connectivity() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
    }

    /** Plays the phone: the cellular network the app asked for becomes available. */
    private static void deliverCellularNetwork() {
        ShadowConnectivityManager shadow = connectivity();
        // The network id is arbitrary; only the transport and capability set below matter to the
        // app's request.
        Network network = ShadowNetwork.newInstance(100);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadow.setNetworkCapabilities(network, caps);
        // Fails if the app registered no callback, or more than one.
        assertEquals(1, shadow.getNetworkCallbacks().size());
        // The callbacks are iterated over a copy because onAvailable can lead to an unregister,
        // which would change the shadow's list during the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) {
            callback.onAvailable(network);
        }
    }
}
