/*
 * Static lookups over task lists that identify a task by its getUrl() value, which they call
 * title. A null list, a null title or an empty list gives a not-found result: null, -1 or false.
 */
package app.download;

import com.liulishuo.filedownloader.BaseDownloadTask;

import java.util.ArrayList;

public class TaskListUtils {

	/**
	 * Returns the first task whose URL equals title; tasks whose URL is null never match.
	 */
	public static BaseDownloadTask findTaskByName(ArrayList<BaseDownloadTask> tasks,
			String title) {
		if (tasks == null) {
			return null;
		}
		if (title == null) {
			return null;
		}
		if (tasks.size() == 0) {
			return null;
		}
		for (BaseDownloadTask t : tasks) {
			String title2 = t.getUrl();
			if (title.equals(title2)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Index of the first match, skipping null URLs; callers check it against the list size before
	 * removing.
	 */
	public static int indexOfTaskName(ArrayList<BaseDownloadTask> tasks,
			String title) {
		if (tasks == null) {
			return -1;
		}
		if (title == null) {
			return -1;
		}
		int size = tasks.size();
		if (size == 0) {
			return -1;
		}
		for (int i = 0; i < size; i++) {
			BaseDownloadTask task = tasks.get(i);
			String title2 = task.getUrl();
			if (title2 == null) {
				continue;
			}
			if (title2.equals(title)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gives the same answer as indexOfTaskName returning 0 or more.
	 */
	public static boolean containsTaskName(ArrayList<BaseDownloadTask> tasks,
			String title) {
		if (title == null) {
			return false;
		}
		if (tasks == null) {
			return false;
		}
		if (tasks.size() <= 0) {
			return false;
		}
		for (BaseDownloadTask t : tasks) {
			String title2 = t.getUrl();
			if (title2 == null) {
				continue;
			}
			if (title2.equals(title)) {
				return true;
			}
		}
		return false;
	}

}
