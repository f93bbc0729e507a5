/*
 * Holds an error response body's ExceptionType, Message and StackTrace; BasePendingRequestListener
 * parses failed Retrofit bodies into it to spot lost logins.
 */
package com.weldenix.activity.data.network.dto.error;

public class VeetroException {
    public String ExceptionType;
    public String Message;
    public String StackTrace;

    public String getExceptionType() {
        return ExceptionType;
    }

    public String getMessage() {
        return Message;
    }

    public String getStackTrace() {
        return StackTrace;
    }
}
