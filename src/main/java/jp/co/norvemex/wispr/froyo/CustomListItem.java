/*
 * Mutable data holder for one row of a custom list. The constructor sets id, title, contents, type
 * and the selected and enabled flags. The URL and its start and end positions are not constructor
 * arguments, so they stay null, 0 and 0 until their setters are called. id has no setter, so it
 * cannot change after construction.
 */
package jp.co.norvemex.wispr.froyo;

public class CustomListItem {
    private int id;
    private String title;
    private String contents;
    private int type;
    private boolean isSelected;
    private boolean isEnabled;
    /**
     * Both positions default to 0, and url defaults to null, for any item whose URL fields were
     * never set.
     */
    private int urlStartPos = 0;
    private int urlEndPos = 0;
    private String url;

    public CustomListItem(int id, String title, String contents, int type, boolean isSelected, boolean isEnabled){
        this.id = id;
        this.title = title;
        this.contents = contents;
        this.type = type;
        this.isSelected = isSelected;
        this.isEnabled = isEnabled;
    }

    public int getId(){
        return id;
    }

    public String getTitle(){
        return title;
    }
    public void setTitle(String title){
    	this.title = title;
    }

    public String getContents(){ return contents; }
    public void setContents(String contents){
    	this.contents = contents;
    }

    public int getType(){
        return type;
    }
    public void setType(int type){
    	this.type = type;
    }

    /**
     * The getter uses a get prefix while the field is named isSelected; the same pattern holds for
     * getEnabled.
     */
    public boolean getSelected(){
        return isSelected;
    }
    public void setSelected(boolean is_select){ this.isSelected = is_select; }

    public boolean getEnabled(){
        return isEnabled;
    }
    public void setEnabled(boolean is_enabled){ this.isEnabled = is_enabled; }

    public int getUrlStartPos(){ return urlStartPos; }
    public void setUrlStartPos(int urlStartPos){ this.urlStartPos = urlStartPos; }

    public int getUrlEndPos(){ return urlEndPos; }
    public void setUrlEndPos(int urlEndPos){ this.urlEndPos = urlEndPos; }

    public String getUrl(){ return url; }
    public void setUrl(String url){ this.url = url; }
}
