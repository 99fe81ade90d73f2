/*
 * Builds, posts and cancels the app's status-bar notifications, and reports whether notifications
 * may be shown. A caller picks a Notice. getNotificationContent or getNotificationContentForGPS
 * turns it into a NotificationContent holding the strings, the icon, an id from
 * Notice.getNotificationId and a tap PendingIntent from getContentInfo. notify then validates that
 * content, builds it (creating the channel first on Android O and later) and posts it under that
 * id. cancel uses the same id mapping, and the enabled checks read the channel registered under
 * CHANNEL_ID_NOTICE.
 */
package jp.co.norvemex.wispr.froyo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

/**
 * 通知クラス
 *
 * この実装では、WISPr認証情報の更新アラートと、同意画面の起動アラートについて通知をおこなう。
 *
 */
public class WISPrNotification {
    // タグ
    private static final String TAG = "==WISPrNotification==";

    /**
     * Notification通知ID
     */
    public static final int WISP_ID = 9988;
    /**
     * NotificationManager keys posted notifications by id. Two notices mapped to the same id
     * therefore replace each other when posted, and one cancel clears both.
     */
    public static final int WISP_CONFIRM_AGREE_ID = 1;
    public static final int WISP_RUNNING_SERVICE_ID = 2;
    public static final int WISP_VERSION_UP_NOTIFICATION_ID = 3;
    public static final int WISP_WIFI_MANAGE_DENIED_ID = 4;
    public static final int WISP_SECURITY_PROVIDER_ID = 5;
    public static final int WISP_VERSION_UP_PRIVACY_POLICY_ID = 6;
    public static final int WISP_PERMISSION_DENIED_ID = 9990;
    public static final int WISP_VERSION_UP_ID = 9989;
    /**
     * Zero is the "no value" sentinel for both ids and icons. cancel and both content getters skip
     * a notice whose id is 0, and isValidContent rejects an icon of 0, so no real id or icon
     * resource may be 0.
     */
    public static final int NOTIFICATION_UNSPECIFIED_VALUE = 0;

    /**
     * 通知内容
     *
     */
    public static class NotificationContent {
        /**
         * A new instance is invalid until both setChannel and setIcon are called, because
         * isValidContent rejects a null channel or an icon of 0. Ticker, title, text, big text and
         * content intent may stay null; createNotification skips each null one.
         */
        private Channel m_Channel = null;
        private String m_Ticker = null;
        private String m_Title = null;
        private String m_Text = null;
        private String m_BigText = null;
        private boolean m_IsAutoCancel = false;
        private int m_Icon = NOTIFICATION_UNSPECIFIED_VALUE;
        /**
         * Defaults to 0 when setId is never called, and notify posts under whatever id is held
         * here, including 0.
         */
        private int m_Id;
        private PendingIntent m_ContentIntent;

        public void setChannel(Channel channel) {
            m_Channel = channel;
        }

        public Channel getChannel() {
            return m_Channel;
        }

        public void setTicker(String ticker) {
            m_Ticker = ticker;
        }

        public String getTicker() {
            return m_Ticker;
        }

        public void setTitle(String title) {
            m_Title = title;
        }

        public String getTitle() {
            return m_Title;
        }

        public void setText(String text) {
            m_Text = text;
        }

        public String getText() {
            return m_Text;
        }

        public String getBigText() {
            return m_BigText;
        }

        public void setBigText(String bigText) {
            m_BigText = bigText;
        }

        public void setAutoCancel(boolean autoCancelFlag) {
            m_IsAutoCancel = autoCancelFlag;
        }

        public boolean isAutoCancel() {
            return m_IsAutoCancel;
        }

        public void setIcon(int icon) {
            m_Icon = icon;
        }

        public int getIcon() {
            return m_Icon;
        }

        public void setId(int id) {
            m_Id = id;
        }

        public int getId() {
            return m_Id;
        }

        public void setContentIntent(PendingIntent contentIntent) {
            m_ContentIntent = contentIntent;
        }

        public PendingIntent getContentIntent() {
            return m_ContentIntent;
        }

    }

