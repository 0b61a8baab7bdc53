/*
 * Sends an email through a server's web mail endpoint using that server's stored settings. It
 * normalizes the URL, looks up the settings, returns false when they are missing or web SMTP is
 * disabled, builds an anonymous-send flag, and reports success when the request returns code 1 or
 * 2.
 */
package com.velronia.syncrify.client;

import java.net.MalformedURLException;

import app.crypt.AnonymousFlag;
import app.crypt.ClientUtils;
import app.crypt.EmailSender;
import app.crypt.TokenList;
import logging.Logger;
import app.sync.support.LicenseInfo;
import shared.Translator;

public final class WebEmailSender {
	public final boolean sendEmailViaWeb(String serverUrl, String recipient, String subject, String body, boolean html) {
		
		try{
			serverUrl = ClientUtils.normalizeHost(serverUrl);
		}catch (MalformedURLException me) {
			Logger.log(30000, this, "Unable to send email via web. Server host is invalid. " + me.getMessage());
		}

		EmailSender wClient = new EmailSender();
		LicenseInfo info = ServerSignatureStore.getInstance().getSettings(serverUrl);
		if( info == null  ){
			Logger.log(30000, this, "Will not be able to send email via WebSmtp - serverInfo is missing");
			return false;
		}

		if( !info.isWebSmtpEnabled()) {
			Logger.log(20000, this, "Skipping WebSmtp upon server's request");
			return false;
		}

		final TokenList tokens = new TokenList( info.getPayload(), "-");
        AnonymousFlag flag = new AnonymousFlag(){
        	// Needs unexpired settings, a payload splitting into exactly six "-" tokens and a
        	// positive fourth token; computed once, when the flag is created.
        	private boolean allowAnonymous = ( info.getExpiry() > System.currentTimeMillis() && tokens.count() == 6 && (ClientUtils.parseIntOrDefault(tokens.getToken(3), 232) > 0) );
        	@Override
        	public boolean isAllowed(){
        		return allowAnonymous;
        	}
        };

        if( flag.isAllowed() )
        	Logger.log(20000, this, "A-Msg turned ON");
        	
		String emailId;
		emailId = info.getSenderEmail();
        String sender = Translator.getInstance().translate("Syncrify Client");

        int code = wClient.sendRequest(1, info.getUrl(), info.getPayload(), emailId, sender, recipient, subject, body, false , flag , null );
		// Every other code yields false.
		if( code == 1 || code == 2 ){
			return true;
		}
		return false;
	}
}
