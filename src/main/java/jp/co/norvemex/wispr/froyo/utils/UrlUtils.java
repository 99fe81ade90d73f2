/*
 * Supplies URLs for the Wi-Fi news feeds, the spot news and information pages, and the SWS ID API.
 * Each public getter returns a fixed https address when BuildType.IS_COMMERCIAL is true. Otherwise
 * it passes its own method name to getUrl, which looks up the static method of that name taking a
 * Context on MaintenanceModeUtils by reflection and returns its result. MaintenanceModeUtils is
 * named only as a string, so this class has no compile-time link to it. A failed lookup or call is
 * logged and yields null, so callers in non-commercial builds must handle null.
 */
package jp.co.norvemex.wispr.froyo.utils;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import jp.co.norvemex.wispr.froyo.BuildType;
import jp.co.norvemex.wispr.froyo.WISPrLog;

public class UrlUtils {
    private static final String TAG = "==" + UrlUtils.class.getSimpleName() + "==";

    /**
     * ＜概要＞
     *  Wi-Fiお知らせ(wifiNewsFailInfo.xml) のURLを取得する<br><br>
     *
     * <ul>
     * <li>正式版では固定のURL</li>
     * <li>開発版ではMaintenanceModeUtilsの同名メソッドが返す値</li>
     * </ul>
     *
     * @param context Context
     * @return URL
     */
    public static String getWifiNewsFailInfoUrl(Context context){
        // The commercial branch never touches context.
        if (BuildType.IS_COMMERCIAL) {
            // 正式版はhttps固定
            return "https://www.carrier.example/mobile/rss/wifiNewsFailInfo.xml";
        }
        else{
            // 開発版のURLはMaintenanceModeUtilsから取得
            return getUrl(context, "getWifiNewsFailInfoUrl");
        }
    }

    /**
     * ＜概要＞
     *  Wi-Fiお知らせ(wifiNewsInfo.xml) のURLを取得する<br><br>
     *
     * <ul>
     * <li>正式版では固定のURL</li>
     * <li>開発版ではMaintenanceModeUtilsの同名メソッドが返す値</li>
     * </ul>
     *
     * @param context Context
     * @return URL
     */
    public static String getWifiNewsInfoUrl(Context context){
        // Same pattern as the getter above. The string given to getUrl must match a
        // MaintenanceModeUtils method name exactly, so renaming either one makes this return null
        // at run time.
        if (BuildType.IS_COMMERCIAL) {
            // 正式版はhttps固定
            return "https://www.carrier.example/mobile/rss/wifiNewsInfo.xml";
        }
        else{
            // 開発版のURLはMaintenanceModeUtilsから取得
            return getUrl(context, "getWifiNewsInfoUrl");
        }
    }

    /**
     * ＜概要＞
     *  Wi-Fiスポットのニュース一覧のURLを取得する<br><br>
     *
     * <ul>
     * <li>正式版では固定のURL</li>
     * <li>開発版ではMaintenanceModeUtilsの同名メソッドが返す値</li>
     * </ul>
     *
     * @param context Context
     * @return URL
     */
    public static String getWifiSpotNewsUrl(Context context){
        // Same as above: the string given to getUrl must equal the target method's name.
        if (BuildType.IS_COMMERCIAL) {
            // 正式版はhttps固定
            return "https://www.carrier.example/mobile/network/wifispot/news/archive/";
        }
        else{
            // 開発版のURLはMaintenanceModeUtilsから取得
            return getUrl(context, "getWifiSpotNewsUrl");
        }
    }

    /**
     * ＜概要＞
     *  Wi-Fiスポットのお知らせ一覧のURLを取得する<br><br>
     *
     * <ul>
     * <li>正式版では固定のURL</li>
     * <li>開発版ではMaintenanceModeUtilsの同名メソッドが返す値</li>
     * </ul>
     *
     * @param context Context
     * @return URL
     */
    public static String getWifiSpotInformationUrl(Context context){
        // As above, the string given to getUrl is the name of the method looked up.
        if (BuildType.IS_COMMERCIAL) {
            // 正式版はhttps固定
            return "https://www.carrier.example/mobile/network/wifispot/information/archive/";
        }
        else{
            // 開発版のURLはMaintenanceModeUtilsから取得
            return getUrl(context, "getWifiSpotInformationUrl");
        }
    }

    /**
     * ＜概要＞
     *  SWS IDの取得APIのURLを取得する<br><br>
     *
     * <ul>
     * <li>正式版では固定のURL</li>
     * <li>開発版ではMaintenanceModeUtilsの同名メソッドが返す値</li>
     * </ul>
     *
     * @param context Context
     * @return URL
     */
    public static String getSwsIdUrl(Context context){
        // The non-commercial SWS ID URL comes from MaintenanceModeUtils like the others, and is
        // null when that lookup fails.
        if (BuildType.IS_COMMERCIAL) {
            // 正式版はhttps固定
            return "https://profile.carrier.example/sws_android/ProfileDownloadServlet.do";
        }
        else{
            // 開発版のURLはMaintenanceModeUtilsから取得
            return getUrl(context, "getSwsIdUrl");
        }
    }

    /**
     * ＜概要＞
     *  MaintenanceModeUtilsの指定メソッドが返すURLを取得する<br><br>
     *
     * @param context Context
     * @param methodName 取得したい種別が定義されたメソッド名
     * @return URLか、正式版または指定のメソッドが呼び出せないときはnull
     */
    private static String getUrl(Context context, String methodName){
        String url = null;
        // The public getters only call this in non-commercial builds. This check still makes a
        // commercial call return null.
        if (!BuildType.IS_COMMERCIAL) {
            // 開発版ではMaintenanceModeUtilsの同名メソッドをリフレクションで呼び出す
            try {
                // The fully qualified name must match exactly. If the class is absent from the
                // build, the catch below logs it and the result stays null.
                Class<?> cls_MaintenanceModeUtils = Class.forName("jp.co.norvemex.wispr.froyo.utils.MaintenanceModeUtils");
                // getDeclaredMethod finds only a method declared on that class itself with a
                // single Context parameter. Because setAccessible is never called, a private match
                // fails at invoke with IllegalAccessException.
                java.lang.reflect.Method m = cls_MaintenanceModeUtils.getDeclaredMethod(methodName, Context.class);

                // 呼び出し
                url = (String)m.invoke(null, context);
            } catch (ClassNotFoundException e) {
                // Each of these catches only logs, leaving url null.
                WISPrLog.e(TAG, "getUrl ClassNotFoundException", e);
            } catch (NoSuchMethodException e) {
                WISPrLog.e(TAG, "getUrl NoSuchMethodException", e);
            } catch (IllegalAccessException e) {
                WISPrLog.e(TAG, "getUrl IllegalAccessException", e);
            } catch (InvocationTargetException e) {
                WISPrLog.e(TAG, "getUrl InvocationTargetException", e);
            }
        }

        // Null in a commercial build, after any caught failure, or when the target method itself
        // returns null.
        return url;
    }
}
