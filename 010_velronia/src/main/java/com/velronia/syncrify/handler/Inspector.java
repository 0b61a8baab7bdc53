/*
 * Handles registration and license key entry. With st=1 it validates a contact form and asks a
 * remote service at the configured base URL for a key, saving the company, the key and a flag on
 * success. With st=2 it checks a pasted key against the company and user count and stores both
 * when the status is 1 or 2. Otherwise it shows the form with the admin email filled in. Failures
 * go to the error page.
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

public class Inspector 
extends SyncrifyHandler {

    /**
     * These page names and keys are decoded once per handler instance. companyName and
     * registrationKey serve both as request parameter names and as config keys.
     */
    private String errorPage        = GenericUtils.decode("ori.k`tm`Lmnhs`qsrhfdQ");
    private String formPage         = GenericUtils.decode("ori.qdsrhfdQ");
    private String companyName      = GenericUtils.decode("xm`olnb");
    private String registrationKey  = GenericUtils.decode("mr");
    
    private void showForm () {
        request.setAttribute("email", AppConfig.getInstance().getStringValue("adminEmail", ""));
        this.dispatchToJsp(formPage);
    }

    
    @Override
    public void dealWithIt () {
        String task = request.getParameter("st");
        
        if (task != null && task.equals("1")) {
            String firstName    = request.getParameter("firstName");
            String lastName     = request.getParameter("lastName");
            String company      = request.getParameter(companyName);         
            String email        = request.getParameter("email");
            String phone        = request.getParameter("phone");
            StringBuffer s = new StringBuffer();
            
            // Every check runs, so all problems are reported together, one per line.
            if ((firstName == null) || (firstName.trim().length() == 0)) {
                s.append("First name is empty<br>");
            }
            if ((lastName == null) || (lastName.trim().length() == 0)) {
                s.append("Last name is empty<br>");
            }
            if ((company == null) || (company.trim().length() == 0)) {
                s.append("Company name is empty<br>");
            }
            if ((email == null) || (email.trim().length() == 0) || (!EmailValidator.isValidEmail(email))) {
                s.append("Email is not valid<br>");
            }
                
            if (s.length() <= 0) {
                register (firstName, lastName, company, email, phone);
            }
            else {
                request.setAttribute("errorMessage", s.toString());
                showForm();
            }
        }
        else if (task != null && task.equals("2")) {
            String company  = request.getParameter(companyName);
            String key      = request.getParameter(registrationKey);
            String user     = request.getParameter("userLicVar");
            
            // A missing or non-numeric user count falls back to 1; for example, userLicVar=abc
            // checks the key for a single user.
            int maxUsers;
            try {
                maxUsers = Integer.parseInt(user); 
            }
            catch (NumberFormatException e) {
            	maxUsers = 1;
            }
            
            LicenseChecker lc = new LicenseChecker ();
            int status = lc.computeStatus(key, company, maxUsers);
            
            // Statuses 1 and 2 accept the key: company and key are written, saved, and the request
            // moves on to config.
            if (status == 1 || status == 2) {
                try {
					if (!AppConfig.getInstance().setConfigValue(companyName, company)) {
						AppConfig.getInstance().addConfigValue(companyName, company, (short) 1);
					}
	                if (!AppConfig.getInstance().setConfigValue(registrationKey, key)) {
	                	AppConfig.getInstance().addConfigValue(registrationKey, key, (short) 1);
	                }
                
    				AppConfig.getInstance().saveConfig();
	                worker.forward("config", request, response);
				} catch (InvalidInputException e) {
					
				}
            }
            else {
                request.setAttribute("dispError", "true");
                showError();
            }
        }
        else {
            showForm();
        }
    }


    /**
     * Builds the query from URL-encoded fields, appends it to the configured base URL and fetches
     * it. A non-null reply that does not start with "error" in any letter case is stored as the
     * key.
     */
    private void register (String firstName, String lastName, String company, String email, String phone) {
        String url;
        try {
            url = "Syncrify.do?firstName=" + URLEncoder.encode(firstName, "UTF-8") + "&lastName=" + URLEncoder.encode(lastName, "UTF-8") + "&company=" + URLEncoder.encode(company.trim(), "UTF-8") +
                "&phone=" + URLEncoder.encode(phone, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8") + "&vr=2";
            url = AppConfig.getInstance().getStringValue("velroniaUrl") + url;
    
            String rk = GenericUtils.fetchUrl(url);
            
            if ((rk != null) && (!rk.toLowerCase().startsWith("error"))) {
				if (!AppConfig.getInstance().setConfigValue(companyName, company)) {
					AppConfig.getInstance().addConfigValue(companyName, company, (short) 1);
				}
				if (!AppConfig.getInstance().setConfigValue(registrationKey, rk.trim())) {
					AppConfig.getInstance().addConfigValue(registrationKey, rk.trim(), (short) 1);
				}
				// A third config key, decoded at runtime, is set to 1 along with the company and
				// key.
				String registeredFlagKey = GenericUtils.decode("drmdbhKqdrt");
				if (!AppConfig.getInstance().setConfigValue(registeredFlagKey, "1")) {
					AppConfig.getInstance().addConfigValue(registeredFlagKey, "1", (short) 1);
				}
				AppConfig.getInstance().saveConfig();
                worker.forward("config", request, response);
                // Returning here skips the shared error page below. Every failure path reaches
                // that page, including a reply that starts with "error".
                return;
            }
        }
        catch (VelroniaException e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
        } catch (InvalidInputException e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
        
        showError();
    }

    private void showError () {
        this.dispatchToJsp(errorPage);
    }
}
