/*
 * Keeps three on/off flags for Wi-Fi network suggestions in a WISPrSuggestion object, stored as
 * JSON under "SUGGESTION_LIST" in the "profile" preferences. The constructor reads the stored
 * flags once. save changes a flag by SSID and rewrites the JSON, load turns the current flags into
 * WifiNetworkSuggestion objects through WISPrScan, and log prints both. Callers of getInstance
 * share one object, so its in-memory flags are what load sees.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiNetworkSuggestion;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class WISPrSuggestionManager {

    // FIELD =======================================================================================
    private WISPrSuggestion m_Suggestion;
    private static final String TAG = "==WISPrSuggestionManager==";
    /**
     * Created by the first getInstance call; later calls ignore their context argument and return
     * this object, whose flags were read when it was created.
     */
    private static WISPrSuggestionManager s_Instance;

    // LIFECYCLE ===================================================================================
    public WISPrSuggestionManager(@NonNull Context context) { setSuggestion(context); }
    public static WISPrSuggestionManager getInstance(@NonNull Context context){
        WISPrLog.inPub(TAG, "getInstance");
        // instance申請
        if(s_Instance == null){
            s_Instance = new WISPrSuggestionManager(context); }
        WISPrLog.outPub(TAG, "getInstance");
        return s_Instance;
    }

    // PRIVATE Methods =============================================================================

    /**
     *  SharedPrefからSuggestionを読み込んでセットする。未設定の場合は新しく生成する。
     */
    private void setSuggestion(Context context) {
        WISPrLog.inPri(TAG, "setSuggestion");
        SharedPreferences shared = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String key = "SUGGESTION_LIST";
        String jsonSuggestion = shared.getString(key, "");
        // A missing key returns the default given above, so nothing has been saved yet and a fresh
        // WISPrSuggestion with its default flag values is used instead.
        if (!jsonSuggestion.isEmpty()) {
            WISPrLog.outPub(TAG, "setSuggestion pref is not empty");
            m_Suggestion = gson.fromJson(jsonSuggestion, WISPrSuggestion.class);
        }else {
            m_Suggestion = new WISPrSuggestion();
        }
        WISPrLog.outPri(TAG, "setSuggestion pref is empty");
    }

    // PUBLIC Methods ==============================================================================

    /**
     *  保存されたSuggestion情報からList<WifiNetworkSuggestion>を生成する。
     */
    public List<WifiNetworkSuggestion> load(@NonNull Context context){
        WISPrLog.inPub(TAG, "load");
        // Entries follow the order of the checks below, so is0000SB and isFON set gives two
        // suggestions with 0000softbank first; with no flag set the list is empty.
        List<WifiNetworkSuggestion> suggestionList = new ArrayList<>();
        WISPrScan  scan = new WISPrScan(context);
        if (m_Suggestion.is0002SB){
            suggestionList.add(scan.getNetworkInfo0002softbank());
        }
        if (m_Suggestion.is0000SB){
            suggestionList.add(scan.getNetworkInfo0000softbank());
        }
        if (m_Suggestion.isFON) {
            suggestionList.add(scan.getNetworkInfoFON());
        }
        WISPrLog.outPub(TAG, "load");
        return suggestionList;
    }

    /**
     * モードの設定情報をWISPrSuggestionに保存する。
     * @param ssid SSID
     * @param isUsed 使用するか否か
     */
    public void save(Context context,@NonNull String ssid, boolean isUsed){
        WISPrLog.inPub(TAG, "save");
        // Only these three exact SSIDs change a flag; any other SSID still rewrites the unchanged
        // object to preferences.
        if(ssid.equals("0002softbank")){
            m_Suggestion.is0002SB = isUsed;
        }
        if(ssid.equals("0000softbank")){
            m_Suggestion.is0000SB = isUsed;
        }
        if(ssid.equals("FON_FREE_INTERNET")){
            m_Suggestion.isFON = isUsed;
        }
        // The whole object is serialized, so all three flags are written each time; apply() stores
        // asynchronously, but m_Suggestion already holds the new value for later load calls.
        SharedPreferences shared = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String jsonSuggestion = gson.toJson(m_Suggestion);
        shared.edit().putString("SUGGESTION_LIST", jsonSuggestion).apply();
        WISPrLog.outPub(TAG, "save");
    }

    /**
     *  現在前認識しているSuggestionの情報をログに流す。ログのみ。
     */
    public void log(@NonNull Context context){
        WISPrLog.inPub(TAG, "log");
        // The check comes first because load builds WifiNetworkSuggestion objects, which exist
        // only from Android Q; it also creates a new WISPrScan on each call.
        if(WISPrUtility.isBuildVersionCodeOverQ()){
            WISPrLog.d(TAG, "WifiNetworkSuggestionList = "+load(context).toString());
            WISPrLog.d(TAG, "WISPrSuggestion.is0002SB = "+m_Suggestion.is0002SB);
            WISPrLog.d(TAG, "WISPrSuggestion.is0000SB = "+m_Suggestion.is0000SB);
            WISPrLog.d(TAG, "WISPrSuggestion.isFON = "+m_Suggestion.isFON);
        }
        WISPrLog.outPub(TAG, "log");
    }
}
