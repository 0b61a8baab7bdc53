package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.access.AccessPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is responsible for trackign login attempts. Using this, one can identify the number of 
 * attempts that originate from an IP address and act accordingly based on pre-defined rules. 
 * 
 * This class implements a singleton pattern with a private constructor. The static method getInstance
 * must be used to get an instance of this class. 
 */
public final class LoginAttemptTracker {
	/**
	 * Singleton for this class.
	 */
	private static LoginAttemptTracker instance = null;
	
	/**
	 * Gets an instance of this class
	 * @return an instance of this class
	 */
	public static LoginAttemptTracker getInstance(){
		if (instance == null){
			instance = new LoginAttemptTracker();
		}
		// Lockout time in minutes
		int attemptLockDuration = 10;	// 10 minutes
		try { 
			// The property is read on every call, so a changed lockout time applies at the next
			// getInstance; an unparsable value is logged and the 10-minute default kept.
			attemptLockDuration = Integer.parseInt(System.getProperty("ip.lockout.time", "10")); 
		} catch (NumberFormatException e) {
			LoggingFW.log(LoggingFW.ERROR, instance, "Invalid value specified for 'ip.lockout.time' - " 
					+ System.getProperty("ip.lockout.time") ); 
		}

		// Before returning the instance, look through pervious attempts and weed out
		// those that are beyond the time. 
		long now = System.currentTimeMillis();
		// With the default of 10 minutes, the cutoff is now minus 600,000 ms; the 60L keeps the
		// product in long arithmetic.
		now = now - (attemptLockDuration * 60L * 1000);	// Oldest date beyond which no attempt
														// record will be kept. 
		
		// Remove records older than "x" minutes. 
		for (int i=instance.attempts.size()-1; i>=0; i--){
			AttemptRecord record = (AttemptRecord)instance.attempts.get(i);
			if (record.lastTime < now){
				// Removing by index works because the loop runs backwards, so the indices still to
				// be visited do not shift.
				instance.attempts.remove(i);
			}
		}
		
		// Pruning happens only here, so expired records remain until the next getInstance call.
		return instance;
	}

	/**
	 * This is the sole private constructor
	 */
	private LoginAttemptTracker(){
		loginListeners = new ArrayList();
		attempts = new Vector();
	}
	
	/**
	 * The list of listeners. 
	 */
	private List loginListeners = null;
	
	/**
	 * Adds a listener to this tracker. Listeners are never removed. 
	 * @param inpListener the listener to add
	 */
	public final void addListener(AccessPolicy inpListener){
		// Duplicates are not checked; a listener added twice is consulted twice.
		loginListeners.add(inpListener);
	}
	
	/**
	 * A vector containing attempt records. The records are added to the vector as failed attempts occur and
	 * are removed once they are older than the lockout time. 
	 */
	private List attempts;
	
	/**
	 * Clears all pervious login attempts that may have been recorded
	 * @return the number of records that were in this before being cleared 
	 */
	public final int clearAttempts (){
		int size = attempts.size();
		attempts.clear();
		return size; 
	}
	
	/**
	 * The addresses that failed to log in within the lockout window; these are the ones the
	 * policies block.
	 * @return list of IP addresses
	 */
	public final List getBlacklistedIps(){
		// Every tracked address is listed whatever its count, including one with a single failure.
		List ips = new ArrayList(attempts.size());
		for (int i=0; i<attempts.size(); i++){
			ips.add(((AttemptRecord)attempts.get(i)).address);
		}
		return ips;
	}

	/**
	 * Returns the addresses whose failed login attempts within the lockout time reached the given
	 * count, the ones blocked from logging in.
	 * @param maxErrors number of failed attempts that blocks an address
	 * @return list of addresses (String)
	 */
	public final List getBlockedAddresses (int maxErrors){
		List list = new ArrayList();
		for (int i=0; i<attempts.size(); i++ ){
			AttemptRecord record = (AttemptRecord)attempts.get(i);
			// A maxErrors of zero or less returns every tracked address.
			if (record.count >= maxErrors){
				list.add(record.address);
			}
		}
		return list;
	}
	
	/**
	 * Looks for a given attempt record, given its associated IP address. 
	 * @param inpAddress to look for in the previous attempts
	 * @return the record itself, if one exists. 
	 */
	private AttemptRecord findAttempt (String inpAddress){
		for (int i=0; i<attempts.size(); i++ ){
			// Exact string match; each address has at most one record because recordAttempt adds
			// one only after this lookup misses.
			if (((AttemptRecord)attempts.get(i)).address.equals(inpAddress)){
				return (AttemptRecord)attempts.get(i); 
			}
		}
		return null;
	}
	
	/** 
	 * Asks the registered listeners about a login attempt. Only addresses that already have
	 * a recorded failed attempt are checked. When a listener answers true, the attempt count
	 * of the address is increased.
	 * 
	 * @param inpRequest the request of the login attempt
	 * @param inpLoginName the login name used
	 * @param inpPass the password used
	 * @return true if a listener answered true for this attempt, that is, the attempt is blocked. 
	 */
	public final boolean isBlocked (HttpServletRequest inpRequest, String inpLoginName, String inpPass){
		// The first listener that answers true ends the loop, and later listeners are not asked.
		for (int i=0; i<loginListeners.size(); i++){
			AttemptRecord record = findAttempt (inpRequest.getRemoteAddr());
			// An address with no failed-attempt record is never blocked, whatever the listeners
			// would answer.
			if (record != null){						// Ip Attempt record is present
				boolean result = ((AccessPolicy)loginListeners.get(i)).
					checkAccess(inpRequest, inpLoginName, record.count);
				if (result){
					long now = System.currentTimeMillis();
					// A blocked attempt raises the count without touching lastTime, so it does not
					// extend how long the record is kept.
					record.count++;
					return true;
				}
			}
		}
		
		return false;		// No listener answered true
	}

	/**
	 * This method records an occurrence of a login attempt by an IP address. 
	 * @param inpRequest the request of the login attempt
	 * @param inpLoginName the login name used
	 * @param inpPass the password used
	 * @param inpSuccess true if the login attempt was successful
	 */
	public final void recordAttempt (HttpServletRequest inpRequest, String inpLoginName, String inpPass, boolean inpSuccess){
		String remoteIp = inpRequest.getRemoteAddr();
		// Only failures create or update a record; a success leaves an existing record and its
		// count unchanged.
		if (inpSuccess == false){
			AttemptRecord attemptRecord;
			if ( (attemptRecord = findAttempt(remoteIp)) == null ){		// This is the 1st occurrence of Fail attempt
				attemptRecord = new AttemptRecord(this, remoteIp);
				attempts.add(attemptRecord);
			}
			long now = System.currentTimeMillis();
			// Each failure refreshes lastTime, so the record expires lockout minutes after the
			// latest failure, not the first.
			attemptRecord.lastTime = now;
			attemptRecord.count++;
			LoggingFW.log(LoggingFW.INFO, this, remoteIp + " is being added as incorrect login.");
			
		}
		
		// The lookup happens after the update so listeners see the new count, or 0 for an address
		// with no record; they are told about successes too.
		AttemptRecord record = findAttempt (inpRequest.getRemoteAddr());
		for (int i=0; i<loginListeners.size(); i++){
			((AccessPolicy)loginListeners.get(i)).
				recordAccess(inpRequest, inpLoginName, inpSuccess, (record != null ? record.count : 0));
		}
	}
	
	
	
}
