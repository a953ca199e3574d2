package api;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class ApiUrlsTest {
    private final String original = ApiUrls.baseUrl;

    @After
    public void restore() {
        ApiUrls.baseUrl = original;
    }

    @Test
    public void theBaseAddressSettingReachesEveryFileServerCall() {
        assertEquals("http://203.0.113.10:8080", original);
        ApiUrls.baseUrl = "http://127.0.0.1:5000";
        assertEquals("http://127.0.0.1:5000/FileServer/picList.do", ApiUrls.getPicListUrl());
        assertEquals("http://127.0.0.1:5000/FileServer/docDelete.do", ApiUrls.getDeleteDocUrl());
        assertEquals("http://127.0.0.1:5000/FileServer/audioList.do", new ApiUrlBuilder().getAudioListUrl());
        assertEquals("http://127.0.0.1:5000/FileServer/appUpload.do", new ApiUrlBuilder().getAppUploadUrl());
    }
}
