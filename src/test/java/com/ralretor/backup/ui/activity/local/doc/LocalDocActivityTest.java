package com.ralretor.backup.ui.activity.local.doc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import com.ralretor.ui.activity.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.transfer.TransferRecord;

import static com.ralretor.backup.ui.activity.cloud.doc.DocTestSupport.*;

/** Local documents: the scan's four tabs, multi-select, upload into a chosen cloud folder, cloud marks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApp.class)
public class LocalDocActivityTest {

    private static String names(ArrayList<TransferRecord> records) {
        StringBuilder s = new StringBuilder();
        for (TransferRecord r : records) {
            s.append(s.length() == 0 ? "" : ",").append(r.getName()).append(r.getState() == 1 ? "*" : "");
        }
        return s.toString();
    }

    private static LocalDocActivity open() {
        final LocalDocActivity activity = Robolectric.buildActivity(LocalDocActivity.class).setup().get();
        waitUntil(() -> !activity.loading);
        return activity;
    }

    @Test
    public void documentsShowInTheirTabsAndUploadIntoTheChosenFolder() throws Exception {
        write("docs/budget.xlsx", "cells");
        write("docs/letter.docx", "dear");
        write("docs/slides.pdf", "pages");
        write("docs/readme.txt", "text");
        scan();
        logIn(true);
        call("docCreateFolder", new JSONObject().put("cloudDir", "/work"));

        LocalDocActivity activity = open();
        assertEquals("budget.xlsx", names(activity.allDocFragment.displayFiles));
        assertEquals("letter.docx", names(activity.wordDocFragment.shownItems));
        assertEquals("slides.pdf", names(activity.pptDocFragment.displayFiles));
        assertEquals("readme.txt", names(activity.otherDocFragment.displayFiles));

        // the target folder, from the server's folder list
        activity.dirSelectLayout.performClick();
        ListView dirs = ShadowDialog.getLatestDialog().findViewById(R.id.lv_items);
        assertEquals("work/", dirs.getAdapter().getItem(1));
        dirs.performItemClick(null, 1, 1);
        assertEquals("目录/work/", activity.dirText.getText().toString());

        // long-press selects, then upload
        activity.allDocFragment.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals("选中 1 个文档", activity.selTitle.getText().toString());
        activity.uploadButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileUploadActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("work/", started.intent.getStringExtra("file_dir"));

        final Activity upload = Robolectric.buildActivity(FileUploadActivity.class, started.intent).setup().get();
        waitUntil(upload::isFinishing);
        shadowOf(activity).receiveResult(started.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        assertEquals("budget.xlsx", cloudFiles("dj_doc_root/work"));
        assertEquals("budget.xlsx*", names(activity.allDocFragment.displayFiles));

        // the filter: only what is not uploaded yet
        activity.titleText.performClick();
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_menu);
        menu.performItemClick(null, 1, 1);
        assertEquals("", names(activity.allDocFragment.displayFiles));
        assertEquals("letter.docx", names(activity.wordDocFragment.shownItems));

        // opened again, the list from the server marks what is already in the cloud
        assertEquals("budget.xlsx*", names(open().allDocFragment.displayFiles));
    }

    @Test
    public void tappingADocumentOpensAViewer() throws Exception {
        forgetFileProviderRoots();
        write("docs/plan.pdf", "pages");
        scan();
        LocalDocActivity activity = Robolectric.buildActivity(LocalDocActivity.class).setup().get();
        activity.pptDocFragment.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }
}
