package com.ralretor.backup.ui.activity.filechoose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.ralretor.CustomApp;
import com.ralretor.ui.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import app.item.InitialItem;
import app.model4.TimedLabel;

@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class FileChooseActivityTest {
    private File root;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        for (String name : new String[] {"a.txt", "bb.txt", "CARD.VCF", "note.doc"}) {
            Files.write(new File(root, name).toPath(), name.getBytes());
        }
        new File(root, "folder").mkdirs();
        CustomApp.getInstance().setStartTime(1L << 30);   // room in the cloud for the picks
    }

    private FileChooseActivity open(Intent intent) {
        return Robolectric.buildActivity(FileChooseActivity.class, intent).setup().get();
    }

    private void tap(FileChooseActivity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.lv_files);
        for (int i = 0; i < activity.fileItems.size(); i++) {
            if (activity.fileItems.get(i).getName().equals(name)) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Single pick: a file of the asked type, whatever the case of its name, comes back as path. */
    @Test
    public void picksOneFile() {
        FileChooseActivity activity = open(new Intent().putExtra("file_type", new String[] {".vcf"}));
        ArrayList<String> names = new ArrayList<>();
        for (InitialItem item : activity.fileItems) {
            names.add(item.getName());
        }
        assertEquals(Arrays.asList("CARD.VCF", "folder"), names);

        tap(activity, "CARD.VCF");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(root, "CARD.VCF").getPath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
    }

    /** Multi pick: checked files come back as file_path_list; a file already in the cloud can't be picked. */
    @Test
    public void picksSeveralFiles() {
        ArrayList<TimedLabel> cloud = new ArrayList<>();
        TimedLabel backedUp = new TimedLabel();
        backedUp.setTimestamp("note.doc".length());   // same size as note.doc
        cloud.add(backedUp);
        CustomApp.getInstance().setCacheItems(cloud);
        FileChooseActivity activity = open(new Intent().putExtra("is_mul_choose", true)
                .putExtra("file_type", new String[] {".txt", ".doc"}));

        tap(activity, "a.txt");
        tap(activity, "bb.txt");
        tap(activity, "note.doc");
        assertTrue(activity.findViewById(R.id.btn_upload).isEnabled());
        activity.findViewById(R.id.btn_upload).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(new File(root, "a.txt").getPath(), new File(root, "bb.txt").getPath()),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("file_path_list"));
    }

    /** Picking past the cloud capacity asks to expand it and does not enable the upload. */
    @Test
    public void capacityCheckStopsTheUpload() {
        CustomApp.getInstance().setStartTime(4);
        FileChooseActivity activity = open(new Intent().putExtra("is_mul_choose", true)
                .putExtra("file_type", new String[] {".txt"}));
        tap(activity, "bb.txt");
        assertFalse(activity.findViewById(R.id.btn_upload).isEnabled());
    }
}
