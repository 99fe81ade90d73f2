package jp.co.norvemex.wispr.froyo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import jp.co.norvemex.wispr.froyo.data.RssFeedManager;
import jp.co.norvemex.wispr.froyo.settings.SettingsFragment;

/**
 * Test support: plays the phone (Robolectric's shadows) as a user's would be set up, and the
 * system's part in moving between the app's screens.
 */
final class Phone {
    static final String NUMBER = "09012345678";
    static final String CARRIER = "44020";
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS};

    private Phone() {
    }

    /** A fresh app on a phone with the carrier's SIM and a number, location on, Wi-Fi on. */
    static Application setUp() {
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        grant(PERMISSIONS);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperator(CARRIER);
        shadowOf(telephony).setLine1Number(NUMBER);
        shadowOf(app.getSystemService(SubscriptionManager.class))
                .setPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID, NUMBER);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        return app;
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static SharedPreferences profile() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    static WISPrUser user() {
        return WISPrUser.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The terms and the privacy policy were agreed on an earlier launch of this version. */
    static void agreed() {
        user().setAgreeCheck(2);
        user().setLoginID(NUMBER);
        profile().edit().putBoolean("FIRST_BOOT", false).putBoolean("SHOW_CONFIRMAGREE", true)
                .putBoolean("KEY_AGREED_PRIVACY_POLICY", true)
                .putString("MY_APP_VERSION", BuildConfig.VERSION_NAME).commit();
    }

    /** An ID and password stored as the ID screen stores them. */
    static void storeAccount(String id, String password) {
        user().setLoginID(NUMBER);
        user().setSwsID(id);
        user().setLoginPassword(password);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads do the network). */
    static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static Login launch() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        idle();
        return login;
    }

    /** Plays the system: the activity that `from` started last, created and shown. */
    static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the result that `child` finished with back to `parent`, as the system does. */
    static void returnResult(Activity parent, Intent started, Activity child) {
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static void clickDialog(Dialog dialog, int which) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    static SettingsFragment settings(Login login) {
        return (SettingsFragment) login.getSupportFragmentManager().findFragmentByTag("==Settings==");
    }

    /** The row of the Settings list: 0 = 0002softbank switch, 1 = ID/password, 2 = 0000softbank switch. */
    static View settingsRow(Login login, int position) {
        return laidOut(login.findViewById(R.id.settingsListView)).getChildAt(position);
    }

    /** A tap on a Settings row, through the list's own click handling. */
    static void tapSettingsRow(Login login, int position) {
        tapRow(login.findViewById(R.id.settingsListView), position);
    }

    /** The list laid out tall enough for all its rows to exist as children. */
    static ListView laidOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 5000);
        return list;
    }

    /** A tap on a list row, through the list's own click handling. */
    static void tapRow(ListView list, int position) {
        laidOut(list).performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Static state of the app's singletons, which outlives one test inside Robolectric's sandbox. */
    private static void resetStatics() {
        set(WISPrUser.class, "m_User", null);
        set(WISPrSuggestionManager.class, "s_Instance", null);
        set(WISPrReqManager.class, "m_RequestManager", null);
        set(RssFeedManager.class, "m_RssFeedManager", null);
        set(WISPrDefactNetworkDatabase.class, "m_DefactNetworkDatabase", null);
        set(WISPrService.class, "m_Service", null);
        set(WISPrService.class, "m_IsLogOff", false);
        set(WISPrService.class, "m_bForceDL", false);
        set(WISPrSwsSettingActivity.class, "m_DialogFragment", null);
        set(SettingsFragment.class, "m_InitUserData", false);
        set(SettingsFragment.class, "m_back_activity", false);
        set(SettingsFragment.class, "m_Settings", -1);
        WISPrScan.setWifiInfo(null);
        WISPrScan.setIpAddress(null);
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getSimpleName() + "." + name, e);
        }
    }
}
