/*
 * Classifies files by name suffix into video, audio, image, document, Word, Excel and PDF/PPT
 * groups. It also tests whether a path lies in given folders or camera directories, and maps file
 * names to drawable icon resources. The uppercase extension lists are matched with endsWith after
 * the name is uppercased. The lowercase document lists are compared case-insensitively with the
 * text from the last dot to the end. Null and empty names return false, or the doc icon in the
 * icon lookups, before any matching.
 */
package app.util;

import app.contact.StoragePaths;

import com.ralretor.ui.activity.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FileTypeUtil {

    /**
     * Entries are uppercase with a leading dot and are matched by endsWith against the uppercased
     * name, so Song.m4a matches .M4A.
     */
    public static final String[] AUDIO_EXTENSIONS = new String[]{".MP3", ".WMA", ".MP3PRO", ".MOD", ".MD", ".RA", ".ASF", ".AAC", ".VQF", ".MID", ".OGG", ".M4A", ".AAC", ".AIFF", ".AU", ".CD", ".FLAC", ".APE"};
    /**
     * Matched anywhere inside an uppercased path by isCameraPath and isCameraMediaPath, so entries
     * must stay uppercase with slashes on both sides. The field is not final, so it can be
     * reassigned at run time.
     */
    public static String[] CAMERA_DIRECTORIES = new String[]{"/DCIM/100MEDIA/", "/DCIM/CAMERA/", "/DCIM/100ANDRO/"};
    public static final String[] ALL_FILES = new String[]{"*.*"};
    /**
     * Lowercase entries, compared with equalsIgnoreCase against the whole suffix from the last
     * dot. Report.PDF matches, but data.zip.bak is tested only as .bak and does not.
     */
    public static final String[] DOCUMENT_EXTENSIONS = new String[]{".doc", ".docx", ".wps", ".xls", ".xlsx", ".pdf", ".ppt", ".pptx", ".txt", ".torrent", ".xml", ".csv", ".vcf", ".rar", ".zip"};
    /**
     * The Excel, PDF/PPT and Word lists repeat entries of DOCUMENT_EXTENSIONS and are matched the
     * same way, by the exact suffix after the last dot.
     */
    public static final String[] EXCEL_EXTENSIONS = new String[]{".xls", ".xlsx"};
    public static final String[] PDF_PPT_EXTENSIONS = new String[]{".pdf", ".ppt", ".pptx"};
    public static final String[] WORD_EXTENSIONS = new String[]{".doc", ".docx", ".wps"};
    /**
     * Only PNG and JPEG suffixes; GIF is tested separately by isGif.
     */
    public static final String[] IMAGE_EXTENSIONS = new String[]{".PNG", ".JPG", ".JPEG"};
    /**
     * Includes multi-part suffixes such as .3GPP2; clip.3gpp2 uppercases to CLIP.3GPP2 and ends
     * with that entry.
     */
    public static final String[] VIDEO_EXTENSIONS = new String[]{".MP4", ".3GP", ".WMV", ".RMVB", ".MOV", ".M4V", ".AVI", ".3GPP", ".3GPP2", ".MKV", ".FLV", ".F4V", ".RM", ".RAM", ".MPG"};

    /**
     * Uppercases a local copy of the name and returns true as soon as it ends with one entry of
     * VIDEO_EXTENSIONS. A name without a dot cannot match, since every entry begins with one.
     */
    public static boolean isVideoName(String name) {
        if (name == null) {
            return false;
        } else if (name.length() == 0) {
            return false;
        } else {
            name = name.toUpperCase();
            String[] extensions = VIDEO_EXTENSIONS;
            int count = extensions.length;

            for(int index = 0; index < count; ++index) {
                if (name.endsWith(extensions[index])) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Same suffix test as isVideoName, against AUDIO_EXTENSIONS.
     */
    public static boolean isAudioName(String name) {
        if (name == null) {
            return false;
        } else if (name.length() == 0) {
            return false;
        } else {
            name = name.toUpperCase();
            String[] extensions = AUDIO_EXTENSIONS;
            int count = extensions.length;

            for(int index = 0; index < count; ++index) {
                if (name.endsWith(extensions[index])) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Same suffix test against IMAGE_EXTENSIONS, so photo.JPEG and photo.jpeg both match.
     */
    public static boolean isImageName(String name) {
        if (name == null) {
            return false;
        } else if (name.length() == 0) {
            return false;
        } else {
            name = name.toUpperCase();
            String[] extensions = IMAGE_EXTENSIONS;
            int count = extensions.length;

            for(int index = 0; index < count; ++index) {
                if (name.endsWith(extensions[index])) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Takes the text from the last '.' (character 46) to the end and looks for an exact,
     * case-insensitive match in DOCUMENT_EXTENSIONS; a name with no dot returns false. Example:
     * Plan.v2.DOCX yields .DOCX, which equals .docx.
     */
    public static boolean isDocument(String name) {
        if (name == null) {
            return false;
        } else if (name.length() == 0) {
            return false;
        } else {
            int dotIndex = name.lastIndexOf(46);
            if (dotIndex != -1) {
                name = name.substring(dotIndex);
                String[] extensions = DOCUMENT_EXTENSIONS;
                int count = extensions.length;

                for(int index = 0; index < count; ++index) {
                    if (name.equalsIgnoreCase(extensions[index])) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Same last-dot comparison, against PDF_PPT_EXTENSIONS only.
     */
    public static boolean isPdfOrPpt(String name) {
        if (name == null) {
            return false;
        } else if (name.length() == 0) {
            return false;
        } else {
            int dotIndex = name.lastIndexOf(46);
            if (dotIndex != -1) {
                name = name.substring(dotIndex);
                String[] extensions = PDF_PPT_EXTENSIONS;
                int count = extensions.length;

                for(int index = 0; index < count; ++index) {
                    if (name.equalsIgnoreCase(extensions[index])) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Same last-dot comparison against WORD_EXTENSIONS, so .doc, .docx and .wps match in any
     * letter case.
     */
    public static boolean isWord(String name) {
        if (name == null) {
            return false;
        } else if (name.length() == 0) {
            return false;
        } else {
            int dotIndex = name.lastIndexOf(46);
            if (dotIndex != -1) {
                name = name.substring(dotIndex);
                String[] extensions = WORD_EXTENSIONS;
                int count = extensions.length;

                for(int index = 0; index < count; ++index) {
                    if (name.equalsIgnoreCase(extensions[index])) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Same last-dot comparison, against EXCEL_EXTENSIONS.
     */
    public static boolean isExcel(String name) {
        if (name == null) {
            return false;
        } else if (name.length() == 0) {
            return false;
        } else {
            int dotIndex = name.lastIndexOf(46);
            if (dotIndex != -1) {
                name = name.substring(dotIndex);
                String[] extensions = EXCEL_EXTENSIONS;
                int count = extensions.length;

                for(int index = 0; index < count; ++index) {
                    if (name.equalsIgnoreCase(extensions[index])) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Like isAudioName, but it first returns false when the name holds no '.' at all. With a dot
     * present, it runs the same uppercase endsWith test.
     */
    public static boolean isAudioFile(String name) {
        if (name == null) {
            return false;
        } else if (name.length() == 0) {
            return false;
        } else if (name.lastIndexOf(46) != -1) {
            name = name.toUpperCase();
            String[] extensions = AUDIO_EXTENSIONS;

            for(int index = 0; index < extensions.length; ++index) {
                if (name.endsWith(extensions[index])) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Case-insensitive check that the name ends in .gif.
     */
    public static boolean isGif(String name) {
        if (name == null) {
            return false;
        } else if (name.length() == 0) {
            return false;
        } else {
            return name.toUpperCase().endsWith(".GIF");
        }
    }

    /**
     * Dot check, then the uppercase endsWith test against IMAGE_EXTENSIONS, as in isAudioFile.
     */
    public static boolean isImageFile(String name) {
        if (name == null) {
            return false;
        } else if (name.length() == 0) {
            return false;
        } else if (name.lastIndexOf(46) != -1) {
            name = name.toUpperCase();
            String[] extensions = IMAGE_EXTENSIONS;

            for(int index = 0; index < extensions.length; ++index) {
                if (name.endsWith(extensions[index])) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Dot check, then the uppercase endsWith test against VIDEO_EXTENSIONS, as in isAudioFile.
     */
    public static boolean isVideoFile(String name) {
        if (name == null) {
            return false;
        } else if (name.length() == 0) {
            return false;
        } else if (name.lastIndexOf(46) != -1) {
            name = name.toUpperCase();
            String[] extensions = VIDEO_EXTENSIONS;

            for(int index = 0; index < extensions.length; ++index) {
                if (name.endsWith(extensions[index])) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    // Compares the file's parent folder with the given folders; deeper folders match by prefix.
    public static boolean isInFolders(String path, ArrayList<String> folders) {
        if (path != null && folders != null && folders.size() > 0) {
            // A null path, a null list or an empty list returns false. Otherwise the file name
            // after the last separator is cut off, so /sdcard/DCIM/Camera/a.jpg becomes
            // /sdcard/DCIM/Camera/. A path with no separator is compared whole.
            String folderPath = path;
            if (path.contains(File.separator)) {
                path = path.substring(0, path.lastIndexOf(File.separator));
                folderPath = path;
                // The substring stops before the last separator, so it ends with one only when the
                // path held a doubled separator; otherwise a separator is appended.
                if (!path.endsWith(File.separator)) {
                    folderPath = path + File.separator;
                }
            }

            // Both sides are uppercased, so matching ignores letter case. Folder entries need a
            // trailing separator for the exact-match branch to succeed.
            path = folderPath.toUpperCase();
            Iterator<String> iterator = folders.iterator();

            while(iterator.hasNext()) {
                String folder = iterator.next();
                int segmentCount = StoragePaths.countPathSegments(folder);
                folder = folder.toUpperCase();
                // When the segment count for a folder is 3 or more, any parent folder starting
                // with it matches, subfolders included. At 2 or less, only the exact parent folder
                // matches.
                if (segmentCount > 2) {
                    if (path.startsWith(folder)) {
                        return true;
                    }
                } else if (path.equals(folder)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Uppercases the path and returns true when any CAMERA_DIRECTORIES entry appears anywhere in
     * it, e.g. /storage/0/DCIM/Camera/IMG_1.jpg contains /DCIM/CAMERA/. A null path throws
     * NullPointerException.
     */
    public static boolean isCameraPath(String path) {
        path = path.toUpperCase();
        String[] directories = CAMERA_DIRECTORIES;
        int count = directories.length;

        for(int index = 0; index < count; ++index) {
            if (path.contains(directories[index])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same containment test as isCameraPath, with the same non-null precondition.
     */
    public static boolean isCameraMediaPath(String path) {
        path = path.toUpperCase();
        String[] directories = CAMERA_DIRECTORIES;
        int count = directories.length;

        for(int index = 0; index < count; ++index) {
            if (path.contains(directories[index])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lowercases the name and walks a fixed chain of suffix checks, where the first match wins.
     * Pairs such as .doc/.docx or .xls/.xlsx cannot collide, because a.docx does not end with
     * .doc. Names outside the chain fall back to the video, image and audio lists. For example,
     * movie.mkv gives ic_file_video, track.flac gives ic_file_audio, and anything else gives
     * cloud_download.
     */
    public static int getFileIconResource(String name) {
        if (name == null) {
            return R.drawable.file_doc;
        } else if (name.length() == 0) {
            return R.drawable.file_doc;
        } else {
            name = name.toLowerCase();
            if (name.endsWith(".3gp")) {
                return R.drawable.file_3gp;
            } else if (name.endsWith(".apk")) {
                return R.drawable.file_apk;
            } else if (name.endsWith(".avi")) {
                return R.drawable.file_avi;
            } else if (name.endsWith(".bmp")) {
                return R.drawable.file_bmp;
            } else if (name.endsWith(".cad")) {
                return R.drawable.file_cad;
            } else if (name.endsWith(".csv")) {
                return R.drawable.file_csv;
            } else if (name.endsWith(".cue")) {
                return R.drawable.file_cue;
            } else if (name.endsWith(".doc")) {
                return R.drawable.file_doc;
            } else if (name.endsWith(".docx")) {
                return R.drawable.file_docx;
            } else if (name.endsWith(".gif")) {
                return R.drawable.file_gif;
            } else if (name.endsWith(".gzip")) {
                return R.drawable.file_gzip;
            } else if (name.endsWith(".mov")) {
                return R.drawable.file_mov;
            } else if (name.endsWith(".txt")) {
                return R.drawable.file_txt;
            } else if (name.endsWith(".rar")) {
                return R.drawable.file_rar;
            } else if (name.endsWith(".obd")) {
                return R.drawable.file_odb;
            } else if (name.endsWith(".tga")) {
                return R.drawable.file_tga;
            } else if (name.endsWith(".wmv")) {
                return R.drawable.file_wmv;
            } else if (name.endsWith(".pptx")) {
                return R.drawable.file_pptx;
            } else if (name.endsWith(".png")) {
                return R.drawable.file_png;
            } else if (name.endsWith(".torrent")) {
                return R.drawable.file_torrent;
            } else if (name.endsWith(".xml")) {
                return R.drawable.file_xml;
            } else if (name.endsWith(".xls")) {
                return R.drawable.file_xls;
            } else if (name.endsWith(".mp4")) {
                return R.drawable.file_mp4;
            } else if (name.endsWith(".jpg")) {
                return R.drawable.file_jpg;
            } else if (name.endsWith(".jpeg")) {
                return R.drawable.file_jpg;
            } else if (name.endsWith(".mp3")) {
                return R.drawable.file_mp3;
            } else if (name.endsWith(".psd")) {
                return R.drawable.file_psd;
            } else if (name.endsWith(".mpg")) {
                return R.drawable.file_mpg;
            } else if (name.endsWith(".pdf")) {
                return R.drawable.file_pdf;
            } else if (name.endsWith(".ppt")) {
                return R.drawable.file_ppt;
            } else if (name.endsWith(".ps")) {
                return R.drawable.file_ps;
            } else if (name.endsWith(".vcf")) {
                return R.drawable.file_vcf;
            } else if (name.endsWith(".wps")) {
                return R.drawable.file_wps;
            } else if (name.endsWith(".wma")) {
                return R.drawable.file_wma;
            } else if (name.endsWith(".zip")) {
                return R.drawable.file_zip;
            } else if (name.endsWith(".wav")) {
                return R.drawable.file_wav;
            } else if (name.endsWith(".xlsx")) {
                return R.drawable.file_xlsx;
            } else if (isVideoName(name)) {
                return R.drawable.ic_file_video;
            } else if (isImageName(name)) {
                return R.drawable.ic_file_pic;
            } else {
                return isAudioName(name) ? R.drawable.ic_file_audio : R.drawable.cloud_download;
            }
        }
    }

    /**
     * Same suffix chain as getFileIconResource, without the list-based fallbacks: any unlisted
     * suffix, such as .mkv or .flac, returns file_other.
     */
    public static int getDefaultFileIconResource(String name) {
        if (name == null) {
            return R.drawable.file_doc;
        } else if (name.length() == 0) {
            return R.drawable.file_doc;
        } else {
            name = name.toLowerCase();
            if (name.endsWith(".3gp")) {
                return R.drawable.file_3gp;
            } else if (name.endsWith(".apk")) {
                return R.drawable.file_apk;
            } else if (name.endsWith(".avi")) {
                return R.drawable.file_avi;
            } else if (name.endsWith(".bmp")) {
                return R.drawable.file_bmp;
            } else if (name.endsWith(".cad")) {
                return R.drawable.file_cad;
            } else if (name.endsWith(".csv")) {
                return R.drawable.file_csv;
            } else if (name.endsWith(".cue")) {
                return R.drawable.file_cue;
            } else if (name.endsWith(".doc")) {
                return R.drawable.file_doc;
            } else if (name.endsWith(".docx")) {
                return R.drawable.file_docx;
            } else if (name.endsWith(".gif")) {
                return R.drawable.file_gif;
            } else if (name.endsWith(".gzip")) {
                return R.drawable.file_gzip;
            } else if (name.endsWith(".mov")) {
                return R.drawable.file_mov;
            } else if (name.endsWith(".txt")) {
                return R.drawable.file_txt;
            } else if (name.endsWith(".rar")) {
                return R.drawable.file_rar;
            } else if (name.endsWith(".obd")) {
                return R.drawable.file_odb;
            } else if (name.endsWith(".tga")) {
                return R.drawable.file_tga;
            } else if (name.endsWith(".wmv")) {
                return R.drawable.file_wmv;
            } else if (name.endsWith(".pptx")) {
                return R.drawable.file_pptx;
            } else if (name.endsWith(".png")) {
                return R.drawable.file_png;
            } else if (name.endsWith(".torrent")) {
                return R.drawable.file_torrent;
            } else if (name.endsWith(".xml")) {
                return R.drawable.file_xml;
            } else if (name.endsWith(".xls")) {
                return R.drawable.file_xls;
            } else if (name.endsWith(".mp4")) {
                return R.drawable.file_mp4;
            } else if (name.endsWith(".jpg")) {
                return R.drawable.file_jpg;
            } else if (name.endsWith(".jpeg")) {
                return R.drawable.file_jpg;
            } else if (name.endsWith(".mp3")) {
                return R.drawable.file_mp3;
            } else if (name.endsWith(".psd")) {
                return R.drawable.file_psd;
            } else if (name.endsWith(".mpg")) {
                return R.drawable.file_mpg;
            } else if (name.endsWith(".pdf")) {
                return R.drawable.file_pdf;
            } else if (name.endsWith(".ppt")) {
                return R.drawable.file_ppt;
            } else if (name.endsWith(".ps")) {
                return R.drawable.file_ps;
            } else if (name.endsWith(".vcf")) {
                return R.drawable.file_vcf;
            } else if (name.endsWith(".wps")) {
                return R.drawable.file_wps;
            } else if (name.endsWith(".wma")) {
                return R.drawable.file_wma;
            } else if (name.endsWith(".zip")) {
                return R.drawable.file_zip;
            } else if (name.endsWith(".wav")) {
                return R.drawable.file_wav;
            } else {
                return name.endsWith(".xlsx") ? R.drawable.file_xlsx : R.drawable.file_other;
            }
        }
    }
}
