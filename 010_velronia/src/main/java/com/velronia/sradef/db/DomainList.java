/*
 * Runs one query on the DOMAINS table, optionally narrowed by a caller-supplied condition, and
 * keeps each row in memory as an ExDOMAINS. After load, current returns the row under a cursor
 * that starts at index 0, and next advances that cursor one row at a time.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class DomainList {

	private int position;
	private Connection connection;

	private Vector items;

	public DomainList (Connection connection) {
		this.connection = connection;
	}
	

  /**
   * Loads all rows matching the given where clause and moves the cursor to the first one.
   */
  public final int load (String where) throws SQLException {
  	try {
      Statement finder = null;
      ResultSet rs = null;

      String sql = "select DID, SITENAME, HOSTNAME, CREATEDON from DOMAINS";
      // The condition is appended verbatim after " where "; a blank string loads every row, and a
      // null one throws NullPointerException from trim.
      if (where.trim().length() > 0) {
      	sql += " where " + where;
      }

      try {
        finder = connection.createStatement();
        rs = finder.executeQuery(sql);
        // Replaced only after the query succeeds, so a failed query leaves the earlier rows and
        // cursor untouched.
        this.items = new Vector(100, 100);

        while (rs.next()) {
        	ExDOMAINS e = new ExDOMAINS (connection);

          // Populate
          e.loadFromResultSet (rs); 
          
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
   * Return the current ExDOMAINS.
   */
  public final ExDOMAINS current () {
  	if (items == null || position >= items.size()) {
      return null;
    }
    ExDOMAINS lReturn;

    lReturn = (ExDOMAINS) items.elementAt(position);

    return lReturn; }

  /**
   * Move the cursor to the next row
   */
  public final boolean next() {
  	if (items == null) {
  		return false;
  	}
  	// Stops at the last row instead of stepping past it: with three rows the cursor goes 0, 1, 2
  	// and the next call returns false; an empty list returns false at once.
  	if (position < items.size()-1) {
  		position ++;
  		return true;
  	} else {
  		return false;
  	}
  }

  /**
   * Throws the given exception unchanged, even if it is checked.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T {
    throw (T) thrown;
  }

}
