/*
 * Keeps one process-wide tracker of FileDownloader tasks in five lists keyed by each task's URL,
 * which the code calls title. The shared taskListener moves a task between lists as engine
 * callbacks arrive, then relays each event to the registered Listener objects. Tasks come in
 * through enqueueDownload, which attaches taskListener to an engine task, or through addTasks,
 * which hands a list to FileDownloadService. loadTasks has to run so the engine starts its queue
 * with taskListener. URLs put into taskNames turn later paused events into onRemoved plus deletion
 * of the target file.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import com.ralretor.backup.model.service.download.DownloadTaskBean;
import com.ralretor.backup.model.service.download.FileDownloadService;

import java.io.File;
import java.util.ArrayList;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

public class DownloadManager {

	/**
	 * Created eagerly; getInstance returns this same object.
	 */
	public static final DownloadManager INSTANCE = new DownloadManager();

	/**
	 * Plain ArrayLists exposed through public fields and getters, so callers read and change the
	 * live lists. addListener keeps this list free of duplicates, and every dispatch walks it in
	 * registration order.
	 */
	public ArrayList<Listener> listeners = new ArrayList<Listener>();
	// 等待的任务
	public ArrayList<BaseDownloadTask> waitingTasks = new ArrayList<BaseDownloadTask>();
	// 下载中的任务
	public ArrayList<BaseDownloadTask> downloadingTasks = new ArrayList<BaseDownloadTask>();
	// 完成的任务 (pausedTasks holds completed tasks, finishedTasks paused ones: every reader uses them so)
	public ArrayList<BaseDownloadTask> pausedTasks = new ArrayList<BaseDownloadTask>();
	// 暂停的任务
	public ArrayList<BaseDownloadTask> finishedTasks = new ArrayList<BaseDownloadTask>();
	// 下载失败的任务
	public ArrayList<BaseDownloadTask> failedTasks = new ArrayList<BaseDownloadTask>();

	// 用户删除的任务名，暂停时触发移除通知
	public ArrayList<String> taskNames = new ArrayList<String>();

	// 接收下载引擎的回调，更新各任务列表并通知监听器
	public FileDownloadListener taskListener = new FileDownloadListener() {

		// 同一任务已在队列中
		@Override
		protected void warn(BaseDownloadTask task) {
			// Only downloadingTasks is touched here; any waiting or failed entry for the URL
			// stays.
			String taskTitle = task.getUrl();
			int index = TaskListUtils.indexOfTaskName(downloadingTasks,
					taskTitle);
			// indexOfTaskName returns -1 when the URL is absent, so this test just skips the
			// remove; a returned index is always below size.
			if (index >= 0 && index < downloadingTasks.size()) {
				downloadingTasks.remove(index);
			}
			dispatchWarn(task);
		}

		// 数据已写完（后台线程）
		@Override
		protected void blockComplete(BaseDownloadTask task) {
			// No list changes here; the move to the completed list happens in completed.
			dispatchBlockComplete(task);
		}

		// 下载完成
		@Override
		protected void completed(BaseDownloadTask task) {
			// Takes the URL out of downloadingTasks and failedTasks and adds it to the completed
			// list; any waitingTasks or finishedTasks entry for it is left in place.
			String title = task.getUrl();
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
			// 添加到"下载完成"中
			if (!TaskListUtils.containsTaskName(pausedTasks, title)) {
				// Added only if the URL is absent, so a second completion for the same URL keeps
				// the first task object.
				pausedTasks.add(task);
			}
			dispatchCompleted(task);
		}

		// 已连接
		@Override
		protected void connected(BaseDownloadTask task, String state,
				boolean paused, int taskId, int fileId) {
			super.connected(task, state, paused, taskId, fileId);
			dispatchConnected(task, state, paused, taskId, fileId);
		}

		// 下载失败
		@Override
		protected void error(BaseDownloadTask task, Throwable e) {
			// The failed entry is added before the downloading entry is dropped; waitingTasks and
			// finishedTasks are not changed.
			String taskTitle = task.getUrl();
			// 添加到"下载失败"中
			if (!TaskListUtils.containsTaskName(failedTasks, taskTitle)) {
				failedTasks.add(task);
			}
			int index = TaskListUtils.indexOfTaskName(downloadingTasks,
					taskTitle);
			if (index >= 0 && index < downloadingTasks.size()) {
				downloadingTasks.remove(index);
			}
			dispatchError(task, e);
		}

		// 暂停（用户删除的任务在此移除）
		@Override
		protected void paused(BaseDownloadTask task, int progress, int target) {
			// After this the title is always in finishedTasks, so the removal below depends only
			// on taskNames.
			String title = task.getUrl();
			// 添加到"暂停"中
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
			dispatchPaused(task, progress, target);
			// A title stays in taskNames until removeTaskName is called. Each further onProgress
			// for it sends onRemoved and deletes the file again.
			if (TaskListUtils.containsTaskName(finishedTasks, title)
					&& taskNames.contains(title)) {
				dispatchRemoved(task);
			}
		}

		// 排队等待
		@Override
		protected void pending(BaseDownloadTask task, int progress, int target) {
			// Re-queuing clears the URL from finishedTasks and failedTasks but not from the
			// completed list, so a URL downloaded again can sit in both waitingTasks and
			// pausedTasks.
			String title = task.getUrl();
			// 添加到"等待下载"中
			if (!TaskListUtils.containsTaskName(waitingTasks, title)) {
				waitingTasks.add(task);
			}
			// 从"暂停"中移除
			int index = TaskListUtils.indexOfTaskName(finishedTasks, title);
			if (index >= 0 && index < finishedTasks.size()) {
				finishedTasks.remove(index);
			}
			// 从"下载失败"中移除
			int index2 = TaskListUtils.indexOfTaskName(failedTasks, title);
			if (index2 >= 0 && index2 < failedTasks.size()) {
				failedTasks.remove(index2);
			}
			dispatchPending(task, progress, target);
		}

		// 更新文件的下载进度
		@Override
		protected void progress(BaseDownloadTask task, int progress, int target) {
			// Lists stay as they are. Tasks built by enqueueDownload ask the engine for progress
			// no more than once every 1000 ms.
			dispatchProgress(task, progress, target);
		}

		// 重试
		@Override
		protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
			// Listeners are called directly and get only the task; retryingTimes and soFarBytes
			// are not passed on.
			for (Listener listener : listeners) {
				listener.onRetry(task);
			}
		}

		// 开始下载
		@Override
		protected void started(BaseDownloadTask task) {
			super.started(task);
			// Moves the URL from waitingTasks into downloadingTasks, adding it only if it is not
			// already there.
			String taskTitle = task.getUrl();
			// 从"等待下载"中移除
			int index = TaskListUtils.indexOfTaskName(waitingTasks, taskTitle);
			if (index >= 0 && index < waitingTasks.size()) {
				waitingTasks.remove(index);
			}
			// 添加到"正在下载"中
			if (!TaskListUtils.containsTaskName(downloadingTasks, taskTitle)) {
				downloadingTasks.add(task);
			}
			dispatchStarted(task);
		}

	};

	// 通过taskId,在下载失败任务列表中获取BaseDownloadTask对象
	private BaseDownloadTask findFailedById(int taskId) {
		// Linear scan by engine id; returns the first match, or null when the list is empty or
		// holds no task with that id.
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

	// 通过taskId,在下载完成任务列表中获取BaseDownloadTask对象
	private BaseDownloadTask findFinishedById(int taskId) {
		// Same scan over finishedTasks, the list that holds paused tasks.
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
		// Exact string match on the first occurrence. str must not be null when taskNames is
		// non-empty, because str.equals would throw NullPointerException.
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

	private void dispatchWarn(BaseDownloadTask task) {
		for (Listener listener : listeners) {
			listener.onWarn(task);
		}
	}

	private void dispatchBlockComplete(BaseDownloadTask task) {
		for (Listener listener : listeners) {
			listener.onBlockComplete(task);
		}
	}

	private void dispatchCompleted(BaseDownloadTask task) {
		for (Listener listener : listeners) {
			listener.onCompleted(task);
		}
	}

	private void dispatchConnected(BaseDownloadTask task, String state,
			boolean paused, int taskId, int fileId) {
		for (Listener listener : listeners) {
			listener.onConnected(task, state, paused, taskId, fileId);
		}
	}

	private void dispatchError(BaseDownloadTask task, Throwable e) {
		for (Listener listener : listeners) {
			listener.onError(task, e);
		}
	}

	private void dispatchPaused(BaseDownloadTask task, int progress, int target) {
		for (Listener listener : listeners) {
			listener.onPaused(task, progress, target);
		}
	}

	private void dispatchPending(BaseDownloadTask task, int progress, int target) {
		for (Listener listener : listeners) {
			listener.onPending(task, progress, target);
		}
	}

	private void dispatchProgress(BaseDownloadTask task, int progress, int target) {
		for (Listener listener : listeners) {
			listener.onProgress(task, progress, target);
		}
	}

	private void dispatchRemoved(BaseDownloadTask task) {
		for (Listener listener : listeners) {
			listener.onRemoved(task);
		}
		// 通知之后，删除任务路径上的文件
		String path = task.getTargetFilePath();
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			file.delete();
		}

	}

	private void dispatchStarted(BaseDownloadTask task) {
		for (Listener listener : listeners) {
			listener.onStarted(task);
		}
	}

	// 添加下载任务
	public void addTasks(Context context,
			ArrayList<DownloadTaskBean> downloadItems) {
		// 启动下载Service，传入List参数
		Intent intent = new Intent(context, FileDownloadService.class);
		// "cmd" selects the service action; the ArrayList goes in through the Serializable
		// overload of putExtra.
		intent.putExtra("cmd", "cmd_add_task");
		intent.putExtra("taskList", downloadItems);
		context.startService(intent);
	}

	/**
	 * Returns the live list of completed tasks.
	 */
	public ArrayList<BaseDownloadTask> getPausedTasks() {
		return pausedTasks;
	}

	public ArrayList<BaseDownloadTask> getFailedTasks() {
		return failedTasks;
	}

	public ArrayList<BaseDownloadTask> getFinishedTasks() {
		return finishedTasks;
	}

	public ArrayList<BaseDownloadTask> getDownloadingTasks() {
		return downloadingTasks;
	}

	public ArrayList<BaseDownloadTask> getWaitingTasks() {
		return waitingTasks;
	}

	// 判断该任务在不在正在下载或等待下载中
	public boolean containsTask(String title) {
		// True only while the URL is waiting or downloading; completed, paused and failed tasks
		// count as absent. A null or empty title gives false.
		if (title == null || title.length() <= 0) {
			return false;
		}
		for (BaseDownloadTask t : waitingTasks) {
			if (title.equals(t.getUrl())) {
				return true;
			}
		}
		for (BaseDownloadTask t : downloadingTasks) {
			if (title.equals(t.getUrl())) {
				return true;
			}
		}
		return false;
	}

	// 停止下载任务
	public void cancelTask(int taskId) {
		// Pauses the task through the engine; taskListener.paused then moves it into
		// finishedTasks.
		FileDownloader.getImpl().pause(taskId);
	}

	// 移除一个监听器
	public boolean removeListener(Listener listener) {
		return listeners.remove(listener);
	}

	public void loadTasks() {
		// 注册事件
		FileDownloader.getImpl().start(taskListener, false);
		FileDownloader.getImpl().setMaxNetworkThreadCount(2);
	}

	// 添加一个任务的名称，供onprogress方法下使用
	public void addTaskName(String taskTitle) {
		// No duplicate check, so adding the same URL twice needs two removeTaskName calls to clear
		// it.
		taskNames.add(taskTitle);
	}

	public void addListener(Listener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	// 重启下载
	public void restartTask(int taskId, String taskTitle, String fileName) {
		// Order: cancel the running task, drop its failed and finished entries, register its title
		// so the next paused event sends onRemoved, then clear it.
		FileDownloader.getImpl().pause(taskId);
		// 重启下载任务时，先将其从"下载失败"中移除
		removeFailedById(taskId);
		// 重启下载任务时，先将其从"下载完成"中移除
		removeFinishedById(taskId);
		// removeFailedById and removeFinishedById above already send onRemoved and delete the
		// target file if either list held the id.
		this.addTaskName(taskTitle);
		// fileName is passed to clear as its path argument.
		FileDownloader.getImpl().clear(taskId, fileName);
	}

	// 清空所有任务
	public void clearAll() {
		// listeners and taskNames stay, and no engine task is paused.
		waitingTasks.clear();
		downloadingTasks.clear();
		pausedTasks.clear();
		finishedTasks.clear();
		failedTasks.clear();
	}

	// 添加下载任务下载
	public void enqueueDownload(String userId, String token, String url,
			String path) {
		// Each header value gets a leading space, so userId "42" is sent as " 42". Up to three
		// automatic retries reach taskListener.retry. asInQueueTask().enqueue() only queues the
		// task; it starts when loadTasks calls start with the same taskListener.
		FileDownloader.getImpl().create(url)
				.addHeader("userId", " " + userId)
				.addHeader("token", " " + token).setPath(path).setAutoRetryTimes(3)
				.setCallbackProgressMinInterval(1000).setListener(taskListener).asInQueueTask().enqueue();

	}

	// 从"下载失败"中移除一个任务,通过taskId
	public boolean removeFailedById(int taskId) {
		// Returns true when no failed task has this id, so it fails only when removeFailedTask
		// does.
		BaseDownloadTask failedTask = findFailedById(taskId);
		if (failedTask != null) {
			return removeFailedTask(failedTask);
		} else {
			return true;
		}
	}

	// 从"下载失败"中移除一个任务
	public boolean removeFailedTask(BaseDownloadTask task) {

		if (task == null) {
			return false;
		}
		if (failedTasks == null) {
			return false;
		}
		// The lookup goes by URL again, so the first failed entry with that URL is removed even if
		// it is a different object. onRemoved and file deletion follow.
		int index = TaskListUtils.indexOfTaskName(failedTasks, task.getUrl());
		if (index < 0 || index >= failedTasks.size()) {
			return false;
		}
		failedTasks.remove(index);
		dispatchRemoved(task);
		return true;
	}

	// 从"下载完成"中移除一个任务,通过taskId
	public boolean removeFinishedById(int taskId) {
		BaseDownloadTask finishedTask = findFinishedById(taskId);
		if (finishedTask != null) {
			return removeFinishedTask(finishedTask);
		} else {
			return true;
		}
	}

	// 从"下载完成"中移除一个任务
	public boolean removeFinishedTask(BaseDownloadTask task) {
		if (task == null) {
			return false;
		}
		if (finishedTasks == null) {
			return false;
		}
		// Same URL-based removal as removeFailedTask, here from finishedTasks, followed by
		// onRemoved and deletion of the file.
		int index = TaskListUtils.indexOfTaskName(finishedTasks, task.getUrl());
		if (index < 0 || index >= finishedTasks.size()) {
			return false;
		}
		finishedTasks.remove(index);
		dispatchRemoved(task);
		return true;

	}

	// 从任务名列表中，移除指定的任务
	public void removeTaskName(String taskTitle) {
		// Does nothing when the URL is absent and removes one occurrence per call.
		int indexOfTaskName = indexOfTaskName(taskTitle);
		if (indexOfTaskName < 0 || indexOfTaskName >= taskNames.size()) {
			return;
		}
		taskNames.remove(indexOfTaskName);
	}

	/**
	 * Engine events relayed to screens; each one is optional.
	 */
	public static abstract class Listener {

		/**
		 * soFarBytes and totalBytes get the progress and target values taken from the engine's
		 * pending callback.
		 */
		public void onPending(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

		public void onStarted(BaseDownloadTask task) {}

		/**
		 * Arguments arrive in the same order that taskListener.connected received them from the
		 * engine.
		 */
		public void onConnected(BaseDownloadTask task, String etag, boolean isContinue,
				int soFarBytes, int totalBytes) {}

		public void onProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

		public void onBlockComplete(BaseDownloadTask task) {}

		public void onCompleted(BaseDownloadTask task) {}

		public void onPaused(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

		public void onError(BaseDownloadTask task, Throwable e) {}

		public void onWarn(BaseDownloadTask task) {}

		public void onRetry(BaseDownloadTask task) {}

		// the task was removed by the user; its file is deleted after this call
		public void onRemoved(BaseDownloadTask task) {}

	}
}
