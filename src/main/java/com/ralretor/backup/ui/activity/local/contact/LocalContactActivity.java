/*
 * Shows the device's contacts, from phone storage or from the SIM, as a list sorted by the first
 * pinyin letter of each name, with a letter side bar for jumping. The user can export some or all
 * of them to Excel, vCard, text or CSV files, or hand them to a cloud-export screen. Contacts are
 * read on worker threads into phoneContacts or simContacts, and a main-thread Handler then
 * rebuilds personList and the adapter. Export runs showExportMenu, exportWithPermission,
 * exportByWay and one exportX method, which sets fileName and dirPath, opens an ExportTask
 * progress view and writes on a new thread. ContactManager calls the writer back once per contact,
 * and each callback posts progress to exportHandler.
 */
package com.ralretor.backup.ui.activity.local.contact;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;
import a_vcard.android.syncml.pim.vcard.VCardException;

import callback.HttpCallback;

import app.cache.AppCachePrefs;
import app.contact.ContactManager;
import app.contact.DelimitedStrings;
import app.dialog.ActionSheet;
import app.dialog.ConfirmDialog;
import app.dialog.ExportTask;
import app.dialog.LoadingDialog;
import app.dialog.TipDialog;
import app.model5.NamePair;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util.DateFormatter;
import app.util.FileUtil;
import app.util.PermissionUtil;
import app.util.ScreenUtils;

import app.backup.ContactResult;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import permission.PermissionHelper;

import com.csvreader.CsvWriter;
import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.vo.Person;
import com.ralretor.backup.ui.activity.ContactDetailActivity;
import com.ralretor.backup.ui.activity.ContactImptWayListActivity;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.contact.ExptToCloudContactActivity;
import com.ralretor.backup.ui.activity.cloud.login.LoginActivity;
import com.ralretor.backup.ui.view.sortlistview.SideBar;
import com.ralretor.ui.activity.R;

import db.ExportUploader;

import entity.CallLogEntry;

import session.UserSession;

import snackbar.SnackbarHelper;

import androidx.annotation.NonNull;

import sorting.ContactComparator;
import sorting.PersonAdapter;
import sorting.PinyinConverter;

import menu.MenuItem2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import toast.ToastUtil;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import pub.devrel.easypermissions.AppSettingsDialog;

/**
 * Description：本机联系人
 */
