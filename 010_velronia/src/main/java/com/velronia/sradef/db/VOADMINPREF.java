package com.velronia.sradef.db;

import java.io.Serializable;

/**
 * Every setter marks the object dirty, even when the value is unchanged. Getters never do.
 */
public class VOADMINPREF implements Serializable, Cloneable {

	protected boolean dirty = false;

	// Primary key(s)...
	protected Integer PID;
	/**
	 * org_PID is kept apart from PID, and nothing here sets either one.
	 */
	protected Integer org_PID;

	// Columns...
	protected Integer SAID;
	protected String PNAME;
	protected String PVALUE;

	/**
	 * @return Returns the PNAME.
	 */
	public final String getPname () { return PNAME; }

	/**
	 * @return Returns the PVALUE.
	 */
	public final String getPvalue () { return PVALUE; }

	/**
	 * @param said
	 *            The SAID to set.
	 */
	public final void setSaid (Integer said) { 
		SAID = said;
		dirty = true; 
	}

	/**
	 * @param name
	 *            The PNAME to set.
	 */
	public final void setPname (String name) { 
		PNAME = name;
		dirty = true; 
	}

	/**
	 * @param value
	 *            The PVALUE to set.
	 */
	public final void setPvalue (String value) { 
		PVALUE = value;
		dirty = true; 
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone () throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares its String and Integer fields and carries
		// the same dirty flag.
		return super.clone();
	}

}
