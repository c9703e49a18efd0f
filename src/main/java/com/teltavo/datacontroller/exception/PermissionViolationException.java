/*
 * Unchecked exception built only through its static factories, since both constructors are
 * private. Each factory composes a readable message naming the user, and the nested Action enum
 * supplies the verb for the action-specific variants.
 */
package com.teltavo.datacontroller.exception;

public final class PermissionViolationException extends RuntimeException {

    public static enum Action {
        READ, WRITE, CHANGE_ACCESS_MODEL, CHANGE_OWNER, LOGIN, CHANGE_PASSWORD, DELETE
    }

    public static final long serialVersionUID = 1L;

    private PermissionViolationException(String message) {
        super(message);
    }

    private PermissionViolationException(String message, Throwable cause) {
        super(message, cause);
    }

    public static PermissionViolationException unableToPerformAction(String username, Action action, String entityName) {
        // The verb is the lowercased enum name, so for user u1, CHANGE_OWNER and entity X the
        // message is "User u1 can't change_owner X".
        return new PermissionViolationException("User " + username + " can't " + action.name().toLowerCase() + " " + entityName);
    }

    public static PermissionViolationException adminOnlyAction(String username) {
        return new PermissionViolationException("User " + username + " is not an Administrator.");
    }

    public static PermissionViolationException unauthorized(Throwable unauthorizedException) {
        // Copies the wrapped exception's message into its own text and also keeps it as the cause.
        return new PermissionViolationException("User can't perform this action. Reason is: " + unauthorizedException.getMessage(), unauthorizedException);
    }

    public static PermissionViolationException unableToPerformActionOnCompositeObject(String username, Action action, String entityName) {
        final String msgTpl = "User %s can't %s %s (or it’s constituents)";
        return new PermissionViolationException(String.format(msgTpl, username, action.name().toLowerCase(), entityName));
    }
}
