/*
 * JDBC Driver that passes each of its six Driver methods unchanged to the driver given at
 * construction and adds no behavior of its own.
 */
package com.velronia.syncrify.extension;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

public final class DriverWrapper implements Driver {
	/**
	 * The driver is kept exactly as passed in; if it is null, every delegated call throws
	 * NullPointerException.
	 */
	private Driver driver;
	
	public DriverWrapper(Driver d) {
		this.driver = d;
	}

	public final boolean acceptsURL(String u) throws SQLException {
		return this.driver.acceptsURL(u);
	}

	public final Connection connect(String u, Properties p) throws SQLException {
		return this.driver.connect(u,p);
	}

	public final int getMajorVersion() {
		return this.driver.getMajorVersion();
	}

	public final int getMinorVersion() {
		return this.driver.getMinorVersion();
	}

	public final DriverPropertyInfo[] getPropertyInfo(String u, Properties p) throws SQLException {
		return this.driver.getPropertyInfo(u, p);
	}

	public final boolean jdbcCompliant() {
		return this.driver.jdbcCompliant();
	}
}
