/*
 * Shows local documents in four tabbed fragments, lets the user pick files to upload to a cloud
 * folder, and marks which files are already uploaded. For a logged-in session, onCreate applies a
 * cached folder-list response and then posts a fresh request. That request's callback caches the
 * new response, applies it through applyResponse and turns the refresh spinner off. Fragments
 * report picks through addSelected and removeSelected, which keep selectedPaths and the selection
 * bars in step. startUpload sends those paths and the picked folder to the upload screen, and
 * onActivityResult clears the selection and pushes the returned paths back into each created
 * fragment.
 */
package com.ralretor.backup.ui.activity.local.doc;

import app.dialog.ActionPopupMenu;
import app.dialog.TipDialog;

import callback.HttpCallback;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.model.BaseEntry;
import app.model.ItemBundle;
import app.cache.AppCachePrefs;
import app.localdoc.ExcelFileFragment;
import app.localdoc.LocalDocFragment;
import app.localdoc.OtherDocFragment;
import app.localdoc.PptPdfFragment;
import app.parse.HttpHelper;
import app.parse.RequestBuilder;
import app.parse.ResponseParser;
import app.util.FileSizeUtil;
import app.util.ViewAnimUtil;

import dialog.ConfirmDialog;
import app.widget.ListDialog;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.longsh.longshlibrary.PagerSlidingTabStrip;
import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseFragmentActivity;
import com.ralretor.backup.ui.activity.cloud.acc.CloudSettingActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.activity.upload.FileUploadActivity;
import com.ralretor.ui.activity.R;

import session.UserSession;
import snackbar.SnackbarHelper;
import androidx.annotation.Nullable;
import toast.ToastUtil;
import api.ApiUrls;

import java.io.File;
import java.util.ArrayList;

/**
 * The fields are public, and the four fragment fields stay null until DocPagerAdapter.getItem
 * creates each page, so every use of them below checks for null first.
 */
public class LocalDocActivity extends BaseFragmentActivity
{
    public ImageButton backButton;
    public TextView titleText;
    public ViewPager viewPager;
    public PagerSlidingTabStrip tabs;

    public TextView selTitle;
    public TextView selSubTitle;
    public Button selButton;
    public Button uploadButton;
    public RelativeLayout selectBar;
    public ImageButton closeButton;
    public LinearLayout batchBar;

    /**
     * Entries from the last applied response at index 0; null until such a response has been
     * applied, and returned as is by getDocList.
     */
    public ArrayList<BaseEntry> docList;
    /**
     * Folder names from the same response; null or empty hides the folder row, and showDirPicker
     * then refuses to open.
     */
    public ArrayList<String> dirList;

    public SwipeRefreshLayout refreshLayout;
    /**
     * Set when refreshData posts its request and cleared by the callback's onFinish; the filter
     * menu rejects choices while it is true.
     */
    public boolean loading;

    public ExcelFileFragment allDocFragment;
    public LocalDocFragment wordDocFragment;
    public PptPdfFragment pptDocFragment;
    public OtherDocFragment otherDocFragment;

    /**
     * Same object as this, so inner listeners and callbacks can pass the activity without
     * qualifying it.
     */
    public LocalDocActivity activity;
    /**
     * Paths currently picked, without duplicates because addSelected checks indexOfSelected first;
     * emptied by clearSelection.
     */
    public ArrayList<String> selectedPaths;

    public LinearLayout dirSelectLayout;
    public TextView dirText;
    /**
     * Folder chosen in the folder dialog, with the root prefix already stripped; null when none is
     * chosen.
     */
    public String selectedDir;

