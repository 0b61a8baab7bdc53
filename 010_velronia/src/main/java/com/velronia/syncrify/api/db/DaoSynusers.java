/*
 * Maps one row of the user table to this object's fields and writes it back through JDBC.
 * loadByLoginEmail fills the fields via populateFields, and insert, update and delete push them
 * out with prepared statements. All four need a connection; the no-argument constructor leaves the
 * object read-only with no connection, so each of them returns false at once. The optional-column
 * flag set by the constructor fixes the column list of each SQL string, which is built on first
 * use and then cached for the instance. org_LOGINEMAIL holds the key the row was read or written
 * under, so update and delete still find the row after LOGINEMAIL changes. Passwords pass through
 * GenericUtils.encrypt when written and GenericUtils.decrypt when read.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DaoSynusers extends VOSynusers {

    /**
     * Null when built by the no-argument constructor; every DAO method checks it before running
     * any SQL.
     */
    protected Connection dbConn;
    /**
     * Each SQL string is built on first use from alteredFieldExists and the configured table name
     * at that moment, then reused by this instance even if either changes later.
     */
    protected String updateSQLString = null;
    protected String insertSQLString = null;
    protected String selectSQLString = null;
    protected String deleteSQLString = null;
    /**
     * True only after the no-argument constructor; insert, update, delete and loadByLoginEmail
     * then return false without touching the database.
     */
    protected boolean readOnly;
    /**
     * Set by a successful load, insert or update, and cleared by delete or by a failed load.
     */
    protected boolean valid;
    /**
     * Decides whether the five optional columns appear in the SQL and in populateFields;
     * ExSynusers can change it after the SQL strings are cached.
     */
    protected boolean alteredFieldExists = false;

    /**
     * Has no connection, so hasColumn is never consulted and alteredFieldExists stays false.
     */
    public DaoSynusers() {
        super();
        this.dbConn = null;
        readOnly = true;
        dirty = false;
        valid = false;
    }

    /**
     * Runs a metadata lookup during construction; a lookup failure is logged inside hasColumn and
     * treated as the optional columns being absent.
     */
    public DaoSynusers(Connection dbConn) {
        super();
        this.dbConn = dbConn;
        readOnly = false;
        dirty = false;
        valid = false;

        // One column is used as a marker for all five optional columns: ISACTIVE, SELFILTER,
        // BANDWIDTH, DISKUSED and REPORTRECIPIENT. REPORTRECIPIENT is added last, so if it exists,
        // the code assumes the others do as well.
        alteredFieldExists = hasColumn("REPORTRECIPIENT");
    }

    /**
     * Deletes the row matching org_LOGINEMAIL, the key it was loaded or inserted with, or the
     * current LOGINEMAIL when there is none. On success the object is marked invalid.
     */
    public final boolean delete() {
        boolean status = false;
        PreparedStatement ps = null;
        // If the object is read-only then it can not be deleted
        if (readOnly) {
            return status;
        }

        if (dbConn == null) {
            return false;
        }

        // The statement filters only on the key column, so the optional-column flag does not
        // affect it.
        if (deleteSQLString == null) {
            StringBuffer sql = new StringBuffer(512);
            sql.append("DELETE from ").append(this.getTableName()); //$NON-NLS-1$
            sql.append(" where  LOGINEMAIL = ?  "); //$NON-NLS-1$
            deleteSQLString = sql.toString();
        }

        try {

            ps = dbConn.prepareStatement(this.deleteSQLString);
            if (org_LOGINEMAIL != null) {
                ps.setString(1, org_LOGINEMAIL);
            } else if (LOGINEMAIL == null) {
                ps.setNull(1, java.sql.Types.VARCHAR);
            } else {
                ps.setString(1, LOGINEMAIL);
            }

            // The affected row count is ignored, so true comes back even when no row matched the
            // key.
            ps.executeUpdate();
            // The statement is closed again in finally; JDBC allows close on an already closed
            // statement.
            ps.close();

            valid = false;
            status = true;
        } catch (SQLException sqlex) {
            // delete declares no checked exceptions, yet the SQLException itself still reaches the
            // caller through sneakyThrow.
            throw sneakyThrow(sqlex);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                //ignore
            }
        }
        return status;
    }

    public final boolean getAlteredFieldExists() {
        return alteredFieldExists;
    }

    /**
     * Looks up the row whose LOGINEMAIL equals the argument; the parameter shadows the field, so
     * the argument is what gets bound. Returns true only when a row was found and copied in. With
     * no row the fields keep their old values, yet valid still becomes true and dirty false. A
     * SQLException clears valid and dirty and is rethrown as declared.
     */
    public final boolean loadByLoginEmail( String LOGINEMAIL) throws SQLException {
        boolean loadedFromDB = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // If the object is read-only then it can not be loaded
        if (readOnly) {
            return loadedFromDB;
        }

        if (dbConn == null) {
            return loadedFromDB;
        }

        // With alteredFieldExists true the list has 14 columns, otherwise 9; populateFields reads
        // the same set by name.
        if (selectSQLString == null) {
            StringBuffer sql = new StringBuffer(512);
            sql.append("Select LOGINEMAIL, PASSWORD, FULLNAME, REPPATH, ALLOWEDIP, DISKQUOTA, NUMVER, DRDAYS, CREATEDON"); //$NON-NLS-1$
            if( alteredFieldExists) {
                sql.append(", ISACTIVE, SELFILTER, BANDWIDTH, DISKUSED, REPORTRECIPIENT"); //$NON-NLS-1$
            }
            sql.append(" from ").append(this.getTableName()); //$NON-NLS-1$
            sql.append(" where  LOGINEMAIL = ? "); //$NON-NLS-1$

            selectSQLString = sql.toString();
        }

        
        try {

            ps = dbConn.prepareStatement(this.selectSQLString);
            if (LOGINEMAIL == null) {
                ps.setNull(1, java.sql.Types.VARCHAR);
            } else {
                ps.setString(1, LOGINEMAIL);
            }

            rs = ps.executeQuery();

            // Only the first row is copied; any further rows with the same key are ignored.
            if (rs.next()) {
                populateFields(rs);
                loadedFromDB = true;
            }
        } catch (SQLException e) {
            valid = false;
            dirty = false;
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
            }

        }
        // Reached only when no exception was thrown, whether or not a row matched.
        valid = true;
        dirty = false;
        return loadedFromDB;
    }

    /**
     * Asks DatabaseMetaData.getColumns for the configured table and the given column, with no
     * catalog or schema filter; any returned row counts as the column existing. Both names are
     * JDBC search patterns, so '_' and '%' in them act as wildcards. No connection gives false,
     * and a SQLException is logged and also reported as false.
     */
    protected final boolean hasColumn(String colName) {
        if (dbConn == null) {
            return false;
        }
        
        ResultSet rs = null;
        try {
            // get metadata
            DatabaseMetaData meta = dbConn.getMetaData();
            rs = meta.getColumns(null, null,
                    getTableName(), colName);

            if (rs.next()) {
                rs.close();
                return true;
            } else {
                rs.close();
                return false;
            }

        } catch (SQLException e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
            return false;
        }


    }

    /**
     * Copies the current row of rs into the fields by column name, so rs must already be
     * positioned on a row and carry every column the alteredFieldExists flag expects.
     * org_LOGINEMAIL is reset to the loaded key. A SQLException comes out unchecked through
     * sneakyThrow.
     */
    public final void populateFields(ResultSet rs) {
        try {
            LOGINEMAIL = rs.getString("LOGINEMAIL"); //$NON-NLS-1$
            org_LOGINEMAIL = LOGINEMAIL;
            PASSWORD = rs.getString("PASSWORD"); //$NON-NLS-1$
            FULLNAME = rs.getString("FULLNAME"); //$NON-NLS-1$
            REPPATH = rs.getString("REPPATH"); //$NON-NLS-1$
            ALLOWEDIP = rs.getString("ALLOWEDIP"); //$NON-NLS-1$
            DISKQUOTA = rs.getString("DISKQUOTA"); //$NON-NLS-1$
            // getInt returns 0 for SQL NULL, so a null NUMVER or DRDAYS loads as 0, never null;
            // the same holds for BANDWIDTH and DISKUSED below.
            NUMVER = new Integer(rs.getInt("NUMVER")); //$NON-NLS-1$
            DRDAYS = new Integer(rs.getInt("DRDAYS")); //$NON-NLS-1$
            CREATEDON = rs.getTimestamp("CREATEDON"); //$NON-NLS-1$        
            
            // Uses the same argument 16 that insert and update pass to GenericUtils.encrypt.
            if( PASSWORD != null) {
                // Decrypt if possible
                PASSWORD = GenericUtils.decrypt( PASSWORD, 16 ) ;
            }
            
            if( alteredFieldExists ) {
                ISACTIVE = rs.getString("ISACTIVE"); //$NON-NLS-1$
                SELFILTER = rs.getString("SELFILTER"); //$NON-NLS-1$
                BANDWIDTH = new Integer(rs.getInt("BANDWIDTH")); //$NON-NLS-1$
                DISKUSED = new Long(rs.getLong("DISKUSED")); //$NON-NLS-1$
                REPORTRECIPIENT = rs.getString("REPORTRECIPIENT"); //$NON-NLS-1$
            }
            else {
                // Without the optional columns the fields get the same defaults insert binds for
                // nulls; DISKUSED and REPORTRECIPIENT keep whatever they held before.
                ISACTIVE = "Y";
                SELFILTER = "";
                BANDWIDTH = new Integer(0);
            }
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Read from AppConfig on each call with "synusers" as the fallback; the cached SQL strings
     * keep the name seen when they were first built.
     */
    public static String getTableName() {
        return AppConfig.getInstance().getStringValue("userTableName", "synusers");
    }

    /**
     * Parameter order must follow the column list: 9 columns, or 14 when the optional ones exist.
     */
    public final boolean insert() throws SQLException {
        boolean status = false;
        PreparedStatement ps = null;
        // If the object is read-only then it can not be inserted into the database
        if (readOnly) {
            return status;
        }

        if (dbConn == null) {
            return false;
        }

        try {
            // Built once per instance; the 14-column form is chosen only if alteredFieldExists was
            // true at that moment.
            if (insertSQLString == null) {

                StringBuffer sql = new StringBuffer(512);
                sql.append("INSERT INTO ").append(this.getTableName()).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
                if( alteredFieldExists) {
                sql.append(" (LOGINEMAIL, PASSWORD, FULLNAME, REPPATH, ALLOWEDIP, DISKQUOTA, NUMVER, DRDAYS, CREATEDON, ISACTIVE, SELFILTER, BANDWIDTH, DISKUSED, REPORTRECIPIENT) "); //$NON-NLS-1$
                sql.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");                    //$NON-NLS-1$
                }
                else {
                sql.append(" (LOGINEMAIL, PASSWORD, FULLNAME, REPPATH, ALLOWEDIP, DISKQUOTA, NUMVER, DRDAYS, CREATEDON) "); //$NON-NLS-1$
                sql.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?) ");                    //$NON-NLS-1$
                }
                insertSQLString = sql.toString();
            }
            ps = dbConn.prepareStatement(this.insertSQLString);
            // Nulls in the nine base columns are bound as typed SQL NULLs.
            if (LOGINEMAIL == null) {
                ps.setNull(1, java.sql.Types.VARCHAR);
            } else {
                ps.setString(1, LOGINEMAIL);
            }
            if (PASSWORD == null) {
                ps.setNull(2, java.sql.Types.VARCHAR);
            } else {
                // Encrypt then save
                ps.setString(2, GenericUtils.encrypt(PASSWORD, 16) );
            }
            if (FULLNAME == null) {
                ps.setNull(3, java.sql.Types.VARCHAR);
            } else {
                ps.setString(3, FULLNAME);
            }
            if (REPPATH == null) {
                ps.setNull(4, java.sql.Types.VARCHAR);
            } else {
                ps.setString(4, REPPATH);
            }
            if (ALLOWEDIP == null) {
                ps.setNull(5, java.sql.Types.VARCHAR);
            } else {
                ps.setString(5, ALLOWEDIP);
            }
            if (DISKQUOTA == null) {
                ps.setNull(6, java.sql.Types.VARCHAR);
            } else {
                ps.setString(6, DISKQUOTA);
            }
            if (NUMVER == null) {
                ps.setNull(7, java.sql.Types.INTEGER);
            } else {
                ps.setInt(7, NUMVER.intValue());
            }
            if (DRDAYS == null) {
                ps.setNull(8, java.sql.Types.INTEGER);
            } else {
                ps.setInt(8, DRDAYS.intValue());
            }
            if (CREATEDON == null) {
                ps.setNull(9, java.sql.Types.TIMESTAMP);
            } else {
                ps.setTimestamp(9, CREATEDON);
            }
            
            // Only REPORTRECIPIENT can be written as NULL here: a null ISACTIVE becomes "Y",
            // SELFILTER "", and BANDWIDTH and DISKUSED 0.
            if( alteredFieldExists ) {
                if (ISACTIVE == null) {
                    ps.setString(10, "Y");
                } else {
                    ps.setString(10, ISACTIVE);
                }
                if (SELFILTER == null) {
                    ps.setString(11, "");
                } else {
                    ps.setString(11, SELFILTER);
                }
                if (BANDWIDTH == null) {
                    ps.setInt(12, 0);
                } else {
                    ps.setInt(12, BANDWIDTH.intValue());
                }                
                if (DISKUSED == null) {
                    ps.setLong(13, 0);
                } else {
                    ps.setLong(13, DISKUSED.longValue());
                }
                if (REPORTRECIPIENT == null) {
                    ps.setNull(14, java.sql.Types.VARCHAR);
                } else {
                    ps.setString(14, REPORTRECIPIENT);
                }
            }

            ps.executeUpdate();
            ps.close();

            // Reached only after executeUpdate succeeds; the written key becomes org_LOGINEMAIL,
            // so a later update or delete targets this row.
            valid = true;
            dirty = false;
            status = true;
            org_LOGINEMAIL = LOGINEMAIL;
        } catch (SQLException sqlex) {
            // Despite the throws clause the failure leaves via sneakyThrow; the state flags and
            // org_LOGINEMAIL stay unchanged.
            throw sneakyThrow(sqlex);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                //ignore
            }
        }
        return status;

    }

    /**
     * Rewrites every column, including LOGINEMAIL itself, of the row matched by the WHERE key, so
     * a key change is done by setting LOGINEMAIL and calling update. Returns true whenever the
     * statement ran, without checking the row count. A SQLException leaves unchecked and skips the
     * state updates at the end.
     */
    public final boolean update() {
        boolean status = false;
        PreparedStatement ps = null;
        // If the object is read-only then it can not be updated in the database
        if (readOnly) {
            return status;
        }

        if (dbConn == null) {
            return false;
        }

        // Parameter count: 14 SET columns plus the key make 15 with the optional columns, and 9
        // plus 1 make 10 without.
        if (updateSQLString == null) {
            StringBuffer sql = new StringBuffer(512);
            sql.append("UPDATE ").append(this.getTableName()).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
            if( alteredFieldExists) {
                sql.append(" set LOGINEMAIL = ? , PASSWORD = ? , FULLNAME = ? , REPPATH = ? , ALLOWEDIP = ? , DISKQUOTA = ? , NUMVER = ? , DRDAYS = ? , CREATEDON = ? , ISACTIVE = ?, SELFILTER= ?, BANDWIDTH = ?, DISKUSED = ?, REPORTRECIPIENT = ? "); //$NON-NLS-1$
            }
            else {
                sql.append(" set LOGINEMAIL = ? , PASSWORD = ? , FULLNAME = ? , REPPATH = ? , ALLOWEDIP = ? , DISKQUOTA = ? , NUMVER = ? , DRDAYS = ? , CREATEDON = ?  "); //$NON-NLS-1$
            }
            
            sql.append(" where  LOGINEMAIL = ?  "); //$NON-NLS-1$

            updateSQLString = sql.toString();
        }

        try {

            ps = dbConn.prepareStatement(this.updateSQLString);
            if (LOGINEMAIL == null) {
                ps.setNull(1, java.sql.Types.VARCHAR);
            } else {
                ps.setString(1, LOGINEMAIL);
            }

            if (PASSWORD == null) {
                ps.setNull(2, java.sql.Types.VARCHAR);
            } else {
                // Encrypt then save
                ps.setString(2, GenericUtils.encrypt( PASSWORD, 16 ) );
            }
            if (FULLNAME == null) {
                ps.setNull(3, java.sql.Types.VARCHAR);
            } else {
                ps.setString(3, FULLNAME);
            }
            if (REPPATH == null) {
                ps.setNull(4, java.sql.Types.VARCHAR);
            } else {
                ps.setString(4, REPPATH);
            }
            if (ALLOWEDIP == null) {
                ps.setNull(5, java.sql.Types.VARCHAR);
            } else {
                ps.setString(5, ALLOWEDIP);
            }
            if (DISKQUOTA == null) {
                ps.setNull(6, java.sql.Types.VARCHAR);
            } else {
                ps.setString(6, DISKQUOTA);
            }
            if (NUMVER == null) {
                ps.setNull(7, java.sql.Types.INTEGER);
            } else {
                ps.setInt(7, NUMVER.intValue());
            }
            if (DRDAYS == null) {
                ps.setNull(8, java.sql.Types.INTEGER);
            } else {
                ps.setInt(8, DRDAYS.intValue());
            }
            if (CREATEDON == null) {
                ps.setNull(9, java.sql.Types.TIMESTAMP);
            } else {
                ps.setTimestamp(9, CREATEDON);
            }
            
            if( alteredFieldExists) {
                if (ISACTIVE == null) {
                    ps.setString(10, "Y");
                } else {
                    ps.setString(10, ISACTIVE);
                }
                if (SELFILTER == null) {
                    ps.setString(11, "");
                } else {
                    ps.setString(11, SELFILTER);
                }
                if (BANDWIDTH == null) {
                    ps.setInt(12, 0);
                } else {
                    ps.setInt(12, BANDWIDTH.intValue());
                }
                if (DISKUSED == null) {
                    ps.setLong(13, 0);
                } else {
                    ps.setLong(13, DISKUSED.longValue());
                }
                if (REPORTRECIPIENT == null) {
                    ps.setNull(14, java.sql.Types.VARCHAR);
                } else {
                    ps.setString(14, REPORTRECIPIENT);
                }

                // The key goes last: parameter 15 with the optional columns, 10 without.
                if (LOGINEMAIL == null) {
                    ps.setNull(15, java.sql.Types.VARCHAR);
                } else {
                    ps.setString(15, org_LOGINEMAIL);
                } 
            }
            else {
                if (LOGINEMAIL == null) {
                    ps.setNull(10, java.sql.Types.VARCHAR);
                } else {
                    ps.setString(10, org_LOGINEMAIL);
                } 
            }

            ps.executeUpdate();
            ps.close();

        } catch (SQLException sqlex) {
            throw sneakyThrow(sqlex);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                //ignore
            }
        }
        org_LOGINEMAIL = LOGINEMAIL;
        valid = true;
        dirty = false;
        status = true;
        return status;


    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original Throwable is thrown unchanged; the
        // RuntimeException return type is never produced and only lets callers write throw
        // sneakyThrow(e) so the compiler sees that path end.
        throw (T) thrown;
    }
}
