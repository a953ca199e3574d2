/* Stand-in registration (test class path only): puts the device-data stand-in providers of this
   package (contacts, call log, SMS, SIM contacts) under their Android authorities in Robolectric's
   content resolver. The launcher and the tests call register() before the app's code runs. */
package devicedata;

import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public final class DeviceData {

    private DeviceData() {
    }

    public static void register() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(IccProvider.class, "icc");
    }
}
