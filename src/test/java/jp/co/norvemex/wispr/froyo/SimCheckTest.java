/*
 * Robolectric tests of the SIM checks Login makes when it is launched. The first sets the shadow
 * TelephonyManager's SIM operator and expects the finish dialog, whose positive button finishes
 * Login. The second stores an account with both Wi-Fi switches on, reports a new phone number, and
 * expects the login-ID error dialog plus a blanked account.
 */
package jp.co.norvemex.wispr.froyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings' SIM checks (issue 5): a non-carrier SIM ends the app screen, a changed number resets the account. */
@RunWith(RobolectricTestRunner.class)
public class SimCheckTest {

    @Before
    public void setUp() {
        // Runs before each test, so every launch starts from the state Phone.setUp and then
        // Phone.agreed leave.
        Phone.setUp();
        Phone.agreed();
    }

    @Test
    public void aNonCarrierSimShowsTheFinishDialogWhoseOkClosesTheScreen() {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // The operator has to be in place before Phone.launch, because the dialog fragment is
        // looked up right after the launch returns.
        shadowOf(telephony).setSimOperator("44010");

        Login login = Phone.launch();

        // The fragment is found by its tag. If it is missing, finish is null and the next line
        // throws. If it has another type, the cast throws.
        WISPrFinishAppDialog finish = (WISPrFinishAppDialog)
                login.getSupportFragmentManager().findFragmentByTag("AppFinishDialogFragment");
        AlertDialog dialog = (AlertDialog) finish.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        assertEquals(login.getString(R.string.dl_msg_check_sim_failed), Phone.dialogMessage(dialog));
        // Only the positive button is pressed; the assertion that follows requires that button to
        // finish the Activity.
        Phone.clickDialog(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void aChangedPhoneNumberShowsErrorLoginIdAndResetsTheAccountAndSwitches() {
        // The account and both switches are set first, so the blank values asserted later can only
        // come from a reset made during launch.
        Phone.storeAccount("user@softbank.wifi.spot", "pass1234");
        Phone.user().set0000SBWifiSpot(1);
        Phone.user().set0002SBWifiSpot(1);
        String newNumber = "09087654321";
        // The same number goes into TelephonyManager's line-1 number and the default
        // subscription's number, so both sources agree on it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number(newNumber);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class))
                .setPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID, newNumber);

        Login login = Phone.launch();

        assertEquals(login.getString(R.string.Error_LoginID), Phone.dialogMessage(Phone.latestDialog()));
        WISPrUser user = Phone.user();
        // A reset account reads back empty strings, not null.
        assertEquals("", user.getSwsID());
        assertEquals("", user.getLoginPassword());
        assertEquals("", user.getLoginID());
        assertFalse(user.isUse0000SBWifiSpot());
        assertFalse(user.isUse0002SBWifiSpot());
    }
}
