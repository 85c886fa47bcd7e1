// Stand-in for the Facebook SDK's FacebookOperationCanceledException: a login or dialog that the user cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException() {
        super("The operation was cancelled");
    }
}
