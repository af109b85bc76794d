/*
 * Holds the process-wide Dropbox v2 client and a Retrofit adapter for the v1 REST API. init builds
 * the client from a token and the device locale, then hands its files API to PicassoClient.
 * getClient returns that client to the tasks and fails fast if init has not run.
 * disableAccessToken posts to the v1 endpoint with the stored token and clears that token whatever
 * the outcome.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

import android.util.Log;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.settings.AppPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.mime.TypedString;

public class DropboxServiceHelper {
    private static final String TAG = DropboxServiceHelper.class.getSimpleName();

    /**
     * Null until the first init and replaced on every later init, so the most recent token wins.
     */
    private static DbxClientV2 sDbxClient;

    private static interface RestApi {
        // OkHttp sends no POST without a body, so an empty one goes along.
        @POST("/disable_access_token")
        void dissableAccessToken(@Body TypedString empty, Callback<retrofit.client.Response> cb);
    }

    /**
     * Reads the token at request time, so each call carries whatever token is stored then, not the
     * one present when the adapter was built.
     */
    private static RequestInterceptor sRequestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            String access_token = AppPrefs.getDropboxAccessToken();
            request.addHeader("Authorization", "Bearer " + access_token);
        }
    };

    private static RestAdapter sRestAdapter = new RestAdapter.Builder()
            .setEndpoint("https://api.dropbox.com/1")
            .setRequestInterceptor(sRequestInterceptor)
            .build();

    public static void init(String accessToken) {
        // Default locale string, for example en_US, passed into the request config.
        final String userLocale = Locale.getDefault().toString();
        final DbxRequestConfig requestConfig = new DbxRequestConfig("com.garlavo.divxmobile2016", userLocale);
        sDbxClient = new DbxClientV2(requestConfig, accessToken, DbxHost.Default);
        // Image loading is bound to the same files client, so it uses the same token.
        PicassoClient.init(DivXMobileApp.getContext(), sDbxClient.files);
    }

    public static DbxClientV2 getClient() {
        if(sDbxClient == null){
            throw new IllegalStateException("Dropbox client not initialized, call DropboxServiceHelper.init()");
        }
        return sDbxClient;
    }

    /**
     * True exactly when a token is stored; it says nothing about whether that token is still
     * valid.
     */
    public static boolean hasAccessToken() {
        final String accessToken = AppPrefs.getDropboxAccessToken();
        if (accessToken != null) {
            return true;
        }
        return false;
    }

    // Revokes the access token through the v1 REST API; the stored token is cleared either way.
    public static void disableAccessToken() {
        // Asynchronous: the method returns at once, and the stored token is cleared later in
        // whichever callback runs.
        final RestApi restApi = sRestAdapter.create(RestApi.class);
        restApi.dissableAccessToken(new TypedString(""), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                String responseJson = getResponseJson(response);
                Log.d(TAG, "disableAccessToken() response: " + responseJson);
                AppPrefs.clearDropboxAccessToken();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG,"disableAccessToken(): operation failed: " + error);
                AppPrefs.clearDropboxAccessToken();
            }
        });
    }

    /**
     * Joins the body's lines without separators. Returns null if reading the body fails with an
     * IOException, and wraps any other exception in a RuntimeException.
     */
    private static String getResponseJson(Response response) {
        String json = null;
        StringBuilder responseStr = new StringBuilder();
        BufferedReader reader;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(response.getBody().in()));
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    responseStr.append(line);
                }
                json = responseStr.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return json;
    }
}
