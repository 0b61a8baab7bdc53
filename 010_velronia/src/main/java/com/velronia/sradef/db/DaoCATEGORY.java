/*
 * Maps one CATEGORY row to the fields it inherits and moves it to and from the database over the
 * given JDBC connection. load reads a row by key through populate, which also records the key in
 * org_CATID. update then rewrites that row, insert adds a new row and takes the generated CATID,
 * and delete removes the row with the current CATID. Without a connection the instance is
 * read-only, and load, insert, update and delete then return false. SQL strings are built on first
 * use and cached per instance, and SQL errors propagate even where undeclared.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DaoCATEGORY extends VOCATEGORY {
  protected Connection dbConn;

  protected boolean valid;
  protected boolean readOnly;
  protected String selectSQLString = null;
  protected String insertSQLString = null;
  protected String updateSQLString = null;
  protected String deleteSQLString = null;

  public DaoCATEGORY(Connection conn) {
    dbConn = conn;
    readOnly = false;
    dirty =false;
    valid = false;
  }

  public DaoCATEGORY() {
    dbConn = null;
    readOnly = true;
    dirty =false;
    valid = false;
  }

  /**
   * Deletes by the current CATID, not org_CATID, so a key changed since loading deletes the row
   * with the new key. Afterwards only valid is cleared, and the fields keep their values. Returns
   * true even if no row matched.
   */
  public boolean delete() {
    try {
      if(readOnly) return false;
      PreparedStatement ps = null;
      if (dbConn == null) return false;
      if (deleteSQLString == null) {
        StringBuffer sql = new StringBuffer(512);
        sql.append("DELETE from CATEGORY ");
        sql.append(" where  CATID = ?  ");
        deleteSQLString = sql.toString();
      }
      try {
        ps = dbConn.prepareStatement(deleteSQLString);
        if (CATID == null) {
          ps.setNull(1, Types.INTEGER);
        } else {
          ps.setInt(1, CATID.intValue());;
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
      valid = false;
      return true;
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * The parameter, not the CATID field, is bound. Returns true only when a row was found; with no
   * row the fields stay as they were, while valid is still set to true.
   */
  public final boolean load(Integer CATID) throws SQLException {
    if(readOnly) return false;
    PreparedStatement ps = null;
    ResultSet rs = null;
    boolean rstatus = false;
    if (dbConn == null) return false;
    if (selectSQLString == null) {
      StringBuffer sql = new StringBuffer(512);
      sql.append("Select CATID, PARENTID, DESCRIPTION, PARENTTREE, SITENAME");
      sql.append(" from CATEGORY");
      sql.append(" where ");
      sql.append(" CATID = ? ");
      selectSQLString = sql.toString();
    }
    try {
      ps = dbConn.prepareStatement(selectSQLString);
      if (CATID == null) {
        ps.setNull(1, Types.INTEGER);
      } else {
        ps.setInt(1, CATID.intValue());
      }
      rs = ps.executeQuery();
      if(rs.next()) {
        populate(rs);
        rstatus = true;
      }
    } catch (SQLException throwable) {
      // The state flags are cleared before the exception is rethrown, and the finally block still
      // closes the result set and statement.
      valid = false;
      dirty = false;
      throw throwable;
    } finally {
      try {
        if (rs != null) rs.close();
        if (ps != null) ps.close();
      } catch (SQLException e){;}
    }
    valid = true;
    dirty = false;
    return rstatus;
  }

  public final void populate(ResultSet rs) {
    try {
      CATID = new Integer(rs.getInt("CATID"));
      org_CATID = CATID;
      // A NULL PARENTID reads as 0, because getInt maps SQL NULL to 0.
      PARENTID = new Integer(rs.getInt("PARENTID"));
      DESCRIPTION = rs.getString("DESCRIPTION");
      PARENTTREE = rs.getString("PARENTTREE");
      SITENAME = rs.getString("SITENAME");
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public final boolean insert() throws SQLException {
    if(readOnly) return false;
    PreparedStatement ps = null;
    if (dbConn == null) return false;
    try {
      // The insert and the generated key read share one transaction; autocommit is restored on both
      // success and failure.
      dbConn.setAutoCommit(false);
      if (insertSQLString == null) {
        StringBuffer sql = new StringBuffer(512);
        sql.append("INSERT INTO CATEGORY ");
        sql.append(" (PARENTID, DESCRIPTION, PARENTTREE, SITENAME) ");
        sql.append(" values(?, ?, ?, ?) ");
        insertSQLString = sql.toString();
      }
      // Unlike DaoADMINPREF, which names PID, this asks the driver for whatever keys it generates,
      // and the first column of the key row becomes CATID.
      ps = dbConn.prepareStatement(insertSQLString, Statement.RETURN_GENERATED_KEYS);
      if (PARENTID == null) {
        ps.setNull(1, Types.INTEGER);
      } else {
        ps.setInt(1, PARENTID.intValue());;
      }
      if (DESCRIPTION == null) {
        ps.setNull(2, Types.VARCHAR);
      } else {
        ps.setString(2, DESCRIPTION);
      }
      if (PARENTTREE == null) {
        ps.setNull(3, Types.VARCHAR);
      } else {
        ps.setString(3, PARENTTREE);
      }
      if (SITENAME == null) {
        ps.setNull(4, Types.VARCHAR);
      } else {
        ps.setString(4, SITENAME);
      }
      ps.executeUpdate();
      // The key is the one generated for this insert.
      ResultSet rs = ps.getGeneratedKeys();
      if (rs.next()) {
        CATID = new Integer(rs.getInt(1));
      }
      rs.close();
      ps.close();
      valid = true;
      dirty = false;
      org_CATID = CATID;
      dbConn.commit();
      dbConn.setAutoCommit(true);
    } catch (SQLException exc) {
      // Rolls back and restores autocommit before rethrowing, and a CATID already taken from the
      // key row is not reset.
      dbConn.rollback();
      dbConn.setAutoCommit(true);
      throw exc;
    } finally {
      try {
        if (ps != null) ps.close();
      } catch (SQLException e){;}
    }
    return true;
  }

  /**
   * Declares no SQLException yet can still throw one through rethrow. Returns true once the
   * statement runs, even if no row matched.
   */
  public final boolean update() {
    try {
      if(readOnly) return false;
      PreparedStatement ps = null;
      if (dbConn == null) return false;
      if (updateSQLString == null) {
        StringBuffer sql = new StringBuffer(512);
        sql.append("UPDATE CATEGORY ");
        sql.append(" set PARENTID = ? , DESCRIPTION = ? , PARENTTREE = ? , SITENAME = ?  ");
        sql.append(" where  CATID = ?  ");
        updateSQLString = sql.toString();
      }
      try {
        ps = dbConn.prepareStatement(updateSQLString);
        if (PARENTID == null) {
          ps.setNull(1, Types.INTEGER);
        } else {
          ps.setInt(1, PARENTID.intValue());;
        }
        if (DESCRIPTION == null) {
          ps.setNull(2, Types.VARCHAR);
        } else {
          ps.setString(2, DESCRIPTION);
        }
        if (PARENTTREE == null) {
          ps.setNull(3, Types.VARCHAR);
        } else {
          ps.setString(3, PARENTTREE);
        }
        if (SITENAME == null) {
          ps.setNull(4, Types.VARCHAR);
        } else {
          ps.setString(4, SITENAME);
        }
        if (CATID == null) {
          ps.setNull(5, Types.INTEGER);
        } else {
          // Binds org_CATID so the row is found by the key it was loaded with; a CATID set by hand
          // and never loaded or inserted is used itself.
          ps.setInt(5, (org_CATID != null ? org_CATID : CATID).intValue());;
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
      // The current CATID becomes the key that the next update binds.
      org_CATID = CATID;
      valid = true;
      dirty = false;
      return true;
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Works as in DaoADMINPREF: the inferred type lets a checked exception escape without being
   * declared.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
    throw (T) t;
  }
}
