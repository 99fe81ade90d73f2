/*
 * Tests the Home tab's two feed lists as Login shows them. Each test starts from a reset phone
 * with the agreement done and an account stored, so launch lands on Home. With a connected Wi-Fi
 * network the feeds load on background threads, and Phone.await runs the main looper until the
 * notice list fills. The tests then read the rows and tap them to check the browser intents.
 * Without Wi-Fi the lists show only what a RssFeedLocalDataSource has cached, or their empty-text
 * views. The rows and tapRow helpers lay each list out first so that every row exists as a child
 * view.
 */
package jp.co.norvemex.wispr.froyo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.wispr.froyo.data.Entry;
import jp.co.norvemex.wispr.froyo.data.RssFeed;
import jp.co.norvemex.wispr.froyo.data.source.local.RssFeedLocalDataSource;

/** The Home tab: the carrier's two news feeds, fetched on Wi-Fi, cached, opened in the browser. */
@RunWith(RobolectricTestRunner.class)
public class HomeNewsTest {

    /**
     * Expected page for the first news row; the first notice row's page is in INFO_ARTICLE below.
     */
    private static final String FAIL_ARTICLE = "https://www.carrier.example/mobile/network/wifispot/news/2026/20261210_01/";
    private static final String INFO_ARTICLE = "https://www.carrier.example/mobile/network/wifispot/information/2026/20261201_01/";

    @Before
    public void setUp() {
        // Phone.setUp nulls WISPrUser's static instance, so the agreement and account writes that
        // follow must come after it or they would land in a discarded instance.
        Phone.setUp();
        Phone.agreed();
        Phone.storeAccount("sw0001@softbank.wifi.spot", "PassWord12");
        StandInProcess.ensureStarted();
    }

    @Test
    public void onWifiHomeFetchesBothFeedsAndShowsTenRowsAndTheFooter() {
        onWifi();
        Login login = Phone.launch();
        // rows() returns an empty list while the notice list is not VISIBLE, so this stays false
        // until the notice feed has been shown with its three rows.
        Phone.await("the feeds", () -> rows(login, R.id.notice_list_view).size() == 3);

        List<String> news = rows(login, R.id.news_list_view);
        // Ten feed entries plus the footer row, which sits last at index 10.
        assertEquals(11, news.size());
        assertEquals("2026/12/10 一部の Wi-Fi スポットで接続しにくい状態について（復旧済み）", news.get(0));
        assertEquals(login.getString(R.string.HomeFooterText), news.get(10));
        // The adapter holds the parsed Entry objects themselves, so the id read here comes
        // straight from the feed.
        assertEquals("tag:www.carrier.example,2026:wifiNewsFailInfo:20261210_01",
                ((Entry) ((ListView) login.findViewById(R.id.news_list_view)).getItemAtPosition(0)).id);
        assertEquals("2026/12/01 全国の主要駅で「エグザンプル Wi-Fi スポット」の提供エリアを拡大",
                rows(login, R.id.notice_list_view).get(0));
        // The news empty-text view is hidden once the list has rows.
        assertEquals(View.GONE, login.findViewById(R.id.news_detail).getVisibility());
    }

    @Test
    public void rowTapsOpenTheArticleAndTheFooterOpensTheArchiveInTheBrowser() {
        onWifi();
        Login login = Phone.launch();
        Phone.await("the feeds", () -> rows(login, R.id.notice_list_view).size() == 3);

        assertEquals(FAIL_ARTICLE, tapRow(login, R.id.news_list_view, 0));
        // Position 10 is the footer row, which opens the archive page rather than an article.
        assertEquals("https://www.carrier.example/mobile/network/wifispot/news/archive/",
                tapRow(login, R.id.news_list_view, 10));
        assertEquals(INFO_ARTICLE, tapRow(login, R.id.notice_list_view, 0));
    }

    @Test
    public void offWifiTheListsComeFromTheCacheOrShowTheirEmptyText() {
        // onWifi is not called, so no feed is fetched and nothing is cached yet. Both lists show
        // their empty-text views, but the news list is GONE while the notice list is only
        // INVISIBLE.
        Login login = Phone.launch();
        assertEquals(View.VISIBLE, login.findViewById(R.id.news_detail).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.news_list_view).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.notice_detail).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.notice_list_view).getVisibility());

        RssFeed cached = new RssFeed();
        cached.key = "newsFailInfo";
        Entry entry = new Entry();
        entry.title = "cached news";
        entry.published_start = "2026-01-02T10:00:00+09:00";
        cached.add(entry);
        // Saved under the same "newsFailInfo" key as the feed's own key; only the news feed gets a
        // cache.
        new RssFeedLocalDataSource(RuntimeEnvironment.getApplication(), "newsFailInfo").save(cached);
        // A fresh launch is needed, because the list is filled from the cache when the screen is
        // created.
        login = Phone.launch();

        // The date column turns published_start "2026-01-02T10:00:00+09:00" into "2026/01/02", and
        // rows() joins it to the title with a space.
        assertEquals(List.of("2026/01/02 cached news"), rows(login, R.id.news_list_view));
        // The notice feed has no cache, so its empty text stays.
        assertEquals(View.VISIBLE, login.findViewById(R.id.notice_detail).getVisibility());
    }

    /** Plays the phone: the active network is a connected Wi-Fi. */
    private static void onWifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Sets the active network to a connected TYPE_WIFI network on the shadow
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The shown rows of a list: "date title", or the footer's text. */
    private static List<String> rows(Login login, int id) {
        // laidOut makes the list 5000 px tall so that every row is a child view; otherwise
        // getChildCount would count only the rows that fit.
        ListView list = Phone.laidOut(login.findViewById(id));
        List<String> rows = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) {
            return rows;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every row view carries a footer TextView, and it is visible only on the footer row.
            TextView footer = row.findViewById(R.id.home_footer);
            rows.add(footer.getVisibility() == View.VISIBLE ? footer.getText().toString()
                    : ((TextView) row.findViewById(R.id.home_list_date)).getText() + " "
                    + ((TextView) row.findViewById(R.id.home_list_text)).getText());
        }
        return rows;
    }

    /** A tap on a row, through the list's own click handling; returns the page opened in the browser. */
    private static String tapRow(Login login, int id, int position) {
        Phone.tapRow(login.findViewById(id), position);
        // getNextStartedActivity removes the intent it returns, so each tap checks only the intent
        // that tap started.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
