/*
 * Helpers that clean and de-duplicate phone number lists, SMS lists and text for the contact
 * backup code. Phone numbers are compared after stripping spaces and dashes, or after
 * PhoneNumberNormalizer, and two messages count as equal when date, normalized number and body all
 * match; each de-duplicating method keeps the first occurrence in input order.
 */
package app.contact;

import com.ralretor.backup.model.bean.po.SmsInfo;

import app.util2.PhoneNumberNormalizer;

import java.util.ArrayList;
import java.util.HashSet;

public class SmsUtils
{
	/**
	 * Scans lstSms in order; any exception while comparing, such as a null date, number or body on
	 * a listed item, is printed and the method returns false.
	 */
	public static boolean containsSms(ArrayList<SmsInfo> lstSms, SmsInfo sms)
	{
		String sms_date = sms.getDate();
		String sms_phoneNumber = PhoneNumberNormalizer.normalize(sms.getPhoneNumber());
		String sms_content = sms.getSmsbody();
		
		try 
		{
			for(SmsInfo si : lstSms)
			{
				String date = si.getDate();
				String phoneNumber = PhoneNumberNormalizer.normalize(si.getPhoneNumber());
				String content = si.getSmsbody();
				
				//发送日期相等，发送号码相等，发送内容相等，认为同一条短信
				if(date.equals(sms_date) 
						&& phoneNumber.equals(sms_phoneNumber) 
						&& content.equals(sms_content))
				{
					return true;
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 从电话列表里找出重复的号码
	 * @param lstPhones
	 * @return
	 */
	public static ArrayList<String> findDuplicatePhones(ArrayList<String> lstPhones)
	{
		if(lstPhones == null)
			return null;
		
		HashSet<String> hs = new HashSet<String>();
		ArrayList<String> lstTemp = new ArrayList<String>();
		
		for (int i = 0; i < lstPhones.size(); i++) 
		{
			// Each repeat is added again, so a number given three times, as 138-1234, 138 1234 and
			// 1381234, comes back twice as 1381234.
			String phone = lstPhones.get(i);
			//去除空格分隔符和杠分隔符
			phone = phone.replace(" ", "").replace("-", "");
			
			//判断这个号码是否重复
			if(hs.contains(phone))//如果包含，则是重复的，加入返回列表
			{
				lstTemp.add(phone);
			}
			else//如果不包含，则加入hashset，以判断后面的是否重复
			{
				hs.add(phone);
			}
		}
			
		return lstTemp;
	}
	
	/**
	 * 删除重复号码号码 
	 * （1）去掉电话号码里的杠分隔符和空格，并删除重复号码，保留一个
	 * （2）格式化成xxx xxxx xxxx格式
	 * @param lstPhones
	 * @return lstTempPhoneNumber
	 */
	public static ArrayList<String> formatPhoneNumbers(ArrayList<String> lstPhones)
	{
		if(lstPhones == null)
			return null;
			
		ArrayList<String> lstTemp = new ArrayList<String>();
			
		for (String phone : lstPhones) 
		{
			//去除杠分隔符和空格分隔符
			phone = phone.replace("-", "").replace(" ", "");
			
			//判断这个号码是否重复
			if(!lstTemp.contains(phone))//如果不包含，保留
			{
				lstTemp.add(phone);
			}
		}
		
		//格式化号码格式
		ArrayList<String> lstTempPhoneNumber = new ArrayList<String>();
		for (String phone : lstTemp) 
		{
			//11位号码格式化为xxx xxxx xxxx格式
			if(phone.length() == 11)
			{
				// For 13800138000 the first insert gives 138 00138000, and the second, counted
				// after that space, gives 138 0013 8000.
				StringBuffer sb = new StringBuffer(phone);
				sb.insert(3, " ");
				sb.insert(8, " ");
				phone = sb.toString();
			}
			
			lstTempPhoneNumber.add(phone);
		}
				
		return lstTempPhoneNumber;
	}
	
	/**
	 * 去除文本中的null字符串，若只剩分隔符或空格则返回null
	 * @param text
	 * @return 
	 */
	public static String normalizeText(String text)
	{
		if(text == null)
			return null;
		
		// A full-width semicolon also counts as a separator, so null；null gives null while
		// Tom;null gives Tom;.
		if(text.replace("null", "").replace(";", "").replace("；", "").replace(" ", "").equals(""))
			return null;
		
		return text.replace("null", "");
	}
	
	/**
	 * 删除重复短信
	 * （号码、日期相同，短信内容相同，则判断同一条）
	 * @param lstSmsInfo
	 * @return
	 */
	public static ArrayList<SmsInfo> removeDuplicateSms(ArrayList<SmsInfo> lstSmsInfo)
	{
		if(lstSmsInfo == null)
			return null;
		
		ArrayList<SmsInfo> lstTemp = new ArrayList<SmsInfo>();
		for (SmsInfo si : lstSmsInfo) 
		{
			// containsSms rescans the kept list for every message, so the cost grows with the
			// square of the list size.
			if(!containsSms(lstTemp, si))
			{
				lstTemp.add(si);
			}
		}
		
		return lstTemp;
	}
	
	public static ArrayList<String> distinctNonNull(ArrayList<String> lstNonNullStrings)
	{
		if(lstNonNullStrings == null)
			return null;
		
		ArrayList<String> lstTemp = new ArrayList<String>();
		for (String s : lstNonNullStrings) 
		{
			if(s != null && !lstTemp.contains(s))
			{
				lstTemp.add(s);
			}
		}
		
		return lstTemp;
	}
}
