/*
 * Builds JPEG thumbnails for every clip in a list of ClipGroups. Each clip's url is loaded as a
 * Bitmap through Glide, saved as a temporary JPEG in thumbDir, and then compressed through Tiny
 * into a file whose name carries the clip title and duration. parseDuration reads the duration
 * back from such a name, and findThumbnail looks a thumbnail up by title. generateThumbnails
 * returns before the files exist, because Glide delivers each bitmap to its target later.
 */
package app.thumbnail;

import android.graphics.Bitmap;
import android.os.Environment;

import com.ralretor.CustomApp;
import com.zxy.tiny.Tiny;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.model10.ClipGroup;
import app.model10.ClipInfo;
import app.util.FileUtil;
import app.util.IconEncoder;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import vb.g_2;

/**
 * 缩略图生成器
 *
 */

public class ThumbnailGenerator {

    public ArrayList<ClipGroup> clipGroups;

    /**
     * Thumbnails are written here, while the constructors create baseDir and save() deletes it;
     * baseDir is built from FileUtil's root path instead, so the two need not be the same
     * directory.
     */
    public String thumbDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/txbf/tmp/video/thumb/";

    public String baseDir;

    public FileUtil storage;

    public ThumbnailGenerator() {
        storage = new FileUtil();
        this.baseDir = storage.getRootPath() + "/txbf/tmp/video/thumb/";
        storage.makeDir(baseDir);
    }

    public ThumbnailGenerator(ArrayList<ClipGroup> clipGroups) {
        this.clipGroups = clipGroups;
        storage = new FileUtil();
        this.baseDir = storage.getRootPath() + "/txbf/tmp/video/thumb/";
        storage.makeDir(baseDir);
    }

    /**
     * Only deletes baseDir through FileUtil; it writes nothing.
     */
    public void save() {
        storage.deleteDir(baseDir);
    }

    /**
     * Requires clipGroups to be set, because the no-arg constructor leaves it null and the loop
     * would then throw NullPointerException.
     */
    public void generateThumbnails() {
        extractAllFrames();
    }

    private void extractFrame(String src, final String imgName, final long video_duration) {
        Glide.with(CustomApp.getInstance())
                .asBitmap()
                .load(src)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                        if (resource != null) {
                            // For title clip1 and duration 5300 the temporary file is clip1.jpg,
                            // and the final thumbnail becomes
                            // txbf_thumb_clip1_v_duration_5300.jpg.
                            File saveTo = new File(thumbDir + imgName + ".jpg");
                            try {
                                IconEncoder.saveBitmap(resource, saveTo);
                                String newNname = imgName + "_v_duration_" + video_duration + ".jpg";
                                compressThumbnail(newNname, saveTo);
                            } catch (IOException e) {
                                // A failed save is only logged, so that clip gets no thumbnail and
                                // no compression.
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    private void extractAllFrames() {
        for (ClipGroup clip : clipGroups) {
            ArrayList<ClipInfo> children = clip.getClips();
            if (children != null) {
                for (ClipInfo result : children) {
                    extractFrame(result.getUrl(), result.getTitle(), result.getDurationMs());
                }
            }
        }
    }

    private void compressThumbnail(String imgName, final File file) {
        final String saveTo = thumbDir + "txbf_thumb_" + imgName;
        // A thumbnail that already exists under this name is kept as it is, not regenerated.
        if (new File(saveTo).exists()) {
            return;
        }
        Tiny.c_2 options = new Tiny.c_2();
        options.h = saveTo;
        options.e = 18;
        Tiny.getInstance().source(file).b().v(options).o(new g_2() {
            @Override
            public void e(boolean isSuccess, String outfile, Throwable t) {
                // The temporary source JPEG is removed in the callback whether the compression
                // succeeded or not.
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            }
        });
    }

    public long parseDuration(String imgName) {
        if (imgName == null) {
            return 0L;
        }
        if (!imgName.contains("_v_duration_")) {
            return 0L;
        }
        // The marker is 12 characters long, so the digits start right after it and end before the
        // last ".jpg"; a name without ".jpg" makes substring throw, and non-digit text makes
        // parseLong throw.
        String duration_str = imgName.substring(imgName.lastIndexOf("_v_duration_") + 12, imgName.lastIndexOf(".jpg"));
        if (duration_str.length() == 0) {
            return 0L;
        }
        return Long.parseLong(duration_str);
    }

    public File findThumbnail(String img) {
        File dir = new File(thumbDir);
        if (!dir.exists()) {
            return null;
        }
        File[] images = dir.listFiles();
        // listFiles returns null when the path is not a readable directory, so that case and the
        // empty case both mean there is no match.
        if (images == null) {
            return null;
        }
        if (images.length == 0) {
            return null;
        }
        // Matches on the "txbf_thumb_" prefix plus img, followed by the duration marker or ".jpg".
        // listFiles has no fixed order, so when several names match, any one of them may come back.
        String prefix = "txbf_thumb_" + img;
        for (File image : images) {
            String name = image.getName();
            if (name.startsWith(prefix)) {
                String rest = name.substring(prefix.length());
                if (rest.startsWith("_v_duration_") || rest.equals(".jpg")) {
                    return image;
                }
            }
        }
        return null;
    }
}
