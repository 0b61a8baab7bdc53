/*
 * Runs one UDP listener thread that keeps a table of running jobs reported by other processes.
 * run() blocks for each datagram, parses its text into a VersionInfo and dispatches on its type: 1
 * adds a job, 2 updates its path and revision, 7 removes it, 3 answers with the stored entry
 * re-typed as 4, and 5 answers with the job numbers as type 6. Every reply goes back to the
 * sender's address and port on the same socket. The jobs table is keyed by job number and is
 * shared by handleRequest, sendJobList and purgeStaleJobs, which drops stale entries at most once
 * every 15 seconds.
 */
package com.velronia.syncrify.client.service;

import com.velronia.syncrify.common.ClientProfile;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.VersionInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * This thread keeps listening for incoming messages from client.
 */
public final class JobMonitorThread extends Thread {

    /* 
     * Only one instance of this monitoring thread should be enough to handle all jobs.
     */
    private static JobMonitorThread instance = null;
    
    /**
     * True only once the socket is bound; the launcher starts the thread only when this is true,
     * because run() reads from the socket.
     */
    private boolean running = false;
    
    private DatagramSocket socket = null;
    
    /**
     * Job number (Integer) to its VersionInfo. Type 1 requests fill it; type 7 requests and the
     * stale purge empty it.
     */
    private Hashtable jobs = new Hashtable();
    
    /**
     * Time in ms of the last purge. Starting at 0 lets the first purge run on the first packet.
     */
    private long lastCleanup = 0;
    
    /**
     * A monitoring port of zero or less, or a bind failure, leaves running false and socket null.
     */
    private JobMonitorThread() {
        super("ClientJobMonitorThread");
        try {
            int port = ClientProfile.getInstance().getJobMonitoringPort(); 
            if (port <= 0) { // if port is not positive, that means monitor service isn't enabled. 
                running = false;
                return;
            }
            socket = new DatagramSocket(port);
            ActivityLog.log(ActivityLog.INFO, this, "Monitor server is open for business on port " + port);
            running = true;
        } catch (SocketException e) {
            ActivityLog.log(ActivityLog.ERROR, this, "Unable to create UDP socket for job monitoring. " + e.getMessage());
        }               
    }
    
    /**
     * Lazily creates the one instance on the first call, so the port is bound only then; later
     * calls return the same object.
     */
    public static JobMonitorThread getInstance() {
        if (instance == null) {
            instance = new JobMonitorThread();
        }
        return instance;
    }       
    
    private void purgeStaleJobs() {
        
        // Skips the scan if the last purge was under 15000 ms ago. For example, with lastCleanup
        // at 100000 the scan is skipped until now reaches 115000, where 115000 - 15000 = 100000 is
        // no longer smaller.
        if (lastCleanup > System.currentTimeMillis() - 15000) {
            return;
        }
        
        // Now go through all the entries and scan for ones that are stale
        Enumeration jobs = this.jobs.keys();
        
        // Stale keys are gathered first and removed afterwards rather than while walking the key
        // enumeration.
        List staleKeys = new ArrayList();
        while (jobs.hasMoreElements()) {
            Integer key = (Integer) jobs.nextElement();
            VersionInfo vinfo = (VersionInfo) this.jobs.get(key);
            if (vinfo.isStale()) {
                staleKeys.add(key);
            }                       
        }
        
        int removed = 0;
        for (int i = 0; i < staleKeys.size(); i++) {
            this.jobs.remove(staleKeys.get(i));
            removed++;
        }
        
        if (removed > 0) {
            ActivityLog.log(ActivityLog.INFO, this, "Removed " + removed + " stale entry from running jobs table in the Job Monitor.");
        }
        
        // The stamp is taken after the scan, so the 15-second window counts from the end of this
        // purge.
        lastCleanup = System.currentTimeMillis();
    }
    
    public final boolean isRunning() {
        return running;
    }
    
    @Override
    public final void run() {
        
        while (running) {
            
            // A fresh 512-byte buffer for each packet; receive cuts longer datagrams to 512 bytes.
            byte [] buffer = new byte[512];
            try {
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                socket.receive(dp);
                int bytesRead = dp.getLength();
                // Decodes only the received length with the platform default charset, so buffer
                // bytes past the datagram are not read.
                String msg = new String(dp.getData(), 0, bytesRead);
                
                ActivityLog.log(ActivityLog.DEBUG, "ClientJobMonitor", "Received: " + msg + " - [" + bytesRead + " - " + msg.length() + "]");
                
                // Blank messages get no reply but still let the purge run.
                if (msg.trim().length() > 0) {
                    handleRequest(dp, msg);    
                }
                // The purge runs only after a packet arrives, because receive blocks; with no
                // traffic, stale jobs stay in the table.
                purgeStaleJobs();
               
            } catch (IOException e) {
                ActivityLog.log(ActivityLog.ERROR, this, "Unable to process incoming UDP message. " + e.getMessage());
            } 
            
        }
        
        // Reached only once running is false.
        socket.close();
        ActivityLog.log(ActivityLog.INFO, this, "Monitor server is shutting down");
    }

