/*
 * Holds the fixed HTTPS addresses the app uses: a profile download servlet, the news and
 * fault-news feeds, and web pages for spot information, spot news and FAQ.
 */
package jp.co.norvemex.wispr.froyo.constants;

/**
 * URL定数
 *
 */
public class Urls {
    public static final String SWSID_URL = "https://ics2.hotspot.example/sws_android/ProfileDownloadServlet.do";

    public static final String WIFI_NEWS_BASE_URL = "https://www.carrier.example/mobile/rss/";
    public static final String WIFI_NEWS_INFO_FILENAME = "wifiNewsInfo.xml";
    public static final String WIFI_NEWS_FAIL_INFO_FILENAME = "wifiNewsFailInfo.xml";
    /**
     * Feed URLs are the base plus a file name. RssParser compares feed ids with the same full
     * addresses written out, so both must change together.
     */
    public static final String WIFI_NEWS_INFO_URL = WIFI_NEWS_BASE_URL + WIFI_NEWS_INFO_FILENAME;
    public static final String WIFI_NEWS_FAIL_INFO_URL = WIFI_NEWS_BASE_URL + WIFI_NEWS_FAIL_INFO_FILENAME;

    public static final String WIFI_SPOT_INFORMATION_URL = "https://www.carrier.example/mobile/network/wifispot/information/archive/";

    public static final String WIFI_SPOT_NEWS_URL = "https://www.carrier.example/mobile/network/wifispot/news/archive/";

    public static final String FAQ_URL = "https://www.carrier.example/support/faq/view/64453";
}
