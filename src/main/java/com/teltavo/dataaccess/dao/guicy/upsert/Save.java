package com.teltavo.dataaccess.dao.guicy.upsert;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a save whose failure on a unique constraint (a concurrent insert of the same rows) is
 * handled as the action says.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Save {

    enum Action {
        /** The exception reaches the caller. */
        FAIL,
        /** The save is undone and run once more. */
        RETRY
    }

    Action onUniqueException() default Action.FAIL;
}