public class LocalContactActivity extends BaseGestureActivity
    implements PermissionHelper.PermissionCallback {

  /**
   * Request codes for screens started for a result and for the settings dialog, all handled in
   * onActivityResult. REQUEST_EXPORT's value, 10002, is also passed literally as the storage
   * permission request code in exportWithPermission, and onPermissionGranted compares against it.
   */
  private final int REQUEST_LOGIN = 10001;
  private final int REQUEST_EXPORT = 10002;
  private final int REQUEST_APP_SETTINGS = 10003;
  private final int REQUEST_IMPORT = 10004;
  /**
   * Set to this in onCreate and used as the Context inside anonymous listeners and callbacks.
   */
  private Activity hostActivity;
  /**
   * 联系人数据来源 true:手机联系人 false:SIM联系人
   */
  private boolean isPhoneSource = true;
  /**
   * 是否正在加载SIM联系人
   */
  private boolean loadingSim = false;
  /**
   * 是否显示过小提示
   */
  private boolean tipShown = false;
  /**
   * 已选择联系人数
   */
  private int selectedCount = 0;
  /**
   * 联系人数据源
   */
  private ArrayList<NamePair> phoneContacts;
  /**
   * Stays null until the first SIM read finishes; loadSimContacts treats null as "not read yet"
   * and otherwise reuses this cached list.
   */
  private ArrayList<NamePair> simContacts;
  /**
   * 联系人列表数据源
   */
  private ArrayList<Person> personList;
  private ImageButton backButton;
  private TextView sourceView;
  private Button exportButton;
  private Button importButton;
  private ListView contactList;
  private ImageView noSimView;
  private ProgressBar loadProgress;
  private TextView loadText;
  private LinearLayout tipLayout;
  private ImageButton knowButton;
  private ImageView emptyImageView;
  private TextView emptyTextView;
  private RelativeLayout selectLayout;
  private ImageButton closeButton;
  private TextView selectTitleView;
  private Button selectButton;
  private Button batchButton;

  /**
   * Replaced by each load handler after personList is rebuilt and sorted; it is null until the
   * first load message has been handled.
   */
  private PersonAdapter adapter;
  private SideBar sideBar;
  private TextView floatingLetterView;
  /**
   * Used only to get the pinyin of a name, whose first letter becomes the person's sort letter.
   */
  private PinyinConverter contactManager;
  private ContactComparator comparator;
  /**
   * 数据来源切换弹框
   */
  private ConfirmDialog confirmDialog;


  private final int MSG_SIM_LOADED = 1000;
  /**
   * Built during construction on the main thread, so the callback runs there and may touch views.
   * The worker in loadSimContacts posts to it, and it turns simContacts into a fresh, sorted
   * personList with a new adapter.
   */
  private Handler simHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      contactList.setVisibility(View.VISIBLE);
      loadProgress.setVisibility(View.GONE);
      loadText.setVisibility(View.GONE);
      noSimView.setVisibility(View.GONE);
      sideBar.setVisibility(View.VISIBLE);

      personList = null;
      personList = new ArrayList<>();

      // Sort letter example: a name whose pinyin starts with "z" gives "Z", which matches [A-Z]; a
      // name whose converted text starts with a digit or symbol gets "#".
      for (NamePair np : simContacts) {
        Person person = new Person(np.getFirst(), np.getSecond(), true, false);
        String pinyin = contactManager.getPinyin(np.getFirst()).substring(0, 1).toUpperCase();

        if (pinyin.matches("[A-Z]")) {
          person.setSortLetters(pinyin.toUpperCase());
        } else {
          person.setSortLetters("#");
        }

        personList.add(person);
      }
      adapter = null;

      // Sorting before the adapter is built keeps every letter's rows together, which
      // getPositionForSection in the side bar listener depends on.
      Collections.sort(personList, comparator);

      adapter = new PersonAdapter(LocalContactActivity.this, personList);
      // Outside selection mode every person counts as selected, so the count starts at the full
      // list size.
      selectedCount = personList.size();
      contactList.setAdapter(adapter);
      batchButton.setEnabled(true);
      exportButton.setEnabled(true);
      sourceView.setText(R.string.contact_source_sim);
      // An empty SIM list hides the ListView and shows the empty image and text instead.
      if (personList.size() == 0) {
        showEmptyView();
        contactList.setVisibility(View.GONE);
      } else {
        hideEmptyView();
        contactList.setVisibility(View.VISIBLE);
      }
      // Returning false lets the Handler's own handleMessage run too; that is the default no-op.
      return false;
    }
  });

  private final int MSG_PHONE_LOADED = 1001;
  /**
   * Main-thread handler that rebuilds personList from phoneContacts. Both the loader thread and
   * the cached path in loadPhoneContacts post to it. It also reveals the source label and, on the
   * first load only, the export tip.
   */
  private Handler phoneHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      // Unlike the SIM handler, this one leaves noSimView alone; the phone branch of the source
      // dialog hides it before loading.
      loadProgress.setVisibility(View.GONE);
      loadText.setVisibility(View.GONE);
      sideBar.setVisibility(View.VISIBLE);

      personList = null;
      personList = new ArrayList<>();

      for (NamePair np : phoneContacts) {
        Person person = new Person(np.getFirst(), np.getSecond(), true, false);
        // 汉字转换成拼音
        String pinyin = contactManager.getPinyin(np.getFirst()).substring(0, 1).toUpperCase();

        if (pinyin.matches("[A-Z]")) {
          person.setSortLetters(pinyin.toUpperCase());
        } else {
          person.setSortLetters("#");
        }

        personList.add(person);
      }

      Collections.sort(personList, comparator);

      adapter = new PersonAdapter(LocalContactActivity.this, personList);
      selectedCount = personList.size();
      contactList.setAdapter(adapter);
      batchButton.setEnabled(true);
      exportButton.setEnabled(true);
      sourceView.setText(R.string.contact_source_phone);

      // tipShown keeps this block to the first phone load. The source label was set INVISIBLE in
      // initViews and only becomes visible here. The tip appears only when the list is not empty
      // and the stored preference still allows it.
      if (!tipShown) {
        sourceView.setVisibility(View.VISIBLE);
        tipShown = true;
        if (phoneContacts.size() > 0) {
          boolean showTip = AppCachePrefs.isShowExptContactTip();
          if (showTip) {
            tipLayout.setVisibility(View.VISIBLE);
          } else {
            tipLayout.setVisibility(View.GONE);
          }
        }
      }

      if (personList.size() == 0) {
        showEmptyView();
        contactList.setVisibility(View.GONE);
      } else {
        hideEmptyView();
        contactList.setVisibility(View.VISIBLE);
      }

      return false;
    }
  });

  /**
   * Receives the reply to requestCloudSession. Each callback first checks isFinishing so that no
   * dialog or toast is shown after the activity has started closing.
   */
  private HttpCallback httpCallback = new HttpCallback() {
    @Override
    public void onFinish() {
      if (isFinishing()) {
        return;
      }
      // Dismisses the loading dialog opened in requestCloudSession.
      LoadingDialog.getInstance().dismiss();
    }

    @Override
    public void onSuccess(String response) {
      if (isFinishing()) {
        return;
      }
      if (response == null) {
        return;
      }

      // The top-level code picks the branch; codes other than 0, 116 and 117 are ignored without
      // feedback.
      ContactResult result = ResponseParser.parseContactResult(response);
      int code = result.getCode();
      switch (code) {
        case 0:
          // data is read before resolve(), and the code is read again after it, so the status
          // tested below is whatever resolve() leaves in the result.
          String data = result.getData();
          result.resolve();
          int status = result.getCode();
          String msg = result.getMessage();
          // A null session string is passed on as "" so startCloudExport always gets a non-null
          // value.
          if (data == null) {
            data = "";
          }

          if (status == 0) {
            startCloudExport(data);
          } else {
            ToastUtil.showToastText(hostActivity, msg);
          }
          break;

        case 116:
          TipDialog.create(hostActivity)
                   .showMessage("用户尚未购买私有云服务，现在去购买？");
          break;

        case 117:
          TipDialog.create(hostActivity)
                   .showMessage(getResources().getString(R.string.out_time_tip));
          break;
      }
    }

    @Override
    public void onFailure(String response) {
      if (isFinishing()) {
        return;
      }
      ToastUtil.showToastText(hostActivity, response);
    }
  };
  /**
   * Set in showExportProgress to the number of persons being exported, and sent as arg1 of the
   * final success message.
   */
  private int exportTotal;
  /**
   * Created with the main thread's Looper during construction, so progress reaches exportTask on
   * the UI thread. what 0 (the obtainMessage default) is a progress step, 1 is success and 2 is
   * failure. Every message first forwards arg1 and obj to onProgress; for example, the closing
   * message (1, exportTotal) reports the full count and then finishes the task.
   */
  private Handler exportHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      String obj = (String) msg.obj;
      // Success and failure messages carry no obj, so they report an empty name.
      if (obj == null) obj = "";
      exportTask.onProgress(msg.arg1, obj);
      if (msg.what == 1) {
        ToastUtil.showToastText(LocalContactActivity.this, "成功导出至文件:" + fileName);
        exportTask.finish();
      } else if (msg.what == 2) {
        ToastUtil.showToastText(LocalContactActivity.this, "导出失败:" + fileName);
        exportTask.finish();
      }
    }
  };
  private ExportTask exportTask;
  /**
   * Export choice and contacts saved while the storage permission dialog is open, then used by
   * onPermissionGranted to resume the export.
   */
  private int pendingWay;
  private ArrayList<Person> pendingPersons;
  private FileUtil fileUtil;
  /**
   * Written on the main thread by the exportX method before its worker starts. The writer and
   * exportHandler read them later, so a second export started early would overwrite the path the
   * first one reports.
   */
  private String dirPath;
  private String fileName;


  /**
   * initViews must run before initData, because initData and the load handlers use the views it
   * binds. From API 23, contacts are read only after the runtime permission is held; otherwise the
   * request is made and onPermissionGranted or onActivityResult calls initData.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_local_contact);
    hostActivity = this;
    initViews();

    if (Build.VERSION.SDK_INT >= 23) {
      if (PermissionHelper.hasPermission(this, PermissionUtil.CONTACTS_PERMISSIONS)) {
        initData();
      } else {
        requestContactsPermission();
      }
    } else {
      initData();
    }
  }

  /**
   * The hardware back key goes through goBack, so it leaves selection mode before it closes the
   * screen.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Back first leaves selection mode. Only when that mode is off does it drop queued export
   * messages, so that exportHandler stops driving the progress task, and finish.
   */
  private void goBack() {
    if (selectLayout.getVisibility() == View.VISIBLE) {
      exitSelectMode();
    } else {
      exportHandler.removeCallbacksAndMessages(null);
      finish();
    }
  }

  @Override
  public void onSwipeBack() {
    goBack();
  }

  /**
   * Sets up the toolbar and the source-switch dialog, binds views and listeners, then sets the
   * start state: side bar, selection bar and source label hidden, and the batch button off until
   * the first list is loaded.
   */
  private void initViews() {
    toolbarHelper.titleBar(R.id.toolbar).init();

    // First listener switches to phone contacts and second to SIM contacts. Each acts only when
    // the label shows the other source, and loads only when isPhoneSource still says so, which
    // avoids reloading the source already shown.
    confirmDialog = new ConfirmDialog(hostActivity, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmDialog.dismiss();
        String sourceText = sourceView.getText().toString();
        if (sourceText.equals(getString(R.string.contact_source_sim))) {
          sourceView.setText(R.string.contact_source_phone);
          importButton.setVisibility(View.VISIBLE);
          if (!isPhoneSource) {
            isPhoneSource = true;
            noSimView.setVisibility(View.GONE);
            batchButton.setEnabled(false);
            // The old rows are cleared before loading; the phone handler later replaces personList
            // with a new list anyway.
            personList.clear();
            loadPhoneContacts();
          }
        }
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmDialog.dismiss();
        String sourceText = sourceView.getText().toString();
        if (sourceText.equals(getString(R.string.contact_source_phone))) {
          sourceView.setText(R.string.contact_source_sim);
          importButton.setVisibility(View.GONE);
          if (isPhoneSource) {
            isPhoneSource = false;
            // SIM contacts are read only when the SIM reports SIM_STATE_READY. In any other state
            // the list is emptied and the no-SIM image is shown, while simContacts keeps whatever
            // it held.
            if (((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY) {
              noSimView.setVisibility(View.GONE);
              selectLayout.setVisibility(View.GONE);
              batchButton.setEnabled(false);
              personList.clear();
              loadSimContacts();
            } else {
              ToastUtil.showToastText(LocalContactActivity.this, "");
              if (personList != null) {
                personList.clear();
                adapter.notifyDataSetChanged();
                contactList.setVisibility(View.GONE);
              }
              noSimView.setVisibility(View.VISIBLE);
              selectLayout.setVisibility(View.GONE);
            }
          }
        }
      }
    });

    // The dialog listeners above reach views only when clicked, so binding views after building
    // the dialog is fine.
    findViews();
    setListeners();
    sideBar.setTextView(floatingLetterView);
    sideBar.setVisibility(View.GONE);
    selectLayout.setVisibility(View.GONE);
    hideSourceView();

    // Ripple drawables are applied only on Lollipop and later.
    if (CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
      contactList.setSelector(R.drawable.ripple_bg_white);
      exportButton.setBackgroundResource(R.drawable.ripple_bg);
    }
    selectLayout.setVisibility(View.GONE);
    hideEmptyView();

    batchButton.setEnabled(false);
  }

  /**
   * Description：初始化视图
   */
  private void findViews() {
    backButton = (ImageButton) findViewById(R.id.ib_back);
    sourceView = (TextView) findViewById(R.id.tv_src);
    exportButton = (Button) findViewById(R.id.btn_export_contact);
    contactList = (ListView) findViewById(R.id.lv_contact_bak);
    noSimView = (ImageView) findViewById(R.id.iv_none_sim);
    loadProgress = (ProgressBar) findViewById(R.id.pb_load);
    loadText = (TextView) findViewById(R.id.tv_load);
    tipLayout = (LinearLayout) findViewById(R.id.ll_tip);
    knowButton = (ImageButton) findViewById(R.id.ib_i_know);
    sideBar = (SideBar) findViewById(R.id.sidebar);
    floatingLetterView = (TextView) findViewById(R.id.dialog);
    selectLayout = (RelativeLayout) findViewById(R.id.rl_sel);
    closeButton = (ImageButton) findViewById(R.id.ib_close);
    selectTitleView = (TextView) findViewById(R.id.tv_sel_title);
    selectButton = (Button) findViewById(R.id.btn_sel);
    emptyImageView = (ImageView) findViewById(R.id.iv_empty);
    emptyTextView = (TextView) findViewById(R.id.tv_empty);
    batchButton = (Button) findViewById(R.id.btn_batch);
    importButton = (Button) findViewById(R.id.btn_impt);
  }

  private void hideSourceView() {
    sourceView.setVisibility(View.INVISIBLE);
  }

  private void hideEmptyView() {
    emptyImageView.setVisibility(View.GONE);
    emptyTextView.setVisibility(View.GONE);
  }

  private void showEmptyView() {
    emptyImageView.setVisibility(View.VISIBLE);
    emptyTextView.setVisibility(View.VISIBLE);
  }

  /**
   * Wires every control. Most handlers tell selection mode by selectLayout being VISIBLE, and they
   * keep Person's select and showChk flags and selectedCount in step.
   */
  private void setListeners() {
    sourceView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the source-switch dialog anchored at the label.
        confirmDialog.show(sourceView);
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goBack();
      }
    });

    // Checks that the current source has data and, for SIM, that no read is still running. It then
    // collects the contacts to export and opens the format menu.
    exportButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isPhoneSource) {

          if (phoneContacts == null) {
            ToastUtil.showToast(LocalContactActivity.this, R.string.phone_contact_not_exist);
            return;
          }
          if (phoneContacts.size() == 0) {
            ToastUtil.showToast(LocalContactActivity.this, R.string.phone_contact_not_exist);
            return;
          }
        } else {
          // Blocks export while the SIM worker thread is still filling simContacts.
          if (loadingSim) {
            ToastUtil.showToastText(LocalContactActivity.this, "");
            return;
          }

          if (simContacts == null) {
            ToastUtil.showToast(LocalContactActivity.this, R.string.sim_contact_not_exist);
            return;
          }

          if (simContacts.size() == 0) {
            ToastUtil.showToast(LocalContactActivity.this, R.string.sim_contact_not_exist);
            return;
          }
        }

        ArrayList<Person> selectedPersons = new ArrayList<>();

        // In selection mode only the rows that show a checkbox and are ticked go out. Otherwise
        // every loaded person does, because exitSelectMode and resetSelection leave them all
        // marked selected.
        if (selectLayout.getVisibility() == View.VISIBLE) {

          //只导出被选中项
          for (Person p : personList) {
            if (p.isShowChk() && p.isSelect()) {
              selectedPersons.add(p);
            }
          }
        } else {
          // 所有联系人
          selectedPersons.addAll(personList);
        }

        if (selectedPersons.size() == 0) {
          ToastUtil.showToast(LocalContactActivity.this, R.string.none_contact_selected);
          return;
        }

        showExportMenu(selectedPersons);
      }
    });

    // Enters selection mode with checkboxes shown and nothing ticked, so the count starts at 0.
    batchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 取消全选
        for (Person p : personList) {
          p.setSelect(false);
          p.setShowChk(true);
        }
        selectedCount = 0;
        adapter.notifyDataSetChanged();
        selectButton.setText("全选");
        enterSelectMode();
      }
    });

    // The button's own label holds the toggle state: "全选" ticks every row and switches the label
    // to "取消"; "取消" unticks all and switches it back.
    selectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Guards against a tap before any list has been loaded.
        if (personList == null || adapter == null) return;
        if (selectButton.getText().toString().equals("全选")) {
          // 全选
          for (Person p : personList) {
            p.setSelect(true);
          }
          selectedCount = personList.size();
          selectButton.setText("取消");
        } else if (selectButton.getText().toString().equals("取消")) {
          for (Person p : personList) {
            p.setSelect(false);
          }
          selectedCount = 0;
          selectButton.setText("全选");
        }

        adapter.notifyDataSetChanged();
        updateSelectTitle();
      }
    });

    // In selection mode a tap ticks or unticks the row. Otherwise it opens the detail screen with
    // the person's id and contact_data_src set to 0 for phone or 1 for SIM.
    contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (selectLayout.getVisibility() == View.VISIBLE) {
          toggleSelect(position);
        } else {
          Intent intent = new Intent(LocalContactActivity.this, ContactDetailActivity.class);
          intent.putExtra("contact_id", personList.get(position).getId());

          if (isPhoneSource) {
            intent.putExtra("contact_data_src", 0);
          } else {
            intent.putExtra("contact_data_src", 1);
          }

          startActivity(intent);
        }
      }
    });

    // A long press also turns the export tip off for good. If selection mode is already on, it
    // leaves it; otherwise it enters it with only the pressed row ticked, so the count is 1.
    contactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AppCachePrefs.setShowExptContactTip(false);
        tipLayout.setVisibility(View.GONE);

        if (selectLayout.getVisibility() == View.VISIBLE) {
          exitSelectMode();
        } else {
          // 单选
          for (Person p : personList) {
            p.setSelect(false);
            p.setShowChk(true);
          }
          personList.get(position).setSelect(true);
          selectedCount = 1;
          adapter.notifyDataSetChanged();
          selectButton.setText("全选");
          enterSelectMode();
        }
        return true;
      }
    });

    knowButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppCachePrefs.setShowExptContactTip(false);
        tipLayout.setVisibility(View.GONE);
      }
    });

    // 设置右侧触摸监听
    sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
      @Override
      public void onTouchingLetterChanged(String s) {
        // 该字母首次出现的位置
        int position = adapter.getPositionForSection(s.charAt(0));
        if (position != -1) {
          contactList.setSelection(position);
        }
      }
    });

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        exitSelectMode();
      }
    });

    // Opens the import-method screen; a RESULT_OK reply reloads the phone list in
    // onActivityResult.
    importButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(hostActivity, ContactImptWayListActivity.class);
        startActivityForResult(intent, REQUEST_IMPORT);
      }
    });
  }

  /**
   * The title shows just the selected count, for example "3".
   */
  private void updateSelectTitle() {
    selectTitleView.setText("" + selectedCount + "");
  }

  /**
   * Hiding the source label while selecting stops the user from switching source in the middle of
   * a selection.
   */
  private void enterSelectMode() {
    selectLayout.setVisibility(View.VISIBLE);
    updateSelectTitle();
    sourceView.setVisibility(View.GONE);
  }

  /**
   * Returns every person to the normal state, selected but with no checkbox, so a later export
   * outside selection mode exports the whole list.
   */
  private void exitSelectMode() {
    for (Person p : personList) {
      p.setSelect(true);
      p.setShowChk(false);
    }

    adapter.notifyDataSetChanged();
    selectLayout.setVisibility(View.GONE);
    sourceView.setVisibility(View.VISIBLE);
  }

  /**
   * Changes selectedCount by one per tap. Example: with 3 contacts and 2 ticked, ticking the third
   * makes the count 3, which equals the list size, so the button offers "取消"; unticking any one
   * sets it back to "全选".
   */
  private void toggleSelect(int position) {
    if (personList.get(position).isSelect()) {
      personList.get(position).setSelect(false);
      selectedCount--;
    } else {
      personList.get(position).setSelect(true);
      selectedCount++;
    }
    adapter.notifyDataSetChanged();
    if (selectedCount == personList.size()) {
      selectButton.setText("取消");
    } else {
      selectButton.setText("全选");
    }
    updateSelectTitle();
  }

  /**
   * Runs only once the contacts permission is held. It creates the sort and file helpers the
   * handlers and writers need, and keeps export off until the phone handler turns it on.
   */
  private void initData() {
    contactManager = PinyinConverter.getInstance();
    comparator = new ContactComparator();
    fileUtil = new FileUtil();
    exportButton.setEnabled(false);
    loadPhoneContacts();
  }

  /**
   * A cached non-empty list is shown again straight away. A null or empty list is read again on a
   * new thread, which then posts MSG_PHONE_LOADED so the list is built on the main thread.
   */
  private void loadPhoneContacts() {
    resetSelection();
    if (phoneContacts != null && phoneContacts.size() > 0) {
      phoneHandler.sendEmptyMessage(MSG_PHONE_LOADED);
    } else {
      new Thread(new Runnable() {
        @Override
        public void run() {
          // The list is assigned on the worker thread; the handler reads phoneContacts only after
          // the message posted next arrives.
          phoneContacts = ContactManager.withContext(hostActivity)
                                        .loadContactList();
          phoneHandler.sendEmptyMessage(MSG_PHONE_LOADED);
        }
      }).start();
    }
  }

  /**
   * On the first SIM read it shows the progress views, sets loadingSim and reads on a new thread.
   * Later calls reuse simContacts. The handler is told only while isPhoneSource is still false, so
   * switching back to phone during a slow read does not replace the phone list.
   */
  private void loadSimContacts() {
    resetSelection();
    if (simContacts == null) {
      contactList.setVisibility(View.GONE);
      loadProgress.setVisibility(View.VISIBLE);
      loadText.setVisibility(View.VISIBLE);
      noSimView.setVisibility(View.GONE);
      selectLayout.setVisibility(View.GONE);
      loadingSim = true;
      new Thread(new Runnable() {
        @Override
        public void run() {
          // 读取SIM信息
          simContacts = ContactManager.withContext(LocalContactActivity.this).loadSimContactRefs();
          if (!isPhoneSource) {
            simHandler.sendEmptyMessage(MSG_SIM_LOADED);
          }

          // Cleared only after the read has finished, so the export button's loadingSim check
          // covers the whole read.
          loadingSim = false;
        }
      }).start();
    } else {
      if (!isPhoneSource) {
        simHandler.sendEmptyMessage(MSG_SIM_LOADED);
      }
      loadingSim = false;
    }
  }

  /**
   * Puts the selection back to normal: bar hidden, button reset to "全选", every person selected
   * with no checkbox, and the count equal to the list size. It works before any list exists.
   */
  private void resetSelection() {
    selectLayout.setVisibility(View.GONE);
    selectButton.setText("全选");
    if (personList != null) {
      for (Person p : personList) {
        p.setSelect(true);
        p.setShowChk(false);
      }

      selectedCount = personList.size();
    }

    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * From Android M, storage access is checked first. Without it, the choice is kept in pendingWay
   * and pendingPersons and permission is requested, and onPermissionGranted finishes the export.
   */
  private void exportWithPermission(final int way, final ArrayList<Person> persons) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (PermissionHelper.hasPermission(hostActivity, PermissionUtil.STORAGE_PERMISSIONS)) {
        // 已授权
        exportByWay(way, persons);
      } else {
        // 未授权，申请权限；授权后再导出
        pendingWay = way;
        pendingPersons = persons;
        PermissionHelper.requestPermission(hostActivity,
            "该功能正常运行需要获取存储卡读写权限", 10002,
            PermissionUtil.STORAGE_PERMISSIONS);
      }
    } else {
      exportByWay(way, persons);
    }
  }

  /**
   * Maps the menu index to a writer: 0 Excel, 1 vCard, 2 text, 3 CSV. Any other value does
   * nothing.
   */
  private void exportByWay(final int way, final ArrayList<Person> persons) {
    switch (way) {

      case 0:
        exportExcel(persons);
        break;

      case 1:
        exportVcard(persons);
        break;

      case 2:
        exportTxt(persons);
        break;

      case 3:
        exportCsv(persons);
        break;

    }
  }

  /**
   * Builds the export action sheet. The order of the items must match the indexes in the listener
   * below, where 0 to 3 are the file formats and 4 is cloud upload. The header includes
   * persons.size(), for example 5 when five contacts were picked.
   */
  private void showExportMenu(final ArrayList<Person> persons) {
    ArrayList<MenuItem2> items = new ArrayList<>();
    items.add(
        new MenuItem2(R.drawable.file_xls,
            getResources().getString(R.string.export_excel)));
    items.add(
        new MenuItem2(R.drawable.file_vcf,
            getResources().getString(R.string.export_vcf)));
    items.add(
        new MenuItem2(R.drawable.file_txt,
            getResources().getString(R.string.export_txt)));
    items.add(
        new MenuItem2(R.drawable.file_csv,
            getResources().getString(R.string.export_csv)));
    items.add(
        new MenuItem2(R.drawable.cloud_upload,
            getResources().getString(R.string.upload_to_cloud)));

    String header = getResources().getString(R.string.export_contact)
                    + "(" + getResources().getString(R.string.total)
                    + " " + persons.size()
                    + " " + getResources().getString(R.string.person)
                    + " )";
    ActionSheet as = ActionSheet.create(this);
    as.setHeader(R.drawable.item_export, header, items);
    as.show();

    as.setListener(new ActionSheet.ActionSheetListener() {
      @Override
      public void onItemSelected(int whichOne) {
        switch (whichOne) {
          case 0:
            // Each file format first checks that external storage is available and stops with a
            // toast if it is not.
            if (!ScreenUtils.isSdCardAvailable()) {
              ToastUtil.showToast(LocalContactActivity.this, R.string.check_sd_tip);
              return;
            }
            exportWithPermission(0, persons);
            break;

          case 1:
            if (!ScreenUtils.isSdCardAvailable()) {
              ToastUtil.showToast(LocalContactActivity.this, R.string.check_sd_tip);
              return;
            }
            exportWithPermission(1, persons);
            break;

          case 2:
            if (!ScreenUtils.isSdCardAvailable()) {
              ToastUtil.showToast(LocalContactActivity.this, R.string.check_sd_tip);
              return;
            }
            exportWithPermission(2, persons);
            break;

          case 3:
            if (!ScreenUtils.isSdCardAvailable()) {
              ToastUtil.showToast(LocalContactActivity.this, R.string.check_sd_tip);
              return;
            }
            exportWithPermission(3, persons);
            break;

          // Cloud upload: a user who is not logged in is sent to login, and nothing happens when
          // that screen returns. A paid user starts a cloud session request; anyone else sees a
          // tip dialog.
          case 4:
            if (!UserSession.getInstance().isLoggedIn()) {
              Intent intent = new Intent(hostActivity, LoginActivity.class);
              startActivityForResult(intent, REQUEST_LOGIN);
            } else {
              if (UserSession.getInstance().isPaidUser()) {
                requestCloudSession();
              } else {
                TipDialog.create(hostActivity)
                         .showMessage(getResources().getString(R.string.out_time_tip));
              }
            }
            break;
        }
      }
    });
  }

  /**
   * The file name is the contact string, then the current time from DateFormatter, then the
   * extension. dirPath and fileName are set and the progress task started on the main thread
   * before the writer thread begins, so that progress messages find exportTask ready.
   */
  private void exportCsv(final ArrayList<Person> persons) {
    final String fileTime = DateFormatter.formatNow();
    fileName = getResources().getString(R.string.contact) + fileTime + ".csv";
    dirPath = fileUtil.getRootPath() + "通讯备份"
              + File.separator + "联系人";
    // The way argument is 0 in all four export methods.
    showExportProgress(persons, 0);
    new Thread(new Runnable() {
      @Override
      public void run() {
        writeCsv(persons, fileTime);
      }
    }).start();
  }

  private void exportExcel(final ArrayList<Person> persons) {
    final String fileTime = DateFormatter.formatNow();
    fileName = getResources().getString(R.string.contact) + fileTime + ".xls";
    dirPath = fileUtil.getRootPath() + "通讯备份"
              + File.separator + "联系人";
    showExportProgress(persons, 0);
    new Thread(new Runnable() {
      @Override
      public void run() {
        writeExcel(persons, fileTime);
      }
    }).start();
  }

  private void exportTxt(final ArrayList<Person> persons) {
    final String fileTime = DateFormatter.formatNow();
    fileName = getResources().getString(R.string.contact) + fileTime + ".txt";
    dirPath = fileUtil.getRootPath() + "通讯备份"
              + File.separator + "联系人";
    showExportProgress(persons, 0);
    new Thread(new Runnable() {
      @Override
      public void run() {
        writeTxt(persons, fileTime);
      }
    }).start();
  }

  private void exportVcard(final ArrayList<Person> persons) {
    final String fileTime = DateFormatter.formatNow();
    fileName = getResources().getString(R.string.contact) + fileTime + ".vcf";
    dirPath = fileUtil.getRootPath() + "通讯备份"
              + File.separator + "联系人";
    showExportProgress(persons, 0);
    new Thread(new Runnable() {
      @Override
      public void run() {
        writeVcard(persons, fileTime);
      }
    }).start();
  }

  /**
   * Needs dirPath and fileName set first, because the shown target path is built from them. It
   * also sets exportTotal, which the success message reports.
   */
  private void showExportProgress(final ArrayList<Person> persons, final int way) {
    exportTotal = persons.size();
    exportTask = ExportTask.obtain(LocalContactActivity.this);
    exportTask.setup(exportTotal, dirPath
                                  + File.separator
                                  + fileName, way, null);
    exportTask.start();
  }

  /**
   * Writes one CSV record per contact, in UTF-8, with no header row. The column order is name,
   * phone1, phone2, email, address, company, position. isPhoneSource picks ContactManager's full
   * export or its SIM export. After the callbacks, the file is closed, success is posted and a
   * CallLogEntry for the file is handed to ExportUploader. Exceptions here are only printed.
   */
  private void writeCsv(final ArrayList<Person> persons, final String fileTime) {

    fileUtil.getOrCreateFile(dirPath, fileName);
    String filePath = dirPath + File.separator + fileName;
    final CsvWriter csvWriter = new CsvWriter(filePath, ',', Charset.forName("UTF-8"));


    try {
      if (isPhoneSource) {
        //完整导出
        ContactManager.withContext(this).exportContacts(
            persons, new ContactManager.ContactFieldsCallback() {
              @Override
              public void onContactFields(String name, String phone1, String phone2,
                                          String email, String address,
                                          String company, String position, int count) {

                String newName = name;
                String newPhone1 = phone1;
                String newPhone2 = phone2;
                String newEmail = email;
                String newAddress = address;
                String newCompany = company;
                String newPosition = position;

                try {
                  String[] contents =
                      {newName, newPhone1, newPhone2, newEmail, newAddress, newCompany, newPosition};
                  csvWriter.writeRecord(contents);

                  // Progress message with the default what of 0, carrying the callback's count and
                  // the contact's name for the progress view.
                  Message msg = exportHandler.obtainMessage();
                  msg.arg1 = count;
                  msg.obj = name;
                  exportHandler.sendMessage(msg);
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            });
      } else {
        // SIM导出
        ContactManager.withContext(this).exportSimContacts(persons,
            new ContactManager.ContactFieldsCallback() {
              @Override
              public void onContactFields(String name, String phone1, String phone2,
                                          String email, String address, String company,
                                          String position, int count) {
                String newName = name;
                String newPhone1 = phone1;
                String newPhone2 = phone2;
                String newEmail = email;
                String newAddress = address;
                String newCompany = company;
                String newPosition = position;

                try {
                  String[] contents =
                      {newName, newPhone1, newPhone2, newEmail, newAddress, newCompany, newPosition};
                  csvWriter.writeRecord(contents);
                  Message msg = exportHandler.obtainMessage();
                  msg.arg1 = count;
                  msg.obj = name;
                  exportHandler.sendMessage(msg);
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            });
      }
      // 全部写入后关闭文件
      csvWriter.close();
      // Success carries exportTotal as arg1, so onProgress reports the full count before the task
      // finishes.
      exportHandler.obtainMessage(1, exportTotal, 0).sendToTarget();
      CallLogEntry record = new CallLogEntry(0, fileTime,
          dirPath + File.separator + fileName);
      new ExportUploader(this).upload(record);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds an .xls workbook with jxl: one sheet named with the contact string, column titles in
   * row 0 and each contact's seven fields in row count. For example, a callback with count 3 fills
   * row 3 in columns 0 to 6. Every callback adds the title cells again at the same row 0
   * positions.
   */
  private void writeExcel(final ArrayList<Person> persons, final String fileTime) {

    File file = fileUtil.getOrCreateFile(dirPath, fileName);

    try {
      final WritableWorkbook wwb = Workbook.createWorkbook(file);
      // 创建第一个sheet
      final String contact = getResources().getString(R.string.contact);
      final WritableSheet sheet = wwb.createSheet(contact, 0);

      if (isPhoneSource) {

        // 写入数据
        ContactManager.withContext(this).exportContacts(persons,
            new ContactManager.ContactFieldsCallback() {
              @Override
              public void onContactFields(String name, String phone1, String phone2,
                                          String email, String address,
                                          String company, String position, int count) {
                // 写入字段标题
                Label nameLabel = new Label(0, 0, "姓名");
                Label phone1Label = new Label(1, 0, "手机");
                Label phone2Label = new Label(2, 0, "宅电");
                Label emailLabel = new Label(3, 0, "Email");
                Label addressLabel = new Label(4, 0, "地址");
                Label companyLabel = new Label(5, 0, "工作单位");
                Label pstLabel = new Label(6, 0, "职位");

                try {
                  sheet.addCell(nameLabel);
                  sheet.addCell(phone1Label);
                  sheet.addCell(phone2Label);
                  sheet.addCell(emailLabel);
                  sheet.addCell(addressLabel);
                  sheet.addCell(companyLabel);
                  sheet.addCell(pstLabel);

                  Label nameLb = new Label(0, count, name);
                  Label phone1Lb = new Label(1, count, phone1);
                  Label phone2Lb = new Label(2, count, phone2);
                  Label emailLb = new Label(3, count, email);
                  Label addressLb = new Label(4, count, address);
                  Label companyLb = new Label(5, count, company);
                  Label positionLb = new Label(6, count, position);
                  sheet.addCell(nameLb);
                  sheet.addCell(phone1Lb);
                  sheet.addCell(phone2Lb);
                  sheet.addCell(emailLb);
                  sheet.addCell(addressLb);
                  sheet.addCell(companyLb);
                  sheet.addCell(positionLb);

                  Message msg = exportHandler.obtainMessage();
                  msg.arg1 = count;
                  msg.obj = name;
                  exportHandler.sendMessage(msg);
                } catch (RowsExceededException e) {
                  e.printStackTrace();
                } catch (WriteException e) {
                  e.printStackTrace();
                }
              }
            });
      } else {

        // 写入数据
        ContactManager.withContext(this).exportSimContacts(persons,
            new ContactManager.ContactFieldsCallback() {
              @Override
              public void onContactFields(String name, String phone1, String phone2,
                                          String email, String address, String company,
                                          String position, int count) {
                // 写入字段标题
                Label nameLabel = new Label(0, 0, "姓名");
                Label phone1Label = new Label(1, 0, "手机");
                Label phone2Label = new Label(2, 0, "宅电");
                Label emailLabel = new Label(3, 0, "Email");
                Label addressLabel = new Label(4, 0, "地址");
                Label companyLabel = new Label(5, 0, "工作单位");
                Label pstLabel = new Label(6, 0, "职位");

                try {
                  sheet.addCell(nameLabel);
                  sheet.addCell(phone1Label);
                  sheet.addCell(phone2Label);
                  sheet.addCell(emailLabel);
                  sheet.addCell(addressLabel);
                  sheet.addCell(companyLabel);
                  sheet.addCell(pstLabel);

                  Label nameLb = new Label(0, count, name);
                  Label phone1Lb = new Label(1, count, phone1);
                  Label phone2Lb = new Label(2, count, phone2);
                  Label emailLb = new Label(3, count, email);
                  Label addressLb = new Label(4, count, address);
                  Label companyLb = new Label(5, count, company);
                  Label positionLb = new Label(6, count, position);
                  sheet.addCell(nameLb);
                  sheet.addCell(phone1Lb);
                  sheet.addCell(phone2Lb);
                  sheet.addCell(emailLb);
                  sheet.addCell(addressLb);
                  sheet.addCell(companyLb);
                  sheet.addCell(positionLb);
                  Message msg = exportHandler.obtainMessage();
                  msg.arg1 = count;
                  msg.obj = name;
                  exportHandler.sendMessage(msg);
                } catch (RowsExceededException e) {
                  e.printStackTrace();
                } catch (WriteException e) {
                  e.printStackTrace();
                }
              }
            });
      }
      // 全部写入后关闭文件
      wwb.write();
      wwb.close();
      exportHandler.obtainMessage(1, exportTotal, 0).sendToTarget();
      CallLogEntry record = new CallLogEntry(0, fileTime,
          dirPath + File.separator + fileName);
      new ExportUploader(this).upload(record);
    } catch (IOException | WriteException e) {
      e.printStackTrace();
      exportHandler.sendEmptyMessage(2);
    }
  }

  /**
   * Writes each contact as seven labeled lines followed by a dashed separator line. An IOException
   * while opening or closing the file reports failure.
   */
  private void writeTxt(final ArrayList<Person> persons, final String fileTime) {
    File file = fileUtil.getOrCreateFile(dirPath, fileName);

    try {
      final FileWriter fileWriter = new FileWriter(file);
      final BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

      if (isPhoneSource) {
        ContactManager.withContext(this).exportContacts(persons,
            new ContactManager.ContactFieldsCallback() {
              @Override
              public void onContactFields(String name, String phone1, String phone2,
                                          String email, String address, String company,
                                          String position, int count) {
                String titleName = "姓名： ";
                String titlePhone1 = "手机： ";
                String titlePhone2 = "宅电： ";
                // This title has no colon of its own; it is added when the email line is written.
                String titleEmail = "Email";
                String titleAddress = "地址： ";
                String titleCompany = "工作单位： ";
                String titlePosition = "职位： ";

                try {
                  bufferedWriter.write(titleName + name);
                  bufferedWriter.newLine();
                  bufferedWriter.write(titlePhone1 + phone1);
                  bufferedWriter.newLine();
                  bufferedWriter.write(titlePhone2 + phone2);
                  bufferedWriter.newLine();
                  bufferedWriter.write(titleEmail + "： " + email);
                  bufferedWriter.newLine();
                  bufferedWriter.write(titleAddress + address);
                  bufferedWriter.newLine();
                  bufferedWriter.write(titleCompany + company);
                  bufferedWriter.newLine();
                  bufferedWriter.write(titlePosition + position);
                  bufferedWriter.newLine();
                  bufferedWriter.write("----------------------------------------------");
                  bufferedWriter.newLine();

                  Message msg = exportHandler.obtainMessage();
                  msg.arg1 = count;
                  msg.obj = name;
                  exportHandler.sendMessage(msg);
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            });
      } else {
        ContactManager.withContext(this).exportSimContacts(persons,
            new ContactManager.ContactFieldsCallback() {
              @Override
              public void onContactFields(String name, String phone1, String phone2,
                                          String email, String address, String company,
                                          String position, int count) {
                String titleName = "姓名： ";
                String titlePhone1 = "手机： ";
                String titlePhone2 = "宅电： ";
                String titleEmail = "Email";
                String titleAddress = "地址： ";
                String titleCompany = "工作单位： ";
                String titlePosition = "职位： ";
                try {
                  bufferedWriter.write(titleName + name);
                  bufferedWriter.newLine();
                  bufferedWriter.write(titlePhone1 + phone1);
                  bufferedWriter.newLine();
                  bufferedWriter.write(titlePhone2 + phone2);
                  bufferedWriter.newLine();
                  bufferedWriter.write(titleEmail + "： " + email);
                  bufferedWriter.newLine();
                  bufferedWriter.write(titleAddress + address);
                  bufferedWriter.newLine();
                  bufferedWriter.write(titleCompany + company);
                  bufferedWriter.newLine();
                  bufferedWriter.write(titlePosition + position);
                  bufferedWriter.newLine();
                  bufferedWriter.write("----------------------------------------------");
                  bufferedWriter.newLine();

                  Message msg = exportHandler.obtainMessage();
                  msg.arg1 = count;
                  msg.obj = name;
                  exportHandler.sendMessage(msg);
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            });
      }
      // 全部写入后关闭文件
      bufferedWriter.close();
      exportHandler.obtainMessage(1, exportTotal, 0).sendToTarget();
      CallLogEntry record = new CallLogEntry(0, fileTime,
          dirPath + File.separator + fileName);
      new ExportUploader(this).upload(record);
    } catch (IOException e) {
      e.printStackTrace();
      exportHandler.sendEmptyMessage(2);
    }
  }

  /**
   * Writes one vCard per contact, each followed by a newline, into a single .vcf file.
   */
  private void writeVcard(final ArrayList<Person> persons, final String fileTime) {
    File file = fileUtil.getOrCreateFile(dirPath, fileName);

    // One composer is shared by every callback of this export.
    final VCardComposer composer = new VCardComposer();
    try {
      final FileWriter fileWriter = new FileWriter(file);
      final BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

      if (isPhoneSource) {

        ContactManager.withContext(this).exportContacts(persons,
            new ContactManager.ContactFieldsCallback() {
              @Override
              public void onContactFields(String name, String phone1, String phone2,
                                          String email, String address,
                                          String company, String position, int count) {
                ContactStruct contact = new ContactStruct();

                // 名称
                if (name != null) {
                  contact.name = name;
                }

                // 电话
                ArrayList<String> homeNumbers = DelimitedStrings.splitToList(phone1);
                if (homeNumbers != null) {
                  for (String number : homeNumbers) {
                    if (number != null) {
                      contact.addPhone(2, number, null, true);
                    }
                  }
                }

                ArrayList<String> officeNumbers = DelimitedStrings.splitToList(phone2);
                if (officeNumbers != null) {
                  for (String number : officeNumbers) {
                    if (number != null) {
                      contact.addPhone(1, number, null, true);
                    }
                  }
                }

                // 邮箱
                ArrayList<String> home_emails = DelimitedStrings.splitToList(email);
                if (home_emails != null) {
                  for (String home_email : home_emails) {
                    if (home_email != null) {
                      contact.addContactmethod(1, 1, home_email, null, true);
                    }
                  }
                }

                // 地址
                ArrayList<String> home_addresses = DelimitedStrings.splitToList(address);
                if (home_addresses != null) {
                  for (String home_address : home_addresses) {
                    if (home_address != null) {
                      contact.addContactmethod(2, 1, home_address, null, true);
                    }
                  }
                }

                // 公司、职位
                ArrayList<String> organizations = DelimitedStrings.splitToList(company);
                // Companies and positions are paired by index. When there are fewer positions than
                // companies, the extra companies get a null position; for example, two companies
                // and one position give the second company no position.
                ArrayList<String> position_lst = DelimitedStrings.splitToList(position);
                if (organizations != null) {
                  try {
                    for (int i = 0; i < organizations.size(); i++) {
                      contact.addOrganization(4,
                          organizations.get(i), position_lst != null && i < position_lst.size() ? position_lst.get(i) : null, true);
                    }
                  } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
                String vcards = null;
                try {
                  vcards = composer.createVCard(contact, 2);

                  bufferedWriter.write(vcards);
                  bufferedWriter.newLine();

                  Message msg = exportHandler.obtainMessage();
                  msg.arg1 = count;
                  msg.obj = name;
                  exportHandler.sendMessage(msg);
                } catch (VCardException e) {
                  e.printStackTrace();
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            });
      } else {

        // SIM contacts are given single values per field, so each non-null field is added once
        // without splitting.
        ContactManager.withContext(this).exportSimContacts(persons,
            new ContactManager.ContactFieldsCallback() {
              @Override
              public void onContactFields(String name, String phone1,
                                          String phone2, String email, String address,
                                          String company, String position, int count) {
                ContactStruct contact = new ContactStruct();

                // 姓名
                if (name != null) {
                  contact.name = name;
                }

                // 电话
                if (phone1 != null) {
                  contact.addPhone(2, phone1, null, true);
                }

                if (phone2 != null) {
                  contact.addPhone(1, phone2, null, true);
                }

                // 邮箱
                if (email != null) {
                  contact.addContactmethod(1, 1, email, null, true);
                }

                // 地址
                if (address != null) {
                  contact.addContactmethod(2, 1,
                      address, null, true);
                }

                // 公司、职位
                if (company != null) {
                  contact.addOrganization(4,
                      company, position, true);
                }

                String vcards = null;
                try {
                  vcards = composer.createVCard(contact, 2);

                  bufferedWriter.write(vcards);
                  bufferedWriter.newLine();

                  Message msg = exportHandler.obtainMessage();
                  msg.arg1 = count;
                  msg.obj = name;
                  exportHandler.sendMessage(msg);
                } catch (VCardException e) {
                  e.printStackTrace();
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            });
      }
      // 全部写入后关闭文件
      bufferedWriter.close();
      exportHandler.obtainMessage(1, exportTotal, 0).sendToTarget();
      CallLogEntry record = new CallLogEntry(0, fileTime,
          dirPath + File.separator + fileName);
      new ExportUploader(this).upload(record);
    } catch (IOException e) {
      e.printStackTrace();
      exportHandler.sendEmptyMessage(2);
    }
  }

  /**
   * The literal 10004 used as the request code here is also the value of REQUEST_IMPORT.
   */
  private void requestContactsPermission() {
    PermissionHelper.requestPermission(this,
        "该功能正常运行需要获取手机通讯录读写权限", 10004,
        PermissionUtil.CONTACTS_PERMISSIONS);
  }

  /**
   * A grant that includes READ_CONTACTS starts the first load. Otherwise a grant with the export
   * request code and saved contacts resumes the export the user chose. The pending fields are kept
   * after use.
   */
  @Override
  public void onPermissionGranted(int requestCode, @NonNull List<String> perms) {
    if (perms != null) {
      if (perms.contains("android.permission.READ_CONTACTS")) {
        initData();
      } else if (requestCode == REQUEST_EXPORT && pendingPersons != null) {
        exportByWay(pendingWay, pendingPersons);
      }
    }
  }

  /**
   * Any denial, for contacts or for storage, shows the system settings prompt; its outcome comes
   * back to onActivityResult as REQUEST_APP_SETTINGS.
   */
  @Override
  public void onPermissionDenied(int requestCode, @NonNull List<String> perms) {
    new AppSettingsDialog.Builder(this).setTitle("权限已经被您拒绝")
                                       .setRationale("如果不打开权限则无法"
                                          + "使用该功能,"
                                          + "点击确定去打开权限")
                                       .setRequestCode(REQUEST_APP_SETTINGS)
                                       .build()
                                       .show();
  }

  /**
   * The raw result goes to PermissionHelper, which calls back onPermissionGranted or
   * onPermissionDenied.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forward result to the helper
    PermissionHelper.handleResult(
        requestCode, permissions, grantResults, this
    );
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent keyEvent) {
    // Repeated menu key events from a held key are consumed; the first press and all other keys
    // are handled normally.
    if (keyEvent.getRepeatCount() > 0) {
      switch (keyEvent.getKeyCode()) {
        case KeyEvent.KEYCODE_MENU:
          //Key is being pressed so consume
          return true;
      }
    }
    // Process all other Keys as normal
    return super.dispatchKeyEvent(keyEvent);
  }

  /**
   * Login returns without action. A successful cloud export shows a snackbar. Returning from the
   * settings screen loads the contacts if the permission is now held and closes the screen if it
   * is not. A successful import reloads the phone contacts.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case REQUEST_LOGIN:
        break;

      case REQUEST_EXPORT:
        if (resultCode == RESULT_OK) {
          String message = getResources().getString(R.string.asynced_to_cloud_server);
          SnackbarHelper.showSnack(hostActivity, backButton, message);
        }
        break;

      case REQUEST_APP_SETTINGS:
        if (PermissionUtil.hasContactsPermission(this)) {
          initData();
        } else {
          finish();
        }
        break;

      case REQUEST_IMPORT:
        if (resultCode == RESULT_OK) {
          reloadPhoneContacts();
        }
        break;
    }
  }

  /**
   * Unlike loadPhoneContacts, this always reads the contacts again instead of reusing the cache,
   * so contacts that were just imported appear. exitSelectMode runs on the current personList
   * before the new one is built.
   */
  private void reloadPhoneContacts() {
    resetSelection();
    hideEmptyView();
    exitSelectMode();
    new Thread(new Runnable() {
      @Override
      public void run() {
        phoneContacts = ContactManager.withContext(hostActivity)
                                      .loadContactList();
        phoneHandler.sendEmptyMessage(MSG_PHONE_LOADED);
      }
    }).start();
  }

  /**
   * Collects every person whose select flag is set. Outside selection mode that is the whole list;
   * inside it, the ticked rows. The persons and session id travel through the CustomApp singleton
   * rather than the Intent, and only the source flag goes as an extra.
   */
  private void startCloudExport(final String sessionId) {
    ArrayList<Person> persons = new ArrayList<>();
    for (Person p : personList) {
      if (p.isSelect()) {
        persons.add(p);
      }
    }

    Intent intent = new Intent(this, ExptToCloudContactActivity.class);
    CustomApp.getInstance().setPersons(persons);
    CustomApp.getInstance().setSessionId(sessionId);

    if (isPhoneSource) {
      intent.putExtra("contact_data_src", 0);
    } else {
      intent.putExtra("contact_data_src", 1);
    }
    startActivityForResult(intent, REQUEST_EXPORT);
  }

  /**
   * Opens a cancelable loading dialog, which httpCallback.onFinish dismisses. It posts the request
   * built by RequestBuilder2 to the server, and httpCallback.onSuccess handles the reply and opens
   * the cloud export screen.
   */
  private void requestCloudSession() {
    LoadingDialog.getInstance()
                 .showWithMessage(hostActivity,
                     getResources().getString(R.string.connecting), true);
    HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/api/10074.do",
        RequestBuilder2.buildUserSkRequest(), httpCallback);
  }
}
