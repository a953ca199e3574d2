/*
 * Compresses an image file to a given output path through Tiny, choosing the value written to
 * options.e from the input file's size.
 */
package app.thumbnail;

import com.zxy.tiny.Tiny;

import java.io.File;

import vb.g_2;

public class ImageCompressor {

    /**
     * The L suffix makes each product a long, matching the type of File.length().
     */
    public static final long SIZE_1MB = 1024 * 1024L;
    public static final long SIZE_2MB = 2 * 1024 * 1024L;
    public static final long SIZE_3MB = 3 * 1024 * 1024L;
    public static final long SIZE_4MB = 4 * 1024 * 1024L;
    public static final long SIZE_5MB = 5 * 1024 * 1024L;

    /**
     * A missing source file skips all work without any report, and the empty callback means
     * neither success nor failure reaches the caller.
     */
    public static void compressImage(String src, String out) {
        File file = new File(src);
        if(file.exists()){
            Tiny.c_2 options = new Tiny.c_2();
            options.h = out;
            long size = file.length();
            // Thresholds are inclusive: a 1,572,864-byte file is above 1MB but not above 2MB, so
            // it gets 40, and anything over 5MB gets 20.
            if (size <= SIZE_1MB) {
                options.e = 80;
            } else if (size <= SIZE_2MB) {
                options.e = 40;
            } else if (size <= SIZE_3MB) {
                options.e = 35;
            } else if (size <= SIZE_4MB) {
                options.e = 30;
            } else if (size <= SIZE_5MB) {
                options.e = 25;
            } else {
                options.e = 20;
            }
            Tiny
                    .getInstance()
                    .source(src)
                    .b()
                    .v(options)
                    .o(new g_2() {
                        @Override
                        public void e(boolean isSuccess, String outfile, Throwable t) {

                        }
                    });
        }
    }

}
