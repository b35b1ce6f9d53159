/*
 * Uploads a scan result to the backend in two chained asynchronous steps. postSingleResultAsync
 * fetches a client-credentials token from the auth server, and its success callback calls
 * postResult, which sends the record text, the device name and a JPEG image as one multipart
 * request. Only when the server replies with success does postResult mark the record exported,
 * update it, delete it from the local database and, if the update succeeded, delete the image
 * file. One instance, created on the first getInstance call, owns the DbManager these steps share.
 * Failures are only logged.
 */
package com.renlara.camera.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.renlara.camera.BuildConfig;
import com.renlara.camera.api.model.ApiResponse;
import com.renlara.camera.api.model.HttpErrorBody;
import com.renlara.camera.api.model.KeycloakTokenResponse;
import com.renlara.camera.db.DbManager;
import com.renlara.camera.model.TextRecord;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiRequests {
    private static final String TAG = ApiRequests.class.getSimpleName();

    /**
     * Holds the context from the first getInstance call; contexts passed on later calls are
     * ignored because the instance is never replaced.
     */
    private Context context;
    private DbManager dbManager;

    /**
     * Endpoint and credential values are copied once from the build configuration when the class
     * loads.
     */
    private static String clientId = BuildConfig.CLIENT_ID;
    private static String clientSecret = BuildConfig.CLIENT_SECRET;
    private static String authBaseUrl = BuildConfig.AUTH_BASE_URL;
    private static String apiBaseUrl = BuildConfig.API_BASE_URL;
    private static String deviceName = BuildConfig.DEVICE_NAME;

    private static volatile ApiRequests instance = null;

    /**
     * If open() throws, the field keeps the unopened manager rather than null, and the error is
     * only logged.
     */
    private ApiRequests(Context context) {
        this.context = context;

        dbManager = new DbManager(this.context);
        try {
            dbManager = dbManager.open();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Double-checked locking: the outer read keeps later calls free of the lock, and the volatile
     * field plus the second check inside the lock make sure only one instance is built when
     * threads race.
     */
    public static ApiRequests getInstance(Context context){
        // Single checked
        if (ApiRequests.instance == null) {
            synchronized (ApiRequests.class) {
                // Double checked
                if (ApiRequests.instance == null) {
                    ApiRequests.instance = new ApiRequests(context);
                }
            }
        }

        return ApiRequests.instance;
    }

    /**
     * Every path returns false, including when the token request is queued. The upload outcome
     * shows only in the logs and in the database.
     */
    public boolean postSingleResultAsync(TextRecord textRecord, File fileImg) {
        if (textRecord == null && fileImg == null)
            return false;

        String result = null;

        // A null textRecord ends here with false even when an image is given, because the upload
        // sends the record text.
        if (textRecord != null)
            result = textRecord.toString();

        if (result == null)
            return false;

        Log.e(TAG, "TextRecord : " + result);
        Log.e(TAG, "File Img Abs Path: " + fileImg.getAbsolutePath());
        Log.e(TAG, "File Img Name: " + fileImg.getName());

        // The auth client is built with a null token. RetrofitClient rebuilds its shared instance
        // whenever the base URL or the token changes, so this call and postResult each trigger a
        // rebuild.
        ApiService apiService = RetrofitClient.getRetrofitClient(authBaseUrl, null)
                .create(ApiService.class);
        Call<KeycloakTokenResponse> call = apiService.getAccessToken("client_credentials", clientId, clientSecret);

        call.enqueue(new Callback<KeycloakTokenResponse>() {
            @Override
            public void onResponse(Call<KeycloakTokenResponse> call, Response<KeycloakTokenResponse> response) {
                int responseCode = response.code();

                if (response.isSuccessful()) {
                    KeycloakTokenResponse keycloakTokenResponse = response.body();
                    String token = null;
                    if (keycloakTokenResponse != null) {
                        token = keycloakTokenResponse.getAccessToken();
                    }

                    // A missing or empty access token in a 2xx reply stops the chain, and no
                    // upload is attempted.
                    if (token == null || "".equalsIgnoreCase(token)) {
                        Log.e(TAG, "Keycloak token null or empty");
                    } else {
                        Log.e(TAG, "Keycloak token received");
                        postResult(textRecord, fileImg, token);
                    }
                } else {
                    Log.e(TAG, "Keycloak response not successful");

                    try {
                        String responseError = null;
                        // try-with-resources closes the error body after it is read. A body that
                        // is empty or not the expected JSON falls into the inner catch and logs
                        // the generic message.
                        try (ResponseBody errorBody = response.errorBody()) {
                            if (errorBody != null) {
                                responseError = errorBody.string();

                                try {
                                    Gson gson = new Gson();

                                    HttpErrorBody httpErrorBody = gson.fromJson(responseError, HttpErrorBody.class);
                                    String errorMessage = httpErrorBody.getErrorMessage();
                                    Log.e(TAG, "Keycloak response not successful: " + responseCode + " " + errorMessage);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Log.e(TAG, "Keycloak response not successful");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "Keycloak response not successful");
                    }
                }

            }

            @Override
            public void onFailure(Call<KeycloakTokenResponse> call, Throwable t) {
                Log.e(TAG, "Keycloak request onFailure(): " + t.getMessage());
            }
        });

        return false;
    }

    /**
     * Called only from the token callback with a non-empty token, which becomes the bearer token
     * of the upload client.
     */
    private boolean postResult(TextRecord textRecord, File fileImg, String token) {
        String result = null;

        if (textRecord != null)
            result = textRecord.toString();

        if (result == null)
            return false;

        ApiService apiService = RetrofitClient.getRetrofitClient(apiBaseUrl, token)
                .create(ApiService.class);

        // The record text and the device name are sent as text/plain parts. The image is sent as
        // image/jpeg under the form field file, with its own file name.
        RequestBody origOperationResult = RequestBody.create(result,
                MediaType.parse("text/plain"));
        RequestBody device = RequestBody.create(deviceName,
                MediaType.parse("text/plain"));
        RequestBody file = RequestBody.create(fileImg,
                MediaType.parse("image/jpeg"));
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file",
                fileImg.getName(),
                file);

        Call<ApiResponse<String>> call = apiService.uploadAarResult(origOperationResult, device, filePart);

        call.enqueue(new Callback<ApiResponse<String>>() {
            @Override
            public void onResponse(Call<ApiResponse<String>> call, Response<ApiResponse<String>> response) {
                int responseCode = response.code();

                ApiResponse<String> apiResponse = response.body();

                // Copies the HTTP status into the parsed body so the body carries the code
                // alongside its success flag and message.
                if (apiResponse != null)
                    apiResponse.setCode(responseCode);

                if (response.isSuccessful()) {
                    // Success needs all of these: a 2xx status, a parsed body flagged success, and
                    // a message equal to "success" ignoring case. For example, a 200 with the
                    // message "OK" is logged as an error and nothing is deleted.
                    if (apiResponse == null ||
                        !apiResponse.isSuccess() ||
                        apiResponse.getMessage() == null ||
                        !apiResponse.getMessage().equalsIgnoreCase("success")) {

                        Log.e(TAG, "Error when API request successful: " + responseCode);
                    } else {
                        Log.e(TAG, "POST API SUCCESS");

                        boolean bRecUpdated = false;

                        try {
                            if (textRecord != null) {
                                // The record is flagged exported and updated before it is deleted.
                                // The image is removed only when that update returned true,
                                // whatever the delete returned.
                                textRecord.setIsExported(true);
                                bRecUpdated = updateRecord(textRecord);

                                deleteRecord(textRecord);
                            }

                            if (bRecUpdated &&
                                fileImg.exists()) {

                                fileImg.delete();
                            }
                        }
                        catch (Exception ex) {
                            String error = "Errore eliminazione dati!";

                            ex.printStackTrace();
                            Log.e(TAG, error);
                        }
                    }
                } else {
                    response.message();

                    try {
                        String responseError = null;
                        try (ResponseBody errorBody = response.errorBody()) {
                            if (errorBody != null) {
                                responseError = errorBody.string();

                                try {
                                    Gson gson = new Gson();

                                    HttpErrorBody httpErrorBody = gson.fromJson(responseError, HttpErrorBody.class);
                                    String errorMessage = httpErrorBody.getErrorMessage();
                                    Log.e(TAG, "API request not successful: " + responseCode + " " + errorMessage);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Log.e(TAG, "API request not successful");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "API request not successful");
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<String>> call, Throwable t) {
                Log.e(TAG, "API request onFailure(): " + t.getMessage());
            }
        });

        return false;
    }

    /**
     * Creates and opens a manager if none is held, then returns true only when DbManager reports a
     * positive deleted count.
     */
    public boolean deleteRecord(TextRecord textRecord) {
        if (dbManager == null) {
            dbManager = new DbManager(context);
            try {
                dbManager = dbManager.open();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(TAG, ex.getMessage());
            }
        }

        long count = dbManager.deleteRecord(textRecord);
        return (count > 0);
    }

    /**
     * Uses the same lazy open as deleteRecord and returns whatever DbManager.updateRecord reports.
     */
    public boolean updateRecord(TextRecord textRecord) {
        if (dbManager == null) {
            dbManager = new DbManager(context);
            try {
                dbManager = dbManager.open();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(TAG, ex.getMessage());
            }
        }

        return (dbManager.updateRecord(textRecord));
    }
}
