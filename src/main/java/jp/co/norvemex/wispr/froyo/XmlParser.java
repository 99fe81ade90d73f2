/*
 * Reads an XML stream with a pull parser into an SwsData object: one ORGID element fills its key
 * and hash, and every WiFi element becomes a WifiData added to the result. parse walks the
 * top-level events and hands each ORGID or WiFi start tag to a helper. Each helper reads child
 * elements until its own end tag and leaves the parser on that tag, so parse's next() call resumes
 * just after the element. Any parse or read error gives null instead of partial data.
 */
package jp.co.norvemex.wispr.froyo;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML のパース処理
 */
public class XmlParser {
    /** ログ用TAG */
	private static final String TAG = "==XmlParser==";

    /**
     * ORGIDタグ
     */
    private static final String TAG_ORGID = "ORGID";
    /**
     * keyタグ
     */
    private static final String TAG_ORGID_KEY = "key";
    /**
     * hashタグ
     */
    private static final String TAG_ORGID_HASH = "hash";

    /**
     * WiFi要素
     */
    private static final String TAG_WIFI = "WiFi";
    /**
     * SSID要素
     */
    private static final String TAG_SSID = "SSID";
    /**
     * KEY要素
     */
    private static final String TAG_WIFI_KEY = "KEY";
    /**
     * Encryption要素
     */
    private static final String TAG_ENCRYPTION_TYPE = "Encryption-Type";
    /**
     * Authentication要素
     */
    private static final String TAG_AUTH_TYPE = "Auth-Type";
    /**
     * Start Date要素
     */
    private static final String TAG_START_DATE = "Start-Date";
    /**
     * End Date要素
     */
    private static final String TAG_END_DATE = "End-Date";

    /**
     * コンストラクター
     */
    public XmlParser() {

    }

    /**
     * 指定された入力ストリームを解析します。<br>
     *
     * @param inStream ストリーム
     * @return SwsDataクラス
     */
    public SwsData parse(InputStream inStream) {

		WISPrLog.inPub(TAG, "parse");

        // Stays null if the stream cannot be set as input, so the caller gets null for that
        // failure too.
        SwsData swsData = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(inStream, "UTF-8");
        } catch (XmlPullParserException e) {
            WISPrLog.d(TAG, "Error");
            return swsData;
        }
        try {
            swsData = new SwsData();
            // Walks every event up to the end of the document; only start tags are handled, and
            // text or end tags at this level are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        switch (parser.getName()) {
                            case TAG_ORGID:
                                // The field is overwritten on each ORGID, so when there are
                                // several the last one wins.
                                swsData.orgIdData = parseOrgId(parser);
                                break;
                            case TAG_WIFI:
                               // WiFi elements are added in document order, one WifiData per
                               // element, including empty ones.
                               swsData.add(parseWifi(parser));
                                break;
                            default:
                                WISPrLog.d(TAG, "parse default tag : " + parser.getName());
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown from a helper, throws away what was parsed so
            // far and returns null.
            WISPrLog.d(TAG, "Error");
            return null;
        }

		WISPrLog.outPub(TAG, "parse");
        return swsData;
    }

    /**
     * ORGIDタグを処理します。<br>
     *
     * @param parser パーサー
     * @return OrgIdData OrgIdData情報
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws java.io.IOException
     */
    private OrgIdData parseOrgId(XmlPullParser parser) throws XmlPullParserException, IOException {

		WISPrLog.inPub(TAG, "parseOrgId");

        OrgIdData orgIdData = new OrgIdData();
        boolean isFinished = false;
        while (!isFinished) {
            // nextTag skips whitespace but throws on other text or on end of document, so a
            // truncated ORGID or stray text makes parse return null.
            parser.nextTag();
            switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                switch (parser.getName()) {
                    case TAG_ORGID_KEY:
                        // nextText reads the element's text and moves past its end tag, so a
                        // child's end tag is never mistaken for the end of ORGID.
                        orgIdData.key = parser.nextText();
                        break;
                    case TAG_ORGID_HASH:
                        orgIdData.hash = parser.nextText();
                        break;
                    // An unknown child is only logged; the next nextTag then enters it, so it must
                    // be empty or hold only elements, or nextTag throws.
                    default:
                        WISPrLog.d(TAG, "parseChannel unknown tag : " + parser.getName());
                        break;
                }
                break;
            case XmlPullParser.END_TAG:
                // Only the matching end tag stops the loop; end tags of unknown children fall
                // through and reading goes on.
                if (TAG_ORGID.equals(parser.getName())) {
                    WISPrLog.d(TAG, "END_TAG type channel.");
                    isFinished = true;
                }
                break;
            }
        }

		WISPrLog.outPub(TAG, "parseOrgId");
        return orgIdData;
    }

    /**
     * WiFiタグを処理します。<br>
     * @param parser パーサー
     * @return WifiData WifiData情報
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws java.io.IOException
     */
    private WifiData parseWifi(XmlPullParser parser) throws XmlPullParserException, IOException {

		WISPrLog.inPub(TAG, "parseWifi");

        WifiData wifiData = new WifiData();
        boolean isFinished = false;
        while (!isFinished) {
            // Same pattern as parseOrgId: nextTag throws on non-whitespace text or end of
            // document, so the whole parse then returns null.
            parser.nextTag();
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case TAG_SSID:
                            // A repeated child element overwrites the earlier value, so the last
                            // one is kept.
                            wifiData.ssid = parser.nextText();
                            break;
                        case TAG_ENCRYPTION_TYPE:
                            wifiData.encryptionType = parser.nextText();
                            break;
                        case TAG_WIFI_KEY:
                            wifiData.key = parser.nextText();
                            break;
                        case TAG_AUTH_TYPE:
                            wifiData.authType = parser.nextText();
                            break;
                        case TAG_START_DATE:
                            wifiData.startDate = parser.nextText();
                            break;
                        case TAG_END_DATE:
                            wifiData.endDate = parser.nextText();
                            break;
                        default:
                            WISPrLog.d(TAG, "parseItem unknown tag : " + parser.getName());
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Reading stops only at the WiFi end tag, leaving the parser on it so parse's
                    // loop continues with the next sibling.
                    if (TAG_WIFI.equals(parser.getName())) {
                        WISPrLog.d(TAG, "END_TAG type item.");
                        isFinished = true;
                    }
                    break;
            }
        }

		WISPrLog.outPub(TAG, "parseWifi");
        return wifiData;
    }

}
