package app.update;

import app.model6.KeyValue;

/**
 * Reply of the version and notice call (10088): the trial flag, its notice text and the newest
 * package.
 */
public class AppVersionResult extends KeyValue {
    public boolean freeTrialVersion;
    public String trialVersionAd;
    public UpdateInfo appVersionInfo;

    public boolean isUpdateEnabled() {
        return freeTrialVersion;
    }

    public String getNoticeText() {
        return trialVersionAd;
    }

    public UpdateInfo getUpdateInfo() {
        return appVersionInfo;
    }

    public void setFreeTrialVersion(boolean freeTrialVersion) {
        this.freeTrialVersion = freeTrialVersion;
    }

    public void setTrialVersionAd(String trialVersionAd) {
        this.trialVersionAd = trialVersionAd;
    }

    public void setAppVersionInfo(UpdateInfo appVersionInfo) {
        this.appVersionInfo = appVersionInfo;
    }
}
