/*
 * Exports the chosen contacts, merges them with any contact data already held in the app session,
 * and uploads the result, optionally encrypted with DesCipher under a six-digit password. initData
 * reads the session string: a value starting with the "start_with_" prefix is readable as is, and
 * any other non-empty value must first be decrypted with the entered password. The start button
 * leads to validateAndStart when encryption is checked, otherwise to startFromCloudData; both end
 * in startExportThread, which reads contacts on a worker thread and reports each one to handler.
 * When the reported position reaches totalCount, handler closes the progress dialog and calls
 * mergeAndUpload, which serializes, optionally encrypts and posts the data.
 */
package com.ralretor.backup.ui.activity.cloud.contact;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.backup.model.bean.po.Contact;
import com.ralretor.backup.model.bean.vo.Person;
import com.ralretor.backup.model.bean.vo.cloud.CloudContact;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.view.passwordView.PasswordInputView;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import callback.HttpCallback;

import app.contact.ContactManager;
import app.crypto.DesCipher;
import app.model6.KeyValue;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.util.ScreenUtils;

import serializer.CalllogSerializer;

import toast.ToastUtil;

public class ExptToCloudContactActivity extends BaseGestureActivity {

	public RelativeLayout parentLayout;
	public LinearLayout chkContainer;
	public ImageButton backButton;
	public TextView titleView;
	public PasswordInputView passwordInput;
	public PasswordInputView confirmPasswordInput;
	public LinearLayout secondInputContainer;
	public CheckBox encryptCheckBox;
	public LinearLayout encryptContainer;
	public CheckBox showSrcCheckBox;
	public Button startButton;

	/**
	 * Read from the intent extra "contact_data_src": 0 loads through exportContacts, 1 through
	 * exportSimContacts, and any other value, including the -1 default, starts no loader in the
	 * worker thread.
	 */
	public int contactDataSrc;
	public Activity activity;
	/**
	 * Session string with earlier cloud contacts: either "start_with_" followed by serialized
	 * contacts, or the encrypted form of that text with "/" written as "u005C".
	 */
	public String rawCloudData;
	public ArrayList<Contact> contacts;
	public ArrayList<Person> persons;
	public ArrayList<CloudContact> cloudContacts;
	public ExportTask progressDialog;
	/**
	 * Number of persons being exported; handler treats the message whose arg1 equals it as the
	 * last one.
	 */
	public int totalCount;

