package app.cache;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * A second copy, on external storage, of the package name of the phone's default SMS app before
 * this app took the role (AppCachePrefs.getDefaultSmsApp holds the first). It outlives the app's
 * own data, so the role can still be handed back after a reinstall.
 */
public class BackupStore {

    private final File file = new File(Environment.getExternalStorageDirectory(), ".default_sms_app");

    /** The stored package name, or null when none was stored. */
    public String readBackup() {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int n = in.read(data);
            return n > 0 ? new String(data, 0, n, "UTF-8") : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void writeBackup(String packageName) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(packageName.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
