/*
 * Compresses a single image into a Bitmap, either asynchronously through CompressExecutor and a
 * callback or synchronously into a BitmapResult. Both paths first reject a null b and default
 * options to a new Tiny.b when it is unset. They then match the inherited a against six
 * single-value SourceType constants (file, bitmap, URI, bytes, stream, resource id) and hand
 * options plus the cast value to the matching task class. withOptions may run beforehand to
 * install normalized options.
 */
package app.compress;

import android.graphics.Bitmap;
import android.net.Uri;

import com.zxy.tiny.Tiny;
import com.zxy.tiny.common.BitmapResult;
import com.zxy.tiny.core.CompressEngine;

import java.io.File;
import java.io.InputStream;

/**
 * Compress Engine for Bitmap.
 */

public class SingleCompressEngine extends CompressEngine {

    /**
     * Null until withOptions or the first compress call; a default created at that point then
     * persists on the engine and is reused.
     */
    public Tiny.b options;

    public void compressAsync(final vb.b callback) {
        dispatchAsync(callback);
    }

    /**
     * Only compressAsync calls this, always with a vb.b, so the instanceof branch is what reports
     * a null source; for a source type not listed below, nothing runs and the callback is never
     * called.
     */
    private void dispatchAsync(final vb.c_2 outfileCallback) {
        if (b == null) {
            if (outfileCallback instanceof vb.b) {
                ((vb.b) outfileCallback).f(false, null, new RuntimeException("the source is null!"));
            }
            return;
        }

        if (options == null) {
            options = new Tiny.b();
        }

        if (this.a == SourceType.FILE) {
            final File file = (File) b;
            CompressExecutor.get().execute(new CompressTask<>(new ub.e_2.e_3(this.options, file), new vb.e_2(outfileCallback)));
        } else if (this.a == SourceType.BITMAP) {
            final Bitmap bitmap = (Bitmap) b;
            CompressExecutor.get().execute(new CompressTask<>(new ub.e_2.b(this.options, bitmap), new vb.e_2(outfileCallback)));
        } else if (this.a == SourceType.URI) {
            final Uri uri = (Uri) b;
            CompressExecutor.get().execute(new CompressTask<>(new ub.e_2.j_2(this.options, uri), new vb.e_2(outfileCallback)));
        } else if (this.a == SourceType.BYTE_ARRAY) {
            final byte[] bytes = (byte[]) b;
            CompressExecutor.get().execute(new CompressTask<>(new ub.e_2.c_2(this.options, bytes), new vb.e_2(outfileCallback)));
        } else if (this.a == SourceType.INPUT_STREAM) {
            final InputStream stream = (InputStream) b;
            CompressExecutor.get().execute(new CompressTask<>(new ub.e_2.f_2(this.options, stream), new vb.e_2(outfileCallback)));
        } else if (this.a == SourceType.RES_ID) {
            // The source must be a boxed Integer here; the cast and unboxing turn any other type
            // into a ClassCastException, and this happens before the task is queued.
            final int resId = (Integer) b;
            CompressExecutor.get().execute(new CompressTask<>(new ub.e_2.h_2(this.options, resId), new vb.e_2(outfileCallback)));
        }
    }

    public BitmapResult compressSync() {
        return compressImpl();
    }

    /**
     * Errors thrown by a task's call() end up in result.throwable, but each cast sits outside its
     * try, so a source that does not match its declared type throws out of this method.
     */
    private BitmapResult compressImpl() {

        BitmapResult result = new BitmapResult();
        if (b == null) {
            result.success = false;
            result.throwable = new RuntimeException("the source is null!");
            return result;
        }

        if (options == null) {
            options = new Tiny.b();
        }

        if (this.a == SourceType.FILE) {
            final File file = (File) b;

            try {
                // Success is set as soon as call() returns without throwing, even if the returned
                // bitmap is null; the batch engine instead treats an empty result as failure.
                result.bitmap = new ub.e_2.e_3(this.options, file).call();
                result.success = true;
            } catch (Exception e) {
                result.success = false;
                result.throwable = e;
            }
        } else if (this.a == SourceType.BITMAP) {
            final Bitmap bitmap = (Bitmap) b;

            try {
                result.bitmap = new ub.e_2.b(this.options, bitmap).call();
                result.success = true;
            } catch (Exception e) {
                result.success = false;
                result.throwable = e;
            }

        } else if (this.a == SourceType.URI) {
            final Uri uri = (Uri) b;
            try {
                result.bitmap = new ub.e_2.j_2(this.options, uri).call();
                result.success = true;
            } catch (Exception e) {
                result.success = false;
                result.throwable = e;
            }
        } else if (this.a == SourceType.BYTE_ARRAY) {
            final byte[] bytes = (byte[]) b;
            try {
                result.bitmap = new ub.e_2.c_2(this.options, bytes).call();
                result.success = true;
            } catch (Exception e) {
                result.success = false;
                result.throwable = e;
            }
        } else if (this.a == SourceType.INPUT_STREAM) {
            final InputStream stream = (InputStream) b;
            try {
                result.bitmap = new ub.e_2.f_2(this.options, stream).call();
                result.success = true;
            } catch (Exception e) {
                result.success = false;
                result.throwable = e;
            }
        } else if (this.a == SourceType.RES_ID) {
            final int resId = (Integer) b;
            try {
                result.bitmap = new ub.e_2.h_2(this.options, resId).call();
                result.success = true;
            } catch (Exception e) {
                result.success = false;
                result.throwable = e;
            }
        }

        // Reached with no fields set here when a matches none of the six types.
        return result;
    }


    /**
     * Normalizes options.a through CompressOptionsUtil and stores the caller's own object, so
     * later edits to it affect this engine; returns this for chaining.
     */
    public SingleCompressEngine withOptions(Tiny.b options) {
        options.a = CompressOptionsUtil.normalize(options.a);
        this.options = options;
        return this;
    }

}