    /**
     * 通知の種類
     *
     */
    public enum Notice {
        /**
         * Each constant maps to a notification id in getNotificationId, and some constants share
         * one. Cancelling either agreement notice, for example, removes whichever of the two is
         * showing.
         */
        PermissionDenied//アプリ利用不可
        , PermissionDeniedServiceRunning //アプリ利用不可通知
        , ConfirmAgree //同意確認
        , VersionUp //アプリのバージョンアップ
        , VersionUpNotification //OSのバージョンアップ
        , Login
        , WifiManageDenied
        , SecurityProvaider //セキュリティプロバイダ更新通知
        , VersionUpPrivacyPolicy //プライバシーポリシー更新
        , ReConfirmAgree //再同意確認
        ;

        /**
         * 通知idを取得する
         *
         * @return 通知id
         */
        public int getNotificationId() {
            // Starts at the 0 sentinel, so a constant not listed in the switch yields 0. The
            // callers in this class read 0 as "nothing to post or cancel".
            int notificationId = NOTIFICATION_UNSPECIFIED_VALUE;

            switch (this) {
                case PermissionDenied:
                    // アラートの表示(アプリ利用不可)
                    notificationId = WISP_PERMISSION_DENIED_ID;
                    break;
                case PermissionDeniedServiceRunning:
                    //サービス稼働継続中のアプリ利用不可通知
                    notificationId = WISP_RUNNING_SERVICE_ID;
                    break;
                case ConfirmAgree:
                // Fall-through: both agreement notices use id 1. Posting ReConfirmAgree while
                // ConfirmAgree is shown replaces it rather than adding a second notice.
                case ReConfirmAgree:
                    // アラートの表示(同意確認)
                    notificationId = WISP_CONFIRM_AGREE_ID;
                    break;
                case VersionUp:
                    // バージョンアップアラートの表示
                    notificationId = WISP_VERSION_UP_ID;
                    break;
                case VersionUpNotification:
                    //OSのバージョンアップ通知
                    notificationId = WISP_VERSION_UP_NOTIFICATION_ID;
                    break;

                case Login:
                    notificationId = WISP_ID;
                    break;

                case WifiManageDenied:
                    //wifi設定の権限不足通知
                    notificationId = WISP_WIFI_MANAGE_DENIED_ID;
                    break;
                case SecurityProvaider:
                    //セキュリティプロバイダ更新通知
                    notificationId = WISP_SECURITY_PROVIDER_ID;
                    break;

                case VersionUpPrivacyPolicy:
                    notificationId = WISP_VERSION_UP_PRIVACY_POLICY_ID;
                    break;

                default:
                    break;
            }

            return notificationId;
        }
    }

    /**
     * 通知チャンネルの種類
     *
     */
    public enum Channel {
        /**
         * The single channel. Its id string is registered by createNotificationChannel and looked
         * up by isNotificationChannelUnblocked and isNotificationEnabled, so all three stay tied
         * to CHANNEL_ID_NOTICE.
         */
        Notice
        ;

        /**
         * チャンネルIDを取得する
         *
         * @return チャンネルID
         */
        public String getChannelId() {
            String channelId = null;

            switch (this) {
                case Notice:
                    channelId = CHANNEL_ID_NOTICE;
                    break;

                default:
                    break;
            }

            return channelId;
        }

        /**
         * チャンネル名のリソースIDを取得する
         *
         * @return チャンネル名のリソースID (無効値は0)
         */
        public int getChannelNameResourceId() {
            // Returns 0 for an unlisted constant. createNotificationChannel's getString(0) then
            // throws Resources.NotFoundException, which that method catches and logs.
            int channelNameResourceId = 0;

            switch (this) {
                case Notice:
                    channelNameResourceId = R.string.notification_channel_notice;
                    break;

                default:
                    break;
            }

            return channelNameResourceId;
        }
    }

    /**
     * Action of the broadcast that the Login notice sends on tap. Only a receiver registered for
     * exactly this string gets it.
     */
    private static final String ACTION_NOTIFICATION = "WisprNotification Action";

    /**
     * 通知チャンネルID
     */
    private static final String CHANNEL_ID_NOTICE = "channel_notice";

