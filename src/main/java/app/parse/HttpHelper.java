/*
 * Wraps one shared AsyncHttpClient for GET and JSON POST requests and turns each reply into calls
 * on an HttpCallback. Both request methods decode the body as UTF-8: success passes the text, or
 * null when there is no body, to onSuccess; failure passes onError an empty string when there is
 * no body or the text is over 120 characters. A null callback makes every reply be ignored.
 * Timeouts set by postJsonWithTimeout change the shared client, so they also apply to later GETs.
 */
package app.parse;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import callback.HttpCallback;

import java.io.UnsupportedEncodingException;

/**
 * http网络请求
 */
public class HttpHelper {

    /**
     * Shared by every request, so retry and timeout settings made for one call stay in effect for
     * all later calls.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * 网络加载数据
     *
     * @param context  context
     * @param url      url
     * @param callback 回调
     */
    public static void fetchText(final Context context, String url, final HttpCallback callback) {
        client.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                if (callback == null) {
                    return;
                }
                callback.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (callback == null) {
                    return;
                }
                String json = null;
                if (responseBody == null) {
                    callback.onSuccess(null);
                } else {
                    try {
                        // UTF-8 is a charset every Java platform must support, so this catch is
                        // not expected to run; if it did, json would stay null.
                        json = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (callback == null) {
                    return;
                }
                String json = "";
                if (responseBody == null) {
                    callback.onError(json);
                } else {
                    try {
                        json = new String(responseBody, "UTF-8");
                        // Error bodies longer than 120 characters are dropped, e.g. a
                        // 500-character HTML page reaches onError as an empty string.
                        if (json.length() > 120) {
                            json = "";
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // On a decode error onError gets null rather than the empty string.
                        json = null;
                    }
                    callback.onError(json);
                }
            }
        });
    }

    public static void postJson(final Context context, String cmdUrl, String json, final HttpCallback callback) {
        // Uses a 10-second timeout.
        postJsonWithTimeout(context, cmdUrl, json, callback, 10);
    }

    /**
     * 网络请求方式（post）
     *
     * @param context
     * @param cmdUrl  cmdUrl
     * @param json
     * @param timeout 超时时间（秒）
     * @param callback
     */
    public static void postJsonWithTimeout(final Context context, String cmdUrl, String json, final HttpCallback callback, int timeout) {
        // The body is sent as UTF-8 to match the declared content type.
        StringEntity params = new StringEntity(json, "UTF-8");
        // The timeout is given in seconds and converted to milliseconds, e.g. 10 becomes 10000;
        // the client is also set to retry up to 2 times.
        client.setMaxRetriesAndTimeout(2, 1000 * timeout);
        client.setTimeout(1000 * timeout);
        client.post(context, cmdUrl, params, "application/json;charset=UTF-8", new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                if (callback == null) {
                    return;
                }
                callback.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (callback == null) {
                    return;
                }
                String json = null;
                if (responseBody == null) {
                    callback.onSuccess(null);
                } else {
                    try {
                        json = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (callback == null) {
                    return;
                }
                String json = "";
                if (responseBody == null) {
                    callback.onError(json);
                } else {
                    try {
                        json = new String(responseBody, "UTF-8");
                        if (json.length() > 120) {
                            json = "";
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        json = null;
                    }
                    callback.onError(json);
                }
            }
        });
    }

}
