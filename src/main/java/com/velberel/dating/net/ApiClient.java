/*
 * Static holder of the Retrofit ApiService. init builds an OkHttp client with 50-second connect
 * and read timeouts, the header and token interceptors and the Result converter, then creates the
 * service. init must run before the other calls here, since sApiService stays null until then.
 * revokeToken sends the stored token and secret synchronously and saves the renewed TokenInfo on
 * success.
 */
package com.velberel.dating.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.velberel.dating.AchatApplication;
import com.velberel.dating.model.Country;
import com.velberel.dating.model.TokenInfo;
import com.velberel.dating.utils.MarketUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ApiClient {

    private static final String API_BASE_URL = "https://api.app-backend.example/";

    /**
     * Set by init; each call to init replaces it with a new service instance.
     */
    private static ApiService sApiService;

    /** The server address: the system property api.base.url when set, else API_BASE_URL. */
    public static String getBaseUrl() {
        return System.getProperty("api.base.url", API_BASE_URL);
    }

    public static void init() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // Interceptors run in the order added, so AddHeaderInterceptor's headers are already in
        // place when RevokeTokenInterceptor sees the request.
        httpClient.connectTimeout(50, TimeUnit.SECONDS)
                .readTimeout(50, TimeUnit.SECONDS)
                .addInterceptor(new AddHeaderInterceptor())
                .addInterceptor(new RevokeTokenInterceptor())
        ;

        Retrofit retrofit =
                new Retrofit.Builder()
                        .baseUrl(getBaseUrl())
                        .client(httpClient.build())
                        .addConverterFactory(AchatConvertFactory.create())
                .build();

        sApiService = retrofit.create(ApiService.class);
    }

    public static ApiService getApiService() {
        return sApiService;
    }

    public static void loginUser(String email, String password, Callback<Result<Void>> callback) {

    }

    public static void listCountries(Callback<Result<List<Country>>> callback) {
        // enqueue runs the call asynchronously and reports to callback, which Retrofit delivers on
        // Android's main thread by default.
        sApiService.listCountries().enqueue(callback);
    }

    /**
     * Uses execute, which blocks the calling thread until the reply arrives, so it must not run on
     * Android's main thread.
     */
    public static TokenInfo revokeToken() throws IOException {
        final SharedPreferences sharedPreferences = AchatApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        final String token = sharedPreferences.getString("token", "");
        final String secret = sharedPreferences.getString("secret", "");

        // Missing stored credentials are sent as empty strings rather than skipped.
        final Response<Result<TokenInfo>> response = sApiService.revokeToken(token, secret).execute();
        final Result<TokenInfo> result = response.body();

        // body() is null for non-2xx HTTP replies, and Result.isSuccessful decides the rest; any
        // failure returns null without saving anything.
        if (result != null && result.isSuccessful()) {

            final TokenInfo tokenInfo = result.data;
            // The renewed token is saved through MarketUtils before it is returned.
            MarketUtils.saveTokenInfo(tokenInfo);

            return tokenInfo;
        }
        return null;
    }
}
