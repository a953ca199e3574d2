package app.account;

import app.model6.KeyValue;
import quota.StorageQuota;

/**
 * Reply of logging in (10054), after it is decrypted. fileServerResp holds the used space per
 * file type. The reply has no session id, account or login type, real name, nick name or avatar:
 * those read as null or 0.
 */
public class LoginResponse extends KeyValue {
    public String userId;
    public String phoneNum;
    public String userName;
    public String sk;
    public int payUser;
    public int inActiveTime;
    public String activeTime;
    public String fileServerInterfaceAddr;
    public String fileServerDownloadAddr;
    public int capacity;
    public boolean maintenance;
    public String maintenanceTip;
    public String djFileServerInterfaceAddr;
    public String userLoginPwd;
    public StorageQuota fileServerResp;
    public String sessionId;
    public int accountType;
    public int loginType;
    public String realName;
    public String nickname;
    public String avatarUrl;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhoneNumber() {
        return phoneNum;
    }

    public String getUserSk() {
        return sk;
    }

    // Capacity in GB.
    public int getQuotaGb() {
        return capacity;
    }

    public StorageQuota getQuota() {
        return fileServerResp;
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    public String getMaintenanceTip() {
        return maintenanceTip;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getAccountType() {
        return accountType;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getRealName() {
        return realName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public void setPayUser(int payUser) {
        this.payUser = payUser;
    }

    public void setInActiveTime(int inActiveTime) {
        this.inActiveTime = inActiveTime;
    }

    public void setActiveTime(String activeTime) {
        this.activeTime = activeTime;
    }

    public void setFileServerInterfaceAddr(String fileServerInterfaceAddr) {
        this.fileServerInterfaceAddr = fileServerInterfaceAddr;
    }

    public void setFileServerDownloadAddr(String fileServerDownloadAddr) {
        this.fileServerDownloadAddr = fileServerDownloadAddr;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    public void setMaintenanceTip(String maintenanceTip) {
        this.maintenanceTip = maintenanceTip;
    }

    public void setDjFileServerInterfaceAddr(String djFileServerInterfaceAddr) {
        this.djFileServerInterfaceAddr = djFileServerInterfaceAddr;
    }

    public void setUserLoginPwd(String userLoginPwd) {
        this.userLoginPwd = userLoginPwd;
    }

    public void setFileServerResp(StorageQuota fileServerResp) {
        this.fileServerResp = fileServerResp;
    }
}
