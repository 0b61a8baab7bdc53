package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Categories are arranged in a hierarchical manner. This bean produces &lt;OPTION&gt; tags for a combo box based on the category tree.   
 */
public final class CategoryOptions extends CategoryList {

	/**
	 * Initializing constructor. 
	 * @param conn Connection to the database.    
	 */
	public CategoryOptions(Connection conn) {
		super(conn);
	}
	

    /**
     * Gets <OPTION> tags for the category list.
     * @param selected ID of the record that should be selected in the list.
     * @param siteName name of the site whose categories are listed.
     * @return HTML string containing <OPTION> tags for the category list.
     */
	public final String buildOptions(final int selected, String siteName) {
		// Any database error discards the partial list and yields an empty string, so not even the
		// root option is returned.
		try {
			StringBuffer sb = new StringBuffer(); 
			sb.append("<option value='-1'>Root Category</option>");
			// The walk starts at parent -1, the same value the root option carries.
			sb = appendOptions(sb, -1, 0, selected, siteName);
			return sb.toString();
		} catch (SQLException sqle) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to get records from category table", sqle);
			return "";
		}
	}


    /**
     * Gets <OPTION> tags for the category list with no category selected.
     * @param siteName name of the site whose categories are listed.
     * @return HTML string containing <OPTION> tags for the category list.
     */
	public final String buildRootOptions(String siteName) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<option value='-1'>Root category</option>");
			// No category is preselected: -2 matches only a category whose id is -2, and the root
			// option is never marked.
			sb = appendOptions(sb, -1, 0, -2, siteName);
			return sb.toString();
		} catch (SQLException sqle) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to get records from category table", sqle);
			return "";
		}
	}


	/**
     * An internal implementation to append <OPTION> tags for the children of a category, recursively.
     * @param selectedCategoryId ID of the record that should be selected in the list.
     * @return the buffer containing <OPTION> tags for the category list.
     */
	private final StringBuffer appendOptions(final StringBuffer sb, final int parentId, int indentLevel, final int selectedCategoryId, final String siteName) throws SQLException {

		// In host-based mode rows are limited to the site, and a null or empty site name selects
		// rows whose SITENAME is null. Otherwise the site name is ignored.
		String buf;
		boolean bindSiteName = false;
		if ( StaticConfig.getInstance().isHostBased()) {
			if ( siteName != null  && siteName.length() != 0 ) {
		 		buf = "select catid, description from category where parentid = " + parentId + " and SITENAME = ? ";
		 		bindSiteName = true;
			} else {
		 		buf = "select catid, description from category where parentid = " + parentId + " and SITENAME is null "; 
			}
		} else {
			buf = "select catid, description from category where parentid = " + parentId; 
		}
		PreparedStatement stmt = this.connection.prepareStatement(buf);
		if ( bindSiteName ) {
			stmt.setString(1, siteName);
		}
		ResultSet rs = stmt.executeQuery();
		// Each level adds three dots, e.g. level 2 gives "......"; top-level categories get none.
		String indentString = CategoryOptions.indent(indentLevel);
		while(rs.next()) {
			int id = Integer.parseInt(rs.getString(1));
			String selected = "";
			if ( id == selectedCategoryId){
				selected = " selected";				
			}
			// Children are appended right after their parent, depth first, and each level opens
			// its own statement while the parent's result set is still open.
			sb.append("<option value=" + id + selected + ">" + indentString + rs.getString(2));
			
			// Recursive call to list all sub-categories
			appendOptions(sb, Integer.parseInt(rs.getString(1)), indentLevel + 1, selectedCategoryId, siteName);
    	} // while		
		
		rs.close();
		stmt.close();

		return sb;

	}


	/**
	 * Generates an HTML fragment to show space character sequence (for representing category levels). 
	 * @param level
	 * @return
	 */
	private final static String indent(final int level) {
		StringBuffer sb = new StringBuffer();
		for ( int i = 1; i <= level; i++) {
			sb.append("...");
		}
		return sb.toString();
	}
	
}
