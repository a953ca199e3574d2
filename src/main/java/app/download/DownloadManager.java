package app.download;

import android.content.Context;
import android.content.Intent;

import com.ralretor.backup.model.service.download.DownloadTaskBean;
import com.ralretor.backup.model.service.download.FileDownloadService;

import java.io.File;
import java.util.ArrayList;

import app.download.engine.DownloadEngine;
import app.download.engine.DownloadTask;
import app.download.engine.TaskListener;

/**
 * Singleton that sorts engine tasks into per-state lists matched by title and relays every engine
 * callback to listeners. The lists are plain ArrayLists with no locking.
 */
public class DownloadManager {

	public static final DownloadManager INSTANCE = new DownloadManager();

	/**
	 * Dispatch loops over this list directly. A listener must not add or remove listeners inside a
	 * callback, or ConcurrentModificationException is thrown.
	 */
	public ArrayList<Listener> listeners = new ArrayList<Listener>();
	// 等待的任务
	public ArrayList<DownloadTask> waitingTasks = new ArrayList<DownloadTask>();
	// 下载中的任务
	public ArrayList<DownloadTask> downloadingTasks = new ArrayList<DownloadTask>();
	// 暂停的任务
	public ArrayList<DownloadTask> pausedTasks = new ArrayList<DownloadTask>();
	// 完成的任务
	public ArrayList<DownloadTask> finishedTasks = new ArrayList<DownloadTask>();
	// 下载失败的任务
	public ArrayList<DownloadTask> failedTasks = new ArrayList<DownloadTask>();

	// 在onProgress中需要触发完成通知的任务名
	public ArrayList<String> taskNames = new ArrayList<String>();

