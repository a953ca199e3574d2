package permission;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    /** A request result reaches a screen that implements the singular callback names. */
    @Test
    public void resultReachesSingularCallbacks() {
        final List<String> granted = new ArrayList<>();
        final List<String> denied = new ArrayList<>();
        PermissionHelper.PermissionCallback screen = new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> perms) {
                granted.addAll(perms);
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> perms) {
                denied.addAll(perms);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            }
        };
        String[] perms = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS};
        PermissionHelper.handleResult(10004, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, screen);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), granted);
        assertEquals(Arrays.asList(Manifest.permission.READ_SMS), denied);
    }
}
