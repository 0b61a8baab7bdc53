package com.velronia.sradef.util;

import com.velronia.commons.util.housekeeping.HousekeepingManager;
import com.velronia.commons.util.housekeeping.HousekeepingTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This is a singleton class. Each classloader will have one instance of this class.
 */
public final class WhoIsOnTracker implements HousekeepingTask{
	
	/**
	 * A Vector, so each single call is synchronized. The loops below read it by index.
	 */
	private List sessions;
	private static WhoIsOnTracker instance = null;

	private WhoIsOnTracker(){
		
		this.sessions = new Vector( 100 );
		
		// Add this instance to the list of registered objects
		HousekeepingManager.getInstance().register(this);
	}

	/**
	 * Returns the list size after adding, which includes expired entries not yet purged. The same
	 * user may be added many times.
	 */
	public final int addSession( String type, String tab, String coll, String user ){
		
		// 1. Add to the list
		SessionEntry entry = new SessionEntry(this);
		entry.address = type;
		entry.user = user;
		entry.timestamp = System.currentTimeMillis();
		this.sessions.add( entry );
		
		return this.sessions.size();
	}
	
	public static WhoIsOnTracker getInstance(){
		if ( instance == null ) instance = new WhoIsOnTracker();
		return instance;
	}

	public final String getName() {
		return "Who Is On";
	}

	public final List getSessionsByUser( String user ){
		
		// A null or empty user returns the live list itself, not a copy. Otherwise every entry
		// must have a non-null user.
		if ( user == null || user.length() == 0 ) return this.sessions;

		List list = new ArrayList( 50 );
		for (int i = 0; i < this.sessions.size(); i++) {
			if ( ((SessionEntry) this.sessions.get(i)).user.equals( user ) ) list.add( (SessionEntry) this.sessions.get(i) );
		}
		return list;
	}
	
	/**
	 * Passing true does nothing. Passing false keeps only entries newer than 10 minutes; for
	 * example, at now = 1,000,000 ms, entries stamped 400,000 or earlier are dropped.
	 */
	public final void purgeExpired(boolean purge){
		
		if ( purge ) return;
		
		List arrayTemp = new Vector( 300 );

		// 1. Calculate the expiry time
		long expire = System.currentTimeMillis() - ( 10 * 60 * 1000 );

		// 2. Loop through all entries
		for (int i = 0; i < this.sessions.size(); i++) {
			if ( ((SessionEntry) this.sessions.get(i)).timestamp > expire ){
				arrayTemp.add( ((SessionEntry) this.sessions.get(i) ));	
			}
		}

		// 3. Replace the existing list
		this.sessions.clear();
		this.sessions = arrayTemp;
	}
}