	// 接收下载引擎的回调，更新各任务列表并通知监听器
	public TaskListener taskListener = new TaskListener() {

		// 任务从队列中移除
		@Override
		public void onRemoved(DownloadTask task) {
			// Tasks are matched by title, not by object, so two tasks with the same title count as
			// one.
			String taskTitle = task.getTitle();
			int index = TaskListUtils.indexOfTaskName(downloadingTasks,
					taskTitle);
			if (index >= 0 && index < downloadingTasks.size()) {
				downloadingTasks.remove(index);
			}
			dispatchRemoved(task);
		}

		// 暂停
		@Override
		public void onPaused(DownloadTask task) {
			dispatchPaused(task);
		}

		// 新增任务
		@Override
		public void onAdded(DownloadTask task) {
			// Each list holds a title at most once. The contains checks keep repeated callbacks
			// from adding duplicates.
			String title = task.getTitle();
			// 从"正在下载"中移除
			int index = TaskListUtils.indexOfTaskName(downloadingTasks, title);
			if (index >= 0 && index < downloadingTasks.size()) {
				downloadingTasks.remove(index);
			}
			// 从"下载失败"中移除
			int index2 = TaskListUtils.indexOfTaskName(failedTasks, title);
			if (index2 >= 0 && index2 < failedTasks.size()) {
				failedTasks.remove(index2);
			}
			// 添加到"暂停"中
			if (!TaskListUtils.containsTaskName(pausedTasks, title)) {
				pausedTasks.add(task);
			}
			dispatchAdded(task);
		}

		// 状态改变
		@Override
		public void onStateChanged(DownloadTask task, String state,
				boolean paused, int taskId, int fileId) {
			// The base handling runs before listeners are told.
			super.onStateChanged(task, state, paused, taskId, fileId);
			dispatchStateChanged(task, state, paused, taskId, fileId);
		}

		// 下载失败
		@Override
		public void onFailed(DownloadTask task, Throwable e) {
			String taskTitle = task.getTitle();
			// 添加到"下载失败"中
			if (!TaskListUtils.containsTaskName(failedTasks, taskTitle)) {
				failedTasks.add(task);
			}
			int index = TaskListUtils.indexOfTaskName(downloadingTasks,
					taskTitle);
			if (index >= 0 && index < downloadingTasks.size()) {
				downloadingTasks.remove(index);
			}
			dispatchFailed(task, e);
		}

		// 执行下载任务，更新文件的下载进度
		@Override
		public void onProgress(DownloadTask task, int progress, int target) {
			// After the first block the title is always in finishedTasks, so the finish
			// notification below depends only on taskNames.
			String title = task.getTitle();
			// 添加到"下载完成"中
			if (!TaskListUtils.containsTaskName(finishedTasks, title)) {
				finishedTasks.add(task);
			}
			// 从"正在下载"中移除
			int index = TaskListUtils.indexOfTaskName(downloadingTasks, title);
			if (index >= 0 && index < downloadingTasks.size()) {
				downloadingTasks.remove(index);
			}
			// 从"等待下载"中移除
			int index2 = TaskListUtils.indexOfTaskName(waitingTasks, title);
			if (index2 >= 0 && index2 < waitingTasks.size()) {
				waitingTasks.remove(index2);
			}
			dispatchProgress(task, progress, target);
			// A title stays in taskNames until removeTaskName is called. Each further onProgress
			// for it sends onFinished and deletes the file again.
			if (TaskListUtils.containsTaskName(finishedTasks, title)
					&& taskNames.contains(title)) {
				dispatchFinished(task);
			}
		}

		// 更新文件的下载进度
		@Override
		public void onUpdated(DownloadTask task, int progress, int target) {
			String title = task.getTitle();
			// 添加到"等待下载"中
			if (!TaskListUtils.containsTaskName(waitingTasks, title)) {
				waitingTasks.add(task);
			}
			// 从"下载完成"中移除
			int index = TaskListUtils.indexOfTaskName(finishedTasks, title);
			if (index >= 0 && index < finishedTasks.size()) {
				finishedTasks.remove(index);
			}
			// 从"下载失败"中移除
			int index2 = TaskListUtils.indexOfTaskName(failedTasks, title);
			if (index2 >= 0 && index2 < failedTasks.size()) {
				failedTasks.remove(index2);
			}
			dispatchUpdated(task, progress, target);
		}

		// 断点续传
		@Override
		public void onResumed(DownloadTask task, int progress, int target) {
			dispatchResumed(task, progress, target);
		}

		// 停止下载任务
		@Override
		public void onCancelled(DownloadTask task) {
			// The base handling runs before the lists change.
			super.onCancelled(task);
			String taskTitle = task.getTitle();
			// 从"等待下载"中移除
			int index = TaskListUtils.indexOfTaskName(waitingTasks, taskTitle);
			if (index >= 0 && index < waitingTasks.size()) {
				waitingTasks.remove(index);
			}
			// 添加到"正在下载"中
			if (!TaskListUtils.containsTaskName(downloadingTasks, taskTitle)) {
				downloadingTasks.add(task);
			}
			dispatchCancelled(task);
		}

	};

	// 通过taskId,在下载失败任务列表中获取DownloadTask对象
	private DownloadTask findFailedById(int taskId) {
		// Returns the first failed task with this id, or null. This compares ids, while the list
		// handling elsewhere compares titles.
		if (failedTasks.size() == 0) {
			return null;
		}
		for (int i = 0; i < failedTasks.size(); i++) {
			if (taskId == failedTasks.get(i).getId()) {
				return failedTasks.get(i);
			}
		}
		return null;
	}

	// 通过taskId,在下载完成任务列表中获取DownloadTask对象
	private DownloadTask findFinishedById(int taskId) {
		if (finishedTasks.size() == 0) {
			return null;
		}
		for (int i = 0; i < finishedTasks.size(); i++) {
			if (taskId == finishedTasks.get(i).getId()) {
				return finishedTasks.get(i);
			}
		}
		return null;
	}

	// 在任务名列表中查找任务名str
	private int indexOfTaskName(String str) {
		// str must not be null while taskNames is non-empty, or str.equals throws
		// NullPointerException.
		int index = -1;
		if (taskNames.size() == 0) {
			return -1;
		}
		for (int i = 0; i < taskNames.size(); i++) {
			if (str.equals(taskNames.get(i))) {
				index = i;
				break;
			}
		}
		return index;
	}

