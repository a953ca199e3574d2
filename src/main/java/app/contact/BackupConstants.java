/*
 * Collects fixed values for a backup feature: size and timestamp limits at the top, then nested
 * holder classes for storage directories, category ids, their Chinese display labels, a flag key,
 * result codes, key names and command names. Every field is public static final, and no member
 * holds state or runs logic.
 */
package app.contact;

import java.io.File;

public class BackupConstants {

    /**
     * 1073741824 is 1024 * 1024 * 1024 bytes; declared long so it compares directly with long byte
     * counts.
     */
    public static final long MAX_FILE_SIZE = 1073741824L;// 1G
    /**
     * Has 14 characters, the same as TIMESTAMP_LENGTH below; changing one without the other breaks
     * that match.
     */
    public static final String MAX_DATE_STRING = "99991231235959";
    // 文件时间戳的长度
    public static final int TIMESTAMP_LENGTH = 14;

    public static final int FORMATTED_DATE_LENGTH = 19;

    public static final int MAX_NAME_LENGTH = 21;

    /**
     * Kept as a String of ten digits, so it must be parsed before any numeric comparison.
     */
    public static final String EXPIRE_TIMESTAMP = "1486051199";

    /**
     * Ends with an underscore, so text appended to it is joined without adding a separator.
     */
    public static final String START_WITH_PREFIX = "start_with_";
    /**
     * Same text as SflagKey.SFLAG; the two are separate constants, so editing one leaves the other
     * unchanged.
     */
    public static final String SFLAG_PREFIX = "_sflag_";
    /**
     * Built with File.separator, so the separator between its two segments matches the running
     * platform; it has no leading separator, so it is a relative fragment.
     */
    public static final String MICRO_MSG_DIR = "tencent" + File.separator + "MicroMsg";

    /**
     * Every path starts with /txbf/ and ends with a slash, so a file name can be appended
     * directly; these use a literal '/' rather than File.separator as MICRO_MSG_DIR does.
     */
    public static class DownloadPaths {
        public static final String DOWNLOAD_DIR = "/txbf/down/";//文件下载保存路径
        public static final String WALLPAPER_TMP_DIR = "/txbf/tmp/wallpaper/"; // 壁纸临时存储目录
        public static final String PIC_TMP_DIR = "/txbf/tmp/pic/"; // 照片临时存储目录
        public static final String WALLPAPER_CACHE_DIR = "/txbf/tmp/cache/wallpaper/";//壁纸缓存目录
        public static final String PIC_CACHE_DIR = "/txbf/tmp/cache/pic/"; // 照片缓存目录
        public static final String VIDEO_THUMB_DIR = "/txbf/tmp/video/thumb/"; // 视频缩略图缓存目录


    }

    /**
     * Lower-case ids for each kind of backed-up data; CALL_LOG is spelled calllog, with no
     * underscore.
     */
    public static class BackupCategory {
        public static final String CONTACT = "contact";
        public static final String SMS = "sms";
        public static final String CALL_LOG = "calllog";
        public static final String PIC = "pic";
        public static final String VIDEO = "video";
        public static final String DOC = "doc";
        public static final String AUDIO = "audio";
        public static final String APP = "app";
        public static final String WALLPAPER = "wallpaper";
    }

    /**
     * Display labels in Chinese; each one except COMM_BACKUP has a like-named id in
     * BackupCategory, but the labels are separate text and are not derived from those ids.
     */
    public static class CategoryLabels {
        public static final String COMM_BACKUP = "通讯备份";
        public static final String CONTACT = "联系人";
        public static final String SMS = "短信";
        public static final String CALL_LOG = "通话记录";
        public static final String APP = "应用程序安装包";
        public static final String WALLPAPER = "壁纸";
        public static final String PIC = "照片";
        public static final String VIDEO = "视频";
        public static final String AUDIO = "音频";
        public static final String DOC = "文档";
    }

    public static class SflagKey {
        public static final String SFLAG = "_sflag_";
    }

    /**
     * Three consecutive values, 100001 to 100003.
     */
    public static class ResultCodes {
        public static final int FIRST_CODE = 100001;
        public static final int SECOND_CODE = 100002;
        public static final int THIRD_CODE = 100003;
    }

