/*
 * Lists the contact groups held in the app-wide upload task list and deletes the ones the user
 * leaves selected. loadContacts turns each group into a ProgressInfo row that keeps the group id
 * in its progress field, and every row starts selected. The select button selects or clears all
 * rows through the adapter. Deleting runs on a worker thread that sends one progress message per
 * contact and then a done message to the handler, which updates the loading dialog and, at the
 * end, sets RESULT_OK and closes the screen. Each close the screen makes itself goes through
 * clearAndFinish, which clears the shared upload task list before finishing.
 */
package com.ralretor.backup.ui.activity.local.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import app.dialog.LoadingDialog;

import app.contact.ContactManager;
import app.contact.DelimitedStrings;

import app.model5.ItemGroup;

import app.ui.EmptyListAdapter;

import java.util.ArrayList;

import toast.ToastUtil;

import app.model82.ProgressInfo;

public class ContactEmptyListActivity extends BaseGestureActivity {
    /**
     * Message codes shared by the worker thread and the handler: msgProgress carries a contact
     * title in obj, and msgDone has no payload.
     */
    private final int msgProgress = 0, msgDone = 1;
    private ContactEmptyListActivity activity;

    private EmptyListAdapter adapter;
    private ArrayList<ProgressInfo> contacts;

    private ImageButton backButton;
    private Button selectButton;
    private ListView listView;
    private Button deleteButton;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String title = "";
            switch (msg.what) {
                case msgProgress:
                    title = String.valueOf(msg.obj);
                    LoadingDialog.getInstance().setMessage("\u6b63\u5728\u5220\u9664..." + title);
                    break;
                case msgDone:
                    LoadingDialog.getInstance().dismiss();
                    ToastUtil.show(activity, "\u5220\u9664\u5b8c\u6210");
                    // The backing list is emptied and the adapter refreshed before the list is
                    // hidden; RESULT_OK is set before clearAndFinish so the calling screen
                    // receives it when this one closes.
                    contacts.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    deleteButton.setText("\u5220\u9664\u5b8c\u6210");
                    deleteButton.setEnabled(false);
                    setResult(Activity.RESULT_OK);
                    clearAndFinish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onSwipeBack() {
        clearAndFinish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Ignore a held-down menu key
        if (event.getRepeatCount() > 0) {
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_rmv_empty);
        this.activity = this;
        initUi();
        loadContacts();
    }

    private void clearAndFinish() {
        // Clearing the shared upload task list first means a later reader of it gets null instead
        // of the groups shown here.
        CustomApp.getInstance().setUploadTasks(null);
        finish();
    }

    private void loadContacts() {
        // A null or empty task list leaves nothing to show, so the screen closes at once and
        // contacts and adapter stay unassigned.
        ArrayList<ItemGroup> group = CustomApp.getInstance().getUploadTasks();
        if (null == group) {
            clearAndFinish();
            return;
        }
        if (0 == group.size()) {
            clearAndFinish();
            return;
        }
        contacts = new ArrayList<>();
        for (ItemGroup g : group) {
            ProgressInfo p = new ProgressInfo();
            // Every row starts selected, matching the label initUi puts on the select button.
            p.setDone(true);
            p.setTitle(g.getName());
            ArrayList<String> numbers = g.getMembers();
            if (null == numbers) {
                // A null member list and an empty one get the same placeholder summary; otherwise
                // the members are joined into one string.
                p.setSummary("\u65e0\u8054\u7cfb\u53f7\u7801");
            } else {
                if (numbers.size() > 0) {
                    p.setSummary(DelimitedStrings.joinList(numbers));
                } else {
                    p.setSummary("\u65e0\u8054\u7cfb\u53f7\u7801");
                }
            }
            // The progress field is reused to carry the group id; deleteSelectedContacts reads it
            // back as the contact id to delete.
            p.setProgress(g.getGroupId());
            contacts.add(p);
        }
        adapter = new EmptyListAdapter(this, contacts);
        listView.setAdapter(adapter);
    }

    private void deleteSelectedContacts() {
        ArrayList<ProgressInfo> all = adapter.getAllItems();
        if (null == all)
            return;
        if (0 == all.size())
            return;
        // The selected rows (isDone true) are copied into a final list, so the worker thread walks
        // a fixed snapshot; for example 5 rows with 3 still selected give 3 deletions.
        final ArrayList<ProgressInfo> selected = new ArrayList<>();
        for (ProgressInfo p : all) {
            if (p.isDone()) {
                selected.add(p);
            }
        }
        if (selected.size() == 0) {
            ToastUtil.show(activity, "\u6ca1\u6709\u8054\u7cfb\u4eba\u88ab\u9009\u4e2d");
            return;
        }
        // The dialog is shown before the thread starts; the progress messages replace its text and
        // msgDone dismisses it.
        LoadingDialog.getInstance().showWithMessage(this,
                getResources().getString(R.string.dealing_dupl_data),
                false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ProgressInfo p : selected) {
                    String title = p.getTitle();
                    int id = p.getProgress();
                    // The progress message goes out before each delete, so the dialog names the
                    // contact being deleted while the call runs.
                    Message m = handler.obtainMessage();
                    m.obj = title;
                    m.what = msgProgress;
                    handler.sendMessage(m);
                    ContactManager.withContext(activity).deleteContact(id);
                }
                // Sent once after the loop, whatever the individual deletes did.
                handler.sendEmptyMessage(msgDone);
            }
        }).start();
    }

    private void initUi() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        setListeners();
        // Sets the label that updateSelectButton uses for the all-selected state, since
        // loadContacts marks every row selected.
        selectButton.setText("\u53d6\u6d88");
    }

    private void bindViews() {
        listView = (ListView) findViewById(R.id.lv_items);
        deleteButton = (Button) findViewById(R.id.btn_del);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        selectButton = (Button) findViewById(R.id.btn_sel);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAndFinish();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedContacts();
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });
    }

    private void toggleSelectAll() {
        // The button's label doubles as the selection state: one label means rows are selected and
        // pressing clears them, the other selects all; any other text makes the press do nothing.
        String title = selectButton.getText().toString();
        if (title.equals("\u53d6\u6d88")) {
            adapter.deselectAll();
            selectButton.setText("\u5168\u9009");
        }
        else if (title.equals("\u5168\u9009")) {
            adapter.selectAll();
            selectButton.setText("\u53d6\u6d88");
        }
    }

    /**
     * Public so that code outside this class can keep the label in step with the rows' selection;
     * true gives the same label toggleSelectAll sets after selectAll.
     */
    public void updateSelectButton(boolean isAllSelected) {
        if (isAllSelected) {
            selectButton.setText("\u53d6\u6d88");
        } else {
            selectButton.setText("\u5168\u9009");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and closes the screen
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                clearAndFinish();
                return true;
            // The menu key falls through to the default handling.
            case KeyEvent.KEYCODE_MENU:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
