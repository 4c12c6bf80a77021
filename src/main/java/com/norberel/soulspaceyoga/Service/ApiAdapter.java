package com.norberel.soulspaceyoga.Service;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiAdapter {

    private static ApiAdapter mInstance;
    private ApiService service;

    private ApiAdapter() {

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // Retrofit rejects a base URL without a trailing "/", and endpoint paths resolve under
        // "api/". The system property "api.base.url" points runs and tests at another server.
        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(System.getProperty("api.base.url", "https://api.example/api/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        service = retrofit.create(ApiService.class);

    }

    /**
     * Lazily builds one shared adapter; later calls reuse the same client and service.
     */
    public static ApiAdapter getInstance() {
        if (mInstance == null)
            mInstance = new ApiAdapter();
        return mInstance;
    }

    public ApiService getService() {
        return service;
    }

}
