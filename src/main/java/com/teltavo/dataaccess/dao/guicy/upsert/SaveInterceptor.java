/*
 * Wraps methods marked with Save. Calls whose action is not RETRY pass straight through. RETRY
 * calls run between a savepoint and its release on the injected SqlMapClient. On failure the work
 * is rolled back to the savepoint, and if that succeeds and a UniqueException is in the cause
 * chain, the method is called a second time with no savepoint, so a second failure reaches the
 * caller.
 */
package com.teltavo.dataaccess.dao.guicy.upsert;

import com.teltavo.db.commons.mybatis.SqlMapClient;
import com.teltavo.db.commons.sql.exception.UniqueException;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Provider;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

/**
 * Runs a {@link Save} method again, once, when it fails on a unique constraint and its action is
 * RETRY. Inside a transaction the failed statement aborts the whole transaction, so the call runs
 * after a savepoint and the retry starts from it.
 */
public class SaveInterceptor implements MethodInterceptor {
    private static final Logger LOG = Logger.getLogger(SaveInterceptor.class);
    /**
     * Static and shared, so each call gets a distinct savepoint name, even when saves nest or run
     * in several threads.
     */
    private static final AtomicLong SAVEPOINTS = new AtomicLong();

    @Inject
    private Provider<SqlMapClient> clientProvider;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Save save = invocation.getMethod().getAnnotation(Save.class);
        if (save == null || save.onUniqueException() != Save.Action.RETRY) {
            return invocation.proceed();
        }
        SqlMapClient client = clientProvider.get();
        String savepoint = "teltavo_save_" + SAVEPOINTS.incrementAndGet();
        client.setSavepoint(savepoint);
        try {
            Object result = invocation.proceed();
            client.releaseSavepoint(savepoint);
            return result;
        } catch (Throwable t) {
            // The rollback runs for every failure. If it fails, its exception is attached as
            // suppressed and the original failure is rethrown, since the retry would then not
            // start from the savepoint.
            if (!rollback(client, savepoint, t) || !isUniqueException(t)) {
                throw t;
            }
            LOG.info("Unique constraint violated in " + invocation.getMethod().getName() + ", retrying once: " + t.getMessage());
        }
        // The retry has no savepoint of its own, so any failure here propagates unchanged.
        return invocation.proceed();
    }

    private static boolean rollback(SqlMapClient client, String savepoint, Throwable failure) {
        try {
            client.rollbackSavepoint(savepoint);
            return true;
        } catch (SQLException e) {
            failure.addSuppressed(e);
            return false;
        }
    }

    private static boolean isUniqueException(Throwable t) {
        // Walks the whole cause chain, because the UniqueException may arrive wrapped in another
        // exception.
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof UniqueException) {
                return true;
            }
        }
        return false;
    }
}
