/*
 * Screen that uploads the SMS list held by CustomApp to the server, optionally DES-encrypted with
 * a six-character password. setupTasks reads the local messages and an existing cloud payload from
 * CustomApp, then picks one of three layouts: no payload, a plain payload prefixed with
 * "start_with_", or an encrypted payload. The export button routes to doExpt or exportWithoutPwd;
 * either may first decode the payload into pCloudSmsList, and both then call startExportThread.
 * Its worker thread posts one message per SMS to handler. The last message triggers
 * buildAndUpload, which merges, serializes, optionally encrypts and posts the data through
 * uploadSms.
 */
package com.ralretor.backup.ui.activity.cloud.sms;

import callback.HttpCallback;

import app.contact.ContactManager;
import app.crypto.DesCipher;
import app.dialog.ExportTask;
import app.dialog.LoadingDialog;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util.ScreenUtils;
import app.util2.PhoneNumberNormalizer;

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

import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.SmsInfo;
import com.ralretor.backup.model.bean.to.SmsBkData;
import com.ralretor.backup.model.bean.vo.cloud.CloudSms;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.view.passwordView.PasswordInputView;
import com.ralretor.ui.activity.R;

import serializer.CalllogSerializer;

import java.util.ArrayList;

import toast.ToastUtil;

public class ExptToCloudSmsActivity extends BaseGestureActivity {

	private ImageButton ib_back;
	private TextView tv_title;
	private PasswordInputView passwordInputView0, passwordInputView1;
	private LinearLayout ll_second_input;
	private CheckBox chk_is_show_src;
	private Button btn_start_expt;

	private ArrayList<SmsInfo> smsInfoList;

	private ExportTask mExportTask;
	/**
	 * Number of local SMS being looked up; handler compares each progress count against it to find
	 * the last message.
	 */
	private int mAllSms;
	
	/**
	 * Activity used as the context for toasts, keyboard helpers and the background contact lookup;
	 * set in onCreate.
	 */
	private Activity ma;
	/**
	 * Existing cloud payload from CustomApp: either "start_with_" followed by JSON, or encrypted
	 * text in which "/" was stored as "u005C". Null or empty means there is no earlier backup.
	 */
	private String pCloudSmsPwd;
	/**
	 * Earlier backed-up messages decoded from pCloudSmsPwd; buildAndUpload merges them with the
	 * local list when it is present.
	 */
	private ArrayList<CloudSms> pCloudSmsList;
	private CheckBox chk_is_encrypt;
	private LinearLayout ll_chk;
	private LinearLayout ll_encrypt;

	/**
	 * Encrypted path: both entries must be at least six characters and, when the confirmation row
	 * is shown, identical. If a cloud payload exists, the first entry is then used as the key to
	 * decrypt it before exporting.
	 */
	private void doExpt() {
		String pwd0 = passwordInputView0.getText().toString();
		String pwd1 = passwordInputView1.getText().toString();
		// 检查第一次输入密码的长度
		if (pwd0.length() < 6) {
			ToastUtil.showText(ma, "");
			return;
		}
		// 如果第二次输入密码框可见，
		if (ll_second_input.getVisibility() == View.VISIBLE) {
			// 检查第二次输入密码的长度
			if (pwd1.length() < 6) {
				ToastUtil.showText(ma, "");
				return;
			}
			// 检查两次密码是否一样
			if (!pwd0.equals(pwd1)) {
				ScreenUtils.showSoftInput(ma, passwordInputView1);
				ToastUtil.showRes(ma, R.string.pwd_not_same);
				return;
			}
		}
		// 检查短信是否为空
		if (smsInfoList == null || smsInfoList != null && smsInfoList.size() == 0) {
			ToastUtil.showRes(ma, R.string.none_sms_selected);
			return;
		}
		// 已经有云端数据则进行密码输入后的解密操作
		if (pCloudSmsPwd != null && pCloudSmsPwd.length() > 0) {
			decryptAndLoad(pwd0);
		} else { // 否则启动导出
			startExportThread();
		}
	}

	private void exportWithoutPwd() {
		// 检查短信是否为空
		if (smsInfoList == null || smsInfoList != null && smsInfoList.size() == 0) {
			ToastUtil.showRes(ma, R.string.none_sms_selected);
			return;
		}
		// 如果存在云备份
		if (pCloudSmsPwd != null && pCloudSmsPwd.startsWith("start_with_")) {
			pCloudSmsPwd = pCloudSmsPwd.substring(11);
			// 转成列表
			pCloudSmsList = new CalllogSerializer().fromJson(pCloudSmsPwd);
		}
		startExportThread();
	}

