package api;

/**
 * Addresses of the backup server's calls. Every call goes to {@link #baseUrl}: the account and
 * backup calls under their context paths and NNNNN.do codes (written where they are made), and
 * the file-server calls below as baseUrl + "/FileServer/" + name + ".do".
 */
public class ApiUrls {
    /**
     * The server's base address (scheme, host and port, no trailing slash). The launcher and the
     * tests point it at the stand-in server on this machine.
     */
    public static String baseUrl = "http://203.0.113.10:8080";

    static String fileServer(String name) {
        return baseUrl + "/FileServer/" + name + ".do";
    }

    /** Used space per file type and the capacity. */
    public static String getQuotaUrl() {
        return fileServer("quota");
    }

    /** Cloud pictures, a page at a time. */
    public static String getPicListUrl() {
        return fileServer("picList");
    }

    /** The uploaded pictures, read by the local picture list to mark them. */
    public static String getPicSyncUrl() {
        return fileServer("picList");
    }

    public static String getPicDeleteUrl() {
        return fileServer("picDelete");
    }

    public static String getDeleteUrl() {
        return fileServer("picDelete");
    }

    public static String getPicUploadUrl() {
        return fileServer("picUpload");
    }

    public static String getVideoListUrl() {
        return fileServer("videoList");
    }

    public static String getDeleteVideoUrl() {
        return fileServer("videoDelete");
    }

    public static String getVideoUploadUrl() {
        return fileServer("videoUpload");
    }

    public static String getAudioListUrl() {
        return fileServer("audioList");
    }

    public static String getDeleteAudioUrl() {
        return fileServer("audioDelete");
    }

    /** Audio upload. */
    public static String getFileUploadUrl() {
        return fileServer("audioUpload");
    }

    /** Cloud wallpapers, a page at a time. */
    public static String getListUrl() {
        return fileServer("wallpaperList");
    }

    public static String getFilteredListUrl() {
        return fileServer("wallpaperList");
    }

    public static String deleteWallpaperUrl() {
        return fileServer("wallpaperDelete");
    }

    public static String getWallpaperUploadUrl() {
        return fileServer("wallpaperUpload");
    }

    /** The whole cloud document tree, as a JSON string under "doc". */
    public static String docListUrl() {
        return fileServer("docList");
    }

    /** The uploaded documents as a plain list, read by the local document screen to mark them. */
    public static String getDocFolderListUrl() {
        return fileServer("docFiles");
    }

    public static String createFolderUrl() {
        return fileServer("docCreateFolder");
    }

    public static String deleteUrl() {
        return fileServer("docDelete");
    }

    public static String getDeleteDocUrl() {
        return fileServer("docDelete");
    }

    public static String getCopyUrl() {
        return fileServer("docCopy");
    }

    public static String getMoveUrl() {
        return fileServer("docMove");
    }

    public static String getDocUploadUrl() {
        return fileServer("docUpload");
    }
}
