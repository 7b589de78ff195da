/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package com.jalvano.business.common;

public class CustomException extends Exception {

    public CustomException() {
    }

    public CustomException(String message) {
        super(message);
    }

}
