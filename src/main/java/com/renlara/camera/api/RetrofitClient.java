package com.renlara.camera.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    private static Retrofit retrofit = null;
    private static HttpLoggingInterceptor loggingInterceptor = null;

    /**
     * Keeps one Retrofit and rebuilds it only when the base URL string differs. The token is bound
     * only when an instance is built.
     */
    public static Retrofit getRetrofitClient(String baseUrl, String bearerToken) {
        // This Gson reads and writes only fields annotated with @Expose.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl))
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(OkHttpProvider.getClient(bearerToken))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

        return retrofit;
    }
}
