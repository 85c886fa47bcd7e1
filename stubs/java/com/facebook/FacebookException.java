// Stand-in for the Facebook SDK's FacebookException: the error that login, requests and dialogs report.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
