/*
 * Declares two Retrofit endpoints used by ApiRequests: a form-encoded token request resolved
 * against the auth base URL, and a multipart result upload resolved against the API base URL. Each
 * returns a Call that the caller must enqueue or execute.
 */
package com.renlara.camera.api;

import com.renlara.camera.api.model.ApiResponse;
import com.renlara.camera.api.model.KeycloakTokenResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiService {
    /**
     * Token request to the RENLARA realm. The fields are sent form-encoded as grant_type,
     * client_id and client_secret.
     */
    @FormUrlEncoded
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    @POST("realms/RENLARA/protocol/openid-connect/token")
    Call<KeycloakTokenResponse> getAccessToken(@Field("grant_type") String grantType,
                                               @Field("client_id") String clientId,
                                               @Field("client_secret") String clientSecret);

    /**
     * Sends three parts: orig_operation_result and device as text bodies, plus a file part whose
     * form name and file name come from the MultipartBody.Part itself.
     */
    @Multipart
    @POST("renlara/aar-result")
    Call<ApiResponse<String>> uploadAarResult(@Part("orig_operation_result") RequestBody orig_operation_result,
                                              @Part("device") RequestBody device,
                                              @Part MultipartBody.Part file);
}
