package com.velronia.sradef.servlet.base;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.apps.ClientAppLoader;
import com.velronia.sradef.apps.CustomAppRegistry;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.GenericError;
import com.velronia.sradef.upload.RequestMap;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maps operator to the class that handles that operation.
 */
public final class WorkerFactory extends XmlConfig {
	/**
	 * Lazily created without synchronization; concurrent first calls can each build and load a
	 * separate instance.
	 */
	private static WorkerFactory instance;

	// Mappings are indexed on operator and keep the whole entry so that other
	// attributes of the entry, such as its class loader, can be retrieved.
	private HashMap requestMaps;

	/**
	 * Use the getInstance method instead of calling this constructor directly.
	 */
	private WorkerFactory() {
		requestMaps = new HashMap(100);
		loadMappings();
	}

	public final void registerMapping(RequestMap mapping) {
		// A later mapping for the same operation replaces the earlier one.
		requestMaps.put(mapping.getOperation(), mapping);
	}

	/**
	 * Singleton access; also loads initial set of mappings in case of first
	 * ever call.
	 */
	public static WorkerFactory getInstance() {
		if (instance == null) {
			instance = new WorkerFactory();
		}
		return instance;
	}

	/**
	 * Return instance of the worker registered with this operator. If there is
	 * no worker bound to it, then return one that results in a generic error.
	 */
	public final AbstractPageHandler createWorker(RequestWorker worker, String operator, HttpServletRequest request, HttpServletResponse response) {

		// Unknown operators fall back to the "NoOperationFound" mapping before the built-in
		// generic error handler.
		RequestMap map = (RequestMap) requestMaps.get(operator);
		if (map == null) {
			map = (RequestMap) requestMaps.get("NoOperationFound");
		}
		// If there is no entry found into the request map, return a default
		// worker that returns back a generic error.
		if (map == null) {
			AbstractPageHandler handler = new GenericError(worker, "Invalid Operation", "An invalid operation was specified");
			handler.setAuthorizationLevel(0);
			handler.setWorker(worker);
			handler.setRequest(request);
			handler.setResponse(response);
			return handler;
		} else {

			AbstractPageHandler handler;
			try {
				// Mappings with their own loader load the class through it with resolution on;
				// others use the default Class.forName lookup.
				if (map.getLoader() == null) {
					handler = (AbstractPageHandler) Class.forName(map.getClassName()).newInstance();
				} else {
					handler = (AbstractPageHandler) map.getLoader().loadClass(map.getClassName(), true).newInstance();
				}
				handler.setAuthorizationLevel(map.getSecLevel());
				handler.setWorker(worker);
				handler.setRequest(request);
				handler.setResponse(response);

				// The handler is fully built before the port binding check, but is discarded in
				// favour of a generic error when the check fails.
				if ( !this.checkOperatingBinding(map, request)) {
					AbstractPageHandler handler1 = new GenericError(worker, "Invalid Operation", "An invalid operation was specified");
					handler1.setAuthorizationLevel(0);
					handler1.setWorker(worker);
					handler1.setRequest(request);
					handler1.setResponse(response);
					return handler1;
				}

				// Validate the request parameters unless validation is skipped
				// for this operation; validated requests are wrapped to screen
				// against XSS.
				if (map.getEnabled() == false) {
					if (handler.validateRequestParameters(map.getSecure()) == false) {
						AbstractPageHandler handler1 = new GenericError(worker, "Bad request", "You sent a request that the server could not understand.");
						handler1.setAuthorizationLevel(0);
						handler1.setWorker(worker);
						handler1.setRequest(request);
						handler1.setResponse(response);
						return handler1;
					}
					// Only validated requests get the XSS wrapper; skipped operations keep the raw
					// request.
					handler.setRequest(new XssRequestWrapper(request));
				}else{
					if (LoggingFW.isDebugEnabled("WorkerFactory")) {
						LoggingFW.log(LoggingFW.DEBUG, "WorkerFactory", "Skipping validation for " + handler.getClass().getName());
					}
				}
				return handler;

			} catch (ClassNotFoundException e) {
				String errMsg = "Handler class not found. " + map.getClassName();
				AbstractPageHandler handler1 = new GenericError(worker, "Internal application error", errMsg);
				handler1.setAuthorizationLevel(0);
				handler1.setWorker(worker);
				handler1.setRequest(request);
				handler1.setResponse(response);
				return handler1;
			} catch (IllegalAccessException e) {
				String errMsg = "Illegal access exception. " + e.getMessage();
				AbstractPageHandler handler1 = new GenericError(worker, "Internal application error", errMsg);
				handler1.setAuthorizationLevel(0);
				handler1.setWorker(worker);
				handler1.setRequest(request);
				handler1.setResponse(response);
				return handler1;
			} catch (InstantiationException e) {
				String errMsg = "Instantiation exception. " + e.getMessage();
				AbstractPageHandler handler1 = new GenericError(worker, "Internal application error", errMsg);
				handler1.setAuthorizationLevel(0);
				handler1.setWorker(worker);
				handler1.setRequest(request);
				handler1.setResponse(response);
				return handler1;
			} catch (Exception e) {
				String errMsg = "Generic error: " + e.getMessage();
				AbstractPageHandler handler1 = new GenericError(worker, "Internal application error", errMsg);
				handler1.setAuthorizationLevel(0);
				handler1.setWorker(worker);
				handler1.setRequest(request);
				handler1.setResponse(response);
				return handler1;
			}
		}
	}

