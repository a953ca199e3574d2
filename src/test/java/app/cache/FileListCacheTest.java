package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import org.robolectric.RuntimeEnvironment;

import app.model11.TitledRecord;
import app.scan.ScanTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileListCacheTest {

    static void file(String name, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "scan/" + name);
        f.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(size);
        }
    }

    static String names(List<TitledRecord> records) {
        StringBuilder sb = new StringBuilder();
        for (TitledRecord r : records) {
            sb.append(sb.length() == 0 ? "" : ",").append(r.getTitle());
        }
        return sb.toString();
    }

    @Test
    public void scanFillsEachCategoryWithItsOwnKindOfFile() throws Exception {
        file("a.jpg", 200_000);
        file("b.mp4", 200_000);
        file("c.mp3", 10_000);
        file("d.xls", 10);
        file("e.docx", 10);
        file("f.pdf", 10);
        file("g.txt", 10);
        Context context = RuntimeEnvironment.getApplication();
        final FileListCache cache = new FileListCache(context);
        ScanTask scan = new ScanTask(context);
        // the listener SplashActivity and HomeActivity hand to the scan
        scan.setListener(new ScanTask.ScanListener() {
            public void onExcelDocs(List<TitledRecord> files) { cache.saveDocExcelFiles(files); }
            public void onDocuments(List<TitledRecord> files) { cache.saveDocFiles(files); }
            public void onVideos(List<TitledRecord> files) { cache.saveVideoFiles(files); }
            public void onPictures(List<TitledRecord> files) { cache.savePicFiles(files); }
            public void onPdfPptDocs(List<TitledRecord> files) { cache.saveDocPptPdfFiles(files); }
            public void onAudioFiles(List<TitledRecord> files) { cache.saveAudioFiles(files); }
            public void onWordDocs(List<TitledRecord> files) { cache.saveDocWordWpsFiles(files); }
        });
        scan.doInBackground();

        FileListCache read = new FileListCache(context);
        assertEquals("a.jpg", names(read.loadPicFiles()));
        assertEquals("b.mp4", names(read.loadVideoFiles()));
        assertEquals("c.mp3", names(read.loadAudioFiles()));
        assertEquals("d.xls", names(read.loadDocExcelFiles()));
        assertEquals("e.docx", names(read.loadDocWordWpsFiles()));
        assertEquals("f.pdf", names(read.loadDocPptPdfFiles()));
        assertEquals("g.txt", names(read.loadDocFiles()));
        TitledRecord pic = read.loadPicFiles().get(0);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "scan/a.jpg").getAbsolutePath(), pic.getUrl());
    }

    @Test
    public void aFileWriteThatFailsIsReportedToTheCaller() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("write").toFile();
        assertTrue(new app.util.FileUtil().writeStringToFile(new File(dir, "a.txt").getPath(), "text"));
        assertFalse(new app.util.FileUtil().writeStringToFile(new File(dir, "none/a.txt").getPath(), "text"));
        char[] summary = new char[70000];
        java.util.Arrays.fill(summary, 'a');
        assertFalse(new com.ralretor.utils.FileUtil().writePicDataFile(new File(dir, "b"), new String(summary)));
    }
}
