/*
 * Sends form POST requests through one shared asynchronous client and turns each reply into a
 * callback. Parsed JSON with rscode "0" goes to onSuccess. An empty body, an error-coded reply or
 * a body that cannot be parsed goes to onError, and transport or HTTP failures go to onFailure.
 * The target URL comes from ServerConfig's server address and the stored app id. Upload progress
 * is passed on only when the caller gives a ProgressCallback. The client is built once when the
 * class loads, so its user agent, timeout and cookie store apply to every request.
 */
package com.dravotec.loginlibrary.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * onError codes used by post: 0 for an empty body, 1 for an error reported by the server, 2
     * for a body that is not valid JSON or lacks a required field.
     */
    public interface ResponseCallback {
        void onSuccess(JSONObject response);

        void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

        void onError(int errorCode, String errorMessage);
    }

    public interface ProgressCallback extends ResponseCallback {
        void onProgress(long uploadCount, long fileLength);
    }

    /**
     * Built by createClient during class initialisation, before any post call, and shared by all
     * requests.
     */
    private static AsyncHttpClient client = createClient();

    public static void post(String url, RequestParams params,final ResponseCallback callback,
                            final Context context) {

        String baseUrl = "";

        int appId = UserPreferences.getAppId(context);
        // App id 3 appends url to the server address, and app id 2 posts to the address alone and
        // ignores url. Any other app id leaves the URL as the empty string.
        if (appId == 3) {
            baseUrl = getBaseUrl(context);
            baseUrl += url;
        } else if (appId == 2) {
            baseUrl = getBaseUrl(context);
        }

        client.post(baseUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decoded with the platform default charset.
                String body = new String(responseBody);
                Log.e("post onSuccess", body);
                //Check response
                if (body.trim().isEmpty()) {
                    callback.onError(0, "SERVER_RESPONSE_NULL");
                    return;
                }

                try {
                    //Get data (String) values in JSONObject
                    JSONObject reply = new JSONObject(body.trim());
                    // getString throws JSONException when rscode is missing, which the catch below
                    // reports as error 2. A numeric 0 is turned into the string "0", so it still
                    // counts as success.
                    String rscode = reply.getString("rscode");
                    //Success
                    if(rscode.equals("0")) {
                        callback.onSuccess(reply);
                    }

                    else
                    if (!reply.isNull("zh_error")) {
                        if(UserPreferences.getLanguage(context).equals("zh")) {
                            callback.onError(1, reply.getString("zh_error"));
                        }else {
                            callback.onError(1, reply.getString("en_error"));
                        }
                    } else if (!reply.isNull("error")) {
                        callback.onError(1, reply.getString("error"));
                    } else {
                        // Reached when rscode is not "0" and the reply has neither error field.
                        callback.onError(1, "SERVER_RESPONSE_RSCODE_1");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(2, "SERVER_RESPONSE_JSON_ERROR");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("post onFailure", error.toString());
                callback.onFailure(statusCode, headers, responseBody, error);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // A plain ResponseCallback gets no progress calls. The byte counts come straight
                // from the library.
                if (callback instanceof ProgressCallback) {
                    ((ProgressCallback) callback).onProgress(bytesWritten, totalSize);
                }
            }
        });
    }

    private static String getBaseUrl(Context context) {
        return ServerConfig.getServerUrl(context);
    }

    public static AsyncHttpClient createClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistryProvider().createSchemeRegistry();

        AsyncHttpClient client = new AsyncHttpClient(schemeRegistry);
        // The SDK number follows "VERSION" with no space, for example "Android OS VERSION28|
        // Mobile MODEL " followed by the device model.
        client.setUserAgent("Android OS VERSION" + Build.VERSION.SDK_INT + "| Mobile MODEL " + Build.MODEL);
        // The timeout is in milliseconds: 15 * 1000 = 15000, so 15 seconds.
        client.setTimeout(15 * 1000);
        client.setURLEncodingEnabled(true);
        client.setCookieStore(new AppCookieStore());
        return client;
    }
}