	/**
	 * Rules look like "2=portKeyA,portKeyB" separated by ";". A request is refused when, for the
	 * rule whose number equals the mapping's binding type, it arrived on none of the listed ports.
	 */
	private boolean checkOperatingBinding( RequestMap map, HttpServletRequest request) {
		String bindingString = AppConfig.getInstance().getStringValue("operatingBinding");
		if (bindingString == null || bindingString.isEmpty()) return true;

		// No binding applies when the operation has no binding type.
		if (map.getPriority() == 0) return true;

		try {
			TokenList tList = new TokenList(bindingString,";");
			for (int i = 0; i < tList.size(); i++) {
				String rule = tList.getToken(i);
				int eqPos = rule.indexOf('=');
				if (eqPos == -1) {
					LoggingFW.log(LoggingFW.ERROR, this, "Binding rule: " + rule + " is incorrect. Will ignore it");
				} else {
					// The leading digits of the rule form the binding number; a rule without
					// leading digits fails parseInt, ending the check in the catch, which allows
					// the request.
					int bindingNumber = Integer.parseInt(RegexUtil.firstMatch(rule, "[\\d]*"));
					String bindingType = rule.substring(eqPos + 1);

					// Count down each configured port the request did not arrive on
					String PortRef[] = bindingType.split(",");
					// j starts at the number of listed keys and drops for each matching-rule port
					// the request missed. With two keys resolving to 8080 and 8443 and a request
					// on 80, j reaches 0 and the request is refused.
					int j = PortRef.length;
					for ( String PortRef1 : PortRef ) {
						// Keys not resolving to a positive port never decrement j, so a rule with
						// any unresolved key cannot refuse a request.
						int port = AppConfig.getInstance().getIntValue(PortRef1.trim(), -1);
						if (port > 0) {
							if (bindingNumber == map.getPriority()) {
								if (request.getServerPort() != port) {
									j--;
								}
							}
						}
					}

					if (j == 0) {
						return false;
					}
				}
			}
		} catch (Throwable e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to check operation binding: " + e.getMessage());
		}
		return true;
	}

	/**
	 * Return whether the request of the specified operator should be validated
	 * or not.
	 *
	 * @return -1 on bad operator, 0 if validation is required, 1 otherwise.
	 */
	public final int getValidationMode(String operator) {

		RequestMap map = (RequestMap) requestMaps.get(operator);
		if (map == null) {
			return -1;
		}
		// Returns 1 when validation is skipped for the operator, 0 when it is required.
		return map.getEnabled() == true ? 1 : 0;

	}

	/**
	 * Return if the operation allows no other tags other than the ones
	 * specified.
	 */
	public final boolean isStrictOperation( String operator) {
		if (operator == null) return false;

		RequestMap map = (RequestMap) requestMaps.get(operator);
		if (map == null) {
			return false;
		}
		return map.getSecure();
	}

	private boolean loadMappings() {
		// A missing or unreadable WorkerMappings.xml leaves the map empty and also skips custom
		// and client app mappings.
		File file = new File(StaticConfig.getInstance().getConfigFolder(), "WorkerMappings.xml");
		if (file.exists() == false) {
			return false;
		}

		if (super.readConfigFile(file) == false) {
			return false;
		}

		try {
			NodeList xmlChilds = document.getDocumentElement().getChildNodes();
			for ( int i = 0; i < xmlChilds.getLength(); i++) {
				Node node = xmlChilds.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element data = (Element) node;
					if (node.getNodeName().equals("requestMap")) {
						RequestMap rMap = new RequestMap();
						rMap.setClassName(data.getAttribute("class"));
						rMap.setOperation(data.getAttribute("operation"));
						rMap.setSecLevelText(data.getAttribute("secLevel"));
						// A missing or non-numeric bindingType becomes 0, which exempts the
						// operation from port binding.
						rMap.setPriority(GenericUtils.parseIntOrDefault(data.getAttribute("bindingType"), 0));

						rMap.setEnabled(data.getAttribute("skipValidation") != null && data.getAttribute("skipValidation").equalsIgnoreCase("true"));
						rMap.setSecure(data.getAttribute("strict") != null && data.getAttribute("strict").equalsIgnoreCase("true"));

						// Duplicate operation names keep the last entry in the file; custom and
						// client app mappings loaded afterwards can override them.
						requestMaps.put(rMap.getOperation(), rMap);
					}
				}
			}
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, "WorkerFactory", e.getMessage());
			return false;
		}

		// Add the custom mappings.
		CustomAppRegistry.getInstance().loadCustomMappings(requestMaps);

		// Load ClientAPP config
		ClientAppLoader.getInstance().loadClientApps(requestMaps);

		return true;
	}
}
