package com.teltavo.db.commons.transaction;

/**
 * Runs work inside a database transaction of the current thread.
 */
public interface ITransactionManager {

    /**
     * Runs the clause in the thread's transaction, opening and committing one when none is under
     * way, and returns what the clause returns.
     */
    Object doInTransaction(TransactionalClause clause);
}
