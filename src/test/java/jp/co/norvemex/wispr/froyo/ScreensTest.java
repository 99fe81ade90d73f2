/*
 * Drives Login's start-up paths and the screens they open, with Robolectric playing the system.
 * Each test begins from Phone.setUp with every permission granted. The agreement is left undone
 * only in firstLaunchRunsTheAgreementChainBackToSettings, which walks the terms, privacy policy,
 * location, suggestions note and notification steps back to Login. The other tests cover the
 * landing tab chosen by whether an ID is stored, the spot-search dialog, the options menu and the
 * location, user and model checks. Started activities are taken from the shadow's started-intent
 * queue and created by hand with Phone.openStarted. comeBack and Phone.returnResult stand in for
 * the system bringing a screen back or delivering its result.
 */
package jp.co.norvemex.wispr.froyo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.norvemex.wispr.froyo.home.HomeFragment;
import jp.co.norvemex.wispr.froyo.settings.SettingsFragment;

/** The screens from Login's start (issue 6): first-run chain, landing tab, spot search, menu, location and device checks. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;

    @Before
    public void setUp() {
        // Permissions are granted and location and Wi-Fi are on; agreed() is not called here, so
        // only tests that call it skip the first-run chain.
        app = Phone.setUp();
    }

    @Test
    public void firstLaunchRunsTheAgreementChainBackToSettings() {
        // A fresh phone: location not yet allowed "always", notifications not yet allowed.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        // With no agreement stored, Login lands on the Settings tab and starts the terms screen.
        Login login = Phone.launch();
        assertEquals(R.id.action_settings, ((BottomNavigationView) login.findViewById(R.id.bottom_nav)).getSelectedItemId());

        Intent termsIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(WISPrConfirmAgree.class.getName(), termsIntent.getComponent().getClassName());
        // The controller is kept rather than only the activity, so comeBack can run the terms
        // screen through its return-to-front lifecycle after each child screen.
        ActivityController<WISPrConfirmAgree> terms = Robolectric.buildActivity(WISPrConfirmAgree.class, termsIntent).setup();
        Phone.idle();

        PrivacyPolicyActivity policy = Phone.openStarted(terms.get(), PrivacyPolicyActivity.class);
        assertEquals(policy.getString(R.string.privacy_policy_url),
                shadowOf((WebView) policy.findViewById(R.id.webView_privacy_policy)).getLastLoadedUrl());
        Button ok = policy.findViewById(R.id.privacy_policy_ok_btn);
        // OK stays disabled until the agree checkbox is ticked.
        assertFalse(ok.isEnabled());
        policy.findViewById(R.id.check_agree).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(policy.isFinishing());
        assertTrue(Phone.profile().getBoolean("KEY_AGREED_PRIVACY_POLICY", false));
        // Each child screen is taken from the terms screen's started intents only after this
        // return, so the chain is checked one step at a time.
        comeBack(terms);

        LocationPrivacyActivity location = Phone.openStarted(terms.get(), LocationPrivacyActivity.class);
        // Background location was denied in this test, so the location step appears. Its button
        // opens the app's details settings and finishes that screen.
        press(location, R.string.location_privacy_button);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(location).getNextStartedActivity().getAction());
        assertTrue(location.isFinishing());
        Phone.grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION); // the user picks "always" there
        comeBack(terms);

        SuggestionsNoteActivity note = Phone.openStarted(terms.get(), SuggestionsNoteActivity.class);
        press(note, R.string.close);
        assertTrue(note.isFinishing());
        comeBack(terms);

        // Only POST_NOTIFICATIONS is requested, because every other permission was granted by
        // Phone.setUp.
        ShadowActivity.PermissionsRequest request = shadowOf(terms.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        Phone.grant(request.requestedPermissions);
        // The shadow records the permission request but does not answer it, so the result callback
        // is called here with a granted result.
        terms.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        comeBack(terms);

        ListView list = terms.get().findViewById(R.id.ListView01);
        Button next = terms.get().findViewById(R.id.button1);
        Phone.tapRow(list, 0); // on first boot the box starts ticked: untick, then tick
        assertFalse(next.isEnabled());
        Phone.tapRow(list, 0);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkboxConfig)).isChecked());
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(terms.get().isFinishing());
        // Result code 101 is what the terms screen returns when it is agreed; Login receives it
        // through returnResult.
        assertEquals(101, shadowOf(terms.get()).getResultCode());

        Phone.returnResult(login, termsIntent, terms.get());
        assertTrue(Phone.user().isAgreeCheck());
        assertFalse(Phone.profile().getBoolean("FIRST_BOOT", true));
        // Once the agreement is done, exactly one Wi-Fi network suggestion is registered, with the
        // SSID checked on the next line.
        List<WifiNetworkSuggestion> suggestions = app.getSystemService(WifiManager.class).getNetworkSuggestions();
        assertEquals(1, suggestions.size());
        assertEquals("0002softbank", suggestions.get(0).getSsid());
    }

    @Test
    public void laterLaunchesLandOnHomeWithAnIdElseOnSettings() {
        Phone.agreed();
        // Agreed but with no stored ID: Login stays on Settings and starts the ID screen.
        Login withoutId = Phone.launch();
        assertEquals(R.id.action_settings, ((BottomNavigationView) withoutId.findViewById(R.id.bottom_nav)).getSelectedItemId());
        assertTrue(withoutId.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof SettingsFragment);
        assertEquals(WISPrSwsSettingActivity.class.getName(),
                shadowOf(withoutId).getNextStartedActivity().getComponent().getClassName()); // the ID screen, to get an ID

        Phone.storeAccount("user@softbank.wifi.spot", "pass1234");
        // The same launch path with an ID stored lands on Home.
        Login withId = Phone.launch();
        assertEquals(R.id.action_home, ((BottomNavigationView) withId.findViewById(R.id.bottom_nav)).getSelectedItemId());
        assertTrue(withId.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof HomeFragment);
    }

    @Test
    public void spotSearchTabAsksFirstCancelRestoresTheTabAndOkOpensTheSearchPage() {
        Phone.agreed();
        Phone.storeAccount("user@softbank.wifi.spot", "pass1234");
        Login login = Phone.launch();
        BottomNavigationView nav = login.findViewById(R.id.bottom_nav);

        // The first tap on the search tab shows the confirmation dialog, and the tab stays checked
        // while the dialog is open.
        nav.findViewById(R.id.action_search).performClick();
        Phone.idle();
        AlertDialog first = (AlertDialog) Phone.latestDialog();
        assertEquals(login.getString(R.string.never_display), first.getListView().getAdapter().getItem(0).toString());
        assertTrue(nav.getMenu().findItem(R.id.action_search).isChecked());
        // Cancel moves the check back to Home and starts nothing.
        Phone.clickDialog(first, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(nav.getMenu().findItem(R.id.action_home).isChecked());
        assertNull(shadowOf(login).getNextStartedActivity());

        nav.findViewById(R.id.action_search).performClick();
        Phone.idle();
        AlertDialog dialog = (AlertDialog) Phone.latestDialog();
        // Row 0 of the dialog's list is the "never display" entry; ticking it and pressing OK
        // stores CHECK_SPOT_SEARCH_DIALOG and opens the search page.
        Phone.tapRow(dialog.getListView(), 0); // "don't show again"
        Phone.clickDialog(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/wifispot/search/"));
        assertTrue(Phone.profile().getBoolean("CHECK_SPOT_SEARCH_DIALOG", false));
    }

    @Test
    public void menuSetupGuideFaqAndPrivacyPolicyOpenTheBrowser() {
        Phone.agreed();
        Login login = Phone.launch();
        // After agreement with no ID, launch queues the ID screen, so the queue is cleared to let
        // browserOpenedBy read the menu's own intent.
        shadowOf(login).clearNextStartedActivities();

        assertTrue(browserOpenedBy(login, R.string.MenuSetting).endsWith("/wifispot/setting/smartphone/"));
        assertTrue(browserOpenedBy(login, R.string.MenuFaq).endsWith("/support/faq/view/64453"));
        assertEquals(login.getString(R.string.privacy_url), browserOpenedBy(login, R.string.MenuPrivacyPolicy));
    }

    @Test
    public void menuHelpShowsAboutWithVersionAndTheLicencesLineByLine() throws Exception {
        Phone.agreed();
        Login login = Phone.launch();
        shadowOf(login).clearNextStartedActivities();

        choose(login, R.string.MenuHelpTitle);
        About about = Phone.openStarted(login, About.class);
        assertEquals(about.getString(R.string.TitleHelp), about.getTitle().toString());
        // The expected version text is a fixed string here.
        assertEquals("4.0.1", text(about, R.id.label_app_version_number));
        assertEquals(about.getString(R.string.label_app_explanation), text(about, R.id.label_app_explanation));

        about.findViewById(R.id.label_app_licence_text).performClick();
        OpenSourceActivity licences = Phone.openStarted(about, OpenSourceActivity.class);
        LinearLayout lines = licences.findViewById(R.id.license_layout);
        List<String> expected;
        // Each line of the raw licenses resource is expected as one TextView child, in the same
        // order. The list comparison checks both the count and the order.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                licences.getResources().openRawResource(R.raw.licenses)))) {
            expected = reader.lines().collect(Collectors.toList());
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            shown.add(((TextView) lines.getChildAt(i)).getText().toString());
        }
        assertEquals(expected, shown);
    }

    @Test
    public void menuTermsAndAppPrivacyPolicyOpenTheirScreens() {
        Phone.agreed();
        Login login = Phone.launch();
        shadowOf(login).clearNextStartedActivities();

        choose(login, R.string.MenuTermsOfUse);
        // The menu's terms entry opens WISPrConfirmAgree, and its list is present.
        assertNotNull(Phone.openStarted(login, WISPrConfirmAgree.class).findViewById(R.id.ListView01));

        choose(login, R.string.MenuAppPrivacyPolicy);
        AppPrivacyPolicyActivity policy = Phone.openStarted(login, AppPrivacyPolicyActivity.class);
        assertEquals(policy.getString(R.string.privacy_policy_all_url),
                shadowOf((WebView) policy.findViewById(R.id.webView_privacy)).getLastLoadedUrl());
    }

    @Test
    public void locationOffOnResumeAsksOkOpensLocationSettingsAndCancelEndsTheApp() {
        Phone.agreed();
        Phone.storeAccount("user@softbank.wifi.spot", "pass1234");
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Both location providers are turned off, so Login asks about location when it resumes.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        Login first = Phone.launch();
        Dialog dialog = Phone.latestDialog();
        assertEquals(first.getString(R.string.dl_msg_gps_setting), Phone.dialogMessage(dialog));
        // OK opens the location source settings and finishes Login.
        Phone.clickDialog(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(first).getNextStartedActivity().getAction());
        assertTrue(first.isFinishing());

        // Location is still off, so a second launch shows the same dialog, and cancel also
        // finishes Login.
        Login second = Phone.launch();
        Phone.clickDialog(Phone.latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
    }

    @Test
    public void settingsEndsTheScreenForANonOwnerUserAndForAnUnsupportedModel() {
        Phone.agreed();
        UserManager users = app.getSystemService(UserManager.class);
        // A user serial number of 10 makes the current user not the owner, so Login shows the
        // account error.
        shadowOf(users).setSerialNumberForUser(Process.myUserHandle(), 10);
        Login nonOwner = Phone.launch();
        assertErrorDialogEnds(nonOwner, R.string.Error_Account);

        // The serial number is set back to 0 so that only the model check fails on this launch.
        shadowOf(users).setSerialNumberForUser(Process.myUserHandle(), 0);
        ShadowBuild.setModel("X06HT");
        Login oldModel = Phone.launch();
        assertErrorDialogEnds(oldModel, R.string.Error_NoCertificateModel);
    }

    private static void assertErrorDialogEnds(Login login, int message) {
        // The latest dialog must carry the given message, and its positive button must finish
        // Login.
        Dialog dialog = Phone.latestDialog();
        assertEquals(login.getString(message), Phone.dialogMessage(dialog));
        Phone.clickDialog(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    /** The screen covering `activity` closed: the system brings it back to the front. */
    private static void comeBack(ActivityController<? extends Activity> activity) {
        // Pausing, stopping, restarting and resuming is what the system does when a covering
        // screen closes.
        activity.pause().stop().restart().resume();
        Phone.idle();
    }

    /** Presses the screen's button with the given label. */
    private static void press(Activity activity, int label) {
        // The content tree is searched for a Button whose text matches the label, so the test does
        // not depend on button ids.
        View button = find(activity.findViewById(android.R.id.content), activity.getString(label));
        assertNotNull("button " + activity.getString(label), button);
        button.performClick();
        Phone.idle();
    }

    private static View find(View view, String label) {
        // Depth-first search: the first matching Button in child order wins, and null means no
        // match at any depth.
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the options-menu entry with that title, from the menu Login itself builds. */
    private static void choose(Login login, int title) {
        // The menu is filled by Login's own onCreateOptionsMenu, so the titles are the app's own.
        // clickMenuItem then dispatches by the matching item's id.
        Menu menu = new RoboMenu(login);
        login.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (login.getString(title).equals(item.getTitle().toString())) {
                shadowOf(login).clickMenuItem(item.getItemId());
                Phone.idle();
                return;
            }
        }
        // Reached only when no menu entry has that title.
        throw new AssertionError("no menu entry " + login.getString(title));
    }

    private static String browserOpenedBy(Login login, int title) {
        choose(login, title);
        // Pops the intent that the menu entry started and checks that it opens a page.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
