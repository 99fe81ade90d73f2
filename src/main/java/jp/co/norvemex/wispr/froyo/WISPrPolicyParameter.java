/*
 * Loads Wi-Fi connection policy parameters into static fields and serves them through static
 * getters. updateParameter tries three sources in turn: a content provider queried key by key, a
 * tagged text file (tried only when WISPrUtility.isBuildVersionCodeOverL() is false), and integer
 * resources. The first source that succeeds triggers one broadcast and a log dump. Per-ESSID
 * values are held as ManageSSID arrays parsed by getStrItemEssid from comma-separated
 * "<essid>_<value>" lists, and the getters look them up by exact ESSID match. Only the text-file
 * path sets wfsInfoDisp, wfsWizEssid, wfsWizTimer and vdEnable, so the other two paths keep
 * whatever values those already had.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class WISPrPolicyParameter {
    private static final String TAG = "==WISPrPolicyParameter==";

    /**
     * Only the existence of apc_vd matters, checked at the end of getParamFromTextFile; the second
     * path is tried only when the first is missing.
     */
    private static final String VDS_FILE_PATH1 = "/oem/etc/apc_vd";
    private static final String VDS_FILE_PATH2 = "/system/vendor/etc/apc_vd";
    /**
     * Tagged parameter file read by getParamFromTextFile, using the same first-then-second path
     * order as the apc_vd pair.
     */
    private static final String DEF_FILE_PATH1 = "/oem/etc/apc_wfs";
    private static final String DEF_FILE_PATH2 = "/system/vendor/etc/apc_wfs";

    /**
     * queryParam filters this provider with the selection key=? and reads the value column of the
     * first row only.
     */
    private static final Uri PMA_PROVIDER_URI = Uri.parse("content://jp.softbank.mb.pma/params");

    /**
     * Sent with no extras after every successful load, so receivers must re-read the values
     * through the static getters.
     */
    public static final String ACTION_POLICYPARAMETER_CHANGE =
            "jp.co.norvemex.wispr.froyo.POLICYPARAMETER_CHANGE";
    /**
     * Restored into wfsWizTimer when the tsw tag is missing or unparsable, or when it lies outside
     * 0 to 3600.
     */
    public static final int WIZ_TIMER_DEFAULT = 30;

    /**
     * These four type codes choose which WISPrParam setter CheckSSID uses when it must add the
     * default ESSID entry.
     */
    private static final int TYPE_AP_TIMEOUT = 0;
    private static final int TYPE_AUTH_TIMEOUT = 1;
    private static final int TYPE_KEEP_TIME = 2;
    private static final int TYPE_PRIORITY = 3;

    /**
     * Holds a WFS_MODE value; the provider and text paths store the parsed integer unchecked,
     * while the resource path picks only BASIC or BLACKLIST.
     */
    private static int wfsMode;
    /**
     * A null or empty array here makes the matching lookup getter return 0 for every ESSID;
     * initParam resets all four arrays to null.
     */
    private static ManageSSID[] wfsApTimeout;
    private static ManageSSID[] wfsWisprTimeout;
    /**
     * Reset to 0 by initParam and then replaced by the raw integer from whichever source loads.
     */
    private static int wfsBlistMax;
    private static int wfsScanInterval;
    private static ManageSSID[] wfsApcKeep;
    private static ManageSSID[] wfsProfPriority;
    /**
     * Set only from the wum tag of the text file; initParam does not reset it, so it keeps its
     * last value, 0 at first.
     */
    private static int wfsUpdateMask;

    /**
     * NO_DISP until the text path runs; that path sets NOTIFI_ACT, then the parsed wfd value, or
     * NO_DISP again if apc_wfs is missing.
     */
    private static int wfsInfoDisp = WFS_INFO_DISP.NO_DISP;
    /**
     * Filled only from the apsw tag, without the default-ESSID insertion that CheckSSID does for
     * the other lists.
     */
    private static ManageSSID[] wfsWizEssid;
    /**
     * The text path sets ON when an apc_vd file exists and OFF_NOT_UI when none does; no other
     * shown code assigns it.
     */
    private static int vdEnable = VD_ENABLE.ON;
    private static int wfsWizTimer = WIZ_TIMER_DEFAULT;

    /**
     * Integer codes stored through setWfsMode; getParamFromXmlFile uses BLACKLIST when
     * checkDefactNetworkEnable passes and BASIC otherwise.
     */
    public class WFS_MODE {
        public static final int BASIC      = 0;
        public static final int BLACKLIST  = 1;
        public static final int PRECEDENCE = 2;
        public static final int HYBRID     = 3;
    }

    public class WFS_UPDATE_MASK {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    /**
     * Provider keys, each queried in turn. vd_enable has no storing branch, but a missing value
     * for it still fails the whole provider load.
     */
    class WFS_PARAM_KEY {
        private static final String MODE           = "wfs_mode";
        private static final String AP_TIMEOUT     = "wfs_ap_timeout";
        private static final String WISPR_TIMEOUT  = "wfs_wispr_timeout";
        private static final String BLIST_MAX      = "wfs_blist_max";
        private static final String SCAN_INTERVAL  = "wfs_scan_interval";
        private static final String APC_KEEP       = "wfs_apc_keep";
        private static final String PROF_PRIORITY  = "wfs_prof_priority";
        private static final String VD_ENABLE      = "vd_enable";
    }

    /**
     * Tag names in the apc_wfs text, each written as <name>value</name>; wum, wfd, apsw and tsw
     * may be absent, while a missing one of the rest fails the load.
     */
    class DEF_PARAM_KEY {
        private static final String MODE           = "wm";
        private static final String AP_TIMEOUT     = "wat";
        private static final String WISPR_TIMEOUT  = "wwt";
        private static final String BLIST_MAX      = "wbm";
        private static final String SCAN_INTERVAL  = "wsi";
        private static final String APC_KEEP       = "wak";
        private static final String PROF_PRIORITY  = "wpp";
        private static final String MASK           = "wum";
        private static final String DISP_INFO      = "wfd";
        private static final String WIZARD_SSID    = "apsw";
        private static final String WIZARD_TIMER   = "tsw";
    }


    /**
     * OFF is never assigned in the shown code; getParamFromTextFile chooses between ON and
     * OFF_NOT_UI.
     */
    class VD_ENABLE {
        public static final int OFF_NOT_UI  = 0;
        public static final int OFF = 1;
        public static final int ON  = 2;
    }

    class WFS_INFO_DISP {
        public static final int NOTIFI_ACT   = 0;
        public static final int ONLY_NOTIFI  = 1;
        public static final int NO_DISP      = 2;
    }

    /**
     * Query order for getParamFromProvider; because the loop stops at the first failure, keys
     * before it may be stored while later ones keep their initParam values.
     */
    private static final String[] wfsKeyList = {
        WFS_PARAM_KEY.MODE,
        WFS_PARAM_KEY.AP_TIMEOUT,
        WFS_PARAM_KEY.WISPR_TIMEOUT,
        WFS_PARAM_KEY.BLIST_MAX,
        WFS_PARAM_KEY.SCAN_INTERVAL,
        WFS_PARAM_KEY.APC_KEEP,
        WFS_PARAM_KEY.PROF_PRIORITY,
        WFS_PARAM_KEY.VD_ENABLE };

    /**
     * CheckSSID counts an entry as present only if it matches an element here and also the literal
     * it tests against.
     */
    private static final String[] checkSSID = {"0000softbank"};

    /**
     * Processing order for the text file; a required tag that fails stops the loop, so later
     * fields stay at their reset values.
     */
    private static final String[] defKeyList = {
        DEF_PARAM_KEY.MODE,
        DEF_PARAM_KEY.AP_TIMEOUT,
        DEF_PARAM_KEY.WISPR_TIMEOUT,
        DEF_PARAM_KEY.BLIST_MAX,
        DEF_PARAM_KEY.SCAN_INTERVAL,
        DEF_PARAM_KEY.APC_KEEP,
        DEF_PARAM_KEY.PROF_PRIORITY,
        DEF_PARAM_KEY.MASK,
        DEF_PARAM_KEY.DISP_INFO,
        DEF_PARAM_KEY.WIZARD_SSID,
        DEF_PARAM_KEY.WIZARD_TIMER
    };

    /**
     * Since getParamFromXmlFile returns true unless a resource lookup throws, each call ends in
     * exactly one broadcast and one log dump.
     */
    public static void updateParameter(Context context) {
        // Provider values take precedence; the text file is consulted only when the provider load
        // fails.
        if (WISPrPolicyParameter.getParamFromProvider(context)) {
            sendParameterChangedBroadcast(context);
            printAllParameterLog();
        } else if (!WISPrUtility.isBuildVersionCodeOverL()
                && WISPrPolicyParameter.getParamFromTextFile(context)) {
            sendParameterChangedBroadcast(context);
            printAllParameterLog();
        } else if (WISPrPolicyParameter.getParamFromXmlFile(context)) {
            sendParameterChangedBroadcast(context);
            printAllParameterLog();
        }
    }

    // allClear is not evaluated; every parameter is reset.
    private static void initParam(boolean allClear) {
        // Only the core policy fields are reset here; the display, wizard, update-mask and vd
        // fields are managed by getParamFromTextFile itself.
        setWfsMode(WFS_MODE.BASIC);
        wfsApTimeout = null;
        wfsWisprTimeout = null;
        wfsBlistMax = 0;
        wfsScanInterval = 0;
        wfsApcKeep = null;
        wfsProfPriority = null;
    }

    /**
     * Returns true only when every key in wfsKeyList yields a usable value. For example, if
     * wfs_blist_max is "abc", parseInt throws, the catch clears ret, and the loop stops before
     * wfs_scan_interval, which stays 0.
     */
    private static boolean getParamFromProvider(Context context) {
        boolean ret = true;
        // Clearing first keeps values from an earlier load from mixing with this one.
        initParam(true);
        for (String key : wfsKeyList) {
            String strVal = queryParam(context, key);
            try {
                // Null means there was no cursor or no row for the key, and either case fails the
                // provider load.
                if (strVal == null) {
                    WISPrLog.w(TAG, "PMA getString error key = " + key);
                    ret = false;
                } else if (key.equals(WFS_PARAM_KEY.MODE)) {
                    setWfsMode(Integer.parseInt(strVal));
                } else if (key.equals(WFS_PARAM_KEY.AP_TIMEOUT)) {
                    ManageSSID[] essidValues = getStrItemEssid(context, key, strVal);
                    if (essidValues == null) {
                        ret = false;
                        WISPrLog.e(TAG, "PMA getString error key = " + key);
                    } else {
                        wfsApTimeout = essidValues;
                    }
                } else if (key.equals(WFS_PARAM_KEY.WISPR_TIMEOUT)) {
                    ManageSSID[] essidValues = getStrItemEssid(context, key, strVal);
                    if (essidValues == null) {
                        ret = false;
                        WISPrLog.e(TAG, "PMA getString error key = " + key);
                    } else {
                        wfsWisprTimeout = essidValues;
                    }
                } else if (key.equals(WFS_PARAM_KEY.BLIST_MAX)) {
                    wfsBlistMax = Integer.parseInt(strVal);
                } else if (key.equals(WFS_PARAM_KEY.SCAN_INTERVAL)) {
                    wfsScanInterval = Integer.parseInt(strVal);
                } else if (key.equals(WFS_PARAM_KEY.APC_KEEP)) {
                    ManageSSID[] essidValues = getStrItemEssid(context, key, strVal);
                    if (essidValues == null) {
                        ret = false;
                        WISPrLog.e(TAG, "PMA getString error key = " + key);
                    } else {
                        wfsApcKeep = essidValues;
                    }
                } else if (key.equals(WFS_PARAM_KEY.PROF_PRIORITY)) {
                    ManageSSID[] essidValues = getStrItemEssid(context, key, strVal);
                    if (essidValues == null) {
                        ret = false;
                        WISPrLog.e(TAG, "PMA getString error key = " + key);
                    } else {
                        wfsProfPriority = essidValues;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                WISPrLog.e(TAG, "PMA getString Exception = " + e.getLocalizedMessage());
                ret = false;
            }
            // Stopping at the first failure leaves later fields at their reset values until a
            // fallback source overwrites them.
            if (!ret) {
                break;
            }
        }
        return ret;
    }

    /**
     * Always succeeds by building single-entry lists for the default ESSID from integer resources;
     * wfsProfPriority stays null, so getWfsProfPriority falls back to its built-in priorities.
     */
    private static boolean getParamFromXmlFile(Context context) {
        WISPrLog.inPri(TAG, "getParamFromXmlFile() in");
        initParam(false);
        int mode = WFS_MODE.BASIC;
        // BLACKLIST is chosen only when this device passes the SDK range and model exclusion
        // checks.
        if (checkDefactNetworkEnable(context)) {
            mode = WFS_MODE.BLACKLIST;
        }
        setWfsMode(mode);
        wfsApTimeout = new ManageSSID[1];
        wfsApTimeout[0] = new ManageSSID("0000softbank", context.getResources().getInteger(R.integer.SOFTBANK_0000_CONNECT_TIME));
        wfsWisprTimeout = new ManageSSID[1];
        wfsWisprTimeout[0] = new ManageSSID("0000softbank", context.getResources().getInteger(R.integer.SOFTBANK_0000_AUTH_TIME));
        wfsBlistMax = context.getResources().getInteger(R.integer.CONNECTION_EXCLUSION_AP_MAX);
        wfsScanInterval = context.getResources().getInteger(R.integer.WIFIAP_SCAN_INTERVAL_TIME);
        wfsApcKeep = new ManageSSID[1];
        wfsApcKeep[0] = new ManageSSID("0000softbank", context.getResources().getInteger(R.integer.SOFTBANK_0000_NOTSCAN_TIME));
        wfsProfPriority = null;
        WISPrLog.outPri(TAG, "getParamFromXmlFile() ret = true");
        return true;
    }

    /**
     * Returns the value column of the first matching row, or null when the query yields no cursor
     * or no rows; the cursor is closed in both cases.
     */
    private static String queryParam(Context context, String key) {
        Cursor cursor = context.getContentResolver().query(PMA_PROVIDER_URI, null, "key=?", new String[]{key}, null);
        String value = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                value = cursor.getString(cursor.getColumnIndex("value"));
            }
            cursor.close();
        }
        return value;
    }

    // Parses a comma separated list of "<essid>_<value>" entries.
    private static ManageSSID[] getStrItemEssid(Context context, String key, String value) {
        // ret becomes the array only after every entry parses, so callers get either a complete
        // array or null and never a partial one.
        ManageSSID[] ret = null;
        try {
            // Empty input gives the single entry "", which has no underscore, so the whole list is
            // rejected; String.split drops trailing empties, so "a_1," yields just one entry.
            String[] split = value.split(",");
            if (split == null) {
                WISPrLog.outPri(TAG, "getStrItemEssid() out Kanma split error");
                return ret;
            }
            ManageSSID[] items = new ManageSSID[split.length];
            int i = 0;
            int index = 0;
            int length = split.length;

            int nextIndex = 0;
            while (i < length) {
                String entry = split[i];
                // Splitting at the last underscore lets ESSIDs contain underscores: "my_ap_5"
                // becomes ESSID "my_ap" with value 5.
                int separator = entry.lastIndexOf("_");
                if (separator < 0) {
                    WISPrLog.outPri(TAG, "getStrItemEssid() out Not UnderLine error");
                    return ret;
                }
                String essid = entry.substring(0, separator);
                nextIndex = index + 1;
                String number = entry.substring(separator + 1, entry.length());
                // An empty part after the underscore fails, as in "ap_", while an empty ESSID as
                // in "_5" is accepted with ESSID "".
                if (number == null || number.length() <= 0) {
                    WISPrLog.outPri(TAG, "getStrItemEssid() No value error");
                    return ret;
                }
                // parseInt accepts a sign, so "ap_-1" gives -1, but "ap_ 5" throws, the catch logs
                // it, and the whole list comes back null.
                items[index] = new ManageSSID(essid, Integer.parseInt(number));
                i++;
                index = nextIndex;
            }
            ret = items;

        } catch (Exception e) {
            WISPrLog.e(TAG, "getStrItemEssid() Exception = " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns false when the SDK level is above a positive max or below a positive min, or when
     * Build.MODEL is listed. A bound of 0 or less disables that check; for example, verMax 0,
     * verMin 21 and SDK 19 give false.
     */
    private static boolean checkDefactNetworkEnable(Context context) {
        WISPrLog.i(TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        WISPrLog.i(TAG, "Build.MODEL = " + Build.MODEL);
        int verMax = context.getResources().getInteger(R.integer.CONNECTION_EXCLUSION_VERSION_MAX);
        WISPrLog.i(TAG, "Setting file verMax = " + verMax);
        if (verMax > 0 && Build.VERSION.SDK_INT > verMax) {
            return false;
        }
        int verMin = context.getResources().getInteger(R.integer.CONNECTION_EXCLUSION_VERSION_MIN);
        WISPrLog.i(TAG, "Setting file verMin = " + verMin);
        if (verMin > 0 && Build.VERSION.SDK_INT < verMin) {
            return false;
        }
        String[] modelNames = context.getResources().getStringArray(R.array.CONNECTION_EXCLUSION_MODELNAME);
        // A null model array is treated as an empty exclusion list.
        if (modelNames == null) {
            return true;
        }
        if (modelNames.length > 0) {
            for (String model : modelNames) {
                WISPrLog.i(TAG, "Setting file model = " + model);
                if (Build.MODEL.equals(model)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Logs every loaded parameter except vdEnable, skipping null array entries.
     */
    private static void printAllParameterLog() {
        WISPrLog.i(TAG, "wfs_Mode = " + wfsMode);
        if (wfsApTimeout == null || wfsApTimeout.length <= 0) {
            WISPrLog.i(TAG, "wfs_ap_timeout is null or nothing");
        } else {
            for (ManageSSID manageSSID : wfsApTimeout) {
                if (manageSSID != null) {
                    WISPrLog.i(TAG, "wfs_ap_timeout ssid = " + manageSSID.ssid);
                    WISPrLog.i(TAG, "wfs_ap_timeout value = " + manageSSID.value);
                }
            }
        }
        if (wfsWisprTimeout == null || wfsWisprTimeout.length <= 0) {
            WISPrLog.i( TAG, "wfs_wispr_timeout is null or nothing");
        } else {
            for (ManageSSID manageSSID : wfsWisprTimeout) {
                if (manageSSID != null) {
                    WISPrLog.i( TAG, "wfs_wispr_timeout ssid = " + manageSSID.ssid);
                    WISPrLog.i( TAG, "wfs_wispr_timeout value = " + manageSSID.value);
                }
            }
        }
        WISPrLog.i( TAG, "wfs_Blist_Max = " + wfsBlistMax);
        WISPrLog.i( TAG, "wfs_Scan_Interval = " + wfsScanInterval);
        if (wfsApcKeep == null || wfsApcKeep.length <= 0) {
            WISPrLog.i( TAG, "wfs_apc_keep is null or nothing");
        } else {
            for (ManageSSID manageSSID : wfsApcKeep) {
                if (manageSSID != null) {
                    WISPrLog.i( TAG, "wfs_apc_keep ssid = " + manageSSID.ssid);
                    WISPrLog.i( TAG, "wfs_apc_keep value = " + manageSSID.value);
                }
            }
        }
        if (wfsProfPriority == null || wfsProfPriority.length <= 0) {
            WISPrLog.i( TAG, "wfs_prof_priority is null or nothing");
        } else {
            for (ManageSSID manageSSID : wfsProfPriority) {
                if (manageSSID != null) {
                    WISPrLog.i( TAG, "wfs_prof_priority ssid = " + manageSSID.ssid);
                    WISPrLog.i( TAG, "wfs_prof_priority value = " + manageSSID.value);
                }
            }
        }
        if (wfsWizEssid == null || wfsWizEssid.length <= 0) {
            WISPrLog.i( TAG, "wfs_Wiz_Essid is null or nothing");
        } else {
            for (ManageSSID manageSSID : wfsWizEssid) {
                if (manageSSID != null) {
                    WISPrLog.i( TAG, "wfs_Wiz_Essid ssid = " + manageSSID.ssid);
                    WISPrLog.i( TAG, "wfs_Wiz_Essid value = " + manageSSID.value);
                }
            }
        }
        WISPrLog.i( TAG, "wfs_Update_Mask = " + wfsUpdateMask);
        WISPrLog.i( TAG, "wfs_Info_Disp = " + wfsInfoDisp);
        WISPrLog.i( TAG, "wfs_Wiz_Timer = " + wfsWizTimer);
    }

    /**
     * The intent carries only the action, so listeners re-read the values through the static
     * getters.
     */
    private static void sendParameterChangedBroadcast(Context context) {
        context.sendBroadcast(new Intent(ACTION_POLICYPARAMETER_CHANGE));
    }

    public static int getWfsMode() {
        return wfsMode;
    }

    /**
     * Returns the value of the first entry whose ESSID matches exactly, case-sensitively, or 0
     * when no list is set or no entry matches, so a configured 0 looks the same as a missing
     * entry.
     */
    public static int getWfsApTimeout(String essidName) {
        if (wfsApTimeout == null || wfsApTimeout.length <= 0) {
            return 0;
        }
        for (ManageSSID manageSSID : wfsApTimeout) {
            if (manageSSID != null && manageSSID.ssid.equals(essidName)) {
                return manageSSID.value;
            }
        }
        return 0;
    }

    /**
     * Uses the same first-match lookup and 0 fallback as getWfsApTimeout.
     */
    public static int getWfsWisprTimeout(String essidName) {
        if (wfsWisprTimeout == null || wfsWisprTimeout.length <= 0) {
            return 0;
        }
        for (ManageSSID manageSSID : wfsWisprTimeout) {
            if (manageSSID != null && manageSSID.ssid.equals(essidName)) {
                return manageSSID.value;
            }
        }
        return 0;
    }

    public static int getWfsBlackListMax() {
        return wfsBlistMax;
    }

    public static int getWfsScanInterval() {
        return wfsScanInterval;
    }

    /**
     * Uses the same first-match lookup and 0 fallback, here over the keep-time list.
     */
    public static int getWfsApcKeep(String  essidName) {
        if (wfsApcKeep == null || wfsApcKeep.length <= 0) {
            return 0;
        }
        for (ManageSSID manageSSID : wfsApcKeep) {
            if (manageSSID != null && manageSSID.ssid.equals(essidName)) {
                return manageSSID.value;
            }
        }
        return 0;
    }

    /**
     * A configured entry wins. Otherwise the two literal ESSIDs below get fixed WISPrConst
     * priorities and every other name gets DOWNLOAD_SETTING; for example, a list "abc_3" makes
     * "abc" return 3.
     */
    public static int getWfsProfPriority(String  essidName) {
        int priority = WISPrConst.PRIORITY.DOWNLOAD_SETTING;
        if (wfsProfPriority != null && wfsProfPriority.length > 0) {
            for (ManageSSID manageSSID : wfsProfPriority) {
                if (manageSSID != null && manageSSID.ssid.equals(essidName)) {
                    priority = manageSSID.value;
                    WISPrLog.i( TAG, "getWfsProfPriority essid = " + essidName + " priority =" + priority);
                    return priority;
                }
            }
        }
        // Default priority when the ESSID has no configured entry
        if (essidName.equals("0000softbank")) {
            priority = WISPrConst.PRIORITY.SOFTBANK_0000;
        } else if (essidName.equals("0002softbank")) {
            priority = WISPrConst.PRIORITY.SOFTBANK_EAP;
        }
        WISPrLog.i( TAG, "getWfsProfPriority essid = " + essidName + " priority =" + priority);
        return priority;
    }

    public static int getWfsUpdateMask() {
        return wfsUpdateMask;
    }

    public static int getDispInfo() {
        return wfsInfoDisp;
    }


    public static int getWizTimer() {
        return wfsWizTimer;
    }

    /**
     * Returns a new list on each call, empty when no wizard entries were loaded; the entries'
     * values are left out here.
     */
    public static ArrayList<String> getWizEssidName() {
        ArrayList<String> tmpArrayList = new ArrayList<String>();
        if (wfsWizEssid != null && wfsWizEssid.length > 0) {
            for (ManageSSID manageSSID : wfsWizEssid) {
                if (manageSSID != null) {
                    WISPrLog.i( TAG, "ssid = " + manageSSID.ssid);
                    tmpArrayList.add(manageSSID.ssid);
                }
            }
        } else {
            WISPrLog.i( TAG, "wfs_wiz_essid = null OR wfs_wiz_essid.length = 0 not get WIZARD ESSID !!");
        }
        return tmpArrayList;
    }

    /**
     * Unlike the first-match getters, HashMap.put keeps the last duplicate: "a_1,a_2" maps a to 2.
     */
    public static HashMap<String,Integer> getWizEssidValue() {
        HashMap<String,Integer> tmpHashMap = new HashMap<String,Integer>();
        if (wfsWizEssid != null && wfsWizEssid.length > 0) {
            for (ManageSSID manageSSID : wfsWizEssid) {
                if (manageSSID != null) {
                    tmpHashMap.put(manageSSID.ssid, manageSSID.value);
                }
            }
        }
        return tmpHashMap;
    }

    /**
     * Pairs an ESSID with an integer whose meaning depends on the list holding it: a timeout, a
     * keep time, a priority or a wizard value.
     */
    static class ManageSSID {
        String ssid;
        int value;

        ManageSSID(String ssid, int value) {
            this.ssid = ssid;
            this.value = value;
        }
    }

    /**
     * Stores the mode without a range check; it is public, so it can be called from outside this
     * class as well as by the loaders.
     */
    public static void setWfsMode(int mode) {
        wfsMode = mode;
        WISPrLog.i( TAG, "set wfs_mode = " + wfsMode);
    }

    // Reads the parameters from the tagged apc_wfs file and checks for the apc_vd file.
    private static boolean getParamFromTextFile(Context context) {
        ManageSSID[] strItemEssid;
        boolean ret = true;
        WISPrLog.inPri(TAG, "getParamFromTextFile");
        // These three are reset here because initParam leaves them alone; NOTIFI_ACT remains the
        // display setting when the wfd tag is absent.
        wfsInfoDisp = WFS_INFO_DISP.NOTIFI_ACT;
        wfsWizEssid = null;
        wfsWizTimer = WIZ_TIMER_DEFAULT;
        initParam(true);
        File file = new File(DEF_FILE_PATH1);
        if (!file.exists()) {
            file = new File(DEF_FILE_PATH2);
        }
        if (file.exists()) {
            WISPrLog.i(TAG, "apc_wfs File Path = " + file.getPath());
            long length = file.length();
            WISPrLog.i(TAG, "apc_wfs File Size = " + length);
            // An empty file counts as failure without being read, but the apc_vd check below still
            // runs.
            if (length != 0) {
                FileInputStream fileInputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;
                try {
                    fileInputStream = new FileInputStream(file);
                    inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
                    bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuffer stringBuffer = new StringBuffer();
                    // Lines are joined without separators, so "<wm>\n1\n</wm>" becomes
                    // "<wm>1</wm>" and tags may span lines.
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                        stringBuffer.append(line);
                    }
                    String fileText = stringBuffer.toString();
                    WISPrLog.i(TAG, "apc_wfs File Value = " + fileText);
                    // Tags are handled in defKeyList order, and each break leaves the remaining
                    // keys unprocessed.
                    for (String key : defKeyList) {
                        String defParam = getDefParamString(fileText, key);
                        if (defParam == null) {
                            if (key.equals(DEF_PARAM_KEY.MASK)) {
                                WISPrLog.w(TAG, "apc_wfs Text getString error key = " + key);
                            } else if (key.equals(DEF_PARAM_KEY.DISP_INFO)) {
                                WISPrLog.w(TAG, "Infomation no disp");
                                WISPrLog.i( TAG, "wfs_info_disp is " + wfsInfoDisp);
                            } else if (key.equals(DEF_PARAM_KEY.WIZARD_SSID)) {
                                WISPrLog.i( TAG, "WIZARD_SSID no key ");
                            } else if (key.equals(DEF_PARAM_KEY.WIZARD_TIMER)) {
                                WISPrLog.i( TAG, "WIZARD_TIMER no key ");
                                wfsWizTimer = WIZ_TIMER_DEFAULT;
                            } else {
                                WISPrLog.w(TAG, "apc_wfs Text getString error key = " + key);
                                WISPrLog.i( TAG, "wfs_info_disp is " + wfsInfoDisp);
                                ret = false;
                                break;
                            }
                        } else if (key.equals(DEF_PARAM_KEY.MODE)) {
                            // A non-numeric mode throws NumberFormatException into the outer
                            // catch, which fails the load and skips the remaining tags.
                            setWfsMode(Integer.parseInt(defParam));
                        } else {
                            if (key.equals(DEF_PARAM_KEY.AP_TIMEOUT)) {
                                // CheckSSID makes sure the default ESSID has an entry before the
                                // list is parsed.
                                strItemEssid = getStrItemEssid(context, key, CheckSSID(context, defParam, TYPE_AP_TIMEOUT));
                                if (strItemEssid == null) {
                                    WISPrLog.e(TAG, "apc_wfs Text getString error key = " + key);
                                    ret = false;
                                    break;
                                }
                                wfsApTimeout = strItemEssid;
                            } else {
                                if (key.equals(DEF_PARAM_KEY.WISPR_TIMEOUT)) {
                                    strItemEssid = getStrItemEssid(context, key, CheckSSID(context, defParam, TYPE_AUTH_TIMEOUT));
                                    if (strItemEssid == null) {
                                        WISPrLog.e(TAG, "apc_wfs Text getString error key = " + key);
                                        ret = false;
                                        break;

                                    }
                                    wfsWisprTimeout = strItemEssid;
                                } else if (key.equals(DEF_PARAM_KEY.BLIST_MAX)) {
                                    // Parse errors for these two plain integers also reach the
                                    // outer NumberFormatException catch.
                                    wfsBlistMax = Integer.parseInt(defParam);
                                } else if (key.equals(DEF_PARAM_KEY.SCAN_INTERVAL)) {
                                    wfsScanInterval = Integer.parseInt(defParam);
                                } else {
                                    if (key.equals(DEF_PARAM_KEY.APC_KEEP)) {
                                        strItemEssid = getStrItemEssid(context, key, CheckSSID(context, defParam, TYPE_KEEP_TIME));
                                        if (strItemEssid == null) {
                                            WISPrLog.e(TAG, "apc_wfs Text getString error key = " + key);
                                            ret = false;
                                            break;
                                        }
                                        wfsApcKeep = strItemEssid;
                                    } else {
                                        if (key.equals(DEF_PARAM_KEY.PROF_PRIORITY)) {
                                            strItemEssid = getStrItemEssid(context, key, CheckSSID(context, defParam, TYPE_PRIORITY));
                                            if (strItemEssid == null) {
                                                WISPrLog.e(TAG, "apc_wfs Text getString error key = " + key);
                                                ret = false;
                                                break;
                                            }
                                            wfsProfPriority = strItemEssid;
                                        } else if (key.equals(DEF_PARAM_KEY.MASK)) {
                                            // A bad wum value is only logged, and wfsUpdateMask
                                            // keeps its previous value.
                                            try {
                                                wfsUpdateMask = Integer.parseInt(defParam);
                                            } catch (NumberFormatException e) {
                                                WISPrLog.e(TAG, "apc_wfs Text Exception For wum= " + e.getMessage());
                                                e.printStackTrace();
                                            }
                                        } else if (key.equals(DEF_PARAM_KEY.DISP_INFO)){
                                            // A bad wfd value falls back to NOTIFI_ACT instead of
                                            // failing the load.
                                            try {
                                                wfsInfoDisp = Integer.parseInt(defParam);
                                                WISPrLog.i( TAG, "wfs_info_disp is " + wfsInfoDisp);
                                            } catch (NumberFormatException e) {
                                                WISPrLog.e(TAG, "apc_wfs Text Exception For wfd= " + e.getMessage());
                                                wfsInfoDisp = WFS_INFO_DISP.NOTIFI_ACT;
                                                WISPrLog.i( TAG, "wfs_info_disp is " + wfsInfoDisp);
                                                e.printStackTrace();
                                            }
                                        } else if (key.equals(DEF_PARAM_KEY.WIZARD_SSID)) {
                                            WISPrLog.i( TAG, "WIZARD_SSID");
                                            // The wizard list is parsed as given, with no
                                            // default-ESSID insertion.
                                            strItemEssid = getStrItemEssid(context, key, defParam);
                                            if (strItemEssid == null) {
                                                WISPrLog.e(TAG, "apc_wfs Text getString error key = " + key);
                                                ret = false;
                                                break;
                                            }
                                            wfsWizEssid = strItemEssid;
                                        } else if (key.equals(DEF_PARAM_KEY.WIZARD_TIMER)){
                                            try {
                                                wfsWizTimer = Integer.parseInt(defParam);
                                                // Values from 0 to 3600 inclusive are kept: 3600
                                                // stays, while 4000 or -1 becomes 30.
                                                if(wfsWizTimer > 3600 || wfsWizTimer < 0) {
                                                    wfsWizTimer = WIZ_TIMER_DEFAULT;
                                                }
                                                WISPrLog.i( TAG, "wfs_wiz_timer is " + wfsWizTimer);
                                            } catch (NumberFormatException e) {
                                                WISPrLog.e(TAG, "apc_wfs Text Exception For tsw= " + e.getMessage());
                                                wfsWizTimer = WIZ_TIMER_DEFAULT;
                                                WISPrLog.i( TAG, "wfs_wiz_timer is " + wfsWizTimer);
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // These closes run only after a normal read; each catch below closes whatever
                    // it opened.
                    try {
                        fileInputStream.close();
                        inputStreamReader.close();
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    // Each checked failure sets ret false, and fields parsed before the failure
                    // keep their new values.
                    WISPrLog.e(TAG, "apc_wfs Text Exception = " + e.getMessage());
                    e.printStackTrace();
                    ret = false;
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                            if (inputStreamReader != null) {
                                inputStreamReader.close();
                            }
                            if (bufferedReader != null) {
                                bufferedReader.close();
                            }
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    WISPrLog.e(TAG, "apc_wfs Text Exception = " + e.getMessage());
                    e.printStackTrace();
                    ret = false;
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                            if (inputStreamReader != null) {
                                inputStreamReader.close();
                            }
                            if (bufferedReader != null) {
                                bufferedReader.close();
                            }
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                } catch (NumberFormatException e) {
                    WISPrLog.e(TAG, "apc_wfs Text Exception = " + e.getMessage());
                    e.printStackTrace();
                    ret = false;
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                            if (inputStreamReader != null) {
                                inputStreamReader.close();
                            }
                            if (bufferedReader != null) {
                                bufferedReader.close();
                            }
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    WISPrLog.e(TAG, "apc_wfs Text Exception = " + e.getMessage());
                    e.printStackTrace();
                    ret = false;
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                            if (inputStreamReader != null) {
                                inputStreamReader.close();
                            }
                            if (bufferedReader != null) {
                                bufferedReader.close();
                            }
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                } catch (Throwable th) {
                    // Any other throwable closes the streams and is then rethrown to the caller.
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                            if (inputStreamReader != null) {
                                inputStreamReader.close();
                            }
                            if (bufferedReader != null) {
                                bufferedReader.close();
                            }
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                    throw th;
                }
            } else {
                // Reached only for a zero-length file.
                ret = false;
            }
        } else {
            ret = false;
            WISPrLog.w( TAG, "apc_wfs File Not Found");
            // A missing apc_wfs overrides the NOTIFI_ACT set at the start with NO_DISP.
            wfsInfoDisp = WFS_INFO_DISP.NO_DISP;
            WISPrLog.i( TAG, "wfs_info_disp is " + wfsInfoDisp);
        }
        WISPrLog.i( TAG, "apc_wfs File Check = " + ret);
        // The vd check runs whatever the apc_wfs outcome, so vdEnable is updated even when this
        // method returns false.
        File vdFile = new File(VDS_FILE_PATH1);
        if (!vdFile.exists()) {
            vdFile = new File(VDS_FILE_PATH2);
        }
        if (vdFile.exists()) {
            WISPrLog.i( TAG, "apc_vd File Path = " + vdFile.getPath());
            vdEnable = VD_ENABLE.ON;
        } else {
            WISPrLog.i( TAG, "apc_vd File Not Found");
            vdEnable = VD_ENABLE.OFF_NOT_UI;
        }
        WISPrLog.outPri( TAG, "getParamFromTextFile result : " + ret);
        return ret;
    }

    // Adds the default 0000softbank entry when the list does not contain it.
    private static String CheckSSID(Context context, String str, int type) {
        // The result goes to getStrItemEssid, so any string the WISPrParam setters return must
        // keep the "<essid>_<value>" list form to parse.
        WISPrLog.inPri( TAG, "CheckSSID result is " + str);
        Boolean isEssid = false;

        try {
            // Any exception, such as one from a null str, is logged, and the default entry is then
            // treated as missing.
            String [] split = str.split(",");
            if (split != null) {
                for (String subString : split) {
                    int separator = subString.lastIndexOf("_");
                    if (separator >= 0) {
                        String essidString = subString.substring(0, separator);
                        for (int j = 0; j < checkSSID.length; j++) {
                            // An entry counts as present only if its ESSID matches both an element
                            // of checkSSID and the literal.
                            if (essidString.equals(checkSSID[j]) && essidString.equals("0000softbank")) {
                                isEssid = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            WISPrLog.e(TAG,"CheckSSID() Exception = " + e.getMessage());
            e.printStackTrace();
        }
        // The type code picks the WISPrParam setter; an unknown type returns str unchanged.
        if (type == TYPE_AP_TIMEOUT) {
            if (!isEssid) {
                str = WISPrParam.setAPtimeout(
                        context, str, "0000softbank");
            }
        } else if (type == TYPE_AUTH_TIMEOUT) {
            if (!isEssid) {
                str = WISPrParam.setAuthtimeout(
                        context, str, "0000softbank");
            }
        } else if (type == TYPE_KEEP_TIME) {
            if (!isEssid) {
                str = WISPrParam.setKeeptime(
                        context, str, "0000softbank");
            }
        } else if (type == TYPE_PRIORITY) {
            if (!isEssid) {
                str = WISPrParam.setPriority(
                        context, str, "0000softbank");
            }
        }
        WISPrLog.outPri( TAG, "CheckSSID ret is " + str);
        return str;
    }

    // Returns the text between <key> and </key>, or null if not found.
    private static String getDefParamString(String strVal, String key) {
        // Returns the text between the first opening tag and the first closing tag. For example,
        // "<wm>2</wm>" gives "2", and "<wm></wm>" gives "", which parseInt then rejects.
        String ret = null;
        WISPrLog.inPri( TAG, "getDefParamString() in");
        String startTag = "<" + key + ">";
        String endTag = "</" + key + ">";
        // The closing angle bracket in the tag keeps "<wm>" from matching "<wmx>".
        int startIndex = strVal.indexOf(startTag);

        if (startIndex >= 0) {
            // The closing tag is searched from the start of the whole text, so "</wm><wm>1</wm>"
            // finds it before the opening tag and yields null.
            int endIndex = strVal.indexOf(endTag);
            if (startIndex < endIndex) {
                // Whitespace inside the tags is kept, so "<wm> 1 </wm>" returns " 1 ", which the
                // numeric parsers reject.
                ret = strVal.substring(startIndex + startTag.length(), endIndex);
            }
        }
        WISPrLog.outPri(TAG, "getDefParamString() out key = " + key + " ret = " + ret);
        return ret;
    }
}
