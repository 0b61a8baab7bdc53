package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import lombok.SneakyThrows;

/**
 * Reads and writes one SITEADMIN row keyed by SAID; an instance built without a connection is
 * read-only and every operation returns false.
 */
public class DaoSITEADMIN extends VOSITEADMIN {
    protected Connection dbConn;
    protected boolean valid;

    protected boolean readOnly;
    /**
     * Each SQL string is built once per instance on first use and reused.
     */
    protected String selectSQLString = null;
    protected String insertSQLString = null;
    protected String updateSQLString = null;
    protected String deleteSQLString = null;

    // Constructor with a database connection.
    public DaoSITEADMIN(Connection dbConn_) {
        dbConn = dbConn_;
        readOnly = false;
        dirty = false;
        valid = false;
    }

    // Contructor with no database connection.
    public DaoSITEADMIN() {
        dbConn = null;
        readOnly = true;
        dirty = false;
        valid = false;
    }

    // Delete the current data from the database.
    // the primary keys must be set so that we can identify
    // the single row to delete. If no row matches the primary keys,
    // nothing is deleted
    @SneakyThrows
    public final boolean delete() {
        // Returns false without touching the database when read-only or unconnected; true means
        // the statement ran, not that a row was removed.
        if (readOnly) {
            return false;
        }

        PreparedStatement deleteStmt = null;

        if (dbConn == null) {
            return false;
        }

        if (deleteSQLString == null) {
            final StringBuffer sb = new StringBuffer(512);
            sb.append("DELETE from SITEADMIN ");
            sb.append(" where  SAID = ?  ");
            deleteSQLString = sb.toString();
        }

        try {
            deleteStmt = dbConn.prepareStatement(deleteSQLString);

            // A null SAID binds SQL NULL, which matches no row, so nothing is deleted.
            if (SAID == null) {
                deleteStmt.setNull(1, Types.INTEGER);
            } else {
                deleteStmt.setInt(1, SAID.intValue());
            }

            deleteStmt.executeUpdate();
            // Closed here and again in finally; the second close is harmless.
            deleteStmt.close();
            valid = false;
        } catch (final SQLException e) {
            throw e;
        } finally {
            try {
                if (deleteStmt != null) {
                    deleteStmt.close();
                }
            } catch (final SQLException e1) {
                // Continue regardless
            }
        }
        return true;
    }