	private void initView() {
		toolbarHelper.titleBar(R.id.toolbar).init();
		bindViews();
		bindListeners();
		// 默认获取焦点，准备输入密码
		passwordInputView0.setFocusable(true);
		passwordInputView0.setFocusableInTouchMode(true);
		passwordInputView0.requestFocus();
		// Without the confirmation row the button stays disabled until the password watcher
		// accepts an entry; setupTasks runs afterwards and may set the button state again.
		if (ll_second_input.getVisibility() != View.VISIBLE) {
			btn_start_expt.setEnabled(false);
		}
		// 弹出键盘
		java.util.Timer timer = new java.util.Timer();
		timer.schedule(new java.util.TimerTask() {
			@Override
			public void run() {
				ScreenUtils.showSoftInput(ma, passwordInputView0);
			}
		}, 500);
	}

	/** 读取待导出的短信和云端数据，并初始化界面 */
	private void setupTasks() {
		smsInfoList = CustomApp.getInstance().getSmsInfos();
		String sessId = CustomApp.getInstance().getSessionId();
		pCloudSmsPwd = sessId;
		// Three cases: a plain payload, an encrypted payload, or no payload at all.
		if (pCloudSmsPwd != null && pCloudSmsPwd.length() > 0) {
			// Plain payload: encryption is forced off and the checkbox is disabled, so
			// buildAndUpload takes its merge branch and uploads unencrypted text.
			if (pCloudSmsPwd.startsWith("start_with_")) {
				tv_title.setText(R.string.upload_to_cloud);
				ll_encrypt.setVisibility(View.GONE);
				chk_is_encrypt.setEnabled(false);
				chk_is_encrypt.setChecked(false); // 取消加密
				chk_is_encrypt.setTextColor(getResources().getColor(R.color.txt_gray));
				btn_start_expt.setEnabled(true);
			} else {
				tv_title.setText("");
				ll_second_input.setVisibility(View.GONE);
				chk_is_encrypt.setVisibility(View.GONE);
				ll_chk.setVisibility(View.GONE);
				btn_start_expt.setEnabled(false);
			}
		} else {
			tv_title.setText("");
			btn_start_expt.setEnabled(true);
		}
	}

	private void bindViews() {
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		passwordInputView0 = (PasswordInputView) findViewById(R.id.passwordInputView0);
		passwordInputView1 = (PasswordInputView) findViewById(R.id.passwordInputView1);
		ll_second_input = (LinearLayout) findViewById(R.id.ll_second_input);
		chk_is_show_src = (CheckBox) findViewById(R.id.chk_is_show_src);
		btn_start_expt = (Button) findViewById(R.id.btn_start_expt);
		chk_is_encrypt = (CheckBox) findViewById(R.id.chk_is_encrypt);
		ll_chk = (LinearLayout) findViewById(R.id.ll_chk);
		ll_encrypt = (LinearLayout) findViewById(R.id.ll_encrypt);
	}

	private void finishActivity() {
		// Dropping queued handler messages keeps a late progress message from starting
		// buildAndUpload after the screen closes.
		handler.removeCallbacksAndMessages(null);
		finish();
	}

	@Override
	public void onSwipeBack() {

		finishActivity();
	}

