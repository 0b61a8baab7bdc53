package com.velronia.commons.pricing;

import com.velronia.commons.util.FormatUtil;

/**
 * Holds information about a package
 */
public class PackageCost {
	
	protected int id;
	protected String packageName;
	protected String hint;
	protected int multiplier;
	protected float unitCost;
	protected float discount;
	
	/**
	 * Return price without discount
	 * @return	price
	 */
	public float getPriceWithoutDiscount() { return unitCost * multiplier; }
	
	/**
	 * Returns price without discount formatted for display
	 * @return	formatted price
	 */
	public String getPriceWithoutDiscountAsString() {
		return FormatUtil.formatAmount(getPriceWithoutDiscount());
	}
	
	/**
	 * Returns price with discount formatted for display
	 * @return	formatted price
	 */
	public String getPriceWithDiscountAsString() {
		return FormatUtil.formatAmount(getPriceWithDiscount());
	}
	
	/**
	 * Returns savings formatted for display
	 * @return	formatted savings
	 */
	public String getSavingsAsString() {
		return FormatUtil.formatAmount(getSavings());
	}
	
	/**
	 * Returns cost with discount applied
	 * @return	cost with discount applied
	 */
	public float getPriceWithDiscount() { 
		// discount is a percentage. With unitCost 10, multiplier 12 and discount 25, the price is
		// 120 without discount, the savings are 30 and the price with discount is 90.
		if (discount == 0) return unitCost * multiplier; 
		return getPriceWithoutDiscount() - getSavings();
	}
	
	/** Returns amount saved */
	public float getSavings() { 
		// Float division, so fractional percentages work; results carry float rounding until
		// formatAmount.
		if (discount == 0) return 0;  
		return getPriceWithoutDiscount() * (discount / 100);
	}
	
	//  Getters and Setters below
	
	public float getDiscount() { return discount; }
	public int getId() { return id; }
	public int getMultiplier() { return multiplier; }
	public String getPackageName() { return packageName; }
	public float getUnitCost() { return unitCost; }
	/**
	 * Takes a percentage such as 25, not a fraction such as 0.25; 0 means no discount.
	 */
	public void setDiscount(float discount) { this.discount = discount; }
	public void setId(int id) { this.id = id; }
	public void setMultiplier(int multiplier) { this.multiplier = multiplier; }
	public void setPackageName(String packageName) { this.packageName = packageName; }
	public void setUnitCost(float unitCost) { this.unitCost = unitCost; }
	public String getHint() { return hint; }
	public void setHint(String hint) { this.hint = hint; }
}