	public static DownloadManager getInstance() {
		return INSTANCE;
	}

	private void dispatchRemoved(DownloadTask task) {
		for (Listener listener : listeners) {
			listener.onRemoved(task);
		}
	}

	private void dispatchPaused(DownloadTask task) {
		for (Listener listener : listeners) {
			listener.onPaused(task);
		}
	}

	private void dispatchAdded(DownloadTask task) {
		for (Listener listener : listeners) {
			listener.onAdded(task);
		}
	}

	private void dispatchStateChanged(DownloadTask task, String state,
			boolean paused, int taskId, int fileId) {
		for (Listener listener : listeners) {
			listener.onStateChanged(task, state, paused, taskId, fileId);
		}
	}

	private void dispatchFailed(DownloadTask task, Throwable e) {
		for (Listener listener : listeners) {
			listener.onFailed(task, e);
		}
	}

	private void dispatchProgress(DownloadTask task, int progress, int target) {
		for (Listener listener : listeners) {
			listener.onProgress(task, progress, target);
		}
	}

	private void dispatchUpdated(DownloadTask task, int progress, int target) {
		for (Listener listener : listeners) {
			listener.onUpdated(task, progress, target);
		}
	}

	private void dispatchResumed(DownloadTask task, int progress, int target) {
		for (Listener listener : listeners) {
			listener.onResumed(task, progress, target);
		}
	}

