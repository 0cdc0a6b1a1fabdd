/*
 * Builds Retrofit clients for the app's API. Each getNetworkInstance variant creates a fresh
 * OkHttpClient and Retrofit on every call. The default client adds an Authorization header from
 * KeyUtils to each request, while getNetworkInstanceCustomHeader adds a header the caller chooses.
 * The status constants let callers compare response codes by name.
 */
package com.dorvetor.display.Networking;

import android.support.annotation.NonNull;

import com.dorvetor.display.Utils.KeyUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class NetworkUtils {

    /**
     * Callers compare these to Response.code(); for example, Login treats 404 as a credential
     * mismatch and 302 as an inactive account.
     */
    public static int HTTP_OK = 200;
    public static int HTTP_CREATED = 201;
    public static int HTTP_NO_CONTENT = 204;
    public static int HTTP_BAD_REQUEST = 400;
    public static int HTTP_UNAUTHORIZED = 401;
    public static int HTTP_NOT_FOUND = 404;
    public static int HTTP_ALREADY_EXIST = 409;
    public static int HTTP_FORBIDDEN = 403;
    public static int HTTP_TOO_MANY = 429;
    public static int HTTP_NOT_MODIFIED = 304;
    public static int HTTP_GONE = 410;
    public static int HTTP_METHOD_NOT_ALLOWED = 405;
    public static int HTTP_NOT_ACCEPTABLE = 406;

    public static int HTTP_INTERNAL_ERROR = 500;
    public static int HTTP_FOUND = 302;
    /**
     * Base URL for the default builders; Retrofit needs it to end with a slash so that relative
     * endpoint paths resolve beneath it.
     */
    public static String API_URL = "https://queue-service.example/si/index.php/APIs/";
    public static String API_URL_DEBUG = "http://192.168.1.182/queue-service/si/index.php/apis/";
    /**
     * Getting API Client Instance for future API requests
     */

    private static OkHttpClient getClientWithDefaultApiKey() throws IllegalArgumentException {
        // A new builder per call means Retrofit instances share no connection pool or interceptor.
        OkHttpClient.Builder httpclient = new OkHttpClient.Builder();
        httpclient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                Request request = chain.request();
                // KeyUtils is created on every request, so the value is fetched each time;
                // addHeader appends to, rather than replaces, any existing Authorization header.
                Request.Builder builder = request.newBuilder()
                        .addHeader("Authorization", new KeyUtils().API_KEY());

                request = builder.build();
                return chain.proceed(request);
            }
        });
        return httpclient.build();
    }

    /**
     * Same pattern as the default client, but the caller supplies the header name and value.
     */
    private static OkHttpClient getHeader(@NonNull String header, final String key) {
        OkHttpClient.Builder httpclient = new OkHttpClient.Builder();
        httpclient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder builder = request.newBuilder()
                        .addHeader(header, key);

                request = builder.build();
                return chain.proceed(request);
            }
        });
        return httpclient.build();
    }

    /**
     * Retrofit tries converter factories in the order added, so String and primitive bodies go
     * through Scalars as plain text and all other types fall through to Gson.
     */
    public static Retrofit getNetworkInstance() {
        return new Retrofit.Builder()
                .baseUrl(API_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(getClientWithDefaultApiKey())
                .build();
    }

    public static Retrofit getNetworkInstance(String base_url) {
        return new Retrofit.Builder()
                .baseUrl(base_url)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(getClientWithDefaultApiKey())
                .build();
    }

    /**
     * Registers Gson only, so even a String return type is parsed as JSON instead of taken as raw
     * text.
     */
    public static Retrofit getNetworkInstanceGson() {
        return new Retrofit.Builder()
                .baseUrl(API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(getClientWithDefaultApiKey())
                .build();
    }

    /**
     * Uses getHeader instead of the default client, so requests carry only the given header and
     * not the default Authorization key.
     */
    public static Retrofit getNetworkInstanceCustomHeader(String base_url, String header, String key) {
        return new Retrofit.Builder()
                .baseUrl(base_url)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(getHeader(header, key))
                .build();
    }

}