	/**
	 * Created with the looper of the thread that constructs the activity, so loader callbacks from
	 * the worker thread reach the progress dialog and mergeAndUpload on that thread. A null name
	 * shows as an empty string. Only an exact match ends the export: with 3 persons, only the
	 * message with arg1 == 3 opens the loading dialog and starts the upload.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String value = (String) msg.obj;
			if (value == null) {
				value = "";
			}
			progressDialog.updateProgress(msg.arg1, value);
			if (msg.arg1 == totalCount) {
				progressDialog.complete();
				LoadingDialog.getInstance().showWithMessage(activity, "正在同步数据到云端...", true);
				mergeAndUpload();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishSafely();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSwipeBack() {
		finishSafely();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expt_to_cloud_contact);
		activity = this;
		initViews();
		initData();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		toolbarHelper.titleBar(R.id.toolbar).init();
		bindViews();
		setListeners();
		passwordInput.setFocusable(true);
		passwordInput.setFocusableInTouchMode(true);
		passwordInput.requestFocus();
		// Visibility here still comes from the layout; initData runs afterwards and sets the
		// button state again for each kind of session data.
		if (secondInputContainer.getVisibility() != View.VISIBLE) {
			startButton.setEnabled(false);
		}
		// Shows the keyboard 500 ms later, from the Timer's own thread, so the freshly focused
		// password view has time to settle.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				ScreenUtils.showKeyboard(activity, passwordInput);
			}
		}, 500);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Three cases follow: prefixed data hides the encryption options and allows start at once;
		// other non-empty data counts as encrypted, so the confirm row and checkboxes are hidden
		// and start waits for the password watcher; no data keeps both inputs and allows start.
		// contacts is created fresh here for the loaders to fill.
		contactDataSrc = getIntent().getIntExtra("contact_data_src", -1);
		persons = CustomApp.getInstance().getPersons();
		rawCloudData = CustomApp.getInstance().getSessionId();
		if (rawCloudData != null && rawCloudData.length() > 0) {
			if (rawCloudData.startsWith("start_with_")) {
				titleView.setText(R.string.upload_to_cloud);
				encryptContainer.setVisibility(View.GONE);
				encryptCheckBox.setEnabled(false);
				encryptCheckBox.setChecked(false);
				encryptCheckBox.setTextColor(getResources().getColor(R.color.txt_gray));
				startButton.setEnabled(true);
			} else {
				titleView.setText("");
				secondInputContainer.setVisibility(View.GONE);
				encryptCheckBox.setVisibility(View.GONE);
				chkContainer.setVisibility(View.GONE);
				startButton.setEnabled(false);
			}
		} else {
			titleView.setText("");
			startButton.setEnabled(true);
		}
		contacts = new ArrayList<Contact>();
	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		parentLayout = (RelativeLayout) findViewById(R.id.rl_parent);
		backButton = (ImageButton) findViewById(R.id.ib_back);
		titleView = (TextView) findViewById(R.id.tv_title);
		passwordInput = (PasswordInputView) findViewById(R.id.passwordInputView0);
		confirmPasswordInput = (PasswordInputView) findViewById(R.id.passwordInputView1);
		secondInputContainer = (LinearLayout) findViewById(R.id.ll_second_input);
		showSrcCheckBox = (CheckBox) findViewById(R.id.chk_is_show_src);
		startButton = (Button) findViewById(R.id.btn_start_expt);
		encryptCheckBox = (CheckBox) findViewById(R.id.chk_is_encrypt);
		chkContainer = (LinearLayout) findViewById(R.id.ll_chk);
		encryptContainer = (LinearLayout) findViewById(R.id.ll_encrypt);
	}

	/**
	 * Drops queued progress messages before finishing, so a pending final message cannot start
	 * mergeAndUpload on a closing activity.
	 */
	private void finishSafely() {
		handler.removeCallbacksAndMessages(null);
		finish();
	}

