/*
 * Reports whether external storage is usable by comparing Android's storage state with
 * MEDIA_MOUNTED.
 */
package com.ralretor.utils;

import android.os.Environment;

/**
 * 
 * @类名： DeviceUtil
 * （操作硬件信息的工具类）
 * 
 */
public class DeviceUtil {
	/**
	 * 检查sd卡是否存在，返回true为存在，否则为不存在
	 * @return
	 */
	public static boolean checkSDCard() {
		// A card mounted read-only reports MEDIA_MOUNTED_READ_ONLY, so it gives false here.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
