package jp.co.norvemex.wispr.froyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Settings' 0002softbank switch and the EAP-SIM network suggestion (WISPrScan). */
@RunWith(RobolectricTestRunner.class)
public class WifiSuggestionTest {

    @Before
    public void setUp() {
        Phone.setUp();
        Phone.agreed();
    }

    @Test
    public void the0002softbankSwitchOffRemovesTheSuggestionAndOnAddsTheEapSimOne() {
        Login login = Phone.launch();
        Switch toggle = Phone.settingsRow(login, 0).findViewById(R.id.configSwitch);
        assertTrue(toggle.isChecked());

        Phone.tapSettingsRow(login, 0);

        assertFalse(Phone.user().isUse0002SBWifiSpot());
        assertTrue(Phone.profile().getString("SUGGESTION_LIST", "").contains("\"is0002SB\":false"));

        Phone.tapSettingsRow(login, 0);

        assertTrue(Phone.user().isUse0002SBWifiSpot());
        List<WifiNetworkSuggestion> suggestions =
                RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).getNetworkSuggestions();
        assertEquals(1, suggestions.size());
        assertEquals("0002softbank", suggestions.get(0).getSsid());
        assertEquals(WifiEnterpriseConfig.Eap.SIM, suggestions.get(0).getEnterpriseConfig().getEapMethod());
        assertTrue(Phone.profile().getString("SUGGESTION_LIST", "").contains("\"is0002SB\":true"));
    }
}
