/*
 * Sorts a list of VoFile entries in place by name and hands back the same list object.
 */
package com.ralretor.model;

import com.ralretor.model.vo.VoFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ObjSort {
	/**
	 * 把文件按名字进行排序
	 * @param data
	 * @return
	 */
	public static ArrayList<VoFile> sortFiles(ArrayList<VoFile> data){
		Collections.sort(data,new Comparator<VoFile>(){
			
			@Override
			public int compare(VoFile obj1, VoFile obj2) {
				// String.compareTo is case-sensitive and compares UTF-16 code units, so "B.jpg"
				// sorts before "a.jpg"; a null name throws NullPointerException.
				int flag = obj1.getName().compareTo(obj2.getName());
				return flag;
			}

		});
		return data;
	}
}
