package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class AdminPrefList {

	protected int position;
	private Connection connection;

	protected Vector items;

 	public AdminPrefList (Connection connection) {
  		this.connection = connection;
	}
	
	
  /**
   * Loads all rows matching the given where clause and moves the cursor to the first one.
   */
  public final int load (String where) throws SQLException {
  	try {
      Statement finder = null;
      ResultSet rs = null;

      String sql = "select PID, SAID, PNAME, PVALUE from ADMINPREF";
      if (where.trim().length() > 0) {
      	sql += " where " + where;
      }
      
      try {
        finder = connection.createStatement();
        rs = finder.executeQuery(sql);
        this.items = new Vector(100, 100);

        while (rs.next()) {
        	ExADMINPREF e = new ExADMINPREF (connection);
          e.populate(rs);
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
	 * Returns the number of items currently loaded.
	 * Returns -1 if no items have been loaded so far. 
	 */
  	public final int size() {
  		if (this.items == null) {
  			return -1;
  		} else {
  			return this.items.size();
  		}
  	}

  /**
   * Return the ExADMINPREF at the cursor.
   */
  public final ExADMINPREF current () {
  	if (items == null || position >= items.size()) {
      return null;
    }
    ExADMINPREF lReturn;

    lReturn = (ExADMINPREF) items.elementAt(position);

    return lReturn; }

/**
 * Move the cursor to the next row
 */
public final boolean next() {
	if (items == null) {
		return false;
	}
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
