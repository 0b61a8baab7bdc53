/*
 * Wraps another JDBC Driver and forwards each Driver call to it unchanged, except getParentLogger,
 * which always throws SQLFeatureNotSupportedException.
 */
package com.velronia.syncrify.c;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public final class DriverWrapper implements Driver{

    /**
     * Set once by the constructor and never checked for null, so with a null delegate each
     * forwarded call fails with a NullPointerException.
     */
    private Driver delegate;
    
    public DriverWrapper( Driver delegate){
        super();
        this.delegate = delegate;
    }

	public final boolean acceptsURL(String u) throws SQLException {
		return this.delegate.acceptsURL( u);
	}

	public final Connection connect(String u, Properties p) throws SQLException {
		return this.delegate.connect( u, p);
	}

	public final int getMajorVersion() {
		return this.delegate.getMajorVersion();
	}

	public final int getMinorVersion() {
		return this.delegate.getMinorVersion();
	}

	public final DriverPropertyInfo[] getPropertyInfo(String u, Properties p) throws SQLException {
		return this.delegate.getPropertyInfo(u, p);
	}

	public final boolean jdbcCompliant() {
		return this.delegate.jdbcCompliant();
	}

	/**
	 * Callers asking for the driver's logger get this exception, not the delegate's logger, even
	 * when the delegate has one.
	 */
	public final Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException( "This feature is not supported, which is done by design to support JDK 1.6");
	}
}
