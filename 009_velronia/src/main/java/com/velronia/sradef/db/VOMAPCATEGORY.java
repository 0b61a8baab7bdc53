/*
 * Carries MAPCATEGORY column values as protected fields, along with org_ID and a dirty flag.
 * Getters expose the subject, short name, description and tree text, and clone returns a
 * field-by-field copy made by Object.clone, which Cloneable permits.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

public class VOMAPCATEGORY implements Serializable, Cloneable {
    protected boolean dirty = false;
    protected Integer ID;
    protected Integer org_ID;
    protected String SUBJECT;
    protected Integer CATID;
    protected String SHORTNAME;
    protected Integer PARENTID;
    protected String CATDESC;
    protected String CATTREE;

    public final String getSubject() {
        return SUBJECT;
    }

    public final String getShortName() {
        return SHORTNAME;
    }

    public final String getCatDesc() {
        return CATDESC;
    }

    public final String getCatTree() {
        return CATTREE;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
