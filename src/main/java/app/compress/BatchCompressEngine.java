/*
 * Compresses an array of images as one batch, either on CompressExecutor with a callback or on the
 * calling thread into a BitmapBatchResult. Both paths prepare the same way: a null b ends the call
 * with a "the source is null!" error, a null options is replaced by a new Tiny.b, and the
 * inherited a is matched against four SourceType array constants. That match picks the task class
 * that receives options and the cast array. Calling withOptions first installs normalized options;
 * otherwise the default is created once and kept.
 */
package app.compress;

import android.graphics.Bitmap;
import android.net.Uri;

import com.zxy.tiny.Tiny;
import com.zxy.tiny.common.BitmapBatchResult;
import com.zxy.tiny.core.CompressEngine;

import java.io.File;
import java.util.Arrays;

/**
 * Compress Engine for Bitmap Batch.
 */
public class BatchCompressEngine extends CompressEngine {

    /**
     * Stays null until withOptions or the first compress call, after which every later call reuses
     * this same object.
     */
    public Tiny.b options;

    public void compressAsync(final vb.a callback) {

        dispatchAsync(callback);
    }

    private void dispatchAsync(final vb.c_2 callback) {
        // A null source is reported to the callback with no task queued; only a vb.a, which is
        // what compressAsync passes, gets that report.
        if (b == null) {
            if (callback instanceof vb.a) {
                ((vb.a) callback).a(false, null, new RuntimeException("the source is null!"));
            }
            return;
        }

        if (options == null) {
            options = new Tiny.b();
        }

        // If a matches none of the four array types, nothing is queued and the callback is never
        // called.
        if (this.a == SourceType.FILE_ARRAY) {
            File[] files = (File[]) b;
            CompressExecutor.get().execute(new CompressTask<>(new ub.e_2.d_2(this.options, files), new vb.e_2(callback)));
        } else if (this.a == SourceType.BITMAP_ARRAY) {
            final Bitmap[] bitmaps = (Bitmap[]) b;
            CompressExecutor.get().execute(new CompressTask<>(new ub.e_2.a(this.options, bitmaps), new vb.e_2(callback)));
        } else if (this.a == SourceType.URI_ARRAY) {
            final Uri[] uris = (Uri[]) b;
            CompressExecutor.get().execute(new CompressTask<>(new ub.e_2.i_2(this.options, uris), new vb.e_2(callback)));
        } else if (this.a == SourceType.RES_ID_ARRAY) {
            final int[] resIds = (int[]) b;
            CompressExecutor.get().execute(new CompressTask<>(new ub.e_2.g_2(this.options, resIds), new vb.e_2(callback)));
        }
    }

    public BitmapBatchResult compressBatchSync() {

        return compressBatchImpl();
    }

    private BitmapBatchResult compressBatchImpl() {

        final BitmapBatchResult result = new BitmapBatchResult();

        if (b == null) {
            result.success = false;
            result.throwable = new RuntimeException("the source is null!");
            return result;
        }

        if (options == null) {
            options = new Tiny.b();
        }

        // Each cast runs before its try, so a source of the wrong array type throws
        // ClassCastException out of this method instead of landing in result.
        if (this.a == SourceType.FILE_ARRAY) {
            File[] files = (File[]) b;

            try {
                Bitmap[] bitmaps = new ub.e_2.d_2(this.options, files).call();

                // A null or zero-length output counts as failure; otherwise Arrays.asList wraps
                // the returned array as a fixed-size list backed by it.
                if (bitmaps != null && bitmaps.length != 0) {
                    result.bitmaps = Arrays.asList(bitmaps);
                    result.success = true;
                } else {
                    result.bitmaps = null;
                    result.success = false;
                    result.throwable = new RuntimeException("the compress result is null!");
                }

            } catch (Exception e) {
                result.success = false;
                result.throwable = e;
            }

        } else if (this.a == SourceType.BITMAP_ARRAY) {

            // The three remaining branches repeat the file branch and differ only in the cast and
            // the task class, so a change to the success rule belongs in all four.
            final Bitmap[] bitmapsSource = (Bitmap[]) b;

            try {
                Bitmap[] bitmaps = new ub.e_2.a(this.options, bitmapsSource).call();

                if (bitmaps != null && bitmaps.length != 0) {
                    result.bitmaps = Arrays.asList(bitmaps);
                    result.success = true;
                } else {
                    result.bitmaps = null;
                    result.success = false;
                    result.throwable = new RuntimeException("the compress result is null!");
                }

            } catch (Exception e) {
                result.success = false;
                result.throwable = e;
            }

        } else if (this.a == SourceType.URI_ARRAY) {

            final Uri[] uris = (Uri[]) b;

            try {
                Bitmap[] bitmaps = new ub.e_2.i_2(this.options, uris).call();

                if (bitmaps != null && bitmaps.length != 0) {
                    result.bitmaps = Arrays.asList(bitmaps);
                    result.success = true;
                } else {
                    result.bitmaps = null;
                    result.success = false;
                    result.throwable = new RuntimeException("the compress result is null!");
                }

            } catch (Exception e) {
                result.success = false;
                result.throwable = e;
            }

        } else if (this.a == SourceType.RES_ID_ARRAY) {

            final int[] resIds = (int[]) b;

            try {
                Bitmap[] bitmaps = new ub.e_2.g_2(this.options, resIds).call();

                if (bitmaps != null && bitmaps.length != 0) {
                    result.bitmaps = Arrays.asList(bitmaps);
                    result.success = true;
                } else {
                    result.bitmaps = null;
                    result.success = false;
                    result.throwable = new RuntimeException("the compress result is null!");
                }

            } catch (Exception e) {
                result.success = false;
                result.throwable = e;
            }
        }

        // When a matches no branch, the result leaves this method with none of its fields set
        // here.
        return result;
    }

    /**
     * Normalizes the passed object's a through CompressOptionsUtil in place and keeps that same
     * object, so the caller's later edits to it reach this engine; a null argument throws
     * NullPointerException before anything is stored.
     */
    public BatchCompressEngine withOptions(Tiny.b options) {
        options.a = CompressOptionsUtil.normalize(options.a);
        this.options = options;
        return this;
    }
}
