package com.velronia.syncrify.bean;

import com.velronia.commons.pricing.PackageCost;

/**
 * Copies the pricing fields of an existing PackageCost and adds a program id, plus dollar and
 * percent formatting for display.
 */
public class CostBean extends PackageCost {
	private String progId;

	public CostBean( PackageCost cb ) {
		super();
		discount 		= cb.getDiscount();
		id				= cb.getId();
		multiplier		= cb.getMultiplier();
		packageName		= cb.getPackageName();
		unitCost 		= cb.getUnitCost();
		hint			= cb.getHint();
	}
	
	public String getFormattedHint() {
		if ( hint != null && ! hint.isEmpty() ) {
			return "(<a href='http://vendor.example/Syncrify-Branding-Info.htm' target='_blank'>" + hint + "</a>)";
		} else {
			return "";
		}
	}
	
	/**
	 * With no program id set, the id is prefixed with the text "null".
	 */
	public String getCompleteId() {
		return progId + getId(); 
	}
	
	/**
	 * Return the discount including percentage value. 
	 */
	public String getDiscountAsString() {
		// The discount is truncated rather than rounded, so 12.9 shows as "12%".
		return String.valueOf( (int) discount ) + "%";
	}

	/**
	 * Return the savings, including dollar sign (e.g., $34)
	 */
	@Override
	public String getSavingsAsString() {
		return "$" + super.getSavingsAsString();
	}

	/**
	 * Return the price of product, after discount as a string, including dollar sign (e.g., $99)
	 */
	@Override
	public String getPriceWithDiscountAsString() {
		return "$" + super.getPriceWithDiscountAsString();
	}
	
	public String getProgId() {
		return progId;
	}
	
	public void setProgId(String progId) {
		this.progId = progId;
	}
}
