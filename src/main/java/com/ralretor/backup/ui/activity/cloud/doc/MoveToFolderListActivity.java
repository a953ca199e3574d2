/*
 * Lets the user browse a folder tree rooted at "dj_doc_root", pick a target folder, and copy or
 * move the selected items from the source folder there through an HTTP request. The folder rows
 * come from the path list in the launching Intent. readIntent stores the source folder, the
 * selected names and the mode, then loadDir builds the first listing. Each row click or back
 * action calls loadDir again for a child or parent folder. The operation button checks currentDir
 * against rootDir and folderNames, then posts a JSON request. On success the callback returns the
 * server JSON and the mode to the caller with RESULT_OK and finishes.
 */
package com.ralretor.backup.ui.activity.cloud.doc;

import callback.HttpCallback;

import app.dialog.LoadingDialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import loader.FileListLoader;
import ia.FolderAdapter;
import toast.ToastUtil;
import app.settings.SortSettings;
import app.contact.ListSorter;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder;
import app.parse.ResponseParser;
import api.ApiUrls;

import java.util.ArrayList;
import java.util.HashMap;

public class MoveToFolderListActivity extends BaseGestureActivity {
    // ===========================================================
    // Fields
    // ===========================================================
    private MoveToFolderListActivity activity;

    /**
     * Every path handed in by the caller; FileListLoader derives each folder's child names from
     * it, so no listing is built without it.
     */
    private ArrayList<String> filePaths;
    /**
     * Names of the selected items inside rootDir. They are used to refuse targets inside them and,
     * when moving, to hide them from the source folder's listing.
     */
    private ArrayList<String> folderNames;
    /**
     * Passed to the request builders together with folderNames, without being read here.
     */
    private ArrayList<String> encodedNames;

    /**
     * Source folder of the selected items, taken from the Intent; nothing in this class assigns it
     * after readIntent.
     */
    private String rootDir;
    /**
     * Folder shown now; loadDir sets it at its end, and navigation, validation and the label read
     * it.
     */
    private String currentDir;

    /**
     * Scroll state sampled by the scroll listener and stored by loadDir for the folder being left.
     */
    private int firstVisible;
    private int scrollTop;

    /**
     * Maps a folder path to {first visible position, top pixel offset}.
     */
    private HashMap<String, int[]> scrollPositions = new HashMap<String, int[]>();

    /**
     * Rows of the current listing. The click listener indexes it with the row position, so it must
     * hold exactly what the adapter shows.
     */
    private ArrayList<SortSettings> items;

    private ImageButton closeButton;
    private Button operationButton;

    private TextView dirLabel;
    private ListView folderList;
    private FolderAdapter adapter;


