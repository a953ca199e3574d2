/*
 * Lets the user choose which home-screen categories are shown and whether the local or the cloud
 * view is the default. populateItems reads the stored key list and default index, builds one
 * checkable item per category and hands them to the adapter. saveSelection reads the checked state
 * back from the adapter, persists the keys if they changed and closes. The back key, swipe-back
 * and toolbar back button all go through saveSelection, so leaving is where the selection is
 * saved. The default view, by contrast, is written as soon as it is picked from the popup.
 */
package com.ralretor.backup.ui.activity.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import app.cache.AppCachePrefs;
import app.dialog.ActionPopupMenu;
import app.setting.model.HomeSettingItem;
import toast.ToastUtil;
import app.ui.adapter3.HomeSettingAdapter;
import app.util2.PrefListStore;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

/**
 * 主页显示功能配置
 */
public class HomeShowSettingActivity extends BaseGestureActivity {

    public Activity activity;
    public ImageButton backButton;
    public ListView optionList;
    public ArrayList<HomeSettingItem> items;
    public HomeSettingAdapter optionAdapter;
    /**
     * Keys as loaded from storage; null means nothing has been saved yet. It is also the baseline
     * that saveSelection compares against.
     */
    public ArrayList<String> selectedKeys;
    public Button defaultShowButton;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_home_show_setting);
        activity = this;
        setupView();
        populateItems();
    }

    @Override
    public void onSwipeBack() {
        // Swipe back saves rather than just finishing, and stays on screen when nothing is
        // checked.
        saveSelection();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveSelection();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void bindViews() {
        this.backButton = (ImageButton) findViewById(R.id.ib_back);
        this.optionList = (ListView) findViewById(R.id.lv_items);
        this.defaultShowButton = (Button) findViewById(R.id.btn_def_show);
    }

    private void setupView() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack(HomeShowSettingActivity.this);
            }
        });
        defaultShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDefaultMenu(HomeShowSettingActivity.this);
            }
        });
    }

    public static void goBack(HomeShowSettingActivity self) {
        self.saveSelection();
    }

    public static void showDefaultMenu(HomeShowSettingActivity self) {
        self.showDefaultPicker();
    }

    public static Button getDefaultShowButton(HomeShowSettingActivity self) {
        return self.defaultShowButton;
    }

    private void populateItems() {
        final int defIndex = AppCachePrefs.getHomeDefShowItem();
        // Index 0 means local and 1 means cloud; any other stored value leaves the button with its
        // layout text.
        if (defIndex == 0) {
            defaultShowButton.setText("本地");
        } else if (defIndex == 1) {
            defaultShowButton.setText("云端");
        }
        items = new ArrayList<HomeSettingItem>();
        // A null list stands for the first run and checks every item, while a stored empty list
        // leaves every item unchecked, because size 0 fails the check below.
        selectedKeys = PrefListStore.loadList();
        // Each category repeats the same pattern: an icon, a title, a key that is what gets
        // persisted, and a checked state taken from selectedKeys. The add order fixes both the
        // on-screen order and the order of the saved keys.
        HomeSettingItem contactItem = new HomeSettingItem();
        contactItem.setIcon(R.drawable.ic_home_contacts);
        contactItem.setTitle("联系人");
        contactItem.setKey("contact");
        if (selectedKeys != null) {
            if (selectedKeys.size() > 0 && selectedKeys.contains("contact")) {
                contactItem.setChecked(true);
            } else {
                contactItem.setChecked(false);
            }
        } else {
            contactItem.setChecked(true); //系统初始状态，全部选中
        }
        items.add(contactItem);

        HomeSettingItem smsItem = new HomeSettingItem();
        smsItem.setIcon(R.drawable.ic_home_message);
        smsItem.setTitle("短信");
        smsItem.setKey("sms");
        if (selectedKeys != null) {
            if (selectedKeys.size() > 0 && selectedKeys.contains("sms")) {
                smsItem.setChecked(true);
            } else {
                smsItem.setChecked(false);
            }
        } else {
            smsItem.setChecked(true); //系统初始状态，全部选中
        }
        items.add(smsItem);

        HomeSettingItem callLogItem = new HomeSettingItem();
        callLogItem.setIcon(R.drawable.ic_home_record);
        callLogItem.setTitle("通话记录");
        callLogItem.setKey("calllog");
        if (selectedKeys != null) {
            if (selectedKeys.size() > 0 && selectedKeys.contains("calllog")) {
                callLogItem.setChecked(true);
            } else {
                callLogItem.setChecked(false);
            }
        } else {
            callLogItem.setChecked(true); //系统初始状态，全部选中
        }
        items.add(callLogItem);

        HomeSettingItem picItem = new HomeSettingItem();
        picItem.setIcon(R.drawable.ic_home_photo);
        picItem.setTitle("照片");
        picItem.setKey("pic");
        if (selectedKeys != null) {
            if (selectedKeys.size() > 0 && selectedKeys.contains("pic")) {
                picItem.setChecked(true);
            } else {
                picItem.setChecked(false);
            }
        } else {
            picItem.setChecked(true); //系统初始状态，全部选中
        }
        items.add(picItem);

        HomeSettingItem videoItem = new HomeSettingItem();
        videoItem.setIcon(R.drawable.ic_home_video);
        videoItem.setTitle("视频");
        videoItem.setKey("video");
        if (selectedKeys != null) {
            if (selectedKeys.size() > 0 && selectedKeys.contains("video")) {
                videoItem.setChecked(true);
            } else {
                videoItem.setChecked(false);
            }
        } else {
            videoItem.setChecked(true); //系统初始状态，全部选中
        }
        items.add(videoItem);

        HomeSettingItem docItem = new HomeSettingItem();
        docItem.setIcon(R.drawable.ic_home_file);
        docItem.setTitle("文档");
        docItem.setKey("doc");
        if (selectedKeys != null) {
            if (selectedKeys.size() > 0 && selectedKeys.contains("doc")) {
                docItem.setChecked(true);
            } else {
                docItem.setChecked(false);
            }
        } else {
            docItem.setChecked(true); //系统初始状态，全部选中
        }
        items.add(docItem);

        HomeSettingItem audioItem = new HomeSettingItem();
        audioItem.setIcon(R.drawable.ic_home_audio);
        audioItem.setTitle("音频");
        audioItem.setKey("audio");
        if (selectedKeys != null) {
            if (selectedKeys.size() > 0 && selectedKeys.contains("audio")) {
                audioItem.setChecked(true);
            } else {
                audioItem.setChecked(false);
            }
        } else {
            audioItem.setChecked(true); //系统初始状态，全部选中
        }
        items.add(audioItem);

        HomeSettingItem wallpaperItem = new HomeSettingItem();
        wallpaperItem.setIcon(R.drawable.ic_home_wallpaper);
        wallpaperItem.setTitle("壁纸");
        wallpaperItem.setKey("wallpaper");
        if (selectedKeys != null) {
            if (selectedKeys.size() > 0 && selectedKeys.contains("wallpaper")) {
                wallpaperItem.setChecked(true);
            } else {
                wallpaperItem.setChecked(false);
            }
        } else {
            wallpaperItem.setChecked(true); //系统初始状态，全部选中
        }
        items.add(wallpaperItem);
        // saveSelection reads the checked state through the adapter's getItems, so toggles must be
        // recorded on those items.
        optionAdapter = new HomeSettingAdapter(this, items);
        optionList.setAdapter(optionAdapter);
    }

    private void saveSelection() {
        final ArrayList<HomeSettingItem> newItems = optionAdapter.getItems();
        final ArrayList<String> saveKeys = new ArrayList<String>();
        for (HomeSettingItem t : newItems) {
            if (t.isChecked()) {
                saveKeys.add(t.getKey());
            }
        }
        // Refuses to close with nothing selected: the toast shows and the screen stays open, so
        // back, swipe and the toolbar button do nothing until at least one item is checked.
        if (saveKeys.size() == 0) {
            ToastUtil.show(activity, "至少显示一项");
            return;
        }
        // Storage is written and RESULT_OK is set only on a real change, so a caller reading the
        // result sees OK only when the keys differ. On first run selectedKeys is null, which never
        // matches a list, so the first exit always saves.
        if (!isSameList(selectedKeys, saveKeys)) {
            PrefListStore.saveList(saveKeys);
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * Compares the lists as sets, ignoring order: a size mismatch fails fast, then each element of
     * each list must be found in the other. For example, [sms, contact] and [contact, sms] are
     * equal. With duplicates, [a, a, b] and [a, b, b] also count as equal, since both have size 3
     * and contain each other's elements. One null and one non-null list are different.
     */
    private boolean isSameList(ArrayList<String> ps1, ArrayList<String> ps2) {
        if (ps1 == ps2) {
            return true;
        }
        if (ps1 == null && ps2 == null) {
            return true;
        }
        if (ps1 != null && ps2 != null) {
            if (ps1.size() != ps2.size()) {
                return false;
            }
            for (String t : ps1) {
                if (!ps2.contains(t)) {
                    return false;
                }
            }
            for (String t : ps2) {
                if (!ps1.contains(t)) {
                    return false;
                }
            }
            if (!ps1.containsAll(ps2) || !ps2.containsAll(ps1)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Shows a two-entry popup anchored at the default-view button; positions 0 and 1 match the
     * stored index values read in populateItems.
     */
    private void showDefaultPicker() {
        final ArrayList<String> items = new ArrayList<String>();
        items.add("本地");
        items.add("云端");
        final ActionPopupMenu popup = new ActionPopupMenu(activity, items);
        popup.showAt(getDefaultShowButton(this));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking an entry dismisses the popup, stores the index at once and updates the
                // button label. This does not depend on saveSelection, so the choice is kept even
                // while the screen refuses to close.
                popup.dismiss();
                switch (position) {
                    case 0:
                        AppCachePrefs.setHomeDefShowItem(0);
                        getDefaultShowButton(HomeShowSettingActivity.this).setText("本地");
                        break;
                    case 1:
                        AppCachePrefs.setHomeDefShowItem(1);
                        getDefaultShowButton(HomeShowSettingActivity.this).setText("云端");
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