	private void dispatchFinished(DownloadTask task) {
		for (Listener listener : listeners) {
			listener.onFinished(task);
		}
		// 通知之后，删除任务路径上的文件
		String path = task.getFilePath();
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			file.delete();
		}

	}

	private void dispatchCancelled(DownloadTask task) {
		for (Listener listener : listeners) {
			listener.onCancelled(task);
		}
	}

	// 添加下载任务
	public void addTasks(Context context,
			ArrayList<DownloadTaskBean> downloadItems) {
		// 启动下载Service，传入List参数
		Intent intent = new Intent(context, FileDownloadService.class);
		// startService returns at once. The tasks are added later, inside the service.
		intent.putExtra("cmd", "cmd_add_task");
		intent.putExtra("taskList", downloadItems);
		context.startService(intent);
	}

	/**
	 * These getters return the live lists, so changes made by callers alter the manager's state.
	 */
	public ArrayList<DownloadTask> getPausedTasks() {
		return pausedTasks;
	}

	public ArrayList<DownloadTask> getFailedTasks() {
		return failedTasks;
	}

	public ArrayList<DownloadTask> getFinishedTasks() {
		return finishedTasks;
	}

	public ArrayList<DownloadTask> getDownloadingTasks() {
		return downloadingTasks;
	}

	public ArrayList<DownloadTask> getWaitingTasks() {
		return waitingTasks;
	}

	// 判断该任务在不在正在下载或等待下载中
	public boolean containsTask(String title) {
		// Null or empty titles are never reported. Only the waiting and downloading lists are
		// searched.
		if (title == null || title.length() <= 0) {
			return false;
		}
		for (DownloadTask t : waitingTasks) {
			if (title.equals(t.getTitle())) {
				return true;
			}
		}
		for (DownloadTask t : downloadingTasks) {
			if (title.equals(t.getTitle())) {
				return true;
			}
		}
		return false;
	}

	// 停止下载任务
	public void cancelTask(int taskId) {
		DownloadEngine.getInstance().cancel(taskId);
	}

	// 移除一个监听器
	public boolean removeListener(Listener listener) {
		return listeners.remove(listener);
	}

	public void loadTasks() {
		// 注册事件
		DownloadEngine.getInstance().registerListener(taskListener, false);
		// Registration comes before start so that callbacks from the first tasks are received.
		DownloadEngine.getInstance().start(2);
	}

	// 添加一个任务的名称，供onprogress方法下使用
	public void addTaskName(String taskTitle) {
		// No duplicate check. Each call adds another copy, and removeTaskName drops only one copy.
		taskNames.add(taskTitle);
	}

	public void addListener(Listener l) {
		// Duplicates are rejected by equals, so each listener gets each event once.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	// 重启下载
	public void restartTask(int taskId, String taskTitle, String fileName) {
		// Order: cancel the running task, drop its failed and finished entries, register its title
		// so the next onProgress sends onFinished, then restart it.
		DownloadEngine.getInstance().cancel(taskId);
		// 重启下载任务时，先将其从"下载失败"中移除
		removeFailedById(taskId);
		// 重启下载任务时，先将其从"下载完成"中移除
		removeFinishedById(taskId);
		this.addTaskName(taskTitle);
		DownloadEngine.getInstance().restart(taskId, fileName);
	}

	// 清空所有任务
	public void clearAll() {
		// taskNames and listeners are kept.
		waitingTasks.clear();
		downloadingTasks.clear();
		pausedTasks.clear();
		finishedTasks.clear();
		failedTasks.clear();
	}

	// 添加下载任务下载
	public void enqueueDownload(String userId, String token, String url,
			String path) {
		// Each header value gets a leading space before the id or token. Every task built here
		// reports to taskListener, so the lists track it.
		DownloadEngine.getInstance().create(url)
				.addHeader("userId", " " + userId)
				.addHeader("token", " " + token).setPath(path).setRetryCount(3)
				.setProgressInterval(1000).setListener(taskListener).build().start();

	}

	// 从"下载失败"中移除一个任务,通过taskId
	public boolean removeFailedById(int taskId) {
		// Returns true when no failed task has this id. Returns false only when the id is found
		// but the title is not.
		DownloadTask failedTask = findFailedById(taskId);
		if (failedTask != null) {
			return removeFailedTask(failedTask);
		} else {
			return true;
		}
	}

	// 从"下载失败"中移除一个任务
	public boolean removeFailedTask(DownloadTask task) {

		if (task == null) {
			return false;
		}
		if (failedTasks == null) {
			return false;
		}
		int index = TaskListUtils.indexOfTaskName(failedTasks, task.getTitle());
		if (index < 0 || index >= failedTasks.size()) {
			return false;
		}
		failedTasks.remove(index);
		dispatchFinished(task);
		return true;
	}

	// 从"下载完成"中移除一个任务,通过taskId
	public boolean removeFinishedById(int taskId) {
		// Same rule as removeFailedById, applied to the finished list.
		DownloadTask finishedTask = findFinishedById(taskId);
		if (finishedTask != null) {
			return removeFinishedTask(finishedTask);
		} else {
			return true;
		}
	}

	// 从"下载完成"中移除一个任务
	public boolean removeFinishedTask(DownloadTask task) {
		if (task == null) {
			return false;
		}
		if (finishedTasks == null) {
			return false;
		}
		int index = TaskListUtils.indexOfTaskName(finishedTasks, task.getTitle());
		if (index < 0 || index >= finishedTasks.size()) {
			return false;
		}
		finishedTasks.remove(index);
		dispatchFinished(task);
		return true;

	}

	// 从任务名列表中，移除指定的任务
	public void removeTaskName(String taskTitle) {
		// Removes only the first matching entry.
		int indexOfTaskName = indexOfTaskName(taskTitle);
		if (indexOfTaskName < 0 || indexOfTaskName >= taskNames.size()) {
			return;
		}
		taskNames.remove(indexOfTaskName);
	}

	public interface Listener {

		void onPaused(DownloadTask task);

		void onAdded(DownloadTask task);

		void onStateChanged(DownloadTask task, String state, boolean paused,
				int taskId, int fileId);

		void onFailed(DownloadTask task, Throwable e);

		void onProgress(DownloadTask task, int progress, int target);

		void onUpdated(DownloadTask task, int progress, int target);

		void onResumed(DownloadTask task, int progress, int target);

		void onFinished(DownloadTask task);

		void onCancelled(DownloadTask task);

		void onRemoved(DownloadTask task);

	}
}