    // Load the current class with data for the given key.
    public final boolean load(Integer SAID_) throws SQLException {
        if (readOnly) {
            return false;
        }

        PreparedStatement selectStmt = null;
        ResultSet rs = null;
        boolean found = false;

        if (dbConn == null) {
            return false;
        }

        if (selectSQLString == null) {
            final StringBuffer sb = new StringBuffer(512);
            sb.append("Select SAID, SITENAME, LOGIN, PASSWORD, ACCESSLEVEL, CREATEDON");
            sb.append(" from SITEADMIN");
            sb.append(" where  SAID = ? ");
            selectSQLString = sb.toString();
        }

        try {
            selectStmt = dbConn.prepareStatement(selectSQLString);

            selectStmt.setInt(1, SAID_.intValue());

            rs = selectStmt.executeQuery();
            if (rs.next()) {
                populate(rs);
                found = true;
            }
        } catch (final SQLException e) {
            // On failure the state flags are reset before rethrowing, so valid stays true only
            // after a query that ran.
            valid = false;
            dirty = false;
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (selectStmt != null) {
                    selectStmt.close();
                }
            } catch (final SQLException e1) {
                // Continue on, it may be that this is no biggie
            }
        }
        valid = true;
        dirty = false;
        return found;
    }

    @SneakyThrows
    public final void populate(ResultSet rs) {
        try {
            SAID = new Integer(rs.getInt("SAID"));
            org_SAID = SAID;
            SITENAME = rs.getString("SITENAME");
            LOGIN = rs.getString("LOGIN");
            PASSWORD = rs.getString("PASSWORD");
            // A NULL ACCESSLEVEL column reads as 0 here, not null.
            ACCESSLEVEL = new Integer(rs.getInt("ACCESSLEVEL"));
            CREATEDON = rs.getTimestamp("CREATEDON");
        } catch (final SQLException e) {
            throw e;
        }
    }

    // Inserts the current data into the database as a new row.
    // The primary key is not part of the insert; the RDBMS
    // creates it.
    //
    // This method returns false if the object is read-only or has no
    // connection, and true if the insert worked. The primary key
    // value is set to the key the database generated for the new row
    // after the insert. After the insert but before any update,
    // the valid flag is set to true
    public boolean insert() throws SQLException {
        if (readOnly) {
            return false;
        }

        PreparedStatement insertStmt = null;
        if (dbConn == null) {
            return false;
        }

        try {
            dbConn.setAutoCommit(false);
            // Prepare the SQL String that is to be used

            if (insertSQLString == null) {
                final StringBuffer sb = new StringBuffer(512);
                sb.append("INSERT INTO SITEADMIN ");
                sb.append(" (SITENAME, LOGIN, PASSWORD, ACCESSLEVEL, CREATEDON) ");
                sb.append(" values(?, ?, ?, ?, ?) ");
                insertSQLString = sb.toString();
            }

            // Prepare a statement around the SQL query
            insertStmt = dbConn.prepareStatement(insertSQLString, Statement.RETURN_GENERATED_KEYS);

            // Paste the data from the class --into the database query

            if (SITENAME == null) {
                insertStmt.setNull(1, Types.VARCHAR);
            } else {
                insertStmt.setString(1, SITENAME);
            }

            if (LOGIN == null) {
                insertStmt.setNull(2, Types.VARCHAR);
            } else {
                insertStmt.setString(2, LOGIN);
            }

            if (PASSWORD == null) {
                insertStmt.setNull(3, Types.VARCHAR);
            } else {
                insertStmt.setString(3, PASSWORD);
            }

            if (ACCESSLEVEL == null) {
                insertStmt.setNull(4, Types.INTEGER);
            } else {
                insertStmt.setInt(4, ACCESSLEVEL.intValue());
            }

            if (CREATEDON == null) {
                insertStmt.setNull(5, Types.TIMESTAMP);
            } else {
                insertStmt.setTimestamp(5, CREATEDON);
            }

            // Execute the query
            insertStmt.executeUpdate();
            // if something didn't work out, the exception would be raised
            // sometime before this is executed and rolled back
            // in the catch block
            valid = true;
            dirty = false;

            // Now set the primary key values so that they can be used
            // to identify this particular row in the db
            // The new key is the one the database generated for this insert.
            ResultSet rs2 = insertStmt.getGeneratedKeys();
            if (rs2.next()) {
                SAID = new Integer(rs2.getInt(1));
            }
            rs2.close();
            insertStmt.close();

            org_SAID = SAID;
            dbConn.commit();
            dbConn.setAutoCommit(true);
        } catch (final SQLException e) {
            // Autocommit is restored after the rollback so the shared connection is not left in
            // manual mode.
            dbConn.rollback();
            dbConn.setAutoCommit(true);
            throw e;
        } finally {
            try {
                if (insertStmt != null) {
                    insertStmt.close();
                }
            } catch (final SQLException e) {
                // Continue on, it may be that this is no biggie
            }
        }
        return true;
    }

    // Updates the existing row identified by the original primary key
    @SneakyThrows
    public final boolean update() {
        if (readOnly) {
            return false;
        }

        PreparedStatement updateStmt = null;
        if (dbConn == null) {
            return false;
        }

        // Prepare the SQL String that is to be used
        if (updateSQLString == null) {
            final StringBuffer sb = new StringBuffer(512);
            sb.append("UPDATE SITEADMIN ");
            sb.append(" set SITENAME = ? , LOGIN = ? , PASSWORD = ? , ACCESSLEVEL = ? , CREATEDON = ?  ");
            sb.append(" where  SAID = ?  ");
            updateSQLString = sb.toString();
        }

        try {
            // Prepare a statement around the SQL query
            updateStmt = dbConn.prepareStatement(updateSQLString);
            // Paste the data from the class --into the database query

            if (SITENAME == null) {
                updateStmt.setNull(1, Types.VARCHAR);
            } else {
                updateStmt.setString(1, SITENAME);
            }

            if (LOGIN == null) {
                updateStmt.setNull(2, Types.VARCHAR);
            } else {
                updateStmt.setString(2, LOGIN);
            }

            if (PASSWORD == null) {
                updateStmt.setNull(3, Types.VARCHAR);
            } else {
                updateStmt.setString(3, PASSWORD);
            }

            if (ACCESSLEVEL == null) {
                updateStmt.setNull(4, Types.INTEGER);
            } else {
                updateStmt.setInt(4, ACCESSLEVEL.intValue());
            }

            if (CREATEDON == null) {
                updateStmt.setNull(5, Types.TIMESTAMP);
            } else {
                updateStmt.setTimestamp(5, CREATEDON);
            }

            // Set the values for the where clause

            if (SAID == null) {
                // org_SAID is read when SAID is non-null; if SAID was set by hand and never
                // loaded or inserted, SAID itself identifies the row.
                updateStmt.setNull(6, Types.INTEGER);
            } else {
                updateStmt.setInt(6, (org_SAID != null ? org_SAID : SAID).intValue());
            }

            // Execute the query
            updateStmt.executeUpdate();
            updateStmt.close();
        } catch (final SQLException e) {
            // something went wrong which means that
            // this row hasn't been updated
            throw e;
        } finally {
            try {
                if (updateStmt != null) {
                    updateStmt.close();
                }
            } catch (final SQLException e) {
                // Continue regardless
            }
        }

        // The current primary key becomes the original one
        org_SAID = SAID;
        valid = true;
        dirty = false;
        return true;
    }
}
