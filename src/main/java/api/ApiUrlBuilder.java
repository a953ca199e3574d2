package api;

/**
 * The file-server addresses as the older screens ask for them, by instance. The shared ones are
 * those of {@link ApiUrls}; the album and APK calls follow the same form.
 */
public class ApiUrlBuilder {
    /** The whole cloud document tree. */
    public String getListUrl() {
        return ApiUrls.docListUrl();
    }

    public String getDeleteUrl() {
        return ApiUrls.deleteUrl();
    }

    public String getCreateFolderUrl() {
        return ApiUrls.createFolderUrl();
    }

    public String getAudioListUrl() {
        return ApiUrls.getAudioListUrl();
    }

    public String getAudioDeleteUrl() {
        return ApiUrls.getDeleteAudioUrl();
    }

    /** The uploaded pictures, read to mark the local ones. */
    public String getCloudFileListUrl() {
        return ApiUrls.getPicSyncUrl();
    }

    /** The pictures of one album, a page at a time. */
    public String getAlbumPicsUrl() {
        return ApiUrls.fileServer("albumPics");
    }

    public String getRemovePicsUrl() {
        return ApiUrls.fileServer("albumRemovePics");
    }

    public String getDeleteAlbumUrl() {
        return ApiUrls.fileServer("albumDelete");
    }

    /** APK upload. */
    public String getAppUploadUrl() {
        return ApiUrls.fileServer("appUpload");
    }
}
