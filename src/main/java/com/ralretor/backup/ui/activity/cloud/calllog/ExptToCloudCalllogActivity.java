/*
 * Gathers the selected call records, optionally merges them with a stored cloud backup, and posts
 * the result to the server. loadState reads the selected records and a stored string from
 * CustomApp. A stored string starting with the marker "start_with_" is treated as plain serialized
 * records; any other non-empty value is treated as ciphertext that needs the six-digit password.
 * The start button goes through verifyAndExport/exportWithPassword or exportStoredData, and every
 * path ends in startExportThread. A worker thread copies records into calllogs and posts one
 * progress message per record. The handler starts uploadBackup on the last message, and
 * uploadBackup merges, serializes, optionally encrypts and passes the body to uploadCalllogs.
 */
package com.ralretor.backup.ui.activity.cloud.calllog;

import callback.HttpCallback;

import app.dialog.ExportTask;
import app.dialog.LoadingDialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.crypto.DesCipher;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util.ScreenUtils;
import app.util2.PhoneNumberNormalizer;
import serializer.CalllogSerializer;
import toast.ToastUtil;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.Calllog;
import com.ralretor.backup.model.bean.vo.CallRec;
import com.ralretor.backup.model.bean.vo.cloud.CloudCalllog;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.view.passwordView.PasswordInputView;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class ExptToCloudCalllogActivity extends BaseGestureActivity {

    public Activity activity;
    public ImageButton backButton;
    public TextView titleView;
    public PasswordInputView pwdInput;
    public PasswordInputView pwdConfirmInput;
    public LinearLayout secondInputLayout;
    public CheckBox showSrcCheck;
    public Button startButton;
    public CheckBox encryptCheck;
    public LinearLayout chkLayout;
    public LinearLayout encryptLayout;
    /**
     * Value from CustomApp.getSessionId(). It is either marker-prefixed serialized records,
     * ciphertext in which "/" was written as "u005C", or null/empty when nothing was stored
     * before.
     */
    public String storedData;
    public ArrayList<CallRec> selectedRecs;
    public ArrayList<Calllog> calllogs;
    /**
     * Records recovered from storedData, which uploadBackup places ahead of local ones; stays null
     * when nothing was decrypted or deserialized.
     */
    public ArrayList<CloudCalllog> cloudCalllogs;
    public ExportTask progressHelper;
    /**
     * Number of progress messages expected; the handler compares each message's arg1 against it to
     * detect the final record.
     */
    public int totalCount;

    /**
     * Receives one message per record copied by runExport: arg1 is the 1-based count and obj is
     * the record name, with null shown as an empty string. With three records, only the message
     * with arg1 == 3 hides the progress dialog, shows the loading dialog and calls uploadBackup,
     * so the upload never starts before every record is in calllogs.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String name = (String) msg.obj;
            if (name == null) {
                name = "";
            }

            progressHelper.update(msg.arg1, name);
            if (msg.arg1 == totalCount) {
                progressHelper.hide();
                LoadingDialog.getInstance().showWithMessage(activity,
                        "\u6b63\u5728\u540c\u6b65\u6570\u636e\u5230\u4e91\u7aef...", true);
                uploadBackup();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expt_to_cloud_calllog);

        this.activity = this;

        // initView must run first because bindViews looks up the views whose visibility and
        // enabled state loadState then changes.
        initView();
        loadState();
    }

    /**
     * There are three modes. Marker-prefixed storedData hides the encrypt section, forces the
     * encrypt box off and enables start. Other non-empty storedData hides the confirm row, the
     * encrypt box and the checkbox row, and disables start until the pwdInput watcher accepts a
     * password. Null or empty storedData enables start with both inputs left as laid out.
     */
    private void loadState() {
        this.selectedRecs = CustomApp.getInstance().getCallRecords();
        this.storedData = CustomApp.getInstance().getSessionId();

        if (storedData != null && storedData.length() > 0) {
            if (storedData.startsWith("start_with_")) {
                titleView.setText(R.string.upload_to_cloud);
                encryptLayout.setVisibility(View.GONE);
                encryptCheck.setEnabled(false);
                encryptCheck.setChecked(false);
                encryptCheck.setTextColor(getResources().getColor(R.color.txt_gray));
                startButton.setEnabled(true);
            } else {
                titleView.setText("");
                secondInputLayout.setVisibility(View.GONE);
                encryptCheck.setVisibility(View.GONE);
                chkLayout.setVisibility(View.GONE);
                startButton.setEnabled(false);
            }
        } else {
            titleView.setText("");
            startButton.setEnabled(true);
        }

        // runExport clears and refills this list on each export, so it must exist before the first
        // start press.
        calllogs = new ArrayList<>();
    }

    private void initView() {
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();

        pwdInput.setFocusable(true);
        pwdInput.setFocusableInTouchMode(true);
        pwdInput.requestFocus();

        // Start stays disabled while the confirm row is hidden; the pwdInput watcher enables it
        // once a six-character password decrypts storedData.
        if (secondInputLayout.getVisibility() != View.VISIBLE) {
            startButton.setEnabled(false);
        }
        // Shows the keyboard 500 ms later from a Timer thread rather than at once during onCreate.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ScreenUtils.showSoftInput(activity, pwdInput);
            }
        }, 500);
    }

    private void bindViews() {
        backButton = findViewById(R.id.ib_back);
        titleView = findViewById(R.id.tv_title);
        pwdInput = findViewById(R.id.passwordInputView0);
        pwdConfirmInput = findViewById(R.id.passwordInputView1);
        secondInputLayout = findViewById(R.id.ll_second_input);
        showSrcCheck = findViewById(R.id.chk_is_show_src);
        startButton = findViewById(R.id.btn_start_expt);
        encryptCheck = findViewById(R.id.chk_is_encrypt);
        chkLayout = findViewById(R.id.ll_chk);
        encryptLayout = findViewById(R.id.ll_encrypt);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });

        showSrcCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pwdInput.setShowSrc(isChecked);
                pwdConfirmInput.setShowSrc(isChecked);
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A checked encrypt box routes through the password checks; an unchecked one skips
                // them and exports straight away.
                boolean needVerify = encryptCheck.isChecked();

                if (needVerify) {
                    verifyAndExport();
                } else {
                    exportStoredData();
                }
            }
        });

        pwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only in encrypted-storage mode, where the confirm row is hidden, does each edit
                // try the password. At six characters it turns "u005C" back into "/" in storedData
                // and decrypts. Start is enabled only if the plaintext starts with "start_with_";
                // a thrown exception and plaintext without the marker are rejected alike.
                if (secondInputLayout.getVisibility() != View.VISIBLE) {
                    String pwd = s.toString();

                    if (pwd.length() == 6) {
                        String key = storedData.replaceAll("u005C", "/");
                        String restoredPwd;

                        try {
                            restoredPwd = DesCipher.decryptText(pwd, key);

                            if (!restoredPwd.startsWith("start_with_")) {
                                ToastUtil.showToast(activity, R.string.calllog_pwd_input_err);
                                startButton.setEnabled(false);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.showToast(activity, R.string.calllog_pwd_input_err);
                            startButton.setEnabled(false);
                            return;
                        }

                        ScreenUtils.hideSoftInput(ExptToCloudCalllogActivity.this.activity);
                        startButton.setEnabled(true);
                    } else {
                        startButton.setEnabled(false);
                    }
                }
            }
        });

        pwdConfirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the keyboard once both fields hold exactly six characters.
                if (s.toString().length() == 6 &&
                        pwdInput.getEditableText().toString().length() == 6) {
                    ScreenUtils.hideSoftInput(activity);
                }
            }
        });

        encryptCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box clears both password fields and the show-source box, so a
                // password must be typed fresh; start is enabled in either state.
                if (isChecked) {
                    encryptLayout.setVisibility(View.VISIBLE);
                    startButton.setEnabled(true);
                    pwdConfirmInput.setText("");
                    pwdInput.setText("");
                    showSrcCheck.setChecked(false);
                } else {
                    encryptLayout.setVisibility(View.GONE);
                    startButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Creates and starts the progress dialog before the worker thread exists, so the handler
     * always finds progressHelper and totalCount set.
     */
    private void startProgress(int totalCount) {
        this.totalCount = totalCount;
        progressHelper = ExportTask.create(this);
        progressHelper.init(this.totalCount, null, 2, null);
        progressHelper.start();
    }

    /**
     * Requires at least six characters in pwdInput. When the confirm row is visible, it also
     * requires at least six characters in pwdConfirmInput and an exact match. It then requires at
     * least one selected record. With stored data present, the password first decrypts it;
     * otherwise export starts directly and the password is used later by uploadBackup to encrypt
     * the body.
     */
    private void verifyAndExport() {
        String pwd = pwdInput.getText().toString();
        String pwdConfirm = pwdConfirmInput.getText().toString();

        if (pwd.length() < 6) {
            ToastUtil.showText(activity, "");
            return;
        }

        if (secondInputLayout.getVisibility() == View.VISIBLE){
            if (pwdConfirm.length() < 6) {
                ToastUtil.showText(activity, "");
                return;
            }

            if (!pwd.equals(pwdConfirm)) {
                ScreenUtils.showSoftInput(activity, pwdConfirmInput);
                ToastUtil.showToast(activity, R.string.pwd_not_same);
                return;
            }
        }

        if (selectedRecs == null || selectedRecs.size() == 0) {
            ToastUtil.showToast(activity, R.string.none_calllog_selected);
            return;
        }

        if (storedData != null && storedData.length() > 0) {
            exportWithPassword(pwd);
        } else {
            startExportThread();
        }
    }

    /**
     * Marker-prefixed storedData has its first 11 characters, the length of "start_with_", cut
     * off; the remainder replaces storedData and is deserialized into cloudCalllogs. Without the
     * marker, cloudCalllogs keeps its previous value.
     */
    private void exportStoredData() {
        if (selectedRecs == null || selectedRecs.size() == 0) {
            ToastUtil.showToast(activity, R.string.none_calllog_selected);
            return;
        }

        if (storedData != null && storedData.startsWith("start_with_")) {
            storedData = storedData.substring(11);

            CalllogSerializer cs = new CalllogSerializer();
            cloudCalllogs = cs.deserialize(storedData);
        }

        startExportThread();
    }

    private void startExportThread() {
        startProgress(selectedRecs.size());

        new Thread(new Runnable() {
            @Override
            public void run() {
                runExport();
            }
        }).start();
    }

    /**
     * Runs on the worker thread. For five records the handler receives arg1 values 1 to 5 and
     * uploads on 5. Both callers reject an empty selection, so at least one message is always
     * sent.
     */
    private void runExport() {
        calllogs.clear();
        int index = 0;

        for (Calllog calllog : selectedRecs) {
            calllogs.add(calllog);
            index++;

            Message msg = handler.obtainMessage();
            msg.arg1 = index;
            msg.obj = calllog.getName();
            handler.sendMessage(msg);
        }
    }

    /**
     * isTempPwdSet is true unless loadState hid the confirm row for encrypted stored data.
     * encryptOptionOpen is true when the encrypt box is hidden, enabled or checked. When both
     * hold, only local records are sent. Otherwise cloud records come first and each local record
     * is appended unless it matches one already in values.
     */
    private void uploadBackup() {
        CalllogSerializer cs = new CalllogSerializer();
        ArrayList<Calllog> values = new ArrayList<>();

        boolean isTempPwdSet = secondInputLayout.getVisibility() != View.GONE;
        boolean encryptOptionOpen = encryptCheck.getVisibility() != View.VISIBLE
                || encryptCheck.isEnabled() || encryptCheck.isChecked();
        if (isTempPwdSet && encryptOptionOpen) {
            for (Calllog c : calllogs) {
                values.add(c);
            }
        } else {
            // 合并云端记录与本地记录，跳过重复项
            if (cloudCalllogs != null) {
                Iterator<CloudCalllog> iterator = cloudCalllogs.iterator();

                while (iterator.hasNext()) {
                    CloudCalllog c = iterator.next();
                    Calllog log = new Calllog();
                    log.setName(c.getName());
                    log.setType(c.getType());
                    log.setDate(c.getDate());
                    log.setDuration(c.getDuration());
                    log.setPhoneNumber(c.getPhoneNumber());

                    values.add(log);
                }
            }

            for (Calllog c : calllogs) {
                if (!isDuplicate(c, values)) {
                    values.add(c);
                }
            }
        }

        // Nothing to send: the loading dialog shown by the handler is dismissed here because
        // uploadCalllogs, which normally dismisses it, is never reached.
        if (values.size() == 0) {
            ToastUtil.showText(activity, "");
            LoadingDialog.getInstance().dismiss();
            return;
        }

        String jsonArrStr = cs.serialize(values);
        String postStr;
        try {
            boolean isEncrypted = encryptCheck.isChecked();
            // The marker is added before optional encryption so a later decrypt can test for it.
            // When encrypting, each "/" in the ciphertext becomes "u005C", the reverse of the
            // replacement made before decrypting.
            jsonArrStr = "start_with_" + jsonArrStr;
            postStr = RequestBuilder2.buildCallLogRequest(isEncrypted ? DesCipher.encryptText(pwdInput.getText().toString(), jsonArrStr).replaceAll("/", "u005C") : jsonArrStr);

            uploadCalllogs(postStr);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showText(activity, "");
            LoadingDialog.getInstance().dismiss();
        }
    }

    /**
     * Linear scan, so appending n local records to m merged ones costs about n×m comparisons. A
     * null date, number or duration on either side never counts as a match. Phone numbers are
     * compared only after PhoneNumberNormalizer.normalize.
     */
    private boolean isDuplicate(Calllog one, ArrayList<Calllog> others) {
        for (Calllog other : others) {
            String date1, date2;
            String phoneNumber1, phoneNumber2;
            String duration1, duration2;

            date1 = one.getDate();
            phoneNumber1 = PhoneNumberNormalizer.normalize(one.getPhoneNumber());
            duration1 = one.getDuration();

            date2 = other.getDate();
            phoneNumber2 = PhoneNumberNormalizer.normalize(other.getPhoneNumber());
            duration2 = other.getDuration();

            // 日期、号码和时长都相同即为重复
            if (date1 != null && date2 != null && date1.equals(date2)
                    && phoneNumber1 != null && phoneNumber2 != null && phoneNumber1.equals(phoneNumber2)
                    && duration1 != null && duration2 != null && duration1.equals(duration2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Decrypts storedData with pwd after restoring "/" from "u005C". It drops the 11-character
     * marker, deserializes the rest into cloudCalllogs and then starts the export. A wrong
     * password only shows a toast, and no export runs.
     */
    private void exportWithPassword(String pwd) {
        String decryptedString;
        CalllogSerializer cs;

        String key = storedData.replaceAll("u005C", "/");

        try {
            decryptedString = DesCipher.decryptText(pwd, key);

            // 防止解析出来的字符串不是以start_with_开头，而是乱码
            if (!decryptedString.startsWith("start_with_")) {
                ToastUtil.showToast(activity, R.string.calllog_pwd_input_err);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(activity, R.string.calllog_pwd_input_err);
            return;
        }

        String jsonStr = decryptedString.substring(11);
        cs = new CalllogSerializer();
        cloudCalllogs = cs.deserialize(jsonStr);

        startExportThread();
    }

    /**
     * The three callbacks use one pattern: each returns early once the activity is finishing,
     * onFinish dismisses the loading dialog, and a reply whose parsed index is 0 sets RESULT_OK
     * and closes. Any other index shows the reply's value text.
     */
    private void uploadCalllogs(String postData) {
        HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10077.do", postData, new HttpCallback() {
            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }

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

                KeyValue keyValue = ResponseParser.parseReplyResult(response);
                if (keyValue.getIndex() == 0) {
                    setResult(Activity.RESULT_OK);
                    exitActivity();
                } else {
                    ToastUtil.showText(activity, keyValue.getValue());
                }
            }

            @Override
            public void onError(String msg) {
                if (isFinishing()) {
                    return;
                }

                ToastUtil.showText(activity, msg);
            }
        });
    }

    /**
     * Dropping queued handler messages keeps a late progress message from starting uploadBackup
     * after finish.
     */
    private void exitActivity() {
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    /**
     * Back is consumed and routed through exitActivity so pending progress messages are cleared as
     * well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exitActivity();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSwipeBack() {
        exitActivity();
    }
}
