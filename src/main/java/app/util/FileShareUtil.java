/*
 * Shares one file through the system chooser. It uses a FileProvider content URI from Android 7.0
 * on and a file URI before that, with the MIME type read from the file's metadata.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.ralretor.ui.activity.R;

import java.io.File;

import toast.ToastUtil;

public class FileShareUtil {

    public static String getMimeType(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String mimeType = "*/*";

        if (path != null) {

            try {
                retriever.setDataSource(path);
                mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (RuntimeException ex) {

            }
        }

        return mimeType;
    }

    public static void shareFile(Context context, File file) {

        if (file == null || file.exists() == false) {

            ToastUtil.show(context, R.string.file_not_exist);
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.ralretor.view.activity.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        String mimeType = getMimeType(file.getAbsolutePath());
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType(mimeType);

        // NEW_TASK allows starting from a non-Activity context; the read grant lets the receiving
        // app open the content URI.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(shareIntent, "分享文件");
        context.startActivity(chooser);
    }
}
