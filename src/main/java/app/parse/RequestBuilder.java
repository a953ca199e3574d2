/*
 * Builds the JSON request strings the app sends, with one static method per request kind. Every
 * method first gathers the same header: the device name from CustomApp, a fresh timestamp from
 * DateFormatter, a sign computed by SignUtil from the package name plus that timestamp, the
 * version code and a versionName value, and the user id, name and sk cached in AppCachePrefs. Each
 * method then adds its own optional fields, such as contacts, an album name, encoded file names, a
 * cloud directory, or copy sources and destinations, and returns the object's text. No state is
 * shared between calls except the constant packageName, so the methods can be called in any order.
 * A JSONException makes a method print the trace and return null.
 */
package app.parse;

import com.ralretor.CustomApp;

import java.util.ArrayList;

import app.cache.AppCachePrefs;
import app.crypto.SignUtil;
import app.util.DateFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static builders and one constant, so it is never instantiated and keeps no per-call
 * state.
 */
public class RequestBuilder {
    /**
     * Sent as pkgName and, joined with the timestamp, used as the signing input in every builder,
     * so changing it changes every sign value the class produces.
     */
    public static final String packageName="com.ralretor.dongji";


    /**
     * Builds the bare header of nine fields, with no extras. Every header value is read afresh on
     * each call, so within one result sign and timeStamp always come from the same timestamp.
     */
    public static String buildMinimalRequest() {
        // Reads the device name from the CustomApp singleton; the value is sent under the key
        // imei.
        String imei= CustomApp.getInstance().getDeviceName();
        // The timestamp is fetched once and reused both in the signing key and in the timeStamp
        // field. This lets whoever checks the sign rebuild the same key from the request itself,
        // which two separate getTimeStamp calls could not promise.
        String timeStamp= DateFormatter.getTimeStamp();
        // The package name and timestamp are joined with no separator. With timestamp T the key is
        // "com.ralretor.dongji" followed by T. Only these two values are signed; none of the other
        // fields feed into sign.
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        // versionName takes whatever CustomApp.getUserName returns, while the userName field comes
        // from AppCachePrefs, so the two can hold different values.
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        // Only JSONException is caught, so any other exception raised while the object is built
        // leaves the method.
        try {
            JSONObject request=new JSONObject();
            // JSONObject.put with a null value removes the key rather than storing null. So a null
            // device name, version code or cached user value is simply missing from the output
            // text.
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            // Returns the JSON text, not the JSONObject, so callers cannot add fields afterwards
            // without parsing it again.
            return request.toString();
        } catch (JSONException e) {
            // After the trace is printed, control falls through to the final return null, so a
            // caller must check for null before sending the result.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Produces the same nine-field header as buildMinimalRequest; results differ only by the
     * timestamp and sign taken at call time.
     */
    public static String buildSimpleRequest() {

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        // Same single catch as above: a JSONException leads to a printed trace and a null return.
        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 构建请求串
     */
    public static String buildBaseRequest() {
        // Header-only request with the same nine fields as buildMinimalRequest and
        // buildSimpleRequest and no optional data.
        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构建联系人接口请求串
     */
    public static String buildContactRequest(ArrayList<String> data) {
        // Contact request: the header plus a contact array holding every string of data in list
        // order, with duplicates kept.
        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            // Each contact string goes in as a bare array element. The pic, audio and video
            // builders further down wrap each name in an object instead.
            JSONArray array=new JSONArray();
            // data must not be null. A for-each over a null list throws NullPointerException,
            // which the JSONException handler does not catch. An empty list is accepted and yields
            // an empty contact array, since there is no size check here.
            for (String o:data) {
               array.put(o);
            }
            // With data ["a", "b"] the request gets contact: ["a","b"]. The array is added even
            // when it is empty.
            request.put("contact",array);

            request.put("userId",userId);
            request.put("userName",userName);
            // timeStamp is put after the contact array here, but it holds the same value that went
            // into the signing key above.
            request.put("timeStamp",timeStamp);
            request.put("sk",sk);

            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 构建联系人接口请求串
     */
    public static String buildContactsPayload(ArrayList<String> data) {
        // Builds the same layout as buildContactRequest: the header plus a contact array of the
        // given strings in list order.
        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            JSONArray array=new JSONArray();
            // As in buildContactRequest, a null data list throws NullPointerException here and
            // escapes the method.
            for (String o:data) {
                array.put(o);
            }
            // An empty data list still adds contact as an empty array rather than leaving the key
            // out.
            request.put("contact",array);

            request.put("userId",userId);
            request.put("userName",userName);
            request.put("timeStamp",timeStamp);
            request.put("sk",sk);

            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 构建联系人接口请求串
     */
    public static String buildContactsJson(ArrayList<String> data) {
        // Builds the header plus a contact array, field for field like buildContactsPayload. The
        // same rules on a null or empty list apply.
        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            JSONArray array=new JSONArray();
            // Strings are appended one by one in list order, so with data ["x"] the result has
            // contact: ["x"].
            for (String o:data) {
                array.put(o);
            }
            request.put("contact",array);

            request.put("userId",userId);
            request.put("userName",userName);
            request.put("timeStamp",timeStamp);
            request.put("sk",sk);

            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Header-only request with the same nine fields as buildBaseRequest.
     */
    public static String buildAccountRequest(){
        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            // The whole request is serialised only after every put has succeeded, so a partly
            // built object is never returned.
            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after the catch has printed a JSONException.
        return null;

    }
    /**
     * Header-only request with the nine shared fields and nothing more.
     */
    public static String buildSessionRequest(){
        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Header-only request with the nine shared fields; a fresh timestamp and sign are taken on
     * each call.
     */
    public static String buildStatusRequest(){
        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Album request: the header plus albumName and oldestFileEncodeName, each added only when its
     * argument is non-null and non-empty. With album "trip" and latestPic "" the result has
     * albumName but no oldestFileEncodeName key.
     */
    public static String buildAlbumRequest(String album,String latestPic){
        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            // The null check comes first, so length() is never called on null. Null and empty
            // strings are treated alike and both leave the key out.
            if (album!=null&&album.length()>0){
                 // 相册名称
                request.put("albumName",album);
            }
            // latestPic is sent under the key oldestFileEncodeName. The receiver sees only the key
            // name, not the parameter name.
            if (latestPic!=null&&latestPic.length()>0){
                //最早文件的加密名称
                 request.put("oldestFileEncodeName",latestPic);
            }


            // Optional keys are added after the header, so a result always carries the header
            // fields whose values are non-null.
            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Header plus an optional albumName and an optional pic array. Unlike the contact builders, a
     * null or empty list is accepted here and simply leaves pic out.
     */
    public static String buildAlbumPicRequest(String album,ArrayList<String> data){
        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            // An empty album name is treated like null, and no albumName key is added.
            if (album!=null&&album.length()>0){
                // 相册名称
                request.put("albumName",album);
            }
            // The size check covers both null and empty lists, so neither adds a pic key and this
            // method never sends an empty pic array.
            if (data!=null&&data.size()>0){
                //图片的加密文件名
                JSONArray array=new JSONArray();
                for (String o:data) {
                    // Each name is wrapped in its own object, so data ["x", "y"] gives pic:
                    // [{"fileEncodeName":"x"},{"fileEncodeName":"y"}].
                    JSONObject object=new JSONObject();
                    object.put("fileEncodeName",o);
                    array.put(object);
                }
                request.put("pic",array);
            }


            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Builds the same layout as buildAlbumPicRequest: the header, an optional albumName, and an
     * optional pic array of fileEncodeName objects.
     */
    public static String buildAlbumPicUploadRequest(String album,ArrayList<String> data){
        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            if (album!=null&&album.length()>0){
                // 相册名称
                request.put("albumName",album);
            }
            // A null or empty list is skipped without error, so calling this with only an album
            // name is valid.
            if (data!=null&&data.size()>0){
                //图片的加密文件名
                JSONArray array=new JSONArray();
                for (String o:data) {
                    JSONObject object=new JSONObject();
                    // A null entry inside the list would make put drop fileEncodeName, leaving an
                    // empty object in the array.
                    object.put("fileEncodeName",o);
                    array.put(object);
                }
                request.put("pic",array);
            }


            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Header plus albumName when data is non-null and non-empty. Otherwise the result is the bare
     * header.
     */
    public static String buildAlbumNameRequest(String data){
        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            // An empty album name is not sent, so the receiver cannot tell "" from null.
            if (data!=null&&data.length()>0){
                // 相册名称
                request.put("albumName",data);
            }
            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Gives the same output as buildAlbumNameRequest for the same data: albumName is added only
     * when data has length above zero.
     */
    public static String buildAlbumQueryRequest(String data){
        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            if (data!=null&&data.length()>0){
                // 相册名称
                request.put("albumName",data);
            }
            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Header plus oldestFileEncodeName when data is non-null and non-empty.
     */
    public static String buildOldestFileRequest(String data){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            // Null and empty data both leave the key out, so the result then matches a header-only
            // request.
            if (data!=null&&data.length()>0){
                // 最早文件的加密名称
                request.put("oldestFileEncodeName",data);
            }
            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Same fields as buildOldestFileRequest: the header plus oldestFileEncodeName when data is
     * non-empty.
     */
    public static String buildOldestFileInfoRequest(String data){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            if (data!=null&&data.length()>0){
                // 最早文件的加密名称
                request.put("oldestFileEncodeName",data);
            }
            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Same fields as buildOldestFileRequest. A blank or null data yields only the nine header
     * fields.
     */
    public static String buildOldestFileStatusRequest(String data){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            if (data!=null&&data.length()>0){
                // 最早文件的加密名称
                request.put("oldestFileEncodeName",data);
            }
            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Same fields as buildOldestFileRequest. In the code, sk is put last, after the optional
     * oldestFileEncodeName, instead of with the other header fields.
     */
    public static String buildOldestFileSignedRequest(String data){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);


            // With data "f1" the request gains oldestFileEncodeName: "f1"; with "" it gains
            // nothing.
            if (data!=null&&data.length()>0){
                // 最早文件的加密名称
                request.put("oldestFileEncodeName",data);
            }
            // sk is put whether or not data was added, so it is present whenever the cached value
            // is non-null.
            request.put("sk",sk);

            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Header plus an optional pic array of fileEncodeName objects, with no album field.
     */
    public static String buildPicRequest(ArrayList<String> data){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            // A null or empty list adds no pic key. Each name otherwise becomes one object in the
            // array, in list order.
            if (data!=null&&data.size()>0){
                //图片的加密文件名

                JSONArray array=new JSONArray();
                for (String o:data) {
                    JSONObject object=new JSONObject();
                    object.put("fileEncodeName",o);
                    array.put(object);
                }
                request.put("pic",array);
            }


            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Builds the same layout as buildPicRequest: the header plus an optional pic array of
     * fileEncodeName objects.
     */
    public static String buildPicsRequest(ArrayList<String> data){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            if (data!=null&&data.size()>0){
                //图片的加密文件名

                JSONArray array=new JSONArray();
                // One JSONObject per name, so data of size n gives a pic array of n objects,
                // duplicates included.
                for (String o:data) {
                    JSONObject object=new JSONObject();
                    object.put("fileEncodeName",o);
                    array.put(object);
                }
                request.put("pic",array);
            }


            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same wrapping as the picture builders, but the array of fileEncodeName objects goes under
     * the key audio.
     */
    public static String buildAudioRequest(ArrayList<String> data){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            // Null and empty lists are skipped, so no audio key is added for them.
            if (data!=null&&data.size()>0){
                //音频的加密文件名

                JSONArray array=new JSONArray();
                for (String o:data) {
                    JSONObject object=new JSONObject();
                    object.put("fileEncodeName",o);
                    array.put(object);
                }
                // With data ["a1"] the request gains audio: [{"fileEncodeName":"a1"}].
                request.put("audio",array);
            }


            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Same wrapping as the picture and audio builders, but the array goes under the key video.
     */
    public static String buildVideoRequest(ArrayList<String> data){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            // Null and empty lists are skipped, so no video key is added for them.
            if (data!=null&&data.size()>0){
                //视频的加密文件名

                JSONArray array=new JSONArray();
                for (String o:data) {
                    JSONObject object=new JSONObject();
                    object.put("fileEncodeName",o);
                    array.put(object);
                }
                request.put("video",array);
            }


            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Header plus cloudDir when data is non-empty. For example, data "/docs" adds cloudDir:
     * "/docs", while "" or null adds nothing.
     */
    public static String buildCloudDirRequest(String data){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            // The length check means an empty directory string is never sent as cloudDir.
            if (data!=null&&data.length()>0){
                // 云端目录
                request.put("cloudDir",data);
            }
            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Builds the same layout as buildCloudDirRequest: the header plus cloudDir when data is
     * non-null and non-empty.
     */
    public static String buildCloudPathRequest(String data){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            if (data!=null&&data.length()>0){
                // 云端目录
                request.put("cloudDir",data);
            }
            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Header-only request with the nine shared fields and no optional data.
     */
    public static String buildPlainRequest(){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);
            request.put("sk",sk);

            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Copy request: the header, optional folders and files arrays of plain strings, then srcDir
     * and destDir.
     */
    public static String buildCopyRequest(String srcDir,ArrayList<String> folders,ArrayList<String> files,String destDir){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);

            request.put("sk",sk);

            // folders and files are checked on their own, so a null or empty list for one still
            // lets the other be sent.
            if (folders!=null&&folders.size()>0){
                JSONArray array=new JSONArray();
                for (String o:folders) {
                    // Folder names go in as bare strings, not as fileEncodeName objects, so
                    // folders ["a","b"] gives folders: ["a","b"].
                    array.put(o);
                }
                request.put("folders",array);
            }
            // With files null and folders ["d"], only folders is added and no files key appears.
            if (files!=null&&files.size()>0){
                JSONArray array=new JSONArray();
                for (String o:files) {
                    array.put(o);
                }
                request.put("files",array);
            }
            // 源路径
            request.put("srcDir",srcDir);
            // 目标路径
            request.put("destDir",destDir);

            // srcDir and destDir are put without the length checks the lists get. An empty string
            // is sent as is, while null drops the key because of how JSONObject.put handles null.
            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the same layout as buildCopyRequest: the header, optional folders and files string
     * arrays, then srcDir and destDir put unconditionally.
     */
    public static String buildTransferRequest(String srcDir,ArrayList<String> folders,ArrayList<String> files,String destDir){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);

            request.put("sk",sk);

            // Empty or null lists add no key; otherwise each name is appended as a bare string in
            // list order.
            if (folders!=null&&folders.size()>0){
                JSONArray array=new JSONArray();
                for (String o:folders) {
                    array.put(o);
                }
                request.put("folders",array);
            }
            if (files!=null&&files.size()>0){
                JSONArray array=new JSONArray();
                for (String o:files) {
                    array.put(o);
                }
                request.put("files",array);
            }
            // 源路径
            request.put("srcDir",srcDir);
            // 目标路径
            request.put("destDir",destDir);

            // destDir is always put, so an empty destination is sent as "" rather than omitted.
            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Like buildCopyRequest but without destDir: the header, optional folders and files arrays,
     * and srcDir.
     */
    public static String buildFoldersRequest(String srcDir,ArrayList<String> folders,ArrayList<String> files){

        String imei=CustomApp.getInstance().getDeviceName();
        String timeStamp= DateFormatter.getTimeStamp();
        String key=packageName+timeStamp;
        String sign= SignUtil.sign(key);
        Integer versionCode=CustomApp.getInstance().getVersionCode();
        String versionName=CustomApp.getInstance().getUserName();

        //用户id
        String userId=AppCachePrefs.getUserId();
        //用户名称
        String userName=AppCachePrefs.getUserName();

        //sk密钥
        String sk=AppCachePrefs.getUserSk();

        try {
            JSONObject request=new JSONObject();
            request.put("imei",imei);
            request.put("pkgName",packageName);
            request.put("sign",sign);
            request.put("versionCode",versionCode);
            request.put("versionName",versionName);

            request.put("timeStamp",timeStamp);
            request.put("userId",userId);
            request.put("userName",userName);

            request.put("sk",sk);

            // The folders and files checks are independent, so either array can appear alone.
            if (folders!=null&&folders.size()>0){
                JSONArray array=new JSONArray();
                for (String o:folders) {
                    array.put(o);
                }
                request.put("folders",array);
            }
            if (files!=null&&files.size()>0){
                JSONArray array=new JSONArray();
                for (String o:files) {
                    array.put(o);
                }
                request.put("files",array);
            }
            // srcDir is always put: an empty string is sent, and a null removes the key.
            request.put("srcDir",srcDir);

            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
