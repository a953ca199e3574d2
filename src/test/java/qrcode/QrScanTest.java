package qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ralretor.libzxing.zxing.activity.CaptureActivity;
import com.ralretor.ui.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanTest {

    private static File savePng(Bitmap bitmap, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The decode thread answers through the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void contactQrPictureDecodesBackInTheScanner() throws Exception {
        String contact = "{\"name\":\"张三\",\"phones\":\"13800138000;13900139000\","
                + "\"emails\":\"zhang@example.com\",\"organiz\":\"通讯备份\"}";
        File picture = savePng(new QrCodeEncoder().encode(contact, 480), "contact.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .putExtra(CaptureActivity.EXTRA_IMAGE_PATH, picture.getPath());
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();

        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(contact, shadowOf(activity).getResultIntent().getStringExtra("result"));
        // text that can't be drawn gives no picture
        assertNull(new QrCodeEncoder().encode("", 480));
    }

    @Test
    public void chosenPictureWithNoCodeReturnsNoResult() throws Exception {
        Bitmap blank = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        File picture = savePng(blank, "blank.png");
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();

        activity.findViewById(R.id.btn_pick).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TextView tip = activity.findViewById(R.id.tv_tip);
        String noCode = activity.getString(R.string.qr_no_code);
        waitFor(() -> noCode.contentEquals(tip.getText()));

        assertEquals(noCode, tip.getText().toString());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