    /**
     * Constant names do not always mirror their values: TASK_LIST holds taskList and SERVER_TIME
     * holds serverTime, while most others hold snake_case text.
     */
    public static class ExtraKeys {
        public static final String FILE_URL_LIST = "file_url_list";   // 路径列表
        public static final String IS_COPY_MODE = "is_copy_mode";    // 是否复制
        public static final String SUC_FILE_NAME_LIST = "suc_file_name_list";   // 上传成功列表
        public static final String FAIL_FILE_NAME_LIST = "fail_file_name_list";   // 上传失败列表

        public static final String JSON_STRING = "json_string";
        public static final String THUMB_URL = "thumb_url";

        public static final String FILE_LEN = "file_len";//文件大小key

        public static final String DATE_TIME = "date_time";

        public static final String DURATION = "duration";

        public static final String CMD = "cmd";

        public static final String COUNT = "count";

        public static final String TASK_LIST = "taskList";

        public static final String IS_EXPEND_CAPACITY = "is_expend_capacity";//是否扩容状态

        public static final String SERVER_TIME = "serverTime";

        public static final String PKG_PRICE = "pkgPrice";

        public static final String IS_MUL_CHOOSE = "is_mul_choose";
        /**
         * The DUPL_* values are camelCase, and all but DUPL_NAMES end in Ids.
         */
        public static final String DUPL_NAMES = "duplNames";
        public static final String DUPL_PHONE_NUM_IDS = "duplPhoneNumIds";
        public static final String DUPL_EMAIL_IDS = "duplEmailIds";
        public static final String DUPL_ADDRESS_IDS = "duplAddressIds";
        public static final String DUPL_ORGANIZ_IDS = "duplOrganizIds";

        public static final String FILE_ORIGINAL_NAME = "file_original_name";
        public static final String FILE_ENCODE_NAME = "file_encode_name";

        public static final String UPLOAD_TIME = "upload_time";

        public static final String THUMB_RELATIVE_PATH = "thumb_relative_path";

        public static final String ALBUM_NAME = "album_name";
        public static final String CONTACT_DATA_SRC = "contact_data_src";
        public static final String SEND_TIME = "sendTime";
        public static final String CONTACT_ID = "contact_id";
        public static final String UNION_ID = "unionId";
        public static final String CLOUD_CONTACT_DETAIL = "cloud_contact_detail";
        public static final String DATA_PWD = "data_pwd";
        public static final String PHONE_NUM = "phone_num";
        public static final String USER_NAME = "user_name";
        public static final String USER_ID = "user_id";
        public static final String CONTACT_JSON = "contact_json";
        public static final String URL = "url";
        public static final String APP_NAME = "app_name";
        public static final String INDEX = "index";

        public static final String FILE_PATH = "file_path";

        public static final String FILE_TYPE = "file_type";

        public static final String UPLOAD_TASKS = "upload_tasks";

        public static final String UPLOAD_TASK = "upload_task";

        public static final String UPLOAD_PERCENT = "upload_percent";

        public static final String FILE_PATH_LIST = "file_path_list";

        public static final String TITLE = "title";

        public static final String HINT = "hint";
        public static final String FILE_ENCODE_NAME_LIST = "file_encode_name_list";
        public static final String FILE_ORIGINAL_NAME_LIST = "file_original_name_list";
        public static final String IS_FROM_CLOUD = "is_from_cloud";
        public static final String FILE_LAST_MODIFIED = "file_last_modified";
        public static final String FILE_SIZE = "file_size";
        public static final String FILE_DIR = "file_dir";

        public static final String FOLDER_NAME_LIST = "folder_name_list";
    }

    /**
     * Every command value starts with cmd_, unlike ExtraKeys.CMD, which is exactly cmd.
     */
    public static class CommandNames {
        public static final String START_REMIND = "cmd_start_remind";
        public static final String SHOW_NOTIFICATION = "cmd_show_notification";
        public static final String RESET_COUNT = "cmd_reset_count";
        public static final String ADD_TASK = "cmd_add_task";
    }
}