	/**
	 * 存在云资料的进行匹配
	 * 
	 * @param name
	 * @param contacts
	 * @return
	 */
	private int findContactIndex(String name, ArrayList<Contact> contacts) {
		// Linear search for the first contact whose name equals name exactly, case included,
		// returning its index or -1 for a null name, null list or no match. Contacts with null
		// names never match, and a duplicate name resolves to its earliest entry.
		if (name == null) {
			return -1;
		}
		if (contacts == null) {
			return -1;
		}
		int len = contacts.size();
		int i = 0;
		for (i = 0; i < len; i++) {
			Contact contact = contacts.get(i);
			String tempName = contact.getContactName();
			boolean bool = name != null && tempName != null && name.equals(tempName);
			if (bool) {
				return i;
			}
		}
		return -1;
	}

	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSafely();
			}
		});
		showSrcCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				passwordInput.setShowSrc(isChecked);
				confirmPasswordInput.setShowSrc(isChecked);
			}
		});
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With encryption checked the password rules apply; otherwise the session data is
				// reused without asking for a password.
				if (encryptCheckBox.isChecked()) {
					validateAndStart();
				} else {
					startFromCloudData();
				}
			}
		});
		passwordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only active while the confirm row is hidden, that is when existing encrypted
				// data must be unlocked. Each time the field holds six characters it tries a
				// decryption and enables start only if the result begins with the prefix; any
				// other length disables start.
				if (secondInputContainer.getVisibility() != View.VISIBLE) {
					String pwd = s.toString();
					if (pwd.length() == 6) {
						String mac = rawCloudData;
						// Restores the "/" characters that mergeAndUpload stores as "u005C" before
						// decrypting.
						mac = mac.replaceAll("u005C", "/");
						String info = null;
						try {
							info = DesCipher.decryptText(pwd, mac);
							if (!info.startsWith("start_with_")) {
								ToastUtil.showToast(activity, R.string.contact_pwd_input_err);
								startButton.setEnabled(false);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtil.showToast(activity, R.string.contact_pwd_input_err);
							startButton.setEnabled(false);
							return;
						}
						ScreenUtils.hideKeyboard(activity);
						startButton.setEnabled(true);
					} else {
						startButton.setEnabled(false);
					}
				}
			}
		});
		confirmPasswordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only hides the keyboard once both fields hold six characters; comparing them is
				// left to validateAndStart.
				int len = s.toString().length();
				if (len == 6) {
					if (passwordInput.getEditableText().toString().length() == 6) {
						ScreenUtils.hideKeyboard(activity);
					}
				}
			}
		});
		encryptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking clears both fields and the show-source option so a new password must be
				// typed; in both states start is enabled.
				if (isChecked) {
					encryptContainer.setVisibility(View.VISIBLE);
					startButton.setEnabled(true);
					confirmPasswordInput.setText("");
					passwordInput.setText("");
					showSrcCheckBox.setChecked(false);
				} else {
					encryptContainer.setVisibility(View.GONE);
					startButton.setEnabled(true);
				}
			}
		});
	}

	/**
	 * 显示进度条
	 */
	private void showProgress(int total) {
		// Must be set before the loader thread starts, so that handler compares against the right
		// total from the first message on.
		totalCount = total;
		progressDialog = ExportTask.getInstance(this);
		progressDialog.init(totalCount, null, 2, null);
		progressDialog.start();
	}

	/**
	 * 验证密码
	 */
	private void validateAndStart() {
		String pwd = passwordInput.getText().toString();
		String pwd2 = confirmPasswordInput.getText().toString();

		// The confirm field is checked only when its row is visible, that is when a new password
		// is being set, and it must then equal the first field.
		if (pwd.length() < 6) {
			ToastUtil.showMessage(activity, "");
			return;
		}
		if (secondInputContainer.getVisibility() == View.VISIBLE) {
			if (pwd2.length() < 6) {
				ToastUtil.showMessage(activity, "");
				return;
			}
			if (!pwd.equals(pwd2)) {
				ScreenUtils.showKeyboard(activity, confirmPasswordInput);
				ToastUtil.showToast(activity, R.string.pwd_not_same);
				return;
			}
		}
		// A null or empty selection stops here, before any progress dialog or thread is created.
		if (persons == null || (persons != null && persons.size() == 0)) {
			ToastUtil.showToast(activity, R.string.none_contact_selected);
			return;
		}
		// Existing session data must be decrypted with this password first; without data the
		// export starts straight away.
		if (rawCloudData != null && rawCloudData.length() > 0) {
			decryptAndLoad(pwd);
		} else {
			startExportThread();
		}
	}

	/**
	 * 解密云端数据后开始导出
	 * 
	 * @param pwd
	 */
	private void decryptAndLoad(String pwd) {
		String mac = rawCloudData.replaceAll("u005C", "/");
		String info;
		try {
			// A wrong password either throws or yields text without the prefix; both show the same
			// error and skip the export.
			info = DesCipher.decryptText(pwd, mac);
			if (!info.startsWith("start_with_")) {
				ToastUtil.showToast(activity, R.string.contact_pwd_input_err);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showToast(activity, R.string.contact_pwd_input_err);
			return;
		}
		// Drops the 11-character "start_with_" prefix; for example "start_with_XYZ" leaves "XYZ"
		// for the deserializer.
		String data = info.substring(11);
		cloudContacts = new CalllogSerializer().deserialize(data);
		startExportThread();
	}

	/**
	 * 不加密从云端数据同步至云端
	 */
	private void startFromCloudData() {
		if (persons == null || (persons != null && persons.size() == 0)) {
			ToastUtil.showToast(activity, R.string.none_contact_selected);
			return;
		}
		// Only prefixed data is parsed here. rawCloudData is replaced by the stripped text, so on
		// any later call the prefix check fails and cloudContacts keeps its earlier value.
		if (rawCloudData != null && rawCloudData.startsWith("start_with_")) {
			rawCloudData = rawCloudData.substring(11);
			CalllogSerializer serializer = new CalllogSerializer();
			cloudContacts = serializer.deserialize(rawCloudData);
		}
		startExportThread();
	}

	/**
	 * 开启导出秩序
	 */
	private void startExportThread() {
		// persons is non-null and non-empty here because both callers check it before calling.
		int total = persons.size();
		showProgress(total);
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (contactDataSrc == 0) {
					loadAllContacts();
				} else if (contactDataSrc == 1) {
					loadSelectedContacts();
				}
			}
		}).start();
	}

	private void loadAllContacts() {
		// Runs on the worker thread. contacts is cleared first so a repeated export does not
		// duplicate entries; each callback appends a Contact built from the fields and posts its
		// position and name to handler.
		contacts.clear();
		ContactManager cm = ContactManager.withContext(ExptToCloudContactActivity.this);
		cm.exportContacts(persons, new ContactManager.ContactFieldsCallback() {

			@Override
			public void onContactFields(String name, String phone, String homePhone, String email, String address, String organ, String organPost, int currentPosition) {
				Contact contact = new Contact();
				contact.setContactName(name);
				contact.setContactPhones(phone);
				contact.setContactHomePhones(homePhone);
				contact.setContactEmails(email);
				contact.setContactAddresses(address);
				contact.setContactOrganizs(organ);
				contact.setContactOrganizPosts(organPost);
				contacts.add(contact);
				Message msg = handler.obtainMessage();
				msg.arg1 = currentPosition;
				msg.obj = name;
				handler.sendMessage(msg);
			}
		});
	}

	private void loadSelectedContacts() {
		// Same flow as loadAllContacts, fed by exportSimContacts instead.
		contacts.clear();
		ContactManager.withContext(ExptToCloudContactActivity.this).exportSimContacts(persons, new ContactManager.ContactFieldsCallback() {

			@Override
			public void onContactFields(String name, String phone, String homePhone, String email, String address, String organ, String organPost, int currentPosition) {
				Contact contact = new Contact();
				contact.setContactName(name);
				contact.setContactPhones(phone);
				contact.setContactHomePhones(homePhone);
				contact.setContactEmails(email);
				contact.setContactAddresses(address);
				contact.setContactOrganizs(organ);
				contact.setContactOrganizPosts(organPost);
				contacts.add(contact);
				Message msg = handler.obtainMessage();
				msg.arg1 = currentPosition;
				msg.obj = name;
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * 同步数据至云端
	 */
	private void mergeAndUpload() {
		// Runs on handler's thread once every contact has been reported.
		CalllogSerializer serializer = new CalllogSerializer();
		ArrayList<Contact> mergeContacts = new ArrayList<Contact>();
		// When this holds, the exported contacts are uploaded alone. In the encrypted-data case
		// initData sets the confirm row to GONE, so that path always goes to the else branch and
		// merges with cloudContacts.
		if (secondInputContainer.getVisibility() != View.GONE && (encryptCheckBox.getVisibility() != View.VISIBLE || encryptCheckBox.isEnabled() || encryptCheckBox.isChecked())) {
			for (Contact contact : contacts) {
				mergeContacts.add(contact);
			}
		} else {
			if (cloudContacts != null) {
				Iterator<CloudContact> iterator = cloudContacts.iterator();
				while (iterator.hasNext()) {
					CloudContact cloudContact = iterator.next();
					Contact contact = new Contact();
					contact.setContactName(cloudContact.getContactName());
					contact.setContactPhones(cloudContact.getContactPhones());
					contact.setContactHomePhones(cloudContact.getContactHomePhones());
					contact.setContactEmails(cloudContact.getContactEmails());
					contact.setContactAddresses(cloudContact.getContactAddresses());
					contact.setContactOrganizs(cloudContact.getContactOrganizs());
					contact.setContactOrganizPosts(cloudContact.getContactOrganizPosts());
					mergeContacts.add(contact);
				}
			}
			// 两个数据，我们需要去合并
			for (Contact contact : contacts) {
				// A name match overwrites every field but the name on the cloud copy, so exported
				// values win, null ones included; unmatched exports are appended. For example
				// cloud [A, B] plus export [B', C] gives [A, B', C].
				int index = findContactIndex(contact.getContactName(), mergeContacts);
				if (index == -1) {
					mergeContacts.add(contact);
				} else {
					String phones = contact.getContactPhones();
					String addresses = contact.getContactAddresses();
					String emails = contact.getContactEmails();
					String homePhones = contact.getContactHomePhones();
					String organs = contact.getContactOrganizs();
					String organPosts = contact.getContactOrganizPosts();
					mergeContacts.get(index).setContactAddresses(addresses);
					mergeContacts.get(index).setContactPhones(phones);
					mergeContacts.get(index).setContactEmails(emails);
					mergeContacts.get(index).setContactHomePhones(homePhones);
					mergeContacts.get(index).setContactOrganizs(organs);
					mergeContacts.get(index).setContactOrganizPosts(organPosts);
				}
			}
		}
		// Nothing to send: the loading dialog opened by handler is closed here.
		if (mergeContacts.size() == 0) {
			ToastUtil.showMessage(activity, "");
			LoadingDialog.getInstance().dismiss();
			return;
		}
		String contactData = serializer.serialize(mergeContacts);
		try {
			// Unencrypted data goes out with the prefix in clear; encrypted data is the cipher
			// text of prefix plus payload with "/" swapped for "u005C", the form that initData,
			// decryptAndLoad and the password watcher reverse.
			if (encryptCheckBox.isChecked() == false) {
				contactData = "start_with_" + contactData;
			} else {
				contactData = DesCipher.encryptText(passwordInput.getText().toString(), ("start_with_" + contactData)).replaceAll("/", "u005C");
			}
			String requestContactBody = RequestBuilder2.buildContactsRequest(contactData);
			uploadContacts(requestContactBody);
		} catch (Exception e) {
			// Any failure while encrypting or building the request also closes the loading dialog.
			e.printStackTrace();
			ToastUtil.showMessage(activity, "");
			LoadingDialog.getInstance().dismiss();
		}
	}

	/**
	 * 上传联系人至云端
	 * 
	 * @param body
	 */
	private void uploadContacts(String body) {
		// Each callback does nothing once the activity is finishing. onFinish closes the loading
		// dialog; an index of 0 in the parsed result marks success, sets RESULT_OK and finishes,
		// while any other index shows the returned message. A null success result changes nothing.
		HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10073.do", body, new HttpCallback() {

			@Override
			public void onFinish() {
				if (isFinishing()) {
					return;
				}
				LoadingDialog.getInstance().dismiss();
			}

			@Override
			public void onSuccess(String result) {
				if (isFinishing()) {
					return;
				}
				if (result == null) {
					return;
				}
				KeyValue operationResult = ResponseParser.parseOperationResult(result);
				if (operationResult.getIndex() == 0) {
					ExptToCloudContactActivity.this.setResult(RESULT_OK);
					finishSafely();
				} else {
					ToastUtil.showMessage(activity, operationResult.getValue());
				}
			}

			@Override
			public void onError(String result) {
				if (isFinishing()) {
					return;
				}
				ToastUtil.showMessage(activity, result);
			}
		});
	}
}
