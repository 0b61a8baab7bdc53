/*
 * Answers SyncriBox client calls with a small XML document that buildResponse builds. Every call
 * needs uid and pwd. With st "fetch", the user is authenticated and gets the artifacts after
 * lastid for that user, client id and remote address. Any other call records a new artifact from
 * spath and dfn once the user is authenticated. handle returns false on every path.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.syncrify.cache.ArtifactCacheManager;
import com.velronia.syncrify.cache.ArtifactRecord;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.util.List;

public class SyncriBoxHandler extends AbstractPageHandler {

	@Override
	public boolean handle() {

		// Get the command that is to be executed
		final String st = request.getParameter("st");

		final String uid = request.getParameter("uid");
		final String pwd = request.getParameter("pwd");
		final String cid = request.getParameter("cid");
		
		// Missing credentials get status -1 before any user lookup is made.
		if ( uid == null || pwd == null ) {
			displayXML(buildResponse(-1, "missing-params", null), "UTF-8");
			return false;
		}
		
		// If the request is to fetch artifact list
		if (st != null && st.equals("fetch")) {
			final UserManager userMgr = UserManagerFactory.getInstance().createUserManager();
			final DefaultUserHolder uHolder = userMgr.fetchUserHolder(uid, pwd); 
			
			if ( uHolder == null ) {
				LoggingFW.log(LoggingFW.ERROR, this, "A user tried sending SyncriBox update but user is invalid. " );
				// Status -2 tells the client that the credentials did not match a user during a
				// fetch.
				displayXML(buildResponse(-2, "Oops", null), "UTF-8");
				return false;
			}
			
			// With no lastid, 0 is passed to fetchArtifacts. A non-numeric value makes parseLong
			// throw, and nothing here catches it.
			long l = 0;
			if ( request.getParameter("lastid") != null ) {
				l = Long.parseLong(request.getParameter("lastid"));
			}
			
			final List<ArtifactRecord> list = ArtifactCacheManager.getInstance().fetchArtifacts(uid, l, cid, request.getRemoteAddr());
			final StringBuffer artifacts = new StringBuffer();
			for ( final ArtifactRecord r  : list ) {
				artifacts.append(r.toXml());
			}
			// Status 1 carries the concatenated artifact XML inside the artifacts element.
			displayXML(buildResponse(1, "Ok", artifacts.toString()));
			return false;
		}
		
		final String tlf = request.getParameter("spath");
		final String dfn = request.getParameter("dfn");
		// Here, and when authentication fails below, the method returns without writing any XML
		// reply.
		if ( null == tlf || null == dfn  ) {
			LoggingFW.log(LoggingFW.ERROR, this, "Received a request for updating SyncriBox list but tlf and/or dfn are null" );
			return false;
		}
	
		
		final UserManager userMgr = UserManagerFactory.getInstance().createUserManager();
		final DefaultUserHolder uHolder = userMgr.fetchUserHolder(uid, pwd); 
		
		if ( uHolder == null ) {
			LoggingFW.log(LoggingFW.ERROR, this, "A user tried sending SyncriBox update but user is invalid. " );
			return false;
		}
		
		/* If above conditions are met, then the request is valid */
		ArtifactCacheManager.getInstance().addArtifact(uid, tlf, dfn, cid);
		
		// Status 0 confirms the add. The LastId in this reply is read after addArtifact has run.
		displayXML(buildResponse(0, "Thank You!", null), "UTF-8");

		return false;
	}
	
	
	/**
	 * Builds the reply. payLoad and boxArtifacts are appended as they are, with no escaping. The
	 * artifacts element is left out when boxArtifacts is null or empty, so buildResponse(0, "Thank
	 * You!", null) yields only StatCode 0, LastId and PayLoad.
	 */
	private static String buildResponse(final int statCode, final String payLoad, final String boxArtifacts) {
		final StringBuffer fXMLBuffer = new StringBuffer();
		final long lastId = ArtifactCacheManager.getInstance().getLastId(); 
			
		fXMLBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		fXMLBuffer.append("<SyncriBox>\r\n");
		fXMLBuffer.append("<StatCode>").append(statCode).append("</StatCode>\r\n");
		fXMLBuffer.append("<LastId>").append(lastId).append("</LastId>\r\n");
		fXMLBuffer.append("<PayLoad>").append(payLoad).append("</PayLoad>\r\n");
		if ( boxArtifacts != null && ! boxArtifacts.isEmpty() ) {
			fXMLBuffer.append("<SyncriBoxArtfacts>").append(boxArtifacts).append("</SyncriBoxArtfacts>");
		}
		fXMLBuffer.append("</SyncriBox>\r\n");

		return fXMLBuffer.toString();
	}

}