    /**
     * 通知チャンネルを作成する
     *
     * @param context Context
     * @param channel 通知チャンネル
     */
    public static void createNotificationChannel(Context context, Channel channel) {
        // Registers the channel at default importance with no sound, and needs Android O or later
        // because NotificationChannel exists only there. Registering an id that already exists
        // keeps the user's own importance and sound choices, so createNotification can call this
        // before every post.
        WISPrLog.inPub(TAG, "createNotificationChannel channel = " + channel);

        try {
            String channelId = channel.getChannelId();

            int channelNameId = channel.getChannelNameResourceId();
            String channelName = context.getString(channelNameId);

            NotificationChannel notificationChannel =
                            new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            // Makes the channel silent. The system keeps a channel's sound as first registered, so
            // changing this affects only devices where the channel does not exist yet.
            notificationChannel.setSound(null, null);

            NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                WISPrLog.e(TAG, "createNotificationChannel create failed. NotificationManager acquisition failed.");
            }
        } catch (Resources.NotFoundException e) {
            // Thrown by getString when the channel's name resource id is 0 or missing.
            WISPrLog.e(TAG, "createNotificationChannel invalid channel = " + channel + " " + e.toString());
        } catch (IllegalArgumentException e) {
            WISPrLog.e(TAG, "createNotificationChannel invalid channel name. channel = " + channel + " "
                            + e.toString());
        } catch (RuntimeException e) {
            // Catch-all after the narrower handlers, so no RuntimeException from channel creation
            // reaches the caller.
            WISPrLog.e(TAG, "createNotificationChannel create failed. channel = " + channel + " " + e.toString());
        }

