package com.veltaro.billing;

import android.app.Activity;
import android.os.Handler;

import com.veltaro.utility.commonFunction;

/**
 * Receives the billing service's answers; ResponseHandler calls it on its Handler.
 */
public abstract class PurchaseObserver {

	final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(commonFunction.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			commonFunction.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			commonFunction.ResponseCode responseCode);
}
