/*
 * Holds one parsed feed: its header fields, its entries in document order, and a key naming which
 * of the two feeds it came from.
 */
package jp.co.norvemex.wispr.froyo.data;

import java.util.ArrayList;
import java.util.List;

/**
 * RssFeedデータクラス<BR>
 * 不具合/ニュースのFeedTagを保持する
 */

public class RssFeed {
    public String title = "";
    public String link = "";
    public String id = "";
    public String updated = ""; 
    public String author = "";
    public List<Entry> entries = new ArrayList<Entry>();
    /* 不具合/ニュースの区別するKeyとなる保持データ */
    public String key = "";

    public void add(Entry entry) {
        entries.add(entry);
    }

}
