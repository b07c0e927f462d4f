/* Stand-in for the Facebook SDK's DialogError: the login dialog could not reach the service. */
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message, Throwable cause) {
        super(message, cause);
    }
}
