/*
 * Owns a looper thread that hosts a DecodeHandler whose format hints come from a mode. run
 * prepares the looper, creates the handler and releases the latch before looping. getHandler waits
 * on that latch; if the wait is interrupted, the handler it returns may still be null.
 */
package app.barcode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.ralretor.libzxing.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class DecodeThread extends Thread {
    public final CaptureActivity activity;
    public final Map<DecodeHintType,Object> hints;
    public Handler handler;
    public final CountDownLatch handlerReady;
    public static final String BARCODE_BITMAP_KEY="barcode_bitmap";
    /**
     * MODE_BOTH equals MODE_1D | MODE_2D, but the switch below matches only these exact values.
     */
    public static final int MODE_1D = 0x00000100;
    public static final int MODE_2D = 0x00000200;
    public static final int MODE_BOTH = 0x00000300;

    public DecodeThread(CaptureActivity activity,int mode) {
        this.activity = activity;
        this.handlerReady = new CountDownLatch(1);
        this.hints = new EnumMap<DecodeHintType,Object>(DecodeHintType.class);
        Collection<BarcodeFormat> decodeFormats;
        decodeFormats=new ArrayList<>();
        // Aztec and PDF417 are added for every mode. A mode other than the three constants adds
        // nothing more.
        decodeFormats.addAll(EnumSet.of(BarcodeFormat.AZTEC));
        decodeFormats.addAll(EnumSet.of(BarcodeFormat.PDF_417));
        switch (mode){
            case MODE_1D:
                decodeFormats.addAll(DecodeFormats.getOneDFormats());
                break;
            case MODE_2D:
                decodeFormats.addAll(DecodeFormats.getTwoDFormats());
                break;
            case MODE_BOTH:
                decodeFormats.addAll(DecodeFormats.getOneDFormats());
                decodeFormats.addAll(DecodeFormats.getTwoDFormats());
                break;
        }
        this.hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
    }

    public Handler getHandler() {
        try { handlerReady.await(); } catch (InterruptedException ie) { }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        handlerReady.countDown();
        Looper.loop();
    }

}
