/*
 * Checked exception that signals a cached instance cannot be reconciled with its current entity.
 */
package com.teltavo.datacontroller.internal.cache.objectcache;

public class ImpossibleMergeException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImpossibleMergeException(final String errorMessage) {
        super(errorMessage);
    }

}
