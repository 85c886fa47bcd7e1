/*
 * Checked exception for mediation instructions that could not be deserialized, carrying the raw
 * JSON and whether the cause was a JSON syntax error.
 */
package com.melravo.sdk.mediation;

class InstructionsParseException extends Exception {

    private String rawJson;
    private boolean syntaxError;

    InstructionsParseException(String message, String rawJson, Throwable e, boolean syntaxError) {
        super(message, e);
        this.rawJson = rawJson;
        this.syntaxError = syntaxError;
    }

    String getRawJson() {
        return rawJson;
    }

    boolean isSyntaxError() {
        return syntaxError;
    }

}
