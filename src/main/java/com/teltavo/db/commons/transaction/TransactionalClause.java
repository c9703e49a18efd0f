package com.teltavo.db.commons.transaction;

import java.sql.SQLException;

/**
 * The work run by {@link ITransactionManager#doInTransaction(TransactionalClause)}.
 */
public interface TransactionalClause {

    Object execute(TransactionStatus transactionStatus) throws SQLException;
}