    /**
     * onActivityResult uses these codes to tell a login result from an upload result, so the two
     * values must differ.
     */
    public final int loginRequestCode = 10001;
    public final int uploadRequestCode = 10002;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_local_doc);
        activity = this;
        // Created before setupViews, which builds the pager whose fragments add paths to this
        // list.
        selectedPaths = new ArrayList<String>();

        // Views must be bound before loadCachedData, because applyResponse sets dirSelectLayout
        // visibility and would fail on a null view.
        setupViews();
        loadCachedData();
    }

    /**
     * Does nothing for a logged-out session, so neither the cache nor the network is touched.
     * Otherwise a non-empty cached response is applied at once to show the last known state, and
     * refreshData then fetches a fresh copy.
     */
    private void loadCachedData()
    {
        if (UserSession.getInstance().isLoggedIn())
        {
            String data = AppCachePrefs.getCloudDocListCacheData();
            if (data != null && data.length() > 0)
            {
                ItemBundle kv = ResponseParser.parseDocFolderListResult(data);
                applyResponse(kv);
            }

            refreshData();
        }
    }

    /**
     * A null kv is ignored. Only index 0 updates state; any other index leaves the previous lists
     * and UI untouched.
     */
    private void applyResponse(ItemBundle kv)
    {
        if (kv == null)
            return;

        // Example: a bundle with index 0, three entries and no folder names marks those three
        // entries in each created fragment and hides the folder row; the same bundle with index 1
        // changes nothing.
        final int index = kv.getIndex();
        if (index == 0)
        {
            docList = kv.getEntries();
            if (docList != null)
            {
                // An empty entry list is stored but not pushed to the fragments, so the marks from
                // an earlier response stay as they were.
                if (docList.size() > 0)
                {
                    if (allDocFragment != null)
                        allDocFragment.markUploadedRecords(docList);

                    if (wordDocFragment != null)
                        wordDocFragment.markUploadedRecords(docList);

                    if (pptDocFragment != null)
                        pptDocFragment.markUploadedRecords(docList);

                    if (otherDocFragment != null)
                        otherDocFragment.markUploadedRecords(docList);
                }
            }

            dirList = kv.getNames();
            // The folder row is shown only when at least one name came back; both a null and an
            // empty list hide it.
            if (dirList != null)
            {
                if (dirList.size() > 0)
                {
                    dirSelectLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    dirSelectLayout.setVisibility(View.GONE);
                }
            }
            else
            {
                dirSelectLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The refresh layout starts disabled so it cannot be pulled by hand. refreshData enables it
     * only while it shows the spinner, and the callback's onFinish disables it again.
     */
    private void setupViews()
    {
        toolbarHelper.titleBar(R.id.toolbar).init();

        bindViews();
        bindListeners();

        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.blue);

        final DocPagerAdapter adapter = new DocPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabs.setViewPager(viewPager);
        // A limit equal to the page count keeps every page in range, so the pager creates all four
        // fragments and keeps them, and the calls that go to every fragment reach live instances.
        viewPager.setOffscreenPageLimit(adapter.titles.length);
        setupTabStrip();

        // Ripple drawables need API 21, so older versions keep the layout's own background.
        if (CustomApp.getInstance().getSdkVersion() >= 21)
            uploadButton.setBackgroundResource(R.drawable.ripple_bg);

        selButton.setVisibility(View.GONE);
    }

    private void bindViews()
    {
        backButton = (ImageButton)findViewById(R.id.ib_back);
        titleText = (TextView)findViewById(R.id.tv_show);
        viewPager = (ViewPager)findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip)findViewById(R.id.tabs);
        batchBar = (LinearLayout)findViewById(R.id.ll_bak_batch);
        selectBar = (RelativeLayout)findViewById(R.id.rl_sel);
        closeButton = (ImageButton)findViewById(R.id.ib_close);
        selTitle = (TextView)findViewById(R.id.tv_sel_title);
        selSubTitle = (TextView)findViewById(R.id.tv_sel_sub_title);
        selButton = (Button)findViewById(R.id.btn_sel);
        uploadButton = (Button)findViewById(R.id.btn_upload);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.srl_loading);
        dirSelectLayout = (LinearLayout)findViewById(R.id.ll_select_dir);
        dirText = (TextView)findViewById(R.id.tv_selected_dir);
    }

    private void bindListeners()
    {
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                handleBack();
            }
        });

        titleText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showFilterMenu();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clearSelection();
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startUpload();
            }
        });

        dirSelectLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDirPicker();
            }
        });
    }

    /**
     * Sizes are given in dp and sp and converted to pixels with the screen metrics, so the 1.2 dp
     * indicator and the 15 sp text scale with density. setTextSize takes an int, so the converted
     * pixel value is truncated.
     */
    private void setupTabStrip()
    {
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        tabs.setIndicatorHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.2f, dm));
        tabs.setIndicatorColorResource(R.color.blue);
        tabs.setIndicatorinFollowerTv(false);
        tabs.setMsgToastPager(true);
        tabs.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, dm));
        tabs.setSelectedTextColorResource(R.color.blue);
        tabs.setUnderlineHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
        tabs.setTabBackground(0);
        tabs.setShouldExpand(true);
    }

    /**
     * Shows the spinner only when there is no cache, or when the cache parses to a non-null bundle
     * whose index is not 0; a cached index-0 response is already on screen, so the request then
     * runs quietly. In every case the request is posted and loading is set.
     */
    private void refreshData()
    {
        String data = AppCachePrefs.getCloudDocListCacheData();
        if (data == null || data.length() == 0)
        {
            refreshLayout.setEnabled(true);
            refreshLayout.setRefreshing(true);
        }
        else
        {
            ItemBundle kv = ResponseParser.parseDocFolderListResult(data);
            if (kv == null || kv.getIndex() == 0)
            {}
            else
            {
                refreshLayout.setEnabled(true);
                refreshLayout.setRefreshing(true);
            }
        }

        // Set before the request goes out, so a filter chosen while it is in flight is rejected.
        loading = true;

        String content = RequestBuilder.buildPlainRequest();
        String url = ApiUrls.getDocFolderListUrl();
        // The callback runs after this method returns: onSuccess caches and applies the response,
        // and onFinish clears loading and the spinner.
        HttpHelper.postJson(activity, url, content, dataCallback);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed here and goes through handleBack so that an active selection is cleared
        // before the activity closes. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A visible batch bar marks an active selection, so the first Back only clears it and a second
     * Back closes the activity.
     */
    private void handleBack()
    {
        if (batchBar.getVisibility() == View.VISIBLE)
            clearSelection();
        else
            finish();
    }

    /**
     * Offers three filter labels in a fixed order that gives the positions 0, 1 and 2 handled in
     * the switch. The chosen label becomes the title text, which getFilterText returns, and each
     * created fragment is told to refilter.
     */
    private void showFilterMenu()
    {
        final ArrayList<String> list = new ArrayList<String>();
        list.add("显示全部");
        list.add("仅显示未上传");
        list.add("仅显示已上传");

        final ActionPopupMenu popupMenu = new ActionPopupMenu(activity, list);
        popupMenu.showAt(titleText);
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
            {
                // While a refresh is running the choice is refused with a toast, and the menu
                // stays open.
                if (loading){
                    ToastUtil.show(activity, "正在刷新数据");
                    return;
                }

                popupMenu.dismiss();

                // The current title is compared with the chosen label, so picking the filter
                // already in force does nothing.
                final String title = titleText.getText().toString();

                switch (position)
                {
                    case 0:
                        if (title.equals("显示全部"))
                        {

                        }
                        else
                        {
                            titleText.setText("显示全部");

                            // With an active selection, the new label is set and the selection
                            // cleared, and the method returns before the fragment calls below.
                            if (batchBar.getVisibility() == View.VISIBLE)
                            {
                                clearSelection();
                                return;
                            }

                            if (allDocFragment != null)
                                allDocFragment.showAllFiles();

                            // The position-1 fragment has its own method names for the three
                            // filters: showAllItems, filterByStatus and showDoneItems.
                            if (wordDocFragment != null)
                                wordDocFragment.showAllItems();

                            if (pptDocFragment != null)
                                pptDocFragment.showAllFiles();

                            if (otherDocFragment != null)
                                otherDocFragment.showAllFiles();
                        }
                        break;
                    case 1:
                        if (title.equals("仅显示未上传"))
                        {

                        }
                        else
                        {
                            titleText.setText("仅显示未上传");

                            if (batchBar.getVisibility() == View.VISIBLE)
                            {
                                clearSelection();
                                return;
                            }

                            if (allDocFragment != null)
                                allDocFragment.showUploadableFiles();

                            if (wordDocFragment != null)
                                wordDocFragment.filterByStatus();

                            if (pptDocFragment != null)
                                pptDocFragment.showUploadableFiles();

                            if (otherDocFragment != null)
                                otherDocFragment.showUploadableFiles();
                        }
                        break;
                    case 2:

                        if (title.equals("仅显示已上传"))
                        {

                        }
                        else
                        {
                            titleText.setText("仅显示已上传");

                            if (batchBar.getVisibility() == View.VISIBLE)
                            {
                                clearSelection();
                                return;
                            }

                            if (allDocFragment != null)
                                allDocFragment.showUploadedFiles();

                            if (wordDocFragment != null)
                                wordDocFragment.showDoneItems();

                            if (pptDocFragment != null)
                                pptDocFragment.showUploadedFiles();

                            if (otherDocFragment != null)
                                otherDocFragment.showUploadedFiles();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Sets the title visible at once and then runs a 400 ms visibility animation on it; only
     * called after a refresh returns at least one entry.
     */
    private void showTitleText()
    {
        titleText.setVisibility(View.VISIBLE);
        ViewAnimUtil.animateVisibility(titleText, View.VISIBLE, 400);
    }

    /**
     * A null folder list and an empty one give the same toast and no dialog.
     */
    private void showDirPicker()
    {
        if (dirList == null)
        {
            ToastUtil.show(activity, "暂未创建目录");
            return;
        }


        if (dirList.size() == 0)
        {
            ToastUtil.show(activity, "暂未创建目录");
            return;
        }

        // The dialog lists only the stripped names, and the listener indexes into this same list,
        // so the chosen position and the shown text agree.
        final ArrayList<String> dirs = stripRootPrefix(dirList);
        final ListDialog listDialog = ListDialog.create(activity);
        listDialog.setData("选择目标目录", dirs, true);
        listDialog.showDialog();
        listDialog.setSelectListener(new ListDialog.SelectListener()
        {
            @Override
            public void onSelected(int position)
            {
                final String dir = dirs.get(position);
                // The label gets the folder appended. onCleared restores the bare label and drops
                // the choice, so the upload then goes without a folder.
                dirText.setText("目录/" + dir);
                selectedDir = dir;
            }

            @Override
            public void onCleared()
            {
                dirText.setText("目录");
                selectedDir = null;
            }
        });

    }

    /**
     * Keeps only entries that start with the root prefix and removes that prefix; all other
     * entries are dropped. Example: ["dj_doc_root/a", "dj_doc_root/a/b", "x"] gives ["a", "a/b"].
     * A null input gives null, and a list with no prefixed entries gives an empty list.
     */
    private ArrayList<String> stripRootPrefix(final ArrayList<String> list)
    {
        if (list == null)
            return null;

        final String prefix = "dj_doc_root/";
        final ArrayList<String> temp = new ArrayList<String>();

        for (String text : list)
        {
            if (text.startsWith(prefix))
            {
                text = text.substring(prefix.length());
                temp.add(text);
            }
        }

        return temp;
    }

    /**
     * Does nothing when no paths are picked. An expired session gets a tip dialog. Otherwise the
     * selected byte total plus getUsedCapacity is compared with getStartTime(); reaching or
     * passing it opens the capacity dialog instead of uploading. A running refresh also blocks the
     * upload with a toast.
     */
    private void startUpload()
    {

        if (selectedPaths == null)
            return;

        if (selectedPaths.size() == 0)
            return;

        if (!UserSession.getInstance().isSessionValid()){
            TipDialog.create(activity).showTip(getResources().getString(R.string.out_time_tip));
        }else {
            long cost = getSelectedSize();
            long capacity = getUsedCapacity();
            long totalCapacity = CustomApp.getInstance().getStartTime();
            // Example: a sum of 900, a selection of 100 and a limit of 1000 give 1000 >= 1000, so
            // the dialog shows; a selection of 99 passes.
            if (capacity + cost >= totalCapacity){
                showCapacityDialog();
                return;
            }

            boolean rv = refreshLayout.isRefreshing();
            if (rv){
                ToastUtil.show(activity,"数据同步中，请稍后");
                return;
            }
            Intent intent = new Intent(activity, FileUploadActivity.class);
            intent.putExtra("file_type", 2);
            // the cloud folder chosen in the folder picker (none: the root)
            intent.putExtra("file_dir", selectedDir);
            // The result comes back to onActivityResult under uploadRequestCode, with the handled
            // paths in the same file_path_list extra.
            intent.putStringArrayListExtra("file_path_list", selectedPaths);
            startActivityForResult(intent, uploadRequestCode);
        }
    }

    /**
     * Adds the on-disk length of each picked path. A path that no longer exists or names a
     * directory adds 0, and a null or empty list gives 0.
     */
    private long getSelectedSize()
    {
        final ArrayList<String> paths = this.selectedPaths;
        long allSelectedSize = 0;

        if (paths != null && paths.size() > 0)
        {
            for (String path : paths)
            {
                File file = new File(path);
                if (file.exists() && file.isFile())
                {
                    allSelectedSize += file.length();
                }
            }
        }


        return allSelectedSize;
    }

    /**
     * Sum of four long values read from the application object; startUpload and addSelected add
     * the selected size to it and compare the result with getStartTime().
     */
    private long getUsedCapacity(){
        return CustomApp.getInstance().getEndTime() + CustomApp.getInstance().getLastSyncTime() + CustomApp.getInstance().getTotalSize() + CustomApp.getInstance().getTimestamp();
    }

    /**
     * Confirming dismisses the dialog and opens the cloud settings screen with is_expend_capacity
     * set to true; the current selection is left as it is.
     */
    private void showCapacityDialog(){
        String message = getResources().getString(R.string.expand_capacity);
        ConfirmDialog confirmDialog = new ConfirmDialog(activity, R.style.dialog, message, new ConfirmDialog.ConfirmListener(){
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();

                Intent intent = new Intent(LocalDocActivity.this.activity, CloudSettingActivity.class);
                intent.putExtra("is_expend_capacity",true);
                LocalDocActivity.this.startActivity(intent);
            }
        }).setTitleText("提示").setConfirmText("扩容");

        confirmDialog.show();
    }

    /**
     * Called when a file is picked. A null, empty or already picked path is not added, but the
     * bars are still shown and the count, size and capacity check are still redone. Example:
     * picking two files sets the title count to 2 and the subtitle to the formatted sum of their
     * lengths. The capacity dialog may show here, and the path stays selected.
     */
    public void addSelected(final String path)
    {
        if (path != null && path.length() > 0)
        {
            final int index = indexOfSelected(path);
            if (index == -1)
                selectedPaths.add(path);
        }

        selectBar.setVisibility(View.VISIBLE);
        batchBar.setVisibility(View.VISIBLE);

        final String title = "选中 " + selectedPaths.size() + " 个文档";
        selTitle.setText(title);

        long size = getSelectedSize();
        final String fileSizeText = FileSizeUtil.formatSize(size);
        final String subTitle = " ( " + fileSizeText + " ) ";
        selSubTitle.setText(subTitle);
        selSubTitle.setVisibility(View.VISIBLE);

        long capacity = getUsedCapacity();
        long totalCapacity = CustomApp.getInstance().getStartTime();

        if (capacity + size >= totalCapacity){
            showCapacityDialog();
        }
    }

    /**
     * Unknown paths are ignored. The bars stay visible even when the count drops to zero; only
     * clearSelection hides them.
     */
    public void removeSelected(final String path)
    {
        final int index = indexOfSelected(path);
        if (index != -1)
        {
            selectedPaths.remove(index);

            final String title = "选中 " + selectedPaths.size() + " 个文档";
            selTitle.setText(title);

            long size = getSelectedSize();
            final String fileSizeText = FileSizeUtil.formatSize(size);
            final String subTitle = " ( " + fileSizeText + " ) ";
            selSubTitle.setText(subTitle);
            selSubTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear search by string equality; returns -1 for a null path, an empty list or no match, and
     * addSelected and removeSelected test for that -1.
     */
    private int indexOfSelected(final String path)
    {
        if (path == null)
            return -1;

        final int size = this.selectedPaths.size();
        if (size == 0)
            return -1;

        for (int i = 0; i < size; ++i)
        {
            final String temp = this.selectedPaths.get(i);
            if (temp.equals(path))
                return i;
        }

        return -1;
    }

    /**
     * Hides both bars and empties selectedPaths, then tells each created fragment to drop its own
     * selection marks, so the activity and the fragments agree on an empty selection. The
     * position-1 fragment names this method clearSelectionFlags.
     */
    public void clearSelection()
    {
        selectBar.setVisibility(View.GONE);
        batchBar.setVisibility(View.GONE);
        selectedPaths.clear();

        if (otherDocFragment != null)
            otherDocFragment.clearSelection();

        if (allDocFragment != null)
            allDocFragment.clearSelection();

        if (pptDocFragment != null)
            pptDocFragment.clearSelection();

        if (wordDocFragment != null)
            wordDocFragment.clearSelectionFlags();
    }

    /**
     * Returns the stored list itself, and null until a response at index 0 has been applied.
     */
    public ArrayList<BaseEntry> getDocList()
    {
        return docList;
    }

    /**
     * The current filter label: one of the three menu labels once a filter has been picked,
     * otherwise the text the layout set.
     */
    public String getFilterText()
    {
        return titleText.getText().toString();
    }

    /**
     * True while the spinner is shown; startUpload makes the same check to refuse an upload during
     * a refresh.
     */
    public boolean isRefreshing()
    {
        return refreshLayout.isRefreshing();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallow repeated menu key presses
        if ((event.getRepeatCount() > 0) && (event.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * An inner class, so it can read and set the activity's fragment fields. getItem creates each
     * fragment only once and stores it, so the activity's later calls reach the same instances the
     * pager shows.
     */
    public class DocPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * The order of titles must match the positions in getItem(); position 0 is Excel, 1 is Word, 2
         * is PPT and PDF, and 3 is other documents.
         */
        public final String[] titles = new String[]{"Excel文档", "Word文档", "PPT、PDF", "其它文档"};

        public DocPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {

            return titles[position];
        }

        @Override
        public Fragment getItem(int position)
        {
            // Only positions 0 to 3 are requested because getCount returns the title count, so the
            // trailing null return is not reached for them.
            switch (position)
            {
                case 0:
                    if (allDocFragment == null)
                        allDocFragment = new ExcelFileFragment();

                    return allDocFragment;
                case 1:
                    if (wordDocFragment == null)
                        wordDocFragment = new LocalDocFragment();

                    return wordDocFragment;
                case 2:
                    if (pptDocFragment == null)
                        pptDocFragment = new PptPdfFragment();

                    return pptDocFragment;
                case 3:
                    if (otherDocFragment == null)
                        otherDocFragment = new OtherDocFragment();

                    return otherDocFragment;
            }

            return null;
        }

    }

    /**
     * Opens the login screen for a result; onActivityResult refreshes the list when the result is
     * RESULT_OK under loginRequestCode.
     */
    public void startLogin()
    {
        final Intent intent = new Intent(activity, LoginActivity.class);
        startActivityForResult(intent, loginRequestCode);
    }

    /**
     * A successful login starts a fresh list request. An upload result of RESULT_OK or
     * RESULT_CANCELED clears the selection and, when it carries a non-empty file_path_list, marks
     * those paths in each created fragment; only RESULT_OK also shows the snackbar. Other result
     * codes for the upload request change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == loginRequestCode)
        {
            if (resultCode == RESULT_OK)
            {
                refreshData();
            }
        }
        else if (requestCode == uploadRequestCode)
        {
            if (resultCode == RESULT_OK)
            {
                // The selection is cleared before the null check, so it is cleared even when no
                // data comes back.
                clearSelection();

                if (data == null)
                    return;

                ArrayList<String> pathList = data.getStringArrayListExtra("file_path_list");
                if (pathList != null && pathList.size() > 0)
                {
                    if (allDocFragment != null)
                        allDocFragment.markCheckedPaths(pathList);

                    if (wordDocFragment != null)
                        wordDocFragment.markPathsUploaded(pathList);

                    if (pptDocFragment != null)
                        pptDocFragment.markCheckedPaths(pathList);

                    if (otherDocFragment != null)
                        otherDocFragment.markCheckedPaths(pathList);

                    String message = getResources().getString(R.string.asynced_to_cloud_server);
                    SnackbarHelper.show(activity, backButton, message);
                }
            }
            else if(resultCode == RESULT_CANCELED){
                clearSelection();

                if (data == null)
                    return;

                ArrayList<String> pathList = data.getStringArrayListExtra("file_path_list");
                if (pathList != null && pathList.size() > 0)
                {
                    if (allDocFragment != null)
                        allDocFragment.markCheckedPaths(pathList);

                    if (wordDocFragment != null)
                        wordDocFragment.markPathsUploaded(pathList);

                    if (pptDocFragment != null)
                        pptDocFragment.markCheckedPaths(pathList);

                    if (otherDocFragment != null)
                        otherDocFragment.markCheckedPaths(pathList);
                }
            }
        }
    }

    /**
     * Handles the folder-list request posted by refreshData. Each method returns early once the
     * activity is finishing, so the views of a closing screen are not touched.
     */
    public HttpCallback dataCallback = new HttpCallback()
    {

        @Override
        public void onFinish()
        {
            if (isFinishing())
                return;

            // Clears the flag, stops the spinner and disables the refresh layout again, whether
            // the call succeeded or failed.
            loading = false;
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
        }

        @Override
        public void onSuccess(String data)
        {
            if (isFinishing())
                return;

            if (data == null) return;

            // The raw response is cached before parsing, so loadCachedData and refreshData read it
            // on the next start even if it yields no usable bundle.
            AppCachePrefs.setCloudDocListCacheData(data);
            ItemBundle kv = ResponseParser.parseDocFolderListResult(data);
            applyResponse(kv);
            // The title animation runs only when the fresh response has at least one entry; this
            // test looks at the entries whatever the index, while applyResponse uses them only for
            // index 0.
            if (kv != null && kv.getEntries() != null
                    && kv.getEntries().size() > 0){
                showTitleText();
            }
        }

        @Override
        public void onError(String s)
        {
            if (isFinishing())
                return;

            // The error text is shown as a toast exactly as received, and the data already on
            // screen is kept.
            ToastUtil.show(activity, s);
        }
    };

}
