/*
 * Maps one ADMINPREF row to the fields it inherits and writes them back over the JDBC connection
 * it is given. An instance built with a connection can insert and update. The no-argument
 * constructor makes it read-only, and both methods then return false without touching the
 * database. populate copies a result row into the fields and keeps the key in org_PID, which
 * update uses to find the row. Each SQL string is built on first use and cached in the instance,
 * and SQL failures surface as SQLException, even from populate, which declares none.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DaoADMINPREF extends VOADMINPREF {
  protected Connection dbConn;

  protected boolean valid;
  protected boolean readOnly;
  protected String selectSQLString = null;
  protected String insertSQLString = null;
  protected String updateSQLString = null;
  protected String deleteSQLString = null;

  public DaoADMINPREF(Connection conn) {
    dbConn = conn;
    readOnly = false;
    dirty =false;
    valid = false;
  }

  public DaoADMINPREF() {
    dbConn = null;
    readOnly = true;
    dirty =false;
    valid = false;
  }

  public final void populate(ResultSet rs) {
    try {
      // getInt returns 0 for SQL NULL, so a null column becomes 0 here rather than a null Integer.
      PID = new Integer(rs.getInt("PID"));
      // Records the key as loaded, so a later update still targets this row if PID is changed.
      org_PID = PID;
      SAID = new Integer(rs.getInt("SAID"));
      PNAME = rs.getString("PNAME");
      PVALUE = rs.getString("PVALUE");
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public final boolean insert() throws SQLException {
    if(readOnly) return false;
    PreparedStatement ps = null;
    if (dbConn == null) return false;
    try {
      // Autocommit is turned off so the insert and the key read share one transaction; commit
      // or rollback then turns it back on.
      dbConn.setAutoCommit(false);
      if (insertSQLString == null) {
        StringBuffer sql = new StringBuffer(512);
        sql.append("INSERT INTO ADMINPREF ");
        sql.append(" (SAID, PNAME, PVALUE) ");
        sql.append(" values(?, ?, ?) ");
        insertSQLString = sql.toString();
      }
      // Asks the driver to return the generated PID column. PID itself is not inserted, so any
      // value set beforehand is replaced when a key row comes back.
      ps = dbConn.prepareStatement(insertSQLString, new String[] {"PID"});
      if (SAID == null) {
        ps.setNull(1, Types.INTEGER);
      } else {
        ps.setInt(1, SAID.intValue());;
      }
      if (PNAME == null) {
        ps.setNull(2, Types.VARCHAR);
      } else {
        ps.setString(2, PNAME);
      }
      if (PVALUE == null) {
        ps.setNull(3, Types.VARCHAR);
      } else {
        ps.setString(3, PVALUE);
      }
      ps.executeUpdate();
      // The new key is the one generated for this statement's own inserted row.
      ResultSet rs = ps.getGeneratedKeys();
      if (rs.next()) {
        PID = new Integer(rs.getInt(1));
      }
      rs.close();
      ps.close();
      valid = true;
      dirty = false;
      org_PID = PID;
      dbConn.commit();
      dbConn.setAutoCommit(true);
    } catch (SQLException exc) {
      // Rolls back and restores autocommit before rethrowing, and fields already set, such as PID,
      // are not restored.
      dbConn.rollback();
      dbConn.setAutoCommit(true);
      throw exc;
    } finally {
      try {
        // Closing a second time after the close above has no effect on a closed JDBC statement.
        if (ps != null) ps.close();
      } catch (SQLException e){;}
    }
    return true;
  }

  /**
   * Returns true once the statement runs, whether or not a row matched the key.
   */
  public final boolean update() throws SQLException {
    try {
      if(readOnly) return false;
      PreparedStatement ps = null;
      if (dbConn == null) return false;
      if (updateSQLString == null) {
        StringBuffer sql = new StringBuffer(512);
        sql.append("UPDATE ADMINPREF ");
        sql.append(" set SAID = ? , PNAME = ? , PVALUE = ?  ");
        sql.append(" where  PID = ?  ");
        updateSQLString = sql.toString();
      }
      try {
        ps = dbConn.prepareStatement(updateSQLString);
        if (SAID == null) {
          ps.setNull(1, Types.INTEGER);
        } else {
          ps.setInt(1, SAID.intValue());;
        }
        if (PNAME == null) {
          ps.setNull(2, Types.VARCHAR);
        } else {
          ps.setString(2, PNAME);
        }
        if (PVALUE == null) {
          ps.setNull(3, Types.VARCHAR);
        } else {
          ps.setString(3, PVALUE);
        }
        if (PID == null) {
          ps.setNull(4, Types.INTEGER);
        } else {
          // The WHERE clause uses org_PID, the key as loaded, so a changed PID is not written; it
          // is the null check on PID that decides whether to bind NULL. A PID set by hand and
          // never loaded or inserted is used itself.
          ps.setInt(4, (org_PID != null ? org_PID : PID).intValue());;
        }
        ps.executeUpdate();
        ps.close();
      } catch (SQLException exc) {
        throw exc;
      } finally {
        try {
          if (ps != null) ps.close();
        } catch (SQLException e){;}
      }
      // After success the current PID becomes the key that the next update binds.
      org_PID = PID;
      valid = true;
      dirty = false;
      return true;
    } catch (Throwable throwable) {
      // Rethrows checked SQLExceptions unchanged.
      throw rethrow(throwable);
    }
  }

  /**
   * T is inferred as RuntimeException at each call site, so checked exceptions pass through
   * without being declared. The method never returns, and its return type only lets callers write
   * throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
    throw (T) t;
  }
}
