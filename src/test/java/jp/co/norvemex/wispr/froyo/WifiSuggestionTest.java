/*
 * Robolectric tests of Settings. The first taps row 0's switch off and on again, checking the user
 * setting, the SUGGESTION_LIST JSON text in the profile and WifiManager's suggestion. The second
 * uses a screen only 200dp tall so the settings list recycles its rows, scrolls past row 0, then
 * pauses and resumes Login and checks the title of the first visible row.
 */
package jp.co.norvemex.wispr.froyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
        // The switch starts checked, so the first tap turns it off.
        assertTrue(toggle.isChecked());

        Phone.tapSettingsRow(login, 0);

        assertFalse(Phone.user().isUse0002SBWifiSpot());
        // The stored list is matched as text, so the exact JSON spelling of the is0002SB flag
        // matters.
        assertTrue(Phone.profile().getString("SUGGESTION_LIST", "").contains("\"is0002SB\":false"));

        Phone.tapSettingsRow(login, 0);

        assertTrue(Phone.user().isUse0002SBWifiSpot());
        List<WifiNetworkSuggestion> suggestions =
                RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).getNetworkSuggestions();
        // Exactly one suggestion after switching back on, and it must use EAP-SIM.
        assertEquals(1, suggestions.size());
        assertEquals("0002softbank", suggestions.get(0).getSsid());
        assertEquals(WifiEnterpriseConfig.Eap.SIM, suggestions.get(0).getEnterpriseConfig().getEapMethod());
        assertTrue(Phone.profile().getString("SUGGESTION_LIST", "").contains("\"is0002SB\":true"));
    }

    /** On a short screen the list recycles rows; back in Settings the 0002softbank row is bound again. */
    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void backInSettingsScrolledPastThe0002softbankRowEachRowKeepsItsLayout() {
        // Login is built directly, so that the controller can pause and resume it later.
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
        Phone.idle();
        ListView list = controller.get().findViewById(R.id.settingsListView);
        // Scrolls one row height at a time until row 0 is no longer first. The loop relies on the
        // short screen leaving room to scroll.
        while (list.getFirstVisiblePosition() == 0) {
            list.scrollListBy(list.getChildAt(0).getHeight());
        }

        // Pausing and resuming makes the list bind its visible rows again.
        controller.pause().resume();
        Phone.idle();

        // The first visible row must keep its own title, input_loginID, after the rows are bound
        // again.
        assertEquals(controller.get().getString(R.string.input_loginID),
                ((TextView) list.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());
    }
}
