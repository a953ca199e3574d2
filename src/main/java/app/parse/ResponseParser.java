/*
 * Turns JSON response text from a server into typed result objects, one static parser per response
 * shape, covering account, payment, backup, media, document and app-list replies. Each parser that
 * takes response text creates its result first, reads retCode and retMsg, then copies each further
 * key only when it is present, and returns that object even when a JSONException stops parsing
 * part way. List and page parsers build a whole list and hand it to the result once, often by
 * delegating each array element to an item parser such as parsePicItem, parseVideoItem,
 * parseAudioItem, parseWallpaperItem or parseDocFileItem. The class keeps no state, so its methods
 * can be called in any order and from any caller without setup.
 */
package app.parse;

import app.backup.AckResult;
import app.backup.CallLogResult;
import app.backup.ContactResult;
import app.backup.DataExistResult;
import app.backup.OperationResult;
import app.backup.ReplyResult;
import app.backup.SimpleStatusResult;
import app.backup.SmsResult;

import app.media.AudioItem;
import app.media.MediaItem;
import app.media.MediaPage;

import app.model.BaseEntry;
import app.model.ContentHolder;
import app.model.ExtendedEntry;
import app.model.ItemBundle;
import app.model.JsonPayload;
import app.model.LabeledItem;
import app.model.SingleItemHolder;
import app.model.TimedEntry;

import app.model2.ContactGroup;
import app.model2.ContactRecordItem;
import app.model2.RecordGroup;
import app.model2.RecordItem;
import app.model2.TimedRecord;

import app.base.PrimaryLoader;
import app.base.SecondaryLoader;

import app.util2.ThumbFileUtil;

import quota.StorageQuota;

import app.account.CodeResult;
import app.account.EmptyResult;
import app.account.LoginResponse;
import app.account.SendTimeRegResult;
import app.account.SendTimeResult;
import app.account.SimpleCodeResult;
import app.account.SimpleMsgResult;
import app.account.UserIdResult;

import app.pay.ActiveInfoResult;
import app.pay.OrderResult;
import app.pay.PayInfoResult;
import app.pay.PaidRecord;
import app.pay.PaidRecordResult;

import app.video.FileItem;
import app.video.ModifiedItem;
import app.video.RemoteListResponse;
import app.video.VideoLenResult;
import app.video.VideoListResult;

import app.update.AppVersionResult;
import app.update.BaseResult;
import app.update.LengthResult;
import app.update.UpdateInfo;

import app.apps.AppStatusResult;
import app.model12.EntryListHolder;
import app.model12.FileEntry;
import app.model12.PathListHolder;
import app.model12.RequestItem;
import app.model12.ResponseItem;
import app.model12.SelectableItem;

import app.audio.AudioDetail;
import app.audio.AudioFile;
import app.audio.AudioLenResult;
import app.audio.AudioList;
import app.audio.AudioPageResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Errors are reported only by printing the JSONException stack trace, so callers receive no
 * JSONException from the text parsers and must judge success from retCode and from which fields
 * were set. A single catch around each body means the first bad value ends that method, leaving
 * every field read before it filled and every field after it at the result object's default.
 */
public class ResponseParser {

