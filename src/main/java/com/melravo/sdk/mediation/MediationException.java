/*
 * Throwable raised when mediation instructions cannot yield a provider, wrapping either a cause
 * (reusing its message) or a plain message.
 */
package com.melravo.sdk.mediation;

class MediationException extends Throwable {

    MediationException(MediationInstructions instructions, Throwable e) {
        super(e.getMessage(), e);
    }

    MediationException(MediationInstructions instructions, String message) {
        super(message);
    }

}
