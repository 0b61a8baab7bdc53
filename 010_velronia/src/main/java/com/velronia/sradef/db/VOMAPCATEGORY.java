package com.velronia.sradef.db;

import java.io.Serializable;

/**
 * This class has getters only, so nothing here ever sets dirty.
 */
public class VOMAPCATEGORY implements Serializable, Cloneable {

	protected boolean dirty = false;

	// Primary key(s)...
	protected Integer ID;
	/**
	 * org_ID is kept apart from ID, and neither is changed here.
	 */
	protected Integer org_ID;

	// Columns...
	protected String SUBJECT;
	protected Integer CATID;
	protected String SHORTNAME;
	protected Integer PARENTID;
	protected String CATDESC;
	protected String CATTREE;

	/**
	 * @return Returns the SUBJECT.
	 */
	public final String getSubject () { return SUBJECT; }

	/**
	 * @return Returns the SHORTNAME.
	 */
	public final String getShortname () { return SHORTNAME; }

	/**
	 * @return Returns the CATDESC.
	 */
	public final String getCatdesc () { return CATDESC; }

	/**
	 * @return Returns the CATTREE.
	 */
	public final String getCattree () { return CATTREE; }

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone () throws CloneNotSupportedException {
		// The copy is shallow and shares every field value with the original.
		return super.clone();
	}

}
