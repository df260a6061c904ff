/*
 * Thin wrappers over SharedPreferences: each call opens the named private preferences file and
 * either reads one typed value with a default or writes one value. The file-name and key constants
 * the app uses with them sit here too. Writes go through commit(), so they reach disk before
 * returning, on the caller's thread. The key and file-name strings are what is stored on the
 * device, so changing one makes previously saved values unreachable.
 */
package com.belnemex.officialapp.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class PreferenceUtils {

    /**
     * The default comes back when the key is absent; reading a key stored under another type
     * throws ClassCastException.
     */
    public static long getLong(Context context, String fileName, String key,
            long defValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        return sp.getLong(key, defValue);
    }

    public static void putLong(Context context, String fileName, String key,
            long value) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        // commit() writes synchronously and returns whether it succeeded; that result is dropped
        // here, as in every setter below.
        sp.edit().putLong(key, value).commit();
    }

    public static String getString(Context context, String fileName,
            String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    public static void putString(Context context, String fileName,
            String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        sp.edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String fileName,
            String key, boolean defValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String fileName,
            String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String fileName, String key,
            int defValue) {
        // Like the other getters, this opens the file again on each call; the platform hands back
        // the same cached instance each time, so only the first access loads it from disk.
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        return sp.getInt(key, defValue);
    }

    public static void putInt(Context context, String fileName,
            String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        sp.edit().putInt(key, value).commit();
    }

    public static void remove(Context context,
                              String fileName, String key) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        sp.edit().remove(key).commit();
    }

    public static void removeAll(Context context,
                                 String fileName) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        // Clearing through the editor first empties the in-memory instance, so later reads through
        // it see no stale values once the file is gone.
        sp.edit().clear().commit();
        StringBuilder path = new StringBuilder();
        // Builds the path of the backing XML file, shared_prefs/<fileName>.xml under the app's
        // data directory, which is the parent of its files directory.
        path.append(context.getFilesDir().getParent()).append("/shared_prefs/")
                .append(fileName).append(".xml");
        File file = new File(path.toString());
        FileUtils.deleteFile(file);
    }

    // 远程下载

    public static final String NAME_DOWNLOAD = "download";

    // 登录信息
    public static final String NAME_LOGIN = "login";
    /**
     * The keys in this group are stored in the NAME_LOGIN file by UserInfomationManager.
     */
    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_DEPARTMENT = "deptId";
    public static final String KEY_LOGIN_INFO = "loginInformation";
    public static final String KEY_OPENING_DAY = "openingDay";

    // 数据缓存
    public static final String NAME_DATA_CACHE = "DataCache";
    /**
     * Stored strings do not always match the constant names; for example, KEY_CANTACTS_CACHE maps
     * to conntactsCache, so go by the string when looking for old data.
     */
    public static final String KEY_PERSONAL_INFO_CACHE = "personalInformation";
    public static final String KEY_COLLECT_TOPIC_CACHE = "collectTopicCache";
    public static final String KEY_MY_INVOLVED_CACHE = "involvedCache";
    public static final String KEY_MY_TOPIC_CACHE = "myTopicCache";
    public static final String KEY_TOPIC_CACHE = "topicCache";
    public static final String KEY_COMMUNICATION = "communication";
    public static final String KEY_RECEIVE_MESSAGE_CACHE = "receiveMessageCache";
    public static final String KEY_SEND_MESSAGE_CACHE = "sendMessageCache";
    public static final String KEY_SCORE_CACHE = "scoreCache";
    public static final String KEY_SEMESTER_CACHE = "semesterCache";
    public static final String KEY_CANTACTS_CACHE = "conntactsCache";
    public static final String KEY_LOST_CACHE = "lostCache";
    public static final String KEY_FINd_CACHE = "findCache";
    public static final String KEY_MY_FIND_LOST_CACHE = "myFindLostCache";
    public static final String KEY_NEWS_CACHE = "newsCache";
    public static final String KEY_NEWS_CATEGORY_CACHE = "newsCategoryCache";
    public static final String KEY_NEWS_BANNER_CACHE = "newsBannerCache";
    public static final String KEY_DISCOVERY_CACHE = "discoveryCache";
    public static final String KEY_DISCOVERY_CATEGORY_CACHE = "discoveryCategoryCache";
    public static final String KEY_DISCOVERY_BANNER_CACHE = "discoveryBannerCache";
    public static final String KEY_TOPIC_REFRESH_TIME = "topicRefeshTime";
    public static final String KEY_NEWS_REFRESH_TIME = "newsRefeshTime";
    public static final String KEY_DISCOVERY_REFRESH_TIME = "discoveryRefeshTime";
    public static final String KEY_DEPARTMENT_CACHE = "departmentCache";
    public static final String KEY_ONLINE_DEPARTMENT_CACHE = "addressBookDepartmentCache";

    // 应用程序参数
    public static final String NAME_APP_PARAMS = "appParams";
    public static final String KEY_VERSION_CODE = "versionCode";
    public static final String KEY_FEEDBACK = "feedback";

    // 消息推送
    public static final String NAME_PUSH = "pushService";
    public static final String KEY_CHANNEL = "channel";

    // 设置
    public static final String KEY_MESSAGE_REMIND = "messageRemind";
    /**
     * The settings keys have no file name of their own beside them; callers pass the file.
     */
    public static final String KEY_MESSAGE_VIBRATE = "vibrate";
    public static final String KEY_MESSAGE_VOICE = "voice";

    /**
     * NAME_REFRESH_TIME is a file name, not a key, even though it sits with the settings keys.
     */
    public static final String NAME_REFRESH_TIME = "refreshTime";

    /**
     * Removes the entry stored under a path in the download file. It is synchronized on the class,
     * so two removals never interleave with each other, but the other methods here are not
     * synchronized.
     */
    public static synchronized void removeDownloadData(Context context, String path) {
        SharedPreferences sp = context.getSharedPreferences(NAME_DOWNLOAD,
                Context.MODE_PRIVATE);
        sp.edit().remove(path).commit();
    }
}
