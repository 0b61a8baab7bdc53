package com.velronia.syncrify.api.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * This is a Value Object class of the SYNUSERS table. A Value Object object
 * represents a single row of a table, and has no behavior. That is, this
 * object stores just the data of a table; it cannot insert data into the table
 * or update the table or delete data from the table.
 */
public class VOSynusers implements Serializable, Cloneable {

    /**
     * Flag that is set by most setters when a property changes after object
     * creation.
     */
    protected boolean dirty = false;

    /**
     * Field names match the SYNUSERS columns selected by UserRecordQuery. ISACTIVE through
     * REPORTRECIPIENT are the optional columns, selected only when they exist.
     */
    protected String LOGINEMAIL;
    protected String org_LOGINEMAIL;
    protected String PASSWORD;
    protected String FULLNAME;
    protected String REPPATH;
    protected String ALLOWEDIP;
    protected String DISKQUOTA;
    protected Integer NUMVER;
    protected Integer DRDAYS;
    protected Timestamp CREATEDON;
    protected String ISACTIVE;
    protected String SELFILTER;
    protected Integer BANDWIDTH;
    protected Long DISKUSED;
    protected String REPORTRECIPIENT;

    /**
     * Shallow copy: the clone shares the same Timestamp instance, so changing it in place affects
     * both objects.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // Getter and Setter methods
    public final String getAllowedIP() {
        return ALLOWEDIP;
    }

    public final Integer getBandwidth() {
        return BANDWIDTH;
    }

    public final Timestamp getCreatedOn() {
        return CREATEDON;
    }

    public final String getDiskQuota() {
        return DISKQUOTA;
    }

    public final Integer getDrDays() {
        return DRDAYS;
    }

    public final String getFullName() {
        return FULLNAME;
    }

    public final String getIsActive() {
        return ISACTIVE;
    }

    public final String getLoginEmail() {
        return LOGINEMAIL;
    }

    public final Integer getNumVer() {
        return NUMVER;
    }

    public final String getPassword() {
        return PASSWORD;
    }

    public final String getRepPath() {
        return REPPATH;
    }

    public final String getSelFilter() {
        return SELFILTER;
    }

    public final void setAllowedIP(String allowedIP) {
        this.ALLOWEDIP = allowedIP;
        this.dirty = true;
    }

    public final void setBandwidth(final Integer str) {
        BANDWIDTH = str;
        this.dirty = true;
    }

    public final void setCreatedOn(final Timestamp str) {
        CREATEDON = str;
        this.dirty = true;
    }

    public final void setDiskQuota(String diskQuota) {
        this.DISKQUOTA = diskQuota;
        this.dirty = true;
    }

    public final void setDiskUsed(final Long str) {
        DISKUSED = str;
        this.dirty = true;
    }

    public final void setDrDays(final Integer str) {
        DRDAYS = str;
        this.dirty = true;
    }

    public final void setFullName(String fullName) {
        this.FULLNAME = fullName;
        this.dirty = true;
    }

    /**
     * Unlike most setters, this one does not mark the record dirty.
     */
    public final void setIsActive(final String str) {
        ISACTIVE = str;
    }

    public final void setLoginEmail(String loginEmail) {
        this.LOGINEMAIL = loginEmail;
        this.dirty = true;
    }

    public final void setNumVer(final Integer str) {
        NUMVER = str;
        this.dirty = true;
    }

    public final void setPassword(String password) {
        this.PASSWORD = password;
        this.dirty = true;
    }

    public final void setRepPath(String repPath) {
        this.REPPATH = repPath;
        this.dirty = true;
    }

    /**
     * Does not mark the record dirty.
     */
    public final void setSelFilter(final String str) {
        SELFILTER = str;
    }

    public final String getReportRecipient() {
        return REPORTRECIPIENT;
    }

    /**
     * Does not mark the record dirty.
     */
    public final void setReportRecipient(final String str) {
        REPORTRECIPIENT = str;
    }

}
