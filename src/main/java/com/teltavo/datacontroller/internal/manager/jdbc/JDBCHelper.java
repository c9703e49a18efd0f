package com.teltavo.datacontroller.internal.manager.jdbc;

import com.teltavo.db.commons.mybatis.SqlMapClient;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.postgresql.copy.CopyManager;

/**
 * Static helpers that run JDBC work inside a savepoint of the session's transaction.
 */
public final class JDBCHelper {

   private JDBCHelper() {

   }

   /*
    * We do JDBC within operation using save points so that we can resume even if the JDBC operation fails.
    */
   private interface DoInSessionClosure<T> {
      /**
       * IOException is allowed so COPY streams can be run through runJDBC.
       */
      T execute() throws SQLException, IOException;
   }

   /**
    * Sets a savepoint, runs the closure, and releases it on success. On SQLException or
    * IOException it rolls back to the savepoint, so the surrounding transaction can continue.
    * Every call uses the same savepoint name. Unchecked exceptions from the closure skip the
    * rollback.
    */
   public static <T> T runJDBC(SqlMapClient client, DoInSessionClosure<T> closure) throws SQLException {
      String name = "executingJDBCStatement";
      try {
         client.setSavepoint(name);
         T retVal = closure.execute();
         client.releaseSavepoint(name);

         return retVal;
      } catch (SQLException e) {
         client.rollbackSavepoint(name);
         throw e;
      } catch (IOException e) {
         client.rollbackSavepoint(name);

         // Wrapping the IOException lets callers handle a single exception type.
         throw new SQLException(e);
      }
   }

   //We do JDBC within operation using save points so that we can resume even if the JDBC operation fails.
   public static void executePreparedStatement(SqlMapClient sqlMapClient, final PreparedStatement ps)
       throws SQLException {
      runJDBC(sqlMapClient, new DoInSessionClosure<Boolean>() {
         @Override
         public Boolean execute() throws SQLException {
            // Per JDBC, true means the first result is a ResultSet.
            return ps.execute();
         }
      });
   }

   //We do JDBC within operation using save points so that we can resume even if the JDBC operation fails.
   public static Integer executePreparedStatementUpdate(SqlMapClient sqlMapClient, final PreparedStatement ps)
       throws SQLException {
      return runJDBC(sqlMapClient, new DoInSessionClosure<Integer>() {
         @Override
         public Integer execute() throws SQLException {
            return ps.executeUpdate();
         }
      });
   }

   //We do JDBC within operation using save points so that we can resume even if the JDBC operation fails.
   public static int executeStatementUpdate(SqlMapClient sqlMapClient, final Statement stmt, final String sql)
       throws SQLException {
      return runJDBC(sqlMapClient, new DoInSessionClosure<Integer>() {
         @Override
         public Integer execute() throws SQLException {
            return stmt.executeUpdate(sql);
         }
      }).intValue();
   }

 //We do JDBC within operation using save points so that we can resume even if the JDBC operation fails.
   public static long copy(SqlMapClient sqlMapClient, final CopyManager copyMgr, final String sql, final InputStream in)
       throws SQLException {
      return runJDBC(sqlMapClient, new DoInSessionClosure<Integer>() {
         @Override
         public Integer execute() throws SQLException, IOException {
            return (int)copyMgr.copyIn(sql, in);
         }
      }).intValue();
   }


}
