/*
 * Checked exception for API failures, built from any object's toString text or from a message plus
 * a cause.
 */
package com.evletix.http;

public class ApiException extends Exception {

    
    private static final long serialVersionUID = 4657697652848090922L;

    public ApiException(Object msg) {
        super(msg.toString());
    }

    public ApiException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
