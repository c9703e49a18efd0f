package com.teltavo.db.commons.transaction;

/**
 * Whether a thread has a transaction under way. Each thread keeps its own instance.
 */
public class TransactionStatus {
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive() {
        active = true;
    }

    public void setNotActive() {
        active = false;
    }
}
