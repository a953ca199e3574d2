package session;

import com.ralretor.CustomApp;

import app.cache.AppCachePrefs;

/**
 * The signed-in user. saveSession keeps the account in AppCachePrefs (what RequestBuilder and the
 * auto-login read); the session lasts while the stored sk does, so it outlives the process and
 * SplashActivity's auto-login finds it. clear ends the session, logout also forgets the account.
 * The paid and service states are what the server last reported (is_pay_user,
 * is_in_active_time); nothing here grants them.
 */
public class UserSession {

    public static UserSession instance = new UserSession();

    public static UserSession getInstance() {
        return instance;
    }

    // Fields of a parsed reply (ResponseParser.parseUserSessionResult).
    public int retCode;
    public String retMsg;
    public String userId;

    public void saveSession(String sessionId, String userName, String userId, String password, String realName,
                            int accountType, int loginType, String phone, String nick, String userSk, String avatarUrl) {
        AppCachePrefs.setUserId(userId);
        AppCachePrefs.setUserName(userName);
        AppCachePrefs.setUserPhoneNum(phone);
        AppCachePrefs.setUserLoginPwd(password);
        AppCachePrefs.setUserSk(userSk);
        CustomApp app = CustomApp.getInstance();
        app.setSessionId(sessionId);
        app.setUserName(userName);
    }

    /** Ends the session; the stored account stays for the next auto-login. */
    public void clear() {
        AppCachePrefs.clearUserSk();
        CustomApp app = CustomApp.getInstance();
        app.setSessionId(null);
        app.setUserName(null);
    }

    /** Ends the session and forgets the account and its paid state. */
    public void logout() {
        clear();
        AppCachePrefs.clearUserId();
        AppCachePrefs.clearUserName();
        AppCachePrefs.clearUserPhoneNum();
        AppCachePrefs.clearUserLoginPwd();
        AppCachePrefs.clearPayUser();
        AppCachePrefs.clearInActiveTime();
        AppCachePrefs.clearActiveTime();
    }

    public boolean isLoggedIn() {
        return AppCachePrefs.getUserSk() != null;
    }

    public boolean isLogin() {
        return isLoggedIn();
    }

    public boolean isLogined() {
        return isLoggedIn();
    }

    public boolean isFeatureEnabled() {
        return isLoggedIn();
    }

    /** The server reports the user as paying. */
    public boolean isVip() {
        return AppCachePrefs.getPayUser() == 1;
    }

    public boolean isPaidUser() {
        return isVip();
    }

    /** The server reports the paid service as within its active time. */
    public boolean isServiceValid() {
        return AppCachePrefs.getInActiveTime() == 1;
    }

    public boolean isValid() {
        return isServiceValid();
    }

    public boolean isSessionValid() {
        return isServiceValid();
    }

    public boolean isLoginValid() {
        return isServiceValid();
    }

    public boolean isSkValid() {
        return isServiceValid();
    }

    public boolean isCloudEnabled() {
        return isServiceValid();
    }

    /** An active service is extended from its own end date rather than from the server's time. */
    public boolean isLocalExpiryEnabled() {
        return isServiceValid();
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public void setRetMsg(String retMsg) {
        this.retMsg = retMsg;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
