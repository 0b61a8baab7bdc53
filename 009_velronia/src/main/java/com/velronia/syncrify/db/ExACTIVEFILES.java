package com.velronia.syncrify.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A row of the ACTIVEFILES table (JOBNUMBER, SEQNUM, FILENAME, ACTION): a file that a job's
 * file list holds, kept in the database instead of memory when the RDBMS is on. The caller
 * lends the connection and releases it.
 */
public class ExACTIVEFILES {

	private final Connection connection;

	private Integer jobNumber;
	private int sequenceNumber;
	private String fileName;
	private int action;

	public ExACTIVEFILES(Connection connection) {
		this.connection = connection;
	}

	public final void setJobNumber(Integer jobNumber) {
		this.jobNumber = jobNumber;
	}

	public final void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/** Same as {@link #setSequenceNumber(int)}. */
	public final void setSeqNum(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public final void setAction(int action) {
		this.action = action;
	}

	/**
	 * Adds this row to the table.
	 */
	public final boolean insert() throws SQLException {
		PreparedStatement ps = connection.prepareStatement(
				"insert into ACTIVEFILES (JOBNUMBER, SEQNUM, FILENAME, ACTION) values (?, ?, ?, ?)");
		try {
			ps.setInt(1, jobNumber == null ? 0 : jobNumber.intValue());
			ps.setInt(2, sequenceNumber);
			ps.setString(3, fileName);
			ps.setInt(4, action);
			return ps.executeUpdate() == 1;
		} finally {
			ps.close();
		}
	}

	/**
	 * @return true when the table holds the file for this job and file list
	 */
	public final boolean exists(Integer jobNumber, Integer sequenceNumber, String fileName) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(
				"select count(*) from ACTIVEFILES where JOBNUMBER = ? and SEQNUM = ? and FILENAME = ?");
		try {
			ps.setInt(1, jobNumber.intValue());
			ps.setInt(2, sequenceNumber.intValue());
			ps.setString(3, fileName);
			ResultSet rs = ps.executeQuery();
			try {
				return rs.next() && rs.getInt(1) > 0;
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}
}
