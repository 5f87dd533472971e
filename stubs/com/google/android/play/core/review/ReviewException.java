package com.google.android.play.core.review;

/** Stand-in for Play In-App Review's ReviewException: a failed review request with its error code. */
public class ReviewException extends Exception {
    private final int errorCode;

    public ReviewException(int errorCode) {
        super("Review error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
