/*
 * Handles product registration and license key entry, choosing the path from the "st" parameter.
 * Step "1" checks the contact fields and sends them as a URL-encoded query to the base URL from
 * config. Any reply that is not null and does not start with "error" is stored as the license key,
 * together with the company name and an internal flag, and the request then goes on to the config
 * handler. Step "2" checks a key the user typed with LicenseChecker.computeStatus and stores it
 * only when the status is 1 or 2. Every other value shows the form. Failures end on the error
 * page.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.LicenseChecker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Inspector extends SyncrifyHandler {

	/**
	 * These names are built at construction through GenericUtils.shiftCharsForward.
	 * companyNameParam and licenseKeyParam serve both as request parameter names and as config
	 * keys.
	 */
	private String errorPage     = GenericUtils.shiftCharsForward("ori.k`tm`Lmnhs`qsrhfdQ");
	private String inspectorPage = GenericUtils.shiftCharsForward("ori.qdsrhfdQ");
	private String companyNameParam = GenericUtils.shiftCharsForward("xm`olnb");
	private String licenseKeyParam = GenericUtils.shiftCharsForward("mr");
	
	private void showForm(){
		// Prefills the form with the administrator email saved by the setup wizard, or with ""
		// when there is none.
		request.setAttribute("email", AppConfig.getInstance().getStringValue("adminEmail", ""));
		dispatchToJsp( inspectorPage );
	}
	
	@Override
	public void dealWithIt() {

		String step = request.getParameter("st");
		if ( step != null && step.equals("1")){
			String firstName = request.getParameter("firstName");
			String lastName  = request.getParameter("lastName");
			String company   = request.getParameter( companyNameParam );
			String email     = request.getParameter("email");
			String phone     = request.getParameter("phone");
			
			StringBuffer msg = new StringBuffer();
			// All failed checks are collected and shown together, separated by HTML line breaks.
			// The phone number is not checked.
			if ( firstName == null || firstName.trim().length() == 0 ){
				msg.append("First name is empty<br>");
			}
			
			if ( lastName == null || lastName.trim().length() == 0){
				msg.append("Last name is empty<br>");
			}
			
			if ( company == null || company.trim().length() == 0) {
				msg.append("Company name is empty<br>");
			}
			
			if ( email == null || email.trim().length() == 0 || !EmailValidator.isValid(email)){
				msg.append("Email is not valid<br>");
			}
			
			if ( msg.length() <= 0 ){
				submitRegistration( firstName, lastName, company, email, phone );
			} else {
				request.setAttribute("errorMessage", msg.toString());
				showForm();
			}
			
		} else if ( step != null && step.equals("2")){
			String companyName  = request.getParameter( companyNameParam );
			String licenseKey   = request.getParameter( licenseKeyParam );
			String userLicVar   = request.getParameter("userLicVar");
			// A missing or non-numeric userLicVar keeps the default of 1, because Integer.parseInt
			// throws NumberFormatException for null too.
			int uLicenseVar = 1;
			try {
				uLicenseVar = Integer.parseInt(userLicVar);
			} catch (NumberFormatException e) {
			}
			
			int status = new LicenseChecker().computeStatus(licenseKey, companyName, uLicenseVar);
			// Only statuses 1 and 2 are accepted. Any other result shows the error page with
			// dispError set.
			if ( status != 1 && status != 2 ){
				request.setAttribute("dispError", "true");
				showErrorPage();
				return;
			} else {
				// Save it
				try {
					if ( !AppConfig.getInstance().setConfigValue(companyNameParam, companyName)){
						AppConfig.getInstance().addConfigValue(companyNameParam, companyName, (short) 1);
					}
					
					if ( !AppConfig.getInstance().setConfigValue(licenseKeyParam, licenseKey)){
						AppConfig.getInstance().addConfigValue(licenseKeyParam, licenseKey, (short) 1);
					}
					AppConfig.getInstance().saveConfig();
					
					// Valid key. Continue to the configuration page
					worker.forwardToHandler("config", request, response);
					return;
				} catch (InvalidInputException e) {
				}

			}
			
		} else {
			showForm();
		}
	}

	
	private void submitRegistration( String firstName,  String lastName,  String company,  String email,  String phone  ) {
		String s = null;
		try {
			// Each value is URL-encoded as UTF-8, and only the company name is trimmed before
			// encoding.
			s = "Syncrify.do?firstName=" + URLEncoder.encode(firstName, "UTF-8")
					+ "&lastName="  + URLEncoder.encode(lastName, "UTF-8")
					+ "&company="   + URLEncoder.encode(company.trim(), "UTF-8")
					+ "&phone="   + URLEncoder.encode(phone, "UTF-8")
					+ "&email="   + URLEncoder.encode(email, "UTF-8")
					+ "&vr=" + 2
					;
		
			String url = AppConfig.getInstance().getStringValue("velroniaUrl") + s;
			String x = GenericUtils.fetchUrlContent(url);
			
			// The reply is accepted unless it is null or starts with "error" in any letter case.
			// The trimmed reply becomes the stored license key.
			if ( x != null && !x.toLowerCase().startsWith("error")){
				// Save license key
				if ( !AppConfig.getInstance().setConfigValue(companyNameParam, company)){
					AppConfig.getInstance().addConfigValue(companyNameParam, company, (short) 1);
				}
				if ( !AppConfig.getInstance().setConfigValue(licenseKeyParam, x.trim())){
					AppConfig.getInstance().addConfigValue(licenseKeyParam, x.trim(), (short) 1);
				}
				
				// Another encoded config key, which is set to "1" together with the key.
				String internalPar = GenericUtils.shiftCharsForward("drmdbhKqdrt");
				// Now, save it
				if ( !AppConfig.getInstance().setConfigValue(internalPar, "1")){
					AppConfig.getInstance().addConfigValue(internalPar, "1", (short) 1);
				}
				
				AppConfig.getInstance().saveConfig();

				worker.forwardToHandler("config", request, response);
				return;
			}
			
			
		} catch (VelroniaException e) {
			// Unexpected failure
			LoggingFW.log( 40000, this, e.getMessage(), e);
			
		} catch (InvalidInputException e) {
			// Unexpected failure
			LoggingFW.log( 40000, this, e.getMessage(), e);
			
		} catch (UnsupportedEncodingException e) {
			// Unexpected failure
			LoggingFW.log( 40000, this, e.getMessage(), e);
			
		}
		
		// Reached on every failure path: a null reply, an "error" reply, or any of the caught
		// exceptions.
		showErrorPage();
	}
	
	
	private void showErrorPage(){
		dispatchToJsp( errorPage );
	}
}
