package com.evtaria.api;

/**
 * An API call that failed. The code is the one the server answered, or 0 when no answer came.
 */
public class PGException extends Exception {
    private final int errorCode;

    public PGException(final String message, final int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
