/*
 * Runs TransactionalClause objects inside SqlMapClient transactions, tracking per thread, through
 * a ThreadLocal TransactionStatus, whether one is active. With none active it starts a
 * transaction, runs the clause, commits and always ends it, retrying deadlocked attempts after
 * growing pauses. With one active, the clause simply joins it, leaving begin, commit and retry to
 * the outer call. Exceptions from clauses pass through the SqlMapClient's SQL exception converter,
 * failed top-level attempts clear caches through CacheHandler, and checked exceptions reach
 * callers as DataException. setSqlMapClient creates the ThreadLocal, so it must run before any
 * doInTransaction.
 */
package com.teltavo.datacontroller.internal.transaction;

import com.teltavo.db.commons.mybatis.SqlMapClient;
import com.teltavo.db.commons.sql.exception.DeadlockException;
import com.teltavo.db.commons.sql.exception.RetryOnDeadlock;
import com.teltavo.db.commons.transaction.ITransactionManager;
import com.teltavo.db.commons.transaction.TransactionStatus;
import com.teltavo.db.commons.transaction.TransactionalClause;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.utils.Pause;
import com.teltavo.utils.cache.CacheHandler;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public final class TransactionManager implements ITransactionManager {
    private static final Logger LOG = Logger.getLogger(TransactionManager.class);
    private static final int DEADLOCK_RETRY_DELAY_MS = 1000;
    private SqlMapClient sqlMapClient;

    @Inject
    private CacheHandler cacheHandler;

    private ThreadLocal<TransactionStatus> transactionStatus;

    @Inject
    public void setSqlMapClient(SqlMapClient sqlMapClient) {
        this.sqlMapClient = sqlMapClient;
        // Each thread gets its own TransactionStatus on its first get; calling this setter again
        // replaces the ThreadLocal and so forgets every thread's status.
        transactionStatus = new ThreadLocal<TransactionStatus>() {

            @Override
            public TransactionStatus initialValue() {
                return new TransactionStatus();
            }
        };
    }

    @Override
    public Object doInTransaction(TransactionalClause clause) {
        return doInTransaction(clause, true);
    }

    public Object doInTransaction(TransactionalClause clause, boolean retryOnDeadlock) {
        TransactionStatus transactionStatus = this.transactionStatus.get();
        try {
            if (!transactionStatus.isActive()) {
                return doInNewTransaction(clause, retryOnDeadlock, transactionStatus);
            } else {
                LOG.trace("Transaction present for method (performing no implicit transaction operations)");
                // Nested calls on the same thread run the clause directly, so their exceptions
                // propagate to the outermost call, which alone commits, ends or retries.
                return runClause(clause, transactionStatus);
            }
        } catch (RuntimeException re) {
            // Runtime exceptions reach the caller unchanged
            throw re;
        } catch (Exception e) {
            // Checked exceptions, such as a converted SQLException, are logged and wrapped in
            // DataException.
            LOG.error("Unable to complete method", e);
            throw new DataException(e);
        }
    }

    private Object doInNewTransaction(TransactionalClause clause, boolean retryOnDeadlock, TransactionStatus transactionStatus) throws Exception {
        LOG.trace("Transaction started for method (implicit transaction begun, no explicit transaction present)");

        int retries = RetryOnDeadlock.getNumberOfRetries();
        int attemptNumber = 1;
        // Example with three retries: attempts 1 to 3 run in the loop, each deadlock pausing
        // before the next, then attempt 4 runs below with nothing caught. With retryOnDeadlock
        // false, or zero retries, the loop is skipped and only one attempt runs.
        while (retryOnDeadlock && attemptNumber <= retries) {
            try {
                return runClauseInTransaction(clause, attemptNumber, transactionStatus);
            } catch (DeadlockException e) {
                handleDeadlock(attemptNumber, retries);
            } catch (DataException e) {
                if (e.isDeadlockException()) {
                    handleDeadlock(attemptNumber, retries);
                } else {
                    // A DataException not marked as a deadlock, like any exception type not caught
                    // here, leaves the loop at once without a retry.
                    throw e;
                }
            }
            attemptNumber++;
        }
        return runClauseInTransaction(clause, attemptNumber, transactionStatus);//give it a last chance
    }

    private void handleDeadlock(final int attemptNumber, final int retries) {
        LOG.info("TransactionMgr detected deadlock on thread " + Thread.currentThread().getName() + "...Attempt number " + attemptNumber + " of "
                + retries + ".");

        // Random delay between deadlock retries to avoid successive deadlocking
        int randomDelay = (int) ((double) DEADLOCK_RETRY_DELAY_MS * Math.random());

        // Also pause exponentially with the attempt number
        int exponentialDelay = DEADLOCK_RETRY_DELAY_MS * (int) Math.pow(2, attemptNumber);

        // For attempt 1 the pause is 2000 ms plus 0 to 999 ms; for attempt 3 it is 8000 ms plus
        // the same random part.
        int delay = exponentialDelay + randomDelay;

        Pause.pause(delay);
    }

    /**
     * Runs one complete attempt. endTransaction runs in finally, so it follows every attempt,
     * including one where startTransaction or commit threw.
     */
    private Object runClauseInTransaction(TransactionalClause clause, int attemptNumber, TransactionStatus transactionStatus)
            throws SQLException {
        try {
            startTransaction(transactionStatus);
            Object o = runClause(clause, transactionStatus);
            commitTransaction(transactionStatus);
            return o;
        } catch (SQLException se) {
            // A failed attempt clears all caches before rethrowing; logDeadlockException is used
            // for every SQLException here, deadlock or not.
            cacheHandler.clearCaches();
            logDeadlockException(attemptNumber, se);
            throw se;
        } catch (RuntimeException re) {
            cacheHandler.clearCaches();
            logException(re);
            throw re;
        } finally {
            endTransaction(transactionStatus);
        }
    }

    private Object runClause(TransactionalClause clause, TransactionStatus transactionStatus) throws SQLException {
        Object result = null;
        try {
            try {
                // The inner catches convert exceptions and the outer ones log them, so an
                // exception thrown by the converter also passes through the outer catches below.
                result = clause.execute(transactionStatus);
            } catch (SQLException e) {
                throw sqlMapClient.getSqlExceptionConverter().convert(e);
            } catch (DataException de) {
                // Attempt to extract and convert the actual SQLException, if any:
                SQLException se = extractSQLException(de);
                // A DataException is searched along its cause chain; when it wraps an
                // SQLException, the converted form of that exception is thrown instead of the
                // DataException.
                if (se != null) {
                    throw sqlMapClient.getSqlExceptionConverter().convert(se);
                } else {
                    throw de;
                }
            }
            return result;
        } catch (DeadlockException dle) {
            LOG.debug(dle);
            throw dle;
        } catch (BatchUpdateException e) {
            logBatchUpdateException(e);
            throw e;
        } catch (SQLException se) {
            LOG.error(se);
            throw se;
        } catch (DataException de) {
            LOG.error(de);
            throw de;
        }
    }

    private SQLException extractSQLException(DataException de) {
        // Returns the SQLException nearest to de in the cause chain, or null if there is none.
        for (Throwable cause = de.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException){
                return (SQLException)cause;
            }
        }
        return null;
    }

    private void endTransaction(final TransactionStatus transactionStatus) throws SQLException {
        // Start, commit and end on the SqlMapClient are serialized on this shared instance across
        // threads; the clause itself runs outside the lock.
        synchronized (this) {
            try {
                sqlMapClient.endTransaction();
            } finally {
                // The status is cleared even if ending fails, so the thread's next call starts a
                // new transaction instead of joining this one.
                transactionStatus.setNotActive();
            }
        }
        LOG.trace("Transaction ended");
    }

    private void commitTransaction(final TransactionStatus transactionStatus) throws SQLException {
        synchronized (this) {
            sqlMapClient.commitTransaction();
        }
        LOG.trace("Transaction committed");
    }

    private void startTransaction(final TransactionStatus transactionStatus) throws SQLException {
        synchronized (this) {
            sqlMapClient.startTransaction();
            // The status is marked active only after startTransaction succeeds; if it throws, the
            // finally in runClauseInTransaction still calls endTransaction.
            transactionStatus.setActive();
            LOG.trace("Transaction started");
        }
    }

    void logBatchUpdateException(final BatchUpdateException sqlex) {
        // Log every exception chained to the batch update failure
        SQLException nextException = sqlex.getNextException();
        // Walks the chain from getNextException; the batch exception itself is not logged here.
        while (nextException != null) {
            LOG.error("SQL getNextException" + nextException);
            nextException = nextException.getNextException();
        }
    }

    void logException(Exception e) {
        LOG.error("An exception occurred inside the transaction. It should be handled by the caller.", e);
    }

    void logDeadlockException(final int attemptNumber, Exception e) {
        int retries = RetryOnDeadlock.getNumberOfRetries();
        String errorMsg = "An exception occurred inside the transaction. It should be handled by the caller.";
        // With three retries, attempts 1 and 2 log at debug, while attempt 3 and the last-chance
        // attempt 4 log at error.
        if (attemptNumber >= retries) {
            LOG.error(errorMsg, e);
        } else {
            LOG.debug(errorMsg, e);
        }
    }
}
