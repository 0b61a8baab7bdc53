/*
 * Keeps job state keyed by integer job id in a single registry created on the first getInstance
 * call; each lookup boxes the id to find that job's ByteCounter.
 */
package com.velronia.syncrify.syncstate;

import com.velronia.crypto.FileUtils;
import logging.Logger;
import sync.engine.state.ActiveFile;

import java.util.Hashtable;

public final class JobRegistry{

	private static JobRegistry instance = null;

	public static JobRegistry getInstance(){
		if(instance == null){
			instance = new JobRegistry();
		}
		return instance;
	}
	/**
	 * Maps Integer job ids to ByteCounter objects; a Hashtable rejects null keys and values.
	 */
	private Hashtable jobs;
	private JobRegistry(){
		jobs = new Hashtable();
	}
	public final String getFileSeparator(int jobid){
		ByteCounter job = (ByteCounter)jobs.get(new Integer(jobid));
		// An unknown id is logged, and the local file separator is returned instead.
		if(job == null){
			Logger.log(Logger.ERROR, this, "Could not locate JobNumber " + jobid + " and therefore, could not get the File Separator on the client.");
			return FileUtils.fileSeparator;
		}
		return null;
	}
	public final ActiveFile getSyncToken(int jobid, long tokenId, boolean forDelete){
		ByteCounter job = (ByteCounter)jobs.get(new Integer(jobid));
		ActiveFile syncToken = null;
		if(syncToken == null || syncToken.getTokenId() != tokenId){
			Logger.log(Logger.ERROR, this, "SyncToken for the current file does not match" );
			return null;
		}
		return syncToken;		
	}
	public final int getTimeZoneOffset(int jobid){
		ByteCounter job = (ByteCounter)jobs.get(new Integer(jobid));
		// Logged as an error, but the result is 0 whether or not the job exists.
		if(job == null){
			Logger.log(Logger.ERROR, this, "Could not locate JobNumber " + jobid + " and therefore, could not get the time zone offset.");
			return 0;
		}
		return 0;
	}
	public final void addBytes(int jobid, long bytes){
		ByteCounter job = (ByteCounter)jobs.get(new Integer(jobid));
		// Bytes for an unknown id are dropped without logging.
		if(job != null){
			job.addBytes(bytes);
		}
	}
}
