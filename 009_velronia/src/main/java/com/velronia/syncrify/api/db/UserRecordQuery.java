/*
 * Loads user-table rows into an in-memory list of ExSynusers records and walks them with a cursor.
 * loadRecords must run first. It selects the base columns, adds the optional column group only
 * when DaoSynusers reports that it exists, appends an optional where clause, and resets the cursor
 * to the first row. getCurrent returns the record at the cursor, and next advances it, returning
 * false once the last record is reached.
 */
package com.velronia.syncrify.api.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class UserRecordQuery {

    private int position;
    private Connection connection;
    private Vector records;

    public UserRecordQuery(Connection connection) {
        this.connection = connection;
    }

    public final int loadRecords(String clause) throws SQLException {

        DaoSynusers esu = new DaoSynusers(connection);
        String delim = ", ";
        String tableName = DaoSynusers.getTableName();

        StringBuffer query = new StringBuffer();
        query.append("select LOGINEMAIL" + delim + "PASSWORD" + delim + "FULLNAME" + delim + "REPPATH" + delim + "ALLOWEDIP" + delim + "DISKQUOTA" + delim + "NUMVER" + delim + "DRDAYS" + delim + "CREATEDON ");
        query.append(esu.getAlteredFieldExists() ? "" + delim + "ISACTIVE" + delim + "SELFILTER" + delim + "BANDWIDTH" + delim + "DISKUSED" + delim + "REPORTRECIPIENT " : "");
        query.append(" from " + tableName);
        // clause is appended unchanged after 'where'; an empty or blank string, which is what
        // SyncrifyDBManager passes, selects every row.
        if (clause.trim().length() > 0) {
            query.append(" where " + clause);
        }

        int recordCount = 0;
        Statement st = null;
        ResultSet rs = null;
        try {
            st = connection.createStatement();
            rs = st.executeQuery(query.toString());
            records = new Vector(100, 100);

            while (rs.next()) {
                ExSynusers r = new ExSynusers(connection);
                r.populateFields(rs);
                records.addElement(r);
            }
            recordCount = records.size();

        } catch (SQLException ex) {
            throw ex;
        } finally {

            // Close all objects, ignoring any exception
            try {
                if (st != null) {
                    st.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
            }
        }
        position = 0;
        return recordCount;
    }

    public final ExSynusers getCurrent() {
        if (records == null) {
            return null;
        }
        ExSynusers esu;
        // After a load with zero rows, elementAt(0) throws ArrayIndexOutOfBoundsException, so
        // callers read only up to the count that loadRecords returned.
        esu = (ExSynusers) records.elementAt(position);
        return esu;
    }// getCurrent

    public final boolean next() {
        if (records == null) {
            return false;
        }
        if (position < records.size() - 1) {
            position++;
            return true;
        } else
            return false;
    }
}
