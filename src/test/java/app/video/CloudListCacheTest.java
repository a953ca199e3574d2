package app.video;

import static org.junit.Assert.assertEquals;

import com.ralretor.CustomApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;

import app.audio.AudioList;
import app.audio.AudioListUtil;
import app.cache.AppCachePrefs;
import app.parse.ResponseParser;

/**
 * The cached lists of uploaded videos and audio (the local lists mark files by them): dropping the
 * files deleted in the cloud keeps the others readable, with their size and delete key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class CloudListCacheTest {

    private static final String REPLY = "{\"retCode\":0,\"retMsg\":\"\",\"%s\":["
            + "{\"length\":100,\"fileOriginalName\":\"a\",\"fileEncodeName\":\"e1\"},"
            + "{\"length\":200,\"fileOriginalName\":\"b\",\"fileEncodeName\":\"e2\"},"
            + "{\"length\":300,\"fileOriginalName\":\"c\",\"fileEncodeName\":\"e3\"}]}";

    /** The cache is rewritten on a worker thread. */
    private static <T> T waitFor(Supplier<T> read, int size, Supplier<Integer> count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (count.get() != size && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return read.get();
    }

    @Test
    public void deletedVideosLeaveTheRestOfTheCachedList() throws Exception {
        AppCachePrefs.setCloudVideoListCacheData(String.format(REPLY, "video"));
        VideoListUtil.removeUploadedVideos(new ArrayList<>(Arrays.asList("e2")));
        Supplier<VideoListResult> read = () -> ResponseParser.parseVideoListResult(AppCachePrefs.getCloudVideoListCacheData());
        VideoListResult left = waitFor(read, 2, () -> read.get().getItems() == null ? 0 : read.get().getItems().size());
        assertEquals(2, left.getItems().size());
        assertEquals(300, left.getItems().get(1).getSize());
        VideoListUtil.removeUploadedVideos(new ArrayList<>(Arrays.asList("e3")));
        left = waitFor(read, 1, () -> read.get().getItems().size());
        assertEquals("e1", left.getItems().get(0).getPath());
    }

    @Test
    public void deletedAudioLeavesTheRestOfTheCachedList() throws Exception {
        AppCachePrefs.setCloudAudioListCacheData(String.format(REPLY, "audio"));
        AudioListUtil.deleteAudios(new ArrayList<>(Arrays.asList("e1")));
        Supplier<AudioList> read = () -> ResponseParser.parseAudioListResult(AppCachePrefs.getCloudAudioListCacheData());
        AudioList left = waitFor(read, 2, () -> read.get().getFiles() == null ? 3 : read.get().getFiles().size());
        assertEquals(2, left.getFiles().size());
        assertEquals(200, left.getFiles().get(0).getSize());
        AudioListUtil.deleteAudios(new ArrayList<>(Arrays.asList("e3")));
        left = waitFor(read, 1, () -> read.get().getFiles().size());
        assertEquals("b", left.getFiles().get(0).getFileOriginalName());
    }
}
