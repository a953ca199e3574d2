/*
 * Runs on the decode thread's looper and turns camera preview frames into barcode results. A
 * decode message carries an NV21 frame; its luminance plane is rotated a quarter turn, cropped to
 * the activity's crop rectangle, binarized and passed to a reused MultiFormatReader. The outcome
 * goes back to the activity's handler as a success message with a JPEG thumbnail, or as a failure
 * message. A quit message stops the looper.
 */
package app.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralretor.libzxing.R;
import com.ralretor.libzxing.zxing.activity.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class DecodeHandler extends Handler {
    public final CaptureActivity activity;
    public boolean running = true;
    public final MultiFormatReader reader;
    public DecodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
        reader = new MultiFormatReader();
        reader.setHints(hints);
        this.activity = activity;
    }
    @Override
    public void handleMessage(Message msg) {
        // Once quit has been handled, messages still queued are ignored.
        if (!running) {
            return;
        }
        if (msg.what == R.id.decode) {
            decode((byte[]) msg.obj,msg.arg1, msg.arg2);
        } else if (msg.what == R.id.quit) {
            running = false;
            Looper.myLooper().quit();
        }
    }
    private void decode(byte[] nv21Data,int width,int height) {
        Result rawResult = null;
        final int previewWidth,previewHeight;
        Camera.Size previewSize=activity.getCameraManager().getPreviewSize();
        previewWidth=previewSize.width;
        previewHeight=previewSize.height;
        // rotate the preview frame by 90 degrees
        byte[] rotatedData = new byte[nv21Data.length];
        // Only the first width×height bytes, the luminance plane, are filled, and the chroma bytes
        // stay zero. Source pixel (x, y) lands at row x, column previewHeight−y−1. With a 4×3
        // preview, pixel (0,0) goes to index 2 and pixel (3,2) to index 9.
        for (int y=0;y<previewHeight;y++){
            for (int x=0;x<previewWidth;x++){
                rotatedData[x*previewHeight+previewHeight-y-1]=nv21Data[x+y*previewWidth];
            }
        }
        previewSize.width=previewHeight;
        previewSize.height=previewWidth;
        // The rotated frame is previewHeight wide and previewWidth tall, so the message's own
        // width and height are replaced.
        width=previewHeight;
        height=previewWidth;
        PlanarYUVLuminanceSource source=buildLuminanceSource(rotatedData,width,height);
        if (source!=null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = this.reader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // continue
            } finally {
                // Clears the state kept by decodeWithState, so each frame starts fresh whether or
                // not it decoded.
                this.reader.reset();
            }
        }
        Handler handler = activity.getHandler();
        // A result is only set when a source was built, so the thumbnail step below always has
        // one.
        if (rawResult != null) {
            if (handler != null) {
                Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
                Bundle bundle = new Bundle();
                storeBarcodeBitmap(source,bundle);
                message.setData(bundle);
                message.sendToTarget();
            }
        } else {
            if (handler != null) {
                Message message = Message.obtain(handler, R.id.decode_failed);
                message.sendToTarget();
            }
        }
    }
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data,int width,int height){
        Rect rect=this.activity.getCropRect();
        // Without a crop rectangle, no source is built and the frame is reported as failed.
        if (rect==null){
            return null;
        }
        PlanarYUVLuminanceSource source=new PlanarYUVLuminanceSource(data,width,height,rect.left,rect.top,rect.width(),rect.height(),false);
        return source;
    }
    public static void storeBarcodeBitmap(PlanarYUVLuminanceSource source, Bundle bundle){
        // Renders the cropped area as a thumbnail, then stores it as a JPEG at quality 50 under
        // the key shared with DecodeThread.
        int[]pixs=source.renderThumbnail();
        int width=source.getThumbnailWidth();
        Bitmap bitmap=Bitmap.createBitmap(pixs,0,width,width,source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG,50,baos);
        bundle.putByteArray(DecodeThread.BARCODE_BITMAP_KEY,baos.toByteArray());
    }
}
