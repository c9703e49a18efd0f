/*
 * Unchecked exception whose constructors are both private, so errorComputing is the only way to
 * create one; it wraps the underlying cause with a fixed generic message, leaving the cause to
 * carry the real detail.
 */
package com.teltavo.datacontroller.exception;

public final class AuthenticationUtilitiesComputingException extends RuntimeException {
    private static final long serialVersionUID = -7551781212306138356L;

    private AuthenticationUtilitiesComputingException(String message, Throwable cause) {
        super(message, cause);
    }

    private AuthenticationUtilitiesComputingException(String message) {
        super(message);
    }

    public static AuthenticationUtilitiesComputingException errorComputing(Throwable cause) {
        return new AuthenticationUtilitiesComputingException("Error while trying to perform computation. See underlying exception for more details.", cause);
    }
}
