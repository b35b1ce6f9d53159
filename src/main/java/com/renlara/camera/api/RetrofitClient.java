package com.renlara.camera.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Objects;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    private static Retrofit retrofit = null;
    private static HttpLoggingInterceptor loggingInterceptor = null;
    private static String boundToken = null;

    /**
     * Keeps one Retrofit and rebuilds it when the base URL string or the bearer token differs. The
     * token is bound when an instance is built.
     */
    public static Retrofit getRetrofitClient(String baseUrl, String bearerToken) {
        // This Gson reads and writes only fields annotated with @Expose.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)
                || !Objects.equals(boundToken, bearerToken)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(OkHttpProvider.getClient(bearerToken))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            boundToken = bearerToken;
        }

        return retrofit;
    }
}
