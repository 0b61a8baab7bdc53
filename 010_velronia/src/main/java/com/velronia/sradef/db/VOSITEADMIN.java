package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Each setter marks the object dirty even when the value is unchanged.
 */
public class VOSITEADMIN implements Serializable, Cloneable {

	protected boolean dirty = false;

	// Primary key(s)...
	protected Integer SAID;
	/**
	 * org_SAID is kept apart from SAID, and no setter here changes either.
	 */
	protected Integer org_SAID;

	// Columns...
	protected String SITENAME;
	protected String LOGIN;
	/**
	 * PASSWORD is stored and returned exactly as given; this class applies no transformation.
	 */
	protected String PASSWORD;
	protected Integer ACCESSLEVEL;
	protected Timestamp CREATEDON;

	/**
	 * @return Returns the SAID.
	 */
	public final Integer getSaid () { return SAID; }

	/**
	 * @return Returns the SITENAME.
	 */
	public final String getSitename () { return SITENAME; }

	/**
	 * @return Returns the LOGIN.
	 */
	public final String getLogin () { return LOGIN; }

	/**
	 * @return Returns the PASSWORD.
	 */
	public final String getPassword () { return PASSWORD; }

	/**
	 * @return Returns the ACCESSLEVEL.
	 */
	public final Integer getAccesslevel () { return ACCESSLEVEL; }

	/**
	 * @param sitename
	 *            The SITENAME to set.
	 */
	public final void setSitename (String sitename) { 
		SITENAME = sitename;
		dirty = true; 
	}

	/**
	 * @param login
	 *            The LOGIN to set.
	 */
	public final void setLogin (String login) { 
		LOGIN = login;
		dirty = true; 
	}

	/**
	 * @param password
	 *            The PASSWORD to set.
	 */
	public final void setPassword (String password) { 
		PASSWORD = password;
		dirty = true; 
	}

	/**
	 * @param accesslevel
	 *            The ACCESSLEVEL to set.
	 */
	public final void setAccesslevel (Integer accesslevel) { 
		// A null level is accepted and still marks dirty.
		ACCESSLEVEL = accesslevel;
		dirty = true; 
	}

	/**
	 * @param createdon
	 *            The CREATEDON to set.
	 */
	public final void setCreatedon (Timestamp createdon) { 
		CREATEDON = createdon;
		dirty = true; 
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone () throws CloneNotSupportedException {
		// The copy is shallow. The CREATEDON Timestamp is shared, and the dirty flag carries over.
		return super.clone();
	}

}
