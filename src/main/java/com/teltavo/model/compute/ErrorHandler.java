package com.teltavo.model.compute;

/**
 * Decides what a computation does when it meets a problem it can step over, such as a missing
 * price or exchange rate: give up by throwing, or note it and go on.
 */
public interface ErrorHandler {

    /**
     * Returns normally when the computation may go on without the missing piece.
     */
    void handleError(String message);
}
