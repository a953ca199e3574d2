/* Stand-in for the camera side of the maker's scanner library module (com.ralretor.libzxing), which
 * can't be had. The camera is a device: here a still picture plays the camera and is turned into one
 * preview frame, laid out as a phone camera delivers it (landscape, luminance bytes first). */
package com.ralretor.libzxing.zxing.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.lang.reflect.Constructor;

public class CameraManager {

    private int previewWidth;
    private int previewHeight;

    /**
     * The picture's luminance, turned a quarter left as a camera frame is, so that the decoder's
     * quarter turn to the right sets it upright again. The frame is picture-height wide.
     */
    public byte[] takeFrame(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        previewWidth = height;
        previewHeight = width;
        byte[] frame = new byte[width * height];
        for (int y = 0; y < previewHeight; y++) {
            for (int x = 0; x < previewWidth; x++) {
                int color = pixels[x * width + (width - 1 - y)];
                int luminance = (((color >> 16) & 0xff) + 2 * ((color >> 8) & 0xff) + (color & 0xff)) / 4;
                frame[y * previewWidth + x] = (byte) luminance;
            }
        }
        return frame;
    }

    /** A new size object each call, since the decoder swaps its fields when it turns the frame. */
    public Camera.Size getPreviewSize() {
        try {
            // Camera.Size is an inner class of Camera; no camera is opened, so it has none.
            Constructor<Camera.Size> constructor =
                    Camera.Size.class.getDeclaredConstructor(Camera.class, int.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(null, previewWidth, previewHeight);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
