/*
 * Decodes a QR code from a whole Bitmap, limiting the reader to QR and reading text as UTF-8. It
 * returns null when no code is found.
 */
package app.barcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class QrBitmapDecoder {
    public static Result decodeQrCode(Bitmap bitmap) {
        MultiFormatReader qrCodeReader = null;
        Result result=null;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        Collection<BarcodeFormat> decodeFormats= EnumSet.noneOf(BarcodeFormat.class);
        decodeFormats.addAll(EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        String characterSet = "UTF-8";
        hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        try {
            qrCodeReader=new MultiFormatReader();
            // Passing hints here applies them to the reader before decoding. A NotFoundException
            // leaves the result null.
            result= qrCodeReader.decode(toBinaryBitmap(bitmap), hints);
        } catch ( NotFoundException | IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    public static BinaryBitmap toBinaryBitmap(Bitmap bitmap) throws IOException {
        int width=bitmap.getWidth(),height=bitmap.getHeight();
        // Pixels are copied as packed ARGB ints, row by row, with a stride equal to the width, so
        // a 100×50 bitmap fills 5000 entries. HybridBinarizer then turns them into black and
        // white.
        int[] pixels= new int[width*height];
        bitmap.getPixels(pixels,0,width,0,0,width,height);
        RGBLuminanceSource source=new RGBLuminanceSource(width,height,pixels);
        BinaryBitmap binaryBitmap=new BinaryBitmap(new HybridBinarizer(source));
        return binaryBitmap;
    }
}
