/* Stand-in for the Facebook SDK's FacebookError: an error that the Graph answered. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private final String errorType;

    public FacebookError(String message) {
        this(message, null);
    }

    public FacebookError(String message, String errorType) {
        super(message);
        this.errorType = errorType;
    }

    public String getErrorType() {
        return errorType;
    }
}
