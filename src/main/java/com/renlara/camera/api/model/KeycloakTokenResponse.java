package com.renlara.camera.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The sign-in server's answer to a client-credentials token request. Only the access token is
 * read.
 */
public class KeycloakTokenResponse {
    @Expose
    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
