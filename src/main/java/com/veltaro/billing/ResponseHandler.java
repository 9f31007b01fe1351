package com.veltaro.billing;

/**
 * Hands the billing service's answers to the registered PurchaseObserver, on the observer's Handler.
 */
public class ResponseHandler {

	private static PurchaseObserver sObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sObserver == observer)
			sObserver = null;
	}

	static synchronized void checkBillingSupportedResponse(final boolean supported, final String type) {
		final PurchaseObserver o = sObserver;
		if (o != null)
			o.mHandler.post(new Runnable() {
				public void run() {
					o.onBillingSupported(supported, type);
				}
			});
	}
}
