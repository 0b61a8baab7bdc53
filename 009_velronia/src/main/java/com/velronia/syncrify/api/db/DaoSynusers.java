/*
 * Maps one row of the user table, named by the userTableName setting, onto the fields inherited
 * from VOSynusers, and reads or writes that row over a JDBC connection. loadByEmail or
 * fillFromResultSet fills the fields and records the loaded key in org_LOGINEMAIL. update and
 * delete then find the row by that key, and insert sets the key. Each statement's SQL text is
 * built on first use and cached per instance, and its column list depends on alteredFieldExists.
 * Passwords pass through UserEntry's decrypt on read and its encrypt on write, and SQL errors
 * escape unchecked through @SneakyThrows.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.SneakyThrows;

public class DaoSynusers extends VOSynusers {

	/**
	 * The caller supplies this connection and nothing here closes it. When it is null, every load
	 * and write returns false without touching the database.
	 */
	protected Connection dbConn;
	/**
	 * Set true after a load, insert or update that does not throw, and set false after delete or a
	 * failed load. Nothing in this class reads it.
	 */
	protected boolean valid;
	/**
	 * True only for the no-argument constructor. While it is true, delete, insert, update and
	 * loadByEmail return false at once.
	 */
	protected boolean readOnly;
	/**
	 * Each SQL string here is built once and then reused, so its column list follows
	 * alteredFieldExists as it stood when the string was first built.
	 */
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;
	/**
	 * Stands for all five extended columns, ISACTIVE, SELFILTER, BANDWIDTH, DISKUSED and
	 * REPORTRECIPIENT. ExSynusers overwrites it as it adds columns.
	 */
	protected boolean alteredFieldExists = false;

	/**
	 * An instance made here has no connection and is read-only, so it only carries field values.
	 */
	public DaoSynusers(){
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}
	
	public DaoSynusers(Connection dbConn){
		this.dbConn = dbConn;
		readOnly = false;
        dirty = false;
        valid = false;
        // Only REPORTRECIPIENT is probed, and it is the last column ExSynusers adds, so finding it
        // switches on all the extended columns in the SQL.
        alteredFieldExists = columnExists( "REPORTRECIPIENT" );
	}

	/**
	 * Deletes the row keyed by org_LOGINEMAIL, or by the current LOGINEMAIL when nothing was
	 * loaded or inserted. It returns true whenever the statement runs, even if no row matched, and
	 * it clears valid.
	 */
	@SneakyThrows
	public final boolean delete() {
		if(readOnly)
			return false;
		boolean ok = false;
		PreparedStatement stmt = null;
		if(dbConn == null)
			return false;
		if(deleteSQLString == null)
		{
			StringBuffer stBuff = new StringBuffer(512);
			stBuff.append("DELETE from ").append(getTableName());
			stBuff.append(" where  LOGINEMAIL = ?  ");
			deleteSQLString = stBuff.toString();
		}
		try
		{
			stmt = dbConn.prepareStatement(deleteSQLString);
			if(org_LOGINEMAIL != null)
				stmt.setString(1, org_LOGINEMAIL);
			else if(LOGINEMAIL == null)
				stmt.setNull(1, 12);
			else
				stmt.setString(1, LOGINEMAIL);
			stmt.executeUpdate();
			stmt.close();
			ok = true;
			valid = false;
		}
		catch(SQLException sQLException)
		{
			throw sQLException;
		}
		finally
		{
			try
			{
				if(stmt != null)
					stmt.close();
			}
			catch(SQLException e) { }
		}
		return ok;
	}

	/**
	 * @return true if the extended columns exist
	 */
	public final boolean getAlteredFieldExists() {
		return alteredFieldExists;
	}
	
	/**
	 * Returns true only when a row matched. A query that runs but finds nothing still marks the
	 * object valid and clean, so callers must check the return value rather than valid.
	 */
	public final boolean loadByEmail(String LOGINEMAIL) throws SQLException
	{
		if(readOnly)
			return false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ok = false;
		if(dbConn == null)
			return false;
		if(selectSQLString == null)
		{
			StringBuffer stBuff = new StringBuffer(512);
			stBuff.append("Select LOGINEMAIL, PASSWORD, FULLNAME, REPPATH, ALLOWEDIP, DISKQUOTA, NUMVER, DRDAYS, CREATEDON");
			// Extended columns are selected only when they exist, which keeps the select in step
			// with the reads in fillFromResultSet.
			if( alteredFieldExists ){
				stBuff.append(", ISACTIVE, SELFILTER, BANDWIDTH, DISKUSED, REPORTRECIPIENT");
			}
			stBuff.append(" from ").append(getTableName());
			stBuff.append(" where  LOGINEMAIL = ? ");
			selectSQLString = stBuff.toString();
		}
		try
		{
			stmt = dbConn.prepareStatement(selectSQLString);
			if(LOGINEMAIL == null)
				stmt.setNull(1, 12);
			else
				stmt.setString(1, LOGINEMAIL);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				fillFromResultSet(rs);
				ok = true;
			}
		}
		catch(SQLException sQLException)
		{
			// On failure the object is marked invalid and clean before the exception is rethrown.
			valid = false;
			dirty = false;
			throw sQLException;
		}
		finally
		{
			try
			{
				if(rs != null)
					rs.close();
				if(stmt != null)
					stmt.close();
			}
			catch(SQLException e) { }
		}
		valid = true;
		dirty = false;
		return ok;
	}

	/**
	 * Asks the database metadata for this column in the configured table. A missing connection
	 * gives false, and an SQLException is logged and also gives false.
	 */
	protected final boolean columnExists( final String columnName){
		if( dbConn == null){
			return false;
		}
		try {
			final DatabaseMetaData dbmd = dbConn.getMetaData();
			final ResultSet rs = dbmd.getColumns(null, null, getTableName(), columnName );
			if( rs.next() ){
				rs.close();
				return true;
			}
			rs.close();
		} catch (SQLException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}
		return false;
	}
	
	
	/**
	 * Reads columns by name, so any result set with these labels works. getInt and getLong return
	 * 0 for SQL NULL, so NUMVER, DRDAYS, BANDWIDTH and DISKUSED are never null after a fill.
	 * Without extended columns, ISACTIVE, SELFILTER and BANDWIDTH get the values that insert
	 * substitutes for null, while DISKUSED and REPORTRECIPIENT keep whatever they held before.
	 */
	@SneakyThrows
	public final void fillFromResultSet(ResultSet rs)
	{
		LOGINEMAIL = rs.getString("LOGINEMAIL");
		// Recording the loaded key lets a later update change LOGINEMAIL and still find the row by
		// its old value.
		org_LOGINEMAIL = LOGINEMAIL;
		PASSWORD = rs.getString("PASSWORD");
		
		FULLNAME = rs.getString("FULLNAME");
		REPPATH = rs.getString("REPPATH");
		ALLOWEDIP = rs.getString("ALLOWEDIP");
		DISKQUOTA = rs.getString("DISKQUOTA");
		NUMVER = new Integer(rs.getInt("NUMVER"));
		DRDAYS = new Integer(rs.getInt("DRDAYS"));
		CREATEDON = rs.getTimestamp("CREATEDON");
		if( PASSWORD != null) {
			PASSWORD = UserEntry.getInstance().decrypt( PASSWORD );
		}
		if( alteredFieldExists) {
			ISACTIVE = rs.getString( "ISACTIVE");
			SELFILTER = rs.getString( "SELFILTER");
			BANDWIDTH = new Integer( rs.getInt( "BANDWIDTH"));
			DISKUSED = new Long( rs.getLong( "DISKUSED"));
			REPORTRECIPIENT = rs.getString( "REPORTRECIPIENT");
		} else{
			ISACTIVE = "Y";
			SELFILTER = "";
			BANDWIDTH = new Integer( 0 );
		}
	}

	/**
	 * Read from AppConfig on every call, with synusers as the default. The name is pasted into the
	 * SQL text rather than bound as a parameter.
	 */
	public static String getTableName()
	{
		return AppConfig.getInstance().getStringValue("userTableName", "synusers");
	}

	/**
	 * Binds every field in column order. A null base field becomes SQL NULL, while a null extended
	 * field becomes a fixed default: ISACTIVE Y, SELFILTER empty, BANDWIDTH 0, DISKUSED 0 and
	 * REPORTRECIPIENT NULL. On success it stores the key in org_LOGINEMAIL, so a following update
	 * or delete targets the new row.
	 */
	@SneakyThrows
	public final boolean insert(){
		if( readOnly){
			return false;
		}
		boolean ok = false;
		PreparedStatement stmt = null;
		if(dbConn == null){
			return false;
		}
		try
		{
			if(insertSQLString == null){
				StringBuffer stBuff = new StringBuffer(512);
				stBuff.append("INSERT INTO ").append(getTableName()).append(" ");
				
				if ( alteredFieldExists ){
					stBuff.append(" (LOGINEMAIL, PASSWORD, FULLNAME, REPPATH, ALLOWEDIP, DISKQUOTA, NUMVER, DRDAYS, CREATEDON, ISACTIVE, SELFILTER, BANDWIDTH, DISKUSED, REPORTRECIPIENT) ");
					stBuff.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
				} else {
					stBuff.append(" (LOGINEMAIL, PASSWORD, FULLNAME, REPPATH, ALLOWEDIP, DISKQUOTA, NUMVER, DRDAYS, CREATEDON) ");
					stBuff.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?) ");
				}
				insertSQLString = stBuff.toString();
			}
			stmt = dbConn.prepareStatement(insertSQLString);
			if(LOGINEMAIL == null)
				stmt.setNull(1, 12);
			else
				stmt.setString(1, LOGINEMAIL);
			if(PASSWORD == null)
				stmt.setNull(2, 12);
			else{
				stmt.setString(2, UserEntry.getInstance().encrypt( PASSWORD ));
			}
			if(FULLNAME == null)
				stmt.setNull(3, 12);
			else
				stmt.setString(3, FULLNAME);
			if(REPPATH == null)
				stmt.setNull(4, 12);
			else
				stmt.setString(4, REPPATH);
			if(ALLOWEDIP == null)
				stmt.setNull(5, 12);
			else
				stmt.setString(5, ALLOWEDIP);
			if(DISKQUOTA == null)
				stmt.setNull(6, 12);
			else
				stmt.setString(6, DISKQUOTA);
			if(NUMVER == null)
				stmt.setNull(7, 4);
			else
				stmt.setInt(7, NUMVER.intValue());
			if(DRDAYS == null)
				stmt.setNull(8, 4);
			else
				stmt.setInt(8, DRDAYS.intValue());
			if(CREATEDON == null)
				stmt.setNull(9, 93);
			else
				stmt.setTimestamp(9, CREATEDON);
			if( alteredFieldExists ){
				if( ISACTIVE == null) {
					stmt.setString( 10, "Y" );
				} else {
					stmt.setString( 10, ISACTIVE );
				}
				if( SELFILTER == null){
					stmt.setString( 11, "" );
				} else {
					stmt.setString( 11, SELFILTER );
				}
				if( BANDWIDTH == null){
					stmt.setInt( 12, 0 );
				} else {
					stmt.setInt( 12, BANDWIDTH.intValue() );
				}
				if( DISKUSED == null){
					stmt.setLong( 13, 0 );
				} else {
					stmt.setLong( 13, DISKUSED.longValue() );
				}
				if( REPORTRECIPIENT == null){
					stmt.setNull( 14, 12 );
				} else {
					stmt.setString( 14, REPORTRECIPIENT);
				}
			}
			stmt.executeUpdate();
			stmt.close();
			ok = true;
			valid = true;
			dirty = false;
			org_LOGINEMAIL = LOGINEMAIL;
		}
		catch(SQLException sQLException){
			throw sQLException;
		}
		finally{
			try{
				if(stmt != null)
					stmt.close();
			}
			catch(SQLException e) { }
		}
		return ok;
	}

	/**
	 * Rewrites every column of the row found by org_LOGINEMAIL. The key is the last placeholder:
	 * 15 with extended columns and 10 without. Example: after loading a@x and setting LOGINEMAIL
	 * to b@x, it runs set LOGINEMAIL = b@x where LOGINEMAIL = a@x, then moves org_LOGINEMAIL to
	 * b@x. It returns true even if no row matched.
	 */
	@SneakyThrows
	public final boolean update()
	{
		if(readOnly)
			return false;
		boolean ok = false;
		PreparedStatement stmt = null;
		if(dbConn == null)
			return false;
		if(updateSQLString == null)
		{
			StringBuffer stBuff = new StringBuffer(512);
			stBuff.append("UPDATE ").append(getTableName()).append(" ");
			if( alteredFieldExists){
				stBuff.append(" set LOGINEMAIL = ? ");
				stBuff.append(", PASSWORD = ? ");
				stBuff.append(", FULLNAME = ? ");
				stBuff.append(", REPPATH = ? ");
				stBuff.append(", ALLOWEDIP = ? ");
				stBuff.append(", DISKQUOTA = ? ");
				stBuff.append(", NUMVER = ? ");
				stBuff.append(", DRDAYS = ? ");
				stBuff.append(", CREATEDON = ? ");
				stBuff.append(", ISACTIVE = ?");
				stBuff.append(", SELFILTER= ?");
				stBuff.append(", BANDWIDTH = ?");
				stBuff.append(", DISKUSED = ?");
				stBuff.append(", REPORTRECIPIENT = ? ");
			} else {
				stBuff.append(" set LOGINEMAIL = ? ");
				stBuff.append(", PASSWORD = ? ");
				stBuff.append(", FULLNAME = ? ");
				stBuff.append(", REPPATH = ? ");
				stBuff.append(", ALLOWEDIP = ? ");
				stBuff.append(", DISKQUOTA = ? ");
				stBuff.append(", NUMVER = ? ");
				stBuff.append(", DRDAYS = ? ");
				stBuff.append(", CREATEDON = ? ");
				stBuff.append(" ");
			}
			stBuff.append(" where  LOGINEMAIL = ?  ");
			updateSQLString = stBuff.toString();
		}
		try
		{
			stmt = dbConn.prepareStatement(updateSQLString);
			if(LOGINEMAIL == null)
				stmt.setNull(1, 12);
			else
				stmt.setString(1, LOGINEMAIL);
			if(PASSWORD == null)
				stmt.setNull(2, 12);
			else{
				stmt.setString(2, UserEntry.getInstance().encrypt( PASSWORD ));
			}
			if(FULLNAME == null)
				stmt.setNull(3, 12);
			else
				stmt.setString(3, FULLNAME);
			if(REPPATH == null)
				stmt.setNull(4, 12);
			else
				stmt.setString(4, REPPATH);
			if(ALLOWEDIP == null)
				stmt.setNull(5, 12);
			else
				stmt.setString(5, ALLOWEDIP);
			if(DISKQUOTA == null)
				stmt.setNull(6, 12);
			else
				stmt.setString(6, DISKQUOTA);
			if(NUMVER == null)
				stmt.setNull(7, 4);
			else
				stmt.setInt(7, NUMVER.intValue());
			if(DRDAYS == null)
				stmt.setNull(8, 4);
			else
				stmt.setInt(8, DRDAYS.intValue());
			if(CREATEDON == null)
				stmt.setNull(9, 93);
			else
				stmt.setTimestamp(9, CREATEDON);
			if( alteredFieldExists ){
				if( ISACTIVE == null) {
					stmt.setString( 10, "Y" );
				} else {
					stmt.setString( 10, ISACTIVE );
				}
				if( SELFILTER == null){
					stmt.setString( 11, "" );
				} else {
					stmt.setString( 11, SELFILTER );
				}
				if( BANDWIDTH == null){
					stmt.setInt( 12, 0 );
				} else {
					stmt.setInt( 12, BANDWIDTH.intValue() );
				}
				if( DISKUSED == null){
					stmt.setLong( 13, 0 );
				} else {
					stmt.setLong( 13, DISKUSED.longValue() );
				}
				if( REPORTRECIPIENT == null){
					stmt.setNull( 14, 12 );
				} else {
					stmt.setString( 14, REPORTRECIPIENT);
				}
				
				if( LOGINEMAIL == null){
					stmt.setNull( 15, 12 );
				} else {
					stmt.setString( 15, org_LOGINEMAIL);
				}
			} else {
				if(LOGINEMAIL == null)
					stmt.setNull(10, 12);
				else
					stmt.setString(10, org_LOGINEMAIL);
			}
			stmt.executeUpdate();
			stmt.close();
			ok = true;
		}
		catch(SQLException sQLException)
		{
			throw sQLException;
		}
		finally
		{
			try
			{
				if(stmt != null)
					stmt.close();
			}
			catch(SQLException e) { }
		}
		// Reached only after the statement succeeds, because a failure throws out of the method
		// first.
		org_LOGINEMAIL = LOGINEMAIL;
		valid = true;
		dirty = false;
		return ok;
	}
}
