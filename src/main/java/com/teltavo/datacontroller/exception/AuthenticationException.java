/*
 * Unchecked exception for failed authentication; the constant message is what the data controller
 * factory throws when an authentication manager returns no credentials, so callers see one
 * wording.
 */
package com.teltavo.datacontroller.exception;

public final class AuthenticationException extends RuntimeException {
    public static final String AUTHENTICATION_ERROR_MSG = "Incorrect user name and/or password.";
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
