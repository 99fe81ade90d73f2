/*
 * Turns an Atom-style XML stream into an RssFeed using XmlPullParser. getParseXml walks events
 * until a feed start tag, then getParsedFeed reads the feed's header children. getParsedFeed hands
 * each entry element to getParseEntry. All three advance the same parser, and each helper returns
 * with it on its own closing tag so the caller's loop continues from there. Any exception during
 * parsing gives null, as does a stream with no feed element.
 */
package jp.co.norvemex.wispr.froyo.data;

import java.io.IOException;
import java.io.InputStream;

import jp.co.norvemex.wispr.froyo.WISPrLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * RssParseクラス<BR>
 * <BR>
 * URLから取得したRssを解析し、<BR>
 * RssFeedデータクラスにエントリ情報を保持し、<BR>
 * RssFeedのオブジェクトを返す
 * 
 */

public class RssParser {
/********************************************************************
 *
 *                               定数定義
 *
 ********************************************************************/
    private static final String TAG = "==RssParser==";
    
    /**
     * Only a link with rel="alternate" has its href kept; links with any other rel, or none, are
     * skipped.
     */
    private static final String SCHEME_REL = "rel";
    private static final String SCHEME_ALTERNATE = "alternate";
    private static final String SCHEME_HREF = "href";
    
    private static final String TAG_FEED = "feed";
    /**
     * Feed and entry child names overlap (title, link, id), so the helper that is running decides
     * where the value goes.
     */
    private static final String TAG_FEED_TITLE = "title";
    private static final String TAG_FEED_LINK = "link";
    private static final String TAG_FEED_ID = "id";
    private static final String TAG_FEED_UPDATED = "updated";
    private static final String TAG_FEED_AUTHOR = "author";

    private static final String TAG_ENTRY = "entry";
    private static final String TAG_ENTRY_TITLE = "title";
    private static final String TAG_ENTRY_LINK = "link";
    private static final String TAG_ENTRY_ID = "id";
    private static final String TAG_ENTRY_PUBLISHED_START = "published_start";
    private static final String TAG_ENTRY_PUBLISHED_END = "published_end";
    
