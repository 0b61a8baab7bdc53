package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Here the key is the string SITENAME. Changing it marks the object dirty while org_SITENAME stays
 * unchanged.
 */
public class VOSITE implements Serializable, Cloneable {

	protected boolean dirty = false;

	// Primary key(s)...
	protected String SITENAME;
	protected String org_SITENAME;

	// Columns...
	protected String DIRNAME;
	protected Timestamp CREATEDON;
	protected String STATUS;
	/**
	 * EXPDATE and CREATEDON have setters but no getters in this class.
	 */
	protected Timestamp EXPDATE;
	protected String SITECATEGORY;

	/**
	 * @return Returns the SITENAME.
	 */
	public final String getSitename () { return SITENAME; }

	/**
	 * @return Returns the DIRNAME.
	 */
	public final String getDirname () { return DIRNAME; }

	/**
	 * @return Returns the STATUS.
	 */
	public final String getStatus () { return STATUS; }

	/**
	 * @return Returns the SITECATEGORY.
	 */
	public final String getSitecategory () { return SITECATEGORY; }

	/**
	 * @param sitename
	 *            The SITENAME to set.
	 */
	public final void setSitename (String sitename) { 
		// Changing the key field marks dirty like any other column.
		SITENAME = sitename;
		dirty = true; 
	}

	/**
	 * @param dirname
	 *            The DIRNAME to set.
	 */
	public final void setDirname (String dirname) { 
		DIRNAME = dirname;
		dirty = true; 
	}

	/**
	 * @param createdon
	 *            The CREATEDON to set.
	 */
	public final void setCreatedon (Timestamp createdon) { 
		// The Timestamp is stored by reference, not copied.
		CREATEDON = createdon;
		dirty = true; 
	}

	/**
	 * @param status
	 *            The STATUS to set.
	 */
	public final void setStatus (String status) { 
		STATUS = status;
		dirty = true; 
	}

	/**
	 * @param expdate
	 *            The EXPDATE to set.
	 */
	public final void setExpdate (Timestamp expdate) { 
		EXPDATE = expdate;
		dirty = true; 
	}

	/**
	 * @param sitecategory
	 *            The SITECATEGORY to set.
	 */
	public final void setSitecategory (String sitecategory) { 
		SITECATEGORY = sitecategory;
		dirty = true; 
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone () throws CloneNotSupportedException {
		// The copy is shallow, so Timestamp fields are shared with the original.
		return super.clone();
	}

}
