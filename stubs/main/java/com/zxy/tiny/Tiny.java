/* Stand-in for the image compression library com.zxy.tiny (not served by a registry): compresses a
 * picture file into a JPEG of the given quality on a worker thread and reports on the main thread.
 * Members under the names the app calls only (b = as a file, v = with options, o = compress). */
package com.zxy.tiny;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vb.g_2;

public class Tiny {
    private static final Tiny INSTANCE = new Tiny();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public static Tiny getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
    }

    public Source source(File file) {
        return new Source(file);
    }

    public Source source(String path) {
        return new Source(new File(path));
    }

    /** Options of a file compression: h the output file, e the JPEG quality (0-100). */
    public static class c_2 {
        public String h;
        public int e = 76;
    }

    public static class Source {
        final File file;

        Source(File file) {
            this.file = file;
        }

        public FileCompressor b() {
            return new FileCompressor(file);
        }
    }

    public static class FileCompressor {
        final File file;
        c_2 options = new c_2();

        FileCompressor(File file) {
            this.file = file;
        }

        public FileCompressor v(c_2 options) {
            this.options = options;
            return this;
        }

        public void o(final g_2 callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            WORKER.execute(new Runnable() {
                @Override
                public void run() {
                    boolean ok = false;
                    Throwable error = null;
                    String out = options.h != null ? options.h
                            : new File(file.getParentFile(), "tiny_" + file.getName()).getPath();
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        if (bitmap == null) {
                            throw new IllegalArgumentException("not a picture: " + file);
                        }
                        File target = new File(out);
                        if (target.getParentFile() != null) {
                            target.getParentFile().mkdirs();
                        }
                        try (OutputStream os = new FileOutputStream(target)) {
                            ok = bitmap.compress(Bitmap.CompressFormat.JPEG, options.e, os);
                        }
                    } catch (Exception e) {
                        error = e;
                    }
                    final boolean success = ok;
                    final String outfile = ok ? out : null;
                    final Throwable t = error;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.e(success, outfile, t);
                        }
                    });
                }
            });
        }
    }
}
