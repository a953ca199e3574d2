package app.parse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request bodies of the account, backup-string, app and payment calls. Each one is the common
 * body of RequestBuilder.buildBaseRequest (imei, pkgName, sign, versionCode, versionName,
 * timeStamp, userId, userName, sk) with the call's own fields added. As there, a null value leaves
 * its key out, and null is returned when the JSON cannot be built.
 */
public class RequestBuilder2 {

    /**
     * The common body with the given key, value pairs put after it, so a pair replaces a common
     * field of the same name.
     */
    private static String withFields(Object... keyValues) {
        String base = RequestBuilder.buildBaseRequest();
        if (base == null) {
            return null;
        }
        try {
            JSONObject request = new JSONObject(base);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                request.put((String) keyValues[i], keyValues[i + 1]);
            }
            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** "apps": one {"app_package_name": name} per package, as the selected-apps reply has it. */
    private static JSONArray packageArray(ArrayList<String> packageNames) throws JSONException {
        JSONArray apps = new JSONArray();
        if (packageNames != null) {
            for (String name : packageNames) {
                apps.put(new JSONObject().put("app_package_name", name));
            }
        }
        return apps;
    }

    // ---- common fields only

    /** Load the contact backup (10074). */
    public static String buildLoadRequest() {
        return RequestBuilder.buildBaseRequest();
    }

    /** Load the contact backup (10074). */
    public static String buildUserSkRequest() {
        return RequestBuilder.buildBaseRequest();
    }

    /** Load the call-log backup (10078). */
    public static String buildSkRequest() {
        return RequestBuilder.buildBaseRequest();
    }

    /** Load the SMS backup (10076). */
    public static String buildUserInfoRequest() {
        return RequestBuilder.buildBaseRequest();
    }

    /** List the cloud apps (10083). */
    public static String buildBasicRequest() {
        return RequestBuilder.buildBaseRequest();
    }

    /** Read the selected apps (10082). */
    public static String buildUserRequest() {
        return RequestBuilder.buildBaseRequest();
    }

    /** Newest app package (10056). */
    public static String buildVersionRequest() {
        return RequestBuilder.buildBaseRequest();
    }

    /** Newest app package and the trial notice (10088). */
    public static String buildDeviceRequest() {
        return RequestBuilder.buildBaseRequest();
    }

    /** Package prices (10071). */
    public static String buildSessionRequest() {
        return RequestBuilder.buildBaseRequest();
    }

    // ---- backup strings: the whole stored string is replaced, "" wipes it

    /** Store the contact backup (10073). */
    public static String buildUploadRequest(String contactData) {
        return withFields("contactData", contactData);
    }

    /** Store the contact backup (10073). */
    public static String buildContactsRequest(String contactData) {
        return withFields("contactData", contactData);
    }

    /** Store the call-log backup (10077). */
    public static String buildCallLogRequest(String calllogData) {
        return withFields("calllogData", calllogData);
    }

    /** Store the SMS backup (10075). */
    public static String buildSmsRequest(String smsData) {
        return withFields("smsData", smsData);
    }

    // ---- apps

    /** Delete the backups of these packages (10084). */
    public static String buildAppPackageNameListRequest(ArrayList<String> packageNames) {
        try {
            return withFields("apps", packageArray(packageNames));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Store the selected apps (10081). */
    public static String buildAppPackageListRequest(ArrayList<String> packageNames) {
        try {
            return withFields("apps", packageArray(packageNames));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Record that an app backup was downloaded (10085). */
    public static String buildAppDownloadRequest(String downloadUrl, String packageName) {
        return withFields("app_down_url", downloadUrl, "app_package_name", packageName);
    }

    /** Ask whether this app version is backed up already (10079); the icon is Base64 PNG text. */
    public static String buildAppInfoRequest(String appName, String packageName, String versionName,
                                             int versionCode, String iconBase64) {
        return withFields("app_name", appName, "app_package_name", packageName,
                "app_version_name", versionName, "app_version_code", versionCode,
                "app_icon", iconBase64);
    }

    // ---- account; passwords are sent as SignUtil.sign of the typed one

    /** Log in (10054) with a user name or phone number. */
    public static String buildUserAccountRequest(String account, String userLoginPwd) {
        return withFields("account", account, "userLoginPwd", userLoginPwd);
    }

    /** Check the login password (10059). */
    public static String buildPasswordRequest(String userId, String userLoginPwd) {
        return withFields("userId", userId, "userLoginPwd", userLoginPwd);
    }

    /** Check that the phone number is the one bound to the user (10060). */
    public static String buildPhoneUserRequest(String userId, String phoneNum) {
        return withFields("userId", userId, "phoneNum", phoneNum);
    }

    /** Send an SMS code to the new phone number (10045). */
    public static String buildPhoneCheckRequest(String phoneNum) {
        return withFields("phoneNum", phoneNum);
    }

    /** Bind a new phone number (10048). */
    public static String buildChangePhoneRequest(String userLoginPwd, String phoneNum,
                                                 String newPhoneNum, String userId,
                                                 String verifyCode) {
        return withFields("userLoginPwd", userLoginPwd, "phoneNum", phoneNum,
                "newPhoneNum", newPhoneNum, "userId", userId, "verifyCode", verifyCode);
    }

    /** Send an SMS code for binding a WeChat account (10044). */
    public static String buildPhoneNumRequest(String phoneNum) {
        return withFields("phoneNum", phoneNum);
    }

    /** Bind the WeChat union id to the account of a registered phone number (10043). */
    public static String buildBindRequest(String phoneNum, String verifyCode, String sendTime,
                                          String unionId) {
        return withFields("phoneNum", phoneNum, "verifyCode", verifyCode, "sendTime", sendTime,
                "unionId", unionId);
    }

    /** Check the SMS code of a phone number that has no account yet (10046). */
    public static String buildPhoneVerifyRequest(String phoneNum, String verifyCode,
                                                 String sendTime) {
        return withFields("phoneNum", phoneNum, "verifyCode", verifyCode, "sendTime", sendTime);
    }

    /** Register the phone number checked by 10046 (register), binding the WeChat union id if one is given. */
    public static String buildRegisterRequest(String phoneNum, String sendTime, String userLoginPwd,
                                              String unionId) {
        return withFields("phoneNum", phoneNum, "sendTime", sendTime, "userLoginPwd", userLoginPwd,
                "unionId", unionId);
    }

    /** Set a new password with the SMS code sent by 10044 (resetPwd). */
    public static String buildResetPwdRequest(String phoneNum, String verifyCode, String sendTime,
                                              String userLoginPwd) {
        return withFields("phoneNum", phoneNum, "verifyCode", verifyCode, "sendTime", sendTime,
                "userLoginPwd", userLoginPwd);
    }

    /** Set the user name (10052). */
    public static String buildUserNameRequest(String userId, String userName) {
        return withFields("userId", userId, "userName", userName);
    }

    /** Wipe one kind of cloud data: 0 contacts ... 8 wallpapers. */
    public static String buildTypedDataRequest(int dataType) {
        return withFields("dataType", dataType);
    }

    /** Which kinds of cloud data exist (called with 20). */
    public static String buildDataTypeRequest(int dataType) {
        return withFields("dataType", dataType);
    }

    // ---- payment

    /** Create an order (10069 Alipay, 10072 WeChat): capacity in GB, expiry yyyyMMddHHmmss. */
    public static String buildPaymentRequest(int capacity, String activeTime, double paidMoney) {
        return withFields("capacity", capacity, "activeTime", activeTime, "paidMoney", paidMoney);
    }

    /** Confirm an Alipay order (10068). */
    public static String buildOrderRequest(String phoneNum, String userId, String userLoginPwd,
                                           String orderId) {
        return withFields("phoneNum", phoneNum, "userId", userId, "userLoginPwd", userLoginPwd,
                "orderId", orderId);
    }

    /** Confirm a WeChat order (10087). */
    public static String buildOrderQueryRequest(String phoneNum, String userId,
                                                String userLoginPwd, String orderId) {
        return withFields("phoneNum", phoneNum, "userId", userId, "userLoginPwd", userLoginPwd,
                "orderId", orderId);
    }
}
