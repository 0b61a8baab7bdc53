package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Setters mark the object dirty whether or not the value changed.
 */
public class VODOMAINS implements Serializable, Cloneable {

	protected boolean dirty = false;

	// Primary key(s)...
	protected Integer DID;
	/**
	 * org_DID is separate from DID, and nothing here sets either one.
	 */
	protected Integer org_DID;

	// Columns...
	protected String SITENAME;
	protected String HOSTNAME;
	protected Timestamp CREATEDON;

	/**
	 * @return Returns the SITENAME.
	 */
	public final String getSitename () { return SITENAME; }

	/**
	 * @return Returns the HOSTNAME.
	 */
	public final String getHostname () { return HOSTNAME; }

	/**
	 * @param sitename
	 *            The SITENAME to set.
	 */
	public final void setSitename (String sitename) { 
		SITENAME = sitename;
		dirty = true; 
	}

	/**
	 * @param hostname
	 *            The HOSTNAME to set.
	 */
	public final void setHostname (String hostname) { 
		HOSTNAME = hostname;
		dirty = true; 
	}

	/**
	 * @param createdon The CREATEDON to set.
	 */
	public final void setCreatedon(Timestamp createdon) { 
		CREATEDON = createdon;
		dirty = true; 
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone () throws CloneNotSupportedException {
		// The copy is shallow. The Timestamp in CREATEDON is mutable and shared with the original.
		return super.clone();
	}

}
