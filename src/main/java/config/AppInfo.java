package config;

import android.content.Context;
import android.os.Environment;

import app.contact.BackupConstants;

import java.io.File;

/**
 * Where the app keeps its files on external storage.
 */
public class AppInfo {
    public Context context;

    public AppInfo(Context context) {
        this.context = context;
    }

    /** External storage root, ending in a separator. */
    public String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    /** The app's folder under the root. */
    public String getAppDirName() {
        return BackupConstants.CategoryLabels.COMM_BACKUP;
    }

    public String getAppName() {
        return getAppDirName();
    }
}
