/* Stand-in registration (test class path only): puts the device-data stand-in providers of this
   package (contacts, call log, SMS, SIM contacts) under their Android authorities in Robolectric's
   content resolver, and gives the shared storage free space (Robolectric's StatFs reports none). The launcher and the tests call register() before the app's code runs. */
package devicedata;

import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

public final class DeviceData {

    private DeviceData() {
    }

    public static void register() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(IccProvider.class, "icc");
        // 16 GB, 8 GB free: the download engine checks the room before it writes a file of known size
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4 << 20, 2 << 20, 2 << 20);
    }
}
