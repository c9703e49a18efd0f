/*
 * Runs each intercepted method call inside ITransactionManager.doInTransaction by wrapping the
 * MethodInvocation in a TransactionalClause. Throwables that execute cannot declare are carried
 * out in WrappedThrowable and unwrapped in invoke, so the caller sees what the method threw. The
 * transaction manager arrives by setter injection and must be set before the first interception.
 */
package com.teltavo.datacontroller.internal.transaction;

import com.teltavo.db.commons.transaction.ITransactionManager;
import com.teltavo.db.commons.transaction.TransactionStatus;
import com.teltavo.db.commons.transaction.TransactionalClause;
import com.google.inject.Inject;

import java.sql.SQLException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class TransactionInterceptor implements MethodInterceptor {
    private static final Logger LOG = Logger.getLogger(TransactionInterceptor.class);

    ITransactionManager transactionManager;

    @Inject
    public void setTransactionManager(ITransactionManager tm) {
        this.transactionManager = tm;
    }

    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        // The guard skips reading the method name when trace logging is off.
        if (LOG.isTraceEnabled()) {
            String methodName = invocation.getMethod().getName();
            LOG.trace("Intercepted method: " + methodName);
        }

        try {
            return transactionManager.doInTransaction(new MethodInvocationClause(invocation));
        } catch (WrappedThrowable e) {
            // Only WrappedThrowable is unwrapped. Other exceptions leave in whatever form the
            // transaction manager gives them; this package's TransactionManager turns checked
            // exceptions into DataException.
            throw e.getCause();
        }
    }

    private static final class WrappedThrowable extends RuntimeException {
        WrappedThrowable(Throwable cause) {
            super(cause);
        }
    }

    /**
     * With this package's TransactionManager, execute may run again for the same invocation after
     * a deadlock retry. A WrappedThrowable is a RuntimeException, not a DataException, so it is
     * never retried.
     */
    private static final class MethodInvocationClause implements TransactionalClause {
        final MethodInvocation invocation;

        public MethodInvocationClause(final MethodInvocation invocation) {
            this.invocation = invocation;
        }

        @Override
        public Object execute(TransactionStatus transactionStatus) throws SQLException {
            try {
                // SQLException and runtime exceptions pass through unchanged so the manager can
                // convert them and detect deadlocks. Any other Throwable, including Errors, is
                // wrapped because execute declares only SQLException, and invoke unwraps it so
                // that the caller gets what the method threw.
                return invocation.proceed();
            } catch (SQLException | RuntimeException e) {
                throw e;
            } catch (Throwable t) {
                throw new WrappedThrowable(t);
            }
        }
    }
}
