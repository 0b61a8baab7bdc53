package com.velronia.sradef.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class ExSITETest {

	@Test
	public void aSiteNamedButNotLoadedUpdatesItsRow() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:derby:memory:p010sites;create=true");
				Statement st = conn.createStatement()) {
			st.executeUpdate("create table SITE(SITENAME varchar(100), DIRNAME varchar(100), CREATEDON timestamp, "
					+ "STATUS char(1), EXPDATE timestamp, SITECATEGORY varchar(100))");
			st.executeUpdate("insert into SITE (SITENAME, DIRNAME) values ('a.com', 'old')");
			ExSITE site = new ExSITE(conn);
			site.setSitename("a.com");
			site.setDirname("new");
			assertTrue(site.updateRow());
			try (ResultSet rs = st.executeQuery("select DIRNAME from SITE where SITENAME = 'a.com'")) {
				rs.next();
				assertEquals("new", rs.getString(1));
			}
			st.executeUpdate("drop table SITE");
		}
	}
}
