package com.renlara.camera.api;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Builds the OkHttp clients that RetrofitClient hands to Retrofit.
 */
public class OkHttpProvider {

    /**
     * A client that logs each call (request line, status and sizes; no headers, so the token is
     * not logged) and, when bearerToken is non-null and non-empty, sends
     * "Authorization: Bearer &lt;token&gt;" with every request.
     */
    public static OkHttpClient getClient(String bearerToken) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (bearerToken != null && !bearerToken.isEmpty()) {
            builder.addInterceptor(chain -> {
                Request request = chain.request().newBuilder()
                        .header("Authorization", "Bearer " + bearerToken)
                        .build();
                return chain.proceed(request);
            });
        }

        builder.addInterceptor(loggingInterceptor);

        return builder.build();
    }
}
