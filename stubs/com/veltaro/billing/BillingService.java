// Stands in for the in-app billing v1 service (com.veltaro.billing.BillingService): it answers unpaid.
// Billing is never supported (also reported to the registered PurchaseObserver) and no purchase
// request is ever sent.
package com.veltaro.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class BillingService extends Service {

	public class RequestPurchase {
		public String mProductId, mDeveloperPayload, mProductType;
	}

	public class RestoreTransactions {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported(String itemType) {
		ResponseHandler.checkBillingSupportedResponse(false, itemType);
		return false;
	}

	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		return false;
	}

	public void unbind() {
	}
}
