package com.velronia.sradef.db;

import java.io.Serializable;

/**
 * Each setter marks dirty, including one that stores the same value again.
 */
public class VOCATEGORY implements Serializable, Cloneable {

	protected boolean dirty = false;

	// Primary key(s)...
	protected Integer CATID;
	/**
	 * org_CATID is separate from CATID, and no setter here changes either.
	 */
	protected Integer org_CATID;

	// Columns...
	protected Integer PARENTID;
	protected String DESCRIPTION;
	protected String PARENTTREE;
	protected String SITENAME;

	/**
	 * @return Returns the CATID.
	 */
	public final Integer getCatid () { return CATID; }

	/**
	 * @return Returns the DESCRIPTION.
	 */
	public final String getDescription () { return DESCRIPTION; }

	/**
	 * @return Returns the PARENTTREE.
	 */
	public final String getParenttree () { return PARENTTREE; }

	/**
	 * @param parentid
	 *            The PARENTID to set.
	 */
	public final void setParentid (Integer parentid) { 
		// A null is stored as given and still marks the object dirty.
		PARENTID = parentid;
		dirty = true; 
	}

	/**
	 * @param description
	 *            The DESCRIPTION to set.
	 */
	public final void setDescription (String description) { 
		DESCRIPTION = description;
		dirty = true; 
	}

	/**
	 * @param parenttree
	 *            The PARENTTREE to set.
	 */
	public final void setParenttree (String parenttree) { 
		PARENTTREE = parenttree;
		dirty = true; 
	}

	/**
	 * @param sitename
	 *            The SITENAME to set.
	 */
	public final void setSitename (String sitename) { 
		SITENAME = sitename;
		dirty = true; 
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone () throws CloneNotSupportedException {
		// The copy is shallow and keeps the dirty state of the original.
		return super.clone();
	}

}
