/*
 * Static helpers that the rest of the app calls to read device state, check runtime permissions
 * and keep a few values in the "profile" shared preferences. Permission checks are layered:
 * hasSelfPermission asks the platform, hasPermissionPerVersion and isAllowPhonePermission wrap it,
 * and GetCancelReason folds the phone, location and notification grants into one CancelReason.
 * Both canContinueAppForPermission and getNotifyTextByCancelReason read that CancelReason. Most
 * branches pick an API or a permission by SDK level through the isBuildVersionCodeOver* helpers,
 * so what is checked depends on the running release. The "profile" file holds the stored app
 * version and the permission-denied flag; values are written with commit and read back with
 * defaults.
 */
package jp.co.norvemex.wispr.froyo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class WISPrUtility {
    private static final String  TAG                     = "==WISPrUtility==";
    /**
     * MCCMNC value that isSimCheck compares with the SIM operator code by exact string equality;
     * any other code fails the check.
     */
    private static final String SIM_MNO = "44020" ;
    /**
     * Upper bound for a number read from SubscriptionManager on Android 13 and later: a longer
     * number is logged and dropped, and exactly 11 characters is still kept.
     */
    private static final int PHONE_NUMBER_LENGTH = 11;

    /**
     * Returns the resource string as stored; no line-feed handling happens here, so any breaks
     * must already be in the resource text.
     */
    public static String setStringResLineFeed(@NonNull Context cont, @StringRes int resid) {
        return cont.getResources().getString(resid);
    }

    /**
     * Returns "" when the phone permission for this release is missing. On Android 13 and later it
     * also returns "" when the default subscription's number is longer than PHONE_NUMBER_LENGTH,
     * so a 13-character value is only logged while a 10- or 11-character value is returned.
     */
    public static String getTelephoneNumber(@NonNull Context context) {
        String number = "";
        if (isAllowPhonePermission(context)) {
            if (isBuildVersionCodeOverT()) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                String subscriptionManagerNumber = subscriptionManager.getPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID);

                if (subscriptionManagerNumber.length() > PHONE_NUMBER_LENGTH) {
                    WISPrLog.d(TAG, "SubscriptionManager : " + subscriptionManagerNumber);
                } else {
                    number = subscriptionManagerNumber;
                }
            } else {
                // Below Android 13 the getLine1Number value is returned with no length check, and
                // callers should not assume it is non-null.
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                number = telephonyManager.getLine1Number();
            }
        }
        WISPrLog.d(TAG, "getTelephoneNumber : " + number);
        return number;
    }

    /**
     * Builds "year/month/day hour:minute:second" with no zero padding. Calendar months start at 0,
     * hence the +1, so month index 1 prints as 2; 9 hours 5 minutes 3 seconds prints as "9:5:3".
     */
    public static String getTimeData() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) + "/"
                + (cal.get(Calendar.MONTH) + 1) + "/"
                + cal.get(Calendar.DAY_OF_MONTH) + " "
                + cal.get(Calendar.HOUR_OF_DAY) + ":"
                + cal.get(Calendar.MINUTE) + ":"
                + cal.get(Calendar.SECOND);
    }

    /**
     * Logs and returns true on every call, so callers that branch on it always take the true side.
     */
    public static boolean isEapSimDev() {
        WISPrLog.i(TAG, "isEapSimDev = " + true);
        return true;
    }

    /**
     * Sets the auto-login state only when a non-empty login ID is stored; a null or empty ID
     * leaves the previous state untouched.
     */
    public static void checkLoginID(@NonNull Context context) {
        WISPrUser userInfo = WISPrUser.getInstance(context);
        String loginId = userInfo.getLoginID();
        if (loginId != null && !loginId.equals("")) {
            String loginNo = getTelephoneNumber(context);
            // Auto login goes on only when the stored ID equals the device number and
            // isUse0000SBWifiSpot is true. A different number, or "" or null from
            // getTelephoneNumber when the permission is missing, turns it off.
            if (loginId.equals(loginNo)) {
                if (userInfo.isUse0000SBWifiSpot() == true) {
                    WISPrLog.i(TAG, "Auto Login ON!!");
                    userInfo.setAutoLoginState(WISPrUser.AUTO_LOGIN_ON);
                } else {
                    WISPrLog.i(TAG, "Auto Login OFF!!");
                    userInfo.setAutoLoginState(WISPrUser.AUTO_LOGIN_OFF);
                }
            } else {
                WISPrLog.i(TAG, "Auto Login OFF!!");
                userInfo.setAutoLoginState(WISPrUser.AUTO_LOGIN_OFF);
            }
        }
    }

    /**
     * Formats the current time with the caller's SimpleDateFormat pattern in the default locale
     * and time zone; an invalid pattern makes the constructor throw IllegalArgumentException.
     */
    public static String getCurrentTime(String format) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(cal.getTime());
    }

    public static boolean isOwner(@NonNull Context context) {

          /*API 17未満はユーザー管理なし*/
        if (Build.VERSION.SDK_INT < 17) {
            return true;
        } else {
            // Any user whose serial number is not 0, such as a secondary user, gets false.
            // confirmAgreeNotification relies on this to skip its notification for such users.
            UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            final UserHandle userHandle = android.os.Process.myUserHandle(); // UserHandle

            long serialnum = manager.getSerialNumberForUser(userHandle);
            if (serialnum == 0) { //If 0 -> user is owner
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * getter IMEI
     *
     * @return IMEI
     */
    public static String getImei(@NonNull Context context) {
        // Stays null without READ_PHONE_STATE, and from Android 10, where device IDs are closed to
        // apps that are not privileged.
        String imei=null;
        if (!isBuildVersionCodeOverQ() && hasPermissionPerVersion(context, Manifest.permission.READ_PHONE_STATE)){
            TelephonyManager telManager  = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telManager.getDeviceId();
        }
        return imei;
    }

    /**
     * getter IMEI Not RBI & CD
     *
     * @return IMEI Not RBI & CD
     */
    public static String getImeiNotRbiAndCd(@NonNull Context context) {
        String imei = getImei(context);
        String val = null;
        if( imei !=null ) {
            // Drops the first two characters and the last one, so a 15-digit value yields the 12
            // characters at indices 2 through 13. A null IMEI (no permission, or Android 10 and
            // later) gives null, and a string shorter than three characters makes substring throw.
            val = imei.substring(2, imei.length() - 1 );
        }
        return val;
    }

    /**
     * get format Date
     *
     * @param format date format
     * @param date   date
     * @return format Date string
     */
    public static String getFormatDate(String format, int date) {
        // Shifts today by the given number of days before formatting: 0 is today and -1 is
        // yesterday. Calendar rolls month and year boundaries, so adding 1 on the last day of a
        // month gives the first of the next.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, date);
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        return sdf.format(cal.getTime());
    }

    /**
     * get between date from start date
     *
     * @param format    date format
     * @param startDate start date
     * @param endDate   end date
     * @return between date array
     */
    public static ArrayList<String> getBetweenDate(String format, int startDate, int endDate) {
        ArrayList<String> date = new ArrayList<>();
        int i = startDate;
        // Inclusive at both ends and in ascending order: startDate -2 and endDate 0 give three
        // strings, for two days ago, yesterday and today. When startDate is greater than endDate
        // the list comes back empty, never null.
        while (i <= endDate) {
            date.add(getFormatDate(format, i));
            i++;
        }
        return date;
    }


    public static boolean hasSelfPermission(@NonNull Context context,
                                             @NonNull String permission) {
        // A null context or permission counts as not granted.
        if ((context == null) || (permission == null)) {
            WISPrLog.i(TAG, "hasSelfPermission permission = null");
            return false;
        }

        boolean result = true;
        // Runtime permissions exist only from Android 6; before that, declared permissions are
        // granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int grantResult = context.checkSelfPermission(permission);
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = true;
        }
        return result;
    }


    public static boolean shouldShowRequestPermissionRationale(@NonNull Activity activity) {
        WISPrLog.inPub(TAG, "shouldShowRequestPermissionRationale");

        // Returns true when at least one permission relevant to this release is both not granted
        // and has no rationale to show. After a denial, that means the user chose not to be asked
        // again. The platform also reports no rationale for a permission never requested, so that
        // case returns true as well. The phone check uses READ_PHONE_NUMBERS from Android 11 and
        // READ_PHONE_STATE before.
        boolean readphoneAllWaysDenied=false;
        if ( isBuildVersionCodeOverR() ) {
            readphoneAllWaysDenied= !hasSelfPermission(activity, Manifest.permission.READ_PHONE_NUMBERS)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_NUMBERS);
        } else {
            readphoneAllWaysDenied= !hasSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE);
        }
        // Coarse and fine location count only from 8.1, and background location only from 10; each
        // flag short-circuits, so on older releases it stays false without querying. Example: on
        // 9, with fine granted and coarse permanently denied, coarseAllWaysDenied alone makes the
        // result true.
        boolean coarseAllWaysDenied = isBuildVersionCodeOverO_MR1()
                && !hasSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean fineAllWaysDenied = isBuildVersionCodeOverO_MR1()
                && !hasSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean backgroundAllWaysDenied = isBuildVersionCodeOverQ()
                && !hasSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        WISPrLog.i(TAG, "Never ask again READ_PHONE_STATE : "
                        + readphoneAllWaysDenied
                        + ", ACCESS_COARSE_LOCATION : " + coarseAllWaysDenied
                        + ", ACCESS_FINE_LOCATION : " + fineAllWaysDenied
                        + ", ACCESS_BACKGROUND_LOCATION" + backgroundAllWaysDenied);

        boolean ret = readphoneAllWaysDenied || coarseAllWaysDenied || fineAllWaysDenied || backgroundAllWaysDenied;
        WISPrLog.outPub(TAG, "shouldShowRequestPermissionRationale : " + ret);
        return ret;
    }

    public static boolean hasPermissionPerVersion(@NonNull Context context,
                                                  @NonNull String permission) {
        if ((context == null) && (permission == null)) {
            return false;
        }

        boolean result = true;
        // From Android 6 on, the answer is exactly that of hasSelfPermission; earlier releases
        // always give true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasSelfPermission(context, permission)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = true;
        }
        return result;
    }


    public static boolean canContinueAppForPermission(@NonNull Context context) {
        WISPrLog.inPub(TAG, "canContinueAppForPermission");

        boolean canContinue = false;

        // A null context returns false before any permission is looked at.
        if ( context == null ) {
            return canContinue;
        }

        // Below 8.1 only the phone-state grant decides. From 8.1 every group folded into
        // GetCancelReason must be granted, so on Android 13 a missing notification grant also
        // blocks continuation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 ) {
            canContinue = hasPermissionPerVersion(context , Manifest.permission.READ_PHONE_STATE);
        } else {
            canContinue = CancelReason.NONE == GetCancelReason(context);
        }

        WISPrLog.outPub(TAG, "canContinueAppForPermission canContinue : " + canContinue);
        return canContinue;
    }

    /**
     * Each value names the set of groups still missing among phone, location and notification.
     * NONE means all three are satisfied for the running release, and GetCancelReason picks
     * exactly one value.
     */
    public enum CancelReason {
        DENIED_PHONE,
        DENIED_LOCATION,
        DENIED_PHONE_LOCATION,
        DENIED_NOTIFICATION,
        DENIED_PHONE_NOTIFICATION,
        DENIED_LOCATION_NOTIFICATION,
        DENIED_PHONE_LOCATION_NOTIFICATION,
        NONE
    }

    /**
     * Chooses the message family in getNotifyTextByCancelReason: NOTIFICATION uses the
     * notification_msg_* strings and DEFAULT uses the msg_denied_by_* strings.
     */
    public enum CancelTextType {
        NOTIFICATION,
        DEFAULT,
    }

    public static String getNotifyTextByCancelReason(Context context, CancelTextType type) {
        // Stays "" when GetCancelReason returns NONE, because the switch has no case for it.
        String catchText = "";
        // Below 8.1, location and notification are not inspected, so the phone text is returned
        // whatever is granted.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 ) {
            if(type == CancelTextType.DEFAULT) {
                catchText = context.getString(R.string.msg_denied_by_phone);
            } else {
                catchText = context.getString(R.string.notification_msg_permission_denied_phone);
            }
        } else {
            CancelReason cancelReason = GetCancelReason(context);
            switch (cancelReason) {
                case DENIED_PHONE:
                    if(type == CancelTextType.DEFAULT) {
                        catchText = context.getString(R.string.msg_denied_by_phone);
                    } else {
                        catchText = context.getString(R.string.notification_msg_permission_denied_phone);
                    }
                    break;
                case DENIED_LOCATION:
                    if(type == CancelTextType.DEFAULT) {
                        catchText = context.getString(R.string.msg_denied_by_location);
                    } else {
                        catchText = context.getString(R.string.notification_msg_permission_denied_location);
                    }
                    break;
                case DENIED_PHONE_LOCATION:
                    if(type == CancelTextType.DEFAULT) {
                        catchText = context.getString(R.string.msg_denied_by_phone_location);
                    } else {
                        catchText = context.getString(R.string.notification_msg_permission_denied_phone_location);
                    }
                    break;
                case DENIED_NOTIFICATION:
                    if(type == CancelTextType.DEFAULT) {
                        catchText = context.getString(R.string.msg_denied_by_notification);
                    } else {
                        catchText = context.getString(R.string.notification_msg_permission_denied_notification);
                    }
                    break;
                case DENIED_PHONE_NOTIFICATION:
                    if(type == CancelTextType.DEFAULT) {
                        catchText = context.getString(R.string.msg_denied_by_phone_notification);
                    } else {
                        catchText = context.getString(R.string.notification_msg_permission_denied_phone_notification);
                    }
                    break;
                case DENIED_LOCATION_NOTIFICATION:
                    if(type == CancelTextType.DEFAULT) {
                        catchText = context.getString(R.string.msg_denied_by_location_notification);
                    } else {
                        catchText = context.getString(R.string.notification_msg_permission_denied_location_notification);
                    }
                    break;
                case DENIED_PHONE_LOCATION_NOTIFICATION:
                    if(type == CancelTextType.DEFAULT) {
                        catchText = context.getString(R.string.msg_denied_by_phone_location_notification);
                    } else {
                        catchText = context.getString(R.string.notification_msg_permission_denied_phone_location_notification);
                    }
                    break;
            }
        }
        return catchText;
    }

    public static WISPrUtility.CancelReason GetCancelReason(@NonNull Context context){
        WISPrLog.inPub(TAG, "GetCancelReason");
        boolean isAllowedLocation;
        boolean hasPermissionPhone;
        // Starts true because the notification permission exists only from Android 13; on older
        // releases it never contributes to the reason.
        boolean hasPermissionNotification=true;
        WISPrUtility.CancelReason cancelReason = WISPrUtility.CancelReason.NONE;

        // From Android 10, location also needs background access: fine or coarse alone, with
        // background denied, counts as not allowed.
        if( WISPrUtility.isBuildVersionCodeOverQ() ) {
            isAllowedLocation = (hasSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) || hasSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
                    && hasPermissionPerVersion(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } else {
            isAllowedLocation = hasSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) || hasSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if ( WISPrUtility.isBuildVersionCodeOverR() ) {
            hasPermissionPhone = hasSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS);
        } else {
            hasPermissionPhone = hasSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        }

        if (WISPrUtility.isBuildVersionCodeOverT()) {
            hasPermissionNotification = hasSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
        }

        WISPrLog.d(TAG, "isAllowedLocation : " + isAllowedLocation + ", hasPermissionPhone : " + hasPermissionPhone + ", hasPermissionNotification : " + hasPermissionNotification);

        // The four branches with notification missing come first and cover every phone/location
        // combination; the last three handle notification granted. Example: location granted,
        // phone denied and notification granted skips the first four and ends on DENIED_PHONE.
        // With all three granted no branch matches and NONE remains.
        if (!isAllowedLocation && !hasPermissionPhone && !hasPermissionNotification) {
            cancelReason = CancelReason.DENIED_PHONE_LOCATION_NOTIFICATION;

        } else if (isAllowedLocation && !hasPermissionPhone && !hasPermissionNotification) {
            cancelReason = CancelReason.DENIED_PHONE_NOTIFICATION;

        } else if (!isAllowedLocation && hasPermissionPhone && !hasPermissionNotification) {
            cancelReason = CancelReason.DENIED_LOCATION_NOTIFICATION;

        } else if (isAllowedLocation && hasPermissionPhone && !hasPermissionNotification) {
            cancelReason = CancelReason.DENIED_NOTIFICATION;

        } else if (!isAllowedLocation && !hasPermissionPhone) {
            cancelReason = CancelReason.DENIED_PHONE_LOCATION;

        } else if (isAllowedLocation && !hasPermissionPhone) {
            cancelReason = CancelReason.DENIED_PHONE;

        } else if (!isAllowedLocation && hasPermissionPhone) {
            cancelReason = CancelReason.DENIED_LOCATION;
        }

        WISPrLog.outPub(TAG, "GetCancelReason reason : " + cancelReason);
        return cancelReason;
    }

    public static void finishNotificationGPS(@NonNull Context context) {
        // Shows a long toast that joins the location-denied text and the finish text; the method
        // itself does not finish any activity.
        Toast.makeText(context, // Context
                context.getString(R.string.msg_denied_by_gps) + context.getString(R.string.msg_finish_application),
                Toast.LENGTH_LONG).show();
    }

    public static void confirmAgreeNotification(@NonNull Context context) {
        WISPrLog.inPub(TAG, "confirmAgreeNotification");
        // Returns before notifying for any user whose serial number is not 0, so only the owner
        // sees the agreement notification.
        if (isOwner(context) == false) {
            WISPrLog.outPri(TAG, "confirmAgreeNotification isOwner == false");
            return;
        }
        WISPrNotification.notify(context, WISPrNotification.getNotificationContent(context, WISPrNotification.Notice.ConfirmAgree));
        WISPrLog.outPub(TAG, "sendImprovementNotification");
    }

    public static void startServiceForPermissionDenied(@NonNull Context context) {
        WISPrLog.inPub(TAG, "startServiceForPermissionDenied");
        // The reason goes under the "WisprServiceStartReason" extra so the service can tell this
        // start apart; issuing the start is delegated to StartService.
        Intent intent = new Intent(context, WISPrService.class);
        intent.putExtra("WisprServiceStartReason", WISPrService.WSSR_PERMISSION_DENIED);
        StartService.startService(context, intent);
        WISPrLog.outPub(TAG, "startServiceForPermissionDenied");
    }

    /**
     * getPermissionArray
     *
     * @return PermissionArray
     */
    public static String[] getPermissionArray(@NonNull Context context) {
        // Collects only permissions not yet granted, so the result can go straight into a
        // permission request.
        ArrayList<String> permissionList = new ArrayList<>();
        // Stays null, not an empty array, when nothing is missing, so callers must check for null
        // before requesting.
        String[] permissions = null;

        if (isBuildVersionCodeOverR() ) {
            if (!hasSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS)) {
                permissionList.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
        } else {
            if( !hasSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
        }

        // Coarse and fine location are added only below Android 11; on 11 and later this list
        // never contains them.
        if ( !isBuildVersionCodeOverR() )
        {
            if (!hasSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (!hasSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        // Background location is added only on Android 10 exactly, not on any later release.
        if (equalVersionCodeQ()) {
            if (!hasSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }

        if (isBuildVersionCodeOverT()) {
            if (!hasSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
                permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if( permissionList.size() > 0 ) {
            permissions = permissionList.toArray(new String[0]);
        }
        // Concatenation logs the array reference, not its contents.
        WISPrLog.i(TAG, "getPermissionArray = " + permissions);
        return permissions;
    }
    public static boolean isAlwaysAllowLocation(@NonNull Context context) {
        WISPrLog.inPub(TAG, "isAlwaysAllowLocation");
        // True only when coarse, fine and background location are all granted; any one missing
        // gives false. Below Android 6, hasSelfPermission answers true for each, so the result is
        // true there.
        if (hasSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                hasSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                hasSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            WISPrLog.outPub(TAG, "isAlwaysAllowLocation return true");
            return true;
        }
        WISPrLog.outPub(TAG, "isAlwaysAllowLocation return false");
        return false;
    }

    public static boolean isAllowPhonePermission(@NonNull Context context) {
        WISPrLog.inPub(TAG, "isAllowPhonePermission");
        // READ_PHONE_NUMBERS is checked from Android 11 and READ_PHONE_STATE before; on any
        // release exactly one of the two conditions can apply.
        if ((isBuildVersionCodeOverR() && hasPermissionPerVersion(context, Manifest.permission.READ_PHONE_NUMBERS))
                ||(!isBuildVersionCodeOverR() && hasPermissionPerVersion(context, Manifest.permission.READ_PHONE_STATE))) {
            WISPrLog.outPub(TAG, "isAllowPhonePermission return true");
            return true;
        }
        WISPrLog.outPub(TAG, "isAllowPhonePermission return false");
        return false;
    }

    public static int getArrayFirstContainNum(String[] arr, String match) {
        int ret = -1;
        // Returns -1 for a null or empty array or a null match, and also when nothing matches.
        if (arr == null || arr.length <= 0 || match == null) {
            return ret;
        }

        // The loop does not stop at a hit, so with duplicates the highest index wins:
        // {"a","b","a"} searched for "a" gives 2.
        for (int i = 0; i < arr.length; i++) {
            if (match.equals(arr[i])) {
                ret = i;
            }
        }
        return ret;
    }

    /**
     * Reads exactly three dot-separated parts and weights them 100, 10 and 1, so "2.3.4" gives
     * 234. A string without two dots throws StringIndexOutOfBoundsException, and a non-numeric
     * part (including a fourth part) throws NumberFormatException. getPrefAppVersionName catches
     * these and returns -1.
     */
    public static int getVersion(String version) {
        int ret = 0;

        int end = version.length();
        int idx = version.indexOf(".");
        ret = Integer.parseInt(version.substring(0, idx)) * 100;
        version = version.substring(idx + 1, end);

        end = version.length();
        idx = version.indexOf(".");
        ret = ret + Integer.parseInt(version.substring(0, idx)) * 10;
        version = version.substring(idx + 1, end);

        end = version.length();
        ret = ret + Integer.parseInt(version.substring(0, end));

        return ret;
    }

    public static int getPrefAppVersionName(@NonNull Context context) {
        // -1 means either that no version is stored yet (the "" default) or that the stored string
        // could not be parsed by getVersion.
        int ret = -1;
        try {
            SharedPreferences data = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
            String current_version_name = data.getString("MY_APP_VERSION", "");
            if (!current_version_name.equals("")) {
                ret = getVersion(current_version_name);
            }
        } catch (Exception e) {
            WISPrLog.e(TAG, "getPrefAppVersionName", e);
        }

        return ret;
    }

    public static void setPrefAppVersionName(@NonNull Context context) {
        SharedPreferences data = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            // Stores the installed versionName under "MY_APP_VERSION", the key
            // getPrefAppVersionName reads. commit blocks until the write finishes, and a lookup
            // failure is only logged, leaving the stored value as it was.
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String current_version_name = packageInfo.versionName;
            editor.putString("MY_APP_VERSION", current_version_name);
            editor.commit();
        } catch (PackageManager.NameNotFoundException e) {
            WISPrLog.e(TAG, "setPrefAppVersionName NameNotFoundException", e);
        } catch (Exception e) {
            WISPrLog.e(TAG, "setPrefAppVersionName", e);
        }
    }


    public static PackageInfo getPackageInfo(@NonNull Context context, String packageName, int flag) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        // From Android 13 the int flags are wrapped in PackageInfoFlags for the newer overload;
        // older releases use the int overload. A missing package propagates NameNotFoundException
        // to the caller.
        if( isBuildVersionCodeOverT() ) {
            return packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flag));
        } else {
            return packageManager.getPackageInfo(packageName, flag);
        }
    }

    /**
     * Certificate Pinningを実行しない機種の定義
     */
    private static final String CERTIFICATE_NON_SUPPORT_MODEL[] = {
            "X06HT"
    };

    /**
     * Certificate Non Support Model判定
     *
     * @return false 関連機種
     */
    public static boolean isCertificateModel() {
        // Starts true and turns false only when Build.MODEL equals a listed entry exactly, case
        // included.
        boolean ret = true;
        String model = android.os.Build.MODEL;
        WISPrLog.i(TAG, "model = " + model);
        for (String non_supported_device : CERTIFICATE_NON_SUPPORT_MODEL) {
            if (non_supported_device.equals(model)) {
                ret = false;
                WISPrLog.i(TAG, "certificate non support model ret = " + ret);
                break;
            }
        }
        return ret;
    }

    /**
     * インストールしているSIM(MNO)のMCCMNCとアプリがビルドされているMNOキャリアのMCCMNCを比較
     *
     * @param context   context
     * @return  MCCMNCが同じ場合 true
     */
    public static boolean isSimCheck(@NonNull Context context) {
        boolean ret = true;
        // SIMのMCCMNCとMNOのMCCMNCを比較
        TelephonyManager telManager  = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator gives "" when the SIM is not ready, so a device without a usable SIM also
        // returns false.
        String simOperator = telManager.getSimOperator();
        if (!simOperator.equals(SIM_MNO)) {
            ret = false;
        }
        return ret;
    }

    /**
     * getAppVersionName
     *
     * @return VersionName
     */

    public static String getAppVersionName(@NonNull Context context){

        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        // Returns "" when this app's own package cannot be found, after printing the stack trace.
        try {
            versionName = packageManager.getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 0000SoftBankと0002SoftBankを削除
     *
     * @param context   context
     */
    public static void deleteAllProfile(@NonNull Context context) {
        // Both fixed profile names are deleted in order through one WISPrScan built on this
        // context.
        WISPrScan scan = new WISPrScan(context);
        scan.deleteProfile("0000softbank");
        scan.deleteProfile("0002softbank");
    }

    /**
     * SIM認証失敗終了ダイアログ表示
     * @param context   context
     * @param activity  activity
     */
    public static void showFinishDialog(@NonNull Context context, final Activity activity) {
        // Builds and shows a new dialog on each call.
        createFinishDialog(context, activity).show();
    }

    /**
     * SIM認証失敗終了ダイアログ生成
     * @param context   context
     * @param activity  activity
     */
    public static AlertDialog createFinishDialog(@NonNull Context context, final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.error));
        builder.setMessage(context.getString(R.string.dl_msg_check_sim_failed));

        builder.setPositiveButton(context.getString(R.string.dl_ok_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
        // Back and outside touches cannot dismiss the dialog, so its only exit is OK, which
        // finishes the activity passed in. The builder takes theme and strings from context, while
        // finish targets activity.
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * 権限許諾状態設定
     *
     * @param context context
     * @param isDenied 権限許諾状態(true = 拒否)
     */
    public static void setPrefPermissionStatus(@NonNull Context context, boolean isDenied) {
        WISPrLog.i(TAG, "setPrefPermissionStatus isPermitted = " + isDenied);
        SharedPreferences data = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        // Stored under "PERMISSION_DENIED" in the shared "profile" file, with true recording
        // denial. commit completes before returning, so a following getPrefPermissionStatus sees
        // the new value.
        editor.putBoolean("PERMISSION_DENIED", isDenied);
        editor.commit();
    }

    /**
     * 権限許諾状態取得
     *
     * @param context context
     * @return 権限許諾状態(true = 拒否)
     */
    public static boolean getPrefPermissionStatus(@NonNull Context context) {

        SharedPreferences data = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        // Defaults to true, so until setPrefPermissionStatus has been called the app treats
        // permissions as denied.
        boolean isDenied = data.getBoolean("PERMISSION_DENIED", true);
        WISPrLog.d(TAG, "getPrefPermissionStatus = " + isDenied);

        return isDenied;
    }

    /**
     * 管理用アクセスポイント判定(常にfalse)
     */
    public static boolean isWisprManagementAp(String ap) {
        // The ap argument is ignored.
        return false;
    }

    /**
     * 確認トースト表示(試験用関数)
     */
    public static void showTestToast(String msg, Context cont) {
        Toast.makeText(cont, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Each isBuildVersionCodeOver* helper is true on the named release and every later one;
     * equalVersionCodeQ differs by matching Android 10 only.
     */
    public static boolean isBuildVersionCodeOverT() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return false;
    }

    public static boolean isBuildVersionCodeOverS() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }
        return false;
    }

    public static boolean isBuildVersionCodeOverR() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        return false;
    }

    public static boolean equalVersionCodeQ() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            return true;
        }
        return false;
    }

    public static boolean isBuildVersionCodeOverQ() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return false;
    }

    public static boolean isBuildVersionCodeOverO_MR1() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isBuildVersionCodeOverO() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isBuildVersionCodeOverN() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isBuildVersionCodeOverM() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isBuildVersionCodeOverL(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * App-op name that canWifiManage passes to unsafeCheckOp for this app's uid and package.
     */
    private static final String OPSTR_CHANGE_WIFI_STATE = "android:change_wifi_state";
    public static boolean canWifiManage(Context context) {
        WISPrLog.inPub(TAG, "canWifiManage");
        boolean canWifiManage = false;

        // Below Android 10 the app op is not consulted and true is returned.
        if (!isBuildVersionCodeOverQ()) {
            canWifiManage = true;
            WISPrLog.outPub(TAG, "canWifiManage true (under P)");
            return canWifiManage;
        }
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager != null) {
            // unsafeCheckOp reads the mode without recording an access. Only MODE_ALLOWED counts:
            // MODE_IGNORED, MODE_ERRORED or MODE_DEFAULT give false, as does a missing
            // AppOpsManager.
            int check = appOpsManager.unsafeCheckOp(OPSTR_CHANGE_WIFI_STATE,
                    android.os.Process.myUid(), context.getPackageName());
            WISPrLog.d(TAG, "check = " + check);
            if (check == AppOpsManager.MODE_ALLOWED) {
                canWifiManage = true;
                WISPrLog.outPub(TAG, "canWifiManage true (over Q)");
                return canWifiManage;
            }
        }
        WISPrLog.outPub(TAG, "canWifiManage false");
        return canWifiManage;
    }

    public static boolean isConnectingWifi(@NonNull Context context) {
        WISPrLog.inPub(TAG,"isConnectingWifi");
        boolean isWifi = false;
        ConnectivityManager connectivityManager =  (ConnectivityManager) context.getSystemService(Context. CONNECTIVITY_SERVICE);
        // From Android 6, the capabilities of the active network decide, so Wi-Fi counts only when
        // it is the default network. No active network, or no capabilities, gives false.
        if (WISPrUtility.isBuildVersionCodeOverM()) {
            Network network = connectivityManager.getActiveNetwork();
            if(network != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                isWifi = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
        } else {
            // Before Android 6, the legacy NetworkInfo must be of Wi-Fi type and also report
            // connected.
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifi |= activeNetwork.isConnected();
            }
        }
        WISPrLog.outPub(TAG,"isConnectingWifi isWifi = " + isWifi);
        return isWifi;
    }

    /**
     * Conscryptを利用する機種の定義
     */
    private static final String USE_CONSCRYPT_MODEL[] = {
            "401SH"
    };

    /**
     * Conscryt Model判定
     *
     * @return true 関連機種
     */
    public static boolean isUseConscryptModel(String name) {
        boolean ret = false;
        WISPrLog.inPub(TAG, "isUseConscryptModel name : " + name);
        // Exact, case-sensitive match against the list; a null name matches nothing, because
        // equals is called on the list entries.
        for (String target_device : USE_CONSCRYPT_MODEL) {
            if (target_device.equals(name)) {
                ret = true;
                break;
            }
        }
        WISPrLog.outPub(TAG, "isUseConscryptModel " + ret);

        return ret;
    }

    public static int addFlagForOverS(int flag) {
        WISPrLog.inPub(TAG,"addFlagForOverS:" + flag);
        // Adds FLAG_IMMUTABLE on every release, not only from Android 12, and keeps bits already
        // set, so FLAG_UPDATE_CURRENT in gives FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE out. OR-ing
        // twice changes nothing, so a value that already has the flag comes back unchanged.
        flag |= (PendingIntent.FLAG_IMMUTABLE);
        WISPrLog.outPub(TAG,"addFlagForOverS:" + flag);
        return flag;
    }
}
