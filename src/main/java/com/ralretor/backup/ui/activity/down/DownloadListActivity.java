/*
 * Shows download tasks in two swipeable tabs, in progress and completed, and runs a shared
 * selection bar for batch deletion. The tab adapter creates each fragment only when the pager
 * first asks for it and keeps it in a field. Select-all, clear and delete calls go to whichever
 * fragment matches the pager's current index. showSelectMode and updateSelectState take the page's
 * item count and selected count, store the selected count and set the select button's label, which
 * toggleSelectAll later reads back as state. Changing tab, tapping close or pressing back leaves
 * selection mode and clears selection in both fragments.
 */
package com.ralretor.backup.ui.activity.down;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.longsh.longshlibrary.PagerSlidingTabStrip;
import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseFragmentActivity;
import com.ralretor.ui.activity.R;

import app.download.ui2.DownloadedListFragment;
import app.download.ui2.DownloadingFragment;

import dialog.ConfirmDialog;

import toast.ToastUtil;

import com.liulishuo.filedownloader.BaseDownloadTask;

public class DownloadListActivity extends BaseFragmentActivity{

	public ViewPager viewPager;
	public PagerSlidingTabStrip tabs;
	public DownloadingFragment downloadingFragment;
	public DownloadedListFragment completedFragment;
	public RelativeLayout selectLayout;
	public ImageButton closeButton;
	public Button selectButton;
	public Button deleteButton;
	public TextView selectTitle;
	/**
	 * Holds this same instance, used as the Context for toasts and dialogs created inside the
	 * anonymous listeners.
	 */
	public DownloadListActivity activity;
	public ImageButton backButton;
	public LinearLayout batchLayout;
	//选择框中选中的条目数
	public int selectedCount = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_list);
		activity = this;
		setupViews();
		initData();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == event.KEYCODE_BACK) {
			handleBack();
			return true;
		}
		// Back is consumed, so the default back handling never runs. Back only leaves
		// selection mode or calls finish() through handleBack.
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 处理完成通知
	 */
	public void onDownloadTaskChanged(BaseDownloadTask task) {
		// Every changed task is handed to the completed list, together with whether the selection
		// bar is showing, so that fragment knows selection mode is on.
		boolean inSelectionMode = selectLayout.getVisibility() == View.VISIBLE;
		completedFragment.addDownload(task, inSelectionMode);
	}
	/**
	 * 隐藏选择
	 */
	public void hideSelectMode() {
		selectLayout.setVisibility(View.GONE);
		batchLayout.setVisibility(View.GONE);
		// Both fragment fields can still be null here, because the adapter creates each fragment
		// only when the pager first requests that page.
		if(downloadingFragment != null) downloadingFragment.deselectAll();
		if(completedFragment != null) completedFragment.clearSelection();
	}
	/**
	 * 显示选择
	 */
	public void showSelectMode(int checkNum,int selectedNum) {
		selectLayout.setVisibility(View.VISIBLE);
		batchLayout.setVisibility(View.VISIBLE);
		updateSelectState(checkNum,selectedNum);
	}
	/**
	 * 更新选择的状态
	 */
	public void updateSelectState(int checkNum, int selectedNum) {
		selectTitle.setText("选中 "+selectedNum);
		selectedCount = selectedNum;
		// With all items selected, for example 5 of 5, the button reads "取消" so the next tap
		// clears; otherwise it reads "全选". An empty page (0 of 0) also shows "取消".
		if (checkNum == selectedNum) {
			selectButton.setText("取消");
		}	else {
			selectButton.setText("全选");
		}
	}
	/**
	 * 初始化view
	 */
	private void setupViews() {
		toolbarHelper.titleBar(R.id.toolbar).init();
		bindViews();
		setListeners();
		// The adapter is set before the tab strip is attached, because the strip builds its tabs
		// from the pager's adapter titles.
		viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
		tabs.setViewPager(viewPager);
		setupTabStyle();
		// The ripple background is applied only on API 21 and above.
		if (CustomApp.getInstance().getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			deleteButton.setBackgroundResource(R.drawable.ripple_bg);
		}
	}
	private void initData() {
	}	
	/**
	 * 绑定视图控件
	 */
	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.ib_back);
		viewPager = (ViewPager) findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		batchLayout = (LinearLayout) findViewById(R.id.ll_batch);
		selectLayout = (RelativeLayout) findViewById(R.id.rl_sel);
		closeButton = (ImageButton) findViewById(R.id.ib_close);
		selectTitle = (TextView) findViewById(R.id.tv_sel_title);
		selectButton = (Button) findViewById(R.id.btn_sel);
		deleteButton = (Button) findViewById(R.id.btn_del);
	}
	/**
	 * 监听事件
	 */
	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSelectMode();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// selectedCount changes only through updateSelectState, so delete is refused until
				// a fragment has reported at least one selected item.
				if (selectedCount == 0) {
					ToastUtil.showToast(activity, "没有任务被选中");
					return;
				}
				showDeleteDialog();
			}
		});
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Switching tabs during selection cancels it, because the bar's count and button
				// label describe the page that was showing.
				if (selectLayout.getVisibility() ==View.VISIBLE) {
					hideSelectMode();
				}	
			}
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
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
		// The button label serves as state: "全选" selects every item on the current page and
		// reports it as fully selected, while "取消" clears and reports zero selected. Only page
		// indices 0 and 1 are handled.
		String currentState = selectButton.getText().toString();
		int currentPage = viewPager.getCurrentItem();
		if (currentState.equals("全选")) {
			if (currentPage == 0) {
				int totalNum = downloadingFragment.selectAll();
				updateSelectState(totalNum, totalNum);
			}	else if (currentPage == 1) {
				int totalNum = completedFragment.selectAll();
				updateSelectState(totalNum, totalNum);
			}
		} else if (currentState.equals("取消")) {
			if (currentPage == 0) {
				int currentNum = downloadingFragment.invertSelection();
				// The returned count becomes checkNum with selectedNum 0, so the label goes back
				// to "全选" unless that count is also 0.
				updateSelectState(currentNum,0);
			}	else if (currentPage == 1) {
				int currentNum = completedFragment.markAllSelectable();
				updateSelectState(currentNum,0);
			}
		}
	}
	/**
	 * Runs only from the confirm dialog and deletes on the fragment for the page that is currently
	 * showing.
	 */
	private void deleteSelected() {
		int currentPage = viewPager.getCurrentItem();
		if (currentPage == 0) {
			downloadingFragment.deleteSelectedTasks();//批量删除
		} else if (currentPage == 1) {
			completedFragment.deleteSelected();//批量删除
		}
	}

	/**
	 * While the selection bar is visible, back only leaves selection mode, and a second back
	 * closes the screen.
	 */
	private void handleBack() {
		if(selectLayout.getVisibility() == View.VISIBLE){
			hideSelectMode();
		}	else {
			finish();
		}
	}
	private void setupTabStyle() {
		final DisplayMetrics dm = getResources().getDisplayMetrics();
	 // Sizes are converted to pixels with the current display metrics; for example, 2.5 dp at
	 // density 2.0 gives 5 px.
	 tabs.setIndicatorHeight(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2.5f, dm));
		tabs.setIndicatorColorResource(R.color.blue);
		tabs.setIndicatorinFollowerTv(false);
		tabs.setMsgToastPager(true);
		tabs.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 15, dm));
		tabs.setSelectedTextColorResource(R.color.blue);
		tabs.setUnderlineHeight(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		tabs.setTabBackground(0);
		tabs.setShouldExpand(true);
	}
	/**
	 * 删除下载文件确认对话框
	 */
	private void showDeleteDialog() {
		String msg = "确认删除选中的下载任务？";
		// Deletion happens only through the confirm button; closing the dialog any other way keeps
		// the selection as it is.
		new ConfirmDialog(activity, R.style.dialog, msg, new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm(Dialog dialog) {
				dialog.dismiss();
				deleteSelected();
			}
		}).setTitle("提示").setConfirmText("删除").show();
	}
	public class TabsAdapter extends FragmentPagerAdapter {
		/**
		 * The order of the titles fixes the page indices, 0 for downloading and 1 for downloaded,
		 * which the currentPage checks rely on.
		 */
		public final String[] titles = { "下载中", "已下载"};
		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
		@Override
		public int getCount() {
			return titles.length;
		}
		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				if(downloadingFragment == null){
					downloadingFragment = new DownloadingFragment();
				}
				return downloadingFragment;
			case 1:
				if(completedFragment == null){
					completedFragment = new DownloadedListFragment();
				}
				return completedFragment;
			}
			return null;
		}
	}

	

}
