/*
 * Reads SITEADMIN rows that match an optional condition into ExSITEADMIN objects, each built on
 * this list's connection. Unlike the other lists it has no next method, and current always returns
 * the first loaded row, so load resets position but this class never reads it.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class SiteAdminList {

	protected int position;
	protected Connection connection;

	protected Vector items;

	public SiteAdminList (Connection connection) {
		this.connection = connection;
	}

  /**
   * Loads all rows matching the given where clause.
   */
  public final int load (String where) throws SQLException {
  	try {
      Statement finder = null;
      ResultSet rs = null;

      String sql = "select SAID, SITENAME, LOGIN, PASSWORD, ACCESSLEVEL, CREATEDON from SITEADMIN";
      if (where.trim().length() > 0) {
      	sql += " where " + where;
      }

      try {
        finder = connection.createStatement();
        rs = finder.executeQuery(sql);
        this.items = new Vector(100, 100);

        while (rs.next()) {
        	ExSITEADMIN e = new ExSITEADMIN (this.connection);

          // Populate
          e.populate (rs);

          this.items.addElement(e);
        }
      }
      catch (SQLException ex) {
        throw ex;
      }
      finally {
        try {
          if (finder != null) {
            finder.close();
          }
          if (rs != null) {
            rs.close();
          }
        }
        catch (SQLException e) { }
      }
      position = 0;
      return this.items.size();
    }
    catch (Throwable t) { throw rethrow(t); }  }

  /**
   * Return the first loaded ExSITEADMIN.
   */
  public final ExSITEADMIN current () {
  	// Null when load has not run or matched nothing; with several matches the later rows are
  	// reachable only through items, which subclasses can use because it is protected.
  	if (items == null || items.isEmpty()) {
      return null;
    }
    ExSITEADMIN lReturn;

    lReturn = (ExSITEADMIN) items.elementAt(0);

    return lReturn; }

  /**
   * Throws the given exception unchanged, even if it is checked.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T {
    // The cast to T is erased, so the exception is thrown as it is, checked or not; the
    // RuntimeException return type only lets callers write throw rethrow(t).
    throw (T) thrown;
  }

}
