// Stand-in for the Vungle SDK's error with its code.
package com.vungle.warren.error;

/**
 * Carries an integer error code that getExceptionCode returns.
 */
public class VungleException extends Exception {
    public static final int NO_SERVE = 1;
    public static final int AD_UNABLE_TO_PLAY = 10;
    public static final int VUNGLE_NOT_INTIALIZED = 9;

    private final int exceptionCode;

    public VungleException(int exceptionCode) {
        super("Vungle error " + exceptionCode);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
