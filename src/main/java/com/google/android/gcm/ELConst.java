/*
 * Holds shared constants: a date pattern, names used for SharedPreferences files and keys, string
 * codes for how a landing page is opened, and intent action names. Only static final fields are
 * declared, so string and int values are inlined by the compiler into the classes that read them,
 * and a change here takes effect only after those classes are rebuilt.
 */
package com.google.android.gcm;

public class ELConst {
    /**
     * Same pattern as ELConversion's private copy; both must stay equal for stored dates to parse
     * on both sides.
     */
    public static final String DateFormat = "yyyyMMdd HH:mm:ss";
    public static final int HISTORY_INTENT_NUMBER = 100;
    public static final String KEY_APP_INFO_PREFERENCES = "KEY_APP_INFO_PREFERENCES";
    public static final String KEY_ARCHIVE_APPLICATION_AUTH_CODE = "KEY_ARCHIVE_APPLICATION_AUTH_CODE";
    public static final String KEY_ARCHIVE_APPLICATION_ID = "KEY_ARCHIVE_APPLICATION_ID";
    public static final String KEY_ARCHIVE_DEVICE_TOKEN = "KEY_ARCHIVE_DEVICE_TOKEN";
    public static final String KEY_ENVIRONMENT = "KEY_ENVIRONMENT";
    public static final String KEY_ENVIRONMENT_PREFERENCES = "KEY_ENVIRONMENT_PREFERENCES";
    public static final String KEY_HISTORY_DISPLAY_NUMBER = "KEY_HISTORY_DISPLAY_NUMBER";
    public static final String KEY_HISTORY_PREFERENCES = "KEY_APP_INFO_PREFERENCES";
    public static final String KEY_LAST_SHOW_PUSH_ID = "KEY_LAST_SHOW_PUSH_ID";
    public static final String KEY_LAST_SHOW_PUSH_ID_PREFERENCES = "KEY_LAST_SHOW_PUSH_ID_PREFERENCES";
    public static final String LP_ACTION = "jp.eepush.action.openlp";
    public static final String LP_WEBVIEW_ACTION = "jp.eepush.action.openWebview";
    /**
     * The window modes are string codes, so callers compare them with equals rather than as
     * numbers.
     */
    public static final String LP_WINDOW_BROWSER = "2";
    public static final String LP_WINDOW_POP_UP = "0";
    public static final String LP_WINDOW_WEB_VIEW = "1";
    public static final String PUSH_NOTIFICATION_ACTION = "jp.eepush.action.push.notification";
    public static final String PUSH_NOTIFICATION_ACTION_WEBVIEW = "jp.eepush.action.push.notification.webview";
}
