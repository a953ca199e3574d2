/*
 * Groups fixed folder names as public string constants in a nested static class, with no other
 * state or behavior.
 */
package com.ralretor.model;

/**
 * @类名： Common
 * （封装常用的资源文件，枚举值等）
 * 
 */
public class Common
{
	/**
	 * @类名： FolderName
	 * （各模块使用的文件夹名）
	 */
	public static class FolderName
	{
		public static final String FOLDER_CONTACT = "联系人";
		public static final String FOLDER_CALL = "通话记录";
		public static final String FOLDER_SMS = "短信";
		public static final String FOLDER_BACKUP = "通讯备份";
	}
}
