/*
 * Adds lookups and defaults on top of DaoMAPPING: loading a mapping by short name within a site,
 * fetching the parent row over the same connection, filling timestamps before writes, and storing
 * short names in lower case. findByShortName also lowercases its argument, so lookups match names
 * stored through setShortname. compareTo orders mappings by descending short name.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Glue class to extend the Dao class. Methods would go in here
 */
public class ExMAPPING extends DaoMAPPING implements Comparable {

    public ExMAPPING() {
        super();
    }

    public ExMAPPING(Connection dbConn_) {
        super(dbConn_);
    }

    /**
     * Loads the mapping with the given short name, either of the given site or,
     * when no site name is given, of no site
     */
    public final boolean findByShortName(String shortName, String siteName) throws SQLException {
        // Returns false without querying when the object is read-only or has no connection. The
        // SQL is built on each call. A non-empty siteName is bound as the second parameter, while
        // a null or empty one matches only rows whose SITENAME is null. Only the first matching
        // row is loaded. After a successful query valid is true even when nothing was found; on an
        // SQLException valid is cleared and the error is rethrown.
        if (readOnly) {
            return false;
        }

        PreparedStatement selectStmt = null;
        ResultSet rs = null;
        boolean found = false;

        if (dbConn == null) {
            return false;
        }

        StringBuffer sb = new StringBuffer(512);
        sb.append("Select * ");
        sb.append(" from MAPPING");
        sb.append(" where SHORTNAME = ? ");

        if (siteName != null && siteName.length() > 0) {
            sb.append(" and SITENAME = ? ");
        } else {
            sb.append(" and SITENAME is null ");
        }


        String selectSQLString = sb.toString();

        try {
            selectStmt = dbConn.prepareStatement(selectSQLString);

            if (shortName == null) {
                selectStmt.setNull(1, Types.VARCHAR);
            } else {
                selectStmt.setString(1, shortName.toLowerCase());
            }

            if (siteName != null && siteName.length() > 0) {
                selectStmt.setString(2, siteName);
            }

            rs = selectStmt.executeQuery();
            if (rs.next()) {
                loadFromResultSet(rs);
                found = true;
            }
        } catch (final SQLException e) {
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

    public final ExMAPPING getParent() {
        // A PARENTID of null or 0 means there is no parent. Otherwise the parent is loaded into a
        // new object that shares this connection; a missing row or an SQLException, which is
        // logged, both give null.
        if (PARENTID == null || PARENTID.intValue() == 0) {
            return null;
        }

        ExMAPPING e = new ExMAPPING(dbConn);
        try {
            if (e.loadById(PARENTID)) {
                return e;
            }
            return null;
        } catch (SQLException e1) {
            LoggingFW.log(LoggingFW.ERROR, this, e1.getMessage(), e1);
            return null;
        }
    }

    @Override
    public final Timestamp getCreatedon() {
        // A null value returns the current time without storing it, so repeated calls differ until
        // a row is written.
        if (CREATEDON == null) {
            return new Timestamp(System.currentTimeMillis());
        }
        return CREATEDON;
    }

    @Override
    public final Timestamp getLastmodified() {
        if (LASTMODIFIED == null) {
            // 100L keeps the product in long arithmetic: 100 * 24 * 3600 * 1000 = 8,640,000,000
            // ms, about 100 days, which would overflow an int.
            return new Timestamp(System.currentTimeMillis() - 100L * 24 * 3600 * 1000);
        }
        return LASTMODIFIED;
    }

    public final String getLastModifiedText() {
        return GenericUtils.formatDateTime(getLastmodified().getTime());
    }

    public final String getShortSubject() {
        if (SUBJECT == null) {
            return "";
        }
        // The length test uses the trimmed subject, but the text returned is untrimmed. Past 64
        // characters, the first 64 are kept and " ..." is appended.
        if (SUBJECT.trim().length() <= 64) {
            return SUBJECT;
        }
        return SUBJECT.substring(0, 64) + " ...";
    }

    @Override
    public final boolean insertRow() {
        // Both timestamps are stored before delegating, so the written row carries them; an
        // SQLException from the insert is logged and reported as false.
        if (CREATEDON == null) {
            CREATEDON = new Timestamp(System.currentTimeMillis());
        }

        if (LASTMODIFIED == null) {
            LASTMODIFIED = new Timestamp(System.currentTimeMillis());
        }

        try {
            return super.insertRow();
        } catch (SQLException e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public final boolean updateRow() {
        if (CREATEDON == null) {
            CREATEDON = new Timestamp(System.currentTimeMillis());
        }

        if (LASTMODIFIED == null) {
            LASTMODIFIED = new Timestamp(System.currentTimeMillis());
        }

        return super.updateRow();
    }

    @Override
    public final void setShortname(String shortName) {
        if (shortName != null) {
            shortName = shortName.toLowerCase();
        }
        super.setShortname(shortName);
    }

    @Override
    public int compareTo(Object obj) {
        // Compares the argument's name against this one, which gives descending order: this "a"
        // against "b" returns a positive result. A null name on this side counts as equal to
        // anything.
        ExMAPPING e = (ExMAPPING) obj;
        ExMAPPING myE = this;

        if (myE.SHORTNAME == null) {
            return 0;
        }
        return e.SHORTNAME.compareTo(myE.SHORTNAME);
    }
}