    /**
     * Read from the Intent; it switches the button text, the request sent and whether the source
     * folders are hidden.
     */
    private boolean copyMode = false;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_cloud_folder_list);
        this.activity = MoveToFolderListActivity.this;

        // Views must be bound before readIntent, which sets the button text and fills the list.
        this.initViews();
        this.readIntent();
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private void initViews() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        this.bindViews();
        this.bindListeners();

        // Ripple drawables are applied only on API level 21 and above.
        if (CustomApp.getInstance().getSdkVersion() >= 21) {
            this.folderList.setSelector(R.drawable.ripple_bg_white);
            this.operationButton.setBackgroundResource(R.drawable.ripple_bg);
        }
    }

    private void bindViews() {
        this.closeButton = (ImageButton) this.findViewById(R.id.ib_close);
        this.dirLabel = (TextView) this.findViewById(R.id.tv_dir);
        this.operationButton = (Button) this.findViewById(R.id.btn_operation);
        this.folderList = (ListView) this.findViewById(R.id.lv_folders);
    }

    private void bindListeners() {
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoveToFolderListActivity.this.finish();
            }
        });
        this.folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts the parent row, which loadDir puts at index 0, so it indexes
                // items directly.
                SortSettings item = MoveToFolderListActivity.this.items.get(position);
                int dirType = item.getSortOrder();
                // 1: folder entry, 0: entry leading to the parent folder
                if (dirType == 1) {
                    String newDir = item.getPath();
                    MoveToFolderListActivity.this.loadDir(newDir);
                } else if (dirType == 0) {
                    MoveToFolderListActivity.this.navigateUp();
                }
            }
        });
        this.folderList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // firstVisible is refreshed only once scrolling stops, while scrollTop is
                // refreshed on every state change. scrollTop is the pixel top of the first
                // attached child, or 0 when none is attached.
                if (scrollState == SCROLL_STATE_IDLE) {
                    MoveToFolderListActivity.this.firstVisible = MoveToFolderListActivity.this.folderList.getFirstVisiblePosition();
                }
                if (MoveToFolderListActivity.this.items != null) {
                    View v = MoveToFolderListActivity.this.folderList.getChildAt(0);
                    MoveToFolderListActivity.this.scrollTop = (v == null) ? 0 : v.getTop();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        this.operationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button pastes or moves, depending on copyMode read from the Intent.
                if (copyMode)
                    validateCopy();
                else
                    validateMove();
            }
        });
    }

    private void validateCopy() {
        // A target equal to the source folder is rejected. A target inside a selected folder is
        // rejected too, e.g. with rootDir "dj_doc_root/a" and name "b", "dj_doc_root/a/b/c" is
        // refused, while the sibling "dj_doc_root/a/bc" is not.
        if (this.currentDir.equals(this.rootDir)) {
            ToastUtil.show(this.activity, "不可复制至当前目录");
            return;
        }
        if (this.folderNames != null && this.folderNames.size() > 0) {
            for (String name : this.folderNames) {
                if ((this.currentDir + "/").startsWith(this.rootDir + "/" + name + "/")) {
                    ToastUtil.show(this.activity, "目标文件夹是源文件夹的子文件夹");
                    return;
                }
            }
        }
        this.doCopy();
    }

    private void doCopy() {
        // The dialog stays up until copyCallback.onFinish dismisses it.
        LoadingDialog.getInstance().showWithMessage(this.activity, "正在复制...", true);
        // Both folders get one trailing slash, e.g. "dj_doc_root/a" becomes "dj_doc_root/a/",
        // while "dj_doc_root/a/" stays as it is.
        String requestJson = RequestBuilder.buildCopyRequest(
                this.rootDir.endsWith("/") ? this.rootDir : this.rootDir + "/",
                this.folderNames,
                this.encodedNames,
                this.currentDir.endsWith("/") ? this.currentDir : this.currentDir + "/"
        );

        String url = ApiUrls.getCopyUrl();
        HttpHelper.postJson(this.activity, url, requestJson, this.copyCallback);
    }

    /**
     * Each handler returns early when the activity is finishing, so no dialog or toast is touched
     * on a closing screen.
     */
    private HttpCallback copyCallback = new HttpCallback() {
        @Override
        public void onFinish() {
            if (activity.isFinishing()) {
                return;
            }
            LoadingDialog.getInstance().dismiss();
        }

        @Override
        public void onSuccess(String json) {
            if (activity.isFinishing()) {
                return;
            }
            if (json == null) {
                return;
            }
            // Index 0 means success. Any other index shows the parsed value, concatenated with ""
            // so that a null value shows as the text null.
            KeyValue kv = ResponseParser.parseDocListResult(json);
            if (kv.getIndex() == 0) {
                ToastUtil.show(activity, "已拷贝");
                returnCopyResult(json);
            } else {
                ToastUtil.show(activity, "" + kv.getValue());
            }
        }

        @Override
        public void onError(String error) {
            if (activity.isFinishing()) {
                return;
            }
            ToastUtil.show(activity, error);
        }
    };

    /**
     * Hands the server JSON back with is_copy_mode true, so the caller can tell a copy from a
     * move.
     */
    private void returnCopyResult(String json) {
        Intent intent = new Intent();
        intent.putExtra("json_string", json);
        intent.putExtra("is_copy_mode", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Same two checks as validateCopy, with the move messages.
     */
    private void validateMove() {
        if (this.currentDir.equals(this.rootDir)) {
            ToastUtil.show(this.activity, "不可移动至当前目录");
            return;
        }
        if (this.folderNames != null && this.folderNames.size() > 0) {
            for (String name : this.folderNames) {
                if ((this.currentDir + "/").startsWith(this.rootDir + "/" + name + "/")) {
                    ToastUtil.show(this.activity, "目标文件夹是源文件夹的子文件夹");
                    return;
                }
            }
        }
        this.doMove();
    }

    /**
     * At "dj_doc_root" the screen closes. Otherwise the last path segment is dropped, e.g.
     * "dj_doc_root/a/b" gives "dj_doc_root/a". A path other than the root that has no slash leaves
     * everything unchanged.
     */
    private void navigateUp() {
        if (this.currentDir != null) {
            if (this.currentDir.equals("dj_doc_root")) {
                this.finish();
            } else if (this.currentDir.contains("/")) {
                this.scrollPositions.remove(this.currentDir);

                int pos = this.currentDir.lastIndexOf("/");
                String newDir = this.currentDir.substring(0, pos);
                this.loadDir(newDir);
            }
        } else {
            // With no folder set, back simply closes the screen.
            this.finish();
        }
    }

    private void doMove() {
        LoadingDialog.getInstance().showWithMessage(this.activity, "正在移动...", true);
        // The transfer request gets the same trailing-slash handling as doCopy.
        String requestJson = RequestBuilder.buildTransferRequest(
                this.rootDir.endsWith("/") ? this.rootDir : this.rootDir + "/",
                this.folderNames,
                this.encodedNames,
                this.currentDir.endsWith("/") ? this.currentDir : this.currentDir + "/"
        );

        String url = ApiUrls.getMoveUrl();
        HttpHelper.postJson(this.activity, url, requestJson, this.moveCallback);
    }

    /**
     * Mirrors copyCallback; only the success toast and the is_copy_mode flag in the result differ.
     */
    private HttpCallback moveCallback = new HttpCallback() {
        @Override
        public void onFinish() {
            if (activity.isFinishing()) {
                return;
            }
            LoadingDialog.getInstance().dismiss();
        }

        @Override
        public void onSuccess(String json) {
            if (activity.isFinishing()) {
                return;
            }
            if (json == null) {
                return;
            }
            KeyValue kv = ResponseParser.parseDocListResult(json);
            if (kv.getIndex() == 0) {
                ToastUtil.show(activity, "已移动");
                returnMoveResult(json);
            } else {
                ToastUtil.show(activity, "" + kv.getValue());
            }
        }

        @Override
        public void onError(String error) {
            if (activity.isFinishing()) {
                return;
            }
            ToastUtil.show(activity, error);
        }
    };

    private void returnMoveResult(String json) {
        Intent intent = new Intent();
        intent.putExtra("json_string", json);
        intent.putExtra("is_copy_mode", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void readIntent() {
        Intent intent = this.getIntent();

        // A missing extra means move mode.
        this.copyMode = intent.getBooleanExtra("is_copy_mode", false);
        if (this.copyMode) {
            this.operationButton.setText(R.string.paste);
        } else {
            this.operationButton.setText(R.string.move);
        }

        // A null or empty file list returns before the first listing is loaded; back from a
        // subfolder then finds no listing above and leaves the screen as it is.
        this.filePaths = intent.getStringArrayListExtra("file_path_list");

        this.rootDir = intent.getStringExtra("file_dir");
        // currentDir starts at rootDir, so the first loadDir saves the initial scroll state under
        // the source folder before switching to "dj_doc_root".
        this.currentDir = this.rootDir;
        this.folderNames = intent.getStringArrayListExtra("folder_name_list");
        this.encodedNames = intent.getStringArrayListExtra("file_encode_name_list");

        if (this.filePaths == null) {
            return;
        }

        if (this.filePaths.size() == 0) {
            return;
        }

        // Browsing always starts at the top root, not at the source folder.
        this.loadDir("dj_doc_root");
    }

    /**
     * The parameter rootDir is the folder to open and shadows the field, which still holds the
     * source folder. A null result from FileListLoader leaves the listing, items and currentDir
     * untouched.
     */
    private void loadDir(String rootDir) {
        ArrayList<String> files = FileListLoader.load(rootDir + "/", this.filePaths);
        if (files == null) {
            return;
        }
        // The scroll state of the folder being left is saved here, before currentDir changes at
        // the end of this method.
        int[] scroll = {this.firstVisible, this.scrollTop};
        if (this.currentDir != null) {
            this.scrollPositions.put(this.currentDir, scroll);
        }

        this.items = new ArrayList<SortSettings>();

        for (String file : files) {
            // Each row gets folder type 1, the child's full path and its name as title; size and
            // time are fixed at 0 and null.
            String fullPath = rootDir + "/" + file;
            SortSettings item = new SortSettings();
            item.setSortOrder(1);
            item.setPath(fullPath);
            item.setName(file);
            item.setTitle(file);
            item.setSize(0L);
            item.setModifiedTime(null);

            if (this.copyMode) {
                this.items.add(item);
                continue;
            }

            // when moving, the source folders themselves are not offered as targets
            if (rootDir.equals(this.rootDir)) {
                if (!this.folderNames.contains(file)) {
                    this.items.add(item);
                }
                continue;
            }
            this.items.add(item);
        }

        // The parent row is inserted after sorting, so it stays at index 0. The top root gets
        // none, since navigateUp closes the screen there.
        this.items = ListSorter.sortByTitle(this.items);
        if (!rootDir.equals("dj_doc_root")) {
            SortSettings item = new SortSettings();
            item.setSortOrder(0);
            this.items.add(0, item);
        }

        // A new adapter is created and set for each folder shown.
        this.adapter = new FolderAdapter(this.activity, this.items);
        this.folderList.setAdapter(this.adapter);

        // currentDir still holds the folder being left here. The position read is therefore the
        // one saved above, if currentDir was non-null; otherwise the list starts at the top.
        if (this.scrollPositions.containsKey(this.currentDir)) {
            int position = this.scrollPositions.get(this.currentDir)[0];
            int top = this.scrollPositions.get(this.currentDir)[1];
            this.folderList.setSelectionFromTop(position, top);
        } else {
            this.folderList.setSelectionFromTop(0, 0);
        }

        // Updated last, so navigation and validation see the new folder only once its listing is
        // built.
        this.currentDir = rootDir;
        this.updateDirLabel();
    }

    private void updateDirLabel() {
        // The 11-character "dj_doc_root" prefix is cut, e.g. "dj_doc_root/a/b" shows "/a/b" and
        // the root itself shows an empty label.
        if (this.currentDir.startsWith("dj_doc_root")) {
            this.dirLabel.setText(this.currentDir.substring(11));
        } else if (this.currentDir.startsWith("dj_doc_root/")) {
            this.dirLabel.setText(this.currentDir.substring(12));
        } else {
            this.dirLabel.setText(this.currentDir);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.navigateUp();
            return true;
        }
        // Back is consumed; it moves up one folder instead of closing the screen directly.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Repeated MENU events from a held key are swallowed; the first press and all other keys
        // go to the default handling.
        if (event.getRepeatCount() > 0) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onSwipeBack() {
        this.navigateUp();
    }
}
