/*
 * Adds schema upgrades to the user DAO: ensureOptionalFields adds whichever of the five optional
 * columns the table lacks, with one ALTER TABLE helper per column. Each helper checks its column
 * through hasColumn, runs the ALTER on the shared connection, then re-reads the metadata and
 * stores that answer in alteredFieldExists. The helpers run in a fixed order ending with
 * REPORTRECIPIENT, so the flag's final value comes from the last helper whose ALTER succeeded. SQL
 * strings that DaoSynusers has already cached keep their column list, while populateFields follows
 * the new flag at once.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ExSynusers extends DaoSynusers {

    public ExSynusers() {
        super();
    }

    public ExSynusers(Connection dbConn) {
        super(dbConn);
    }

    /**
     * Does nothing once the marker column has been seen. Otherwise it tries all five columns and
     * returns true if any ALTER ran. Cached SQL strings are not rebuilt after this.
     */
    public final boolean ensureOptionalFields() {
        // The flag is true if the marker column was seen at construction or a helper set it on an
        // earlier call.
        if(alteredFieldExists) {
            return false;
        }
        
        // Every helper runs even after one returns true, so status is the OR of all five results.
        // Example: ISACTIVE and SELFILTER present, the other three added gives false, false, true,
        // true, true and so true.
        boolean status = addIsActiveField();
        if( addSelFilterField()) {
            status = true;
        }
        if( addBandwidthField()) {
            status = true;
        }
        if( addDiskUsedField()) {
            status = true;
        }
        if( addReportRecipientField()) {
            status = true;
        }
        
        return status;
    }

    /**
     * Returns false when the column already exists or the ALTER fails, and true once the ALTER
     * ran, even if the metadata then fails to confirm it; the other helpers follow the same steps.
     */
    private boolean addIsActiveField() {
        if (hasColumn("ISACTIVE")) {
            return false;
        }

        Statement st = null;
        LoggingFW.log(LoggingFW.INFO, this, "Creating ISACTIVE field in the database");
        // Existing rows take 'Y' from the column default, the value insert and populateFields also
        // use when ISACTIVE is missing.
        String sql = "alter table " + getTableName() + " add ISACTIVE char(1) default 'Y'";

        try {
            st = dbConn.createStatement();
            st.executeUpdate(sql);
            st.close();
            // Overwrites the flag with this single column's presence, not with that of all five.
            alteredFieldExists = hasColumn("ISACTIVE");
            if (alteredFieldExists) {
                LoggingFW.log(LoggingFW.INFO, this, "Successfully altered the definition of " + getTableName() + " table to add ISACTIVE field.");
            } else {
                LoggingFW.log(LoggingFW.ERROR, this, "Field was aparently added but meta data returned false.");
            }
            return true;
        } catch (SQLException ex) {
            // This unusual since the meta data told as it didn't exist
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to ALTER table to add ISACTIVE field.");
            return false;
        }

    }

    private boolean addSelFilterField() {
        if (hasColumn("SELFILTER")) {
            return false;
        }

        Statement st = null;
        LoggingFW.log(LoggingFW.INFO, this, "Creating SELFILTER field in the database");
        // No default clause, so existing rows hold NULL here and populateFields reads them back as
        // null.
        String sql = "alter table " + getTableName() + " add SELFILTER VARCHAR(255)";

        try {
            st = dbConn.createStatement();
            st.executeUpdate(sql);
            st.close();
            alteredFieldExists = hasColumn("SELFILTER");
            if (alteredFieldExists) {
                LoggingFW.log(LoggingFW.INFO, this, "Successfully altered the definition of " + getTableName() + " table to add SELFILTER field.");
            } else {
                LoggingFW.log(LoggingFW.ERROR, this, "Field was aparently added but meta data returned false.");
            }
            return true;
        } catch (SQLException ex) {
            // This unusual since the meta data told as it didn't exist
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to ALTER table to add SELFILTER field.");
            return false;
        }

    }

    private boolean addBandwidthField() {
        if (hasColumn("BANDWIDTH")) {
            return false;
        }

        Statement st = null;
        LoggingFW.log(LoggingFW.INFO, this, "Creating BANDWIDTH field in the database");
        // Existing rows take 0, the same value insert binds for a null BANDWIDTH.
        String sql = "alter table " + getTableName() + " add BANDWIDTH integer default 0";

        try {
            st = dbConn.createStatement();
            st.executeUpdate(sql);
            st.close();
            alteredFieldExists = hasColumn("BANDWIDTH");
            if (alteredFieldExists) {
                LoggingFW.log(LoggingFW.INFO, this, "Successfully altered the definition of " + getTableName() + " table to add BANDWIDTH field.");
            } else {
                LoggingFW.log(LoggingFW.ERROR, this, "Field was aparently added but meta data returned false.");
            }
            return true;
        } catch (SQLException ex) {
            // This unusual since the meta data told as it didn't exist
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to ALTER table to add BANDWIDTH field.");
            return false;
        }

    }

    private boolean addDiskUsedField() {
        if (hasColumn("DISKUSED")) {
            return false;
        }

        LoggingFW.log(LoggingFW.INFO, this, "Creating DISKUSED field in the database");
        // Existing rows take -1 from this default, while insert binds 0 when DISKUSED is null.
        String sql = "alter table " + getTableName() + " add DISKUSED bigint default -1";

        try {
            Statement st = dbConn.createStatement();
            st.executeUpdate(sql);
            st.close();
            alteredFieldExists = hasColumn("DISKUSED");
            if (alteredFieldExists) {
                LoggingFW.log(LoggingFW.INFO, this, "Successfully altered the definition of " + getTableName() + " table to add DISKUSED field.");
            } else {
                LoggingFW.log(LoggingFW.ERROR, this, "Field was aparently added but meta data returned false.");
            }
            return true;
        } catch (SQLException ex) {
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to ALTER table to add DISKUSED field.");
            return false;
        }
    }

    private boolean addReportRecipientField() {
        if (hasColumn("REPORTRECIPIENT")) {
            return false;
        }

        LoggingFW.log(LoggingFW.INFO, this, "Creating REPORTRECIPIENT field in the database");
        String sql = "alter table " + getTableName() + " add REPORTRECIPIENT VARCHAR(255)";

        try {
            Statement st = dbConn.createStatement();
            st.executeUpdate(sql);
            st.close();
            // REPORTRECIPIENT is the column the constructor checks, so a success here also
            // switches the flag on for new instances.
            alteredFieldExists = hasColumn("REPORTRECIPIENT");
            if (alteredFieldExists) {
                LoggingFW.log(LoggingFW.INFO, this, "Successfully altered the definition of " + getTableName() + " table to add REPORTRECIPIENT field.");
            } else {
                LoggingFW.log(LoggingFW.ERROR, this, "Field was aparently added but meta data returned false.");
            }
            return true;
        } catch (SQLException ex) {
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to ALTER table to add REPORTRECIPIENT field.");
            return false;
        }
    }
}
