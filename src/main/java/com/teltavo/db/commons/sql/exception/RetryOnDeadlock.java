package com.teltavo.db.commons.sql.exception;

/**
 * How many times a transaction that ends in a deadlock is retried before a last attempt; the
 * system property {@code teltavo.deadlock.retries} overrides the default.
 */
public final class RetryOnDeadlock {
    private static final int DEFAULT_RETRIES = 3;

    private RetryOnDeadlock() {
    }

    public static int getNumberOfRetries() {
        return Integer.getInteger("teltavo.deadlock.retries", DEFAULT_RETRIES);
    }
}
