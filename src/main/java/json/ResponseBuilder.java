/*
 * Builds the cloud picture list response JSON and edits the cached copy of it.
 * removeItemsAndNotify reads the cached JSON through AppCachePrefs, parses it with ResponseParser,
 * drops the named records by path on a background thread, and writes back JSON rebuilt by
 * buildResponse, or clears the cache when nothing is left. indexOf and buildResponse simply
 * delegate to indexOfName and buildResponseJson.
 */
package json;

import app.cache.AppCachePrefs;
import app.model2.RecordGroup;
import app.model2.RecordItem;
import app.parse.ResponseParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBuilder 
{
	public static int indexOf(String activeRecord, ArrayList<RecordItem> recordItems)
	{
		return indexOfName(activeRecord, recordItems);
	}
	
	public static String buildResponse(Integer retCode, String retMsg, ArrayList<RecordItem> lstRecordItems, ArrayList<String> lstAlbumNames)
	{
		return buildResponseJson(retCode, retMsg, lstRecordItems, lstAlbumNames);
	}
	
	/**
	 * "pic" and "album" are written as arrays, the form the parser reads, and are left out when
	 * their list is null or empty. On JSONException the object built so far is returned.
	 */
	public static String buildResponseJson(Integer retCode, String retMsg, ArrayList<RecordItem> lstRecordItems, ArrayList<String> lstAlbumNames)
	{
		JSONObject jo = new JSONObject();
		
		try 
		{
			jo.put("retCode", retCode);
			jo.put("retMsg", retMsg);
			
			//填充pics
			if(lstRecordItems != null && lstRecordItems.size() > 0)
			{
				JSONArray arrPics = new JSONArray();
				
				for (RecordItem ri : lstRecordItems) 
				{
					JSONObject pic = new JSONObject();
					// "length" is filled from getTime(), "fileOriginalName" from getName() and
					// "fileEncodeName" from the path, as the parser reads them back.
					pic.put("length", ri.getTime());
					pic.put("fileOriginalName", ri.getName());
					pic.put("fileEncodeName", ri.getPath());
					
					arrPics.put(pic);
				}
				
				jo.put("pic", arrPics);
			}
			
			//填充albums
			if(lstAlbumNames != null && lstAlbumNames.size() > 0)
			{
				JSONArray arrAlbums = new JSONArray();
				
				for (String s : lstAlbumNames) 
				{
					JSONObject album = new JSONObject();
					album.put("albumName", s);
					
					arrAlbums.put(album);
				}
				
				jo.put("album", arrAlbums);
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return jo.toString();
	}
	
	/**
	 * Matches name against each item's path, not its name, and returns the first match; a null
	 * name, a null or empty list, or no match all give -1. Example: a.jpg against paths x.jpg,
	 * a.jpg, a.jpg gives 1.
	 */
	public static int indexOfName(String name, ArrayList<RecordItem> lstItems)
	{
		if(name == null || lstItems == null || lstItems.size() <= 0)
			return -1;
		
		int index = -1;
		
		for (int i = 0; i < lstItems.size(); i++)
		{
			RecordItem item = lstItems.get(i);
			
			String path = item.getPath();
			
			if(path != null && path.equals(name))
			{
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	public static void removeItemsAndNotify(final ArrayList<String> lstRecordNames)
	{
		if(lstRecordNames == null)
			return;
		
		if(lstRecordNames.size() == 0)
			return;
		
		//从缓存获取最新的recordGroup
		String json = AppCachePrefs.getCloudPicListCacheData();
		
		if(json == null)
			return;
		
		if(json.length() == 0)
			return;
		
		final RecordGroup group = ResponseParser.parsePicAlbumResult(json);
		final ArrayList<RecordItem> records = group.getRecords();
		
		if(records == null || records.size() <= 0)
		{
			//删除缓存
			AppCachePrefs.clearCloudPicListCacheData();
			return;
		}
		
		// The method returns before the thread runs, so a caller reading the cache right after may
		// still see the old list; the record list and group are captured as finals for the thread.
		new Thread(new Runnable()
		{
			// Each name removes at most one record, the first with a matching path, looked up
			// afresh after earlier removals have shifted the indices.
			@Override
			public void run() 
			{
				//遍历recordNames移除records
				for (String recordName : lstRecordNames) 
				{
					//根据recordName查找records
					int index = indexOf(recordName, records);
					
					//移除数据项
					if(index >= 0)
						records.remove(index);
				}
				
				if(records.size() == 0)
				{
					//清空相册，删除缓存
					AppCachePrefs.clearCloudPicListCacheData();
				}
				else
				{
					// Rebuilding keeps the group's retCode, retMsg and album names, so only the
					// pic array changes.
					String jsonModified = ResponseBuilder.buildResponse(group.getRetCode(), group.getRetMsg(), records, group.getNames());
					
					//更新缓存
					AppCachePrefs.setCloudPicListCacheData(jsonModified);
				}
			}
		}).start();
	}
}
