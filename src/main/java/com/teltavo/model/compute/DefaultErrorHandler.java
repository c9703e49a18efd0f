package com.teltavo.model.compute;

import org.apache.log4j.Logger;

/**
 * Strict by default: every error is thrown as IllegalStateException. The lenient handler logs a
 * warning instead and lets the computation go on.
 */
public class DefaultErrorHandler implements ErrorHandler {
    private static final Logger LOG = Logger.getLogger(DefaultErrorHandler.class);

    private static final DefaultErrorHandler LENIENT = new DefaultErrorHandler(true);

    private final boolean lenient;

    public DefaultErrorHandler() {
        this(false);
    }

    private DefaultErrorHandler(boolean lenient) {
        this.lenient = lenient;
    }

    public static ErrorHandler getLenientErrorHandler() {
        return LENIENT;
    }

    @Override
    public void handleError(String message) {
        if (!lenient) {
            throw new IllegalStateException(message);
        }
        LOG.warn(message);
    }
}
