package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Every setter marks the object dirty, even for an unchanged value, and no getter touches the
 * flag.
 */
public class VOMAPPING implements Serializable, Cloneable {

	protected boolean dirty = false;

	// Primary key(s)...
	protected Integer ID;
	/**
	 * org_ID sits alongside ID. No setter here changes either, nor CREATEDON.
	 */
	protected Integer org_ID;

	// Columns...
	protected String CONTENTFILE;
	protected String SUBJECT;
	protected String DESCRIPTION;
	protected String KEYWORD;
	protected Integer CATID;
	protected String SHORTNAME;
	protected String SITENAME;
	protected Timestamp CREATEDON;
	protected Timestamp LASTMODIFIED;
	protected Integer PARENTID;
	protected String ACCESSKEY;
	/**
	 * DISPLAYORDER has a getter but no setter in this class.
	 */
	protected Integer DISPLAYORDER;

	/**
	 * @return Returns the ID.
	 */
	public final Integer getId () { return ID; }

	/**
	 * @return Returns the SUBJECT.
	 */
	public final String getSubject () { return SUBJECT; }

	/**
	 * @return Returns the DESCRIPTION.
	 */
	public final String getDescription () { return DESCRIPTION; }

	/**
	 * @return Returns the KEYWORD.
	 */
	public final String getKeyword () { return KEYWORD; }

	/**
	 * @return Returns the CATID.
	 */
	public final Integer getCatid () { return CATID; }

	/**
	 * @return Returns the SHORTNAME.
	 */
	public final String getShortname () { return SHORTNAME; }

	/**
	 * @return Returns the SITENAME.
	 */
	public final String getSitename () { return SITENAME; }

	/**
	 * @return Returns the CREATEDON.
	 */
	public Timestamp getCreatedon () { return CREATEDON; }

	/**
	 * @return Returns the LASTMODIFIED.
	 */
	public Timestamp getLastmodified () { return LASTMODIFIED; }

	/**
	 * @return Returns the PARENTID.
	 */
	public final Integer getParentid () { return PARENTID; }

	/**
	 * @return Returns the ACCESSKEY.
	 */
	public final String getAccesskey () { return ACCESSKEY; }

	public final Integer getDisplayOrder () { return DISPLAYORDER; }

	/**
	 * @param subject
	 *            The SUBJECT to set.
	 */
	public final void setSubject (String subject) { 
		SUBJECT = subject;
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
	 * @param keyword
	 *            The KEYWORD to set.
	 */
	public final void setKeyword (String keyword) { 
		KEYWORD = keyword;
		dirty = true; 
	}

	/**
	 * @param catid
	 *            The CATID to set.
	 */
	public final void setCatid (Integer catid) { 
		CATID = catid;
		dirty = true; 
	}

	/**
	 * @param shortname
	 *            The SHORTNAME to set.
	 */
	public void setShortname (String shortname) { 
		SHORTNAME = shortname;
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
	 * @param lastmodified
	 *            The LASTMODIFIED to set.
	 */
	public final void setLastmodified (Timestamp lastmodified) { 
		// The Timestamp is stored by reference, so later changes to it by the caller show through
		// here.
		LASTMODIFIED = lastmodified;
		dirty = true; 
	}

	/**
	 * @param parentid
	 *            The PARENTID to set.
	 */
	public final void setParentid (Integer parentid) { 
		PARENTID = parentid;
		dirty = true; 
	}

	/**
	 * @param accesskey
	 *            The ACCESSKEY to set.
	 */
	public final void setAccesskey (String accesskey) { 
		ACCESSKEY = accesskey;
		dirty = true; 
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone () throws CloneNotSupportedException {
		// The copy is shallow. Both Timestamps are mutable objects shared with the original, and
		// dirty is copied as is.
		return super.clone();
	}

}
