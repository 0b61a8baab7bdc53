package com.velronia.sradef.util;

import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Who Is On class captures the IP address and group of visitors; entries expire after 10 minutes
 * 
 */
public final  class WhoIsOnTracker  implements ScheduledTask{
	/**
	 * run() replaces this Vector with a new one rather than removing expired entries in place.
	 */
	private List visitors = new Vector(100);
	private static WhoIsOnTracker instance = null;
	
	/**
	 * Do not allow anyone to instantiate this class, so mark constructor private
	 */
	private WhoIsOnTracker(){
		// Registers with the scheduler on the first getInstance call, so pruning starts only after
		// that.
		TaskScheduler.getInstance().addTask(this);
	}
	
	/**
	 * Adds a visitor and its address to the list.
	 * 
	 * @return number of entries in the list
	 * @param remoteAddress the host address
	 * @param cookieName not used
	 * @param ipKeyInHeader not used
	 * @param group the group
	 */
	public final int addVisitor(String remoteAddress, String cookieName, String ipKeyInHeader, String group){
		// Every call appends a new entry, so repeat visits from one address count separately until
		// they expire.
		VisitorInfo visitorInfo = new VisitorInfo(this);
		visitorInfo.address = remoteAddress;
		visitorInfo.group = group;
		visitorInfo.timestamp = System.currentTimeMillis();
		
		visitors.add(visitorInfo);
		return visitors.size();
	}
		
	
	/**
	 * Singleton method.
	 * @return the single instance
	 */
	static public WhoIsOnTracker getInstance(){
		if(instance == null)
			instance = new WhoIsOnTracker();
		
		return instance;
	}
	
	@Override
	public final String getName() {
		return ("Who Is On");
	}
	
	/**
	 * If a group parameter is not passed, then returns all. Otherwise, returns
	 * only those from the requested group.
	 * @param group the group
	 * @return  List of matching VisitorInfo objects
	 */
	final public List getVisitorsByGroup(String group){
		// A null or empty group returns the live list itself, not a copy.
		if(group == null || group.length() == 0)
			return visitors;
		else{
			List temp = new ArrayList(50);
			for(int i=0; i<visitors.size(); i++)
				if(((VisitorInfo)visitors.get(i)).group.equals(group))
					temp.add(visitors.get(i));
			
			return temp;
		}
	}
	
	@Override
	public final void run(boolean flag) {
		// A true flag skips pruning entirely.
		if (flag) return;
		
		// This method is called periodically, nukes older entries
		List temp = new Vector(300);
		// The cutoff is now minus 600000 ms, and an entry stamped exactly at the cutoff is
		// dropped.
		long t1	= System.currentTimeMillis() - 1000 * 60 * 10; // Ten minutes old
		
		for(int i=0; i<visitors.size(); i++)
			if(((VisitorInfo)visitors.get(i)).timestamp > t1)
				temp.add(visitors.get(i));
		
		// Clearing before the swap empties the old list, so a caller still holding it from
		// getVisitorsByGroup sees it empty.
		visitors.clear();
		visitors = temp;
	}
	
	
}