    /**
     * Returns false only when the text fails to parse into a VersionInfo. Unknown types get no
     * reply and still return true.
     */
    private boolean handleRequest(DatagramPacket packet, String msg) {
        
        try {
            VersionInfo vinfo = new VersionInfo(msg);
            if (vinfo.getType() == 1) {
                
                // Job numbers must be positive; zero or less gets the error reply. Adding a number
                // already present replaces its entry.
                if (vinfo.getVersion() > 0) {
                    ActivityLog.log(ActivityLog.DEBUG, "ClientJobMonitor", "New job discovered: " + vinfo.getVersion());
                    jobs.put(vinfo.getVersion(), vinfo);                    
                    sendStatus(packet, "Ok - job added");
                    
                } else {
                    ActivityLog.log(ActivityLog.WARN, this, "Received a request with invalid job number. " + msg);
                    sendErrorCode(packet, -1);
                }
                
            } else if (vinfo.getType() == 2) {
                
                // Only a known job is updated. Path and revision are copied from the message into
                // the stored entry, so its other fields stay as they were.
                VersionInfo existing = (VersionInfo) jobs.get(new Integer(vinfo.getVersion()));
                if (existing != null) {
                    existing.setPath(vinfo.getPath(), true);  
                    existing.setRevision(vinfo.getRevision());
                    sendStatus(packet, "Ok - message updated");
                    ActivityLog.log(ActivityLog.DEBUG, "ClientJobMonitor", "Job status sent for: " + vinfo.getVersion() + " - " + vinfo.getPath());
                } else {
                    sendErrorCode(packet, -1);
                    ActivityLog.log(ActivityLog.DEBUG, "ClientJobMonitor", "No job found where number matches: " + vinfo.getVersion());
                }                
                
            } else if (vinfo.getType() == 7) {
                
                // Removing an unknown job number answers with the error reply, not a status.
                VersionInfo existing = (VersionInfo) jobs.get(new Integer(vinfo.getVersion()));
                if (existing != null) {
                    jobs.remove(new Integer(vinfo.getVersion()));
                    sendStatus(packet, "Ok - job removed");
                    ActivityLog.log(ActivityLog.DEBUG, "ClientJobMonitor", "Job removed: " + vinfo.getVersion());
                } else {
                    sendErrorCode(packet, -1);
                }           
                
            } else if (vinfo.getType() == 3) {
                
                // Status query: the stored entry is sent back re-typed as 4.
                VersionInfo existing = (VersionInfo) jobs.get(new Integer(vinfo.getVersion()));
                if (existing != null) {
                    sendResponse(packet, existing.copyWithType(4));
                } else {
                    sendErrorCode(packet, -1);
                }
                
            } else if (vinfo.getType() == 5) {
                
                sendJobList(packet);
            }
        } catch (VelroniaException e) {
            ActivityLog.log(ActivityLog.WARN, this, "Received an invalid data from either SCA or SSV. Data: " + msg + ". Error: " + e.getMessage());
            return false;
        }
        
        return true;
    }

    /**
     * Jobs 12 and 15 give "12,15," in the table's enumeration order, since every key is followed
     * by a comma, the last included. An empty table sends an empty string.
     */
    private boolean sendJobList(DatagramPacket packet) {
        
        Enumeration keys = this.jobs.keys();
        
        StringBuffer sb = new StringBuffer();
        while (keys.hasMoreElements()) {
            sb.append(keys.nextElement()).append(',');
        }
        
        VersionInfo vinfo = new VersionInfo(6, -1, 0, sb.toString());
        return sendResponse(packet, vinfo);
    }

    /**
     * Every error reply is the same type -1 message with text ERROR.
     */
    private boolean sendErrorCode(DatagramPacket packet, int err) {
        VersionInfo vinfo = new VersionInfo(-1, -1, 0, "ERROR");
        return sendResponse(packet, vinfo);
    }
    
    /**
     * Success replies are type 0, with the status text as the path.
     */
    private boolean sendStatus(DatagramPacket packet, String status) {
        VersionInfo vinfo = new VersionInfo(0, -1, 0, status);
        return sendResponse(packet, vinfo);
    }
        
    /**
     * Takes a version info and sends it back to the sender of the packet
     */
    private boolean sendResponse(DatagramPacket packet, VersionInfo vinfo) {
        
        // A send failure is logged and yields false; the request is not retried.
        byte [] buf = vinfo.toBytes();
        
        InetAddress ia = packet.getAddress();
        int remotePort = packet.getPort();
                
        DatagramPacket dp = new DatagramPacket(buf, buf.length, ia, remotePort);
        try {
            socket.send(dp);
            return true;
        } catch (IOException e) {
            ActivityLog.log(ActivityLog.ERROR, this, "Unable to send response back to either SCA or SSV");
        }
        return false;
    }
}
