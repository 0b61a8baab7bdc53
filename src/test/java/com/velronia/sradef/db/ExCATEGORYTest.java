package com.velronia.sradef.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExCATEGORYTest {

	private Connection conn;

	@Before
	public void createCategories() throws Exception {
		conn = DriverManager.getConnection("jdbc:derby:memory:p010categories;create=true");
		try (Statement st = conn.createStatement()) {
			st.executeUpdate("create table CATEGORY(CATID int, PARENTID int, DESCRIPTION varchar(100), PARENTTREE varchar(100), SITENAME varchar(100))");
		}
		try (PreparedStatement ps = conn.prepareStatement("insert into CATEGORY values (?, 0, 'Photos', '', ?)")) {
			Object[][] rows = { { 1, "a.com" }, { 2, null }, { 3, "o'brien.net" } };
			for (Object[] row : rows) {
				ps.setInt(1, (Integer) row[0]);
				ps.setString(2, (String) row[1]);
				ps.executeUpdate();
			}
		}
	}

	@After
	public void dropCategories() throws Exception {
		try (Statement st = conn.createStatement()) {
			st.executeUpdate("drop table CATEGORY");
		}
		conn.close();
	}

	@Test
	public void descriptionIsLookedUpWithinTheSite() throws Exception {
		ExCATEGORY cat = new ExCATEGORY(conn);
		assertTrue(cat.loadByDescription("photos", "a.com"));
		assertEquals(Integer.valueOf(1), cat.getCatid());

		cat = new ExCATEGORY(conn);
		assertTrue(cat.loadByDescription("photos", "o'brien.net"));
		assertEquals(Integer.valueOf(3), cat.getCatid());
	}

	@Test
	public void noSiteMeansTheRowsWithoutSite() throws Exception {
		ExCATEGORY cat = new ExCATEGORY(conn);
		assertTrue(cat.loadByDescription("photos", null));
		assertEquals(Integer.valueOf(2), cat.getCatid());
		assertFalse(new ExCATEGORY(conn).loadByDescription("photos", "b.com"));
	}
}
