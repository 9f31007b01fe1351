// Stands in for the in-app billing v3 helper's Purchase (com.memopa.billingv2.util): the stand-in
// helper never makes one.
package com.memopa.billingv2.util;

public class Purchase {

	public String getSku() {
		return null;
	}

	public String getOrderId() {
		return null;
	}
}
