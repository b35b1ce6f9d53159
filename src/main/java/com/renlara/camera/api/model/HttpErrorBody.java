package com.renlara.camera.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An error body from either server: the sign-in server sends
 * {"error":"...","error_description":"..."}, the cloud API sends {"success":false,"message":"..."}.
 */
public class HttpErrorBody {
    @Expose
    @SerializedName("error")
    private String error;

    @Expose
    @SerializedName("error_description")
    private String errorDescription;

    @Expose
    @SerializedName("message")
    private String message;

    /**
     * "error: error_description" when both are present, else whichever of error_description,
     * message and error is present (in that order), else null.
     */
    public String getErrorMessage() {
        if (isPresent(errorDescription))
            return isPresent(error) ? error + ": " + errorDescription : errorDescription;
        if (isPresent(message))
            return message;
        if (isPresent(error))
            return error;
        return null;
    }

    private static boolean isPresent(String s) {
        return s != null && !s.isEmpty();
    }
}
