// Stand-in for ML Kit's com.google.mlkit.common.MlKitException (only the members this app uses).
package com.google.mlkit.common;

/** An ML Kit failure with an error code. */
public class MlKitException extends Exception {
    public static final int INVALID_ARGUMENT = 3;
    public static final int UNAVAILABLE = 14;

    private final int code;

    public MlKitException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
