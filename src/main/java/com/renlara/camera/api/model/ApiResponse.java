package com.renlara.camera.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The cloud API's answer: {"success":..., "message":..., "data":...}. The HTTP status code is not
 * part of the JSON; the caller sets it with setCode.
 */
public class ApiResponse<T> {
    /** HTTP status code, set by the caller (not read from JSON: no @Expose). */
    private int code;

    @Expose
    @SerializedName("success")
    private boolean success;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("data")
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