        WISPrLog.outPub(TAG, "createNotificationChannel");
    }

    /**
     * Notificationを作成する
     *
     * @param context Context
     * @param content 通知内容
     * @return Notification オブジェクト (無効値はnull)
     */
    private static Notification createNotification(Context context, NotificationContent content) {
        // Returns null when the content fails isValidContent or when building throws. notify
        // relies on that null to skip posting.
        WISPrLog.inPri(TAG, "createNotification content = " + content);

        Notification notification = null;

        if (isValidContent(content)) {
            try {
                Notification.Builder builder = null;
                // Builders before O take no channel. From O on a channel id is required, so the
                // channel is created right here, and posting works even if nothing registered it
                // earlier.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(context);
                } else {
                    Channel contentChannel = content.getChannel();
                    String channelId = contentChannel.getChannelId();
                    createNotificationChannel(context, contentChannel);
                    builder = new Notification.Builder(context, channelId);
                }

                int icon = content.getIcon();
                // The icon is known to be nonzero here because isValidContent checked it.
                builder.setSmallIcon(icon);

                String ticker = content.getTicker();
                if (ticker != null) {
                    builder.setTicker(ticker);
                }

                String title = content.getTitle();
                if (title != null) {
                    builder.setContentTitle(title);
                }

                String text = content.getText();
                if (text != null) {
                    builder.setContentText(text);
                }
                String bigText = content.getBigText();
                if (bigText != null) {
                    // The big text goes into the BigTextStyle summary line. In the
                    // VersionUpPrivacyPolicy content the same string is also the content text.
                    builder.setStyle(new Notification.BigTextStyle().setSummaryText(bigText));
                }
                PendingIntent contentIntent = content.getContentIntent();
                if (contentIntent != null) {
                    builder.setContentIntent(contentIntent);
                }
                // Auto-cancel is set only when true. False leaves the builder's default, which
                // also does not auto-cancel.
                if (content.isAutoCancel()) {
                    builder.setAutoCancel(true);
                }

                WISPrLog.d(TAG, "createNotification icon = " + icon + " ticker = " + ticker + " title = " + title
                                + " text = " + text + " contentIntent = " + contentIntent);

                notification = builder.build();
            } catch (IllegalArgumentException e) {
                WISPrLog.e(TAG, "createNotification invalid parameter. " + e.toString());
            } catch (RuntimeException e) {
                WISPrLog.e(TAG, "createNotification failed. " + e.toString());
            }
        } else {
            WISPrLog.e(TAG, "createNotification failed. invalid content.");
        }

        WISPrLog.outPri(TAG, "createNotification notification = " + notification);

        return notification;
    }

    /**
     * Notificationを表示する
     *
     * @param context Context
     * @param content 通知内容
     */
    public static void notify(Context context, NotificationContent content) {
        WISPrLog.inPub(TAG, "notify content = " + content);

        try {
            // createNotification catches its own exceptions, so the handlers here cover reading
            // the id and NotificationManager.notify.
            Notification notification = createNotification(context, content);
            if (notification != null) {
                int id = content.getId();

                NotificationManager notificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    WISPrLog.d(TAG, "notify id = " + id);
                    // Posting with an id that is already shown replaces that notification instead
                    // of adding another.
                    notificationManager.notify(id, notification);
                } else {
                    WISPrLog.e(TAG, "notify failed. NotificationManager acquisition failed.");
                }
            } else {
                WISPrLog.e(TAG, "notify createNotification failed. notification is null.");
            }
        } catch (IllegalArgumentException e) {
            WISPrLog.e(TAG, "notify invalid parameter. " + e.toString());
        } catch (RuntimeException e) {
            WISPrLog.e(TAG, "notify failed. " + e.toString());
        }

        WISPrLog.outPub(TAG, "notify");
    }

    /**
     * 通知種別に応じた通知情報を取得する
     *
     * @param context Context
     * @param notice 通知種別
     * @return 通知情報
     */
    public static NotificationContent getNotificationContent(Context context, Notice notice) {
        WISPrLog.inPub(TAG, "getNotificationContent notice = " + notice);

        // Stays null when the notice maps to id 0 or when the switch leaves the icon at 0.
        // Otherwise the result always has a channel and a nonzero icon, so it passes
        // isValidContent.
        NotificationContent notificationContent = null;

        int id = notice.getNotificationId();
        if (id != NOTIFICATION_UNSPECIFIED_VALUE) {
            String ticker = null;
            String title = null;
            String text = null;
            String bigText = null;
            // Default icon, reset in each case. The default branch sets it to 0, so a notice not
            // handled below yields null content.
            int icon = R.mipmap.icon2;
            boolean autoCancel = false;

            switch (notice) {
                case PermissionDenied:
                    // アプリ利用不可アラートの準備をする
                    title = context.getString(R.string.notification_title_app_use);
                    // Both permission-denied notices share this title and the text from
                    // WISPrUtility.getNotifyTextByCancelReason with CancelTextType.NOTIFICATION.
                    // They differ only in id.
                    text = WISPrUtility.getNotifyTextByCancelReason(context,
                            WISPrUtility.CancelTextType.NOTIFICATION);

                    icon = R.mipmap.icon2;
                    autoCancel = false;
                    break;
                case PermissionDeniedServiceRunning:
                    //サービス稼働継続中のアプリ利用不可通知
                    title = context.getString(R.string.notification_title_app_use);
                    text = WISPrUtility.getNotifyTextByCancelReason(context,
                            WISPrUtility.CancelTextType.NOTIFICATION);
                    icon = R.mipmap.icon2;
                    autoCancel = false;
                    break;
                case ConfirmAgree:
                    // 同意確認アラートの準備をする
                    ticker = context.getString(R.string.notification_title_confirm_agree);
                    title = context.getString(R.string.notification_title_confirm_agree);
                    text = context.getString(R.string.notification_msg_confirm_agree);
                    bigText = null;
                    icon = R.mipmap.icon2;
                    autoCancel = false;
                    break;
                case ReConfirmAgree:
                    // 再同意確認アラートの準備をする
                    ticker = context.getString(R.string.notification_title_reconfirmation_agree);
                    title = context.getString(R.string.notification_title_reconfirmation_agree);
                    text = context.getString(R.string.notification_msg_reconfirmation_agree);
                    bigText = null;
                    icon = R.mipmap.icon2;
                    autoCancel = false;
                    break;
                case VersionUp:
                    // VersionUp uses the same string as both ticker and text.
                    ticker = context.getString(R.string.notification_msg_ver_up);
                    title = context.getString(R.string.notification_title);
                    text = context.getString(R.string.notification_msg_ver_up);
                    bigText = null;
                    icon = R.mipmap.icon2;
                    autoCancel = false;
                    break;
                case VersionUpNotification:
                    title = context.getString(R.string.notification_title_update);
                    text = context.getString(R.string.notification_msg_update);
                    bigText = null;
                    icon = R.mipmap.icon2;
                    // Auto-cancel is true here and for SecurityProvaider and
                    // VersionUpPrivacyPolicy, so a tap removes these. The other notices stay after
                    // a tap until cancel runs or the user dismisses them.
                    autoCancel = true;
                    break;
                case Login:
                    ticker = context.getString(R.string.notification_msg_ticker);
                    title = context.getString(R.string.notification_title);
                    text = context.getString(R.string.notification_msg_login);
                    bigText = null;
                    // Login is the only notice here drawn with a drawable icon instead of the
                    // launcher mipmap.
                    icon = R.drawable.icon_loading1;
                    autoCancel = false;
                    break;
                case WifiManageDenied:
                    //wifi設定の権限不足通知
                    title = context.getString(R.string.notification_title_app_use);
                    text = context.getString(R.string.notification_msg_permission_denied_wifi_manage);
                    icon = R.mipmap.icon2;
                    autoCancel = false;
                    break;
                case SecurityProvaider:
                    //セキュリティプロバイダ更新通知
                    title = context.getString(R.string.notification_title_security_provider);
                    text = context.getString(R.string.notification_msg_security_provider);
                    icon = R.mipmap.icon2;
                    autoCancel = true;
                    break;
                case VersionUpPrivacyPolicy:
                    title = context.getString(R.string.notification_title_update_privacy_policy);
                    bigText = context.getString(R.string.notification_msg_update_privacy_policy);
                    // The text mirrors the big text, so the collapsed view shows the same message
                    // that the expanded style's summary line repeats.
                    text = bigText;
                    icon = R.mipmap.icon2;
                    autoCancel = true;
                    break;
                default:
                    icon = NOTIFICATION_UNSPECIFIED_VALUE;
                    break;
            }

            // Content is built only when a case set a real icon. getContentInfo can return null,
            // which leaves the notice without a tap action.
            if (icon != NOTIFICATION_UNSPECIFIED_VALUE) {
                PendingIntent contentIntent = getContentInfo(context, notice);

                NotificationContent content = new NotificationContent();
                content.setChannel(Channel.Notice);
                content.setIcon(icon);
                content.setTicker(ticker);
                content.setTitle(title);
                content.setText(text);
                content.setBigText(bigText);
                content.setContentIntent(contentIntent);
                content.setId(id);
                content.setAutoCancel(autoCancel);

                notificationContent = content;
            }
        }

        WISPrLog.outPub(TAG, "getNotificationContent content = " + notificationContent);

        return notificationContent;
    }

    /**
     * GPS権限不正通知の内容を生成する
     * @param context Context
     * @param notice 通知種別
     * @return 通知情報
     */
    public static NotificationContent getNotificationContentForGPS(Context context, Notice notice) {
        WISPrLog.inPub(TAG, "getNotificationContentForGPS notice = " + notice);

        NotificationContent notificationContent = null;

        // Whatever the notice, the title and text are the fixed GPS strings; only the id and the
        // tap intent depend on the notice. Ticker, big text and auto-cancel are never set, so they
        // keep their null and false defaults.
        int id = notice.getNotificationId();
        if (id != NOTIFICATION_UNSPECIFIED_VALUE) {
            String title = null;
            String text = null;

                    title = context.getString(R.string.notification_title_confirm_agree);
                    text = context.getString(R.string.notification_msg_permission_denied_gps);

            PendingIntent contentIntent = getContentInfo(context, notice);

            NotificationContent content = new NotificationContent();
            content.setChannel(Channel.Notice);
            content.setIcon(R.mipmap.icon2);
            content.setTitle(title);
            content.setText(text);
            content.setContentIntent(contentIntent);
            content.setId(id);

            notificationContent = content;
        }

        WISPrLog.outPub(TAG, "getNotificationContentForGPS content = " + notificationContent);

        return notificationContent;
    }

    /**
     * 指定された種類のNotificationを消去する
     *
     * @param context Context
     * @param notice 通知種別
     */
    public static void cancel(Context context, Notice notice) {
        WISPrLog.inPri(TAG, "cancel type = " + notice);

        // Uses the same id mapping as posting. For example, cancel(Notice.ReConfirmAgree) also
        // removes a shown ConfirmAgree notice, while a notice mapping to 0 is ignored.
        int id = notice.getNotificationId();
        if (id != NOTIFICATION_UNSPECIFIED_VALUE) {
            NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(id);
            } else {
                WISPrLog.e(TAG, "cancel failed. NotificationManager acquisition failed.");
            }
        }

        WISPrLog.outPri(TAG, "cancel");
    }

    /**
     * フォアグラウンドサービスのNotificationを作成する
     *
     * @param context Context
     * @param channel 通知チャンネル
     * @return 通知
     */
    public static Notification createForegroundServiceNotification(Context context, Channel channel) {
        WISPrLog.inPri(TAG, "createForegroundServiceNotification channel = " + channel);

        String title;
        String text;
        PendingIntent contentIntent;

        // Title and text are the same in both branches; only the tap target differs. When both
        // WISPrUtility checks pass, it opens this app's system notification settings. Otherwise it
        // opens Login flagged as an agreement call, like the agreement notices.
        if (WISPrUtility.canContinueAppForPermission(context)
                && WISPrUtility.canWifiManage(context)) {
            title = context.getString(R.string.notification_title_running_service);
            text = context.getString(R.string.notification_msg_howto_disable_notification);

            // タップ時はアプリの通知設定画面を開く
            Intent notificationSettingsIntent = new Intent();
            // These literals are the string values of Settings.ACTION_APP_NOTIFICATION_SETTINGS
            // and Settings.EXTRA_APP_PACKAGE.
            notificationSettingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            notificationSettingsIntent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
            notificationSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With FLAG_UPDATE_CURRENT, a matching existing PendingIntent keeps its identity but
            // takes this intent's extras.
            contentIntent = PendingIntent.getActivity(
                    context, 0, notificationSettingsIntent, WISPrUtility.addFlagForOverS(PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            title = context.getString(R.string.notification_title_running_service);
            text = context.getString(R.string.notification_msg_howto_disable_notification);
            Intent intent = new Intent(context, Login.class);
            intent.putExtra("CALL_FROM_CONFIRM_AGREE", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 1, as the agreement notices use for this same intent: the request-code-0
            // Login PendingIntent carries no CALL_FROM_CONFIRM_AGREE.
            contentIntent = PendingIntent.getActivity(
                    context, 1, intent, WISPrUtility.addFlagForOverS(0));
        }

        // This Builder constructor needs Android O or later. Unlike createNotification, nothing
        // here calls createNotificationChannel, so the channel must already be registered when
        // this notification is posted.
        String channelId = channel.getChannelId();
        Notification notification = new Notification.Builder(context, channelId)
                .setSmallIcon(R.mipmap.icon2)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .build();

        WISPrLog.outPri(TAG, "createForegroundServiceNotification notification:" + notification);

        return notification;
    }

    /**
     * 通知内容の有効性をチェックする
     *
     * @param content 通知内容
     * @return 有効な場合はtrue,無効な場合はfalse
     */
    private static boolean isValidContent(NotificationContent content) {
        WISPrLog.inPri(TAG, "isValidContent");

        // Returns false for null content, a null channel or an icon of 0. Text fields are not
        // checked, so content with only a channel and an icon is valid.
        boolean isValid = false;

        if (content != null) {
            Channel channel = content.getChannel();
            int icon = content.getIcon();
            if ((channel != null) && (icon != NOTIFICATION_UNSPECIFIED_VALUE)) {
                isValid = true;
            } else {
                WISPrLog.d(TAG, "isValidContent invalid content. channel = " + channel + " icon = " + icon);
            }
        }

        WISPrLog.outPri(TAG, "isValidContent isValid = " + isValid);

        return isValid;
    }

    /**
     * 処理を起動するためのPendingIntentを作成する
     *
     * @param context Context
     * @param notice 通知の種類
     * @return 処理起動のためのPendingIntent
     */
    private static PendingIntent getContentInfo(Context context, Notice notice) {
        // Maps each notice to its tap action. The system matches PendingIntents by request code
        // plus intent, ignoring extras, so equal intents with equal codes share one PendingIntent.
        PendingIntent contentIntent = null;
        Intent intent;

        switch (notice) {
            case PermissionDenied:
                // アプリ利用不可
            case PermissionDeniedServiceRunning:
                //サービス稼働継続中のアプリ利用不可通知
            case VersionUpNotification:
                //OSのバージョンアップ通知
            case WifiManageDenied:
                //wifi設定の権限不足通知
            case VersionUpPrivacyPolicy:
                // Five notices fall through to one plain Login activity intent with request code
                // 0.
                intent = new Intent(context, Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contentIntent = PendingIntent.getActivity(
                        context, 0, intent, WISPrUtility.addFlagForOverS(0));
                break;

            case ConfirmAgree:
            case ReConfirmAgree:
                // 同意確認画面の呼び出しであることをLoginに伝える
                intent = new Intent(context, Login.class);
                intent.putExtra("CALL_FROM_CONFIRM_AGREE", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 1 keeps this Login PendingIntent apart from the code-0 one. With
                // code 0 and no update flag, the existing PendingIntent without this extra could
                // be returned instead.
                contentIntent = PendingIntent.getActivity(context, 1, intent, WISPrUtility.addFlagForOverS(0));
                break;
            case VersionUp:
                intent = new Intent(context, WISPrMarket.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contentIntent = PendingIntent.getActivity(
                        context, 0, intent, WISPrUtility.addFlagForOverS(0));
                break;
            case Login:
                // Login sends a broadcast rather than starting an activity, with an intent that
                // names only the action string, no component or package.
                intent = new Intent(ACTION_NOTIFICATION);
                contentIntent = PendingIntent.getBroadcast(context, 0, intent, WISPrUtility.addFlagForOverS(0));
                break;

            case SecurityProvaider:
                final String googlePlayUrl = "https://play.google.com/store/apps/details?id=com.google.android.gms";
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(googlePlayUrl));
                // Pinning the store app package sends the view intent straight to the store
                // listing instead of a chooser or browser.
                intent.setPackage("com.android.vending");
                contentIntent = PendingIntent.getActivity(context, 0, intent, WISPrUtility.addFlagForOverS(0));
                break;
            default:
                break;
        }

        // Stays null for notices not listed above, and createNotification then omits the content
        // intent.
        return contentIntent;
    }

    /**
     * 通知の許可が否かを返す
     *
     * @param context Context
     * @return true：通知ON
     */
    public static boolean isNotificationEnabledUpdate(Context context) {
        WISPrLog.inPub(TAG, "isNotificationEnabledUpdate");
        // Returns true without asking the system whenever isBuildVersionCodeOverN is false.
        if (WISPrUtility.isBuildVersionCodeOverN()) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // True only when the app may post notifications and the notice channel is not set to
            // IMPORTANCE_NONE.
            return notificationManager.areNotificationsEnabled()
                    && isNotificationChannelUnblocked(notificationManager);
        }

        return true;
    }

    /**
     * 通知ブロック状態を取得する
     *
     * @param notificationManager NotificationManager
     * @return true：ブロックされていない
     */
    public static boolean isNotificationChannelUnblocked(NotificationManager notificationManager) {
        // A channel that does not exist yet counts as unblocked, so this is true before the first
        // post on O and later. Only IMPORTANCE_NONE, the value of a channel the user switched off,
        // gives false.
        if (WISPrUtility.isBuildVersionCodeOverO()) {
            NotificationChannel notificationChannel =
                    notificationManager.getNotificationChannel(CHANNEL_ID_NOTICE);
            if ((notificationChannel != null)
                    && (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 通知利用可否を取得する。
     *
     * @param context Context
     * @return true：利用可能 false：利用不可
     */
    public static boolean isNotificationEnabled(Context context) {
        WISPrLog.inPub(TAG, "isNotificationEnabled");

        boolean isPermitNotification;

        if (WISPrUtility.isBuildVersionCodeOverO()) {
            NotificationManager notificationManager =
                            context.getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel =
                            notificationManager.getNotificationChannel(CHANNEL_ID_NOTICE);

            // On O and later this needs both the app-wide switch on and the channel not at
            // IMPORTANCE_NONE; for example, notifications on but the channel switched off gives
            // false. Below O it returns true without calling areNotificationsEnabled.
            isPermitNotification = (notificationManager.areNotificationsEnabled())
                            && (!((notificationChannel != null)
                                            && (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE)));
        } else {
            isPermitNotification = true;
        }

        WISPrLog.outPub(TAG, "isNotificationEnabled isPermitNotification = " + isPermitNotification);

        return isPermitNotification;
    }
}
