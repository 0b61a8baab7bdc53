/*
 * Brings the user table up to the extended layout by issuing ALTER TABLE for ISACTIVE, SELFILTER,
 * BANDWIDTH, DISKUSED and REPORTRECIPIENT, in that order, over the inherited connection. Each add
 * step first checks the database metadata and skips a column that already exists. It then logs,
 * runs the ALTER and rechecks the metadata to reset the inherited alteredFieldExists flag. The
 * cached SQL strings of the parent are not rebuilt by these steps.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ExSynusers extends DaoSynusers 
{
	
	public ExSynusers()
	{
	}

	public ExSynusers(Connection dbConn)
	{
		super(dbConn);
	}

	/**
	 * Returns false at once when the constructor already found REPORTRECIPIENT. Otherwise it calls
	 * every add step, combining the results with separate ifs so no step is skipped after an
	 * earlier one succeeds. It returns true if any ALTER ran, and the flag is left as set by the
	 * last step that issued one.
	 */
	public final boolean ensureColumns() 
	{
		if( alteredFieldExists ){

			return false;
		}
		boolean alteredFlag = addIsActiveColumn();
		if( addSelFilterColumn()){
			alteredFlag = true;
		}
		if( addBandwidthColumn() ){
			alteredFlag = true;
		}
		if( addDiskUsedColumn() ){
			alteredFlag = true;
		}
		if( addReportRecipientColumn()){
			alteredFlag = true;
		}
		return alteredFlag;
	}
	/**
	 * Returns true once the ALTER executes, even if the recheck cannot see the column. It returns
	 * false when the column already exists or when the ALTER throws, which is logged without the
	 * exception detail.
	 */
	private boolean addDiskUsedColumn() {
		if( columnExists( "DISKUSED")){
			return false;
		}
		LoggingFW.log( 20000, this, "Creating DISKUSED field in the database"  );
		// The column default is -1, while insert writes 0 when DISKUSED is null.
		final String diskUsedSQL = "alter table " + getTableName() + " add DISKUSED bigint default -1";
		try{
			Statement stmt = dbConn.createStatement();
			stmt.executeUpdate( diskUsedSQL );
			stmt.close();
			// The flag is overwritten with this column's presence alone, so whichever add step
			// runs last decides its final value.
			alteredFieldExists = columnExists( "DISKUSED");
			if( alteredFieldExists ){
				LoggingFW.log( 20000, this, "Successfully altered the definition of " + getTableName() + " table to add DISKUSED field." );
			} else {
				LoggingFW.log( 40000, this, "Field was aparently added but meta data returned false." );
			}
			return true;
		}catch( SQLException e){
			LoggingFW.log( 40000, this, "Unable to ALTER table to add DISKUSED field." );
		}
		return false;
	}

	/** Adds ISACTIVE column to the table
	 * @return true if successful and false otherwise
	 */
	private boolean addIsActiveColumn() {
		if( columnExists( "ISACTIVE")){
			return false;
		}
		LoggingFW.log( 20000, this, "Creating ISACTIVE field in the database"  );
		// The default 'Y' matches the value that insert and fillFromResultSet substitute for a
		// missing ISACTIVE.
		final String altQuery = "alter table " + getTableName() + " add ISACTIVE char(1) default 'Y'";
		try{
			Statement stmt = dbConn.createStatement();
			stmt.executeUpdate( altQuery );
			stmt.close();
			// Re-query the table to see if it really worked
			
			alteredFieldExists = columnExists( "ISACTIVE");
			if( alteredFieldExists ){
				LoggingFW.log( 20000, this, "Successfully altered the definition of " + getTableName() + " table to add ISACTIVE field." );
			} else {
				LoggingFW.log( 40000, this, "Field was aparently added but meta data returned false." );
			}
			return true;
		}catch( SQLException e){
			LoggingFW.log( 40000, this, "Unable to ALTER table to add ISACTIVE field." );
		}
		return false;
	}

	/**
	 * This runs last and adds the column the parent constructor probes. After it succeeds, a new
	 * instance treats all extended columns as present.
	 */
	private boolean addReportRecipientColumn() {
		if( columnExists( "REPORTRECIPIENT")){
			return false;
		}
		LoggingFW.log( 20000, this, "Creating REPORTRECIPIENT field in the database"  );
		final String diskUsedSQL = "alter table " + getTableName() + " add REPORTRECIPIENT VARCHAR(255)";
		try{
			Statement stmt = dbConn.createStatement();
			stmt.executeUpdate( diskUsedSQL );
			stmt.close();
			alteredFieldExists = columnExists( "REPORTRECIPIENT");
			if( alteredFieldExists ){
				LoggingFW.log( 20000, this, "Successfully altered the definition of " + getTableName() + " table to add REPORTRECIPIENT field." );
			} else {
				LoggingFW.log( 40000, this, "Field was aparently added but meta data returned false." );
			}
			return true;
		}catch( SQLException e){
			LoggingFW.log( 40000, this, "Unable to ALTER table to add REPORTRECIPIENT field." );
		}
		return false;
	}
	
	private boolean addSelFilterColumn() {
		if( columnExists( "SELFILTER")){
			return false;
		}
		LoggingFW.log( 20000, this, "Creating SELFILTER field in the database"  );
		final String altQuery = "alter table " + getTableName() + " add SELFILTER VARCHAR(255)";
		try{
			Statement stmt = dbConn.createStatement();
			stmt.executeUpdate( altQuery );
			stmt.close();
			// Re-query the table to see if it really worked
			
			alteredFieldExists = columnExists( "SELFILTER");
			if( alteredFieldExists ){
				LoggingFW.log( 20000, this, "Successfully altered the definition of " + getTableName() + " table to add SELFILTER field." );
			} else {
				LoggingFW.log( 40000, this, "Field was aparently added but meta data returned false." );
			}
			return true;
		}catch( SQLException e){
			LoggingFW.log( 40000, this, "Unable to ALTER table to add SELFILTER field." );
		}
		return false;
	}	
	
	/** Adds Bandwidth column
	 * @return true if the column was created
	 */
	private boolean addBandwidthColumn() {
		if( columnExists( "BANDWIDTH")){
			return false;
		}
		LoggingFW.log( 20000, this, "Creating BANDWIDTH field in the database"  );
		// The default 0 matches what insert binds for a null BANDWIDTH.
		final String altQuery = "alter table " + getTableName() + " add BANDWIDTH integer default 0";
		try{
			Statement stmt = dbConn.createStatement();
			stmt.executeUpdate( altQuery );
			stmt.close();
			// Re-query the table to see if it really worked
			
			alteredFieldExists = columnExists( "BANDWIDTH");
			if( alteredFieldExists ){
				LoggingFW.log( 20000, this, "Successfully altered the definition of " + getTableName() + " table to add BANDWIDTH field." );
			} else {
				LoggingFW.log( 40000, this, "Field was aparently added but meta data returned false." );
			}
			return true;
		}catch( SQLException e){
			LoggingFW.log( 40000, this, "Unable to ALTER table to add BANDWIDTH field." );
		}
		return false;
	}	

}
