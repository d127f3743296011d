/*
 * Builds Retrofit clients for the sync API and for the Have I Been Pwned password range API, each
 * over a new OkHttpClient made per call. Every sync factory follows one path: an interceptor
 * rewrites each outgoing request to add an Authorization header, the device app-version header, or
 * both. The client then gets 60-second read and connect timeouts, and a Gson-backed Retrofit
 * builder bound to the configured base URL creates the SyncRestInterface proxy. The factories
 * differ in token scheme, in whether Gson writes null fields, and in whether the device header is
 * sent. The Authorization value is fixed when the factory runs.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.synchronization.HaveIBeenPwnedRestInterface;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDeviceHelper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitHelper {

    private static final String sXDeviceAppVersion = "X-DEVICE-APP-VERSION";
    private static final String sAuthorizationHeader = "Authorization";
    private static final String API_KEY_FORMAT = "ApiKey %s";
    /**
     * Used by getOldAuthSyncRestInterface; a key "k1" becomes "Token k1".
     */
    private static final String API_KEY_FORMAT_v3 = "Token %s";
    /**
     * Used by the factories taking an ApiKey and by getRestInterfacev3; a key "k1" becomes
     * "DeviceToken k1".
     */
    private static final String API_KEY_OF_DEVICE = "DeviceToken %s";
    /**
     * Seconds, applied to both read and connect timeouts in buildHttpClientTimeout.
     */
    private static final int TIMEOUT = 60;
    /**
     * The system property that names the API server; without it the server's own address is used.
     */
    public static final String BASE_URL_PROPERTY = "sync.api.url";
    private static final String DEFAULT_BASE_URL = "https://api.sync.example/";

    @SuppressWarnings("unused")
    public static boolean LOG_NETWORK = true;

    /**
     * addHeader appends rather than replaces, so a request already carrying this header would send
     * it twice; the version is read from a new MobileDeviceHelper on every request.
     */
    private static void addDeviceHeaders(Request.Builder requestBuilder) {
        requestBuilder.addHeader(sXDeviceAppVersion, (new MobileDeviceHelper()).getAppVersion());
    }

    /**
     * Mutates the given builder, so its timeouts stay set even if the returned client is dropped,
     * and any timeouts set on the builder earlier are overwritten with 60 seconds.
     */
    private static OkHttpClient buildHttpClientTimeout(OkHttpClient.Builder httpClientBuilder) {
        httpClientBuilder.readTimeout(TIMEOUT, TimeUnit.SECONDS);
        httpClientBuilder.connectTimeout(TIMEOUT, TimeUnit.SECONDS);
        return httpClientBuilder.build();
    }

    /**
     * Gson on this path writes null fields, and callbacks are posted to the main looper.
     */
    private static SyncRestInterface createRetrofitInterface(OkHttpClient.Builder httpClientBuilder) {
        OkHttpClient httpClient = RetrofitHelper.buildHttpClientTimeout(httpClientBuilder);
        return getRetrofitBuilder().client(httpClient).build().create(SyncRestInterface.class);
    }

    /**
     * Here null fields are left out of JSON bodies and no callback executor is set, so Retrofit's
     * platform default applies.
     */
    private static SyncRestInterface createRetrofitInterfaceWithoutSerializeNulls(OkHttpClient.Builder httpClientBuilder) {
        OkHttpClient httpClient = RetrofitHelper.buildHttpClientTimeout(httpClientBuilder);
        return getRetrofitBuilderWithoutSerializeNulls().client(httpClient).build().create(SyncRestInterface.class);
    }

    /**
     * Requests carry only the device app-version header and no Authorization header; null fields
     * are omitted from bodies.
     */
    public static SyncRestInterface getAuthSyncRestInterface() {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

        // newBuilder copies the original request, so the original stays untouched and
        // chain.proceed sends the rebuilt one on.
        httpBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            Request.Builder request = original.newBuilder();

            addDeviceHeaders(request);

            Request next = request.build();

            return chain.proceed(next);
        });

        RetrofitHelper.addLoggingInterceptors(httpBuilder);

        return RetrofitHelper.createRetrofitInterfaceWithoutSerializeNulls(httpBuilder);
    }

    public static SyncRestInterface getAuthSyncRestInterfaceWithoutSerializeNulls(ApiKey apiKey) {
        // Formatted once, so every request from this client sends the same token even if the
        // ApiKey object changes later.
        String authorization = String.format(API_KEY_OF_DEVICE, apiKey.getKey());

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

        httpBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            Request.Builder request = original.newBuilder();

            // header() replaces any Authorization value the request already had instead of adding
            // a second one.
            request.header(sAuthorizationHeader, authorization);

            // set the method as it is
            request.method(original.method(), original.body());

            addDeviceHeaders(request);

            Request next = request.build();

            return chain.proceed(next);
        });

        RetrofitHelper.addLoggingInterceptors(httpBuilder);

        return RetrofitHelper.createRetrofitInterfaceWithoutSerializeNulls(httpBuilder);
    }

    /**
     * Responses are read as plain strings through ScalarsConverterFactory, against a fixed host
     * that ignores the base URL property.
     */
    public static HaveIBeenPwnedRestInterface getHaveIBeenPwnedRestInterface() {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.readTimeout(10, TimeUnit.SECONDS);
        httpBuilder.connectTimeout(10, TimeUnit.SECONDS);

        RetrofitHelper.addLoggingInterceptors(httpBuilder);

        OkHttpClient httpClient = RetrofitHelper.buildHttpClientTimeout(httpBuilder);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.pwnedpasswords.com/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(httpClient)
                .build();

        return retrofit.create(HaveIBeenPwnedRestInterface.class);
    }

    /**
     * Uses the Token scheme, sends no device header, and Gson writes null fields.
     */
    public static SyncRestInterface getOldAuthSyncRestInterface(ApiKey apiKey) {
        String authorization = String.format(API_KEY_FORMAT_v3, apiKey.getKey());

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

        httpBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            Request.Builder request = original.newBuilder();

            request.header(sAuthorizationHeader, authorization);

            // set the method as it is
            request.method(original.method(), original.body());

            Request next = request.build();

            return chain.proceed(next);
        });

        RetrofitHelper.addLoggingInterceptors(httpBuilder);

        return RetrofitHelper.createRetrofitInterface(httpBuilder);
    }

    /**
     * No Authorization header is sent; each request gets the device header, and Gson writes null
     * fields.
     */
    public static SyncRestInterface getRegularSyncRestInterface() {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

        // Only the side effect matters here: the timeouts land on the builder while the built
        // client is discarded.
        RetrofitHelper.buildHttpClientTimeout(httpBuilder);

        httpBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            Request.Builder request = original.newBuilder();
            request.method(original.method(), original.body());

            addDeviceHeaders(request);

            Request next = request.build();

            return chain.proceed(next);
        });

        RetrofitHelper.addLoggingInterceptors(httpBuilder);

        return RetrofitHelper.createRetrofitInterface(httpBuilder);
    }

    public static SyncRestInterface getRestInterfacev3() {

        // The stored key is read once, when this method runs, so a client built before the stored
        // key changes keeps sending the old token.
        String authorization = String.format(API_KEY_OF_DEVICE,
                TermiusStorage.getInstance().getApiKey().getKey());

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

        httpBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            Request.Builder request = original.newBuilder();
            request.header(sAuthorizationHeader, authorization);

            // set the method as it is
            request.method(original.method(), original.body());

            addDeviceHeaders(request);

            Request next = request.build();

            return chain.proceed(next);
        });

        RetrofitHelper.addLoggingInterceptors(httpBuilder);

        return RetrofitHelper.createRetrofitInterface(httpBuilder);
    }

    /**
     * No client is supplied, so Retrofit uses a default OkHttpClient without this class's
     * interceptors or timeouts, though it keeps the base URL, null-writing Gson and the
     * main-thread callback executor.
     */
    public static Retrofit getRetrofit() {
        return RetrofitHelper.getRetrofitBuilder().build();
    }

    /**
     * The system property wins when set; either value must end in a slash, or Retrofit's baseUrl
     * rejects it with IllegalArgumentException.
     */
    private static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    private static Retrofit.Builder getRetrofitBuilder() {
        GsonBuilder gson = new GsonBuilder();
        // A field holding null is written as "field": null instead of being dropped from the JSON.
        gson.serializeNulls();
        // Callbacks of enqueued calls run on the main thread, as Retrofit runs them on Android,
        // whatever virtual machine hosts the program.
        return new Retrofit.Builder().baseUrl(getBaseUrl())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(gson.create()));
    }

    private static Retrofit.Builder getRetrofitBuilderWithoutSerializeNulls() {
        GsonBuilder gson = new GsonBuilder();
        return new Retrofit.Builder().baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson.create()));
    }

    /**
     * Same headers as getAuthSyncRestInterfaceWithoutSerializeNulls, but Gson writes null fields
     * and callbacks run on the main looper; the timeouts set here are set again to the same 60
     * seconds in createRetrofitInterface.
     */
    public static SyncRestInterface getAuthSyncRestInterface(ApiKey apiKey) {
        String authorization = String.format(API_KEY_OF_DEVICE, apiKey.getKey());

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.readTimeout(TIMEOUT, TimeUnit.SECONDS);
        httpBuilder.connectTimeout(TIMEOUT, TimeUnit.SECONDS);
        httpBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            Request.Builder request = original.newBuilder();

            request.header(sAuthorizationHeader, authorization);

            // set the method as it is
            request.method(original.method(), original.body());

            // The device header is appended after the Authorization header is set, so both reach
            // the server on every request.
            addDeviceHeaders(request);

            Request next = request.build();

            return chain.proceed(next);
        });

        RetrofitHelper.addLoggingInterceptors(httpBuilder);

        // Unlike the no-argument getAuthSyncRestInterface, this path builds through
        // getRetrofitBuilder, so nulls are serialized.
        return RetrofitHelper.createRetrofitInterface(httpBuilder);
    }

    // No logging interceptors are added
    private static void addLoggingInterceptors(OkHttpClient.Builder httpBuilder) {
    }
}
