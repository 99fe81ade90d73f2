/*
 * Appends a per-SSID entry to comma-separated parameter strings. Each method returns str unchanged
 * unless ssid equals one fixed SSID literal. In that case it appends "," + SSID + "_" + value,
 * taking the value from an integer resource or, for priority, from the constant 7. For example,
 * with str "A_5" and a resource value of 30, the result is "A_5," + SSID + "_30".
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Context;

/**
 * サービスプロバイダごとのWISPrパラメータ設定値
 *
 */
public class WISPrParam {

    // 0000softbankのWi-Fi優先度
    private static final int SOFTBANK_0000_WIFI_PRIORITY = 7;

    public static String setAPtimeout(Context context, String str,String ssid) {
        WISPrLog.inPub("2014", "setAPtimeout str is " + str);
        String ret = str;
        // ssid.equals throws on a null ssid, so ssid must be non-null. str must also be non-null
        // when the SSID matches, because concat is called on it.
        if(ssid.equals("0000softbank")) {
            ret = ret.concat("," + "0000softbank" + "_" + String.valueOf(context.getResources().getInteger(R.integer.SOFTBANK_0000_CONNECT_TIME)));
        }
        WISPrLog.outPub("2014", "setAPtimeout return is " + ret);
        return ret;
    }

    public static String setAuthtimeout(Context context, String str,String ssid) {
        WISPrLog.inPub("2014", "setAuthtimeout str is " + str);
        String ret = str;
        if(ssid.equals("0000softbank")) {
            ret = ret.concat("," + "0000softbank" + "_" + String.valueOf(context.getResources().getInteger(R.integer.SOFTBANK_0000_AUTH_TIME)));
        }
        WISPrLog.outPub("2014", "setAuthtimeout return is " + ret);
        return ret;
    }

    public static String setKeeptime(Context context, String str, String ssid) {
        WISPrLog.inPub("2014", "setKeeptime str is " + str);
        String ret = str;
        if(ssid.equals("0000softbank")) {
            ret = ret.concat("," + "0000softbank" + "_" + String.valueOf(context.getResources().getInteger(R.integer.SOFTBANK_0000_NOTSCAN_TIME)));
        }
        WISPrLog.outPub("2014", "setKeeptime return is " + ret);
        return ret;
    }

    public static String setPriority(Context context, String str, String ssid) {
        WISPrLog.inPub("2014", "setPriority str is "+str);
        String ret = str;
        if(ssid.equals("0000softbank")) {
            // Priority takes its value from the class constant rather than a resource, so it is
            // the same on every configuration.
            ret = ret.concat("," + "0000softbank" + "_" + String.valueOf(SOFTBANK_0000_WIFI_PRIORITY));
        }
        WISPrLog.outPub("2014", "setPriority return is " + ret);
        return ret;
    }
}
