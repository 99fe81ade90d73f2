package jp.co.norvemex.wispr.froyo.data;

/**
 * Entryデータクラス<BR>
 * <BR>
 * ニュース/不具合ニュースのEntryTagを保持する
 */

public class Entry {
    /**
     * Defaults are "", so a missing element leaves an empty value rather than null.
     */
    public String title = "";
    public String link = "";
    public String id ="";
    public String published_start = "";
    public String published_end = "";
}
