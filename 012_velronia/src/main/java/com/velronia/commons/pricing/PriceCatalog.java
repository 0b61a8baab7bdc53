package com.velronia.commons.pricing;

import com.velronia.commons.net.HttpFetcher;
import com.velronia.commons.util.FormatUtil;
import app.xml.XmlReader;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Fetches the list of packages and the price associated with each from the website.
 * <p>
 * Call <code>isLoaded</code> to determine if the catalog was loaded successfully.
 * Get the list of packages using <code>getPackages</code> and look for a discount via
 * <code>PackageCost.getDiscount</code>. If the discount is not zero, meaning there is a discount to be applied
 * then call <code>getPriceWithDiscount</code> to get the price with discount applied and the
 * <code>getPriceWithoutDiscount</code> to obtain the price without discount.
 */
public final class PriceCatalog {
    
    /** Is the catalog loaded successfully */
    private boolean loaded;
    
    /** Contains information about a package */
    private List packages = new ArrayList();
    
    /**
     * Load the catalog
     */
    public PriceCatalog() {
        // Network fetch happens in the constructor and blocks. Failure never throws; callers must
        // check isLoaded.
        loadCatalog();
    }

	/**
	 * Loads the catalog from the website
     * @return	true if the catalog was loaded successfully
	 */
    private boolean loadCatalog() {
        HttpFetcher fetcher = new HttpFetcher();
        try {
        	String xml = fetcher.fetch("http://www.vendor.example/price-list.xml");
	        
            //
            //  Parse the XML
            //
            XmlReader document = new XmlReader(FormatUtil.normalize(xml));
            // Each Package element becomes one PackageCost. Missing children default to "" for
            // text and "0" for numbers.
            NodeList nl = document.selectNodes("/SyncrifyCost/Packages/Package");
            for (int i = 0; i < nl.getLength(); i++) {
                PackageCost aPkg = new PackageCost();
                aPkg.setPackageName(XmlReader.getValue(nl.item(i), "name", ""));
                aPkg.setHint(XmlReader.getValue(nl.item(i), "hint", ""));
                // A non-numeric value throws NumberFormatException, caught below. Packages added
                // before it stay in the list while loaded stays false.
                aPkg.setDiscount(Float.parseFloat(XmlReader.getValue(nl.item(i), "discount", "0")));
                aPkg.setId(Integer.parseInt(XmlReader.getValue(nl.item(i), "id", "0")));
                aPkg.setUnitCost(Float.parseFloat(XmlReader.getValue(nl.item(i), "cost", "0")));
                aPkg.setMultiplier(Integer.parseInt(XmlReader.getValue(nl.item(i), "multiplier", "0")));
                packages.add(aPkg);
            }
            loaded = true;
        } catch (Exception e) {
        	// Failure is deliberately not logged. The constructor ignores this return value, so
        	// loaded is the only signal.
        	e.getMessage(); //  Do not log
        	return false;
        }
        return true;
    }
    
    /**
     * Gets a list of available packages. 
     * @return	List of available packages
     */
    public final List getPackages() { return packages; }
    
    /**
     * Was the catalog loaded successfully
     * @return	true or false
     */
    public final boolean isLoaded() { return loaded; }
    
}
