package com.teltavo.utils.cache;

/**
 * Posted on the event bus to make every registered cache drop its content.
 */
public class ClearAllCachesEvent {

    @Override
    public String toString() {
        return "ClearAllCachesEvent";
    }
}