    public RssFeed getParseXml(InputStream is) {
        WISPrLog.inPub(TAG, "getParseXml");
        XmlPullParser parser = android.util.Xml.newPullParser();
        RssFeed rssFeed = null;
        try {
            // The stream is read as UTF-8; if the input cannot be set, null is returned before any
            // parsing.
            parser.setInput(is, "UTF-8");
        } catch (XmlPullParserException e) {
            WISPrLog.d(TAG, "Error " + e);
            return rssFeed;
        }

        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    switch (name) {
                    // Each feed start tag replaces rssFeed, so if several feed elements appear
                    // only the last one is returned.
                    case TAG_FEED: rssFeed = getParsedFeed(parser); break;
                    default :WISPrLog.i(TAG, "parse default tag : " + name); break;
                    }
                    break;
                case XmlPullParser.END_DOCUMENT: break;
                case XmlPullParser.END_TAG: break;
                case XmlPullParser.TEXT: break;
                default: break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            WISPrLog.e(TAG, "Error: ", e);
            return null;
        }
        WISPrLog.outPub(TAG, "getParseXml");
        return rssFeed;
    }

    // FeedTagの要素を抽出する
    private RssFeed getParsedFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        WISPrLog.inPri(TAG, "getParsedFeed");
        RssFeed feed = new RssFeed();
        boolean bFinish = false;
        while(!bFinish) {
            // nextTag skips whitespace text but throws on other text. An unrecognised child
            // element holding text therefore makes the whole parse return null.
            parser.nextTag();
            switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                WISPrLog.i(TAG, "START_TAG type channel.");
                String name = parser.getName();
                switch(name) {
                // nextText leaves the parser on this element's end tag, which the next nextTag
                // steps past.
                case TAG_FEED_TITLE: feed.title = parser.nextText(); break;
                case TAG_FEED_UPDATED: feed.updated = parser.nextText(); break;
                case TAG_FEED_LINK:
                    String rel = parser.getAttributeValue(null, SCHEME_REL);
                    if(SCHEME_ALTERNATE.equals(rel)) {
                        feed.link = parser.getAttributeValue(null, SCHEME_HREF);
                    }
                    break;
                case TAG_FEED_AUTHOR:
                    // Steps into author and keeps only its first child's text, for example its
                    // name. The author end tag that follows is ignored by the END_TAG branch.
                    parser.nextTag();
                    feed.author = parser.nextText();
                    break;
                    // ニュース/不具合ニュースの識別のために使用
                case TAG_FEED_ID:
                    // The id picks the key RssFeedManager saves by. The fault-news feed address
                    // gives newsFailInfo and the news feed address gives newsInfo. Any other id
                    // leaves the key empty.
                    String id = parser.nextText();
                    if (id.equals("https://www.carrier.example/mobile/rss/wifiNewsFailInfo.xml")) {
                        feed.key = "newsFailInfo";
                    } else if (id.equals("https://www.carrier.example/mobile/rss/wifiNewsInfo.xml")) {
                        feed.key = "newsInfo";
                    }
                    feed.id = id;
                    break;
                // getParseEntry consumes everything through the entry's end tag, so entries are
                // appended in document order.
                case TAG_ENTRY: feed.add(getParseEntry(parser)); break;
                default: break;
                }
                break;
            case XmlPullParser.END_TAG:
                // Only the feed end tag ends the loop; end tags of link, author and their children
                // are passed over. Input that ends before the feed closes makes nextTag throw.
                if(TAG_FEED.equals(parser.getName())) { // feed終了
                   WISPrLog.i(TAG, "END_TAG type channel.");
                   bFinish = true;
                }
                break;
            case XmlPullParser.END_DOCUMENT: break;
            case XmlPullParser.TEXT: break;
            default: break;
            }
        }
        WISPrLog.outPri(TAG, "getParsedFeed");
        return feed;
    }
    
    // EntryTagの要素を抽出する
    private Entry getParseEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        WISPrLog.inPri(TAG, "getParseEntry");
        Entry entry = new Entry();
        boolean bFinish = false;
        while(!bFinish) {
            parser.nextTag();
            switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                WISPrLog.i(TAG, "START_TAG type channel.");
                String tag = parser.getName();
                switch(tag) {
                case TAG_ENTRY_TITLE: entry.title = parser.nextText(); break;
                case TAG_ENTRY_LINK:
                    String rel = parser.getAttributeValue(null, SCHEME_REL);
                    if(SCHEME_ALTERNATE.equals(rel)) {
                        entry.link = parser.getAttributeValue(null, SCHEME_HREF);
                    }
                    break;
                case TAG_ENTRY_ID: entry.id = parser.nextText(); break;
                // The publication bounds are kept as raw text; no date parsing happens here.
                case TAG_ENTRY_PUBLISHED_START: entry.published_start = parser.nextText(); break;
                case TAG_ENTRY_PUBLISHED_END: entry.published_end = parser.nextText(); break;
                // Unknown tags are only logged, not consumed. An empty one is fine, but one
                // holding text makes the next nextTag throw.
                default: WISPrLog.d(TAG, "parseChannel unknown tag : " + tag); break;
                }
                break;
            case XmlPullParser.END_TAG:
                if(TAG_ENTRY.equals(parser.getName())) { // entry終了
                   WISPrLog.i(TAG, "END_TAG type channel.");
                   bFinish = true;
                }
                break;
            case XmlPullParser.END_DOCUMENT: break;
            case XmlPullParser.TEXT: break;
            default: break;
            }
        }
        WISPrLog.outPri(TAG, "getParseEntry");
        return entry;
    }
}
