/*
 * Loads MAPPING rows, twelve columns each, into ExMAPPING objects held in a Vector and walks them
 * with a forward-only cursor. load resets the cursor to 0, current reads the row under it, and
 * next moves it on by one but never past the last row.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class MappingList {

	private Vector items;
	private int position;
	protected Connection connection;

	public MappingList (Connection connection) {
		this.connection = connection;
	}

  /**
   * Loads all rows matching the given where clause and moves the cursor to the first one.
   */
  public final int load (String where) {
  	// load declares no checked exceptions, yet rethrow passes an SQLException from the query or
  	// from a row's loadFromResultSet out unchanged, so callers still receive it.
  	try {
      Statement finder = null;
      ResultSet rs = null;

      String sql = "select ID, CONTENTFILE, SUBJECT, DESCRIPTION, KEYWORD, CATID, SHORTNAME, SITENAME," + " CREATEDON, LASTMODIFIED, PARENTID, ACCESSKEY from MAPPING";
      if (where.trim().length() > 0) {
      	sql += " where " + where;
      }

      try {
        finder = connection.createStatement();
        rs = finder.executeQuery(sql);
        this.items = new Vector(100, 100);

        while (rs.next()) {
        	ExMAPPING e = new ExMAPPING (connection);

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
      // Reached only when every row loaded; if one row fails, items keeps the rows read so far and
      // the cursor keeps its old value.
      this.position = 0;
      return items.size();
    }
    catch (Throwable t) { throw rethrow(t); }}

  /**
   * Return the ExMAPPING at the cursor.
   */
  public final ExMAPPING current () {
  	// Returns null before any load and for an empty result, since position 0 is then not below the
  	// size.
  	if (this.items == null || this.position >= this.items.size()) {
  		return null;
  	}
  	ExMAPPING lReturn;

  	lReturn = (ExMAPPING) this.items.elementAt(this.position);

  	return lReturn; }

  /**
   * Move the cursor to the next row
   */
  public final boolean next() {
  	if (this.items == null) {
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
