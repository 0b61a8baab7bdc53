package com.velronia.sradef.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class FormattedEditorSettingTest {

	@Test
	public void theSettingIsFoundAndUpdatedWhereverItStandsAfterLogin() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:derby:memory:p010prefs;create=true");
				Statement st = conn.createStatement()) {
			st.executeUpdate("create table SITEADMIN(SAID int generated always as identity, SITENAME varchar(128), "
					+ "LOGIN varchar(128), PASSWORD varchar(32), ACCESSLEVEL int, CREATEDON timestamp)");
			st.executeUpdate("create table ADMINPREF(PID int generated always as identity, SAID int, "
					+ "PNAME varchar(32), PVALUE varchar(255))");
			st.executeUpdate("insert into SITEADMIN (SITENAME, LOGIN, PASSWORD) values ('a.com', 'admin', 'pw')");
			st.executeUpdate("insert into ADMINPREF (SAID, PNAME, PVALUE) values (1, 'FormattedEditor', 'Y')");
			st.executeUpdate("insert into ADMINPREF (SAID, PNAME, PVALUE) values (1, 'Other', 'x')");
			ExSITEADMIN admin = new ExSITEADMIN(conn);
			assertTrue(admin.authenticate("admin", "pw", "a.com"));
			admin.getPreferences().setFormattedEditor(false, conn, admin.getSaid());
			try (ResultSet rs = st.executeQuery("select count(*) from ADMINPREF where PNAME = 'FormattedEditor'")) {
				rs.next();
				assertEquals(1, rs.getInt(1));
			}

			ExSITEADMIN again = new ExSITEADMIN(conn);
			assertTrue(again.authenticate("admin", "pw", "a.com"));
			assertFalse(again.getPreferences().isFormattedEditor());
			st.executeUpdate("drop table ADMINPREF");
			st.executeUpdate("drop table SITEADMIN");
		}
	}
}
