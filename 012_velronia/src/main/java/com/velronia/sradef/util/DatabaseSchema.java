package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseSchema {

	public void createSchema() throws VelroniaException  {
		// Schema work happens only in dynamic-pages mode; otherwise no table, column or index is
		// touched.
		if ( StaticConfig.getInstance().isDynamicPages() == false){ return;	}
		StringBuffer sb;
		// The SITE table is used in dynamic mode
		{
			sb = new StringBuffer(136);
			sb.append("create table SITE(\r\n");
			sb.append("    SITENAME varchar(128),\r\n");
			sb.append("    DIRNAME varchar(128),\r\n");
			sb.append("    CREATEDON TIMESTAMP,\r\n");
			sb.append("    STATUS char(1),\r\n");
			sb.append("    primary key (SITENAME)\r\n");
			sb.append(")");
			createTableIfMissing("SITE", sb.toString());
			
			// Add the column if it is missing
			sb = new StringBuffer();
			sb.append("ALTER TABLE SITE ADD EXPDATE TIMESTAMP");  
			if ( addColumnIfMissing("SITE", "EXPDATE", sb.toString()) == true){
				LoggingFW.log(LoggingFW.INFO, this, "Added the \"EXPDATE\" field to SITE table");
			}	

			// Add the column if it is missing
			sb = new StringBuffer();
			sb.append("ALTER TABLE SITE ADD SITECATEGORY varchar(50) ");  
			if ( addColumnIfMissing("SITE", "SITECATEGORY", sb.toString()) == true){
				LoggingFW.log(LoggingFW.INFO, this, "Added the \"SITECATEGORY\" field to SITE table");
			}	
			
		}
		// These tables are needed for dynamic page management mode
		{
			{
				sb = new StringBuffer(222);
				sb.append("create table MAPPING(\r\n");
				sb.append("    ID int generated always as identity,\r\n");
				sb.append("    CONTENTFILE varchar(100),\r\n");
				sb.append("    SUBJECT varchar(255),\r\n");
				sb.append("    DESCRIPTION varchar(1000),\r\n");
				sb.append("    KEYWORD varchar(1000),\r\n");
				sb.append("    CATID int,\r\n");
				sb.append("    SHORTNAME VARCHAR(50),\r\n");
				sb.append("    primary key (ID)\r\n");
				sb.append(")");
				createTableIfMissing("MAPPING", sb.toString());
			}
			
			// sb still holds the MAPPING create text, so this second call only returns true if the
			// first one did not create the table; after the first call it normally finds the table
			// and logs nothing.
			if ( createTableIfMissing("MAPPING", sb.toString()) == true){
				LoggingFW.log(LoggingFW.INFO, this, "MAPPING table created successfully.");
			}
			
			
			sb = new StringBuffer();
			sb.append("ALTER TABLE MAPPING ADD SITENAME varchar(128)");  
			if ( addColumnIfMissing("MAPPING", "SITENAME", sb.toString()) == true){
				LoggingFW.log(LoggingFW.INFO, this, "Added the \"DOMAINNAME\" field to MAPPING table");
			}	
			
			// Add the column if it is missing
			sb = new StringBuffer();
			sb.append("ALTER TABLE MAPPING ADD CREATEDON TIMESTAMP");  
			if ( addColumnIfMissing("MAPPING", "CREATEDON", sb.toString()) == true){
				LoggingFW.log(LoggingFW.INFO, this, "Added the \"CREATEDON\" field to MAPPING table");
			}				
			
			// Add the column if it is missing
			sb = new StringBuffer();
			sb.append("ALTER TABLE MAPPING ADD LASTMODIFIED TIMESTAMP");  
			if ( addColumnIfMissing("MAPPING", "LASTMODIFIED", sb.toString()) == true){
				LoggingFW.log(LoggingFW.INFO, this, "Added the \"LASTMODIFIED\" field to MAPPING table");
			}				
	
			// Add the column if it is missing
			sb = new StringBuffer();
			sb.append("ALTER TABLE MAPPING ADD PARENTID integer");  
			if ( addColumnIfMissing("MAPPING", "PARENTID", sb.toString()) == true){
				LoggingFW.log(LoggingFW.INFO, this, "Added the \"PARENTID\" field to MAPPING table");
			}				
				
			// Add the column if it is missing
			sb = new StringBuffer();
			sb.append("ALTER TABLE MAPPING ADD ACCESSKEY varchar(64)");  
			if ( addColumnIfMissing("MAPPING", "ACCESSKEY", sb.toString()) == true){
				LoggingFW.log(LoggingFW.INFO, this, "Added the \"ACCESSKEY\" field to MAPPING table");
			}
			
			// Unique index on site name and short name
			sb = new StringBuffer();
			// The unique index spans SITENAME, which is only added by the ALTER above, so it must
			// run after that column exists.
			sb.append("create unique index SHORTNAME_IDX ON MAPPING(SITENAME, SHORTNAME)");  
			createIndexIfMissing("SHORTNAME_IDX", sb.toString());
			
			{
				sb = new StringBuffer(62);
				sb.append("create table CATEGORY(\r\n");
				sb.append("    CATID int generated always as identity,\r\n");
				sb.append("    PARENTID int,\r\n");
				sb.append("    DESCRIPTION varchar(200),\r\n");
				sb.append("    PARENTTREE varchar(100),\r\n");
				sb.append("    primary key (CATID)\r\n");
				sb.append(")");
				createTableIfMissing("CATEGORY", sb.toString());
			}
			
			// Add the column if it is missing
			sb.setLength(0);
			sb.append("ALTER TABLE CATEGORY ADD SITENAME varchar(128)");  
			if ( addColumnIfMissing("CATEGORY", "SITENAME", sb.toString()) == true){
				LoggingFW.log(LoggingFW.INFO, this, "Added the \"DOMAINNAME\" field to CATEGORY table");
			}	
			
			{
				sb = new StringBuffer(182);
				sb.append("create table DOMAINS(\r\n");
				sb.append("    DID int generated always as identity,\r\n");
				// DOMAINS and SITEADMIN reference SITE(SITENAME), so SITE must be created before
				// them, as it is above.
				sb.append("    SITENAME varchar(128) REFERENCES SITE(SITENAME),\r\n");
				sb.append("    HOSTNAME varchar(255),\r\n");
				sb.append("    CREATEDON TIMESTAMP,\r\n");
				sb.append("    primary key (DID)\r\n");
				sb.append(")");
				createTableIfMissing("DOMAINS", sb.toString());
			}
			
			{
				sb = new StringBuffer(263);
				sb.append("create table SITEADMIN(\r\n");
				sb.append("    SAID  int generated always as identity,\r\n");
				sb.append("    SITENAME varchar(128) REFERENCES SITE(SITENAME),\r\n");
				sb.append("    LOGIN varchar(128),\r\n");
				sb.append("    PASSWORD varchar(32),\r\n");
				sb.append("    ACCESSLEVEL int,\r\n");
				sb.append("    CREATEDON TIMESTAMP default CURRENT_TIMESTAMP,\r\n");
				sb.append("    primary key (SAID)\r\n");
				sb.append(")");
				createTableIfMissing("SITEADMIN", sb.toString());
			}
			
			{
				sb = new StringBuffer(174);
				sb.append("create table ADMINPREF(\r\n");
				sb.append("    PID int generated always as identity,\r\n");
				// ADMINPREF references SITEADMIN(SAID), so SITEADMIN must exist first.
				sb.append("    SAID INTEGER REFERENCES SITEADMIN(SAID),\r\n");
				sb.append("    PNAME varchar(32),\r\n");
				sb.append("    PVALUE varchar(255)\r\n");
				sb.append(")");
				createTableIfMissing("ADMINPREF", sb.toString());
			}
			
			{
				sb = new StringBuffer(197);
				sb.append("create table CUSTOMCONFIG(\r\n");
				sb.append("    CID int generated always as identity primary key,\r\n");  // Unique DB number for this entry
				sb.append("    APPNAME varchar(32),\r\n");                               // Application defined ID that does not change
				sb.append("    SITENAME varchar(128),\r\n");           // Can be null    // Site Name, if applicable, that uses this
				sb.append("    PNAME varchar(32),\r\n");                                 // Name of this parameter
				sb.append("    PVALUE varchar(8192)\r\n");                               // Value of this parameter
				sb.append(")");
				createTableIfMissing("CUSTOMCONFIG", sb.toString());
				// A unique index over (APPNAME, SITENAME, PNAME) allows one value per parameter
				// name per application and site.
				createIndexIfMissing("IDX_CUSTCONF","create unique index idx_custConf on CUSTOMCONFIG(APPNAME, SITENAME, PNAME)");
			}
			
			{
				// The view joins MAPPING and CATEGORY to get the category information.
				sb = new StringBuffer(599);
				sb.append("create view MAPCATEGORY\r\n");
				sb.append("as\r\n");
				sb.append("select  MAPPING.ID, MAPPING.SUBJECT, MAPPING.CATID, MAPPING.SHORTNAME, MAPPING.SITENAME,\r\n");
				sb.append("        CASE WHEN CATEGORY.PARENTID is null THEN -1\r\n");
				sb.append("            ELSE CATEGORY.PARENTID\r\n");
				sb.append("        END AS PARENTID,\r\n");
				sb.append("\r\n");
				sb.append("        CASE WHEN CATEGORY.DESCRIPTION is null THEN ''\r\n");
				sb.append("            ELSE CATEGORY.DESCRIPTION\r\n");
				sb.append("        END AS CATDESC,\r\n");
				sb.append("\r\n");
				sb.append("        CASE WHEN CATEGORY.PARENTID is null THEN 'root'\r\n");
				sb.append("            ELSE CATEGORY.PARENTTREE || '.' || CHAR(CATEGORY.CATID)\r\n");
				sb.append("        END AS CATTREE\r\n");
				sb.append("\r\n");
				// The view reads MAPPING.SITENAME, so it must be created after that column is
				// added; the left join keeps mappings whose CATID has no category, and the CASE
				// expressions turn their nulls into -1, '' and 'root'.
				sb.append("from SYSTEM.MAPPING LEFT JOIN SYSTEM.CATEGORY ON MAPPING.CATID = CATEGORY.CATID");
				createTableIfMissing("MAPCATEGORY", sb.toString());
				
				// Passing "drop view MAPCATEGORY" as the alter script means the view is dropped
				// only when selecting SITENAME from it fails; a true result then triggers
				// recreation from the same text still held in sb.
				if ( addColumnIfMissing("MAPCATEGORY", "SITENAME", "drop view MAPCATEGORY") == true){ 
					// The view lacked the column and was dropped, so recreate it.
					createTableIfMissing("MAPCATEGORY", sb.toString());
				}
			}
			
		}
		
	}
	
	/**
	 * Adds a column in the specified table and executed the script.  
	 * @param tableName            Name of the table  
	 * @param columnName			 Name of the column
	 * @param alterSQLScript       SQL script that will be run to add the new column, in case the column is missing. 
	 * @return                     true is the column had to be added. False tells that the column was present.
	 */
	private static boolean addColumnIfMissing (String tableName, String columnName, String alterSQLScript)  throws VelroniaException{
		boolean columnAdded = false;
		Connection con = null;
		try{
			con = ConnectionPool.getInstance().getConnection();
		}
		catch (SQLException sqle){ throw new VelroniaException("Could not connect to database", sqle);	}		

		try{
			// Check if the requested column exists
			Statement stmt=null;
			// The "where 1 = 0" predicate returns no rows, so the query only tests that the column
			// resolves; any SQLException, not just a missing column, is taken as absence and runs
			// the alter script.
			String SQL = "select "+columnName+" from "+tableName+" where 1 = 0";
			stmt = con.createStatement();
			try{
				ResultSet rs = stmt.executeQuery(SQL);
				rs.close();
			}
			catch (SQLException sqle){
				// Column does not exist
				stmt.executeUpdate(alterSQLScript);
				columnAdded = true;
			}
			stmt.close();
		}
		catch (SQLException sqle){
			throw new VelroniaException("Could not create new table. "+sqle.getMessage(), sqle);
		}
		finally{
			// The pooled connection is returned in every case, including when the alter script
			// itself fails.
			ConnectionPool.getInstance().releaseConnection(con);
			
		}
		return columnAdded;
	}
	
	/**
	 * The method uses the name of the specified index to check if it exists. 
	 * @param indexName
	 * @param SQL
	 * @return     True is the index was created. False if the index was already present in the system.
	 */
	protected final boolean createIndexIfMissing(String indexName, String SQL) throws VelroniaException{
		Connection con = null;
		try{
			con = ConnectionPool.getInstance().getConnection();
		}
		catch (SQLException sqle){ throw new VelroniaException("Could not connect to database", sqle);	}
		boolean indexAdded = false;
		
		try{
			// Check if the requested index exists
			Statement stmt=null;
			// The name is upper-cased because the catalog stores unquoted identifiers in upper
			// case, so "idx_custConf" is looked up as "IDX_CUSTCONF".
			String temp = "select count(*) from SYS.SYSCONGLOMERATES where ISINDEX = true and CONGLOMERATENAME = '"+indexName.toUpperCase()+"'";
			stmt = con.createStatement();
			try{
				ResultSet rs = stmt.executeQuery(temp);
				rs.next();
				int cnt = rs.getInt(1);
				rs.close();
				stmt.close();
				if ( cnt == 0){
					// Index does not exist
					stmt = con.createStatement();
					stmt.executeUpdate(SQL);
					stmt.close();
					indexAdded = true;
				}
			}
			catch (SQLException sqle){ LoggingFW.log(LoggingFW.ERROR, this, sqle.getMessage(), sqle);}

		}
		catch (SQLException sqle){
			throw new VelroniaException("Could not create new table. "+sqle.getMessage(), sqle);
		}
		finally{
			ConnectionPool.getInstance().releaseConnection(con);
			
		}
		return indexAdded;
	}	
	
	
	/**
	 * Returns true is the table exists. False otherwise
	 * @param tableName
	 * @return
	 */
	public static boolean tableExists (String tableName) throws VelroniaException{
		// Starts as true and is cleared only when the catalog lookup returns no row.
		boolean tableFound = true;
		Connection con = null;
		try{
			con = ConnectionPool.getInstance().getConnection();
		}
		catch (SQLException sqle){ throw new VelroniaException("Could not connect to database", sqle);	}
		
		try{
			// Check if the requested table exists
			PreparedStatement stmt=null;
			String temp = "select tablename from SYS.SYSTABLES where tablename = ? and TABLETYPE in ('T', 'V')";
			stmt = con.prepareStatement(temp);
			stmt.setString(1, tableName);
			ResultSet rs = stmt.executeQuery();
			if ( rs.next() == false){
				// Table does not exist
				tableFound = false;
			}
			rs.close();
			stmt.close();
		}
		catch (SQLException sqle){
			throw new VelroniaException("Could not create new table. "+sqle.getMessage(), sqle);
		}
		finally{
			ConnectionPool.getInstance().releaseConnection(con);
		}
		return tableFound;
	}		
	
	
	/**
	 * The method uses the name of the specified table to check if exists. 
	 * @param tableName
	 * @param SQL
	 * @return     True is the table was created. False if the table was already present in the system.
	 */
	protected static boolean createTableIfMissing(String tableName, String SQL) throws VelroniaException{
		Connection con = null;
		try{
			con = ConnectionPool.getInstance().getConnection();
		}
		catch (SQLException sqle){ throw new VelroniaException("Could not connect to database", sqle);	}
		boolean tableCreated = false;
		
		try{
			// Check if the requested table exists
			Statement stmt=null;
			// The table name is matched exactly against the catalog, so it must be passed in upper
			// case; views count as present too, which lets the MAPCATEGORY view go through this
			// method.
			String temp = "select tablename from SYS.SYSTABLES where tablename = '"+tableName+"' and TABLETYPE in ('T', 'V')";
			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(temp);
			if ( rs.next() == false){
				// Table does not exist
				rs.close();
				stmt.executeUpdate(SQL);
				tableCreated = true;
			}
			else{ rs.close();}
			stmt.close();
		}
		catch (SQLException sqle){
			throw new VelroniaException("Could not create new table. "+sqle.getMessage(), sqle);
		}
		finally{
			ConnectionPool.getInstance().releaseConnection(con);
			
		}
		return tableCreated;
	}	
	
}
