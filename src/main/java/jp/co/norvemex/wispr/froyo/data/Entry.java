package jp.co.norvemex.wispr.froyo.data;

/**
 * Entryデータクラス<BR>
 * <BR>
 * ニュース/不具合ニュースのEntryTagを保持する
 */

public class Entry {
    /**
     * Defaults are "" and 0, so a missing element leaves an empty value rather than null.
     */
    public String title = "";
    public String link = "";
    public int id =0;
    public String published_start = "";
    public String published_end = "";
}
