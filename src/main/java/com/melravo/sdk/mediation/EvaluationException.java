/*
 * A checked exception whose message is the given text, a space, then the offending condition.
 */
package com.melravo.sdk.mediation;

class EvaluationException extends Exception {
    EvaluationException(String s, String condition) {
        super(s + " " + condition);
    }

    EvaluationException(String s, String condition, Throwable e) {
        super(s + " " + condition, e);
    }
}
