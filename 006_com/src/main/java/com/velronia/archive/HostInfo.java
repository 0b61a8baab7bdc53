package com.velronia.archive;

import com.velronia.logging.Logger2;
import com.velronia.circular.BlockSignature;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class HostInfo {
    
    private BlockSignature [] filters;
    
    // -----------------------------------------------
    private static String[] getAllIpAddresses() {
        // This collects every address of every interface, loopback and IPv6 included, as text. It
        // returns null only when enumerating the interfaces throws a SocketException.
        List   ips = new ArrayList(10); // Typically, the number of IP addresses will be smaller than this
        try {        
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            while(e.hasMoreElements()) {
                NetworkInterface n = (NetworkInterface) e.nextElement();
                Enumeration ee = n.getInetAddresses();
                while (ee.hasMoreElements()) {
                    InetAddress i = (InetAddress) ee.nextElement();
                    ips.add(i.getHostAddress());
                }
            }  
        }
        catch (SocketException ex) {
            return null;
        }        
        return (String[]) ips.toArray(new String[1]);
    }

    // ----------------------------------------------------------------------------------
    /** Returns network card's local IP address. If unable to figure out, returns 127.0.0.1 */
    public static String getLocalIp() {
        String[] ips = getAllIpAddresses();
        if (ips == null) {
            return "127.0.0.1";
        }

        for (int i = 0; i < ips.length; i++) {
            if (ips[i].equals("127.0.0.1")) {
                continue;
            }
            if (CommonUtils.isIpAddress(ips[i])) {
                return ips[i];
            }
        }
        return "127.0.0.1";
    }

    // ----------------------------------------------------------------------------------
    /** Returns the MAC address of the first network interface that is up, not loopback, point-to-point or virtual */
    public static String getMacAddress() {
        String mac = "";
        try {
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface n = (NetworkInterface) e.nextElement();

                // A SocketException from any of these checks ends the whole loop, and the method
                // then returns an empty string.
                if (n.isLoopback()) {
                    Logger2.log(Logger2.DEBUG, "HostInfo", "Skipping " + n.getName() + " - Loopback");
                    continue;
                }

                if (n.isPointToPoint()) {
                    Logger2.log(Logger2.DEBUG, "HostInfo", "Skipping " + n.getName() + " - PointToPoint");
                    continue;
                }

                if (!n.isUp()) {
                    Logger2.log(Logger2.DEBUG, "HostInfo", "Skipping " + n.getName() + " - Not UP");
                    continue;
                }

                if (n.isVirtual()) {
                    Logger2.log(Logger2.DEBUG, "HostInfo", "Skipping " + n.getName() + " - Virtual");
                    continue;
                }

                byte[] hardwareAddress = n.getHardwareAddress();
                if (hardwareAddress == null) {
                    continue;
                }
                // The MAC is turned into uppercase hex without separators, so the bytes 00 1A 2B
                // become "001A2B". An interface without a hardware address is skipped.
                String s = DigestUtils.toHex(hardwareAddress);
                return s.toUpperCase();
            }
        } catch (SocketException ex) {
            Logger2.log(Logger2.ERROR, "HostInfo", ex.getMessage());
        }
        return mac;
    }

    // ----------------------------------------------------------------------------------
    /**
     * Returns the host name of the machine as retrieved from the operating
     * system
     * 
     * @param displayWarnings
     *            If warnings need to be displayed
     */
    public static String getHostName2(boolean displayWarnings) {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            return addr.getHostName();
        } catch (Exception e) {
            if (displayWarnings) {
                Logger2.log(Logger2.ERROR, "HostInfo", "Unable to get retrieve machine's host name from the OS. " + e.getMessage());
            }
            // Any failure, such as an unresolvable local host, yields an empty string, and it is
            // logged only when displayWarnings is true.
            return "";
        }
    }
    

    /**
     * Search is made amongst the available interfaces for one with the given
     * MAC address. If failed, the MAC address of the current interface is
     * returned.
     */
    public static String findInterfaceByMac(String macUsed) {

        if (macUsed == null || macUsed.trim().length() == 0) {
            return HostInfo.getMacAddress();
        }

        try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = (NetworkInterface) interfaces.nextElement();
                // Unlike getMacAddress, this loop applies no up, loopback or virtual filters. Only
                // interfaces without a hardware address are skipped.
                byte[] mac = iface.getHardwareAddress();
                if (mac == null) {
                    continue;
                }
                String s = DigestUtils.toHex(mac);
                // The comparison is case-insensitive but uses separator-free hex, so "001a2b"
                // matches while "00-1A-2B" does not.
                if (s.equalsIgnoreCase(macUsed)) {
                    return s.toUpperCase();
                }
            }
        } catch (SocketException ex) {
            Logger2.log(Logger2.ERROR, "HostInfo", ex.getMessage());
        }
        // Reached when no interface matches or enumeration fails; it then falls back to the first
        // suitable interface's MAC.
        return getMacAddress();
    }
    
    public File getBaseFile() {return null;}

    public File getChunkFile(long ndx, int algo) {
        // Algorithm 4 gives no chunk file. Any other value gives "<ndx>.chunk", for example
        // "7.chunk".
        switch (algo) {
        case 4:
            return null;
        default:
            // The property defaults to "true", so chunks go to java.io.tmpdir unless it is set to
            // something else. In that case the file sits next to getBaseFile, which must then
            // return a file that has a parent.
            if (System.getProperty("use.temp.dir.for.chunks", "true").equalsIgnoreCase("true")) {
                return new File(System.getProperty("java.io.tmpdir"), ndx + ".chunk");
            }
            return new File(getBaseFile().getParent(), ndx + ".chunk");
        }
    }

    // ----------------------------------------------------------------------
    public void ensureParentDir() {
        // Expects getBaseFile to return a file that has a parent directory, and creates that
        // directory and any missing ancestors.
        File f = getBaseFile();
        File p = f.getParentFile();
        if (!p.exists()) {
            p.mkdirs();
        }
    }

    /**
     * These getters return fixed values (0 or null) in this class.
     */
    public int getCount() {
        return 0;
    }

    public long getLength() {
        return 0;
    }

    public String getName() {
        return null;
    }

    public long getSize() {
        return 0;
    }

    public File getTmpFile(long ndx) {
        // Works like getChunkFile but uses the property "use.temp.dir.for.tmp" and the ".tmp"
        // suffix, so index 3 gives "3.tmp".
        if (System.getProperty("use.temp.dir.for.tmp", "true").equalsIgnoreCase("true")) {
            return new File(System.getProperty("java.io.tmpdir"), ndx + ".tmp");
        }
        return new File(getBaseFile().getParent(), ndx + ".tmp");
    }

    /** Clears the filters; the argument is not used */
    public void setFilters(BlockSignature [] filters) {
        this.filters = null;
    }

}
