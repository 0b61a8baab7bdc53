package app.crypt;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import logging.Logger;

/**
 * Collects information about the local machine. Sometimes these computations take
 * time and some values are constant until the next computer restart. So some values
 * can be cached.
 */
public final class HostInfo {

	/**
	 * The cache is used unless the system property is set to something other than "true", compared
	 * ignoring case; a missing property counts as "true".
	 */
	private static final boolean useCache = System.getProperty("cache.local.ip.addresses.values", "true").equalsIgnoreCase("true");

	/** lazy loading and cached here */
	private static String[] cachedAddresses = null;
	private static long cachedAt = 0;

	/**
	 * @return an array of String's - local IP addresses, or null on error
	 */
	public static String[] getCachedIpAddresses() {

		if (cachedAddresses != null) {
			if (useCache) {
				// The cached list is reused only while it is younger than 3600000 ms, one hour;
				// with caching off, every call lists the interfaces again.
				if (cachedAt > System.currentTimeMillis() - 3600000)
					return cachedAddresses; // valid for 1 hour
			}
		}
		// list all addresses of all interfaces
		cachedAddresses = listIpAddresses(false, false, false, 0);
		cachedAt = System.currentTimeMillis();
		return cachedAddresses;

	}

	/**
	 * List all IP addresses.
	 *
	 * @param excludeLoopback Skip Loopback NICs
	 * @param excludeDisabled Skip inoperational NICs (power-off wireless)
	 * @param excludePointToPoint Skip Point-to-Point NICs (mainly ADSL)
	 * @param ipType Specifies the type of IP address to be returned: 1 - ipv4, 2 - ipv6, other - any type IP
	 * @return an array of Strings - local IP addresses or null if the interfaces cannot be listed
	 */
	private static String[] listIpAddresses(boolean excludeLoopback, boolean excludeDisabled, boolean excludePointToPoint, int ipType) {

		List<String> resultBuf = new ArrayList<String>(10);
		NetworkInterface oneFace = null;
		Enumeration<NetworkInterface> en;
		InetAddress oneAdd;

		// An empty array only gives toArray its element type; toArray returns a new array
		// whenever the list holds any entry.
		String[] resultType = new String[0];
		try {
			en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				// Addresses are fetched before the filters run, but they are read only for
				// interfaces that pass all three filters.
				Enumeration<InetAddress> en2 = (oneFace = en.nextElement()).getInetAddresses();

				// skip loopback
				if ((oneFace.isLoopback() && excludeLoopback))
					continue;

				// skip inoperational
				if ((!oneFace.isUp() && excludeDisabled))
					continue;

				// skip Point-to-Point
				if ((oneFace.isPointToPoint() && excludePointToPoint))
					continue;

				while (en2.hasMoreElements()) {
					oneAdd = en2.nextElement();
					// Only 1 and 2 select a single address family; any other value, including 0,
					// keeps every address.
					if (ipType == 1) { //ipv4
						if (oneAdd instanceof Inet4Address) {
							resultBuf.add(oneAdd.getHostAddress());
						}
					} else if (ipType == 2) { //ipv6
						if (oneAdd instanceof Inet6Address) {
							resultBuf.add(oneAdd.getHostAddress());
						}
					} else {
						resultBuf.add(oneAdd.getHostAddress());
					}
				}
			}

			return (resultBuf.toArray(resultType));
		} catch (SocketException e) {
			// A SocketException drops everything gathered so far and returns null, not a partial
			// list.
			return null; // something went wrong
		}

	}

	/**
	 * Looks only at IPv4 addresses of interfaces that are up and are neither loopback nor
	 * point-to-point, and returns the first one the usability check accepts.
	 */
	public static String getPrimaryIpv4Address() {
		String[] allIP;
		// Failing to list the interfaces gives the same loopback fallback as finding no usable
		// address.
		if ((allIP = HostInfo.listIpAddresses(true, true, true, 1)) == null)
			return "127.0.0.1";

		for (int i=0; i<allIP.length; i++) {
			if (ClientUtils.isUsableIpv4(allIP[i]))
				return allIP[i]; // return the first usable IP address
		}

		return "127.0.0.1"; // a fallback in the event everything else fails
	}

	/**
	 * Returns the MAC address of the first NIC that is not loopback, point-to-point, down or virtual.
	 * The returned value is uppercase hex, or an empty string if none was found.
	 */
	public static String getFirstMacAddress() {

		// Stays empty when every interface is skipped, none has a hardware address, or listing
		// throws.
		String firstNonNull = "";
		try {
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while (nics.hasMoreElements()) {
				NetworkInterface oneNic = nics.nextElement();
				if (oneNic.isLoopback()) {
					Logger.log(Logger.DEBUG, "HostInfo", "Skipping " + oneNic.getName() + " - Loopback");
					continue;
				} else if (oneNic.isPointToPoint()) {
					Logger.log(Logger.DEBUG, "HostInfo", "Skipping " + oneNic.getName() + " - PointToPoint");
					continue;
				} else if (!oneNic.isUp()) {
					Logger.log(Logger.DEBUG, "HostInfo", "Skipping " + oneNic.getName() + " - Not UP");
					continue;
				} else if (oneNic.isVirtual()) {
					Logger.log(Logger.DEBUG, "HostInfo", "Skipping " + oneNic.getName() + " - Virtual");
					continue;
				}
				byte[] nicBytes;
				// Interfaces with no hardware address give null here and are passed over, so the
				// search goes on to the next one.
				if ((nicBytes = oneNic.getHardwareAddress()) != null) {
					// return this one
					String aMac = AesFileCrypter.toHex(nicBytes);
					firstNonNull = aMac.toUpperCase();
					break;
				}
			}
		} catch (SocketException se) {
			// Listing errors are logged and give the empty result, not an exception.
			Logger.log(Logger.ERROR, "HostInfo", se.getMessage());
		}

		return firstNonNull;

	}

	public static String getHostName2() {
		return lookupHostName(false);
	}

	/**
	 * Looks up the OS for the machine's host name.
	 *
	 * @param logError Log an error in case lookup is not successful
	 * @return the hostname as found by the OS or an empty string if host name cannot be retrieved
	 */
	public static String lookupHostName(boolean logError) {

		try {
			// Any failure, including a resolution error, is caught below and turns into an empty
			// string.
			String hostName = InetAddress.getLocalHost().getHostName();
			return hostName;
		} catch (Exception e) {
			if (logError)
				Logger.log(Logger.ERROR, "HostInfo", "Unable to get retrieve machine's host name from the OS. " + e.getMessage());
			return "";
		}

	}

	public static InetAddress getLoopbackAddress() {

		try {
			// A literal IP is parsed without a name lookup, so this exception branch is not
			// expected to run.
			return InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException e) {
			Logger.log(Logger.ERROR, "HostInfo", "Wierd - Loopbackup IP 127.0.0.1 cannot be resolved. " + e.getMessage());
			return null;
		}

	}

	/**
	 * Converts the hardware address from bytes to hex and uppercase and returns the value.
	 *
	 * @param existingNIC Existing NIC, typically first NIC
	 * @return the uppercase NIC if found, otherwise the result of {@link #getFirstMacAddress()}
	 */
	public static String getMacAddress(String existingNIC) {

		// A null or blank request falls back straight to the first usable interface.
		if (existingNIC == null || existingNIC.trim().length() == 0)
			return getFirstMacAddress();

		try {
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while (nics.hasMoreElements()) {
				NetworkInterface ni = nics.nextElement();
				byte[] nicBytes;
				// Unlike getFirstMacAddress, this scan applies no loopback, up or virtual filter;
				// any interface with a hardware address can match.
				if ((nicBytes = ni.getHardwareAddress()) != null) {
					// return this one
					String aMac = AesFileCrypter.toHex(nicBytes);
					// The stored value may be in either case; the match ignores case and the
					// result is always uppercase.
					if (aMac.equalsIgnoreCase(existingNIC)) {
						aMac = aMac.toUpperCase();
						return aMac;
					}
				}
			}
		} catch (SocketException se) {
			Logger.log(Logger.ERROR, "HostInfo", se.getMessage());
		}

		// in case nothing was found, return the first mac
		return getFirstMacAddress();

	}

	/**
	 * Determine if the specified IP is one of local IP addresses. If an error occurs, a false is returned.
	 *
	 * @param ipInQuestion IP string to be checked against the list of local IP addresses
	 * @return true if the specified IP belongs to local machine, false if not or in case of an error
	 */
	public static boolean isLocalIp(String ipInQuestion) {

		if (ipInQuestion == null || ipInQuestion.trim().length() <= 0)
			return false;

		// an IPv6 address may contain a "%6" or similar at the tail - zone override.
		// This percentage symbol interferes when comparing formats: 0:0:0:0:0:0:0:1 and 0:0:0:0:0:0:0:1%6
		// If there is a '%' we remove everything at and after that symbol
		int scopeLocationForIPv6;
		// The test is > 0, so a '%' at index 0 leaves the string as it is.
		if ((scopeLocationForIPv6 = ipInQuestion.indexOf('%')) > 0)
			ipInQuestion = ipInQuestion.substring(0, scopeLocationForIPv6);

		InetAddress addr;
		try {
			// A host name is also accepted here and may trigger a DNS lookup; names that cannot be
			// resolved return false.
			addr = InetAddress.getByName(ipInQuestion);
			if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
				// represents a wildcard address or the loopback interface
				return true;
			}
		} catch (UnknownHostException e) {
			return false;
		}

		// short-cuts
		if (ipInQuestion.equals("127.0.0.1") || ipInQuestion.startsWith("0:0:0:0:0:0:0:1"))
			return true;

		String[] allIP;
		if ((allIP = HostInfo.getCachedIpAddresses()) == null)
			return false;

		int hashPos;
		String oneIP;
		for (int i=0; i<allIP.length; i++) {
			// The exact string is compared first, so IPv4 and unscoped IPv6 addresses match only
			// in the same text form.
			if (allIP[i].equals(ipInQuestion))
				return true;

			// strip ipv6 zone address
			if ((oneIP = allIP[i]).indexOf(':') < 0)
				continue; // fast skip ipv4

			// Local IPv6 entries may carry a "%zone" suffix; it is stripped before a
			// case-insensitive compare, because the argument had its own zone removed above.
			if ((hashPos = oneIP.indexOf('%')) > 0) {
				oneIP = oneIP.substring(0, hashPos);
				if (oneIP.equalsIgnoreCase(ipInQuestion))
					return true;
			}
		}

		return false;

	}


}
