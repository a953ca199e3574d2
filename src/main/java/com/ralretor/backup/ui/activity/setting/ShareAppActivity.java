/*
 * Shows a sharing screen with a single "share with friends" list entry and a QR code image of the
 * download URL cached in AppCachePrefs. onCreate sets the layout and stores the activity
 * reference, then initUi finds views and wires listeners, and loadShareData fills the list and
 * draws the code, so views must exist before data is loaded. Tapping the entry opens a chooser for
 * a plain-text send intent. The back key, the back button and a swipe back all just finish the
 * activity.
 */
package com.ralretor.backup.ui.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import app.cache.AppCachePrefs;
import app.ui.adapter3.SettingsListAdapter;
import app.util.ListViewUtil;
import app.util.ScreenUtils;

import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import qrcode.QrCodeEncoder;

import app.setting.model.MenuEntry;
import app.setting.model.NoneSettingItem;

public class ShareAppActivity extends BaseGestureActivity {
	public Activity activity;
	public ImageButton backButton;
	public ListView listView;
	public ImageView qrImage;
	public SettingsListAdapter adapter;
	public String shareUrl;
	public ArrayList<MenuEntry> shareItems;

	private void closeActivity() {
		finish();
	}

	private void findViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back);
		listView = (ListView) findViewById(R.id.lv_items);
		qrImage = (ImageView) findViewById(R.id.iv_qr);
	}

	private void loadShareData() {
		shareUrl = AppCachePrefs.getShareApkDownUrl();
		shareItems = new ArrayList<MenuEntry>();
		MenuEntry shareFriends = new NoneSettingItem();
		shareFriends.setTitle("分享给好友");
		shareFriends.setType(2);
		shareItems.add(shareFriends);
		adapter = new SettingsListAdapter(this, shareItems);
		listView.setAdapter(adapter);
		// The list height is recomputed only after the adapter is set, because it is measured from
		// the rows that adapter supplies.
		ListViewUtil.setListViewHeightBasedOnChildren(listView);

		int qrWidth = ScreenUtils.getScreenWidth(activity);
		// The QR side is two thirds of the screen width, multiplied before dividing: a 1080 px
		// wide screen gives 2160 / 3 = 720 px.
		qrWidth = qrWidth * 2 / 3;
		// With a null or empty URL no encoding is attempted and the image view keeps whatever the
		// layout gives it.
		if (shareUrl != null && shareUrl.length() > 0) {
			QrCodeEncoder encoder = new QrCodeEncoder();
			Bitmap qrBitmap = encoder.encode(shareUrl, qrWidth);
			// A null bitmap from the encoder is skipped rather than set on the view.
			if (qrBitmap != null) {
				qrImage.setImageBitmap(qrBitmap);
			}
		}
	}

	private void initUi() {
		// toolbarHelper is inherited from BaseGestureActivity
		toolbarHelper.titleBar(R.id.toolbar).init();
		findViews();
		setListeners();
		
		// Ripple drawables need API 21, so older devices keep the list's default selector.
		if (CustomApp.getInstance().getSdkVersion() >= 21) {
			listView.setSelector(R.drawable.ripple_bg_white);
		}
	}

	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 is the only entry built in loadShareData, the share item.
				if (position == 0) {
					sendShareIntent();
				}
			}
		});
	}
	
	private void sendShareIntent() {
		// The message is the download info string followed directly by the URL read in
		// loadShareData.
		String shareContext = getResources().getString(R.string.apk_down_info) + shareUrl;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareContext);
		startActivity(Intent.createChooser(shareIntent, "分享给好友"));
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true stops the base class from also handling Back after the activity is
		// finished.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSwipeBack() {
		closeActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_app);
		activity = this;
		initUi();

		// Runs after initUi because it uses listView and qrImage found there and the activity
		// field set just above.
		loadShareData();
	}

}
