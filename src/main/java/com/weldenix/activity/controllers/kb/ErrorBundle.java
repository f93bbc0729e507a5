/*
 * Pairs a failure's exception with its error message.
 */
package com.weldenix.activity.controllers.kb;

public interface ErrorBundle {

    public Exception getException();
    public String getErrorMessage();
}