	/**
	 * Collects the app_package_name of each element of the apps array into paths, in array order.
	 * Elements without that key are skipped, so an array of three objects where one lacks the key
	 * yields a list of two names. A non-object element makes getJSONObject throw, which jumps to
	 * the catch before setPaths, so paths then stays unset instead of holding a partial list.
	 */
	public static PathListHolder parseAppListResult(String data){
		PathListHolder result = new PathListHolder();
		try {
			JSONObject jsObj = new JSONObject(data);
			if(jsObj.has("retCode")){
				result.setRetCode(jsObj.getInt("retCode"));
			}
			if(jsObj.has("retMsg")){
				result.setRetMsg(jsObj.getString("retMsg"));
			}
			if(jsObj.has("apps")){
				JSONArray jsArr = jsObj.getJSONArray("apps");
				if(jsArr!=null){
					ArrayList<String> list = new ArrayList<String>();
					for(int i=0, size=jsArr.length(); i<size; i++){
						JSONObject jsItem = jsArr.getJSONObject(i);
						String p_name = null;
						if(jsItem.has("app_package_name")){
							p_name = jsItem.getString("app_package_name");
							list.add(p_name);
						}
					}
					// Set only after the loop completes, so a failure on any element never hands a
					// half-built list to the result.
					result.setPaths(list);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads only the status pair into a BaseResult. Because retCode is read first, a retCode that
	 * cannot be read as an int throws before retMsg is looked at, so both fields keep their
	 * defaults in that case.
	 */
	public static BaseResult parseBaseResult(String data) {
		BaseResult result = new BaseResult();
		try {
			JSONObject jsObj = new JSONObject(data);
			if (jsObj.has("retCode")) {
				result.setRetCode(jsObj.getInt("retCode"));
			}
			if (jsObj.has("retMsg")) {
				result.setRetMsg(jsObj.getString("retMsg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Adds the sendTime value to the status pair; it is stored as text exactly as received, with
	 * no conversion to a time type.
	 */
	public static SendTimeResult parseSendTimeResult(String respondJson){
		SendTimeResult result = new SendTimeResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				result.setRetCode(jsObj.getInt("retCode"));
			}
			if (jsObj.has("retMsg")) {
				result.setRetMsg(jsObj.getString("retMsg"));
			}
			if (jsObj.has("sendTime")){
				result.setSendTime(jsObj.getString("sendTime"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads the version check reply: the trial flag and trial ad text, then a nested version
	 * description that is itself handed to parseUpdateInfoResult.
	 */
	public static AppVersionResult parseAppVersionResult(String respondJson){
		AppVersionResult result = new AppVersionResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				result.setRetCode(jsObj.getInt("retCode"));
			}
			if (jsObj.has("retMsg")) {
				result.setRetMsg(jsObj.getString("retMsg"));
			}
			// getBoolean accepts a JSON boolean or the text true or false; any other value throws,
			// which skips trial_version_ad and the nested version info below.
			if (jsObj.has("is_free_trial_version")) {
				result.setFreeTrialVersion(jsObj.getBoolean("is_free_trial_version"));
			}
			if (jsObj.has("trial_version_ad")) {
				result.setTrialVersionAd(jsObj.getString("trial_version_ad"));
			}
			if (jsObj.has("app_version_info")) {
				// The nested description arrives as text. parseUpdateInfoResult has its own catch,
				// so malformed inner text gives an UpdateInfo holding only what was read before
				// the failure without stopping this method, while an empty string is skipped and
				// appVersionInfo stays unset.
				String str = jsObj.getString("app_version_info");
				if(str!=null&&str.length()>0){
					UpdateInfo info = parseUpdateInfoResult(str);
					result.setAppVersionInfo(info);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	} 

	/**
	 * Reads the user profile reply key by key in a fixed order. Since one catch covers the whole
	 * body, a type error in, for example, capacity leaves every later field unset, such as the
	 * maintenance flag and tip, the second file server address, the login password and the nested
	 * quota, while earlier values like userId, sk and the file server addresses stay filled.
	 */
	public static LoginResponse parseUserInfoResult(String respondJson) {
		LoginResponse userInfoResult = new LoginResponse();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				userInfoResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				userInfoResult.setRetMsg(retMsg);
			}
			if (jsObj.has("userId")) {
				String userId = jsObj.getString("userId");
				userInfoResult.setUserId(userId);
			}
			if (jsObj.has("phoneNum")) {
				String phoneNum = jsObj.getString("phoneNum");
				userInfoResult.setPhoneNum(phoneNum);
			}
			if (jsObj.has("userName")) {
				String userName = jsObj.getString("userName");
				userInfoResult.setUserName(userName);
			}
			if (jsObj.has("sk")) {
				String sk = jsObj.getString("sk");
				userInfoResult.setSk(sk);
			}
			// isPayUser and isInActiveTime are read as ints, not booleans, and passed on
			// unchanged, so callers compare them as numbers.
			if (jsObj.has("isPayUser")) {
				int isPayUser = jsObj.getInt("isPayUser");
				userInfoResult.setPayUser(isPayUser);
			}
			if (jsObj.has("isInActiveTime")) {
				int isInActiveTime = jsObj.getInt("isInActiveTime");
				userInfoResult.setInActiveTime(isInActiveTime);
			}
			if (jsObj.has("activeTime")) {
				String activeTime = jsObj.getString("activeTime");
				userInfoResult.setActiveTime(activeTime);
			}
			if (jsObj.has("fileServerInterfaceAddr")) {
				String fileServerInterfaceAddr = jsObj
						.getString("fileServerInterfaceAddr");
				userInfoResult
						.setFileServerInterfaceAddr(fileServerInterfaceAddr);
			}
			if (jsObj.has("fileServerDownloadAddr")) {
				String fileServerDownloadAddr = jsObj
						.getString("fileServerDownloadAddr");
				userInfoResult.setFileServerDownloadAddr(fileServerDownloadAddr);
			}
			if (jsObj.has("capacity")) {
				int capacity = jsObj.getInt("capacity");
				userInfoResult.setCapacity(capacity);
			}
			if (jsObj.has("isMaintenance")) {
				boolean isMaintenance = jsObj.getBoolean("isMaintenance");
				userInfoResult.setMaintenance(isMaintenance);
				// The tip is looked up only inside the isMaintenance branch, so a maintenanceTip
				// sent without the flag is ignored.
				if (jsObj.has("maintenanceTip")) {
					String maintenanceTip = jsObj.getString("maintenanceTip");
					userInfoResult.setMaintenanceTip(maintenanceTip);
				}
			}
			if (jsObj.has("djFileServerInterfaceAddr")) {
				String djFileServerInterfaceAddr = jsObj
						.getString("djFileServerInterfaceAddr");
				userInfoResult
						.setDjFileServerInterfaceAddr(djFileServerInterfaceAddr);
			}
			if (jsObj.has("userLoginPwd")) {
				String userLoginPwd = jsObj.getString("userLoginPwd");
				userInfoResult.setUserLoginPwd(userLoginPwd);
			}
			// fileServerResp must be a nested JSON object here, not text. Its keys are copied into
			// a fresh StorageQuota with the same mapping as parseStorageInfoResult, except that
			// capacity is not read from this nested object.
			if (jsObj.has("fileServerResp")) {
				JSONObject jobj = jsObj.getJSONObject("fileServerResp");
				StorageQuota info = new StorageQuota();
				if (jobj.has("retCode")) {
					int retCode = jobj.getInt("retCode");
					info.setRetCode(retCode);
				}
				if (jobj.has("retMsg")) {
					String retMsg = jobj.getString("retMsg");
					info.setRetMsg(retMsg);
				}
				if (jobj.has("picLen")) {
					long picLen = jobj.getLong("picLen");
					info.setPicLen(picLen);
				}
				if (jobj.has("videoLen")) {
					long videoLen = jobj.getLong("videoLen");
					info.setVideoLen(videoLen);
				}
				if (jobj.has("docLen")) {
					long docLen = jobj.getLong("docLen");
					info.setDocLen(docLen);
				}
				if (jobj.has("audioLen")) {
					long audioLen = jobj.getLong("audioLen");
					info.setAudioLen(audioLen);
				}
				if (jobj.has("wallpaperSize")) {
					int wallpaperSize = jobj.getInt("wallpaperSize");
					info.setWallpaperSize(wallpaperSize);
				}
				// Attached only after all nested keys are read, so a bad value inside
				// fileServerResp drops the whole quota object rather than attaching a partial one.
				userInfoResult.setFileServerResp(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userInfoResult;
	}
	
	/**
	 * Parses a document listing. The doc value is fetched as a string and parsed a second time
	 * into its own object, which may hold a folders array and a files object; both go into a
	 * single JsonPayload set on the result.
	 */
	public static ContentHolder parseDocListResult(String respondJson){
		ContentHolder result = new ContentHolder();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if (jsObj.has("doc")) {
				String docJson = jsObj.getString("doc");
				JSONObject jobj = new JSONObject(docJson);
				JsonPayload payload = new JsonPayload();
				if (jobj.has("folders")) {
					JSONArray jsAry = jobj.getJSONArray("folders");
					if (jsAry != null) {
						int numFolders = jsAry.length();
						// An empty folders array leaves tags unset rather than setting an empty
						// list, so callers can see no tags at all in that case.
						if (numFolders > 0) {
							ArrayList<String> allTags = new ArrayList<String>();
							for (int i = 0; i < numFolders; i++) {
								String folder = jsAry.getString(i);
								// Empty names are dropped and each remaining name gets a trailing
								// slash, so "work" becomes "work/" while "work/" is kept as it is;
								// this keeps every tag in one form for later prefix matching.
								if (folder != null && folder.length() > 0) {
									if (!folder.endsWith("/")) {
										folder = folder + "/";
									}
									allTags.add(folder);
								}
							}
							payload.setTags(allTags);
						}
					}
				}
				if (jobj.has("files")) {
					JSONObject jsFiles = jobj.getJSONObject("files");
					if (jsFiles != null) {
						// The files object is stored whole as a JSONObject; no file entries are
						// built from it here.
						payload.setJson(jsFiles);
					}
				}
				// The payload is attached whenever doc is present, even if it held neither folders
				// nor files.
				result.setPayload(payload);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// albums, image
	public static RecordGroup parsePicAlbumResult(String respondJson) {
		// Builds a simple picture list plus album names. Each pic element becomes a RecordItem
		// with the length value stored through setTime, the original name passed through
		// decodeSpaceFlag and stored through setName, and the encoded name stored through setPath.
		RecordGroup result = new RecordGroup();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if (jsObj.has("pic")) {
				JSONArray jsPicAry = jsObj.getJSONArray("pic");
				if (jsPicAry != null) {
					int numImgs = jsPicAry.length();
					ArrayList<RecordItem> images = new ArrayList<RecordItem>();
					// An item is added even when none of the three keys exist, so the record count
					// equals the array length; a non-object element throws before setRecords and
					// also skips the whole album section below.
					for (int i = 0; i < numImgs; i++) {
						RecordItem item = new RecordItem();
						JSONObject jsPic = jsPicAry.getJSONObject(i);
						if (jsPic.has("length")) {
							long length = jsPic.getLong("length");
							item.setTime(length);
						}
						if (jsPic.has("fileOriginalName")) {
							String fileOriginalName = jsPic
									.getString("fileOriginalName");
							String trimName = ThumbFileUtil
									.decodeSpaceFlag(fileOriginalName);
							item.setName(trimName);
						}
						if (jsPic.has("fileEncodeName")) {
							String encodeName = jsPic
									.getString("fileEncodeName");
							item.setPath(encodeName);
						}
						images.add(item);
					}
					result.setRecords(images);
				}
			}
			if (jsObj.has("album")) {
				JSONArray jsAlbumAry = jsObj.getJSONArray("album");
				if (jsAlbumAry != null) {
					int numAlbums = jsAlbumAry.length();
					ArrayList<String> albums = new ArrayList<String>();
					for (int i = 0; i < numAlbums; i++) {
						JSONObject jsAlbum = jsAlbumAry.getJSONObject(i);
						// Albums without albumName are skipped, so the name list can be shorter
						// than the album array.
						if (jsAlbum.has("albumName")) {
							String albumName = jsAlbum.getString("albumName");
							albums.add(albumName);
						}
					}
					result.setNames(albums);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Maps one picture object onto a ContactRecordItem: relativePath to value, thumbRelativePath
	 * to category, length to size, the decoded original name to originalName, the encoded name to
	 * encodeName, lastModified to label and uploadTime to note. A null argument returns null, and
	 * type errors are thrown to the caller rather than caught here.
	 */
	public static ContactRecordItem parsePicItem(JSONObject jsPic) throws JSONException {
		if (jsPic == null) {
			return null;
		}

		ContactRecordItem info = new ContactRecordItem();
		if (jsPic.has("relativePath")) {
			String relativePath = jsPic.getString("relativePath");
			info.setValue(relativePath);
		}
		if (jsPic.has("thumbRelativePath")) {
			String thumbRelativePath = jsPic.getString("thumbRelativePath");
			info.setCategory(thumbRelativePath);
		}
		if (jsPic.has("length")) {
			long picLen = jsPic.getLong("length");
			info.setSize(picLen);
		}
		if (jsPic.has("fileOriginalName")) {
			String fileOriginalName = jsPic.getString("fileOriginalName");
			String trimName = ThumbFileUtil
					.decodeSpaceFlag(fileOriginalName);
			info.setOriginalName(trimName);
		}
		if (jsPic.has("fileEncodeName")) {
			String encodeName = jsPic.getString("fileEncodeName");
			info.setEncodeName(encodeName);
		}
		if (jsPic.has("lastModified")) {
			String lastModified = jsPic.getString("lastModified");
			info.setLabel(lastModified);
		}
		if (jsPic.has("uploadTime")) {
			String uploadTime = jsPic.getString("uploadTime");
			info.setNote(uploadTime);
		}

		return info;
	}
	
	/**
	 * Page parser for pictures. pageSizeLimit goes into count, each pic element is delegated to
	 * parsePicItem and the items are set as contacts, and album names are collected the same way
	 * as in parsePicAlbumResult.
	 */
	public static ContactGroup parsePicListResult(String respondJson) {
		ContactGroup result = new ContactGroup();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if (jsObj.has("pageSizeLimit")) {
				int pageSizeLimit = jsObj.getInt("pageSizeLimit");
				result.setCount(pageSizeLimit);
			}
			if (jsObj.has("pic")) {
				JSONArray jsPicAry = jsObj.getJSONArray("pic");
				if (jsPicAry != null) {
					int numImgs = jsPicAry.length();
					ArrayList<ContactRecordItem> images = new ArrayList<ContactRecordItem>();
					for (int i = 0; i < numImgs; i++) {
						JSONObject jsPic = jsPicAry.getJSONObject(i);
						// A JSONException from parsePicItem leaves the loop for this method's
						// catch, so contacts stays unset for the whole page and the album names
						// are not read.
						ContactRecordItem item = parsePicItem(jsPic);
						if (item != null) {
							images.add(item);
						}
					}
					result.setContacts(images);
				}
			}
			if (jsObj.has("album")) {
				JSONArray jsAlbumAry = jsObj.getJSONArray("album");
				if (jsAlbumAry != null) {
					int numAlbums = jsAlbumAry.length();
					ArrayList<String> albums = new ArrayList<String>();
					for (int i = 0; i < numAlbums; i++) {
						JSONObject jsAlbum = jsAlbumAry.getJSONObject(i);
						if (jsAlbum.has("albumName")) {
							String albumName = jsAlbum.getString("albumName");
							albums.add(albumName);
						}
					}
					result.setNames(albums);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads a call log reply: userId plus calllogData, which is stored as raw text without parsing
	 * its contents.
	 */
	public static CallLogResult parseCallLogResult(String respondJson) {
		CallLogResult userLogResult = new CallLogResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				userLogResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				userLogResult.setRetMsg(retMsg);
			}
			if (jsObj.has("userId")) {
				String userId = jsObj.getString("userId");
				userLogResult.setUserId(userId);
			}
			if (jsObj.has("calllogData")) {
				String calllogList = jsObj.getString("calllogData");
				userLogResult.setCallLogData(calllogList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userLogResult;
	}
	
	/**
	 * Same shape as parseCallLogResult, with contactData kept as unparsed text next to userId.
	 */
	public static ContactResult parseContactResult(String respondJson) {
		ContactResult userLogResult = new ContactResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				userLogResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				userLogResult.setRetMsg(retMsg);
			}
			if (jsObj.has("userId")) {
				String userId = jsObj.getString("userId");
				userLogResult.setUserId(userId);
			}
			if (jsObj.has("contactData")) {
				String contactList = jsObj.getString("contactData");
				userLogResult.setContactData(contactList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userLogResult;
	}

	/**
	 * Reads payment info: server time and paid time as text, the paid amount as a double, and two
	 * price package arrays as string lists.
	 */
	public static PayInfoResult parsePayInfoResult(String respondJson) {
		PayInfoResult payInfoResult = new PayInfoResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				payInfoResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				payInfoResult.setRetMsg(retMsg);
			}
			if (jsObj.has("serverTime")) {
				String serverTime = jsObj.getString("serverTime");
				payInfoResult.setServerTime(serverTime);
			}
			if (jsObj.has("paidTime")) {
				String paidTime = jsObj.getString("paidTime");
				payInfoResult.setPaidTime(paidTime);
				// paidMoney is read only inside the paidTime branch, so an amount sent without a
				// paid time is ignored.
				if (jsObj.has("paidMoney")) {
					double paidMoney = jsObj.getDouble("paidMoney");
					payInfoResult.setPaidMoney(paidMoney);
				}
			}
			if (jsObj.has("pkgPrice")) {
				// Every element is read with getString and kept in array order; unlike the folder
				// parsers, an empty array still sets an empty list.
				JSONArray jsPkgPrices = jsObj.getJSONArray("pkgPrice");
				int numPages = jsPkgPrices.length();
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < numPages; i++) {
					String pkgPrice = jsPkgPrices.getString(i);
					list.add(pkgPrice);
				}
				payInfoResult.setPkgPrice(list);
			}
			if (jsObj.has("pkgPriceForeverExpend")) {
				JSONArray jsPkgPrices = jsObj
						.getJSONArray("pkgPriceForeverExpend");
				int numPages = jsPkgPrices.length();
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < numPages; i++) {
					String pkgPrice = jsPkgPrices.getString(i);
					list.add(pkgPrice);
				}
				payInfoResult.setPkgPriceForeverExpend(list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return payInfoResult;
	}

	/**
	 * Reads an SMS backup reply: userId plus smsData, stored as raw text without parsing its
	 * contents.
	 */
	public static SmsResult parseSmsResult(String respondJson) {
		SmsResult userSmsResult = new SmsResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				userSmsResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				userSmsResult.setRetMsg(retMsg);
			}
			if (jsObj.has("userId")) {
				String userId = jsObj.getString("userId");
				userSmsResult.setUserId(userId);
			}
			if (jsObj.has("smsData")) {
				String smsList = jsObj.getString("smsData");
				userSmsResult.setSmsData(smsList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userSmsResult;
	}

	/**
	 * Reads only retCode and retMsg into a CodeResult; any other key in the reply is ignored.
	 */
	public static CodeResult parseGenericResult(String respondJson) {
		CodeResult result = new CodeResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Adds userId, read as text, to the status pair; parseUserSessionResult reads exactly the same
	 * keys into the same type.
	 */
	public static UserIdResult parseUserIdResult(String respondJson){
		UserIdResult userLogResult = new UserIdResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				userLogResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				userLogResult.setRetMsg(retMsg);
			}
			if (jsObj.has("userId")) {
				String userId = jsObj.getString("userId");
				userLogResult.setUserId(userId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userLogResult;
	}

	/**
	 * Reads only the status pair, into a RequestItem; no further keys are consulted.
	 */
	public static RequestItem parsePlainResult(String respondJson) {
		RequestItem loginResult = new RequestItem();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				loginResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				loginResult.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return loginResult;
	}

	/**
	 * Reads only the status pair, into a ResponseItem.
	 */
	public static ResponseItem parseStatusResult(String respondJson) {
		ResponseItem userLogResult = new ResponseItem();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				userLogResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				userLogResult.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userLogResult;
	}

	/**
	 * Reads only the status pair, into an AckResult.
	 */
	public static AckResult parseAckResult(String respondJson) {
		AckResult result = new AckResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads only the status pair, into an OperationResult.
	 */
	public static OperationResult parseOperationResult(String respondJson) {
		OperationResult result = new OperationResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	

	/**
	 * Reads the len value as a long, so a length such as 5000000000, beyond the int range, is kept
	 * whole.
	 */
	public static LengthResult parseLengthResult(String respondJson) {
		LengthResult result = new LengthResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if(jsObj.has("len")){
				long len = jsObj.getLong("len");
				result.setLength(len);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads only the status pair, into a ReplyResult.
	 */
	public static ReplyResult parseReplyResult(String respondJson) {
		ReplyResult result = new ReplyResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads only the status pair, into an AudioItem; parseWallpaperCodeResult does the same.
	 */
	public static AudioItem parseWallpaperResult(String respondJson) {
		AudioItem result = new AudioItem();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads storage usage: the per-type lengths for pictures, video, documents and audio as longs,
	 * then wallpaperSize and capacity as ints. Reading stops at the first bad value, so an
	 * unreadable picLen leaves all later values at their defaults.
	 */
	public static StorageQuota parseStorageInfoResult(String respondJson) {
		StorageQuota result = new StorageQuota();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}

			if (jsObj.has("picLen")) {
				long picLen = jsObj.getLong("picLen");
				result.setPicLen(picLen);
			}
			if (jsObj.has("videoLen")) {
				long videoLen = jsObj.getLong("videoLen");
				result.setVideoLen(videoLen);
			}
			if (jsObj.has("docLen")) {
				long docLen = jsObj.getLong("docLen");
				result.setDocLen(docLen);
			}
			if (jsObj.has("audioLen")) {
				long audioLen = jsObj.getLong("audioLen");
				result.setAudioLen(audioLen);
			}
			if (jsObj.has("wallpaperSize")) {
				int wallpaperSize = jsObj.getInt("wallpaperSize");
				result.setWallpaperSize(wallpaperSize);
			}
			if (jsObj.has("capacity")) {
				int capacity = jsObj.getInt("capacity");
				result.setCapacity(capacity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads the activation state: activeTime as text, isPayUser and isInActiveTime as ints, and
	 * capacity as an int.
	 */
	public static ActiveInfoResult parseActiveInfoResult(String respondJson){
		ActiveInfoResult result = new ActiveInfoResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if (jsObj.has("activeTime")) {
				String activeTime = jsObj.getString("activeTime");
				result.setActiveTime(activeTime);
			}
			if (jsObj.has("isPayUser")) {
				int isPayUser = jsObj.getInt("isPayUser");
				result.setPayUser(isPayUser);
			}
			if (jsObj.has("isInActiveTime")) {
				int isInActiveTime = jsObj.getInt("isInActiveTime");
				result.setInActiveTime(isInActiveTime);
			}
			if (jsObj.has("capacity")) {
				int capacity = jsObj.getInt("capacity");
				result.setCapacity(capacity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads the pay state fields, then the purchase history. paidRec holds the records as JSON
	 * text that is parsed into a JSONArray; each element becomes a PaidRecord holding whichever of
	 * userId, userName, paidTime and paidMoney it has.
	 */
	public static PaidRecordResult parsePaidRecordResult(String respondJson) {
		PaidRecordResult result = new PaidRecordResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if (jsObj.has("isPayUser")) {
				int isPayUser = jsObj.getInt("isPayUser");
				result.setPayUser(isPayUser);
			}
			if (jsObj.has("isInActiveTime")) {
				int isInActiveTime = jsObj.getInt("isInActiveTime");
				result.setInActiveTime(isInActiveTime);
			}
			if (jsObj.has("activeTime")) {
				String activeTime = jsObj.getString("activeTime");
				result.setActiveTime(activeTime);
			}
			if (jsObj.has("paidRec")) {
				String recordJson = jsObj.getString("paidRec");
				if(recordJson!=null){
					JSONArray jsArray = new JSONArray(recordJson);
					// An empty history array leaves paidRecords unset, and the list is set only
					// after every element is read, so one bad element drops the whole history.
					if(jsArray.length()>0){
						List<PaidRecord> records = new ArrayList<PaidRecord>();
						for(int i=0, size=jsArray.length(); i<size; i++){
							PaidRecord record = new PaidRecord();
							JSONObject jsRecord = jsArray.getJSONObject(i);
							if(jsRecord.has("userId")){
								String userId = jsRecord.getString("userId");
								record.setUserId(userId);
							}
							if(jsRecord.has("userName")){
								String userName = jsRecord.getString("userName");
								record.setUserName(userName);
							}
							if(jsRecord.has("paidTime")){
								String paidTime = jsRecord.getString("paidTime");
								record.setPaidTime(paidTime);
							}
							if(jsRecord.has("paidMoney")){
								double paidMoney = jsRecord.getDouble("paidMoney");
								record.setPaidMoney(paidMoney);
							}
							records.add(record);
						}
						result.setPaidRecords(records);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads an update description: whether a newer package exists, whether the update is forced,
	 * the newest package url, version code and name, and the update notes. It is called directly
	 * and also by parseAppVersionResult on nested text.
	 */
	public static UpdateInfo parseUpdateInfoResult(String respondJson){
		UpdateInfo userLogResult = new UpdateInfo();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				userLogResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				userLogResult.setRetMsg(retMsg);
			}
			// isHasNewestPkg and isForceUpdate must be booleans or the text true or false; a
			// number there throws and skips the remaining version fields.
			if(jsObj.has("isHasNewestPkg")){
				boolean hasNewestPkg = jsObj.getBoolean("isHasNewestPkg");
				userLogResult.setHasNewestPkg(hasNewestPkg);
			}
			if (jsObj.has("isForceUpdate")) {
				boolean isForceUpdate = jsObj.getBoolean("isForceUpdate");
				userLogResult.setForceUpdate(isForceUpdate);
			}
			if (jsObj.has("newestPkgUrl")) {
				String newestPkgUrl = jsObj.getString("newestPkgUrl");
				userLogResult.setNewestPkgUrl(newestPkgUrl);
			}
			if (jsObj.has("newestPkgVerCode")) {
				int newestPkgVerCode = jsObj.getInt("newestPkgVerCode");
				userLogResult.setNewestPkgVerCode(newestPkgVerCode);
			}
			if (jsObj.has("newestPkgVerName")) {
				String newestPkgVerName = jsObj.getString("newestPkgVerName");
				userLogResult.setNewestPkgVerName(newestPkgVerName);
			}
			if (jsObj.has("updateInfo")) {
				String updateInfo = jsObj.getString("updateInfo");
				userLogResult.setUpdateInfo(updateInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userLogResult;
	}

	/**
	 * Reads the status pair plus userId into a UserIdResult, identical in behaviour to
	 * parseUserIdResult.
	 */
	public static UserIdResult parseUserSessionResult(String respondJson) {
		UserIdResult userLogResult = new UserIdResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				userLogResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				userLogResult.setRetMsg(retMsg);
			}
			if (jsObj.has("userId")) {
				String userId = jsObj.getString("userId");
				userLogResult.setUserId(userId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userLogResult;
	}

	/**
	 * Each video element becomes a FileItem with length as size, the encoded name, and the
	 * original name passed through decodeSpaceFlag. Elements with none of these keys still yield
	 * an empty item, so the list size equals the array length; the list is set only after the
	 * whole loop.
	 */
	public static VideoListResult parseVideoListResult(String respondJson) {
		VideoListResult userVideoResult = new VideoListResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				userVideoResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				userVideoResult.setRetMsg(retMsg);
			}
			if (jsObj.has("video")) {
				JSONArray jsAry = jsObj.getJSONArray("video");
				if (jsAry != null) {
					int numVideos = jsAry.length();
					ArrayList<FileItem> videos = new ArrayList<FileItem>();
					for (int i = 0; i < numVideos; i++) {
						FileItem item = new FileItem();
						JSONObject jsVideo = jsAry.getJSONObject(i);
						if (jsVideo.has("length")) {
							long length = jsVideo.getLong("length");
							item.setSize(length);
						}
						if (jsVideo.has("fileEncodeName")) {
							String fileEncodeName = jsVideo
									.getString("fileEncodeName");
							item.setEncodeName(fileEncodeName);
						}
						if (jsVideo.has("fileOriginalName")) {
							String fileOriginalName = jsVideo
									.getString("fileOriginalName");
							String decodeName = ThumbFileUtil
									.decodeSpaceFlag(fileOriginalName);
							item.setOriginalName(decodeName);
						}
						videos.add(item);
					}
					userVideoResult.setVideos(videos);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userVideoResult;
	}
	
	/**
	 * Reads an order reply: orderInfo and orderId, both kept as text.
	 */
	public static OrderResult parseOrderResult(String respondJson) {
		OrderResult result = new OrderResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if(jsObj.has("orderInfo")){
				String orderInfo = jsObj.getString("orderInfo");
				result.setOrderInfo(orderInfo);
			}
			// The order id is read into a local named retMsg and passed only to setOrderId; the
			// status message set above is left as it is.
			if (jsObj.has("orderId")) {
				String retMsg = jsObj.getString("orderId");
				result.setOrderId(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Maps one video object onto a ModifiedItem: paths, length as size, encoded and decoded
	 * original names, lastModified and uploadTime as text, and duration as a long. A null argument
	 * returns null; type errors are thrown to the caller.
	 */
	public static ModifiedItem parseVideoItem(JSONObject jsItem) throws JSONException{
		if(jsItem==null)return null;
		ModifiedItem item = new ModifiedItem();
		if (jsItem.has("relativePath")) {
			String relativePath = jsItem.getString("relativePath");
			item.setRelativePath(relativePath);
		}
		if (jsItem.has("thumbRelativePath")) {
			String thumbRelativePath = jsItem.getString("thumbRelativePath");
			item.setThumbRelativePath(thumbRelativePath);
		}
		if (jsItem.has("length")) {
			long length = jsItem.getLong("length");
			item.setSize(length);
		}
		if (jsItem.has("fileEncodeName")) {
			String fileEncodeName = jsItem.getString("fileEncodeName");
			item.setEncodeName(fileEncodeName);
		}
		if (jsItem.has("fileOriginalName")) {
			String fileOriginalName = jsItem.getString("fileOriginalName");
			String decodeName = ThumbFileUtil.decodeSpaceFlag(fileOriginalName);
			item.setOriginalName(decodeName);
		}
		if (jsItem.has("lastModified")) {
			String lastModified = jsItem.getString("lastModified");
			item.setLastModified(lastModified);
		}
		if (jsItem.has("uploadTime")) {
			String uploadTime = jsItem.getString("uploadTime");
			item.setUploadTime(uploadTime);
		}
		if (jsItem.has("duration")) {
			long duration = jsItem.getLong("duration");
			item.setDuration(duration);
		}
		return item;
	}
	
	/**
	 * Builds an audio list the same way parseVideoListResult builds videos: each element becomes
	 * an AudioFile with size, encoded name and decoded original name, and the list is set only
	 * once the loop finishes.
	 */
	public static AudioList parseAudioListResult(String respondJson) {
		AudioList userAudioResult = new AudioList();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				userAudioResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				userAudioResult.setRetMsg(retMsg);
			}
			if (jsObj.has("audio")) {
				JSONArray jsAry = jsObj.getJSONArray("audio");
				if (jsAry != null) {
					int numAudios = jsAry.length();
					ArrayList<AudioFile> audios = new ArrayList<AudioFile>();
					for (int i=0; i < numAudios; i++) {
						AudioFile item = new AudioFile();
						JSONObject jsAudio = jsAry.getJSONObject(i);
						if (jsAudio.has("length")) {
							long length = jsAudio.getLong("length");
							item.setSize(length);
						}
						if (jsAudio.has("fileEncodeName")) {
							String fileEncodeName = jsAudio
									.getString("fileEncodeName");
							item.setEncodeName(fileEncodeName);
						}
						if (jsAudio.has("fileOriginalName")) {
							String fileOriginalName = jsAudio
									.getString("fileOriginalName");
							String decodeName = ThumbFileUtil
									.decodeSpaceFlag(fileOriginalName);
							item.setOriginalName(decodeName);
						}
						audios.add(item);
					}
					userAudioResult.setAudios(audios);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userAudioResult;
	}
	
	/**
	 * Page parser for videos: pageSizeLimit goes into pageSizeLimit and each element is delegated
	 * to parseVideoItem. A failure on any element leaves items unset for the whole page.
	 */
	public static RemoteListResponse parseVideoPageResult(String respondJson) {
		RemoteListResponse result = new RemoteListResponse();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if (jsObj.has("pageSizeLimit")) {
				int pageSizeLimit = jsObj.getInt("pageSizeLimit");
				result.setPageSizeLimit(pageSizeLimit);
			}
			if (jsObj.has("video")) {
				JSONArray jsArray = jsObj.getJSONArray("video");
				if (jsArray != null) {
					int numVideos = jsArray.length();
					ArrayList<ModifiedItem> videoList = new ArrayList<ModifiedItem>();
					for (int i = 0; i < numVideos; i++) {
						JSONObject jsItem = jsArray.getJSONObject(i);
						ModifiedItem videoInfo = parseVideoItem(jsItem);
						if (videoInfo != null) {
							videoList.add(videoInfo);
						}

					}
					result.setItems(videoList);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Maps one audio object onto an AudioDetail. length goes into fileLength here, and unlike
	 * parseVideoItem no thumbnail path is read. Null returns null and type errors are thrown to
	 * the caller.
	 */
	public static AudioDetail parseAudioItem(JSONObject jsonObj)throws JSONException{
		if (jsonObj == null) {
			return null;
		}
		AudioDetail audio = new AudioDetail();
		if (jsonObj.has("relativePath")) {
			String relativePath = jsonObj.getString("relativePath");
			audio.setRelativePath(relativePath);
		}
		if (jsonObj.has("length")) {
			long length = jsonObj.getLong("length");
			audio.setFileLength(length);
		}
		if (jsonObj.has("fileEncodeName")) {
			String fileEncodeName = jsonObj.getString("fileEncodeName");
			audio.setEncodeName(fileEncodeName);
		}
		if (jsonObj.has("fileOriginalName")) {
			String fileOriginalName = jsonObj.getString("fileOriginalName");
			String decodeName = ThumbFileUtil
					.decodeSpaceFlag(fileOriginalName);
			audio.setOriginalName(decodeName);
		}
		if (jsonObj.has("uploadTime")) {
			String uploadTime = jsonObj.getString("uploadTime");
			audio.setUploadTime(uploadTime);
		}
		if (jsonObj.has("lastModified")) {
			String lastModified = jsonObj.getString("lastModified");
			audio.setLastModified(lastModified);
		}
		if (jsonObj.has("duration")) {
			long duration = jsonObj.getLong("duration");
			audio.setDuration(duration);
		}
		return audio;
	}
	
	/**
	 * Packs a wallpaper into generic MediaItem slots: relativePath to name, thumbRelativePath to
	 * path, length to size, width to status, height to count, fileEncodeName to url and uploadTime
	 * to thumbnail. Readers must use the same mapping; a 1080 by 1920 image gives status 1080 and
	 * count 1920.
	 */
	public static MediaItem parseWallpaperItem(JSONObject jsonObj) throws JSONException{
		if (jsonObj == null) {
			return null;
		}
		MediaItem wallpaper = new MediaItem();
		if (jsonObj.has("relativePath")) {
			String relativePath = jsonObj.getString("relativePath");
			wallpaper.setName(relativePath);
		}
		if (jsonObj.has("thumbRelativePath")) {
			String thumbRelativePath = jsonObj.getString("thumbRelativePath");
			wallpaper.setPath(thumbRelativePath);
		}
		if (jsonObj.has("length")) {
			long length = jsonObj.getLong("length");
			wallpaper.setSize(length);
		}
		if (jsonObj.has("width")) {
			int width = jsonObj.getInt("width");
			wallpaper.setStatus(width);
		}
		if (jsonObj.has("height")) {
			int height = jsonObj.getInt("height");
			wallpaper.setCount(height);
		}
		if (jsonObj.has("fileEncodeName")) {
			String fileEncodeName = jsonObj.getString("fileEncodeName");
			wallpaper.setUrl(fileEncodeName);
		}
		if (jsonObj.has("uploadTime")) {
			String uploadTime = jsonObj.getString("uploadTime");
			wallpaper.setThumbnail(uploadTime);
		}
		return wallpaper;
	}
	
	/**
	 * Page parser for audio: pageSizeLimit goes into pageSizeLimit and each element is delegated
	 * to parseAudioItem.
	 */
	public static AudioPageResult parseAudioPageResult(String respondJson){
		AudioPageResult audioPageResult = new AudioPageResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				audioPageResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				audioPageResult.setRetMsg(retMsg);
			}
			if (jsObj.has("pageSizeLimit")) {
				int pageSizeLimit = jsObj.getInt("pageSizeLimit");
				audioPageResult.setPageSizeLimit(pageSizeLimit);
			}

			if (jsObj.has("audio")) {
				JSONArray jsAry = jsObj.getJSONArray("audio");
				if (jsAry != null) {
					int numAudios = jsAry.length();
					ArrayList<AudioDetail> audios = new ArrayList<AudioDetail>();
					for (int i = 0; i < numAudios; i++) {
						
						// getJSONObject throws for a non-object element, which ends the page
						// before setAudios, so audios stays unset.
						AudioDetail audio = parseAudioItem(jsAry.getJSONObject(i));
						if(audio != null){
							audios.add(audio);
						}
					}
					audioPageResult.setAudios(audios);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return audioPageResult;
	}

	/**
	 * Page parser for wallpapers; here pageSizeLimit is stored through setTotal, and each element
	 * is delegated to parseWallpaperItem.
	 */
	public static MediaPage parseWallpaperPageResult(String respondJson){
		MediaPage wallpaperPageResult = new MediaPage();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				wallpaperPageResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				wallpaperPageResult.setRetMsg(retMsg);
			}
			if (jsObj.has("pageSizeLimit")) {
				int pageSizeLimit = jsObj.getInt("pageSizeLimit");
				wallpaperPageResult.setTotal(pageSizeLimit);
			}

			if (jsObj.has("wallpaper")) {
				JSONArray jsAry = jsObj.getJSONArray("wallpaper");
				if (jsAry != null) {
					int numWallpapers = jsAry.length();
					ArrayList<MediaItem> wallpapers = new ArrayList<MediaItem>();
					for (int i = 0; i < numWallpapers; i++) {
						MediaItem wallpaper = parseWallpaperItem(jsAry.getJSONObject(i));
						if(wallpaper != null){
							wallpapers.add(wallpaper);
						}
					}
					wallpaperPageResult.setItems(wallpapers);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return wallpaperPageResult;
	}

	/**
	 * Reads only the status pair, into an EmptyResult.
	 */
	public static EmptyResult parseEmptyResult(String respondJson){
		EmptyResult result = new EmptyResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	} 
	
	/**
	 * Adds sendTime as text and the isPhoneNumReg flag to the status pair; a non-boolean flag
	 * throws but leaves the already set sendTime in place.
	 */
	public static SendTimeRegResult parseSendTimeRegResult(String respondJson){
		SendTimeRegResult result = new SendTimeRegResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if(jsObj.has("sendTime")){
				String sendTime = jsObj.getString("sendTime");
				result.setSendTime(sendTime);
			}
			if(jsObj.has("isPhoneNumReg")){
				boolean isPhoneNumReg = jsObj.getBoolean("isPhoneNumReg");
				result.setPhoneNumReg(isPhoneNumReg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads only the status pair, into a PrimaryLoader.
	 */
	public static PrimaryLoader parseResultOnly(String respondJson) {
		PrimaryLoader result = new PrimaryLoader();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads only the status pair, into a SecondaryLoader; it matches parseResultOnly apart from
	 * the result type.
	 */
	public static SecondaryLoader parseResultOnlyB(String respondJson){
		SecondaryLoader result = new SecondaryLoader();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads the is_server_app_exist flag and stores it through setSelected.
	 */
	public static SelectableItem parseAppExistResult(String respondJson){
		SelectableItem result = new SelectableItem();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if(jsObj.has("is_server_app_exist")){
				boolean selected = jsObj.getBoolean("is_server_app_exist");
				result.setSelected(selected);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads which backup kinds exist on the server. data_exist is text parsed into a second object
	 * holding four booleans, for contacts, SMS, call log and apps; a flag missing there leaves
	 * that field unchanged, and an unreadable contactData value skips the remaining three.
	 */
	public static DataExistResult parseDataExistResult(String respondJson){
		DataExistResult result = new DataExistResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if(jsObj.has("data_exist")){
				String data = jsObj.getString("data_exist");
				JSONObject json = new JSONObject(data);
				if(json.has("contactData")){
					boolean contactData = json.getBoolean("contactData");
					result.setContactData(contactData);
				}
				if(json.has("smsData")){
					boolean smsData = json.getBoolean("smsData");
					result.setSmsData(smsData);
				}
				if(json.has("calllogData")){
					boolean calllogData = json.getBoolean("calllogData");
					result.setCallLogData(calllogData);
				}
				if(json.has("appData")){
					boolean appData = json.getBoolean("appData");
					result.setAppData(appData);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads only the status pair, into a SimpleCodeResult.
	 */
	public static SimpleCodeResult parseSimpleCodeResult(String data){
		SimpleCodeResult result = new SimpleCodeResult();
		try {
			JSONObject jsObj = new JSONObject(data);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads only the status pair, into a SimpleMsgResult.
	 */
	public static SimpleMsgResult parseSimpleMsgResult(String data){
		SimpleMsgResult result = new SimpleMsgResult();
		try {
			JSONObject jsObj = new JSONObject(data);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads only the status pair, into an AppStatusResult.
	 */
	public static AppStatusResult parseBaseCodeResult(String respondJson) {
		AppStatusResult result = new AppStatusResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads audioLen as a long alongside the status pair.
	 */
	public static AudioLenResult parseAudioLenResult(String data){
		AudioLenResult result = new AudioLenResult();
		try {
			JSONObject jsObj = new JSONObject(data);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if(jsObj.has("audioLen")){
				long audioLen = jsObj.getLong("audioLen");
				result.setAudioLen(audioLen);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads only the status pair, into a SimpleStatusResult.
	 */
	public static SimpleStatusResult parseSimpleStatusResult(String data){
		SimpleStatusResult result = new SimpleStatusResult();
		try {
			JSONObject jsObj = new JSONObject(data);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Handles doc text exactly as parseDocListResult does, storing the payload through setItem,
	 * then stores docLen through setTimestamp.
	 */
	public static TimedEntry parseDocWithLenResult(String respondJson) {
		TimedEntry docListResult = new TimedEntry();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				docListResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				docListResult.setRetMsg(retMsg);
			}
			if (jsObj.has("doc")) {
				String docJson = jsObj.getString("doc");
				JSONObject jobj = new JSONObject(docJson);
				JsonPayload payload = new JsonPayload();
				if (jobj.has("folders")) {
					JSONArray jsAry = jobj.getJSONArray("folders");
					if (jsAry != null) {
						int numFolders = jsAry.length();
						if (numFolders > 0) {
							ArrayList<String> allTags = new ArrayList<String>();
							for (int i = 0; i < numFolders; i++) {
								String folder = jsAry.getString(i);
								if (folder != null && folder.length() > 0) {
									if (!folder.endsWith("/")) {
										folder = folder + "/";
									}
									allTags.add(folder);
								}
							}
							payload.setTags(allTags);
						}
					}
				}
				if (jobj.has("files")) {
					JSONObject jsFiles = jobj.getJSONObject("files");
					if (jsFiles != null) {
						payload.setJson(jsFiles);
					}
				}
				docListResult.setItem(payload);
			}

			// docLen is read after the payload, so malformed doc text throws first and docLen is
			// then never read.
			if (jsObj.has("docLen")) {
				long docLen = jsObj.getLong("docLen");
				docListResult.setTimestamp(docLen);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return docListResult;
	}
	
	/**
	 * Reads picLen as a long and stores it through setTimestamp.
	 */
	public static TimedRecord parsePicLenResult(String respondJson){
		TimedRecord result = new TimedRecord();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if (jsObj.has("picLen")) {
				long picLen = jsObj.getLong("picLen");
				result.setTimestamp(picLen);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads videoLen as a long alongside the status pair.
	 */
	public static VideoLenResult parseVideoLenResult(String respondJson) {
		VideoLenResult result = new VideoLenResult();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if (jsObj.has("videoLen")) {
				long videoLen = jsObj.getLong("videoLen");
				result.setVideoLen(videoLen);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads only the status pair, into an AudioItem, the same as parseWallpaperResult.
	 */
	public static AudioItem parseWallpaperCodeResult(String respondJson) {
		AudioItem result = new AudioItem();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Here doc is an array of file objects rather than text, each parsed by parseDocFileItem into
	 * entries. Folder names are kept exactly as given, without the trailing slash that the doc
	 * text parsers add.
	 */
	public static ItemBundle parseDocFolderListResult(String respondJson){
		ItemBundle result = new ItemBundle();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if (jsObj.has("doc")) {
				JSONArray jsFiles = jsObj.getJSONArray("doc");
				if (jsFiles != null) {
					int numFiles = jsFiles.length();
					ArrayList<BaseEntry> files = new ArrayList<BaseEntry>();
					for (int j = 0; j < numFiles; j++) {
						// A JSONException from parseDocFileItem ends the loop before setEntries
						// and also skips the folder section below.
						BaseEntry fileInfo = parseDocFileItem(jsFiles.getJSONObject(j));
						if (fileInfo != null) {
							files.add(fileInfo);
						}
					}
					result.setEntries(files);
				}
			}
			if (jsObj.has("folders")) {
				JSONArray jsFolders = jsObj.getJSONArray("folders");
				if (jsFolders != null) {
					int numFolders = jsFolders.length();
					// An empty folders array leaves names unset, while a non-empty array of only
					// empty names gives an empty list.
					if (numFolders > 0) {
						ArrayList<String> folders = new ArrayList<String>();
						for (int j = 0; j < numFolders; j++) {
							String folder = jsFolders.getString(j);
							if (folder != null && folder.length() > 0) {
								folders.add(folder);
							}
						}
						result.setNames(folders);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads relativePath into label, then handles doc text as parseDocListResult does, setting the
	 * payload on the result.
	 */
	public static LabeledItem parseDocPathResult(String data){
		LabeledItem result = new LabeledItem();
		try {
			JSONObject jsObj = new JSONObject(data);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				result.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				result.setRetMsg(retMsg);
			}
			if(jsObj.has("relativePath")){
				String relativePath = jsObj.getString("relativePath");
				result.setLabel(relativePath);
			}
			if (jsObj.has("doc")) {
				String docJson = jsObj.getString("doc");
				JSONObject jobj = new JSONObject(docJson);
				JsonPayload payload = new JsonPayload();
				if (jobj.has("folders")) {
					JSONArray jsAry = jobj.getJSONArray("folders");
					if (jsAry != null) {
						int numFolders = jsAry.length();
						if (numFolders > 0) {
							ArrayList<String> allTags = new ArrayList<String>();
							for (int i = 0; i < numFolders; i++) {
								String folder = jsAry.getString(i);
								if (folder != null && folder.length() > 0) {
									if (!folder.endsWith("/")) {
										folder = folder + "/";
									}
									allTags.add(folder);
								}
							}
							payload.setTags(allTags);
						}
					}
				}
				if (jobj.has("files")) {
					JSONObject jsFiles = jobj.getJSONObject("files");
					if (jsFiles != null) {
						payload.setJson(jsFiles);
					}
				}
				result.setPayload(payload);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Unlike the other item parsers, this catches JSONException itself and returns the item filled
	 * up to the failing key, so callers get no JSONException. Mapping: decoded original name to
	 * title, encoded name to path, length to size, relativePath to category, lastModified to
	 * summary, uploadTime to note, thumbRelativePath to heading.
	 */
	public static ExtendedEntry parseDocItem(JSONObject data){
		if(data==null){
			return null;
		}
		ExtendedEntry item = new ExtendedEntry();
		try {
			if (data.has("fileOriginalName")) {
				String name = data.getString("fileOriginalName");
				String trimName = ThumbFileUtil.decodeSpaceFlag(name);
				item.setTitle(trimName);
			}
			if (data.has("fileEncodeName")) {
				String path = data.getString("fileEncodeName");
				item.setPath(path);
			}
			if (data.has("length")) {
				long size = data.getLong("length");
				item.setSize(size);
			}
			if (data.has("relativePath")) {
				String path = data.getString("relativePath");
				item.setCategory(path);
			}
			if (data.has("lastModified")) {
				String date = data.getString("lastModified");
				item.setSummary(date);
			}
			if (data.has("uploadTime")) {
				String date = data.getString("uploadTime");
				item.setNote(date);
			}
			if (data.has("thumbRelativePath")) {
				String thumbPath = data.getString("thumbRelativePath");
				item.setHeading(thumbPath);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	/**
	 * Builds a minimal file entry with size, decoded title and encoded path. Null input returns
	 * null; type errors are thrown, so in parseDocFolderListResult they end the whole list.
	 */
	public static BaseEntry parseDocFileItem(JSONObject jsFile)throws JSONException{
		if (jsFile == null) {
			return null;
		}
		BaseEntry fileInfo = new BaseEntry();
		if (jsFile.has("length")) {
			long length = jsFile.getLong("length");
			fileInfo.setSize(length);
		}
		if (jsFile.has("fileOriginalName")) {
			String fileOriginalName = jsFile.getString("fileOriginalName");
			String decodeName = ThumbFileUtil
					.decodeSpaceFlag(fileOriginalName);
			fileInfo.setTitle(decodeName);
		}
		if (jsFile.has("fileEncodeName")) {
			String fileEncodeName = jsFile.getString("fileEncodeName");
			fileInfo.setPath(fileEncodeName);
		}
		
		return fileInfo;
	}
	
	/**
	 * Handles doc text as parseDocListResult does, setting the payload on a SingleItemHolder.
	 */
	public static SingleItemHolder parseDocFolderResult(String respondJson){
		SingleItemHolder docListResult = new SingleItemHolder();
		try {
			JSONObject jsObj = new JSONObject(respondJson);
			if (jsObj.has("retCode")) {
				int retCode = jsObj.getInt("retCode");
				docListResult.setRetCode(retCode);
			}
			if (jsObj.has("retMsg")) {
				String retMsg = jsObj.getString("retMsg");
				docListResult.setRetMsg(retMsg);
			}
			if (jsObj.has("doc")) {
				String docJson = jsObj.getString("doc");
				JSONObject jobj = new JSONObject(docJson);
				JsonPayload payload = new JsonPayload();
				if (jobj.has("folders")) {
					JSONArray jsAry = jobj.getJSONArray("folders");
					if (jsAry != null) {
						int numFolders = jsAry.length();
						if (numFolders > 0) {
							ArrayList<String> allTags = new ArrayList<String>();
							for (int i = 0; i < numFolders; i++) {
								String folder = jsAry.getString(i);
								if (folder != null && folder.length() > 0) {
									if (!folder.endsWith("/")) {
										folder = folder + "/";
									}
									allTags.add(folder);
								}
							}
							payload.setTags(allTags);
						}
					}
				}
				if (jobj.has("files")) {
					JSONObject jsFiles = jobj.getJSONObject("files");
					if (jsFiles != null) {
						payload.setJson(jsFiles);
					}
				}
				docListResult.setPayload(payload);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return docListResult;
	}
	
	/**
	 * Builds full app entries from the apps array, reading the package name, app name, version
	 * code and name, download and icon urls, and apk type for each element.
	 */
	public static EntryListHolder parseAppInfoListResult(String data) {
		EntryListHolder result = new EntryListHolder();
		try {
			JSONObject jsObj = new JSONObject(data);
			if (jsObj.has("retCode")) {
				result.setRetCode(jsObj.getInt("retCode"));
			}
			if (jsObj.has("retMsg")) {
				result.setRetMsg(jsObj.getString("retMsg"));
			}
			if (jsObj.has("apps")) {
				JSONArray jsArr = jsObj.getJSONArray("apps");
				if (jsArr != null) {
					ArrayList<FileEntry> list = new ArrayList<FileEntry>();
					for (int i = 0, size = jsArr.length(); i < size; i++) {
						JSONObject jsItem = jsArr.getJSONObject(i);
						String p_name = null;
						if (jsItem.has("app_package_name")) {
							p_name = jsItem.getString("app_package_name");
						}
						String a_name = null;
						if (jsItem.has("app_name")) {
							a_name = jsItem.getString("app_name");
						}
						// Missing number keys default to 0 and missing text keys to null, so every
						// element yields an entry even if it has none of the keys.
						int v_code = 0;
						if (jsItem.has("app_version_code")) {
							v_code = jsItem.getInt("app_version_code");
						}
						String v_name = null;
						if (jsItem.has("app_version_name")) {
							v_name = jsItem.getString("app_version_name");
						}
						String d_url = null;
						if (jsItem.has("app_down_url")) {
							d_url = jsItem.getString("app_down_url");
						}
						String icon_url = null;
						if (jsItem.has("app_icon_url")) {
							icon_url = jsItem.getString("app_icon_url");
						}
						int app_type = 0;
						if (jsItem.has("apk_type")) {
							app_type = jsItem.getInt("apk_type");
						}
						// App fields go into generic FileEntry slots: app name to name, package to
						// path, version code to size, version name to mimeType, download url to
						// date, icon url to thumbnail and apk type to progress; readers must use
						// the same mapping.
						FileEntry entry = new FileEntry();
						entry.setName(a_name);
						entry.setPath(p_name);
						entry.setSize(v_code);
						entry.setMimeType(v_name);
						entry.setDate(d_url);
						entry.setThumbnail(icon_url);
						entry.setProgress(app_type);
						list.add(entry);
					}
					result.setEntries(list);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
