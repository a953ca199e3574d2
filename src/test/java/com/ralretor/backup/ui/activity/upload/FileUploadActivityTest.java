package com.ralretor.backup.ui.activity.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.ralretor.CustomApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import app.download.FilesTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class FileUploadActivityTest {
    private File dir;

    @Before
    public void setUp() throws Exception {
        FilesTestSupport.reset();
        FilesTestSupport.signIn();
        dir = new File(Environment.getExternalStorageDirectory(), "docs");
        dir.mkdirs();
    }

    private File file(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private Activity upload(String... paths) throws Exception {
        Intent intent = new Intent().putExtra("file_type", 2)
                .putStringArrayListExtra("file_path_list", new ArrayList<>(Arrays.asList(paths)));
        ActivityController<FileUploadActivity> c = Robolectric.buildActivity(FileUploadActivity.class, intent).setup();
        final Activity activity = c.get();
        assertTrue("the upload screen closes", FilesTestSupport.runUntil(activity::isFinishing));
        return activity;
    }

    /** The names of the user's documents on the server stand-in. */
    private ArrayList<String> cloudDocs() throws Exception {
        JSONArray files = new JSONObject(FilesTestSupport.post(FilesTestSupport.base + "/FileServer/docFiles.do",
                FilesTestSupport.session().toString())).getJSONArray("doc");
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            names.add(files.getJSONObject(i).getString("fileOriginalName"));
        }
        return names;
    }

    @Test
    public void uploadsTwoFilesOneAtATime() throws Exception {
        File a = file("plan.txt", "first");
        File b = file("notes.txt", "second one");
        Activity activity = upload(a.getPath(), b.getPath());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(a.getPath(), b.getPath()),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("file_path_list"));
        ArrayList<String> docs = cloudDocs();
        assertTrue(docs.toString(), docs.contains("plan.txt") && docs.contains("notes.txt"));
    }

    /** A file gone from storage fails, the rest are sent, and the screen ends instead of retrying forever. */
    @Test
    public void missingFileIsReportedNotQueuedForever() throws Exception {
        File gone = new File(dir, "gone.txt");
        File b = file("kept.txt", "kept");
        Activity activity = upload(gone.getPath(), b.getPath());

        assertEquals(Arrays.asList(b.getPath()),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("file_path_list"));
        assertEquals(Arrays.asList("kept.txt"), cloudDocs());
    }
}