	private void bindListeners() {

		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finishActivity();
			}
		});

		chk_is_show_src.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				passwordInputView0.setShowSrc(isChecked);
				passwordInputView1.setShowSrc(isChecked);
			}
		});

		btn_start_expt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The encryption checkbox alone decides the path: doExpt validates the passwords,
				// while exportWithoutPwd does not.
				if (chk_is_encrypt.isChecked()) {
					doExpt();
				} else {
					exportWithoutPwd();
				}
			}
		});

		passwordInputView0.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Only in the encrypted-payload layout, where the confirmation row is not visible,
				// is a six-character entry tried at once as the decryption key. The button is
				// enabled only if the decrypted text starts with "start_with_".
				if (ll_second_input.getVisibility() != View.VISIBLE) {
					String pwd = editable.toString();
					if (pwd.length() == 6) {
						// Reverses the upload-side replacement of "/" with "u005C" before
						// decrypting.
						String pwdStr = pCloudSmsPwd.replaceAll("u005C", "/");
						boolean isRight = false;
						String decryptText = null;
						try {
							decryptText = DesCipher.decryptText(pwd, pwdStr);
							isRight = decryptText.startsWith("start_with_");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						if (!isRight) {
							ToastUtil.showRes(ma, R.string.sms_pwd_input_err);
							btn_start_expt.setEnabled(false);
							return;
						}
						ScreenUtils.hideSoftInput(ma);
						btn_start_expt.setEnabled(true);
					} else {
						btn_start_expt.setEnabled(false);
					}
				}
			}
		});

		passwordInputView1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String pwd1 = s.toString();
				if (pwd1.length() == 6) {
					if (passwordInputView0.getEditableText().toString().length() == 6) {
						ScreenUtils.hideSoftInput(ma);
					}
				}
			}
		});

		chk_is_encrypt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box clears both entries and the show-text option, so a new password
				// is typed from scratch. In either state the button ends up enabled.
				if (isChecked) {// 已经勾上的时候显示密码输入框，否则隐藏
					ll_encrypt.setVisibility(View.VISIBLE);
					btn_start_expt.setEnabled(true);
					passwordInputView1.setText("");
					passwordInputView0.setText("");
					chk_is_show_src.setChecked(false);
				} else {
					ll_encrypt.setVisibility(View.GONE);
					btn_start_expt.setEnabled(true);
				}
			}
		});
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 is the 1-based count of messages looked up so far, and obj is the contact name.
			// A null name becomes empty text for the progress display.
			String number = (String) msg.obj;
			if (number == null)
				number = "";
			mExportTask.updateProgress(msg.arg1, number);
			// 所有号码都查询完毕后开始上传
			if (msg.arg1 == mAllSms) {
				mExportTask.finishProgress();
				// 准备添加数据
				LoadingDialog.getInstance().showWithMessage(ma,
						"\u6b63\u5728\u540c\u6b65\u6570\u636e\u5230\u4e91\u7aef...", true);
				buildAndUpload();
			}
		}
	};

	private void buildAndUpload() {
		CalllogSerializer serializer = new CalllogSerializer();
		ArrayList<SmsInfo> smsList = new ArrayList<SmsInfo>();

		// 如果没有备份过（chk_is_encrypt未被隐藏）,则只需要导出当前的短信
		if (ll_second_input.getVisibility() != View.GONE
				&& (chk_is_encrypt.getVisibility() != View.VISIBLE || chk_is_encrypt.isEnabled()
						|| chk_is_encrypt.isChecked())) {
			for (SmsInfo localItem : smsInfoList) {
				smsList.add(localItem);
			}
		} else {
			// Cloud items are copied field by field into new SmsInfo objects so that both sources
			// share one list type.
			if (pCloudSmsList != null) { // 否则需要将原先备份的短信加入到列表之中
				for (SmsBkData cloudItem : pCloudSmsList) {
					SmsInfo packSmsInfo = new SmsInfo();
					packSmsInfo.setSmsbody(cloudItem.getSmsbody());
					packSmsInfo.setPhoneNumber(cloudItem.getPhoneNumber());
					packSmsInfo.setDate(cloudItem.getDate());
					packSmsInfo.setName(cloudItem.getName());
					packSmsInfo.setType(cloudItem.getType());
					packSmsInfo.setRead(cloudItem.getRead());
					packSmsInfo.setServiceCenter(cloudItem.getServiceCenter());
					smsList.add(packSmsInfo);
				}
			}
			for (SmsInfo localItem : smsInfoList) {

				// A local message is skipped if it matches a cloud message, or a local message
				// added before it, on date, normalized number and body.
				if (!isDuplicate(localItem, smsList)) {
					smsList.add(localItem);
				}
			}
		}

		// When nothing is left to send, a toast is shown and the loading dialog is closed.
		if (smsList.size() == 0) {
			ToastUtil.showText(ma, "");
			LoadingDialog.getInstance().dismiss();
			return;
		}

		// 生成json字符串
		String smsStr = serializer.toJson(smsList);
		try {
			// 生成上传信息
			String upload;
			// The encrypted upload is the password applied to the prefix plus the JSON, with "/"
			// then replaced by "u005C". The prefix lets a later decryption confirm the key, as
			// decryptAndLoad and the password watcher check.
			if (chk_is_encrypt.isChecked()) {
				upload = DesCipher.encryptText(passwordInputView0.getText().toString(),
						"start_with_" + smsStr);
				upload = upload.replaceAll("/", "u005C");
			} else {
				upload = "start_with_" + smsStr;
			}
			// The encrypted or plain text is wrapped into the request body before posting.
			upload = RequestBuilder2.buildSmsRequest(upload);
			uploadSms(upload);
		} catch (Exception ex) {
			ex.printStackTrace();
			ToastUtil.showText(ma, "");
			LoadingDialog.getInstance().dismiss();
		}
	}

	/** 在导出过程中判断是否有重复的短信（日期、号码和内容都相同） */
	private boolean isDuplicate(SmsInfo packSmsInfo, ArrayList<SmsInfo> smsList) {
		// Linear scan over smsList. Two null fields count as equal; a null field and a non-null
		// field count as different. For example, equal dates, numbers that normalize alike and two
		// null bodies make a duplicate.
		for (SmsInfo item : smsList) {
			String date0 = packSmsInfo.getDate();
			String number0 = PhoneNumberNormalizer.normalize(packSmsInfo.getPhoneNumber());
			String body0 = packSmsInfo.getSmsbody();
			String date1 = item.getDate();
			String number1 = PhoneNumberNormalizer.normalize(item.getPhoneNumber());
			String body1 = item.getSmsbody();
			boolean sameDate = date0 == null && date1 == null
					|| date0 != null && date1 != null && date0.equals(date1);
			boolean sameNumber = number0 == null && number1 == null
					|| number0 != null && number1 != null && number0.equals(number1);
			boolean sameBody = body0 == null && body1 == null
					|| body0 != null && body1 != null && body0.equals(body1);
			if (sameDate && sameNumber && sameBody) {
				return true;
			}
		}
		return false;
	}

	private void decryptAndLoad(String pwd) {

		// A decryption exception and a result without the prefix both show the same password error
		// and abort. On success the prefix is stripped, the JSON is parsed into pCloudSmsList and
		// the export starts.
		String pwdStr = pCloudSmsPwd.replaceAll("u005C", "/");
		String decryptText = null;
		try {
			decryptText = DesCipher.decryptText(pwd, pwdStr);
			if (!decryptText.startsWith("start_with_")) {
				ToastUtil.showRes(ma, R.string.sms_pwd_input_err);
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ToastUtil.showRes(ma, R.string.sms_pwd_input_err);
			return;
		}
		decryptText = decryptText.substring(11);
		// 转成列表
		pCloudSmsList = new CalllogSerializer().fromJson(decryptText);
		startExportThread();
	}

	/*
	 * 开始导出并显示导出进度的界面
	 */
	private void startExportThread() {
		// 启动导出进程
		mAllSms = smsInfoList.size();

		// The progress dialog is sized to mAllSms; handler advances it step by step.
		mExportTask = ExportTask.create(this);
		mExportTask.setup(mAllSms, null, 2, null);
		mExportTask.show();

		// 然后在线程中查询各短信号码对应的联系人名称
		new Thread(new Runnable() {

			@Override
			public void run() {
				int i = 0;
				for (SmsInfo info : smsInfoList) {
					info.getName();// 已导出短信对象的名称
					String number = info.getPhoneNumber();// sms
															// number
					String name = ContactManager.withContext(ma).findContactNameByNumber(number);
					i++;
					Message mga = handler.obtainMessage();
					mga.arg1 = i;
					mga.obj = name;
					handler.sendMessage(mga);
				}
			}
		}).start();
	}


	/** 登录服务器上传数据 */
	private void uploadSms(String inputJson) {
		// Every callback returns early once the activity is finishing. A reply index of 0 returns
		// RESULT_OK to the caller and closes the screen; any other index shows the server's
		// message.
		HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/ExampleService/10075.do", inputJson,
				new HttpCallback() {
			@Override
			public void onFinish() {
				// 判定界面是否已退出
				if (isFinishing())
					return;
				LoadingDialog.getInstance().dismiss();
			}

			@Override
			public void onSuccess(String resultStr) {
				// 判定界面是否已退出
				if (isFinishing())
					return;
				// 当字符串为空时
				if (resultStr == null)
					return;
				// 解析数据
				KeyValue result = ResponseParser.parseReplyResult(resultStr);
				if (result.getIndex() == 0) {// 结果正确
					setResult(RESULT_OK);
					finishActivity();
				} else {// 提示错误信息
					ToastUtil.showText(ma, result.getValue());
				}

			}

			@Override
			public void onError(String errString) {
				// 判定界面是否已退出
				if (isFinishing())
					return;
				// 错误提示
				ToastUtil.showText(ma, errString);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expt_to_cloud_sms);
		ma = this;
		// initView must run before setupTasks, which uses the views that initView binds.
		initView();
		setupTasks();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key also goes through finishActivity, so queued handler messages are
			// dropped.
			finishActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
