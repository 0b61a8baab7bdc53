/*
 * Looks up a domain name over WHOIS on port 43, choosing a registry server by the name's suffix
 * and following referral lines found in each reply. lookupFollowingReferrals queries one server
 * and hands any referral to appendRedirect, which recurses one level deeper. The level passed
 * between them caps the chain, and a capped or empty deeper lookup falls back to the earlier
 * reply.
 */
package com.velronia.commons.util.net;

import com.velronia.ajaxfe.netutil.RegexUtil;

import java.io.IOException;

public final class WhoisClient extends QueryClient {
	public WhoisClient() { setDefaultPort(43); }

	/**
	 * Returns server2's reply under a "Redirected from server1 to server2" header and a blank
	 * line, or textFromOldServer when the deeper lookup gives null or the depth-limit marker.
	 */
	private String appendRedirect(String content, String server1, int currentRecursionLevel, String textFromOldServer, String server2) {
		String text2;
		final int newRound = currentRecursionLevel + 1;
		if ((text2 = lookupFollowingReferrals(content, server2, newRound)) != null && !text2.equals("RecursiveError"))
			text2 = new StringBuilder("Redirected from ").append(server1).append(" to ").append(server2).append("\r\n\r\n").append(text2).toString();
		else
			text2 = textFromOldServer;
		return text2;
	}



	/**
	 * Starts the chain at level 1 with a null server, so the server is picked from the name's
	 * suffix.
	 */
	public final String lookup(String content, String server) {
		return lookupFollowingReferrals(content, null, 1);
	}


	private String lookupFollowingReferrals(String content, String server, final int currentRecursionLevel) {
		// Level 1 is the first query and each redirect adds one, so at most five servers are asked
		// before the marker is returned.
		if (currentRecursionLevel > 5)
			return "RecursiveError";

		String temp = content.toLowerCase();

		boolean doRecurse = true;
		if ((server == null) || (server.trim().length() == 0)) {
			// The first matching suffix wins; the last four tests have no leading dot, so a name
			// ending in "news" selects the "ws" server.
			if (temp.endsWith(".com"))
				server = "whois.internic.net";

			else if (temp.endsWith(".net"))
				server = "whois.internic.net";

			else if (temp.endsWith(".org"))
				server = "whois.publicinterestregistry.net";

			else if (temp.endsWith(".edu"))
				server = "whois.educause.net";

			else if (temp.endsWith(".biz"))
				server = "whois.neulevel.biz";

			else if (temp.endsWith(".info"))
				server = "whois.afilias.info";

			else if (temp.endsWith(".us"))
				server = "whois.nic.us";

			else if (temp.endsWith(".uk"))
				server = "whois.nic.uk";

			else if (temp.endsWith(".ca"))
				server = "whois.cira.ca";

			else if (temp.endsWith(".de"))
				server = "whois.nic.de";

			else if (temp.endsWith("ws"))
				server = "whois.nic.ws";

			else if (temp.endsWith("au"))
				server = "whois.aunic.net";

			else if (temp.endsWith("in"))
				server = "whois.ncst.ernet.in";

			else if (temp.endsWith("nu"))
				server = "whois.nic.nu";

			else {
				server = "whois.arin.net";
				// Replies from the catch-all server are returned without following referrals.
				doRecurse = false;
			}
		}

		String textFromServer;

		try {
			connect(server);

			if (server.equalsIgnoreCase("whois.arin.net"))
				textFromServer = query(false, new StringBuilder("+ ").append(temp).toString());
			else
				textFromServer = query(false, temp);


			if (!doRecurse)
				return textFromServer;

			String refTag;
			String ref;
			// Check for Referrals
			if ((refTag = RegexUtil.findFirstMatch(textFromServer, "ReferralServer: whois[\\S]*")) != null && refTag.length() > 0) {
				// got referral to another location
				if ((ref = refTag.substring(16)) != null && ref.length() > 0) {

					// 16 is the length of "ReferralServer: "; a referral that is followed returns
					// at once and skips the Whois Server check below.
					if (!ref.equals("whois.arin.net"))
						return appendRedirect(temp, server, currentRecursionLevel, textFromServer, ref);
				}
			}
			// Otherwise follow a "Whois Server" entry
			if ((refTag = RegexUtil.findFirstMatch(textFromServer, "Whois Server: whois[\\S]*")) != null && refTag.length() > 0) {
				// 14 is the length of "Whois Server: "; the redirected text then reaches the final
				// return.
				ref = refTag.substring(14);
				if (!ref.equals("whois.arin.net"))
					textFromServer = appendRedirect(temp, server, currentRecursionLevel, textFromServer, ref);
			}
		}
		catch (IOException ioe) {
			// A deeper lookup that fails this way still counts as success in appendRedirect, which
			// wraps this message in the redirect header.
			return "Could not connect to WHOIS server";
		}
		return textFromServer;
	}
}
