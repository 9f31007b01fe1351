// Stands in for the in-app billing v3 helper's Inventory (com.memopa.billingv2.util): the stand-in
// helper never reports one; an inventory holds nothing.
package com.memopa.billingv2.util;

public class Inventory {

	public String getSkuDetails(String sku) {
		return null;
	}

	public boolean hasPurchase(String sku) {
		return false;
	}
}
