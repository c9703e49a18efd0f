package com.teltavo.utils;

public final class Pause {

    private Pause() {
    }

    /**
     * Sleeps for the given number of milliseconds; an interrupt ends the pause early and is kept
     * on the thread.
     */
    public static void pause(int milliseconds) {
        if (milliseconds <= 0) {
            return;
        }
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
