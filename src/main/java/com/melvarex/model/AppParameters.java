/*
 * Holds app-wide settings as mutable static fields, readable from anywhere without an instance:
 * server URLs and file paths, analytics and ad identifiers, feature switches and a chunk size.
 * Only ATI_SITE_ID is given a value here, so until other code assigns them the strings and the
 * list read as null, the booleans as false and CONTENT_CHUNK_SIZE as 0.
 */
package com.melvarex.model;

import java.util.List;

public class AppParameters
{
    public static String HTTP_DOMAIN;
    public static int ATI_SITE_ID = 0;
    public static String ATI_LOG;
    public static String ATI_LOG_SSL;
    public static String EDITOR_SUBSCRIPTION_URL;
    public static String EDITOR_INFORMATIONS;
    public static String EDITOR_SUPPORT_SERVICE_EMAIL;
    public static String CORPORATE_WEB_LOGIN_URL;
    public static String SUBSCRIPTION_USAGE_INFO;
    public static String PASSWORD_CHANGE_URL;
    public static String TERMS_OF_USAGE_URL;
    public static String CHECK_DOWNLOAD_AUTHORIZATION_URL;
    public static String FLURRY_KEY;
    public static String GOOGLE_ANALYTICS_TRACKING_ID;
    public static String FCAD_ID_BANNER;
    public static String FCAD_ID_INTERSTITIEL;
    public static String DEFAULT_MENU_ON_STARTUP;
    public static String DEFAULT_MENU_ON_KIOSQUE_CONNECTION;
    public static String SHARE_APP_URL;
    public static String APP_ID;
    public static String MENU_ICON_BASE_URL;
    public static String PRIMARY_COLOR;
    public static String OJD_LINK;
    public static String JSON_FILES_PATH;
    public static String ISSUE_FILES_PATH;
    public static String V3_OLD_FILE_PATH;
    public static String MOZZO_DIR;
    public static String OJD_URL_Amazon;
    public static String SPARE_URL;
    /**
     * Null by default, so code that iterates it needs a list assigned first.
     */
    public static List<String> SPARE_APPLIANCE_CODES;
    public static String BASE_64_ENCODED_PUBLIC_KEY;
    public static String COVERS_FILES_PATH;
    public static String MENU_ICONS_FILES_PATH;

    /**
     * Each flag defaults to false, so every feature it guards reads as off until it is set.
     */
    public static boolean HAS_PRIVATE_KIOSQUE;
    public static boolean IS_CORPORATE_LIBRARY_PRIVATE;
    public static boolean EDITOR_SUBSCRIPTION_ENABLED;
    public static boolean IS_MOZZO_READER_DEVICE;
    public static boolean IS_FREE_DEVICE;

    public static long CONTENT_CHUNK_SIZE;
    public static boolean HIDE_ISSUES_PRICES;
    public static boolean SHOW_DEVELOPER_SIGNATURE;
    public static boolean BILLING_DELIVERS_ENRICHEMENTS;
}
