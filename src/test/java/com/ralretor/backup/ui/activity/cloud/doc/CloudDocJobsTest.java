package com.ralretor.backup.ui.activity.cloud.doc;

import static com.ralretor.backup.ui.activity.cloud.doc.DocTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.filenamesetting.InputFileNameActivity;
import com.ralretor.ui.activity.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import app.download.DownloadManager;
import app.settings.ViewSettings;
import devicedata.DeviceData;
import state.UpdateState;

/** Cloud documents through CloudFileListActivity and the screens it starts, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class CloudDocJobsTest {
    private static final byte[] A = new byte[300];

    static {
        for (int i = 0; i < A.length; i++) {
            A[i] = (byte) i;
        }
    }

    private CloudFileListActivity list;

    @Before
    public void setUp() throws Exception {
        DownloadManager.getInstance().clearAll();
        DeviceData.register();
        UpdateState.mobileDownloadAllowed = false; // not yet agreed to in this run
        logIn(false);
        upload("", "a.bin", A);
        upload("", "b.txt", "bravo".getBytes("UTF-8"));
        upload("work", "c.txt", "charlie".getBytes("UTF-8"));
        list = Robolectric.buildActivity(CloudFileListActivity.class).setup().get();
        waitUntil(() -> list.items != null && !list.refreshLayout.isRefreshing());
    }

    /** The rows shown: folders with "/", documents with their download state, ".." for the way up. */
    private String rows() {
        StringBuilder s = new StringBuilder();
        for (ViewSettings item : list.items) {
            s.append(s.length() == 0 ? "" : ",");
            s.append(item.getPosition() == 0 ? ".." : item.getName() + (item.getPosition() == 1 ? "/" : ""));
            s.append(item.getPosition() == 2 && item.getMode() == 1 ? "(已下载)" : "");
        }
        return s.toString();
    }

    private int row(String name) {
        for (int i = 0; i < list.items.size(); i++) {
            if (name.equals(list.items.get(i).getName())) {
                return i;
            }
        }
        throw new AssertionError(name + " not in " + rows());
    }

    private void longPress(String name) {
        int i = row(name);
        list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, null, i, i);
    }

    private void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    }

    /** Picks a folder (from the root) in the move/copy picker the list started, and confirms there. */
    private void pickFolder(String folder) {
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        final MoveToFolderListActivity picker = Robolectric.buildActivity(MoveToFolderListActivity.class, started.intent).setup().get();
        ListView folders = picker.findViewById(R.id.lv_folders);
        for (int i = 0; i < folders.getCount(); i++) {
            if (folder.equals(((app.settings.SortSettings) folders.getItemAtPosition(i)).getName())) {
                folders.performItemClick(null, i, i);
            }
        }
        picker.findViewById(R.id.btn_operation).performClick();
        waitUntil(picker::isFinishing);
        shadowOf(list).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void theTreeShowsFoldersAndDocuments() {
        assertEquals("work/,a.bin,b.txt", rows());
        list.listView.performItemClick(null, row("work"), 0);
        assertEquals("..,c.txt", rows());
        assertEquals("/work", list.dirText.getText().toString());
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("work/,a.bin,b.txt", rows());
    }

    @Test
    public void createAFolderThenMoveAndCopyDocumentsIntoIt() throws Exception {
        list.addButton.performClick();
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_menu);
        menu.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        InputFileNameActivity input = Robolectric.buildActivity(InputFileNameActivity.class, started.intent).setup().get();
        input.editText.setText("plans");
        input.btn_ok.performClick();
        shadowOf(list).receiveResult(started.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        waitUntil(() -> rows().startsWith("plans/"));

        longPress("a.bin");
        list.moveButton.performClick();
        pickFolder("plans");
        waitUntil(() -> rows().equals("plans/,work/,b.txt"));

        longPress("b.txt");
        list.copyButton.performClick();
        pickFolder("plans");
        assertEquals("b.txt", cloudFiles("dj_doc_root"));
        assertEquals("a.bin,b.txt", cloudFiles("dj_doc_root/plans"));
        list.listView.performItemClick(null, row("plans"), 0);
        assertEquals("..,a.bin,b.txt", rows());
    }

    @Test
    public void aFolderBeingMovedIsNotOfferedInItsOwnParent() throws Exception {
        call("docCreateFolder", new JSONObject().put("cloudDir", "/work/inner"));
        list = Robolectric.buildActivity(CloudFileListActivity.class).setup().get();
        waitUntil(() -> list.items != null && !list.refreshLayout.isRefreshing());
        list.listView.performItemClick(null, row("work"), 0);
        longPress("inner");
        list.moveButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        MoveToFolderListActivity picker = Robolectric.buildActivity(MoveToFolderListActivity.class, started.intent).setup().get();
        ListView folders = picker.findViewById(R.id.lv_folders);
        folders.performItemClick(null, 0, 0); // "work", the only folder at the top
        assertEquals(1, folders.getCount()); // only the way up
    }

    @Test
    public void aFolderGoesIntoASiblingWhoseNameBeginsWithItsOwn() throws Exception {
        call("docCreateFolder", new JSONObject().put("cloudDir", "/worker"));
        call("docCreateFolder", new JSONObject().put("cloudDir", "/workshop"));
        list = Robolectric.buildActivity(CloudFileListActivity.class).setup().get();
        waitUntil(() -> list.items != null && !list.refreshLayout.isRefreshing());
        longPress("work");
        list.copyButton.performClick();
        pickFolder("worker");
        assertEquals("c.txt", cloudFiles("dj_doc_root/worker/work"));
        longPress("work");
        list.moveButton.performClick();
        pickFolder("workshop");
        waitUntil(() -> rows().equals("worker/,workshop/,a.bin,b.txt"));
        assertEquals("c.txt", cloudFiles("dj_doc_root/workshop/work"));
    }

    @Test
    public void backInAPickerWithNoFolderListDoesNotCrash() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoveToFolderListActivity.class)
                .putExtra("file_dir", "dj_doc_root/work").putStringArrayListExtra("file_path_list", new ArrayList<String>());
        MoveToFolderListActivity picker = Robolectric.buildActivity(MoveToFolderListActivity.class, intent).setup().get();
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        picker.findViewById(R.id.ib_close).performClick();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aDownloadedDocumentIsByteForByteTheCloudOne() throws Exception {
        longPress("a.bin");
        list.downloadButton.performClick();
        confirmDialog(); // the test runs on mobile data, which the list asks about
        final File local = new File(Environment.getExternalStorageDirectory(), "通讯备份/文档/a.bin");
        waitUntil(() -> rows().contains("a.bin(已下载)"));
        assertArrayEquals(A, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void deleteADocument() throws Exception {
        longPress("b.txt");
        list.deleteButton.performClick();
        confirmDialog();
        waitUntil(() -> rows().equals("work/,a.bin"));
        assertEquals("a.bin", cloudFiles("dj_doc_root"));
    }

    @Test
    public void theSummaryDownloadsOpensAndDeletesOneDocument() throws Exception {
        forgetFileProviderRoots();
        list.listView.performItemClick(null, row("b.txt"), 0);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        final CloudDocSummaryActivity summary = Robolectric.buildActivity(CloudDocSummaryActivity.class, started.intent).setup().get();
        final Button operation = summary.findViewById(R.id.btn_operation);
        assertEquals("下载", operation.getText().toString());
        operation.performClick();
        waitUntil(() -> "打开".equals(operation.getText().toString()));
        operation.performClick();
        Intent view = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());

        summary.findViewById(R.id.ib_more).performClick();
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_menu);
        menu.performItemClick(null, 0, 0);
        confirmDialog();
        waitUntil(summary::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(summary).getResultCode());
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(summary).getResultIntent());
        assertEquals("work/,a.bin", rows());
        assertEquals("a.bin", cloudFiles("dj_doc_root"));
    }
}
