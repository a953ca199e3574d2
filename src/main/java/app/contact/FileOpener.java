/*
 * Opens a local file in another app by sending a view intent whose MIME type is picked from the
 * file name. Callers get the shared instance through withContext, which stores the Context that
 * each open method later uses to build the URI and start the activity, so it must be called first.
 * openFile routes a path by media checks and then by lowercase extension to one per-type method.
 * The per-type methods build the same intent and differ only in MIME type. A failure while
 * building or launching is caught and reported through ToastUtil instead of reaching the caller.
 */
package app.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import app.util.FileTypeUtil;
import toast.ToastUtil;

public class FileOpener {

    /**
     * Single shared instance; its context field is overwritten by every withContext call, so
     * callers see whichever Context was set last.
     */
    public static FileOpener instance = new FileOpener();
    /**
     * Must be non-null before any open method runs, because it is used both for the FileProvider
     * lookup and for startActivity.
     */
    public Context context;

    public static FileOpener withContext(Context context) {
        instance.context = context;
        return instance;
    }

    public void openFile(String filePath) {
        // Lowercased once so the extension tests are case-insensitive; for example "Report.PDF"
        // matches ".pdf" and goes to openPdfFile. A null path throws here, before any per-type
        // null check is reached.
        String lower = filePath.toLowerCase();

        // The media checks run before any extension test, so a name they accept goes to a player
        // even if its extension also appears further down.
        if (FileTypeUtil.isVideoName(filePath)) {
            openMedia(filePath, "video/*");
        } else if (FileTypeUtil.isAudioName(filePath)) {
            openMedia(filePath, "audio/*");
        } else if (!lower.endsWith(".xls") && !lower.endsWith(".xlsx")) {
            // .vcf names open through openLogFile, which sends them as text/plain.
            if (lower.endsWith(".vcf")) {
                openLogFile(filePath);
            } else if (lower.endsWith(".csv")) {
                // CSV is sent as text/plain as well.
                openTextFile(filePath);
            } else if (lower.endsWith(".doc")) {
                // .doc, .docx and .wps all end in the same application/msword handler.
                openWordFile(filePath);
            } else if (lower.endsWith(".docx")) {
                openWordFile(filePath);
            } else if (lower.endsWith(".wps")) {
                openWordFile(filePath);
            } else if (lower.endsWith(".txt")) {
                openPlainText(filePath);
            } else if (lower.endsWith(".pdf")) {
                openPdfFile(filePath);
            } else if (lower.endsWith(".ppt")) {
                openPresentation(filePath);
            } else if (lower.endsWith(".pptx")) {
                openPresentation(filePath);
            } else if (lower.endsWith(".torrent")) {
                openTorrentFile(filePath);
            } else {
                // Any unmatched extension, or a name without one, falls back to text/plain.
                openPlainText(filePath);
            }
        } else {
            openSpreadsheet(filePath);
        }
    }

    /** Videos and audio go to a player: a view intent for the file's media type. */
    public void openMedia(String stringPath, String type) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(stringPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // setFlags replaces all flags, so this branch carries only the read grant and the
                // older branch carries only FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // provider's configured paths; the catch below handles that.
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.ralretor.view.activity.fileprovider", file), type);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file), type);
            }
            // Throws ActivityNotFoundException when no installed app handles the type; the catch
            // turns that into a toast.
            context.startActivity(intent);
        } catch (Exception e) {
            // Every failure ends here instead of reaching the caller, including a null path passed
            // straight to this method, since new File(null) throws inside the try.
            ToastUtil.show(context, "");
        }
    }

    /**
     * Opens with application/pdf; openFile calls it for .pdf names. URI and flag handling are the
     * same as in openMedia.
     */
    public void openPdfFile(String stringPath) {
        // A null path returns quietly, without a toast.
        if(null == stringPath){
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(stringPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.ralretor.view.activity.fileprovider", file), "application/pdf");
            } else {
                Uri uri = Uri.fromFile(file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "application/pdf");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.show(context, "");
        }
    }


    /**
     * Sends text/plain; openFile uses it for .csv names.
     */
    public void openTextFile(String stringPath) {
        if (null == stringPath) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(stringPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.ralretor.view.activity.fileprovider", file), "text/plain");
            } else {
                Uri uri = Uri.fromFile(file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "text/plain");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.show(context, "");
        }
    }

    /**
     * Also text/plain; openFile uses it for .txt names and as the fallback for unknown extensions.
     */
    public void openPlainText(String stringPath) {
        if (null == stringPath) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(stringPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.ralretor.view.activity.fileprovider", file), "text/plain");
            } else {
                Uri uri = Uri.fromFile(file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "text/plain");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.show(context, "");
        }
    }

    /**
     * Apart from its caller this matches openPlainText: openFile sends .vcf names here, and they
     * go out as text/plain.
     */
    public void openLogFile(String stringPath) {
        if(null == stringPath){
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(stringPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.ralretor.view.activity.fileprovider", file), "text/plain");
            } else {
                Uri uri = Uri.fromFile(file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "text/plain");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.show(context, "");
        }
    }

    /**
     * Uses application/msword for .doc, .docx and .wps alike, so the receiving app has to
     * recognise the actual format from the content.
     */
    public void openWordFile(String stringPath) {
        if(null == stringPath){
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(stringPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.ralretor.view.activity.fileprovider", file), "application/msword");
            } else {
                Uri uri = Uri.fromFile(file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "application/msword");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.show(context, "");
        }
    }

    /**
     * Uses application/vnd.ms-excel for both .xls and .xlsx.
     */
    public void openSpreadsheet(String stringPath) {
        if(null == stringPath){
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(stringPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.ralretor.view.activity.fileprovider", file), "application/vnd.ms-excel");
            } else {
                Uri uri = Uri.fromFile(file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "application/vnd.ms-excel");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.show(context, "");
        }
    }
    
    /**
     * Uses application/vnd.ms-powerpoint for both .ppt and .pptx.
     */
    public void openPresentation(String stringPath) {
        if(null == stringPath){
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(stringPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.ralretor.view.activity.fileprovider", file),  "application/vnd.ms-powerpoint");
            } else {
                Uri uri = Uri.fromFile(file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri,  "application/vnd.ms-powerpoint");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.show(context, "");
        }
    }

    /**
     * Uses application/x-bittorrent; when no app claims that type, the launch fails into the
     * toast.
     */
    public void openTorrentFile(String stringPath) {
        if(null == stringPath){
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(stringPath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.ralretor.view.activity.fileprovider", file), "application/x-bittorrent");
            } else {
                Uri uri = Uri.fromFile(file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "application/x-bittorrent");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.show(context, "");
        }
    }
}
