package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.service.download.DownloadTaskBean;
import com.ralretor.backup.model.service.download.FileDownloadService;
import com.ralretor.backup.ui.activity.down.DownloadListActivity;
import com.ralretor.ui.activity.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.crypto.SignUtil;
import app.db.RecordStore;
import app.file.DetailedFileEntry;
import app.file.SizedFileEntry;
import cz.msebera.android.httpclient.Header;
import devicedata.DeviceData;

@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class DownloadsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FilesTestSupport.reset();
        DeviceData.register();
        DownloadManager.getInstance().clearAll();
        FilesTestSupport.signIn();
    }

    /** Stores a document for the user on the stand-in; returns its download address. */
    private String cloudDoc(String name, byte[] data) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), data);
        RequestParams p = new RequestParams();
        p.add("userId", FilesTestSupport.userId);
        p.add("token", SignUtil.sign(FilesTestSupport.sk));
        p.add("fileOriginalName", name);
        p.add("cloudDir", "");
        p.put("srcFile", f);
        new SyncHttpClient().post(null, FilesTestSupport.base + "/FileServer/docUpload.do", p, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String body) {
            }

            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable t) {
                throw new AssertionError(body);
            }
        });
        JSONObject doc = new JSONObject(FilesTestSupport.post(FilesTestSupport.base + "/FileServer/docFiles.do",
                FilesTestSupport.session().toString())).getJSONArray("doc").getJSONObject(0);
        return FilesTestSupport.base + "/files/" + FilesTestSupport.userId + "/" + doc.getString("fileEncodeName");
    }

    private void download(String url, String name) {
        DownloadTaskBean bean = new DownloadTaskBean();
        bean.setUrl(url);
        bean.setOutputFileName(name);
        bean.setFileType(DownloadTaskBean.FileType.DOCUMENT);
        bean.setSubDir("");
        ArrayList<DownloadTaskBean> list = new ArrayList<>();
        list.add(bean);
        DownloadManager.getInstance().addTasks(app, list);
    }


    /** A cloud file is fetched into the documents folder, recorded, and listed under "已下载". */
    @Test
    public void downloadedFileIsOnStorageAndInTheDownloadedList() throws Exception {
        String url = cloudDoc("report.txt", "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        download(url, "report.txt");
        final File target = new File(Environment.getExternalStorageDirectory(), "通讯备份/文档/report.txt");
        final RecordStore store = new RecordStore(app);
        assertTrue(FilesTestSupport.runUntil(() -> target.isFile() && store.queryAll().size() == 1));
        assertEquals("quarterly numbers", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals(target.getPath(), store.queryAll().get(0).getFilePath());

        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        activity.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<DetailedFileEntry> done = activity.completedFragment.items;
        assertEquals(1, done.size());
        assertEquals("report.txt", done.get(0).getName());
        assertEquals(target.getPath(), done.get(0).getExtension());
    }

    /**
     * A file of several MB comes in parts and arrives byte for byte; each progress the downloading tab gets is
     * measured against the file's size, so the tab shows 0–100 %.
     */
    @Test
    public void largeFileReportsItsSizeWhileItComesAndArrivesWhole() throws Exception {
        byte[] data = new byte[6 * 1024 * 1024];
        new Random(7).nextBytes(data);
        String url = cloudDoc("big.bin", data);
        List<String> progress = new ArrayList<>();
        DownloadManager.Listener tab = new DownloadManager.Listener() {
            @Override
            public void onProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                progress.add(soFarBytes + "/" + totalBytes);
            }
        };
        DownloadManager.getInstance().addListener(tab);
        download(url, "big.bin");
        RecordStore store = new RecordStore(app);
        assertTrue(FilesTestSupport.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // app time for progress reports
            return store.queryAll().size() == 1;
        }));
        DownloadManager.getInstance().removeListener(tab);
        assertFalse(progress.isEmpty());
        for (String report : progress) {
            assertTrue(report, report.endsWith("/" + data.length));
        }
        File target = new File(Environment.getExternalStorageDirectory(), "通讯备份/文档/big.bin");
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    /** A file the server doesn't have fails; its row offers a retry that queues the same address again. */
    @Test
    public void missingCloudFileFailsAndRetryRequeuesIt() throws Exception {
        final String url = FilesTestSupport.base + "/files/" + FilesTestSupport.userId + "/nothing.txt";
        download(url, "nothing.txt");
        assertTrue(FilesTestSupport.runUntil(() -> TaskListUtils.containsTaskName(
                DownloadManager.getInstance().getFailedTasks(), url)));

        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<SizedFileEntry> rows = activity.downloadingFragment.taskItems;
        assertEquals(1, rows.size());
        assertEquals(4, rows.get(0).getHeight());
        ListView lv = activity.downloadingFragment.listView;
        TextView operation = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_operation);
        assertEquals("重试", operation.getText().toString());
        final BaseDownloadTask first = DownloadManager.getInstance().getFailedTasks().get(0);
        operation.performClick();

        Intent again = shadowOf(app).peekNextStartedService();
        assertNotNull(again);
        assertEquals(FileDownloadService.class.getName(), again.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<DownloadTaskBean> beans = (ArrayList<DownloadTaskBean>) again.getSerializableExtra("taskList");
        assertEquals(url, beans.get(0).getUrl());
        // the retried task goes to the same documents folder
        final String path = new File(Environment.getExternalStorageDirectory(), "通讯备份/文档/nothing.txt").getPath();
        assertTrue(FilesTestSupport.runUntil(() -> {
            ArrayList<BaseDownloadTask> failed = DownloadManager.getInstance().getFailedTasks();
            return failed.size() == 1 && failed.get(0) != first && path.equals(failed.get(0).getTargetFilePath());
        }));
    }

    /** Deleting a failed task drops its row; it is not shown as downloaded. */
    @Test
    public void deletedTaskLeavesBothLists() throws Exception {
        final String url = FilesTestSupport.base + "/files/" + FilesTestSupport.userId + "/lost.txt";
        download(url, "lost.txt");
        assertTrue(FilesTestSupport.runUntil(() -> TaskListUtils.containsTaskName(
                DownloadManager.getInstance().getFailedTasks(), url)));

        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        activity.viewPager.setCurrentItem(1);
        activity.viewPager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.downloadingFragment.selectAll();
        activity.downloadingFragment.deleteSelectedTasks();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, activity.downloadingFragment.taskItems.size());
        assertEquals(0, activity.completedFragment.items.size());
        assertEquals(0, DownloadManager.getInstance().getFailedTasks().size());
    }
}
